package TNE;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

public class TNE_Graph {
    private static class TNE_Axis {
        public Double lowerBound = null;
        public Double upperBound = null;
        public Boolean autoVal = true;
        public ValueAxis axis = null;
        public String axisType = "dB";
        public String orientation = "Y";
        public TNE_seriesBounds dataBounds = new TNE_seriesBounds();
        // callback for rescale events
        private FXMLDocumentController.TNE_callback_imp scaleCallback = new FXMLDocumentController.TNE_callback_imp();

        public TNE_Axis(String orientation) {
            this.orientation = orientation;
        }
        
        private void defineLimits() {
            if(lowerBound==null) lowerBound=axis.getLowerBound();
            if(upperBound==null) upperBound=axis.getUpperBound();
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Set manual axis limits");
            alert.setHeaderText(null);
            TextField minTextField = new TextField(lowerBound.toString());
            TextField maxTextField = new TextField(upperBound.toString());
            FXMLDocumentController.forceNumericTextField(minTextField);
            FXMLDocumentController.forceNumericTextField(maxTextField);
            Label minTextLabel = new Label("Min. value");
            Label maxTextLabel = new Label("Max. value");
            GridPane myGrid = new GridPane();
            myGrid.setPrefWidth(200);
            myGrid.setHgap(10);
            myGrid.setVgap(10);
            myGrid.add(minTextLabel, 0, 0);
            myGrid.add(minTextField, 1, 0);
            myGrid.add(maxTextLabel, 0, 1);
            myGrid.add(maxTextField, 1, 1);
            myGrid.getColumnConstraints().add(new ColumnConstraints(80));
            myGrid.getColumnConstraints().add(new ColumnConstraints(50));
            myGrid.setAlignment(Pos.CENTER);
            alert.setGraphic(myGrid);
            alert.initOwner(TrainNoiseExpert.mainStage);
            // get alert window stage to set window icon
            Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();  
            alertStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
            alert.getButtonTypes().setAll(ButtonType.APPLY,ButtonType.CANCEL);
            alert.getDialogPane().setPrefWidth(160);
            Button applyBtn = (Button)alert.getDialogPane().lookupButton(ButtonType.APPLY);
            applyBtn.setDefaultButton(true);
            Optional<ButtonType> result = alert.showAndWait();
            Boolean applyManualBounds = result.get()==ButtonType.APPLY;
            if(applyManualBounds) {
                try {
                    Double myMin = Double.valueOf(minTextField.getText());
                    Double myMax = Double.valueOf(maxTextField.getText());
                    if(!(myMin<myMax)) { throw new NumberFormatException("Min input value must be less than max input value!"); }
                    lowerBound = myMin;
                    upperBound = myMax;
                    autoVal=false;
                    scale(lowerBound,upperBound);
                } catch (NumberFormatException e) { FXMLDocumentController.TNEprint(e.getMessage(),"RED"); }
            }
        }
        
