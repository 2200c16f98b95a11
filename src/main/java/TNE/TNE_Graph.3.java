package TNE;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class TNE_Graph {
    static ArrayList<Double> currentFreqs = null;
    static ArrayList<Double> currentTime = null;
    static TNE_Axis RollingPressureXaxis = new TNE_Axis("X");
    static TNE_Axis RollingPowerXaxis = new TNE_Axis("X");
    static TNE_Axis TDRvXaxis = new TNE_Axis("X");
    static TNE_Axis TDRlXaxis = new TNE_Axis("X");
    static TNE_Axis MobmagXaxis = new TNE_Axis("X");
    static TNE_Axis MobphaseXaxis = new TNE_Axis("X");

    public static class TNE_LegendListItem {
        public TNE_series[] series;  //two layers: freq based or time based.
        public String legName;

        public TNE_LegendListItem(String inName, TNE_series[] inSeries){
            legName = inName; series = inSeries;
        }

        @Override public String toString(){
            return legName;
        }
    }

    //Export values contained in chart to file; either in CSV format (for sheets), or to clipboard.
    public static void exportGraph(Node exportNode, File myFile){
        Boolean toClipboard = (myFile == null);
        //Create temporary file if exporting to clipboard
        if (toClipboard){
            myFile = new File(TrainNoiseExpert.TNE_projectPath + "/Results","tempExport.txt");
            while (myFile.exists()){myFile.delete();}
        }
        TrainNoiseExpert.TNEcontroller.TNElog("Exporting graph values to: " + (toClipboard ? "clipboard" : myFile.getName()) + "...");
        String activeChartType = null;
        XYChart chartContent = null;
        String xLabel = null;
        ArrayList<Double> XValues = null;
        if (exportNode == TrainNoiseExpert.TNEcontroller.freqChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineFreq";
            XValues = currentFreqs;
            xLabel = "Frequency (Hz)";
        }else if(exportNode == TrainNoiseExpert.TNEcontroller.timeChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineTime";
            XValues = currentTime;
            xLabel = "Time (s)";
        }else if(exportNode == TrainNoiseExpert.TNEcontroller.contChart_top){
            chartContent = (BarChart<String,Double>)exportNode;
            XValues = currentFreqs;
            activeChartType = "barSummary";
            xLabel = "";
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.contChart_bottom){
            chartContent = (BarChart<String,Double>)exportNode;
            XValues = currentFreqs;
            activeChartType = "barDetailed";
            xLabel = "";
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.rollingPressureChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineRolling";
            xLabel = "Frequency (Hz)";
            XValues = TNE_Calcs.freqWindow(RollingPressureXaxis.dataBounds.minVal_X,RollingPressureXaxis.dataBounds.maxVal_X);
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.rollingPowerChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineRolling";
            xLabel = "Frequency (Hz)";
            XValues = TNE_Calcs.freqWindow(RollingPowerXaxis.dataBounds.minVal_X,RollingPowerXaxis.dataBounds.maxVal_X);
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.TDRvChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineTDR";
            xLabel = "Frequency (Hz)";
            XValues = TNE_Calcs.freqWindow(TDRvXaxis.dataBounds.minVal_X,TDRvXaxis.dataBounds.maxVal_X);
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.TDRlChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineTDR";
            xLabel = "Frequency (Hz)";
            XValues = TNE_Calcs.freqWindow(TDRlXaxis.dataBounds.minVal_X,TDRlXaxis.dataBounds.maxVal_X);
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.mobmagChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineMob";
            xLabel = "Frequency (Hz)";
            XValues = TNE_Calcs.freqWindow(MobmagXaxis.dataBounds.minVal_X,MobmagXaxis.dataBounds.maxVal_X);
        }else if (exportNode == TrainNoiseExpert.TNEcontroller.mobphaseChart){
            chartContent = (LineChart<Double,Double>)exportNode;
            activeChartType = "lineMob";
            xLabel = "Frequency (Hz)";
            XValues = TNE_Calcs.freqWindow(MobphaseXaxis.dataBounds.minVal_X,MobphaseXaxis.dataBounds.maxVal_X);
        }

        //Main calculation of values export text, looping through the data and adding contents
        //Data is only printed if it's a supported chart type
        if (XValues != null){
            PrintWriter fw = null;
            try {
                if (!myFile.exists()){myFile.createNewFile();}
                fw = new PrintWriter(myFile.getPath());
                    ObservableList<XYChart.Data> seriesData;
                    XYChart.Series thisSeries;
                    int seriesCount = 0;

                    switch (activeChartType){
                    case "lineTime"://includes 1 x axis, multiple series, each with 1 column of y data values
                        for (TNE_LegendListItem eachLegendItem : TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list.getItems()){
                            thisSeries = eachLegendItem.series[1].series;
                            seriesData = thisSeries.getData();
                            if (seriesData.size() > 0){
                                fw.print(xLabel);//Time Label
                                if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
                                    fw.print(",\"LAeq,Tp\",LAE,\"LA,max\"");
                                }else{
                                    fw.print(",\"Leq,Tp\",LE,Lmax");
                                }
                                for (XYChart.Data eachPoint : seriesData){
                                    fw.print("," + String.valueOf(eachPoint.getXValue()));//Time Values
                                }
                                fw.print("\n" + thisSeries.getName());//series legend
                                fw.print("," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[1].LAeq)) + "," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[1].LAE)) + "," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[1].LAmax)));//LAeq,Tp LAE, LAmax
                                for (XYChart.Data eachPoint : seriesData){
                                    fw.print("," + String.valueOf(eachPoint.getYValue()));//Y Values
                                }
                                fw.print("\n");
                            }
                        }
                        break;
                    case "lineFreq": //includes 1 x axis, multiple series, each with 1 column of y data values
                        for (TNE_LegendListItem eachLegendItem : TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list.getItems()){
                            thisSeries = eachLegendItem.series[0].series;
                            seriesData = thisSeries.getData();//data of series
                            if (seriesCount == 0){//first series - get freq values
                                fw.print(xLabel);
                                if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
                                    fw.print(",\"LAeq,Tp\",LAE,\"LA,max\"");
                                }else{
                                    fw.print(",\"Leq,Tp\",LE,\"L,max\"");
                                }
                                for (Double thisXValue : XValues){
                                    fw.print("," + thisXValue);
                                }
                            }
                            if (seriesData.size() > 0){
                                fw.print("\n" + thisSeries.getName());//series legend
                                fw.print("," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[0].LAeq)) + "," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[0].LAE)) + "," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[0].LAmax)));//LAeq,Tp LAE, LAmax
                                XYChart.Data thisDataPoint;
                                int dataIndex = 0;
                                for (Double thisXValue : XValues){//run through all export frequencies and add data or blank if required
                                    thisDataPoint = (XYChart.Data) seriesData.get(dataIndex);
                                    if (((Double) thisDataPoint.getXValue()).doubleValue() == thisXValue.doubleValue()){
                                        fw.print("," + ((Double) thisDataPoint.getYValue()).doubleValue());
                                        dataIndex++;
                                        if (dataIndex == seriesData.size()){break;}//stop looping through X values if at end of data points
                                    }else{
                                        fw.print(",");
                                    }
                                }
                            }
                            seriesCount++;
                        }
                        break;
                    case "barSummary":  //grouping and source per data point
                        for (int seriesIndex = 0; seriesIndex < ((BarChart<String,Double>)chartContent).getData().size();seriesIndex++){
                            thisSeries = ((BarChart<String,Double>)chartContent).getData().get(seriesIndex);
                            seriesData = thisSeries.getData();
                            if (seriesIndex == 0){fw.print("Grouping, Source, Value (dB)");}//initialise header for first series
                            if (seriesData.size() > 0){
                                XYChart.Data thisDataPoint;
                                for (int dataIndex = 0; dataIndex < seriesData.size(); dataIndex++){
                                    thisDataPoint = (XYChart.Data) seriesData.get(dataIndex);
                                    fw.print("\n" + thisSeries.getName() + "," + (String) thisDataPoint.getXValue() + "," + ((Double) thisDataPoint.getYValue()).doubleValue());
                                }
                            }
                        }
                        break;
                    case "barDetailed":
                        for (int seriesIndex = 0; seriesIndex < ((BarChart<String,Double>)chartContent).getData().size();seriesIndex++){
                            thisSeries = ((BarChart<String,Double>)chartContent).getData().get(seriesIndex);
                            seriesData = thisSeries.getData();
                            if (seriesIndex == 0){fw.print("Source, Value (dB)");}//initialise header for first series
                            if (seriesData.size() > 0){
                                XYChart.Data thisDataPoint;
                                for (int dataIndex = 0; dataIndex < seriesData.size(); dataIndex++){
                                    thisDataPoint = (XYChart.Data) seriesData.get(dataIndex);
                                    fw.print("\n" + (String) thisDataPoint.getXValue() + "," + ((Double) thisDataPoint.getYValue()).doubleValue());
                                }
                            }
                        }
                        break;
                    case "lineRolling":
                        ListView<TNE_LegendListItem> rollingLegend;
                        String LAeqtext;
                        if (exportNode == TrainNoiseExpert.TNEcontroller.rollingPressureChart){
                            rollingLegend = TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list;
                            if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){LAeqtext="\"LAeq,Tp\"";}else{LAeqtext="\"Leq,Tp\"";}
                        }else{
                            rollingLegend = TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list;
                            if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){LAeqtext="LwA";}else{LAeqtext="Lw";}
                        }
                        for (TNE_LegendListItem eachLegendItem : rollingLegend.getItems()){
                            thisSeries = eachLegendItem.series[0].series;
                            seriesData = thisSeries.getData();//data of series
                            if (seriesCount == 0){//first series - get freq values
                                fw.print(xLabel);
                                fw.print("," + LAeqtext);
                                for (Double thisXValue : XValues){
                                    fw.print("," + thisXValue);
                                }
                            }
                            if (seriesData.size() > 0){
                                fw.print("\n" + thisSeries.getName());//series legend
                                fw.print("," + (String.format(Locale.UK,"%1$.1f",eachLegendItem.series[0].LAeq)));//LAeq,Tp
                                XYChart.Data thisDataPoint;
                                int dataIndex = 0;
                                for (Double thisXValue : XValues){//run through all export frequencies and add data or blank if required
                                    thisDataPoint = (XYChart.Data) seriesData.get(dataIndex);
                                    if (TNE_Calcs.nearestBand_freq(((Double) thisDataPoint.getXValue()).doubleValue(),3) == thisXValue.doubleValue()){//compare using nearest band frequency
                                        fw.print("," + ((Double) thisDataPoint.getYValue()).doubleValue());
                                        dataIndex++;
                                        if (dataIndex == seriesData.size()){break;}//stop looping through X values if at end of data points
                                    }else{
                                        fw.print(",");
                                    }
                                }
                            }
                            seriesCount++;
                        }
                        break;
                    case "lineTDR":  //1 x axis, multiple series, each with 1 column of y data values
                        for (int seriesIndex = 0; seriesIndex < ((LineChart<Double,Double>)chartContent).getData().size();seriesIndex++){
                            thisSeries = ((LineChart<Double,Double>)chartContent).getData().get(seriesIndex);
                            seriesData = thisSeries.getData();
                            if (seriesIndex == 0){//first series - get freq values
                                fw.print(xLabel);
                                for (Double thisXValue : XValues){
                                    fw.print("," + thisXValue);
                                }
                            }
                            if (seriesData.size() > 0){
                                TNE_Spectrum mySpectrum = new TNE_Spectrum(thisSeries).toTO("TDR");
                                fw.print("\n" + thisSeries.getName());//series legend
                                XYChart.Data thisDataPoint;
                                int dataIndex = 0;
                                for (Double thisXValue : XValues){//run through all export frequencies and add data or blank if required
                                    thisDataPoint = (XYChart.Data) mySpectrum.getSeriesData().get(dataIndex);
                                    if (((Double)thisDataPoint.getXValue()).doubleValue() == thisXValue.doubleValue()){
                                        fw.print("," + ((Double) thisDataPoint.getYValue()).doubleValue());
                                        dataIndex++;
                                        if (dataIndex == mySpectrum.getSeriesData().size()){break;}//stop looping through X values if at end of data points
                                    }else{
                                        fw.print(",");
                                    }
                                }
                            }
                        }
                        break;
                    case "lineMob": //each series with its own row of x values and row of y values
                        for (int seriesIndex = 0; seriesIndex < ((LineChart<Double,Double>)chartContent).getData().size();seriesIndex++){
                            thisSeries = ((LineChart<Double,Double>)chartContent).getData().get(seriesIndex);
                            seriesData = thisSeries.getData();//data of series
                            if (seriesData.size() > 0){
                                if (seriesIndex > 0){fw.print("\n");}//add extra line break between sets except for first
                                fw.print(xLabel);//Freq Label
                                XYChart.Data thisDataPoint;
                                for (int dataIndex = 0; dataIndex < seriesData.size(); dataIndex++){
                                    thisDataPoint = (XYChart.Data) seriesData.get(dataIndex);
                                    fw.print("," + ((Double) thisDataPoint.getXValue()).doubleValue());//Freq Values
                                }
                                fw.print("\n" + thisSeries.getName());//series legend
                                for (int dataIndex = 0; dataIndex < seriesData.size(); dataIndex++){
                                    thisDataPoint = (XYChart.Data) seriesData.get(dataIndex);
                                    fw.print("," + ((Double) thisDataPoint.getYValue()).doubleValue());//Y Values
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                fw.close();
                TrainNoiseExpert.TNEcontroller.TNElog(" done",false);
            } catch (Exception err) {
                FXMLDocumentController.TNEprint(err.getMessage()); if (fw != null){fw.close();}
            }
        }else{
            FXMLDocumentController.TNEprint("Invalid export (probably due to rolling noise)");
            TrainNoiseExpert.TNEcontroller.TNElog("Invalid data export");
        }
        //If exporting to clipboard, then load file contents as text then delete temporary file and store in clipboard
        if (toClipboard){
            String myText = (TrainNoiseExpert.readTxtFile(myFile));
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(myText);
            clipboard.setContent(content);
            myFile.delete();
        }
    }

}
