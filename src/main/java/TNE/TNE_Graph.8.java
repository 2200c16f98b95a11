package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

public class TNE_Graph {

    public static class LogarithmicAxis_Octaves extends LogarithmicAxis {

        public LogarithmicAxis_Octaves(double lowerBound, double upperBound) {
            super(lowerBound, upperBound);
        }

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

    public static class TNE_RadioTreeItem {

        String radioLabel;
        String radioButtonSitID;
        String radioButtonRecID;
        String resultMetric;
        File resultsFolder;
        boolean Selected = false;

        public TNE_RadioTreeItem(String radioLabel, String radioButtonSitID, String radioButtonRecID,
                String resultMetric, File resultsFolder) {
            this.radioLabel = radioLabel;
            this.radioButtonSitID = radioButtonSitID;
            this.radioButtonRecID = radioButtonRecID;
            this.resultMetric = resultMetric;
            this.resultsFolder = resultsFolder;
        }

        public boolean getSelected() {
            return Selected;
        }

        public void setSelected(boolean Selected) {

            this.Selected = Selected;
        }

        public String getString() {
            return toString();
        }

        @Override
        public String toString() {
            return radioLabel;
        }
    }

    public static class inputData_plotDataPoint {

        private SimpleStringProperty xVal;
        private SimpleStringProperty yVal;

        private inputData_plotDataPoint(String xVal, String yVal) {
            this.xVal = new SimpleStringProperty(xVal);
            this.yVal = new SimpleStringProperty(yVal);
        }

        public String getXVal() {
            return xVal.get();
        }

        public String getYVal() {
            return yVal.get();
        }

        public void setXVal(String xVal) {
            this.xVal.set(xVal);
        }

        public void setYVal(String yVal) {
            this.yVal.set(yVal);
        }
    }

    public static boolean isInParent(TreeItem myTreeItem, TreeItem myParentItem) {
        boolean myB = false;
        if (myTreeItem.getValue().getClass().getSimpleName().contains("TNE_CheckBoxTreeItem")) {
            for (int i = 0; i < myParentItem.getChildren().size(); i++) {
                TreeItem<TNE_CheckBoxTreeItem> loopItem
                        = (TreeItem<TNE_CheckBoxTreeItem>) myParentItem.getChildren().get(i);
                if (loopItem.getValue().checkID.equals(((TNE_CheckBoxTreeItem) myTreeItem.getValue()).checkID)
                        && loopItem.getValue().label.equals(((TNE_CheckBoxTreeItem) myTreeItem.getValue()).label)) {
                    myB = true;
                    break;
                }
            }
        } else if (myTreeItem.getValue().getClass().getSimpleName().contains("TNE_RadioTreeItem")) {
            for (int i = 0; i < myParentItem.getChildren().size(); i++) {
                TreeItem<TNE_RadioTreeItem> loopItem = (TreeItem<TNE_RadioTreeItem>) myParentItem.getChildren().get(i);
                if (loopItem.getValue().radioButtonSitID.equals(((TNE_RadioTreeItem) myTreeItem.getValue()).radioButtonSitID)
                        && loopItem.getValue().radioButtonRecID.equals(((TNE_RadioTreeItem) myTreeItem.getValue()).radioButtonRecID)) {
                    myB = true;
                    break;
                }
            }
        }
        return myB;
    }

    public static TreeItem getInParent(TreeItem myTreeItem, TreeItem myParentItem) {
        TreeItem myReturnItem = null;
        if (myTreeItem.getValue().getClass().getSimpleName().contains("TNE_CheckBoxTreeItem")) {
            for (int i = 0; i < myParentItem.getChildren().size(); i++) {
                TreeItem<TNE_CheckBoxTreeItem> loopItem
                        = (TreeItem<TNE_CheckBoxTreeItem>) myParentItem.getChildren().get(i);
                if (loopItem.getValue().checkID.equals(((TNE_CheckBoxTreeItem) myTreeItem.getValue()).checkID)
                        && loopItem.getValue().label.equals(((TNE_CheckBoxTreeItem) myTreeItem.getValue()).label)) {
                    myReturnItem = loopItem;
                    break;
                }
            }
        } else if (myTreeItem.getValue().getClass().getSimpleName().contains("TNE_RadioTreeItem")) {
            for (int i = 0; i < myParentItem.getChildren().size(); i++) {
                TreeItem<TNE_RadioTreeItem> loopItem = (TreeItem<TNE_RadioTreeItem>) myParentItem.getChildren().get(i);
                if (loopItem.getValue().radioButtonSitID.equals(((TNE_RadioTreeItem) myTreeItem.getValue()).radioButtonSitID)
                        && loopItem.getValue().radioButtonRecID.equals(((TNE_RadioTreeItem) myTreeItem.getValue()).radioButtonRecID)) {
                    myReturnItem = loopItem;
                    break;
                }
            }
        }
        return myReturnItem;
    }

