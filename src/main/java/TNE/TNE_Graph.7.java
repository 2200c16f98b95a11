package TNE;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

public class TNE_Graph {

    //<editor-fold defaultstate="collapsed" desc="Declare variables">    
    static TNE_Axis ExtFreqYaxis = new TNE_Axis("Y");
    static TNE_Axis ExtTimeYaxis = new TNE_Axis("Y");
    static TNE_Axis ExtTimeXaxis = new TNE_Axis("X");
    static TNE_Axis RollingPressureYaxis = new TNE_Axis("Y");
    static TNE_Axis RollingPowerYaxis = new TNE_Axis("Y");
    static TNE_Axis TDRvYaxis = new TNE_Axis("Y");
    static TNE_Axis TDRlYaxis = new TNE_Axis("Y");
    static TNE_Axis MobmagYaxis = new TNE_Axis("Y");
    static TNE_Axis MobphaseYaxis = new TNE_Axis("Y");
    private static TNE_trainImages trainImages = new TNE_trainImages();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Define octave band axis">  
    public static class LogarithmicAxis_Octaves extends LogarithmicAxis {

        public LogarithmicAxis_Octaves(double lowerBound, double upperBound) {
            super(lowerBound, upperBound);
        }

        @Override
        protected List<Number> calculateTickValues(double length, Object range) {
            List<Number> rv = new ArrayList<>();
            /**
             * { 31.5,63,125,250,500,1000,2000,4000,8000}
             */
            rv.add(31.5);
            rv.add(63);
            rv.add(125);
            rv.add(250);
            rv.add(500);
            rv.add(1000);
            rv.add(2000);
            rv.add(4000);
            rv.add(8000);
            return rv;
        }

    }
    //</editor-fold>    

