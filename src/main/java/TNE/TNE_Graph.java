package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class TNE_Graph {
    static boolean TNElegend_maintainColours = false;
    static boolean finishedPlotting = false;
    static ArrayList<Double> currentFreqs = null;
    static ArrayList<Double> currentTime = null;
    static TNE_Axis ContSummaryYaxis = new TNE_Axis("Y");
    static TNE_Axis ContDetailedYaxis = new TNE_Axis("Y");
    static TNE_Axis ExtFreqYaxis = new TNE_Axis("Y");
    static TNE_Axis ExtFreqXaxis = new TNE_Axis("X");
    static TNE_Axis ExtTimeYaxis = new TNE_Axis("Y");
    static TNE_Axis ExtTimeXaxis = new TNE_Axis("X");
    static TNE_Axis RollingPressureYaxis = new TNE_Axis("Y");
    static TNE_Axis RollingPressureXaxis = new TNE_Axis("X");
    static TNE_Axis RollingPowerYaxis = new TNE_Axis("Y");
    static TNE_Axis RollingPowerXaxis = new TNE_Axis("X");
    static TNE_Axis TDRvYaxis = new TNE_Axis("Y");
    static TNE_Axis TDRvXaxis = new TNE_Axis("X");
    static TNE_Axis TDRlYaxis = new TNE_Axis("Y");
    static TNE_Axis TDRlXaxis = new TNE_Axis("X");
    static TNE_Axis MobmagYaxis = new TNE_Axis("Y");
    static TNE_Axis MobmagXaxis = new TNE_Axis("X");
    static TNE_Axis MobphaseYaxis = new TNE_Axis("Y");
    static TNE_Axis MobphaseXaxis = new TNE_Axis("X");
    public static String lastResultFolderName;
    private static class seriesDetails {
        public String cat;
        public String veh;
        public String name;
        public Double Lmax = null;
        public Double Leq = null;
        public Double SEL = null;
        seriesDetails(String cat, String veh, String name) {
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
        public String toString() {return legName;}
    }
    static FavouriteReceivers FavRecs = new FavouriteReceivers();
    private static TNE_trainImages trainImages = new TNE_trainImages();
    public static class TNE_chartInspector {
        public TextField textField;
        TNE_chartInspector(TextField textField) {
            this.textField = textField;
        }
        public void setElements(double myX, String xunit, double myY, String yunit) {
            String Xnumstring = String.format(Locale.UK, "%1$.1f", myX);
            String Ynumstring = String.format(Locale.UK, "%1$.1f", myY);
            if ((myY > 0) && (myY < 0.1)) {Ynumstring = String.format(Locale.UK, "%1$.2e", myY);}
            this.textField.setText("X=" + Xnumstring + " " + xunit + ";  Y=" + Ynumstring + " " + yunit);
            this.textField.setVisible(true);
        }
    }
    
    public static void plotResults(String resultFolderName, boolean replot) {
        // plot results within result folder resultFolderName
        finishedPlotting = false;
        new TNE_timefreqValue(0,0);
        FXMLDocumentController.TNEprint("Plotting results!", "green");
        currentFreqs = new ArrayList();
        currentTime = new ArrayList();
        trainImages.images.clear();
        TrainNoiseExpert.TNEcontroller.TNElog("Plotting results: " + resultFolderName);
        lastResultFolderName = resultFolderName;
        TNE_chartInspector chartInspector_ext = new TNE_chartInspector(TrainNoiseExpert.TNEcontroller.TNE_chartInspector_TextField);
        TNE_chartInspector chartInspector_rolling = new TNE_chartInspector(TrainNoiseExpert.TNEcontroller.TNE_chartInspectorRolling_TextField);
        TNE_chartInspector chartInspector_rollingpower = new TNE_chartInspector(TrainNoiseExpert.TNEcontroller.TNE_chartInspectorRollingPower_TextField);
        TNE_chartInspector chartInspector_TDR = new TNE_chartInspector(TrainNoiseExpert.TNEcontroller.TNE_chartInspectorTDR_TextField);
        TNE_chartInspector chartInspector_mob = new TNE_chartInspector(TrainNoiseExpert.TNEcontroller.TNE_chartInspectorMob_TextField);

        // Clean up the trees unless replotting...
        if (!replot) {
            TrainNoiseExpert.TNEcontroller.receivers_treeView.getRoot().getChildren().clear();
            TrainNoiseExpert.TNEcontroller.sourceData_treeView.getRoot().getChildren().clear();
            TrainNoiseExpert.TNEcontroller.receiversRolling_treeView.getRoot().getChildren().clear();
            TrainNoiseExpert.TNEcontroller.sourceDataRolling_treeView.getRoot().getChildren().clear();
            TrainNoiseExpert.TNEcontroller.sourceDataRollingPower_treeView.getRoot().getChildren().clear();
            TrainNoiseExpert.TNEcontroller.sourceDataTDR_treeView.getRoot().getChildren().clear();
            TrainNoiseExpert.TNEcontroller.sourceDataMob_treeView.getRoot().getChildren().clear();
        }
        ExtFreqXaxis.dataBounds.reset();
        ExtFreqYaxis.dataBounds.reset();
        ExtTimeYaxis.dataBounds.reset();
        ExtTimeXaxis.dataBounds.reset();
        ContSummaryYaxis.dataBounds.reset();
        ContDetailedYaxis.dataBounds.reset();
        RollingPressureXaxis.dataBounds.reset();
        RollingPressureYaxis.dataBounds.reset();
        RollingPowerXaxis.dataBounds.reset();
        RollingPowerYaxis.dataBounds.reset();
        TDRvXaxis.dataBounds.reset();
        TDRvYaxis.dataBounds.reset();
        TDRlXaxis.dataBounds.reset();
        TDRlYaxis.dataBounds.reset();
        MobmagXaxis.dataBounds.reset();
        MobmagYaxis.dataBounds.reset();
        MobphaseXaxis.dataBounds.reset();
        MobphaseYaxis.dataBounds.reset();
        TrainNoiseExpert.TNEcontroller.freqChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.timeChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.rollingPressureChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.rollingPowerChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.TDRvChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.TDRlChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.mobmagChart.getData().clear();
        TrainNoiseExpert.TNEcontroller.mobphaseChart.getData().clear();

        // Get result folder to plot
        File resultsFolder = new File(TrainNoiseExpert.TNE_projectPath+"/Results/"+resultFolderName);
        
        // Tree views to populate
        TreeView<TNE_CheckBoxTreeItem> myRecTreeView = TrainNoiseExpert.TNEcontroller.receivers_treeView;
        TreeView<TNE_CheckBoxTreeItem> mySourceTreeView = TrainNoiseExpert.TNEcontroller.sourceData_treeView;
        TreeView<TNE_CheckBoxTreeItem> mySourceTreeView_rollingpower = TrainNoiseExpert.TNEcontroller.sourceDataRollingPower_treeView;
        TreeView<TNE_CheckBoxTreeItem> mySourceTreeView_TDR = TrainNoiseExpert.TNEcontroller.sourceDataTDR_treeView;
        TreeView<TNE_CheckBoxTreeItem> mySourceTreeView_mob = TrainNoiseExpert.TNEcontroller.sourceDataMob_treeView;

        String resultsType = "";
        if ((new File(resultsFolder.getPath() + "/Rolling")).exists()) {
            resultsType = "rolling";
            resultsFolder = new File(resultsFolder.getPath()+"/Rolling");
            myRecTreeView = TrainNoiseExpert.TNEcontroller.receiversRolling_treeView;
            mySourceTreeView = TrainNoiseExpert.TNEcontroller.sourceDataRolling_treeView;
            TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list.getItems().clear();
            TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list.getItems().clear();
            TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list.getItems().clear();
            TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list.getItems().clear();
        } else if ((new File(resultsFolder.getPath() + "/ExtNoise")).exists()) {
            resultsType = "extnoise";
            resultsFolder = new File(resultsFolder.getPath()+"/ExtNoise");
            myRecTreeView = TrainNoiseExpert.TNEcontroller.receivers_treeView;
            mySourceTreeView = TrainNoiseExpert.TNEcontroller.sourceData_treeView;
            TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list.getItems().clear();
        }
        TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "extnoise");
        TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "rolling");
        TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "rollingpower");
        TrainNoiseExpert.TNEcontroller.setLAmaxValue(null, resultsType);
        TrainNoiseExpert.TNEcontroller.setLAEValue(null, "extnoise");
        TrainNoiseExpert.TNEcontroller.setLAEValue(null, "rolling");

        
        String myDescription = ReviewResultsWindowController.getResultDescription(resultsFolder.getParentFile());
        TrainNoiseExpert.TNEcontroller.legDescBox_ext.setText("Description:\n" + myDescription);
        TrainNoiseExpert.TNEcontroller.legDescBox_cont.setText("Description:\n" + myDescription);
        TrainNoiseExpert.TNEcontroller.legDescBox_rollpressure.setText("Description:\n" + myDescription);
        TrainNoiseExpert.TNEcontroller.legDescBox_rollpower.setText("Description:\n" + myDescription);
        TrainNoiseExpert.TNEcontroller.legDescBox_TDR.setText("Description:\n" + myDescription);
        TrainNoiseExpert.TNEcontroller.legDescBox_Mob.setText("Description:\n" + myDescription);

        // Add all sites to tree
        File[] sitFolders = resultsFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && (f.getName().matches("\\d{4}_.*"));
            }
        });
        int seriesCount = 0, seriesCount_rollingpower = 0, seriesCount_TDR = 0, seriesCount_mob = 0, wsCount, recCount = 0, numSits = sitFolders.length;

        // Loop through sites...
        int sitCount = 0;
        for (File sitFolder:sitFolders) {
            sitCount++;
            wsCount = 0;
            String sitName = sitFolder.getName().substring(5);
            sitName = sitName.replace("kph", "km/h");

            // START Site tree root
            String[] sitCSS = {"dataSit_"+sitFolder.getName().substring(0, 4)};
            TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_sit = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(sitName, sitCSS[0], sitCSS, resultsType.equals("rolling") ? "rollsrc" : "extsrc"));
            sourceDataCheck_sit = get_or_create_treeItem(sourceDataCheck_sit, mySourceTreeView.getRoot(), false);
            TreeItem<TNE_CheckBoxTreeItem> recDataCheck_sit = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(sitName, sitCSS[0], sitCSS, resultsType.equals("rolling") ? "rollrec" : "extrec"));
            recDataCheck_sit = get_or_create_treeItem(recDataCheck_sit, myRecTreeView.getRoot(), false);

            // ROLLING RESULTS
            switch (resultsType) {
                case "rolling":

                    // Simplify settings
                    ListView<TNE_LegendListItem> chartLegend = TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list;
                    
                    // WS rolling folders
                    File[] wsrollFolders = sitFolder.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            return f.isDirectory()&&(f.getName().matches("\\d{4}_.*"));
                        }
                    });
                    
                    // START Site tree root
                    TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_rollingpower_sit = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(sitName, sitCSS[0], sitCSS, "rollpow"));
                    sourceDataCheck_rollingpower_sit = get_or_create_treeItem(sourceDataCheck_rollingpower_sit, mySourceTreeView_rollingpower.getRoot(), false);
                    
                    // TDR
                    TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_TDR_sit = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(sitName, sitCSS[0], sitCSS, "TDR"));
                    sourceDataCheck_TDR_sit = get_or_create_treeItem(sourceDataCheck_TDR_sit, mySourceTreeView_TDR.getRoot(), false);

                    // Mobility
                    TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_mob_sit = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(sitName, sitCSS[0], sitCSS, "mob"));
                    sourceDataCheck_mob_sit = get_or_create_treeItem(sourceDataCheck_mob_sit, mySourceTreeView_mob.getRoot(), false);
                        

                    // Loop through wheelsets...
                    for(File wsFolder:wsrollFolders) {
                        wsCount++;
                        recCount = 0;
                        String wsName = wsFolder.getName().substring(5);
                        String[] wsCSS = {"dataWs_"+sitFolder.getName().substring(0, 4)+"_"+wsFolder.getName().substring(0, 4)};

                        // START Wheelset tree root
                        TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_ws = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsName, wsCSS[0], wsCSS, "rollsrc"));
                        sourceDataCheck_ws = get_or_create_treeItem(sourceDataCheck_ws, sourceDataCheck_sit, false);

                        // Receiver folders...
                        File[] recFolders = wsFolder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                return f.isDirectory()&&(f.getName().matches("\\d{4}_.*"));
                            }
                        });
                        
                        // START Receivers tree item
                        for(File recFolder:recFolders) {
                            boolean skipThisRec = (++recCount > 3);
                            String recName = recFolder.getName().substring(5);
                            String[] recCSS = {"dataRec_"+sitFolder.getName().substring(0, 4)+"_"+recFolder.getName().substring(0, 4)};
                            String[] sitrecFolders = {sitFolder.getName(),recFolder.getName()};
                            TreeItem<TNE_CheckBoxTreeItem> recCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(recName, recCSS[0], recCSS, sitrecFolders, "rollrec"));
                            if (!isInParent(recCheck, recDataCheck_sit)) {
                                if (FavRecs.use) {skipThisRec = !FavRecs.match(recName);}
                                ((TNE_CheckBoxTreeItem)recCheck.getValue()).setSelected(!skipThisRec);
                                recDataCheck_sit.getChildren().add(recCheck);
                            } else {
                                recCheck = getInParent(recCheck, recDataCheck_sit);
                                skipThisRec = !((TNE_CheckBoxTreeItem)recCheck.getValue()).getSelected();
                            }
                            
                            // START Total data tree item
                            String[] totalCSS = {"dataRollTotal",recCSS[0],sitCSS[0],wsCSS[0]};
                            String totalName = sitName+" : "+wsName+" : Total : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> totalDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", totalCSS, "rollsrc"));
                            totalDataCheck = get_or_create_treeItem(totalDataCheck, sourceDataCheck_ws, false);
                            if (!skipCheckItem(totalDataCheck) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_total.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, totalName, totalCSS, 1);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}

                            // START Wheel data tree item
                            boolean skipThisWheel = (numSits > 3);
                            String[] wheelCSS = {"dataWheel",recCSS[0],sitCSS[0],wsCSS[0]};
                            TreeItem<TNE_CheckBoxTreeItem> wheelDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Wheel", "Wheel", wheelCSS, "rollsrc"));
                            wheelDataCheck = get_or_create_treeItem(wheelDataCheck, sourceDataCheck_ws, skipThisWheel);
                            
                            //Wheel - Total
                            wheelCSS[0] = "dataWheel_total";
                            String wheelName = sitName+" : "+wsName+" : Wheel : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> wheelDataCheck_total = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", wheelCSS, "rollsrc"));
                            wheelDataCheck_total = get_or_create_treeItem(wheelDataCheck_total, wheelDataCheck, false);
                            if (!skipCheckItem(wheelDataCheck_total) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_wheel.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, wheelName, wheelCSS, 1);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}
                            
                            //Wheel - Axial
                            wheelCSS[0] = "dataWheel_axial";
                            wheelName = sitName+" : "+wsName+" : Wheel (axial) : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> wheelDataCheck_axial = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Axial", "Axial", wheelCSS, "rollsrc"));
                            wheelDataCheck_axial = get_or_create_treeItem(wheelDataCheck_axial, wheelDataCheck, true);
                            if (!skipCheckItem(wheelDataCheck_axial) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_wheel.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, wheelName, wheelCSS, 2);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}
                            
                            //Wheel - Radial
                            wheelCSS[0] = "dataWheel_radial";
                            wheelName = sitName+" : "+wsName+" : Wheel (radial) : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> wheelDataCheck_radial = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Radial", "Radial", wheelCSS, "rollsrc"));
                            wheelDataCheck_radial = get_or_create_treeItem(wheelDataCheck_radial, wheelDataCheck, true);
                            if (!skipCheckItem(wheelDataCheck_radial) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_wheel.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, wheelName, wheelCSS, 3);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}

                            // START Rail data tree item
                            boolean skipThisRail = (numSits > 3);
                            String[] railCSS = {"dataRail",recCSS[0],sitCSS[0],wsCSS[0]};
                            TreeItem<TNE_CheckBoxTreeItem> railDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Rail", "Rail", railCSS, "rollsrc"));
                            railDataCheck = get_or_create_treeItem(railDataCheck, sourceDataCheck_ws, skipThisRail);
                            
                            //Rail - Total
                            railCSS[0] = "dataRail_total";
                            String railName = sitName+" : "+wsName+" : Rail : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> railDataCheck_total = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", railCSS, "rollsrc"));
                            railDataCheck_total = get_or_create_treeItem(railDataCheck_total, railDataCheck, false);
                            if (!skipCheckItem(railDataCheck_total) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_rail.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, railName, railCSS, 1);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}
                            
                            //Rail - Vertical
                            railCSS[0] = "dataRail_vertical";
                            railName = sitName+" : "+wsName+" : Rail (vertical) : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> railDataCheck_vertical = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Vertical", "Vertical", railCSS, "rollsrc"));
                            railDataCheck_vertical = get_or_create_treeItem(railDataCheck_vertical, railDataCheck, true);
                            if (!skipCheckItem(railDataCheck_vertical) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_rail.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, railName, railCSS, 23);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}
                            
                            //Rail - Lateral
                            railCSS[0] = "dataRail_lateral";
                            railName = sitName+" : "+wsName+" : Rail (lateral) : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> railDataCheck_lateral = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Lateral", "Lateral", railCSS, "rollsrc"));
                            railDataCheck_lateral = get_or_create_treeItem(railDataCheck_lateral, railDataCheck, true);
                            if (!skipCheckItem(railDataCheck_lateral) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_rail.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, railName, railCSS, 45);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}

                            // START Sleeper data tree item
                            boolean skipThisSleeper = (numSits > 3);
                            String[] sleepCSS = {"dataSleep",recCSS[0],sitCSS[0],wsCSS[0]};
                            String sleepName = sitName+" : "+wsName+" : Support : "+recName;
                            TreeItem<TNE_CheckBoxTreeItem> sleeperDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Support", "Support", sleepCSS, "rollsrc"));
                            sleeperDataCheck = get_or_create_treeItem(sleeperDataCheck, sourceDataCheck_ws, skipThisSleeper);
                            if (!skipCheckItem(sleeperDataCheck) && !skipCheckItem(recCheck)) {
                                createRollingSeries(resultsType, recFolder.getPath()+"/roll_sleep.csv", sitFolder, seriesCount, chartLegend, chartInspector_rolling, sleepName, sleepCSS, 1);
                                seriesCount++;
                            } else if (TNElegend_maintainColours) {seriesCount++;}
                        
                        }


                        // SOUND POWER TAB - START

                        // START Wheelset tree root
                        TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_rollingpower_ws = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsName, wsCSS[0], wsCSS, "rollpow"));
                        sourceDataCheck_rollingpower_ws = get_or_create_treeItem(sourceDataCheck_rollingpower_ws, sourceDataCheck_rollingpower_sit, false);

                        // START Total data tree item
                        String[] totalCSS = {"dataTotalPow",sitCSS[0],wsCSS[0]};
                        String totalName = sitName+" : "+wsName+" : Total : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> totalDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", totalCSS, "rollpow"));
                        totalDataCheck = get_or_create_treeItem(totalDataCheck, sourceDataCheck_rollingpower_ws, false);
                        if (!skipCheckItem(totalDataCheck)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_total_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder, seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower,
                                    totalName, totalCSS, 1);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}

                        // START Wheel data tree item
                        boolean skipThisWheelT = (numSits > 3);
                        String[] wheelCSS = {"dataWheelPow",sitCSS[0],wsCSS[0]};
                        TreeItem<TNE_CheckBoxTreeItem> wheelTDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Wheel", "Wheel", wheelCSS, "rollpow"));
                        wheelTDataCheck = get_or_create_treeItem(wheelTDataCheck, sourceDataCheck_rollingpower_ws, skipThisWheelT);
                            
                        //Wheel - Total
                        wheelCSS[0] = "dataWheelPow_total";
                        String wheelName = sitName+" : "+wsName+" : Wheel : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> wheelTDataCheck_total = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", wheelCSS, "rollpow"));
                        wheelTDataCheck_total = get_or_create_treeItem(wheelTDataCheck_total, wheelTDataCheck, false);
                        if (!skipCheckItem(wheelTDataCheck_total)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_wheel_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower, wheelName, wheelCSS, 1);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}
                        
                        //Wheel - Axial
                        wheelCSS[0] = "dataWheelPow_axial";
                        wheelName = sitName+" : "+wsName+" : Wheel (axial) : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> wheelTDataCheck_axial = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Axial", "Axial", wheelCSS, "rollpow"));
                        wheelTDataCheck_axial = get_or_create_treeItem(wheelTDataCheck_axial, wheelTDataCheck, true);
                        if (!skipCheckItem(wheelTDataCheck_axial)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_wheel_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower,
                                    wheelName, wheelCSS, 2);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}
                        
                        //Wheel - Radial
                        wheelCSS[0] = "dataWheelPow_radial";
                        wheelName = sitName+" : "+wsName+" : Wheel (radial) : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> wheelTDataCheck_radial = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Radial", "Radial", wheelCSS, "rollpow"));
                        wheelTDataCheck_radial = get_or_create_treeItem(wheelTDataCheck_radial, wheelTDataCheck, true);
                        if (!skipCheckItem(wheelTDataCheck_radial)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_wheel_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower,
                                    wheelName, wheelCSS, 3);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}

                        // START Rail data tree item
                        boolean skipThisRailT = (numSits > 3);
                        String[] railCSS = {"dataRailPow",sitCSS[0],wsCSS[0]};
                        TreeItem<TNE_CheckBoxTreeItem> railTDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Rail", "Rail", railCSS, "rollpow"));
                        railTDataCheck = get_or_create_treeItem(railTDataCheck, sourceDataCheck_rollingpower_ws, skipThisRailT);
                            
                        //Rail - Total
                        railCSS[0] = "dataRailPow_total";
                        String railName = sitName+" : "+wsName+" : Rail : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> railTDataCheck_total = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", railCSS, "rollpow"));
                        railTDataCheck_total = get_or_create_treeItem(railTDataCheck_total, railTDataCheck, false);
                        if (!skipCheckItem(railTDataCheck_total)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_rail_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower, railName, railCSS, 1);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}
                        
                        //Rail - Vertical
                        railCSS[0] = "dataRailPow_vertical";
                        railName = sitName+" : "+wsName+" : Rail (vertical) : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> railTDataCheck_vertical = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Vertical", "Vertical", railCSS, "rollpow"));
                        railTDataCheck_vertical = get_or_create_treeItem(railTDataCheck_vertical, railTDataCheck, true);
                        if (!skipCheckItem(railTDataCheck_vertical)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_rail_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower, railName, railCSS, 23);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}
                        
                        //Rail - Lateral
                        railCSS[0] = "dataRailPow_lateral";
                        railName = sitName+" : "+wsName+" : Rail (lateral) : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> railTDataCheck_lateral = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Lateral", "Lateral", railCSS, "rollpow"));
                        railTDataCheck_lateral = get_or_create_treeItem(railTDataCheck_lateral, railTDataCheck, true);
                        if (!skipCheckItem(railTDataCheck_lateral)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_rail_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower, railName, railCSS, 45);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}

                        // START Sleeper data tree item
                        boolean skipThisSleeper = (numSits > 3);
                        String[] sleepCSS = {"dataSleepPow",sitCSS[0],wsCSS[0]};
                        String sleepName = sitName+" : "+wsName+" : Support : Sound power";
                        TreeItem<TNE_CheckBoxTreeItem> sleeperDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Support", "Support", sleepCSS, "rollpow"));
                        sleeperDataCheck = get_or_create_treeItem(sleeperDataCheck, sourceDataCheck_rollingpower_ws, skipThisSleeper);
                        if (!skipCheckItem(sleeperDataCheck)) {
                            createRollingSeries("rollingpower", wsFolder.getPath()+"/roll_sleeper_SWL"+(TrainNoiseExpert.unitRoughnessSWL ? "_1" : "")+".csv", sitFolder,
                                    seriesCount_rollingpower, TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list, chartInspector_rollingpower, sleepName, sleepCSS, 1);
                            seriesCount_rollingpower++;
                        } else if (TNElegend_maintainColours) {seriesCount_rollingpower++;}


                        // SOUND POWER TAB - END

                        
                        // TRACK DECAY RATE TAB - START

                        // START TDR tree root
                        // Only taken from the first wheelset
                        if ((wsCount == 1) && ((new File(wsFolder.getPath() + "/roll_TDRcalc.csv")).exists())) {
                            String inputFileTxt = TrainNoiseExpert.readTxtFile(new File(wsFolder.getPath()+"/InputFiles/TNEroll_inputmatrix.txt"));
                            boolean TDRcUsed = (inputFileTxt.startsWith("0"));
                            boolean skipThisTDRc = !(TDRcUsed);

                            String[] TDRcCSS = {"dataTDRc",sitCSS[0]};
                            String TDRcName = sitName+" : Calculated : Track decay rate : Track decay rate";
                            TreeItem<TNE_CheckBoxTreeItem> TDRcDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Calculated", "Calculated", TDRcCSS, "TDR"));
                            ((TNE_CheckBoxTreeItem)TDRcDataCheck.getValue()).cellStyle.set(!(TDRcUsed)?"-fx-text-fill: grey":"");
                            TDRcDataCheck = get_or_create_treeItem(TDRcDataCheck, sourceDataCheck_TDR_sit, skipThisTDRc);
                            if (!skipCheckItem(TDRcDataCheck)) {
                                createRollingSeries("TDRc", wsFolder.getPath()+"/roll_TDRcalc.csv", sitFolder,
                                        seriesCount_TDR, TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list, chartInspector_TDR, TDRcName, TDRcCSS, 1);
                                seriesCount_TDR++;
                            } else if (TNElegend_maintainColours) {seriesCount_TDR++;}

                            if ((new File(wsFolder.getPath() + "/InputFiles/TDR.to")).exists()) {
                                boolean skipThisTDRf = TDRcUsed;
                                String[] TDRfCSS = {"dataTDRf",sitCSS[0]};
                                String TDRfName = sitName+" : From file : Track decay rate : Track decay rate";
                                TreeItem<TNE_CheckBoxTreeItem> TDRfDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("From file", "From file", TDRfCSS, "TDR"));
                                ((TNE_CheckBoxTreeItem)TDRfDataCheck.getValue()).cellStyle.set(TDRcUsed ? "-fx-text-fill: grey" : "");
                                TDRfDataCheck = get_or_create_treeItem(TDRfDataCheck, sourceDataCheck_TDR_sit, skipThisTDRf);
                                if (!skipCheckItem(TDRfDataCheck)) {
                                    createRollingSeries("TDRf", wsFolder.getPath()+"/InputFiles/TDR.to", sitFolder,
                                            seriesCount_TDR, TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list, chartInspector_TDR, TDRfName, TDRfCSS, 1);
                                    seriesCount_TDR++;
                                }
                                else if (TNElegend_maintainColours) {seriesCount_TDR++;}
                            }
                        }

                        // TRACK DECAY RATE TAB - END

                        // MOBILITY TAB - START

                        // Only if mobility results exist for this wheelset
                        if ((new File(wsFolder.getPath() + "/roll_rfrs.csv")).exists()) {
                            boolean skipThisWS = (seriesCount_mob > 2);
                            String[] mobNames = {"mobv","mobl"};

                            // Plot vertical (index 0), then lateral (index 1)
                            for (String mobType:mobNames) {

                                // START Wheelset tree root
                                TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_mob_ws = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsName, wsCSS[0], wsCSS, "mob"));
                                sourceDataCheck_mob_ws = get_or_create_treeItem(sourceDataCheck_mob_ws, sourceDataCheck_mob_sit, skipThisWS);

                                // START Mobility - Rail plot
                                boolean skipThisRailM = mobType.equals("mobl");
                                String[] mobrailCSS = {"dataRailMob",sitCSS[0],wsCSS[0]};
                                String mobrailName = sitName+" : "+wsName+" : Rail : "+(mobType.equals("mobv") ? "Vertical" : "Lateral");
                                TreeItem<TNE_CheckBoxTreeItem> mobRailDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Rail "+(mobType.equals("mobv") ? "(vertical)" : "(lateral)"), "Rail"+mobType, mobrailCSS, mobType));
                                mobRailDataCheck = get_or_create_treeItem(mobRailDataCheck, sourceDataCheck_mob_ws, skipThisRailM);
                                if (!skipCheckItem(mobRailDataCheck)) {
                                    createRollingSeries(mobType, wsFolder.getPath()+"/roll_rfrs.csv", sitFolder,
                                            seriesCount_mob, TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list, chartInspector_mob, mobrailName, mobrailCSS, 1);
                                    seriesCount_mob++;
                                } else if (TNElegend_maintainColours) {
                                    seriesCount_mob++;
                                }

                                // START Mobility - Wheel plot
                                boolean skipThisWheelM = mobType.equals("mobl");
                                String[] mobwheelCSS = {"dataWheelMob",sitCSS[0],wsCSS[0]};
                                String mobwheelName = sitName+" : "+wsName+" : Wheel : "+(mobType.equals("mobv") ? "Vertical" : "Lateral");
                                TreeItem<TNE_CheckBoxTreeItem> mobWheelDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Wheel "+(mobType.equals("mobv") ? "(vertical)" : "(lateral)"), "Wheel"+mobType, mobwheelCSS, mobType));
                                mobWheelDataCheck = get_or_create_treeItem(mobWheelDataCheck, sourceDataCheck_mob_ws, skipThisWheelM);
                                if (!skipCheckItem(mobWheelDataCheck)) {
                                    createRollingSeries(mobType, wsFolder.getPath()+"/roll_wfrs.csv", sitFolder,
                                            seriesCount_mob, TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list, chartInspector_mob, mobwheelName, mobwheelCSS, 1);
                                    seriesCount_mob++;
                                } else if (TNElegend_maintainColours) {
                                    seriesCount_mob++;
                                }

                                // START Mobility - Contact plot
                                boolean skipThisContactM = mobType.equals("mobl");
                                String[] mobcontactCSS = {"dataContactMob",sitCSS[0],wsCSS[0]};
                                String mobcontactName = sitName+" : "+wsName+" : Contact : "+(mobType.equals("mobv") ? "Vertical" : "Lateral");
                                TreeItem<TNE_CheckBoxTreeItem> mobContactDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Contact "+(mobType.equals("mobv") ? "(vertical)" : "(lateral)"), "Contact"+mobType, mobcontactCSS, mobType));
                                mobWheelDataCheck = get_or_create_treeItem(mobContactDataCheck, sourceDataCheck_mob_ws, skipThisContactM);
                                if (!skipCheckItem(mobWheelDataCheck)) {
                                    createRollingSeries(mobType, wsFolder.getPath()+"/roll_cfrs.csv", sitFolder,
                                            seriesCount_mob, TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list, chartInspector_mob, mobcontactName, mobcontactCSS, 1);
                                    seriesCount_mob++;
                                } else if (TNElegend_maintainColours) {
                                    seriesCount_mob++;
                                }
                            }
                        }


                        // MOBILITY TAB - END


                        // END Wheelset plot

                    }

                    break;

                // EXTERNAL NOISE
                case "extnoise":

                    // A-WEIGHTED RECEIVER TOTALS AND TIME SERIES
                    currentFreqs = TNE_Calcs.freqsFromFile(new File(sitFolder, "freq.csv"));
                    currentTime = TNE_Calcs.timesFromFile(new File(sitFolder, "time.csv"));

                    // START quick and dirty train image for velocity stuff
                    chartLegend = TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list;
                    File trainImageFile = new File(sitFolder, "trainview2D.png");
                    if (trainImageFile.exists() && !skipCheckItem(sourceDataCheck_sit) && !skipCheckItem(recDataCheck_sit)) {
                        File inpFile = new File(sitFolder, "InputFiles/TNEext_Train.txt");
                        String speedString = (TrainNoiseExpert.readTxtFile(inpFile, 2));
                        double trainSpeed = Double.parseDouble(speedString);
                        if (trainSpeed > 0) {
                            double mid_time = (currentTime.get(currentTime.size()-1)-currentTime.get(0))/2;
                            trainImages.add(sitName, trainImageFile, trainSpeed, mid_time);
                        }
                    }
                    // END quick and dirty train image for velocity stuff

                    // RECEIVER FOLDERS
                    File[] recFolders = new File(sitFolder, "Contributions").listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            return f.isDirectory()&&((f.getName().matches("\\d{4}_.*"))||(f.getName().equals("Average"))||(f.getName().contains("LpUnit")));
                        }
                    });

                    // Receiver tree root
                    recCount = 0;
                    String timeMetric = "Leq";
                    String freqTotalMetric = ((TrainNoiseExpert.resultsWeighting.equals("linspec_atot"))||(TrainNoiseExpert.resultsWeighting.equals("aweight"))) ? "A" : "Lin";
                    for(File recFolder:recFolders) {
                        recCount++;
                        boolean skipThisRec = false;

                        // FILES
                        File contDetailedFFile = new File(recFolder, "detailed.csv");
                        File contDetailedTFile = new File(recFolder, "detailed_t.csv");
                        File contSummaryFFile = new File(recFolder, "summary.csv");
                        File contSummaryTFile = new File(recFolder, "summary_t.csv");
                        FileReader frf = null, frt = null;
                        BufferedReader brf = null, brt = null;
                        try {

                            // DETAILED CONTRIBUTIONS
                            frf = new FileReader(contDetailedFFile.getPath());
                            brf = new BufferedReader(frf);
                            frt = new FileReader(contDetailedTFile.getPath());
                            brt = new BufferedReader(frt);
                            ArrayList<Series> seriesList_f = new ArrayList<>();
                            ArrayList<Series> seriesList_t = new ArrayList<>();
                            ArrayList<seriesDetails> seriesList_d = new ArrayList<>();
                            
                            // Only store and plot the freq spectra if metric = Leq
                            String tempBuff_f = brf.readLine();
                            while (tempBuff_f != null) {
                                String[] fields = tempBuff_f.split(",",-1);
                                String contCategory = fields[0];
                                String contVeh = fields[1];
                                String contItem = fields[2];
                                String contMetric = fields[3];
                                String contValue = fields[4]; //Ldet for that series, broad-band

                                // Store and save the frequency spectrum for that contribution item
                                if (contMetric.equals(timeMetric)){
                                    ArrayList<Double> myFreqs = new ArrayList<>();
                                    ArrayList<Double> myVals = new ArrayList<>();
                                    for (int i = 5; i<fields.length;i++) {
                                        String myY = fields[i];
                                        if (myY.equals("-Inf")) {continue;}
                                        Double myXnum = currentFreqs.get(i-5);
                                        Double myYnum = Double.parseDouble(myY);
                                        myFreqs.add(myXnum);
                                        myVals.add(myYnum);
                                    }
                                    TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals); //From freqs, vals.

                                    // READ VALUES SUCH AS LEQ (or from LAeq overall if available? if time series then this is linear sum of time steps?)
                                    Double myLeq;
                                    if (contValue.equals("-Inf")) {myLeq=null;}
                                    else if (freqTotalMetric.equals("A")) {myLeq = Double.parseDouble(contValue);}
                                    else {myLeq = mySpectrum.log10sum();} //linear sum - does T exist in row_0?
                                    seriesDetails myDetails = new seriesDetails(contCategory, contVeh, contItem);
                                    myDetails.Leq = myLeq;
                                    if (myLeq!=null) {myDetails.SEL = myLeq+10*Math.log10(currentTime.get(currentTime.size()-1)-currentTime.get(0));}

                                    // CREATE SERIES AND ADD TO LISTS
                                    seriesList_f.add(new Series(mySpectrum.getSeriesData()));
                                    seriesList_d.add(myDetails);
                                }

                                tempBuff_f = brf.readLine();
                            }

                            brf.close();
                            frf.close();
                            String tempBuff_t = brt.readLine();

                            // CREATE ALL TIME SERIES (NOT ONLY THOSE FOR METRIC = Leq)
                            int it = 0;
                            while (tempBuff_t != null) {
                                String[] fields = tempBuff_t.split(",",-1);
                                String contCategory = fields[0];
                                String contVeh = fields[1];
                                String contItem = fields[2];
                                String contMetric = fields[3];

                                // Store and save the time series for that contribution item
                                if (contMetric.equals(freqTotalMetric)){
                                    Series mySeries = new Series();
                                    Double myLmax = null;
                                    for (int i = 4; i<fields.length;i++) {
                                        String myY = fields[i];
                                        if (myY.equals("-Inf")) {continue;}
                                        Double myXnum = currentTime.get(i-4);
                                        Double myYnum = Double.parseDouble(myY);
                                        mySeries.getData().add(new Data(myXnum, myYnum));
                                        if ((myLmax==null)||(myYnum>myLmax)) {myLmax = myYnum;}
                                    }
                                    seriesList_d.get(it).Lmax = myLmax;
                                    seriesList_t.add(mySeries);
                                    it++;
                                }
                                tempBuff_t = brt.readLine();
                            }
                            brt.close();
                            frt.close();
                            frf = new FileReader(contSummaryFFile.getPath());
                            brf = new BufferedReader(frf);
                            frt = new FileReader(contSummaryTFile.getPath());
                            brt = new BufferedReader(frt);
                            
                            // Only store and plot the freq spectra if metric = Leq
                            tempBuff_f = brf.readLine();
                            while (tempBuff_f != null) {
                                String[] fields = tempBuff_f.split(",",-1);
                                String contCategory = fields[0];
                                String contVeh = fields[1];
                                String contMetric = fields[2];

                                // Store and save the frequency spectrum for that contribution item
                                if ((contMetric.equals(timeMetric)) && (!(fields[3].equals("-Inf")))){
                                    ArrayList<Double> myFreqs = new ArrayList<>();
                                    ArrayList<Double> myVals = new ArrayList<>();
                                    for (int i = 4; i<fields.length;i++) {
                                        String myY = fields[i];
                                        if (myY.equals("-Inf")) {continue;}
                                        Double myXnum = currentFreqs.get(i-4);
                                        Double myYnum = Double.parseDouble(myY);
                                        myFreqs.add(myXnum);
                                        myVals.add(myYnum);
                                    }
                                    TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals); //From freqs, vals.

                                    // READ VALUES SUCH AS LEQ (or from LAeq overall if available? if time series then this is linear sum of time steps?)
                                    Double myLeq;
                                    if (freqTotalMetric.equals("A")) {myLeq = Double.parseDouble(fields[3]);}
                                    else {myLeq = mySpectrum.log10sum();} //linear sum - does T exist in row_0?

                                    seriesDetails myDetails = new seriesDetails(contCategory, contVeh, "SummaryTotal");
                                    myDetails.Leq = myLeq;
                                    myDetails.SEL = myLeq+10*Math.log10(currentTime.get(currentTime.size()-1)-currentTime.get(0));

                                    // CREATE SERIES AND ADD TO LISTS
                                    seriesList_f.add(new Series(mySpectrum.getSeriesData()));
                                    seriesList_d.add(myDetails);
                                }

                                tempBuff_f = brf.readLine();
                            }

                            // CREATE ALL TIME SERIES (NOT ONLY THOSE FOR METRIC = Leq)
                            brf.close();
                            frf.close();
                            tempBuff_t = brt.readLine();
                            while (tempBuff_t != null) {
                                String[] fields = tempBuff_t.split(",",-1);
                                String contCategory = fields[0];
                                String contVeh = fields[1];
                                String contMetric = fields[2];

                                // Store and save the time series for that contribution item
                                if ((contMetric.equals(freqTotalMetric)) && (!(fields[3].equals("-Inf")))){
                                    Series mySeries = new Series();
                                    Double myLmax = null;
                                    for (int i = 3; i<fields.length;i++) {
                                        String myY = fields[i];
                                        if (myY.equals("-Inf")) {continue;}
                                        Double myXnum = currentTime.get(i-3);
                                        Double myYnum = Double.parseDouble(myY);
                                        mySeries.getData().add(new Data(myXnum, myYnum));
                                        if ((myLmax==null)||(myYnum>myLmax)) {myLmax = myYnum;}
                                    }
                                    seriesList_d.get(it).Lmax = myLmax;
                                    seriesList_t.add(mySeries);
                                    it++;
                                }
                                tempBuff_t = brt.readLine();
                            }

                            brt.close();
                            frt.close();
                            
                            // START data tree item
                            for (int i=0;i<seriesList_f.size();i++) {
                                Series item_freqSeries = seriesList_f.get(i);
                                Series item_timeSeries = seriesList_t.get(i);
                                seriesDetails item_details = seriesList_d.get(i);
                                String[] recCSS = {""};
                                
                                String recName;
                                if(recFolder.getName().equals("Average")){
                                    recName = "Average";
                                    recCSS[0] = "dataRec_"+sitFolder.getName().substring(0, 4)+"_Average";
                                }
                                else if(recFolder.getName().equals("LpUnit")){
                                    recName = "LpUnit";
                                    recCSS[0] = "dataRec_"+sitFolder.getName().substring(0, 4)+"_LpUnit";
                                }
                                else if(recFolder.getName().equals("LpUnit_upper")){
                                    recName = "LpUnit_upper";
                                    recCSS[0] = "dataRec_"+sitFolder.getName().substring(0, 4)+"_LpUnit_upper";
                                }
                                else {
                                    recName = recFolder.getName().substring(5);
                                    recCSS[0] = "dataRec_"+sitFolder.getName().substring(0, 4)+"_"+recFolder.getName().substring(0, 4);
                                }
                                String[] sitrecFolders = {sitFolder.getName(),recFolder.getName()};
                                TreeItem<TNE_CheckBoxTreeItem> recCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(recName, recCSS[0], recCSS, sitrecFolders, "extrec"));
                                // Filter and select source data root leaves based on preferences...
                                if (!isInParent(recCheck, recDataCheck_sit)) {
                                    recDataCheck_sit.getChildren().add(recCheck);
                                    if (FavRecs.use) {skipThisRec = !FavRecs.match(recName);}
                                    else {
                                        if ((recCount>1) || (new File(sitFolder, "Contributions/LpUnit").exists())) {
                                            if (!recName.equals("LpUnit")) {skipThisRec = true;}
                                        }
                                    }
                                    ((TNE_CheckBoxTreeItem)recCheck.getValue()).setSelected(!skipThisRec);
                                } else {
                                    recCheck = getInParent(recCheck, recDataCheck_sit);
                                    skipThisRec = !((TNE_CheckBoxTreeItem)recCheck.getValue()).getSelected();
                                }

                                // Vehicle Calculations
                                if (!(item_details.name.equals("SummaryTotal"))){
                                    boolean skipThisVeh = false;
                                    String vehName = item_details.veh.substring(9);
                                    String[] vehCSS = {"dataVeh_"+sitFolder.getName().substring(0, 4)+"_"+item_details.veh.substring(0, 3)};
                                    
                                    TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_veh = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(vehName, vehCSS[0], vehCSS, "extsrc"));
                                    if (!isInParent(sourceDataCheck_veh, sourceDataCheck_sit)) {
                                        skipThisVeh = true;
                                        sourceDataCheck_sit.getChildren().add(sourceDataCheck_veh);
                                        ((TNE_CheckBoxTreeItem)sourceDataCheck_veh.getValue()).setSelected(!skipThisVeh);
                                    } else {
                                        sourceDataCheck_veh = getInParent(sourceDataCheck_veh, sourceDataCheck_sit);
                                        skipThisVeh = !((TNE_CheckBoxTreeItem)sourceDataCheck_veh.getValue()).getSelected();
                                        if (!((TNE_CheckBoxTreeItem)sourceDataCheck_veh.getValue()).getSelected()) {skipThisVeh = true;}
                                    }

                                    boolean skipThisCat = false;
                                    String catName = item_details.cat;
                                    String[] catCSS = {"dataCat_"+sitFolder.getName().substring(0, 4)+"_"+item_details.veh.substring(0, 3)+"_"+item_details.cat};
                                    
                                    TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_cat = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(catName, catCSS[0], catCSS, "extsrc"));
                                    if (!isInParent(sourceDataCheck_cat, sourceDataCheck_veh)) {
                                        sourceDataCheck_veh.getChildren().add(sourceDataCheck_cat);
                                        ((TNE_CheckBoxTreeItem)sourceDataCheck_cat.getValue()).setSelected(!skipThisCat);
                                    } else {
                                        sourceDataCheck_cat = getInParent(sourceDataCheck_cat, sourceDataCheck_veh);
                                        skipThisCat = !((TNE_CheckBoxTreeItem)sourceDataCheck_cat.getValue()).getSelected();
                                    }
                                    // Rolling noise has layers for wheelsets...
                                    if (catName.equals("Rolling")) {
                                        boolean skipThisWS = false;
                                        String wsName = item_details.name.substring(5);
                                        wsName = wsName.replaceAll("\\[[^\\[]*\\]","").trim();
                                        String[] wsCSS = {"dataWs_"+sitFolder.getName().substring(0, 4)+"_"+item_details.veh.substring(0, 3)+"_"+item_details.name.substring(0, 4)};
                                        TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_ws = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsName, wsCSS[0], wsCSS, "extsrc"));
                                        if (!isInParent(sourceDataCheck_ws, sourceDataCheck_cat)) {
                                            sourceDataCheck_cat.getChildren().add(sourceDataCheck_ws);
                                        } else {
                                            sourceDataCheck_ws = getInParent(sourceDataCheck_ws, sourceDataCheck_cat);
                                            skipThisWS = !((TNE_CheckBoxTreeItem)sourceDataCheck_ws.getValue()).getSelected();
                                        }
                                        String[] wssCSS = {"dataWss",recCSS[0],sitCSS[0],wsCSS[0],vehCSS[0],catCSS[0]};
                                        TreeItem<TNE_CheckBoxTreeItem> wssDataCheck_total = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", wssCSS, "extsrc"));
                                        wssDataCheck_total = get_or_create_treeItem(wssDataCheck_total, sourceDataCheck_ws, false);
                                        TreeItem<TNE_CheckBoxTreeItem> wssDataCheck_wheel = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Wheel", "Wheel", wssCSS, "extsrc"));
                                        wssDataCheck_wheel = get_or_create_treeItem(wssDataCheck_wheel, sourceDataCheck_ws, true);
                                        TreeItem<TNE_CheckBoxTreeItem> wssDataCheck_rail = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Rail", "Rail", wssCSS, "extsrc"));
                                        wssDataCheck_rail = get_or_create_treeItem(wssDataCheck_rail, sourceDataCheck_ws, true);
                                        TreeItem<TNE_CheckBoxTreeItem> wssDataCheck_sleeper = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Support", "Support", wssCSS, "extsrc"));
                                        wssDataCheck_sleeper = get_or_create_treeItem(wssDataCheck_sleeper, sourceDataCheck_ws, true);

                                        // print the subcategory in rolling results
                                        int firstBracketPosition = item_details.name.indexOf("[");
                                        int lastBracketPosition = item_details.name.lastIndexOf("]");
                                        String wsSubName = item_details.name.substring(firstBracketPosition + 1, lastBracketPosition);
                                        TreeItem<TNE_CheckBoxTreeItem> wssDataCheck;

                                        switch(wsSubName){

                                            case "Total":
                                                wssDataCheck = wssDataCheck_total;
                                                break;
                                            case "Wheel":
                                                wsSubName = "Wheel (total)";
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, wssDataCheck_wheel, false);
                                                break;
                                            case "Wheel_axial":
                                                wsSubName = "Wheel (axial)";
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, wssDataCheck_wheel, true);
                                                break;
                                            case "Wheel_radial":
                                                wsSubName = "Wheel (radial)";
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, wssDataCheck_wheel, true);
                                                break;
                                            case "Rail":
                                                wsSubName = "Rail (total)";
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, wssDataCheck_rail, false);
                                                break;
                                            case "Rail_vertical":
                                                wsSubName = "Rail (vertical)";
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, wssDataCheck_rail, true);
                                                break;
                                            case "Rail_lateral":
                                                wsSubName = "Rail (lateral)";
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, wssDataCheck_rail, true);
                                                break;
                                            case "Sleeper":
                                                wssDataCheck = wssDataCheck_sleeper;
                                                break;
                                            default:
                                                wssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(wsSubName, wsSubName, wssCSS, "extsrc"));
                                                wssDataCheck = get_or_create_treeItem(wssDataCheck, sourceDataCheck_ws, true);
                                                break;
                                        }

                                        String wssName = sitName+" : "+wsName+" : "+wsSubName+" : "+recName;
                                        // Do not include if not selected
                                        if (!(skipCheckItem(wssDataCheck)) && !(skipCheckItem(recCheck))) {
                                            initialiseSeries(resultsType, item_freqSeries, item_timeSeries, item_details.Leq, item_details.Lmax, item_details.SEL,
                                                    sitFolder, seriesCount, chartLegend, chartInspector_ext, wssName, wssCSS);
                                            seriesCount++;
                                        } else if (TNElegend_maintainColours) {seriesCount++;}
                                    }
                                    // Add series
                                    else {
                                        String[] psCSS = {"dataPs_"+sitFolder.getName().substring(0, 4)+"_"+item_details.veh.substring(0, 3)+"_"+item_details.cat+"_"+item_details.name.substring(4, 8),recCSS[0],sitCSS[0],vehCSS[0],catCSS[0]};
                                        String psName = sitName+" : "+vehName+" : "+item_details.name.substring(14)+" : "+recName;
                                        TreeItem<TNE_CheckBoxTreeItem> psDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(item_details.name.substring(14), psCSS[0], psCSS, "extsrc"));
                                        psDataCheck = get_or_create_treeItem(psDataCheck, sourceDataCheck_cat, false);
                                        // Do not include if not selected
                                        if (!(skipCheckItem(psDataCheck)) && !(skipCheckItem(recCheck))) {
                                            initialiseSeries(resultsType, item_freqSeries, item_timeSeries, item_details.Leq, item_details.Lmax, item_details.SEL,
                                                    sitFolder, seriesCount, chartLegend, chartInspector_ext, psName, psCSS);
                                            seriesCount++;
                                        } else if (TNElegend_maintainColours) {seriesCount++;}
                                    }
                                }
                                // Totals for receiver
                                else {
                                    String vehName = "All";
                                    String[] allvehCSS = {"dataVeh_"+sitFolder.getName().substring(0, 4)+"_allVehicles"};
                                    TreeItem<TNE_CheckBoxTreeItem> allVehDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(vehName, allvehCSS[0], allvehCSS, "extsrc"));
                                    allVehDataCheck = get_or_create_treeItem(allVehDataCheck, sourceDataCheck_sit, false);

                                    // JUST FOR TRAIN [on site sub-tree root]
                                    if (item_details.veh.equals("Train")){
                                        boolean skipThisSS = false;
                                        String ssSubName = item_details.cat;
                                        String[] ssCSS = {"dataSs_"+sitFolder.getName().substring(0, 4)+"_Train_"+item_details.cat, recCSS[0], sitCSS[0], allvehCSS[0]};
                                        TreeItem<TNE_CheckBoxTreeItem> ssDataCheck;

                                        if (item_details.cat.contains("Rolling")) {
                                            // Rolling - total
                                            TreeItem<TNE_CheckBoxTreeItem> ssDataCheck_rolling = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Rolling", "Rolling", ssCSS, "extsrc"));
                                            ssDataCheck_rolling = get_or_create_treeItem(ssDataCheck_rolling, allVehDataCheck, false);
                                            TreeItem<TNE_CheckBoxTreeItem> ssDataCheck_rollingTotal = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", ssCSS, "extsrc"));
                                            ssDataCheck_rollingTotal = get_or_create_treeItem(ssDataCheck_rollingTotal, ssDataCheck_rolling, false);
                                            TreeItem<TNE_CheckBoxTreeItem> ssDataCheck_wheel = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Wheel", "Wheel", ssCSS, "extsrc"));
                                            ssDataCheck_wheel = get_or_create_treeItem(ssDataCheck_wheel, ssDataCheck_rolling, true);
                                            TreeItem<TNE_CheckBoxTreeItem> ssDataCheck_rail = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Rail", "Rail", ssCSS, "extsrc"));
                                            ssDataCheck_rail = get_or_create_treeItem(ssDataCheck_rail, ssDataCheck_rolling, true);
                                            TreeItem<TNE_CheckBoxTreeItem> ssDataCheck_sleeper = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Support", "Support", ssCSS, "extsrc"));
                                            ssDataCheck_sleeper = get_or_create_treeItem(ssDataCheck_sleeper, ssDataCheck_rolling, true);

                                            // print the subcategory in rolling results
                                            switch(item_details.cat){
                                                case "Rolling":
                                                    ssSubName = "Rolling - total";
                                                    ssDataCheck = ssDataCheck_rollingTotal;
                                                    break;
                                                case "Rolling - wheel":
                                                    ssSubName = "Rolling - wheel (total)";
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_wheel, false);
                                                    break;
                                                case "Rolling - wheel axial":
                                                    ssSubName = "Rolling - wheel (axial)";
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Axial", "Axial", ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_wheel, true);
                                                    break;
                                                case "Rolling - wheel radial":
                                                    ssSubName = "Rolling - wheel (radial)";
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Radial", "Radial", ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_wheel, true);
                                                    break;
                                                case "Rolling - rail":
                                                    ssSubName = "Rolling - rail (total)";
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Total", "Total", ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_rail, false);
                                                    break;
                                                case "Rolling - rail vertical":
                                                    ssSubName = "Rolling - rail (vertical)";
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Vertical", "Vertical", ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_rail, true);
                                                    break;
                                                case "Rolling - rail lateral":
                                                    ssSubName = "Rolling - rail (lateral)";
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("Lateral", "Lateral", ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_rail, true);
                                                    break;
                                                case "Rolling - sleeper":
                                                    ssSubName = "Rolling - support";
                                                    ssDataCheck = ssDataCheck_sleeper;
                                                    break;
                                                default:
                                                    ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(item_details.cat, ssCSS[0], ssCSS, "extsrc"));
                                                    ssDataCheck = get_or_create_treeItem(ssDataCheck, ssDataCheck_rolling, false);
                                                    break;
                                            }
                                        }
                                        else {
                                            ssDataCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(item_details.cat, ssCSS[0], ssCSS, "extsrc"));
                                            ssDataCheck = get_or_create_treeItem(ssDataCheck, allVehDataCheck, false);
                                        }

                                        // Do not include if not selected
                                        String ssName = sitName+" : "+vehName+" : "+ssSubName+" : "+recName;
                                        if (!(skipCheckItem(ssDataCheck)) && !(skipCheckItem(recCheck))) {
                                            initialiseSeries(resultsType, item_freqSeries, item_timeSeries, item_details.Leq, item_details.Lmax, item_details.SEL,
                                                    sitFolder, seriesCount, chartLegend, chartInspector_ext, ssName, ssCSS);
                                            seriesCount++;
                                        } else if (TNElegend_maintainColours) {seriesCount++;}
                                    }
                                }
                            }
                        // End of receiver folders
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }


        // TSI section - added directly so needs dealing with after site and wheelset loops.
        if (resultsType.equals("rolling")) {
            String[] sitCSS = {"dataTSI_0000"};
            TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_TDR_sit = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem("TSI", sitCSS[0], sitCSS, "TDR"));
            boolean skipThisSit_TDR = false;
            if (!replot) {mySourceTreeView_TDR.getRoot().getChildren().add(sourceDataCheck_TDR_sit);}
            else {
                sourceDataCheck_TDR_sit = getInParent(sourceDataCheck_TDR_sit, mySourceTreeView_TDR.getRoot());
                skipThisSit_TDR = !((TNE_CheckBoxTreeItem)sourceDataCheck_TDR_sit.getValue()).getSelected();
            }
            String TDRTSIName = "TSI : TSI : Track decay rate : Track decay rate";
            if (!skipThisSit_TDR) {createRollingSeries("TDRTSI", null, null,
                    null, TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list, chartInspector_TDR, TDRTSIName, sitCSS, 1);}
        }
        
        // Plot and stack external noise contributions
        if (resultsType.equals("extnoise")) {
            plotContributions(resultsFolder, "Leq", null, null);
        }
                
        //enforce series colours from CSS file and update axes
        List<ListView<TNE_LegendListItem>> myLegendListList = Arrays.asList(
                TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list);
        for (ListView<TNE_LegendListItem> eachListView : myLegendListList) {
            for (TNE_LegendListItem legItem : eachListView.getItems()) {
                for (TNE_series eachSeries : legItem.series) {
                    if (eachSeries != null) {
                        eachSeries.series.getNode().getStyleClass().addAll(eachSeries.seriesClass);
                        ObservableList<XYChart.Data> seriesData = eachSeries.series.getData();
                        for (int index = 0; index < seriesData.size(); index++) {
                            Data myDataPoint = seriesData.get(index);
                            Node lineSymbol = myDataPoint.getNode().lookup(".chart-line-symbol");
                            lineSymbol.getStyleClass().addAll(eachSeries.seriesClass);  
                        }
                    }
                }
            }
        }
                
        if (!replot && resultsType.equals("rolling")) {
            RollingPowerYaxis.update();
            RollingPressureYaxis.update();
            MobmagYaxis.update();
        }
        else if (resultsType.equals("extnoise")) {
            ExtFreqYaxis.update();
            ExtTimeXaxis.update();
            ExtTimeYaxis.update();
            ContSummaryYaxis.update();
            ContDetailedYaxis.update();
            trainImages.updateMenu();
            trainImages.update();
            
        }
        TrainNoiseExpert.TNEcontroller.chartDisabler.setVisible(false);
        TrainNoiseExpert.TNEcontroller.TNE_tabPane.getSelectionModel().select(TrainNoiseExpert.TNEcontroller.results_tab);
        if (resultsType.equals("rolling")) {
            TrainNoiseExpert.TNEcontroller.TabPane_ext.setVisible(false);
            TrainNoiseExpert.TNEcontroller.TabPane_roll.setVisible(true);
        } else {
            TrainNoiseExpert.TNEcontroller.TabPane_ext.setVisible(true);
            TrainNoiseExpert.TNEcontroller.TabPane_roll.setVisible(false);
        }
        finishedPlotting = true;
    }

    public static class TNE_timefreqValue {
        int t;
        int f;
        TNE_timefreqValue(int t, int f) {
            this.t = t;
            this.f = f;
        }
    }

}