    public static Tooltip TNE_dataTooltip(String xstring, String ystring) {
        Tooltip t = new Tooltip(xstring + "\n" + ystring + " dB");
        return (t);
    }

    public static XYChart.Data TNE_barDataPoint(String xval, double yval, Color mySeriesColor,
            String seriesName, String itemFullName, String resultMetric, File contDetailedFile,
            String upperorlower, boolean setSelected) {
        XYChart.Data dp = new XYChart.Data(xval, yval);
        StackPane myStackPane = new StackPane();
        switch (upperorlower) {
            case "upper":
                Tooltip.install(myStackPane,
                        TNE_dataTooltip(xval + ": " + seriesName, String.format(Locale.UK, "%1$.1f", yval)));
                myStackPane.setStyle("-fx-background-color: hsb(" + mySeriesColor.getHue() + ","
                        + (mySeriesColor.getSaturation() * 100D) + "%,"
                        + (mySeriesColor.getBrightness() * 100D) + "%);");
                break;
            case "lower":
                Tooltip.install(myStackPane,
                        TNE_dataTooltip(xval, String.format(Locale.UK, "%1$.1f", yval)));
                if (itemFullName.contains("[Rail") || itemFullName.contains("[Wheel") || itemFullName.contains("[Sleeper") || itemFullName.contains("[Support")) {
                    myStackPane.setStyle("-fx-background-color: hsb(" + mySeriesColor.getHue() + ","
                            + (mySeriesColor.getSaturation() * 50D) + "%,"
                            + (mySeriesColor.getBrightness() * 120D) + "%);");
                } else {
                    myStackPane.setStyle("-fx-background-color: hsb(" + mySeriesColor.getHue() + ","
                            + (mySeriesColor.getSaturation() * 75D) + "%,"
                            + (mySeriesColor.getBrightness() * 110D) + "%);");
                }
                break;
            case "lowertotal":
                Tooltip.install(myStackPane,
                        TNE_dataTooltip(seriesName + ": " + xval, String.format(Locale.UK, "%1$.1f", yval)));
                myStackPane.setStyle("-fx-background-color: hsb(" + mySeriesColor.getHue() + ","
                        + (mySeriesColor.getSaturation() * 100D) + "%,"
                        + (mySeriesColor.getBrightness() * 100D) + "%);");
                break;
        }

        Rectangle selmarker = new Rectangle(8D, 8D, Color.YELLOW);
        selmarker.setRotate(45D);
        myStackPane.getChildren().add(selmarker);
        StackPane.setAlignment(selmarker, Pos.BOTTOM_CENTER);
        selmarker.setTranslateY(6D);
        selmarker.getStyleClass().add("barChartMarker");

        selmarker.setVisible(setSelected);
        if (upperorlower.equals("upper")) {
            myStackPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    plotDetailedContributions(seriesName, itemFullName, resultMetric, contDetailedFile);
                    for (Node node : TrainNoiseExpert.TNEcontroller.contChart_top.lookupAll(".barChartMarker")) {
                        node.setVisible(false);
                    }
                    selmarker.setVisible(true);
                    event.consume();
                }
            });

        }

        dp.setNode(myStackPane);

        return dp;
    }

    // 1-based position of myString in myArray, or 0 if absent
    public static int isInArray(ArrayList<String> myArray, String myString) {
        int iia = 0;
        for (int i = 0; i < myArray.size(); i++) {
            if (myArray.get(i).equals(myString)) {
                iia = (i + 1);
                break;
            }
        }
        return iia;
    }

    public static void exportChart_saveData(Node exportNode) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("csv files (*.csv)", "*.csv"));

        //Show save file dialog
        File expFile = fileChooser.showSaveDialog(null);

        if (expFile != null) {
            exportGraph(exportNode, expFile);
        }
    }

    public static void exportChart_copyData(Node exportNode) {

        exportGraph(exportNode, null);
    }

    public static void plotInputFile_update(File inFile, String fileType,
            Tab plotTab, Tab tableTab, Label myLabel, String xAxis_title, String yAxis_title, int myID) {
        ArrayList<Double> xData = new ArrayList();
        ArrayList<Double> yData = new ArrayList();
        Double xmin = null;
        Double xmax = null;
        Boolean isToFile = FXMLDocumentController.getFileExt(inFile).equals("to");
        ObservableList<XYChart.Series> myData = FXCollections.observableArrayList();
        // import data
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(inFile.getPath());
            br = new BufferedReader(fr);
            String tempBuff = br.readLine();
            int dataSet_count;
            int lineID = 0;

            int lineCount_text = 0;
            int lineCount_data = 0;

            dataSet_count = 0;
            int colStart = 1;
            boolean isNarrow = false;
            while (tempBuff != null) {
                if (isToFile) {
                    String thisLine = tempBuff.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)", "");
                    if (thisLine.isEmpty()) {
                        // reading frequency and level data
                        if (lineCount_data == 0 && dataSet_count == myID + 1) {
                            String[] myFreqData = tempBuff.trim().split("\\s+");
                            int myFl = Integer.valueOf(myFreqData[0]);
                            int myFu = Integer.valueOf(myFreqData[1]);
                            int myFb = Integer.valueOf(myFreqData[2]);
                            for (int myFreq = myFl; myFreq < myFu + 1; myFreq = myFreq + myFb) {
                                Double thisVal = Math.pow(10D, (double) myFreq / 10D);
                                xData.add(thisVal);
                                if (xmin == null || xmin > thisVal) {
                                    xmin = thisVal;
                                }
                                if (xmax == null || xmax < thisVal) {
                                    xmax = thisVal;
                                }
                            }
                        } else if (dataSet_count == myID + 1) {
                            String[] myYData = tempBuff.trim().split("\\s+");
                            for (String eachYData : myYData) {
                                if (!FXMLDocumentController.isBlankOrNull(eachYData)) {
                                    yData.add(FXMLDocumentController.TNE_string2double(eachYData));
                                }
                            }
                        }
                        lineCount_data++;
                        lineCount_text = 0;
                    } else {
                        if (lineID != 0) {
                            lineCount_text++;
                        }
                        if (lineCount_text == 1) {
                            dataSet_count++;
                        }
                        if (lineCount_text == 2 && dataSet_count == myID + 1) {
                            myLabel.setText(tempBuff);
                        }
                        lineCount_data = 0;
                    }
                } else {
                    if (lineID == 0) {
                        String[] myFreqData = tempBuff.trim().split("\\s+");
                        String inputFileType = myFreqData[0].toLowerCase();
                        switch (inputFileType) {
                            case "points":
                                break;
                            case "areas":
                                break;
                            case "lines":
                                break;
                            case "mndp":
                                break;
                            case "boxs":
                                colStart = 2;
                                break;
                            case "narrow":
                                isNarrow = true;
                                break;
                            default:
                                throw new Exception();
                        }
                        for (int i = colStart; i < myFreqData.length; i++) {
                            if (isNarrow) {
                                //get data from current line
                                break; // leaves loop
                            } else {
                                // get data from frequency line
                                Double thisVal = FXMLDocumentController.TNE_string2double(myFreqData[i]);
                                xData.add(thisVal);
                                if (xmin == null || xmin > thisVal) {
                                    xmin = thisVal;
                                }
                                if (xmax == null || xmax < thisVal) {
                                    xmax = thisVal;
                                }
                            }
                        }
                    } else {
                        String thisLine = tempBuff.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)", "");
                        if (thisLine.isEmpty()) {
                            // data line
                            lineCount_data++;
                            if (isNarrow) {
                                String[] myDataPoint = tempBuff.trim().split("\\s+");
                                Double thisFreqVal = FXMLDocumentController.TNE_string2double(myDataPoint[0]);
                                xData.add(thisFreqVal);
                                if (xmin == null || xmin > thisFreqVal) {
                                    xmin = thisFreqVal;
                                }
                                if (xmax == null || xmax < thisFreqVal) {
                                    xmax = thisFreqVal;
                                }
                                yData.add(FXMLDocumentController.TNE_string2double(myDataPoint[1]));
                            } else {
                                // may contain [col1(freq label), etc]
                                if (lineCount_data == myID + 1) {
                                    String[] myYData = tempBuff.trim().split("\\s+");
                                    for (int i = colStart; i < myYData.length; i++) {
                                        yData.add(FXMLDocumentController.TNE_string2double(myYData[i]));
                                    }
                                }
                            }
                        }
                    }
                }
                tempBuff = br.readLine();
                lineID++;
            }

            br.close();
            fr.close();
            if (yData.size() != xData.size()) {
                FXMLDocumentController.TNEalertClass.error("Inconsistent data found", "Error processing file");
            } else {

                XYChart.Series TSISeries = new XYChart.Series();
                switch (fileType) {
                    case "Roughness":
                        TSISeries.setData(TNE_Spectrum.getTSI("Roughness").getSeriesData());
                        break;
                    case "TDRV":
                        TSISeries.setData(TNE_Spectrum.getTSI("TDRV").getSeriesData());
                        break;
                    case "TDRL":
                        TSISeries.setData(TNE_Spectrum.getTSI("TDRL").getSeriesData());
                        break;
                    default:
                        break;
                }
                if (!TSISeries.getData().isEmpty()) {
                    myData.add(TSISeries);
                }
                XYChart.Series mySeries = new XYChart.Series();
                ObservableList<inputData_plotDataPoint> tableData = FXCollections.observableArrayList();

                for (int i = 0; i < yData.size(); i++) {
                    mySeries.getData().add(new XYChart.Data(xData.get(i), yData.get(i)));
                    tableData.add(new inputData_plotDataPoint(signifDigits(xData.get(i), 3),
                            String.format(Locale.UK, "%1$.1f", yData.get(i))));
                }

                myData.add(mySeries);

                LogarithmicAxis myXaxis = new LogarithmicAxis_outline(Math.pow(10D, Math.floor(Math.log10(xmin))), Math.pow(10D, Math.ceil(Math.log10(xmax))));
                myXaxis.setLabel(xAxis_title);
                TNE_Axis myYaxis = new TNE_Axis("Y");
                StackPane chartStack = new StackPane();
                switch (fileType) {
                    case "TDRV":
                    case "TDRL":
                        myYaxis.create(new LogarithmicAxis_outline(0.1D, 50D, "dB"), false);
                        break;
                    case "Roughness":
                        myYaxis.create(new NumberAxis(), false);
                        myYaxis.axis.setAutoRanging(true);
                        break;
                    default:
                        myYaxis.create(new NumberAxis(), false);
                        myYaxis.axis.setAutoRanging(true);
                        break;
                }
                myYaxis.axis.setLabel(yAxis_title);
                LineChart myChart = new LineChart(myXaxis, myYaxis.axis, myData);
                myChart.setLegendVisible(false);
                myChart.setAnimated(false);
                if (xAxis_title.contains("Frequency")) {

                    LogarithmicAxis myXaxis_freqlabels = new TNE_Graph.LogarithmicAxis_Octaves(Math.pow(10D, Math.floor(Math.log10(xmin))), Math.pow(10D, Math.ceil(Math.log10(xmax))));
                    myXaxis_freqlabels.setLabel(xAxis_title);

                    LineChart<Number, Number> FreqLabelsChart
                            = new LineChart<Number, Number>(myXaxis_freqlabels, myYaxis.axis);
                    FreqLabelsChart.setAnimated(false);
                    FreqLabelsChart.setLegendVisible(false);

                    FreqLabelsChart.getStyleClass().add("freqLabelsChart");

                    FreqLabelsChart.setMouseTransparent(true);
                    myXaxis.getStyleClass().add("noAxis");
                    myChart.getStyleClass().add("freqChart");
                    chartStack.getChildren().add(FreqLabelsChart);
                }
                chartStack.getChildren().add(myChart);
                plotTab.setContent(chartStack);
                chartStack.setPadding(new Insets(10D, 10D, 0D, 0D));

                if (!TSISeries.getData().isEmpty()) {
                    TSISeries.getNode().setStyle("-fx-stroke: lightgray; -fx-stroke-dash-array: 2 12 12 2;");
                    ObservableList<XYChart.Data> seriesData = TSISeries.getData();
                    for (int index = 0; index < seriesData.size(); index++) {
                        XYChart.Data myDataPoint = seriesData.get(index);
                        Node lineSymbol
                                = myDataPoint.getNode().lookup(".chart-line-symbol");
                        lineSymbol.setVisible(false);
                    }
                }

                TableView myTable = new TableView();
                TableColumn xCol = new TableColumn(xAxis_title);
                xCol.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint, String>("xVal"));
                TableColumn yCol = new TableColumn(yAxis_title);
                yCol.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint, String>("yVal"));

                myTable.getColumns().addAll(xCol, yCol);
                myTable.setItems(tableData);
                tableTab.setContent(myTable);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