    public static void initialiseCharts() {
        //<editor-fold defaultstate="collapsed" desc="initialise charts">  
        //initialise X axes
        LogarithmicAxis xAxis_freq_ext = new LogarithmicAxis(50d, 10000d);
        LogarithmicAxis xAxis_freq_rolling = new LogarithmicAxis(50d, 10000d);
        LogarithmicAxis xAxis_freq_rollingpower = new LogarithmicAxis(50d, 10000d);
        LogarithmicAxis xAxis_freq_TDRv = new LogarithmicAxis(50d, 10000d);
        LogarithmicAxis xAxis_freq_TDRl = new LogarithmicAxis(50d, 10000d);
        LogarithmicAxis xAxis_freq_mobmag = new LogarithmicAxis(50d, 10000d);
        LogarithmicAxis xAxis_freq_mobphase = new LogarithmicAxis(50d, 10000d);

        xAxis_freq_ext.getStyleClass().add("noAxis");
        xAxis_freq_rolling.getStyleClass().add("noAxis");
        xAxis_freq_rollingpower.getStyleClass().add("noAxis");
        xAxis_freq_TDRv.getStyleClass().add("noAxis");
        xAxis_freq_TDRl.getStyleClass().add("noAxis");
        xAxis_freq_mobmag.getStyleClass().add("noAxis");
        xAxis_freq_mobphase.getStyleClass().add("noAxis");

        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_ext_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);
        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_rolling_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);
        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_rollingpower_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);
        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_TDRv_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);
        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_TDRl_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);
        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_mobmag_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);
        TNE_Graph.LogarithmicAxis_Octaves xAxis_freq_mobphase_o = new TNE_Graph.LogarithmicAxis_Octaves(50d, 10000d);

        //initialise Y axes
        ExtFreqYaxis.create(new NumberAxis(), true);
        RollingPowerYaxis.create(new NumberAxis(), true);
        RollingPressureYaxis.create(new NumberAxis(), true);
        TDRvYaxis.create(new LogarithmicAxis_outline(0.1d, 50d, "dB"), false);
        TDRlYaxis.create(new LogarithmicAxis_outline(0.1d, 50d, "dB"), false);
        MobmagYaxis.create(new LogarithmicAxis_outline(1d / 1000000000d, 0.1d, "log"), true, "log");
        MobphaseYaxis.create(new NumberAxis(-0.75 * Math.PI, 0.75 * Math.PI, 0.25 * Math.PI), false);
        MobphaseYaxis.axis.setMinorTickVisible(false);

        // label the phase axis in fractions of pi
        MobphaseYaxis.axis.setTickLabelFormatter(
            new NumberAxis.DefaultFormatter(((NumberAxis) MobphaseYaxis.axis)) {
            @Override
            public String toString(Number object) {
                String returnString = "";
                Double thisVal = object.doubleValue();
                if (Math.round(thisVal * 100) == Math.round(0.25 * Math.PI * 100)) {
                    returnString = "π/4";
                } else if (Math.round(thisVal * 100) == Math.round(-0.25 * Math.PI * 100)) {
                    returnString = "-π/4";
                } else if (Math.round(thisVal * 100) == Math.round(0.5 * Math.PI * 100)) {
                    returnString = "π/2";
                } else if (Math.round(thisVal * 100) == Math.round(-0.5 * Math.PI * 100)) {
                    returnString = "-π/2";
                } else if (thisVal == 0d) {
                    returnString = "0";
                }
                return returnString;
            }
        }
        );

        ExtFreqYaxis.axis.setPrefWidth(25);
        RollingPowerYaxis.axis.setPrefWidth(25);
        RollingPressureYaxis.axis.setPrefWidth(25);
        TDRvYaxis.axis.setPrefWidth(25);
        TDRlYaxis.axis.setPrefWidth(25);
        MobmagYaxis.axis.setPrefWidth(25);
        MobphaseYaxis.axis.setPrefWidth(25);
        
        //Initialise the external noise chart                  
        if (TrainNoiseExpert.TNEcontroller.freqChart != null) {
            TrainNoiseExpert.TNEcontroller.freqChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.freqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_freq.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.freqLabelsChart, TrainNoiseExpert.TNEcontroller.freqChart);
        }
        TrainNoiseExpert.TNEcontroller.freqLabelsChart = new LineChart(xAxis_freq_ext_o, ExtFreqYaxis.axis);
        TrainNoiseExpert.TNEcontroller.freqChart = new LineChart(xAxis_freq_ext, ExtFreqYaxis.axis);

        TrainNoiseExpert.TNEcontroller.freqChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.freqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.freqChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.freqLabelsChart.setLegendVisible(false);
        
        TrainNoiseExpert.TNEcontroller.freqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.freqChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.TNE_chart_ylabel.setText("Sound pressure level (dB re 2 x 10" + FXMLDocumentController.superscript("-5") + " Pa)");
        TrainNoiseExpert.TNEcontroller.TNE_chart_xlabel.setText("Frequency (Hz)");
        TrainNoiseExpert.TNEcontroller.freqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_freq.getChildren().addAll(TrainNoiseExpert.TNEcontroller.freqLabelsChart, TrainNoiseExpert.TNEcontroller.freqChart);
        
        //initialise time chart
        ExtTimeXaxis.create(new NumberAxis(), true);
        ExtTimeXaxis.setOnScale(new FXMLDocumentController.TNE_callback_imp() {
            @Override
            public void run(String myValue) {
                trainImages.refresh();
            }
        });
        ExtTimeYaxis.create(new NumberAxis(), true);

        ExtTimeYaxis.axis.setPrefWidth(25);

        if (TrainNoiseExpert.TNEcontroller.timeChart != null) {
            TrainNoiseExpert.TNEcontroller.timeChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_time.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.timeChart);
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getChildren().clear();
        }
        ((NumberAxis) ExtTimeXaxis.axis).setTickUnit(1d);
        TrainNoiseExpert.TNEcontroller.timeChart = new LineChart(ExtTimeXaxis.axis, ExtTimeYaxis.axis);
        TrainNoiseExpert.TNEcontroller.timeChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.timeChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.timeChart.getStyleClass().add("timeChart");

        TrainNoiseExpert.TNEcontroller.chartStackPane_time.getChildren().addAll(TrainNoiseExpert.TNEcontroller.timeChart);

        //initialise rolling pressure, power, TDRv, TDRl, mobmag, and mobphase charts        
        if (TrainNoiseExpert.TNEcontroller.rollingPressureChart != null) {
            TrainNoiseExpert.TNEcontroller.rollingPressureChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_rollpressure.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart, TrainNoiseExpert.TNEcontroller.rollingPressureChart);
        }
        TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart = new LineChart(xAxis_freq_rolling_o, RollingPressureYaxis.axis);
        TrainNoiseExpert.TNEcontroller.rollingPressureChart = new LineChart(xAxis_freq_rolling, RollingPressureYaxis.axis);

        TrainNoiseExpert.TNEcontroller.rollingPressureChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.rollingPressureChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart.setLegendVisible(false);

        TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.rollingPressureChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.TNE_chart_ylabel_rollpressure.setText("Sound pressure level (dB re 2 x 10" + FXMLDocumentController.superscript("-5") + " Pa)");
        TrainNoiseExpert.TNEcontroller.TNE_chart_xlabel_rollpressure.setText("Frequency (Hz)");

        TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_rollpressure.getChildren().addAll(TrainNoiseExpert.TNEcontroller.rollingPressureFreqLabelsChart, TrainNoiseExpert.TNEcontroller.rollingPressureChart);

        if (TrainNoiseExpert.TNEcontroller.rollingPowerChart != null) {
            TrainNoiseExpert.TNEcontroller.rollingPowerChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_rollpower.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart, TrainNoiseExpert.TNEcontroller.rollingPowerChart);
        }
        TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart = new LineChart(xAxis_freq_rollingpower_o, RollingPowerYaxis.axis);
        TrainNoiseExpert.TNEcontroller.rollingPowerChart = new LineChart(xAxis_freq_rollingpower, RollingPowerYaxis.axis);

        TrainNoiseExpert.TNEcontroller.rollingPowerChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.rollingPowerChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart.setLegendVisible(false);

        TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.rollingPowerChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.TNE_chart_ylabel_rollpower.setText("Sound power level (dB re 10" + FXMLDocumentController.superscript("-12") + " W)");
        TrainNoiseExpert.TNEcontroller.TNE_chart_xlabel_rollpower.setText("Frequency (Hz)");

        TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_rollpower.getChildren().addAll(TrainNoiseExpert.TNEcontroller.rollingPowerFreqLabelsChart, TrainNoiseExpert.TNEcontroller.rollingPowerChart);

        if (TrainNoiseExpert.TNEcontroller.TDRvChart != null) {
            TrainNoiseExpert.TNEcontroller.TDRvChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_TDRv.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart, TrainNoiseExpert.TNEcontroller.TDRvChart);
        }
        TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart = new LineChart(xAxis_freq_TDRv_o, TDRvYaxis.axis);
        TrainNoiseExpert.TNEcontroller.TDRvChart = new LineChart(xAxis_freq_TDRv, TDRvYaxis.axis);

        TrainNoiseExpert.TNEcontroller.TDRvChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.TDRvChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart.setLegendVisible(false);

        TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.TDRvChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_TDRv.getChildren().addAll(TrainNoiseExpert.TNEcontroller.TDRvFreqLabelsChart, TrainNoiseExpert.TNEcontroller.TDRvChart);

        if (TrainNoiseExpert.TNEcontroller.TDRlChart != null) {
            TrainNoiseExpert.TNEcontroller.TDRlChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_TDRl.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart, TrainNoiseExpert.TNEcontroller.TDRlChart);
        }
        TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart = new LineChart(xAxis_freq_TDRl_o, TDRlYaxis.axis);
        TrainNoiseExpert.TNEcontroller.TDRlChart = new LineChart(xAxis_freq_TDRl, TDRlYaxis.axis);

        TrainNoiseExpert.TNEcontroller.TDRlChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.TDRlChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart.setLegendVisible(false);

        TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.TDRlChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_TDRl.getChildren().addAll(TrainNoiseExpert.TNEcontroller.TDRlFreqLabelsChart, TrainNoiseExpert.TNEcontroller.TDRlChart);

        if (TrainNoiseExpert.TNEcontroller.mobmagChart != null) {
            TrainNoiseExpert.TNEcontroller.mobmagChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_Mobmag.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart, TrainNoiseExpert.TNEcontroller.mobmagChart);
        }
        TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart = new LineChart(xAxis_freq_mobmag_o, MobmagYaxis.axis);
        TrainNoiseExpert.TNEcontroller.mobmagChart = new LineChart(xAxis_freq_mobmag, MobmagYaxis.axis);

        TrainNoiseExpert.TNEcontroller.mobmagChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.mobmagChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart.setLegendVisible(false);

        TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.mobmagChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_Mobmag.getChildren().addAll(TrainNoiseExpert.TNEcontroller.mobmagFreqLabelsChart, TrainNoiseExpert.TNEcontroller.mobmagChart);
        
        final GridPane mygp = (GridPane) TrainNoiseExpert.TNEcontroller.chartStackPane_Mobmag.getParent();
        final VBox myvb = (VBox) mygp.getParent();
        mygp.prefHeightProperty().bind(myvb.heightProperty().multiply(0.65));

        if (TrainNoiseExpert.TNEcontroller.mobphaseChart != null) {
            TrainNoiseExpert.TNEcontroller.mobphaseChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart.getData().clear();
            TrainNoiseExpert.TNEcontroller.chartStackPane_Mobphase.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart, TrainNoiseExpert.TNEcontroller.mobphaseChart);
        }
        TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart = new LineChart(xAxis_freq_mobphase_o, MobphaseYaxis.axis);
        TrainNoiseExpert.TNEcontroller.mobphaseChart = new LineChart(xAxis_freq_mobphase, MobphaseYaxis.axis);

        TrainNoiseExpert.TNEcontroller.mobphaseChart.setAnimated(false);
        TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart.setAnimated(false);

        TrainNoiseExpert.TNEcontroller.mobphaseChart.setLegendVisible(false);
        TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart.setLegendVisible(false);

        TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart.getStyleClass().add("freqLabelsChart");
        TrainNoiseExpert.TNEcontroller.mobphaseChart.getStyleClass().add("freqChart");

        TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart.setMouseTransparent(true);

        TrainNoiseExpert.TNEcontroller.chartStackPane_Mobphase.getChildren().addAll(TrainNoiseExpert.TNEcontroller.mobphaseFreqLabelsChart, TrainNoiseExpert.TNEcontroller.mobphaseChart);
        
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.freqChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.timeChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.rollingPressureChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_rolling);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.rollingPowerChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_rollingpower);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.TDRvChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_TDR);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.TDRlChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_TDR);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.mobmagChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_Mob);
        addChartClickHandlers(TrainNoiseExpert.TNEcontroller.mobphaseChart, TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_Mob);

        //</editor-fold>        
        //<editor-fold defaultstate="collapsed" desc="Intitialise chart legends">      
        initialiseLegend(TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list, "Situation", "Vehicle", "Source", "Receiver", "extnoise");
        initialiseLegend(TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list, "Situation", "Wheelset", "Component", "Receiver", "rolling");
        initialiseLegend(TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, "Situation", "Wheelset", "Component", null, "rollingpower");
        initialiseLegend(TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list, "Situation", "Data source", null, null, "TDR");        
        initialiseLegend(TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list, "Situation", "Wheelset", "Component", "Direction", "mob");
        //</editor-fold>      
        //<editor-fold defaultstate="collapsed" desc="Intitialise chart source data tree">      

        TrainNoiseExpert.TNEcontroller.sourceData_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.sourceData_treeView, TrainNoiseExpert.TNEcontroller.chartSourceData_pane, "Situations", "extsrc");

        TrainNoiseExpert.TNEcontroller.receivers_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.receivers_treeView, TrainNoiseExpert.TNEcontroller.chartReceivers_pane, "Receivers", "extrec");

        TrainNoiseExpert.TNEcontroller.sourceDataRolling_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.sourceDataRolling_treeView, TrainNoiseExpert.TNEcontroller.chartSourceDataRolling_pane, "Situations", "rollsrc");

        TrainNoiseExpert.TNEcontroller.receiversRolling_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.receiversRolling_treeView, TrainNoiseExpert.TNEcontroller.chartReceiversRolling_pane, "Receivers", "rollrec");

        TrainNoiseExpert.TNEcontroller.sourceDataRollingPower_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.sourceDataRollingPower_treeView, TrainNoiseExpert.TNEcontroller.chartSourceDataRollingPower_pane, "Situations", "rollpow");

        TrainNoiseExpert.TNEcontroller.sourceDataTDR_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.sourceDataTDR_treeView, TrainNoiseExpert.TNEcontroller.chartSourceDataTDR_pane, "Situations", "TDR");

        TrainNoiseExpert.TNEcontroller.sourceDataMob_treeView = new TreeView();
        initialiseSourceTreeView(TrainNoiseExpert.TNEcontroller.sourceDataMob_treeView, TrainNoiseExpert.TNEcontroller.chartSourceDataMob_pane, "Situations", "mob");

        initialiseContCharts();
        TrainNoiseExpert.TNEcontroller.chartDisabler.setVisible(true);
        //</editor-fold>            
    }    
 
}
