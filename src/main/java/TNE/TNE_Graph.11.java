package TNE;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.WindowEvent;

public class TNE_Graph {
    
    private static Menu chartContextMenu_trainimage;
    
    private static void addChartClickHandlers(LineChart myChart, Node exportImageNode) {
        //configure context menu
        final ContextMenu chartContextMenu = new ContextMenu();
        MenuItem chartContextMenu_copyimage = new MenuItem("Copy as image");
        chartContextMenu_copyimage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_copy_event(exportImageNode, true));
        MenuItem chartContextMenu_saveimage = new MenuItem("Save as image...");
        chartContextMenu_saveimage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_save_event(exportImageNode, true));
        //configure the separator
        SeparatorMenuItem chartContextMenu_sep = new SeparatorMenuItem();
        //configure the data functions
        MenuItem chartContextMenu_saveData = new MenuItem("Save data...");
        chartContextMenu_saveData.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                TNE_Graph.exportChart_saveData(myChart);
            }
        });
        MenuItem chartContextMenu_copyData = new MenuItem("Copy data to clipboard");
        chartContextMenu_copyData.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                TNE_Graph.exportChart_copyData(myChart);
            }
        });
        // add the train image menu to the time plot
        if (myChart==TrainNoiseExpert.TNEcontroller.timeChart) {
            chartContextMenu_trainimage = new Menu("Train image"); // add the train image options
            chartContextMenu.getItems().addAll(chartContextMenu_trainimage, new SeparatorMenuItem()); // then add those items to the chart
        }
        // then add the regular items to the chart context menu
        chartContextMenu.getItems().addAll(chartContextMenu_copyimage,
                chartContextMenu_saveimage,
                chartContextMenu_sep, 
                chartContextMenu_copyData, chartContextMenu_saveData);

        //hide scroll bars, inspector labels and split pane handles while the context menu is visible
        chartContextMenu.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent e) {
                TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list.getStyleClass().add("TNE_chartLegend_list_hiddenScroll");    // if a context menu is open, hide scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointLabel.setVisible(false);                                       // and hide inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list.getStyleClass().add("TNE_chartLegend_list_hiddenScroll");    // if a context menu is open, hide scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointRollingLabel.setVisible(false);                                // and hide inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list.getStyleClass().add("TNE_chartLegend_list_hiddenScroll");    // if a context menu is open, hide scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointRollingPowerLabel.setVisible(false);                           // and hide inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list.getStyleClass().add("TNE_chartLegend_list_hiddenScroll");    // if a context menu is open, hide scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointTDRLabel.setVisible(false);                                    // and hide inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list.getStyleClass().add("TNE_chartLegend_list_hiddenScroll");    // if a context menu is open, hide scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointMobLabel.setVisible(false);                                    // and hide inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_rolling.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");   // if a context menu is open, hide split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_rollingpower.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");   // if a context menu is open, hide split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");    // if a context menu is open, hide split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_TDR.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");   // if a context menu is open, hide split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_Mob.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");    // if a context menu is open, hide split pane handles
            }
        });
        //restore scroll bars, inspector labels and split pane handles when the context menu is hidden
        chartContextMenu.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent e) {
                TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list.getStyleClass().remove("TNE_chartLegend_list_hiddenScroll");    // context menu closed, show scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointLabel.setVisible(true);                                      // and show inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list.getStyleClass().remove("TNE_chartLegend_list_hiddenScroll");    // context menu closed, show scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointRollingLabel.setVisible(true);                               // and show inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list.getStyleClass().remove("TNE_chartLegend_list_hiddenScroll");    // context menu closed, show scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointRollingPowerLabel.setVisible(true);                          // and show inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list.getStyleClass().remove("TNE_chartLegend_list_hiddenScroll");    // context menu closed, show scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointTDRLabel.setVisible(true);                                   // and show inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list.getStyleClass().remove("TNE_chartLegend_list_hiddenScroll");    // context menu closed, show scroll bar
                TrainNoiseExpert.TNEcontroller.selectLinePointMobLabel.setVisible(true);                                   // and show inspector
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_rolling.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");   // context menu closed, show split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_rollingpower.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");   // context menu closed, show split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");    // context menu closed, show split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_TDR.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");   // context menu closed, show split pane handles
                TrainNoiseExpert.TNEcontroller.TNE_chartSplitPane_Mob.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");    // context menu closed, show split pane handles
            }
        });

        //configure the mouse actions for the chart
        myChart.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (MouseButton.SECONDARY.equals(event.getButton())) {
                    chartContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
                else { // any other mouse button clears the selection
                    // clear any existing selected series on all charts
                    for (Node node: TrainNoiseExpert.TNEcontroller.freqChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.timeChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.rollingPressureChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.rollingPowerChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.TDRvChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.TDRlChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.mobmagChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.mobphaseChart.lookupAll(".selectedSeries")) {
                        node.getStyleClass().remove("selectedSeries");}
                    
                    // clear any selected series points on all charts
                    for (Node node: TrainNoiseExpert.TNEcontroller.freqChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.timeChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.rollingPressureChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.rollingPowerChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.TDRvChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.TDRlChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.mobmagChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    for (Node node: TrainNoiseExpert.TNEcontroller.mobphaseChart.lookupAll(".selectedSeriesPoint")) {
                        node.getStyleClass().remove("selectedSeriesPoint");}
                    
                    // clear any existing selected legend items on all legend lists
                    TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list.getSelectionModel().clearSelection();
                    TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list.getSelectionModel().clearSelection();
                    TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list.getSelectionModel().clearSelection();
                    TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list.getSelectionModel().clearSelection();
                    TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list.getSelectionModel().clearSelection();
                    
                    // clear any existing inspector information
                    TrainNoiseExpert.TNEcontroller.TNE_chartInspector_TextField.setVisible(false);
                    TrainNoiseExpert.TNEcontroller.TNE_chartInspectorRolling_TextField.setVisible(false);
                    TrainNoiseExpert.TNEcontroller.TNE_chartInspectorRollingPower_TextField.setVisible(false);
                    TrainNoiseExpert.TNEcontroller.TNE_chartInspectorTDR_TextField.setVisible(false);
                    TrainNoiseExpert.TNEcontroller.TNE_chartInspectorMob_TextField.setVisible(false);
                    // clear the LAeq, LAmax and LAE value displays
                    TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "extnoise");
                    TrainNoiseExpert.TNEcontroller.setLAmaxValue(null, "extnoise");
                    TrainNoiseExpert.TNEcontroller.setLAEValue(null, "extnoise");
                    TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "rolling");
                    TrainNoiseExpert.TNEcontroller.setLAEValue(null, "rolling");
                    TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "rollingpower");
                }
            }
        });
    }
    
    private static void showhideDatapoints(ListView<TNE_LegendListItem> myLegend, String resultType) {
        // get the pane associated with the currently selected legend
        // and find all the data point nodes and toggle show/hide class
        
        BorderPane resultsBorderPane_ext = TrainNoiseExpert.TNEcontroller.resultsBorderPane_ext; // extnoise is default
        
        switch (resultType) {
            case "mob":
                resultsBorderPane_ext = TrainNoiseExpert.TNEcontroller.resultsBorderPane_mob;
                break;
            case "TDR":
                resultsBorderPane_ext = TrainNoiseExpert.TNEcontroller.resultsBorderPane_TDR;
                break;
            case "rollingpower":
                resultsBorderPane_ext = TrainNoiseExpert.TNEcontroller.resultsBorderPane_rollpow;
                break;
            case "rolling":
                resultsBorderPane_ext = TrainNoiseExpert.TNEcontroller.resultsBorderPane_roll;
                break;
            case "extnoise":
            default:
                resultsBorderPane_ext = TrainNoiseExpert.TNEcontroller.resultsBorderPane_ext;
        }
        // hide or show the data point nodes of the series
        for (Node eachLineSymbol : resultsBorderPane_ext.lookupAll(".chart-line-symbol")) {
            if (eachLineSymbol.getStyleClass().contains("hiddenPoint")) {
                eachLineSymbol.getStyleClass().remove("hiddenPoint");
            }
            else {
                eachLineSymbol.getStyleClass().add("hiddenPoint");
            }
        }
        // hide or show the data point markers in the legend
        for (Node eachLegendMarker : myLegend.lookupAll(".legendMarker")) {
            if (eachLegendMarker.getStyleClass().contains("hiddenPoint")) {
                eachLegendMarker.getStyleClass().remove("hiddenPoint");
                // markers flagged with hiddenSeriesPoint stay invisible when unhiding
                if (eachLegendMarker.getStyleClass().contains("hiddenSeriesPoint")) {
                    eachLegendMarker.setVisible(false);
                }
            }
            else {
                eachLegendMarker.getStyleClass().add("hiddenPoint");
            }
        }
    }
    
    public static class TNE_LegendListItem {
        
        // class to define the legend list items for the charts
        public String legName;
        public TNE_series series[];

        // class constructor
        public TNE_LegendListItem(String legName, TNE_series series[]) {
            this.legName = legName;
            this.series = series;
        }
        
        // method to return the name as a string
        @Override
        public String toString() {
            return legName;
        }
    }
}