        private void addContext() {
            final ContextMenu axisContextMenu = new ContextMenu();
            final CheckMenuItem axisContextMenu_autorange = new CheckMenuItem("Auto range");
            axisContextMenu_autorange.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    if(autoVal) {
                        autoVal = false;
                        lowerBound = axis.getLowerBound();
                        upperBound = axis.getUpperBound();
                    } else {
                        autoScale();
                        autoVal = true;
                    }
                }
            });
            final MenuItem axisContextMenu_definelimits = new MenuItem("Define limits...");
            axisContextMenu_definelimits.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    defineLimits();
                }
            });
            axisContextMenu.getItems().addAll(axisContextMenu_autorange,axisContextMenu_definelimits);

            axis.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if(MouseButton.SECONDARY.equals(event.getButton())) {
                        axisContextMenu_autorange.setSelected(autoVal);
                        axisContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                        event.consume();
                    } else if(event.getClickCount()==2) {
                        autoScale();
                    }
                }
            });
        }
        
        public void autoScale() {
            Double maxData, minData;
            if(this.orientation.equals("X")) { maxData = dataBounds.maxVal_X; minData = dataBounds.minVal_X; } 
            else { maxData = dataBounds.maxVal_Y; minData = dataBounds.minVal_Y; }
            if(maxData!=null) {
                autoVal = true;
                if(this.orientation.equals("X")) {
                    Double roundedMax = Math.ceil(maxData);
                    Double roundedMin = Math.floor(minData);
                    scale(roundedMin,roundedMax);
                    if(lowerBound==null) lowerBound=roundedMin;
                    if(upperBound==null) upperBound=roundedMax;
                } else {
                    if(this.axisType.equals("log")) {
                        // round bounds out to whole decades
                        Double roundedMax, roundedMin;
                        roundedMax = Math.pow(10, Math.ceil(Math.log10(maxData)));
                        roundedMin = Math.pow(10, Math.floor(Math.log10(minData)));
                        scale(roundedMin, roundedMax);
                        if(lowerBound==null) lowerBound = roundedMin;
                        if(upperBound==null) upperBound = roundedMax;
                    } else {
                        // snap to nearest N
                        Double nearestNumber = 10D;
                        Double roundedMax = nearestNumber * Math.round( ( maxData + 7) / nearestNumber);
                        Double roundedMin = nearestNumber * Math.round( ( minData - 7) / nearestNumber);
                        // snap to 40 dBA range if less than that
                        double viewRange = roundedMax - roundedMin;
                        if(viewRange<40) viewRange = 40;
                        scale(roundedMax - viewRange ,roundedMax);
                        if(lowerBound==null) lowerBound = roundedMax - viewRange ;
                        if(upperBound==null) upperBound = roundedMax;
                    }
                }
            }
            scaleCallback.run("Autoscale");
        }
        
        public void scale(Double lowerBound, Double upperBound) {
            axis.setUpperBound(upperBound);
            axis.setLowerBound(lowerBound);
            scaleCallback.run("Scale");
        }
        
        public void scale() {
            scale(this.lowerBound,this.upperBound);
        }
        
        public void update() {
            if(autoVal) autoScale(); else scale();
        }
        
        public void create(ValueAxis axis, boolean withContext) {
            this.axis=axis;
            this.axis.setAutoRanging(false);
            if(withContext) this.addContext();
        }
        
        public void create(ValueAxis axis, boolean withContext, String axisType) {
            this.axisType=axisType;
            this.create(axis,withContext);
        }
        
        public void setOnScale(FXMLDocumentController.TNE_callback_imp myCallback) {
            scaleCallback = myCallback;
        }
    }
    
    public static class TNE_seriesBounds {
        public Double minVal_X=null;
        public Double maxVal_X=null;
        public Double minVal_Y=null;
        public Double maxVal_Y=null;
        public TNE_seriesBounds() { }
        public TNE_seriesBounds(Double minVal_X, Double maxVal_X, Double minVal_Y, Double maxVal_Y) {
            this.minVal_X = minVal_X;
            this.maxVal_X = maxVal_X;
            this.minVal_Y = minVal_Y;
            this.maxVal_Y = maxVal_Y;
        }
        void reset() {
            this.minVal_X=null;
            this.maxVal_X=null;
            this.minVal_Y=null;
            this.maxVal_Y=null;
        }
        void update(Double update_X, Double update_Y) {
            if(update_X!=null) {
                if(minVal_X==null) { minVal_X=update_X; }
                if(maxVal_X==null) { maxVal_X=update_X; }
                if(update_X<minVal_X) { minVal_X=update_X; }
                if(update_X>maxVal_X) { maxVal_X=update_X; }
            }
            if(update_Y!=null) {
                if(minVal_Y==null) { minVal_Y=update_Y; }
                if(maxVal_Y==null) { maxVal_Y=update_Y; }
                if(update_Y<minVal_Y) { minVal_Y=update_Y; }
                if(update_Y>maxVal_Y) { maxVal_Y=update_Y; }
            }
        }
        void update(XYChart.Series mySeries) {
            ObservableList<XYChart.Data> myDataList;
            myDataList = (ObservableList<XYChart.Data>) mySeries.getData();
            for (XYChart.Data eachDataPoint : myDataList) {
                if(eachDataPoint.getXValue() instanceof String) update(null,((Double)eachDataPoint.getYValue()).doubleValue());
                else update(((Double)eachDataPoint.getXValue()).doubleValue(),((Double)eachDataPoint.getYValue()).doubleValue());
            }
        }
    }
    
    public static class TNE_series {
        public XYChart.Series series;
        public String seriesID;
        public String[] seriesClass;
        public Color seriesColor;
        // define marker line color and fill colour from series color
        public Color markerLineColor;
        public Color markerFillColor;
        public LineChart<Number,Number> seriesChart; // parent chart that series is in
        public ListView<TNE_LegendListItem> chartLegend; // parent legend of parent chart that series is in
        public TNE_chartInspector chartInspector; // parent chart inspector of parent chart that series is in
        public Double LAeq;
        public Double LAmax;
        public Double LAE;
        // define LAeq, LAmax and LAE displays for each series
        public String LAeqLabelString;
        public String LAmaxLabelString;
        public String LAELabelString;
        public String resultType;
        
        public TNE_series(XYChart.Series series,Integer colorInt,LineChart<Number,Number> seriesChart,ListView<TNE_LegendListItem> chartLegend, TNE_chartInspector chartInspector, String[] seriesClass, String resultType) {
            this.series = series;
            this.seriesID = FXMLDocumentController.randomID(8);
            this.seriesColor = TNE_Color(colorInt);
            this.markerLineColor = TNE_Color(colorInt,9,1,"line");
            this.markerFillColor = TNE_Color(colorInt,8,90,"fill");
            this.seriesChart = seriesChart;
            this.chartLegend = chartLegend;
            this.chartInspector = chartInspector;
            this.seriesClass = seriesClass;
            this.resultType = resultType;
        }
    }
    
    private static class seriesDetails {
        public String cat;
        public String veh;
        public String name;
        // single Lmax value
        public Double Lmax=null;
        // single Leq value
        public Double Leq=null;
        // single SEL value
        public Double SEL=null;
        seriesDetails(String cat,String veh,String name) {
            this.cat = cat;
            this.veh = veh;
            this.name = name;
        }
    }
    
    public static class TNE_LegendListItem {
        public String legName;
        public TNE_series[] series;
        public TNE_LegendListItem(String legName, TNE_series[] series) {
            this.legName = legName;
            this.series = series;
        }
        @Override
        public String toString() { return legName; }
    }
    
    public static class TNE_contLegendListItem {
        public String legName;
        public Color seriesColor;
        public TNE_contLegendListItem(String legName, Color seriesColor) {
            this.legName = legName;
            this.seriesColor = seriesColor;
        }
        @Override
        public String toString() { return legName; }
    }
    
    public static class TNE_LegendListCell extends ListCell<TNE_LegendListItem> {
        @Override
        protected void updateItem(TNE_LegendListItem item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                setText(getString());
                setGraphic(TNE_LegendGraphic(item.series[0].seriesColor,item.series[0].markerLineColor,item.series[0].markerFillColor,item.series[0].resultType));
                getStyleClass().addAll(item.series[0].seriesClass);
                TNE_chartInspector chartInspector$ = item.series[0].chartInspector;
                this.setOnMouseClicked(new EventHandler<MouseEvent>(){
                @Override
                public void handle(MouseEvent event) {
                    // remove selected series class from any existing group of points
                    for(Node n : TrainNoiseExpert.TNEcontroller.freqChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.timeChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.rollingPressureChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.rollingPowerChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.TDRvChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.TDRlChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.mobmagChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.mobphaseChart.lookupAll(".selectedSeries")) { n.getStyleClass().remove("selectedSeries"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.freqChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.timeChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.rollingPressureChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.rollingPowerChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.TDRvChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.TDRlChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.mobmagChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    for(Node n : TrainNoiseExpert.TNEcontroller.mobphaseChart.lookupAll(".selectedSeriesPoint")) { n.getStyleClass().remove("selectedSeriesPoint"); }
                    chartInspector$.textField.setVisible(false);
                    item.series[0].series.getNode().getStyleClass().add("selectedSeries");
                    // also select paired series if it exists
                    if(item.series[1]!=null) item.series[1].series.getNode().getStyleClass().add("selectedSeries");
                    item.series[0].series.getNode().requestFocus();
                    TrainNoiseExpert.TNEcontroller.setLAeqValue(item.series[0].LAeq,item.series[0].resultType);
                    TrainNoiseExpert.TNEcontroller.setLAmaxValue(item.series[0].LAmax,item.series[0].resultType);
                    TrainNoiseExpert.TNEcontroller.setLAEValue(item.series[0].LAE,item.series[0].resultType);
                }
            });
            } else {
                setGraphic(null);
                setText(null);
            }
        }

        public String getString() {
                return getItem() == null ? "" : getItem().toString();
        }
    }
    
    public static class TNE_contLegendListCell extends ListCell<TNE_contLegendListItem> {
        @Override
        protected void updateItem(TNE_contLegendListItem item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                setText(getString());
                Rectangle myRect = new Rectangle(16,16,item.seriesColor);
                setGraphic(myRect);
            } else {
                setGraphic(null);
                setText(null);
            }
        }

        public String getString() {
                return getItem() == null ? "" : getItem().toString();
        }
    }
    
    public static class TNE_chartInspector {
        public TextField textField;
        TNE_chartInspector(TextField textField) {
            this.textField = textField;
        }
        public void setElements(double myX, String xunit, double myY, String yunit) {
            String Xnumstring = String.format(Locale.UK, "%1$.1f", myX);
            String Ynumstring = String.format(Locale.UK, "%1$.1f", myY);
            if(myY>0 && myY<0.1) { Ynumstring = String.format(Locale.UK, "%1$.2e", myY); }
            textField.setText("X="+Xnumstring+" "+xunit+";  Y="+Ynumstring+" "+yunit);
            textField.setVisible(true);    
        }
    }
    
    public static class LogarithmicAxis_Octaves extends LogarithmicAxis {
        public LogarithmicAxis_Octaves (double lowerBound, double upperBound) { super(lowerBound, upperBound); }
        
        @Override
        protected List<Number> calculateTickValues(double length, Object range) {
            List<Number> tickPositions = new ArrayList<>();
            tickPositions.add(31.5);
            tickPositions.add(63);
            tickPositions.add(125);
            tickPositions.add(250);
            tickPositions.add(500);
            tickPositions.add(1000);
            tickPositions.add(2000);
            tickPositions.add(4000);
            tickPositions.add(8000);
            return tickPositions;
        }
    }
    
    // log axis with major ticks at whole decades
    public static class LogarithmicAxis_outline extends LogarithmicAxis {
        public String axisType = "dB";
        public LogarithmicAxis_outline (double lowerBound, double upperBound) { super(lowerBound, upperBound); }
        public LogarithmicAxis_outline (double lowerBound, double upperBound, String axisType) {
            super(lowerBound, upperBound);
            this.axisType = axisType;
        }
        // minor tick marks at integer multiples within each decade, up to 10^4
        @Override
        protected List<Number> calculateMinorTickMarks() {
            getRange();
            List<Number> minorTickMarksPositions = new ArrayList<>();
            Number upperBound = 10000;
            double logUpperBound = Math.log10(upperBound.doubleValue());
            int minorTickMarkCount = 1;
            for (double i = -1; i <= logUpperBound; i++) {
                for (double j = 0; j <= 9; j+=1./minorTickMarkCount) {
                    double value = j * Math.pow(10, i);
                    minorTickMarksPositions.add(value);
                }
            }
            return minorTickMarksPositions;
        }
        @Override
        protected List<Number> calculateTickValues(double length, Object range) {
            List<Number> tickPositions = new ArrayList<>();
            if (range != null) {
                Number lowerBound = ((Number[]) range)[0];
                Number upperBound = ((Number[]) range)[1];
                double logLowerBound = axisType.equals("dB") ? 0 : Math.log10(lowerBound.doubleValue());
                double logUpperBound = Math.log10(upperBound.doubleValue());
                for (double i = logLowerBound; i <= logUpperBound; i++) {
                    tickPositions.add(Math.pow(10, i));
                }
            }
            return tickPositions;
        }
        @Override
        protected String getTickMarkLabel(Number value) {
            // override format of ticklabels to avoid long decimals
            if(axisType.equals("log")) {
                int logValue = (int) Math.log10(value.doubleValue());
                return "10" + FXMLDocumentController.superscript(Integer.toString(logValue));
            } else {
                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumIntegerDigits(6);
                formatter.setMinimumIntegerDigits(1);
                return formatter.format(value);
            }
        }
    }
}
