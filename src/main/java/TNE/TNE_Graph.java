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
import javafx.scene.paint.Color;
import java.io.PrintWriter;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.control.ListCell;
import javafx.scene.control.TreeCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.transform.Rotate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.stage.WindowEvent;
import javafx.scene.control.Menu;
import javafx.scene.layout.BorderPane;
import java.net.URI;
import java.net.URL;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import java.text.NumberFormat;
import java.util.Optional;
import javafx.scene.control.Alert;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;

public class TNE_Graph {
    /**
     * When true, hidden series still use up colour indices, so colours stay fixed to tree
     * position.
     */
    static boolean TNElegend_maintainColours = false;
    /**
     * False while a plot is running.
     */
    static boolean finishedPlotting = false;
    /**
     * The frequency and time axes of the current external noise result, used for parsing and
     * export.
     */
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
    /**
     * Levels parsed for one contribution row, used to build its series.
     */
    private static class seriesDetails {
        public String cat;
        public String veh;
        public String name;
        // single Lmax value
        public Double Lmax = null;
        // single Leq value
        public Double Leq = null;
        // single SEL value
        public Double SEL = null;
        seriesDetails(String cat, String veh, String name) {
            this.cat = cat;
            this.veh = veh;
            this.name = name;
        }
    }
    // Chart Legend
    public static class TNE_LegendListItem
        {
        // class to define the legend list items for the charts
        public String legName;
        //two layers: freq based or time based.
        public TNE_series[] series;
        // class constructor
        public TNE_LegendListItem(String legName_in, TNE_series[] series_in) {
		legName = legName_in;
		series = series_in;
	}
        // method to return the name as a string
        @Override
            public String toString()
            {
                return this.legName;
            }
    }
    static FavouriteReceivers FavRecs = new FavouriteReceivers();
    private static TNE_trainImages trainImages = new TNE_trainImages();
    /**
     * Writes a clicked point's X and Y into an inspector field and shows it.
     */
    public static class TNE_chartInspector {
        public TextField textField;
        TNE_chartInspector (TextField textField_in) {
		textField = textField_in;
	}
        public void setElements(double myX, String xunit, double myY, String yunit) {
            String Xnumstring = String.format(Locale.UK, "%1$.1f", myX);
            String Ynumstring = String.format(Locale.UK, "%1$.1f", myY);
            // Values strictly between 0 and 0.1 switch to scientific form with two decimals, which
            // mobility values need. Example: 0.00034 becomes "3.40e-04". Zero and negatives keep
            // one decimal. Locale.UK keeps "." as the decimal separator.
            if ((myY > 0) && (myY < 0.1)) {Ynumstring = String.format(Locale.UK, "%1$.2e", myY);}
            this.textField.setText("X=" + Xnumstring + " " + xunit + ";  Y=" + Ynumstring + " " + yunit);
            this.textField.setVisible(true);
        }
    }
    
    // replot the current results (as FXMLDocumentController.refreshDemGraphs)
    public static void refreshResults() {
        plotResults(TrainNoiseExpert.currentResults, true);
    }

    /**
     * Rebuilds every results chart and tree for one result folder. With replot, existing tree
     * nodes keep their ticks.
     */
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
        // Bounds are rebuilt from the series added during this plot.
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
        // A Rolling subfolder takes priority over ExtNoise. If neither exists, resultsType stays
        // "" and the site loop runs with no matching case. Tree nodes are still created, with
        // external-noise keys.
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
        // The level readouts are cleared until a series is selected.
        TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "extnoise");
        TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "rolling");
        TrainNoiseExpert.TNEcontroller.setLAeqValue(null, "rollingpower");
        TrainNoiseExpert.TNEcontroller.setLAmaxValue(null, resultsType);
        TrainNoiseExpert.TNEcontroller.setLAEValue(null, "extnoise");
        TrainNoiseExpert.TNEcontroller.setLAEValue(null, "rolling");

        
        // The description belongs to the result folder, the parent of Rolling or ExtNoise.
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
        // The 4-digit prefix makes the lexicographic File sort give numeric order. The result
        // folder must exist, because listFiles returns null for a missing folder.
        Arrays.sort(sitFolders);
        int seriesCount = 0, seriesCount_rollingpower = 0, seriesCount_TDR = 0, seriesCount_mob = 0, wsCount, recCount = 0, numSits = sitFolders.length;

        // Loop through sites...
        int sitCount = 0;
        for (File sitFolder:sitFolders) {
            sitCount++;
            wsCount = 0;
            // Folder names are "NNNN_name". Characters 0–3 are the id used in CSS classes, and the
            // display name starts at index 5.
            String sitName = sitFolder.getName().substring(5);
            sitName = sitName.replace("kph", "km/h");

            // START Site tree root
            String[] sitCSS = {"dataSit_"+sitFolder.getName().substring(0, 4)};
            // selectionKey ("rollsrc"/"extsrc" etc.) ties a node to one tree's "Select all/none"
            // menu. Only nodes whose key matches the menu's handle change.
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
                    Arrays.sort(wsrollFolders);
                    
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
                        Arrays.sort(recFolders);
                        
                        // START Receivers tree item
                        for(File recFolder:recFolders) {
                            // recCount restarts for every wheelset, so the fourth and later
                            // receivers start unticked. The receiver node is shared by all
                            // wheelsets of a situation, and only the first encounter sets its
                            // default. Later wheelsets read the tick from the existing node.
                            boolean skipThisRec = (++recCount > 3);
                            String recName = recFolder.getName().substring(5);
                            String[] recCSS = {"dataRec_"+sitFolder.getName().substring(0, 4)+"_"+recFolder.getName().substring(0, 4)};
                            String[] sitrecFolders = {sitFolder.getName(),recFolder.getName()};
                            TreeItem<TNE_CheckBoxTreeItem> recCheck = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(recName, recCSS[0], recCSS, sitrecFolders, "rollrec"));
                            if (!isInParent(recCheck, recDataCheck_sit)) {
                                // Favourites override the count rule. Only receivers whose label
                                // is in the favourites list start ticked.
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
                            // A leading "0" in TNEroll_inputmatrix.txt marks the calculated decay
                            // rate as the one in use. The source not in use is greyed and starts
                            // unticked. Both are still listed, so either can be compared.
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

                            // The "From file" entry appears only when InputFiles/TDR.to exists.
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
                            // skipThisWS is evaluated once, before both directions are plotted.
                            // The first wheelset with mobility results plots its three vertical
                            // items, which raises seriesCount_mob to 3. Every later wheelset
                            // therefore starts unticked. Lateral items always start unticked
                            // (skipThis…M below).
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
                    // The image is added only when the situation and its receivers are ticked.
                    // Speed comes from line index 2 of TNEext_Train.txt, and a standstill speed of
                    // 0 gives no image.
                    if (trainImageFile.exists() && !skipCheckItem(sourceDataCheck_sit) && !skipCheckItem(recDataCheck_sit)) {
                        File inpFile = new File(sitFolder, "InputFiles/TNEext_Train.txt");
                        String speedString = (TrainNoiseExpert.readTxtFile(inpFile, 2));
                        double trainSpeed = Double.parseDouble(speedString);
                        if (trainSpeed > 0) {
                            // Half of the time span. This is the midpoint only when time.csv
                            // starts at 0.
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
                    Arrays.sort(recFolders);

                    // Receiver tree root
                    recCount = 0;
                    String timeMetric = "Leq";
                    // The time series use the A-weighted rows when the weighting is A-based and
                    // the linear rows otherwise. The spectra always use the Leq rows.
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
                                    // Band values start at column 5 and match currentFreqs[i-5].
                                    // "-Inf" bands are dropped, so spectra can have gaps.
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
                                    // A "-Inf" broadband value gives no Leq or SEL. A-weighted
                                    // plots take the file's value; linear plots sum the spectrum.
                                    if (contValue.equals("-Inf")) {myLeq=null;}
                                    else if (freqTotalMetric.equals("A")) {myLeq = Double.parseDouble(contValue);}
                                    else {myLeq = mySpectrum.log10sum();} //linear sum - does T exist in row_0?
                                    seriesDetails myDetails = new seriesDetails(contCategory, contVeh, contItem);
                                    myDetails.Leq = myLeq;
                                    // SEL = Leq + 10·log10(T), where T is the span of time.csv
                                    // (last minus first). Example: Leq 70 dB over 10 s gives SEL
                                    // 80 dB. A null Leq (broadband "-Inf") leaves SEL null.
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
                                    // "it" pairs each time row with the frequency entry at the
                                    // same position in seriesList_d. detailed.csv must give one
                                    // Leq row for every freqTotalMetric row in detailed_t.csv, in
                                    // the same order. If it does not, Lmax is stored against the
                                    // wrong item, or get(it) throws and the catch below drops this
                                    // whole receiver.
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
                                    // "it" carries over from the detailed files and is never
                                    // reset. The summary time rows therefore continue after the
                                    // detailed ones, matching the summary entries appended to
                                    // seriesList_d after the detailed entries. Both summary loops
                                    // skip rows whose value column is "-Inf", which keeps the two
                                    // lists the same length.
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
                                        // Default receiver selection without favourites: only the
                                        // first receiver folder is ticked. If a
                                        // Contributions/LpUnit folder exists, only "LpUnit" is
                                        // ticked instead. After sorting, 4-digit receiver folders
                                        // come before "Average" and "LpUnit*", because digits sort
                                        // before letters.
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
                                    // The vehicle string has a fixed 9-character prefix before the
                                    // name. Its first 3 characters form the CSS ID.
                                    String vehName = item_details.veh.substring(9);
                                    String[] vehCSS = {"dataVeh_"+sitFolder.getName().substring(0, 4)+"_"+item_details.veh.substring(0, 3)};
                                    
                                    TreeItem<TNE_CheckBoxTreeItem> sourceDataCheck_veh = new TreeItem<TNE_CheckBoxTreeItem>(new TNE_CheckBoxTreeItem(vehName, vehCSS[0], vehCSS, "extsrc"));
                                    if (!isInParent(sourceDataCheck_veh, sourceDataCheck_sit)) {
                                        // New vehicle nodes start unticked, so by default only the
                                        // "All" totals appear. Each vehicle has to be ticked to
                                        // show its own contributions. An existing node keeps the
                                        // user's tick.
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
                                        // The wheelset name starts at index 5, with every [...]
                                        // group removed. Its ID is the first 4 characters.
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
                                        // Point source IDs are characters 4–7 of the name, and the
                                        // display name starts at index 14.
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
            // The contributions tab is built from the whole ExtNoise folder.
            plotContributions(resultsFolder, "Leq", null, null);
        }
                
        //enforce series colours from CSS file and update axes
        List<ListView<TNE_LegendListItem>> myLegendListList = Arrays.asList(
                TrainNoiseExpert.TNEcontroller.TNE_chartLegend_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRolling_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendRollingPower_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendTDR_list,
                TrainNoiseExpert.TNEcontroller.TNE_chartLegendMob_list);
        // Adds each series' CSS classes to the line and to every marker once all series are in
        // their charts. The nodes the lookup needs exist only after a series has been added to a
        // chart.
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
                
        // On a rolling replot the axes are left alone, so any zoom survives. External noise axes
        // are updated on every plot. update() keeps manual limits when auto range is off.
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
        // The overlay that hides empty charts is removed once results are plotted.
        TrainNoiseExpert.TNEcontroller.chartDisabler.setVisible(false);
        TrainNoiseExpert.TNEcontroller.TNE_tabPane.getSelectionModel().select(TrainNoiseExpert.TNEcontroller.results_tab);
        if (resultsType.equals("rolling")) {
            TrainNoiseExpert.TNEcontroller.TabPane_ext.setVisible(false);
            TrainNoiseExpert.TNEcontroller.TabPane_roll.setVisible(true);
        } else {
            TrainNoiseExpert.TNEcontroller.TabPane_ext.setVisible(true);
            TrainNoiseExpert.TNEcontroller.TabPane_roll.setVisible(false);
        }
        // This is false while this method runs. plotContributions, called above for external
        // noise, also sets it true on its way out, before the axis updates. If an exception
        // escapes, it stays false.
        finishedPlotting = true;
    }

    // Classes
    // Time and frequency value pair
    public static class TNE_timefreqValue {
        int t;
        int f;
        TNE_timefreqValue(int t, int f) {
            this.t = t;
            this.f = f;
        }
    }
  /**
   * The category and vehicle shown in the lower contributions chart.
   */
  static String currentContCategory = null;
  static String currentContItem = null;

  /**
   * A contributions legend row: a category and its bar colour.
   */
  public static class TNE_contLegendListItem {

    public String legName;
    public Color seriesColor;

    public TNE_contLegendListItem(String legName, Color seriesColor) {
      this.legName = legName;
      this.seriesColor = seriesColor;
    }

    @Override
    public String toString() {
      return legName;
    }
  }

  /**
   * A radio node for a situation (receiver ID null) or a receiver.
   */
  public static class TNE_RadioTreeItem {

    String radioLabel;
    String radioButtonSitID;
    String radioButtonRecID;
    String resultMetric;
    File resultsFolder;
    boolean Selected = false;

    public TNE_RadioTreeItem(String radioLabel, String radioButtonSitID, String radioButtonRecID, String resultMetric, File resultsFolder) {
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
      return this.radioLabel;
    }
  }

  /**
   * Walks from the item up to, but not including, the tree root (the item with no parent). It
   * returns true if any of those nodes is unticked, so unticking a situation, wheelset or group
   * hides every leaf beneath it. The root is never tested, and a null item gives false.
   */
  private static boolean skipCheckItem(TreeItem<TNE_CheckBoxTreeItem> myCheck) {
    boolean skip = false;
    while (myCheck != null) {
      if (myCheck.getParent() == null) {
        break;
      }
      if (myCheck.getValue().getSelected() == false) {
        skip = true;
        break;
      }
      myCheck = myCheck.getParent();
    }
    return skip;
  }

  /**
   * Children are matched by checkID plus label. A new child is appended with selection
   * !defaultSkip. An existing child is returned unchanged, keeping the user's tick across replots,
   * and the childItem passed in is discarded. Callers must always use the returned item.
   */
  private static TreeItem<TNE_CheckBoxTreeItem> get_or_create_treeItem(TreeItem<TNE_CheckBoxTreeItem> childItem, TreeItem<TNE_CheckBoxTreeItem> parentItem, boolean defaultSkip) {
    if (!isInParent(childItem, parentItem)) {
      parentItem.getChildren().add(childItem);
      childItem.getValue().setSelected(!defaultSkip);
    } else {
      childItem = getInParent(childItem, parentItem);
    }
    return childItem;
  }

  /**
   * Fills the summary and detailed contribution bar charts for one situation and receiver.
   */
  public static void plotContributions(File resultsFolder, String resultMetric, String replotSit, String replotRec) {

    finishedPlotting = false;
    // Only a full plot or a situation change resets the detailed chart to "Total"/"Train". A
    // receiver change keeps the category the user picked.
    if (replotRec == null) {//reset current category if not replotting
      currentContCategory = "Total";
      currentContItem = "Train";
    }

    FXMLDocumentController.TNEprint("Plotting contributions...");

    if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")) {
      TrainNoiseExpert.TNEcontroller.TNE_contChart_ylabel.setText("Sound pressure level, L" + FXMLDocumentController.subscript("Aeq,Tp") + " (dBA re 2 x 10" + FXMLDocumentController.superscript("-5") + " Pa)");
    } else {
      TrainNoiseExpert.TNEcontroller.TNE_contChart_ylabel.setText("Sound pressure level, L" + FXMLDocumentController.subscript("eq,Tp") + " (dB re 2 x 10" + FXMLDocumentController.superscript("-5") + " Pa)");
    }

    // A full plot rebuilds both radio trees. A situation change keeps the situation tree and
    // rebuilds the receivers. A receiver change rebuilds neither tree, only the charts and legend.
    if (replotSit == null) {
      initialiseContCharts();
    } else {
      initialiseContChart_Top();
      initialiseContChart_Bottom();
      initialiseContLegend();
      if (replotRec == null) {
        initialiseContChartReceivers();
      }
    }

    //plot the results
    File contSitFolder = null;
    File contRecFolder = null;
    //first set the situations
    File[] sitFolders = resultsFolder.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() && f.getName().matches("\\d{4}_.*");
      }
    });
    Arrays.sort(sitFolders);
    int sitCount = 0;
    for (File sitFolder : sitFolders) {
      sitCount++;
      //get the name of the situation
      String thisSitFullName = sitFolder.getName();
      String thisSitName = sitFolder.getName().substring(5);
      thisSitName = thisSitName.replace("kph", "km/h");

      TreeItem<TNE_RadioTreeItem> rt1 = new TreeItem<>(new TNE_RadioTreeItem(thisSitName, thisSitFullName, null, resultMetric, resultsFolder));

      // When replotting, the loop stops at the chosen situation and the tree is left untouched. If
      // replotSit matches nothing, contSitFolder stays null.
      if (replotSit != null) {
        if (thisSitFullName.equals(replotSit)) {
          contSitFolder = sitFolder;
          break;
        }
      } else {
        //and add this item to the radio button tree view
        TrainNoiseExpert.TNEcontroller.contSourceData_treeView.getRoot().getChildren().add(rt1);

        //always set the first situation folder to be selected
        if (sitCount == 1) {
          contSitFolder = sitFolder;
          ((TNE_RadioTreeItem) rt1.getValue()).setSelected(true);
        }
      }
    }

    //now set the receivers
    File[] recFolders = new File(contSitFolder, "Contributions").listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isDirectory() && (f.getName().matches("\\d{4}_.*") || f.getName().equals("Average") || f.getName().contains("LpUnit"));
      }
    });
    Arrays.sort(recFolders);
    int recCount = 0;
    for (File recFolder : recFolders) {
      recCount++;
      //get the name of the receiver
      String thisRecFullName = recFolder.getName();
      String thisRecName = null;
      switch (recFolder.getName()) {
        case "Average":
          thisRecName = "Average";
          break;
        case "LpUnit":
          thisRecName = "LpUnit";
          break;
        case "LpUnit_upper":
          thisRecName = "LpUnit_upper";
          break;
        default:
          thisRecName = recFolder.getName().substring(5);
          break;
      }

      TreeItem<TNE_RadioTreeItem> rt1 = new TreeItem<>(new TNE_RadioTreeItem(thisRecName, contSitFolder.getName(), thisRecFullName, resultMetric, resultsFolder));

      if (replotRec != null) {
        //and get the receiver if replotting
        if (thisRecFullName.equals(replotRec)) {
          contRecFolder = recFolder;
        }
      } else {
        //and add this item to the radio button tree view
        TrainNoiseExpert.TNEcontroller.contReceivers_treeView.getRoot().getChildren().add(rt1);

        // The first receiver is picked only when there is no LpUnit folder. Otherwise "LpUnit" is
        // picked, and because it sorts after the numbered receivers, it is the only one ticked.
        // "LpUnit_upper" does not count.
        if ((recCount == 1 && !(new File(contSitFolder, "Contributions/LpUnit")).exists()) || (thisRecName.equals("LpUnit"))) {//select "LpUnit" if it exists, otherwise the first receiver
          contRecFolder = recFolder;
          ((TNE_RadioTreeItem) rt1.getValue()).setSelected(true);
        }
      }
    }

    //and finally plot the results from the chosen situation/source/receiver
    File contSummaryFile = new File(contRecFolder, "summary.csv");
    File contDetailedFile = new File(contRecFolder, "detailed.csv");

    if (contSummaryFile.exists()) {
      //extract the contribution data
      FileReader fr = null;
      BufferedReader br = null;
      try {
        fr = new FileReader(contSummaryFile.getPath());
        br = new BufferedReader(fr);
        String tempBuff = br.readLine();

        XYChart.Series contSeries = new XYChart.Series();
        //"Category", "Item Name", "Item Metric", "Item Value"
        int seriesColorIndex = 0;
        ArrayList<String> myItems = new ArrayList<>();
        while (tempBuff != null) {
          String[] fields = tempBuff.split(",", -1);
          String contCategory = fields[0];
          String contItem = fields[1];
          String contMetric = fields[2];
          String contValue;
          if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")) {
            // With A-weighting the file's broadband value is used. Otherwise it is rebuilt from
            // the band columns (from index 4) against this situation's freq.csv. A row with no
            // finite bands becomes "-Inf" and is filtered out below.
            contValue = fields[3];
          } else {
            //manually calculate the overall value
            ArrayList<Double> sitFreqs = TNE_Calcs.freqsFromFile(new File(contSitFolder, "freq.csv"));
            ArrayList<Double> myFreqs = new ArrayList<>();
            ArrayList<Double> myVals = new ArrayList<>();
            for (int i = 4; i < fields.length; i++) {
              String myY = fields[i];
              if (!myY.equals("-Inf")) {
                Double myXnum = sitFreqs.get(i - 4);
                Double myYnum = Double.parseDouble(myY);
                myFreqs.add(myXnum);
                myVals.add(myYnum);
              }
            }
            if (myVals.isEmpty()) {
              contValue = "-Inf";
            } else {
              TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
              contValue = Double.toString(mySpectrum.log10sum());
            }
          }

          //then check for duplicates and disambiguate
          if (!contItem.equals("Train")) {
            // Vehicle items are numbered by first appearance: isInArray is 1-based and returns 0
            // when the item is absent. The first 9 characters ("Vehicle: ") are stripped. Example:
            // "Vehicle: A" first seen gives "1. A", and the same vehicle in a later category is
            // again "1. A". "Train" keeps its plain name.
            int myi = isInArray(myItems, contItem);
            if (myi == 0) {
              myItems.add(contItem);
              myi = myItems.size();
            }
            contItem = myi + ". " + contItem.substring(9);//remove "Vehicle: "
          }
          contSeries.setName(contCategory);

          //filter the results
          if (contMetric.equals(resultMetric) && !contValue.contains("-Inf")) {
            //then plot
            XYChart.Data myPoint = TNE_barDataPoint(contItem, Double.parseDouble(contValue), TNE_Color(seriesColorIndex, 19, 1, "bar"), contCategory, fields[1], resultMetric, contDetailedFile, "upper", (currentContCategory.equals(contCategory) && currentContItem.equals(fields[1])));
            contSeries.getData().add(myPoint);
          }
          //get the next line and add the series at the end of each category
          tempBuff = br.readLine();
          // A series is closed and added when the next line starts a different category, or at end
          // of file. summary.csv must keep each category's rows together. A category that appears
          // again later becomes a second series with the next colour.
          if (tempBuff == null) {
            TrainNoiseExpert.TNEcontroller.contChart_top.getData().add(contSeries);
            TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems().add(new TNE_contLegendListItem(contCategory, TNE_Color(seriesColorIndex, 19, 1, "bar")));
          } else {
            String[] fields2 = tempBuff.split(",", -1);
            if (!fields2[0].equals(contCategory)) {
              //plot a new series
              TrainNoiseExpert.TNEcontroller.contChart_top.getData().add(contSeries);
              TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems().add(new TNE_contLegendListItem(contCategory, TNE_Color(seriesColorIndex, 19, 1, "bar")));
              contSeries = new XYChart.Series();
              seriesColorIndex++;
            }
          }
          // Bounds are re-scanned over the whole current series on every line. The result is the
          // same as a single pass, only repeated.
          ContSummaryYaxis.dataBounds.update(contSeries);
        }//end while more lines
        br.close();
        fr.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    //now plot the detailed contributions for the indicated category
    plotDetailedContributions(currentContCategory, currentContItem, resultMetric, contDetailedFile);
    finishedPlotting = true;

  }

  /**
   * Draws the bars for one category and vehicle in the lower contribution chart.
   */
  public static void plotDetailedContributions(String contCatIn, String contItemIn, String resultMetric, File contDetailedFileIn) {

    initialiseContChart_Bottom();

    if (contCatIn == null) {
      contCatIn = "Total";
    }
    if (contItemIn == null) {
      contItemIn = "Train";
    }

    if (contDetailedFileIn.exists()) {
      //extract the contribution data
      FileReader fr = null;
      BufferedReader br = null;
      try {
        fr = new FileReader(contDetailedFileIn.getPath());
        br = new BufferedReader(fr);
        String tempBuff = br.readLine();
        int contCount = 0;
        XYChart.Series contSeries = new XYChart.Series();

        while (tempBuff != null) {
          String[] fields = tempBuff.split(",", -1);
          String contCategory = fields[0];
          String contVeh = fields[1];
          String contItem = fields[2];
          String contMetric = fields[3];
          String contValue;
          if (TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")) {
            contValue = fields[4];
          } else {
            //manually calculate the overall value
            File recFolder = contDetailedFileIn.getParentFile();
            File contFolder = recFolder.getParentFile();
            File contSitFolder = contFolder.getParentFile();
            ArrayList<Double> sitFreqs = TNE_Calcs.freqsFromFile(new File(contSitFolder, "freq.csv"));
            ArrayList<Double> myFreqs = new ArrayList<>();
            ArrayList<Double> myVals = new ArrayList<>();
            for (int i = 5; i < fields.length; i++) {
              String myY = fields[i];
              if (!myY.equals("-Inf")) {
                Double myXnum = sitFreqs.get(i - 5);
                Double myYnum = Double.parseDouble(myY);
                myFreqs.add(myXnum);
                myVals.add(myYnum);
              }
            }
            if (myVals.isEmpty()) {
              contValue = "-Inf";
            } else {
              TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
              contValue = Double.toString(mySpectrum.log10sum());
            }

          }

          //skip rail, wheel, sleeper and support items unless the "Rolling" category is shown
          boolean okToPlot = false;
          // Wheel, rail, sleeper and support items are shown only when the Rolling category is
          // chosen. Under other categories only their totals appear.
          if (contCatIn.equals("Rolling") || (!contItem.contains("[Rail")
                  && !contItem.contains("[Wheel")
                  && !contItem.contains("[Sleeper")
                  && !contItem.contains("[Support"))) {
            okToPlot = true;
          }
          if (okToPlot) {
            Color catColor = TNE_Color(0);
            for (TNE_contLegendListItem myLegendItem : TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems()) {
              if (myLegendItem.legName.equals(contCategory)) {
                catColor = myLegendItem.seriesColor;
                break;
              }
            }

            // "Total" shows every category, and "Train" shows every vehicle. Otherwise the row
            // must match the chosen category and vehicle.
            if ((contCatIn.equals("Total") || contCatIn.equals(contCategory)) && (contItemIn.equals("Train") || contItemIn.equals(contVeh))) {//only plot items from the specified category and vehicle
              // The directional sub-items are left out even under Rolling, so only the wheel and
              // rail totals appear as bars.
              if (!contItem.contains("[Wheel_axial]") && !contItem.contains("[Wheel_radial]") && !contItem.contains("[Rail_vertical]") && !contItem.contains("[Rail_lateral]")) {//skip the rail_vert, rail_lat, wheel_axial and wheel_radial sub-items
                //filter the results
                if (contMetric.equals(resultMetric) && !contValue.contains("-Inf")) {
                  contCount++;
                  // Fixed-width name prefixes are stripped: 5 characters for Rolling items, 14 for
                  // all others. The bar is then numbered in plotting order.
                  if (contCategory.equals("Rolling")) {
                    contItem = contItem.substring(5);
                  } else {
                    contItem = contItem.substring(14);
                  }
                  if (!contCatIn.equals("Rolling")) {//remove the " [Total]" suffix
                    contItem = contItem.replace(" [Total]", "");
                  }
                  contItem = contCount + ". " + contItem;

                  //then plot
                  contSeries.getData()
                          .add(TNE_barDataPoint(contItem, Double.parseDouble(contValue), catColor, contCategory, fields[2], resultMetric, null, "lower", false));
                }
              }
            }
          }
          //get the next line
          tempBuff = br.readLine();
          ContDetailedYaxis.dataBounds.update(contSeries);
        }
        //once all the data is read, add the series to the graph
        TrainNoiseExpert.TNEcontroller.contChart_bottom.getData().add(contSeries);

        //then format the subchart
        //then manually limit the width of the bars
        //first calculate the number of items to be plotted
        int seriesSize = contSeries.getData().size();
        //next select the relevant presets
        double minGapSize = 2;//used for many items - correlates with bar width minimum
        double maxGapSize = 50;//used for few items - correlates with bar width maximum
        int minGapLimit = 30;
        int maxGapLimit = 4;
        TrainNoiseExpert.TNEcontroller.contChart_bottom.setBarGap(0);//always zero
        if (seriesSize > minGapLimit) {
          TrainNoiseExpert.TNEcontroller.contChart_bottom.setCategoryGap(minGapSize);
        } else if (seriesSize < maxGapLimit) {
          TrainNoiseExpert.TNEcontroller.contChart_bottom.setCategoryGap(maxGapSize);
        } else {
          // The category gap falls linearly from 50 px at 4 items to 2 px at 30 items. Example: 17
          // items give 50 - 13*48/26 = 26 px. Below 4 items it is held at 50, and above 30 at 2.
          TrainNoiseExpert.TNEcontroller.contChart_bottom.setCategoryGap(maxGapSize - (((double) seriesSize - maxGapLimit) * (maxGapSize - minGapSize) / ((double) (minGapLimit) - maxGapLimit)));
        }
        // Stored only after the file was read without error, so the top chart's markers and later
        // replots use the last category that actually plotted.
        currentContCategory = contCatIn;
        currentContItem = contItemIn;

        br.close();
        fr.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

    //Export values contained in chart to file; either in CSV format (for sheets), or to clipboard.
    public static void exportGraph(Node exportNode, File myFile){
        Boolean toClipboard = (myFile == null);
        //Create temporary file if exporting to clipboard
        if (toClipboard){
            // Clipboard export goes through a temporary text file, which is read back and deleted
            // at the end.
            myFile = new File(TrainNoiseExpert.TNE_projectPath + "/Results","tempExport.txt");
            while (myFile.exists()){myFile.delete();}
        }
        TrainNoiseExpert.TNEcontroller.TNElog("Exporting graph values to: " + (toClipboard ? "clipboard" : myFile.getName()) + "...");
        String activeChartType = null;
        XYChart chartContent = null;
        String xLabel = null;
        ArrayList<Double> XValues = null;
        // The chart is identified by reference to the controller's fields. Any other node leaves
        // XValues null and ends in the "Invalid export" message.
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
            // Bar exports do not use XValues. It is set only to pass the null check below.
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
            // Rolling exports list every band in freqWindow between the plotted X bounds.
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
                            // series[1] is the upper (time) series. Each series writes its own
                            // header row, because time points can differ between series.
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
                                // Three values are written after the series name. A null level
                                // formats as the text "null".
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
                            // series[0] is the frequency series. The header row is written only
                            // before the first legend item, even if that item has no data.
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
                                    // Writes the y values against the full export frequency list
                                    // and leaves blank cells where a series has no point. This
                                    // needs the series in the same ascending order as XValues, and
                                    // every point's x exactly equal to a listed value. A point
                                    // missing from XValues stops dataIndex advancing, and all
                                    // later cells are then blank.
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
                                    // Rolling frequencies are snapped with nearestBand_freq(…, 3)
                                    // before the comparison, so points that are not exact band
                                    // centres still match the export column.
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
                                // Each TDR series is passed through toTO("TDR") before matching,
                                // and its points are compared against XValues, not the plotted
                                // data.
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
                                // Mobility series can have different frequency points, so each one
                                // writes its own x row and y row, with a newline between pairs.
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
            // The file is read after the writer has closed, so the clipboard gets everything
            // written. The temporary file is deleted afterwards.
            String myText = (TrainNoiseExpert.readTxtFile(myFile));
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(myText);
            clipboard.setContent(content);
            myFile.delete();
        }
    }

    private static void createRollingSeries(String resultType, String fileloc, File sitFolder, Integer colorInt, ListView<TNE_LegendListItem> chartLegend, TNE_chartInspector chartInspector, String seriesName, String[] seriesClass, int fieldIndex) {

        Double myLAeq = null; // initial values in case of no useful parameters offered in the file
        Double myLAmax = null;
        Double myLAE = null;
        Double myStart = null;
        Double myEnd = null;

        XYChart.Series mySeries_1 = new XYChart.Series();
        XYChart.Series mySeries_2 = null;
        ArrayList<Double> myFreqs = new ArrayList<>();
        ArrayList<Double> myVals = new ArrayList<>();
        ArrayList<Double> myVals2 = new ArrayList<>();

        String FieldDelimiter = ",";
        File inFile = null;
        FileReader fr = null;
        BufferedReader br = null;
        FileReader fr_x = null;
        BufferedReader br_x = null;

        try {
            String tempBuff = null;

            // TSI has no file. tempBuff stays null and its data comes from TNE_Spectrum.getTSI.
            if (fileloc != null) {

                inFile = new File(fileloc);
                fr = new FileReader(inFile.getPath());
                br = new BufferedReader(fr);
                tempBuff = br.readLine();
            }

            switch (resultType) {
                case "rolling":
                case "rollingpower":
                    // ideally the spectra would have their status (linear or log10) declared, and then adjusted as necessary to the represntation contected
                    // since this is a spectral form of data, a dB form will be necessary
                    while (tempBuff != null) {
                        String[] fields = tempBuff.split(FieldDelimiter, -1); //,-1 prevents trailing empty strings being ignored.

                        String myX = fields[0]; //freq
                        String myY = null;
                        Double myXnum = Double.parseDouble(myX);
                        Double myYnum = null;

                        // fieldIndex picks the CSV column. 1, 2 and 3 are read directly. 23 and 45
                        // are codes for combining columns 2+3 and 4+5 with TNE_Calcs.log10sum.
                        // Only the rail files are read with 23 and 45. A row is dropped when its
                        // column is missing or "NaN".
                        switch (fieldIndex) {
                            case 23:
                                if ((fields.length >= 4) && !(fields[2].equals("NaN")) && !(fields[3].equals("NaN"))) {
                                    myYnum = TNE_Calcs.log10sum(new double[]{Double.parseDouble(fields[2]), Double.parseDouble(fields[3])});
                                }
                                break;
                            case 45:
                                if ((fields.length >= 6) && !(fields[4].equals("NaN")) && !(fields[5].equals("NaN"))) {
                                    myYnum = TNE_Calcs.log10sum(new double[]{Double.parseDouble(fields[4]), Double.parseDouble(fields[5])});
                                }
                                break;
                            default:
                                if (fields.length >= fieldIndex + 1) {
                                    myY = fields[fieldIndex];
                                    if (!myY.equals("NaN")) {
                                        myYnum = Double.parseDouble(myY);
                                    }
                                }
                                break;
                        }

                        // Rows whose chosen column is missing or "NaN" are dropped, so the
                        // spectrum can have gaps.
                        if (myYnum != null) {
                            myFreqs.add(myXnum);
                            myVals.add(myYnum);
                        }
                        tempBuff = br.readLine();

                    }
                    TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
                    mySeries_2 = new XYChart.Series(mySpectrum.getSeriesData());
                    // The spectrum's overall value becomes the level shown for the series (Leq for
                    // pressure, Lw for power).
                    myLAeq = mySpectrum.getOverallVal();

                    break;
                case "TDRc":
                    while (tempBuff != null) {

                        String[] fields = tempBuff.split(FieldDelimiter, -1); //,-1 prevents trailing empty strings being ignored.
                        String myX = fields[0]; //freq
                        String myYv = fields[1];
                        String myYl = fields[2];

                        if (!myYv.equals("NaN") && !myYl.equals("NaN")) {

                            Double myXnum = Double.parseDouble(myX);
                            Double myYvnum = Double.parseDouble(myYv);
                            Double myYlnum = Double.parseDouble(myYl);

                            myFreqs.add(myXnum);
                            myVals.add(myYvnum);
                            myVals2.add(myYlnum);
                        }

                        tempBuff = br.readLine();

                    }

                    // Column 1 is vertical and column 2 lateral. A row is kept only when both are
                    // numeric, so the two series keep the same frequencies.
                    mySpectrum = new TNE_Spectrum(myFreqs, myVals);;
                    mySeries_1 = new XYChart.Series(mySpectrum.getSeriesData("lin"));
                    mySpectrum = new TNE_Spectrum(myFreqs, myVals2);
                    mySeries_2 = new XYChart.Series(mySpectrum.getSeriesData("lin"));

                    break;
                case "TDRf":

                    // fromFile index 0 is read as the vertical curve and index 1 as the lateral
                    // curve.
                    mySpectrum = TNE_Spectrum.fromFile(inFile, 0);
                    mySeries_1 = new XYChart.Series(mySpectrum.getSeriesData("lin"));
                    mySpectrum = TNE_Spectrum.fromFile(inFile, 1);
                    mySeries_2 = new XYChart.Series(mySpectrum.getSeriesData("lin"));
                    break;
                case "TDRTSI":
                    mySpectrum = TNE_Spectrum.getTSI("TDRV");
                    mySeries_1 = new XYChart.Series(mySpectrum.getSeriesData("lin"));
                    mySpectrum = TNE_Spectrum.getTSI("TDRL");
                    mySeries_2 = new XYChart.Series(mySpectrum.getSeriesData("lin"));
                    break;
                case "mobv":
                case "mobl":
                    TNE_Complex Ycomplex;
                    while (tempBuff != null) {

                        String[] fields = tempBuff.split(FieldDelimiter, -1); //,-1 prevents trailing empty strings being ignored.
                        String myX = fields[0]; //freq
                        String myY;
                        // Lateral mobility is in column 2 of roll_cfrs.csv and column 3 of the
                        // other files. Vertical is always column 1.
                        if (resultType.equals("mobl")) {
                            if (inFile.getName().equals("roll_cfrs.csv")) {
                                myY = fields[2];
                            } else {
                                myY = fields[3];
                            }
                        } else {
                            myY = fields[1];
                        }

                        if (!myY.equals("NaN")) {

                            // Each value is complex. The modulus goes to the magnitude chart and
                            // the argument to the phase chart.
                            Ycomplex = TNE_Complex.parseComplex(myY);

                            Double myXnum = Double.parseDouble(myX);

                            myFreqs.add(myXnum);
                            myVals.add(Ycomplex.mod());
                            myVals2.add(Ycomplex.getArg());
                        }

                        tempBuff = br.readLine();

                    }

                    mySpectrum = new TNE_Spectrum(myFreqs, myVals);;
                    mySeries_1 = new XYChart.Series(mySpectrum.getSeriesData("lin"));
                    mySpectrum = new TNE_Spectrum(myFreqs, myVals2);
                    mySeries_2 = new XYChart.Series(mySpectrum.getSeriesData("lin"));

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On any read or parse error nothing is plotted and no legend item is added. finally
            // still closes the reader.
            return;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
            }
        }

        if ((myLAeq != null) && (myStart != null)) { // calculate myLAE
            myLAE = myLAeq + 10 * Math.log10(myEnd - myStart);
        }

        // The argument order is swapped on purpose. mySeries_2 becomes the lower series and
        // mySeries_1 the upper one. For TDR the upper series is vertical (TDRvChart) and the lower
        // is lateral. For mobility the upper is magnitude and the lower is phase. For rolling and
        // sound power, mySeries_1 is an empty series that is named but never added to a chart.
        initialiseSeries(resultType, mySeries_2, mySeries_1, myLAeq, myLAmax, myLAE, sitFolder, colorInt, chartLegend, chartInspector, seriesName, seriesClass);

    }
// Member variables --------------------------------------------------------------------------------------------------------
// which of the four " : "-separated name parts appear in the legend, per result type
static boolean[] TNElegend_text_TDR = {true, true, true, true};
static boolean[] TNElegend_text_mob = {true, true, true, true};
static boolean[] TNElegend_text_rolling = {true, true, true, true};
static boolean[] TNElegend_text_rollingpower = {true, true, true, true};
static boolean[] TNElegend_text_extnoise = {true, true, true, true};

// Class methods ----------------------------------------------------------------------------------------------------------
private static void initialiseSeries(String resultType, XYChart.Series lowerSeries, XYChart.Series upperSeries, Double myLAeq, Double myLAmax, 
		Double myLAE, File sitFolder, Integer colorInt, ListView<TNE_LegendListItem> chartLegend, TNE_chartInspector chartInspector, String seriesName, String[] seriesClass) {

	String LAeqLabelString = "  ";
	String LAmaxLabelString = "  ";
	String LAELabelString = "  ";
	LineChart<Number, Number> upperChart;
	LineChart<Number, Number> lowerChart;
	
	TNE_series myTNE_series_lower; 
	TNE_series myTNE_series_upper; 

	switch(resultType) {
		case "TDRc" :
		case "TDRf" :
		case "TDRTSI" :
			upperChart = TrainNoiseExpert.TNEcontroller.TDRvChart;
			lowerChart = TrainNoiseExpert.TNEcontroller.TDRlChart;

			TDRlXaxis.dataBounds.update(lowerSeries);
			TDRlYaxis.dataBounds.update(lowerSeries);

			TDRvXaxis.dataBounds.update(upperSeries);
			TDRvYaxis.dataBounds.update(upperSeries);
			break;
	
		case "mobl" :
		case "mobv" :
			upperChart = TrainNoiseExpert.TNEcontroller.mobmagChart;
			lowerChart = TrainNoiseExpert.TNEcontroller.mobphaseChart;

			MobphaseXaxis.dataBounds.update(lowerSeries);
			MobphaseYaxis.dataBounds.update(lowerSeries);

			MobmagXaxis.dataBounds.update(upperSeries);
			MobmagYaxis.dataBounds.update(upperSeries);
			break;
				
		case "extnoise" :		
			// The two values read from time.csv at positions 1 and 0 are compared. If they are
			// equal, the situation is treated as standstill.
			String timeString1 = TrainNoiseExpert.readTxtFile(new File(sitFolder,"time.csv"),1);			
			String timeString2 = TrainNoiseExpert.readTxtFile(new File(sitFolder,"time.csv"),0);			
			String extType;
			if(timeString1.equals(timeString2)){
				extType = "Standstill";
			}
			else{
				extType = "Passby";
			}

			if( extType.equals("Passby") ){
				if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
					LAeqLabelString = "LAeq,Tp";
					LAmaxLabelString = "LA,max";
					LAELabelString = "LAE";
				}
				else{
					LAeqLabelString = "Leq,Tp";
					LAmaxLabelString = "Lmax";
					LAELabelString = "LE";
				}
			}
			else{
				// A standstill situation shows no Lmax, and its labels drop the ",Tp" suffix.
				myLAmax = null;
				if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
					LAeqLabelString = "LAeq";
					LAmaxLabelString = "LA,max";
					LAELabelString = "LAE";
				}
				else{
					LAeqLabelString = "Leq";
					LAmaxLabelString = "Lmax";
					LAELabelString = "LE";
				}
			}
			upperChart = TrainNoiseExpert.TNEcontroller.timeChart;
			lowerChart = TrainNoiseExpert.TNEcontroller.freqChart;

			// freq chart axes
			ExtFreqXaxis.dataBounds.update(lowerSeries);
			ExtFreqYaxis.dataBounds.update(lowerSeries);

			// time chart axes
			ExtTimeXaxis.dataBounds.update(upperSeries);
			ExtTimeYaxis.dataBounds.update(upperSeries);
			break;

		case "rolling" :		
			if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
				LAeqLabelString = "LAeq,Tp";
				LAELabelString = "LAE";
			}
			else{
				LAeqLabelString = "Leq,Tp";
				LAELabelString = "LE";
			}

			// Rolling and sound power plots use one chart, so only the lower series is added.
			upperChart = null;
			lowerChart = TrainNoiseExpert.TNEcontroller.rollingPressureChart;

			RollingPressureXaxis.dataBounds.update(lowerSeries);
			RollingPressureYaxis.dataBounds.update(lowerSeries);
			break;

		// Every type not named above is handled as sound power.
		default :
			if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
				LAeqLabelString = "LwA";
			}
			else{
				LAeqLabelString = "Lw";
			}
			upperChart = null;
			lowerChart = TrainNoiseExpert.TNEcontroller.rollingPowerChart;

			RollingPowerXaxis.dataBounds.update(lowerSeries);
			RollingPowerYaxis.dataBounds.update(lowerSeries);
			break;

	}
	lowerSeries.setName(seriesName);
	upperSeries.setName(seriesName);

	// get the series
	myTNE_series_lower = new TNE_series(lowerSeries, colorInt, lowerChart, chartLegend, chartInspector, seriesClass, resultType);
	lowerChart.getData().add(myTNE_series_lower.series);				
	if(upperChart != null) {
		myTNE_series_upper = new TNE_series(upperSeries, colorInt, upperChart, chartLegend, chartInspector, seriesClass, resultType);
		upperChart.getData().add(myTNE_series_upper.series);				
	}
	else{
		myTNE_series_upper = null;
	}

	// create the legend
	TNE_series[] theSerieses = {myTNE_series_lower, myTNE_series_upper};
	// seriesName must hold at least four " : "-separated parts, or these lookups throw. Every
	// caller in this class builds exactly "situation : item : component : receiver/direction".
	// Which parts reach the legend is set by the TNElegend_text_* flags.
	String[] legendNameSplit = seriesName.split(" : ");
	String legendName_1 = legendNameSplit[0];
	String legendName_2 = legendNameSplit[1];
	String legendName_3 = legendNameSplit[2];
	String legendName_4 = legendNameSplit[3];
	String legendName = null;

	switch(resultType) {
		case "TDRc" :
		case "TDRf" :
		case "TDRTSI" :
			// Enabled name parts are joined with " : ". TDR uses only the first two parts and
			// sound power the first three. If every flag is off, legendName stays null.
			if(TNElegend_text_TDR[0]){
				legendName = legendName_1;		
			}
			if(TNElegend_text_TDR[1]){
				legendName = TNElegend_text_TDR[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			break;
	
		case "mobl" :
		case "mobv" :
			if(TNElegend_text_mob[0]){
				legendName = legendName_1;		
			}
			if(TNElegend_text_mob[1]){
				legendName = TNElegend_text_mob[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if(TNElegend_text_mob[2]){
				legendName = (!TNElegend_text_mob[0] && !TNElegend_text_mob[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			if(TNElegend_text_mob[3]){
				legendName = (!TNElegend_text_mob[0] && !TNElegend_text_mob[1] && !TNElegend_text_mob[2]) ? legendName_4: (legendName + " : " + legendName_4);
			}
			break;

		case "rolling" :		
			if( TNElegend_text_rolling[0] ) {
				legendName = legendName_1;		
			}
			if( TNElegend_text_rolling[1] ) {
				legendName = TNElegend_text_rolling[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if( TNElegend_text_rolling[2] ) {
				legendName = (!TNElegend_text_rolling[0] && !TNElegend_text_rolling[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			if( TNElegend_text_rolling[3] ) {
				legendName = (!TNElegend_text_rolling[0] && !TNElegend_text_rolling[1] && !TNElegend_text_rolling[2]) ? legendName_4 : (legendName + " : " + legendName_4);
			}
			break;
	
		case "rollingpower" :		
			if( TNElegend_text_rollingpower[0] ) {
				legendName = legendName_1;		
			}
			if( TNElegend_text_rollingpower[1] ) {
				legendName = TNElegend_text_rollingpower[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if( TNElegend_text_rollingpower[2] ) {
				legendName = (!TNElegend_text_rollingpower[0] && !TNElegend_text_rollingpower[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			break;
		
		default :
			if( TNElegend_text_extnoise[0] ) {
				legendName = legendName_1;		
			}
			if( TNElegend_text_extnoise[1] ) {
				legendName = TNElegend_text_extnoise[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if( TNElegend_text_extnoise[2] ) {
				legendName = (!TNElegend_text_extnoise[0] && !TNElegend_text_extnoise[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			if( TNElegend_text_extnoise[3] ) {
				legendName = (!TNElegend_text_extnoise[0] && !TNElegend_text_extnoise[1] && !TNElegend_text_extnoise[2]) ? legendName_4 : (legendName + " : " + legendName_4);
			}
			break;
	}

	TNE_LegendListItem myLegendItem = new TNE_LegendListItem(legendName, theSerieses);
	chartLegend.getItems().add(myLegendItem);


	// set the series data, formatting, and onclicks
	for (TNE_series eachSeries : theSerieses) {
		
		// A null entry is always the last slot, so stopping here skips only the missing upper
		// series.
		if(eachSeries == null) {
			break;
		}

		// set the serie data
		eachSeries.LAeq = myLAeq;
		eachSeries.LAmax = myLAmax;
		eachSeries.LAE = myLAE;
		eachSeries.LAeqLabelString = LAeqLabelString;
		eachSeries.LAmaxLabelString = LAmaxLabelString;
		eachSeries.LAELabelString = LAELabelString;

		// relationships for getting the other series 
		Node myLine = eachSeries.series.getNode(); 
		// The paired series in the other chart, highlighted together with this one. It is null for
		// single-chart types.
		Node otherLine = upperChart != null
				? (eachSeries.seriesChart == lowerChart ? myTNE_series_upper.series.getNode() : myTNE_series_lower.series.getNode())
				: null;

		// set the style properties of the series shapes
		myLine.setFocusTraversable(true);
		double h = eachSeries.seriesColor.getHue();
		double s = (eachSeries.seriesColor.getSaturation() * 100);
		double v = (eachSeries.seriesColor.getBrightness() * 100);
		// Color gives saturation and brightness in 0–1, and CSS hsb() wants percentages, hence the
		// ×100.
		myLine.setStyle("-fx-stroke: hsb(" + h + "," + s + "%," + v + "%);");
		
		// TSI is drawn behind the results and dashed.
		if(resultType.equals("TDRTSI")){
			myLine.toBack();
			myLine.getStyleClass().add("dashedLine");
		}

		// set the style properties of the series markers
		double mlh = eachSeries.markerLineColor.getHue();
		double mls = (eachSeries.markerLineColor.getSaturation() * 100);
		double mlv = (eachSeries.markerLineColor.getBrightness() * 100);
		double mfh = eachSeries.markerFillColor.getHue();
		double mfs = (eachSeries.markerFillColor.getSaturation() * 100);
		double mfv = (eachSeries.markerFillColor.getBrightness() * 100);
		int dataThin = 10;
		int dataThin_start = 0;

		ObservableList<XYChart.Data> seriesData = eachSeries.series.getData();
		for (int index=0; index<seriesData.size(); index++){
			final int index$ = index;
			final XYChart.Data myDataPoint = seriesData.get(index);
			final Node lineSymbol = myDataPoint.getNode().lookup(".chart-line-symbol"); 
			lineSymbol.setStyle("-fx-background-color: hsb(" + mlh + "," + mls + "%," + mlv + "%), hsb(" + mfh + "," 
			+ mfs + "%," + mfv + "%);");
			
			// thin out the markers of dense series; TSI markers are always hidden
			Boolean symbolVisible = true;
			// & binds tighter than ||, so this reads as (not every tenth point AND (time chart of
			// an external noise plot OR calculated TDR OR mobility)) OR TSI. On those dense series
			// only points 0, 10, 20, … keep a visible marker. Every TSI marker is hidden. External
			// frequency, rolling and sound power series keep all markers.
			if((((index+dataThin_start)%dataThin) != 0 ) &
				((resultType.equals("extnoise") & (eachSeries.seriesChart == upperChart)) |
				 resultType.equals("TDRc") | 
				 resultType.contains("mob"))
				 || resultType.equals("TDRTSI")
				) {

				symbolVisible = false;
				lineSymbol.getStyleClass().add("hiddenSeriesPoint");
			}
			lineSymbol.setVisible(symbolVisible);

			// The property is unbound first, because a bound property cannot be set.
			lineSymbol.focusTraversableProperty().unbind();
			lineSymbol.setFocusTraversable(true);

			lineSymbol.setOnMouseClicked(new EventHandler<MouseEvent>(){
				@Override
				public void handle(MouseEvent event) {
					for (Node node : lowerChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
					if(upperChart != null) {
						for (Node node : upperChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
					}
					myLine.getStyleClass().add("selectedSeries");
					if(otherLine != null) {
						otherLine.getStyleClass().add("selectedSeries");
					}

					chartLegend.getSelectionModel().select(myLegendItem);

					// inspector
					chartInspector.setElements((Double)myDataPoint.getXValue(),
							((eachSeries.seriesChart == lowerChart) ||   resultType.contains("TDR") ||  resultType.contains("mob")) ? "Hz" : "s", 
							(Double)myDataPoint.getYValue(), resultType.contains("mob") ? "m/s/N" : "dB");
					
					for (Node node : lowerChart.lookupAll(".selectedSeriesPoint")) {
						node.getStyleClass().remove("selectedSeriesPoint");
					}
					if(upperChart != null) {
						for (Node node : upperChart.lookupAll(".selectedSeriesPoint")) {
							node.getStyleClass().remove("selectedSeriesPoint");
						}
					}
					lineSymbol.getStyleClass().add("selectedSeriesPoint");
					lineSymbol.requestFocus();
					TrainNoiseExpert.TNEcontroller.setLAeqValue(eachSeries.LAeq, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxValue(eachSeries.LAmax, resultType);
					TrainNoiseExpert.TNEcontroller.setLAEValue(eachSeries.LAE, resultType);
					TrainNoiseExpert.TNEcontroller.setLAeqLabel(eachSeries.LAeqLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxLabel(eachSeries.LAmaxLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAELabel(eachSeries.LAELabelString, resultType);

					// Consuming the click stops it reaching the chart's own handler, which would
					// clear this selection on any non-right click.
					event.consume();
				}
			});

			lineSymbol.setOnKeyPressed(new EventHandler<KeyEvent>(){
				@Override
				public void handle(KeyEvent ke) {
					XYChart.Data myDataPoint2 = myDataPoint;
					boolean update_the_marker_selection = false;
					// Looked up on every key press, because the chart's series list can change
					// after the handler was attached.
					int mySeriesIndex = eachSeries.seriesChart.getData().indexOf(eachSeries.series);
					int mySeriesCount = eachSeries.seriesChart.getData().size();
					
					if(ke.getCode() == KeyCode.LEFT) {
						if(index$ != 0) {
							myDataPoint2 = seriesData.get(index$-1);				
							update_the_marker_selection = true;
						}
						ke.consume();		
					}
					else if(ke.getCode() == KeyCode.RIGHT) {
						if(index$ < (seriesData.size() - 1)) {
							myDataPoint2 = seriesData.get(index$+1);	
							update_the_marker_selection = true;
						}
						ke.consume();
					}
					
					else if(ke.getCode() == KeyCode.UP){
						if(mySeriesIndex > 0){
							// Up and Down move to the same point index in the neighbouring series,
							// but only if that series has that many points.
							if(index$ < ((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex-1)).getData().size()){
								mySeriesIndex--;
								myDataPoint2 = (XYChart.Data)((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex)).getData().get(index$);
								update_the_marker_selection = true;
								
							}
						}
						ke.consume();
					}
					
					else if(ke.getCode() == KeyCode.DOWN){
						if(mySeriesIndex < mySeriesCount - 1){
							if(index$ < ((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex+1)).getData().size()){
								mySeriesIndex++;
								myDataPoint2 = (XYChart.Data)((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex)).getData().get(index$);
								update_the_marker_selection = true;
							}
						}
						ke.consume();
					}

					// Escape clears the point selection and returns focus to the line, so the
					// line's own key handler takes over.
					if(ke.getCode() == KeyCode.ESCAPE) {
						for (Node node : eachSeries.seriesChart.lookupAll(".selectedSeriesPoint")) {
							node.getStyleClass().remove("selectedSeriesPoint");
						}
						chartInspector.textField.setVisible(false);
						myLine.requestFocus();
						ke.consume();		
					}
					
					if(update_the_marker_selection){
						// First re-hides every marker revealed by an earlier key move (those
						// tagged hiddenSeriesPoint). Then, if the target marker was thinned out,
						// it is shown and tagged so the next move hides it again. Only one thinned
						// marker is visible at a time.
						for (Node node : TrainNoiseExpert.TNEcontroller.results_tab.getContent().lookupAll(".hiddenSeriesPoint")) {
							node.setVisible(false);
						}
						final Node lineSymbol2 = myDataPoint2.getNode().lookup(".chart-line-symbol");
						if(!lineSymbol2.isVisible()) {
							lineSymbol2.setVisible(true);
							lineSymbol2.getStyleClass().add("hiddenSeriesPoint");
						}
						chartInspector.setElements((Double)myDataPoint2.getXValue(),
								((eachSeries.seriesChart == lowerChart) || resultType.contains("TDR") ||  resultType.contains("mob")  )? "Hz" : "s", 
								(Double)myDataPoint2.getYValue(), resultType.contains("mob") ? "m/s/N" : "dB" );
						
						for (Node node : lowerChart.lookupAll(".selectedSeriesPoint")) {
							node.getStyleClass().remove("selectedSeriesPoint");
						}
						if(upperChart != null) {
							for (Node node : upperChart.lookupAll(".selectedSeriesPoint")) {
								node.getStyleClass().remove("selectedSeriesPoint");
							}
						}
						lineSymbol2.getStyleClass().add("selectedSeriesPoint");
						TrainNoiseExpert.TNEcontroller.setLAeqValue(eachSeries.LAeq, resultType);
						TrainNoiseExpert.TNEcontroller.setLAmaxValue(eachSeries.LAmax, resultType);
						TrainNoiseExpert.TNEcontroller.setLAEValue(eachSeries.LAE, resultType);
						TrainNoiseExpert.TNEcontroller.setLAeqLabel(eachSeries.LAeqLabelString, resultType);
						TrainNoiseExpert.TNEcontroller.setLAmaxLabel(eachSeries.LAmaxLabelString, resultType);
						TrainNoiseExpert.TNEcontroller.setLAELabel(eachSeries.LAELabelString, resultType);
						
						// This assumes the lower and upper charts hold their series in the same
						// order, with no other series in between. That holds because
						// initialiseSeries adds one series to each chart per call. The index found
						// in this chart is reused for the other chart and for the legend.
						Node myLine2_lower = ((XYChart.Series)lowerChart.getData().get(mySeriesIndex)).getNode(); 
						for (Node node : lowerChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
						myLine2_lower.getStyleClass().add("selectedSeries");
						
						if(upperChart != null) {
							Node myLine2_upper = ((XYChart.Series)upperChart.getData().get(mySeriesIndex)).getNode(); 
							for (Node node : upperChart.lookupAll(".selectedSeries")) {
								node.getStyleClass().remove("selectedSeries");
							}
							myLine2_upper.getStyleClass().add("selectedSeries");
						}
						chartLegend.getSelectionModel().select(mySeriesIndex);
						lineSymbol2.requestFocus();
					}

				}
			});


		}

		// onclick for the line
		myLine.setOnMouseClicked(new EventHandler<MouseEvent>(){
			
			@Override
			public void handle(MouseEvent event) {
				for (Node node : lowerChart.lookupAll(".selectedSeries")) {
					node.getStyleClass().remove("selectedSeries");
				}
				if(upperChart != null) {
					for (Node node : upperChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
				}
				myLine.getStyleClass().add("selectedSeries");
				if(otherLine != null) {
					otherLine.getStyleClass().add("selectedSeries");
				}

				chartLegend.getSelectionModel().select(myLegendItem);

				for (Node node : lowerChart.lookupAll(".selectedSeriesPoint")) {
					node.getStyleClass().remove("selectedSeriesPoint");
				}
				if(upperChart != null) {
					for (Node node : upperChart.lookupAll(".selectedSeriesPoint")) {
						node.getStyleClass().remove("selectedSeriesPoint");
					}
				}
				
				chartInspector.textField.setVisible(false);
				TrainNoiseExpert.TNEcontroller.setLAeqValue(eachSeries.LAeq, resultType);
				TrainNoiseExpert.TNEcontroller.setLAmaxValue(eachSeries.LAmax, resultType);
				TrainNoiseExpert.TNEcontroller.setLAEValue(eachSeries.LAE, resultType);
				TrainNoiseExpert.TNEcontroller.setLAeqLabel(eachSeries.LAeqLabelString, resultType);
				TrainNoiseExpert.TNEcontroller.setLAmaxLabel(eachSeries.LAmaxLabelString, resultType);
				TrainNoiseExpert.TNEcontroller.setLAELabel(eachSeries.LAELabelString, resultType);

				myLine.requestFocus();
				
				// Consumed for the same reason as the marker click.
				event.consume();
				
			}
			
		});

		// key controls for line
		myLine.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			public void handle(KeyEvent ke) {
				boolean update_the_line_selection = false;
				int mySeriesIndex = eachSeries.seriesChart.getData().indexOf(eachSeries.series);
				int mySeriesCount = eachSeries.seriesChart.getData().size();
				
				if(ke.getCode() == KeyCode.UP){
					if(mySeriesIndex > 0){
						mySeriesIndex--;
						update_the_line_selection = true;
					}
					ke.consume();
				}
				else if(ke.getCode() == KeyCode.DOWN){
					if(mySeriesIndex < mySeriesCount - 1){
						mySeriesIndex++;
						update_the_line_selection = true;
					}
					ke.consume();
				}

				if(ke.getCode() == KeyCode.ESCAPE) {
					for (Node node : lowerChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
					if(upperChart != null) {
						for (Node node : upperChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
					}
					
					chartLegend.getSelectionModel().clearSelection();
					TrainNoiseExpert.TNEcontroller.setLAeqValue(null, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxValue(null, resultType);
					TrainNoiseExpert.TNEcontroller.setLAEValue(null, resultType);
					ke.consume();		
				}
				if(update_the_line_selection){
					// Up and Down on a line step through series in chart order and select the
					// matching lower and upper lines.
					Node myLine2_lower = ((XYChart.Series)lowerChart.getData().get(mySeriesIndex)).getNode();
					Node myLine2_upper = null; 
					for (Node node : lowerChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
					myLine2_lower.getStyleClass().add("selectedSeries");
					if(upperChart != null) {
						myLine2_upper = ((XYChart.Series)upperChart.getData().get(mySeriesIndex)).getNode(); 
						for (Node node : upperChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
						myLine2_upper.getStyleClass().add("selectedSeries");
					}
					chartLegend.getSelectionModel().select(mySeriesIndex);
					
					// Legend row i is assumed to describe series i of the chart. Legend items and
					// chart series are added together in initialiseSeries, so the orders match.
					// series[0] is the lower-chart series, which carries the level values shown
					// here.
					TrainNoiseExpert.TNEcontroller.setLAeqValue(chartLegend.getItems().get(mySeriesIndex).series[0].LAeq, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxValue(chartLegend.getItems().get(mySeriesIndex).series[0].LAmax, resultType);
					TrainNoiseExpert.TNEcontroller.setLAEValue(chartLegend.getItems().get(mySeriesIndex).series[0].LAE, resultType);
					TrainNoiseExpert.TNEcontroller.setLAeqLabel(chartLegend.getItems().get(mySeriesIndex).series[0].LAeqLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxLabel(chartLegend.getItems().get(mySeriesIndex).series[0].LAmaxLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAELabel(chartLegend.getItems().get(mySeriesIndex).series[0].LAELabelString, resultType);
					
					Node myLine2 = null; 
					if(upperChart != null) {
						if(eachSeries.seriesChart == lowerChart) { 
							myLine2 = myLine2_lower;
						}
						else {
							myLine2 = myLine2_upper;
						}
					}
					else {
						myLine2 = myLine2_lower;
					}
					// Focus moves to the newly selected line in the same chart, so repeated
					// Up/Down keep working.
					myLine2.requestFocus();
					

				}

			}
			
		});

	}

}


	static public class TNE_contLegendListCell extends ListCell<TNE_contLegendListItem> {

			protected void updateItem(TNE_contLegendListItem item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setGraphic(null);
				setText(null);
			} 
			else {
				setText(getString());
				Rectangle myRect = new Rectangle(16,16,(Color) ((TNE_contLegendListItem) item).seriesColor);
				setGraphic(myRect);
			}
		}
		
		public String getString() {
		if (getItem() == null) {
			return("");
		}
		else {
			return(getItem().toString()) ;	
		}
	}
	
}




	/**
	 * A null index gives light grey. The TSI series, whose index is null, is drawn in this colour.
	 */
	public static Color TNE_Color(Integer n) {
		if (n == null) {		
			return(Color.LIGHTGREY);
		}
		else {
			return(TNE_Color(n, 10 , 1 , "line")); // note should load this as control variable.
		}	
	}
	
	public static Color TNE_Color(Integer n, int N1, int N2, String colorType) {
		Color myColor;
		Integer colIndex;
		if (n == null) {		
			return(Color.LIGHTGREY);
		}
		
		// n is first floor-divided by N2, then wrapped by N1. With the TNE_series fill arguments
		// (N1=8, N2=90), series 0–89 get index 0 (white), 90–179 get index 1 (gray), and so on,
		// wrapping after 720. With N2=1 and N1=10, series 12 gets index 2.
		n = Math.floorDiv(n,N2);
		colIndex = n % N1;
		// The fill palette has 8 entries. TNE_series calls this with N1=8, so the default branch
		// is not reached from there.
		if (colorType.equals("fill")) {
			switch (colIndex) {
				case 0 : 
					myColor = Color.WHITE;
					break;
				case 1 : 
					myColor = Color.GRAY;
					break;
				case 2 : 
					myColor = Color.BLACK;
					break;
				case 3 : 
					myColor = Color.RED;
					break;
				case 4 : 
					myColor = Color.ORANGE;
					break;
				case 5 : 
					myColor = Color.YELLOW;
					break;
				case 6 : 
					myColor = Color.GREEN;
					break;
				case 7 : 
					myColor = Color.BLUE;
					break;
				default : 
					myColor = Color.WHITE;
					break;
				}		

		}
		else { // use Tableau10 discrete colors
			switch (colIndex) {
				case 0 : 
					myColor = Color.rgb(31,119,180);
					break;
				case 1 : 
					myColor = Color.rgb(255,127,14);
					break;
				case 2 : 
					myColor = Color.rgb(44,160,44);
					break;
				case 3 : 
					myColor = Color.rgb(214,39,40);
					break;
				case 4 : 
					myColor = Color.rgb(148,103,189);
					break;
				case 5 : 
					myColor = Color.rgb(140,86,75);
					break;
				case 6 : 
					myColor = Color.rgb(227,119,194);
					break;
				case 7 : 
					myColor = Color.rgb(127,127,127);
					break;
				case 8 : 
					myColor = Color.rgb(188,189,34);
					break;
				case 9 : 
					myColor = Color.rgb(23,190,207);
					break;
				case 10 : 
					myColor = Color.rgb(58,1,130);
					break;
				case 11 : 
					myColor = Color.rgb(0,66,01);
					break;
				case 12 : 
					myColor = Color.rgb(15,255,168);
					break;
				case 13 : 
					myColor = Color.rgb(93,00,63);
					break;
				case 14 : 
					myColor = Color.rgb(188,188,255);
					break;
				case 15 : 
					myColor = Color.rgb(216,175,161);
					break;
				case 16 : 
					myColor = Color.rgb(184,0,128);
					break;
				case 17 : 
					myColor = Color.rgb(00,77,82);
					break;
				case 18 : 
					myColor = Color.rgb(107,100,0);
					break;
				case 19 : 
					myColor = Color.rgb(124,1,0);
					break;
				default : 
					myColor = Color.BLACK;
					break;
			}
		}	
		return(myColor);
	}
	
	public static Node TNE_LegendGraphic(Color lineColor, Color markerFG, Color markerBG, String resultType) {
		// A 27 px line with a 4 px marker over it, matching the chart styling. TSI gets a dashed
		// line and no marker.
		Line myLine = new Line(0,0,27,0);
		myLine.setStroke(lineColor);
		myLine.setStrokeWidth(3);
		Circle myCircle = new Circle(4);
		myCircle.setStroke(markerFG);
		myCircle.setStrokeWidth(2);
		myCircle.setFill(markerBG);
		myCircle.getStyleClass().add("legendMarker");
		if (resultType.equals("TDRTSI")) {
			myCircle.setVisible(false);
		myLine.getStyleClass().add("dashedLine");
		}
		StackPane myStack = new StackPane(myLine, myCircle);
		return(myStack);
	}

	public static void initialiseContLegend() {
		TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems().clear();

		// Each legend row shows a 16 px colour square.
		TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.setCellFactory(new Callback<ListView<TNE_contLegendListItem>, ListCell<TNE_contLegendListItem>>() {
			public ListCell<TNE_contLegendListItem> call(ListView<TNE_contLegendListItem> p) {
				return new TNE_contLegendListCell();
			}
		});	
		TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getStyleClass().add("TNE_chartLegend_list");
}


	public static void initialiseContCharts() {
		initialiseContChartSourceData();
		initialiseContChartReceivers();
		initialiseContChart_Top();
		initialiseContChart_Bottom();
		initialiseContLegend();
	}



public static void initialiseContChartSourceData() {
	// A new tree view replaces the old one, so the previous radio items and their listeners are
	// dropped.
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView = new TreeView();
	TrainNoiseExpert.TNEcontroller.contChartSourceData_pane.getChildren().clear();
	TrainNoiseExpert.TNEcontroller.contChartSourceData_pane.getChildren().add(TrainNoiseExpert.TNEcontroller.contSourceData_treeView);
	AnchorPane.setTopAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	AnchorPane.setRightAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	AnchorPane.setBottomAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	AnchorPane.setLeftAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView.setRoot(new TreeItem("Situations"));
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView.setShowRoot(false);
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView.setCellFactory(new Callback<TreeView<TNE_RadioTreeItem>, TreeCell<TNE_RadioTreeItem>>() {
			public TreeCell<TNE_RadioTreeItem> call(TreeView<TNE_RadioTreeItem> p) {
				return new TNE_RadioTreeCell();
			}
		});	
}

public static void initialiseContChartReceivers() {
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView  = new TreeView();
	TrainNoiseExpert.TNEcontroller.contChartReceivers_pane.getChildren().clear();
	TrainNoiseExpert.TNEcontroller.contChartReceivers_pane.getChildren().add(TrainNoiseExpert.TNEcontroller.contReceivers_treeView);
	AnchorPane.setTopAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	AnchorPane.setRightAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	AnchorPane.setBottomAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	AnchorPane.setLeftAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView.setRoot(new TreeItem("Situations"));
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView.setShowRoot(false);
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView.setCellFactory(new Callback<TreeView<TNE_RadioTreeItem>, TreeCell<TNE_RadioTreeItem>>() {
			public TreeCell<TNE_RadioTreeItem> call(TreeView<TNE_RadioTreeItem> p) {
				return new TNE_RadioTreeCell();
			}
		});	
}


public static void initialiseContChart_Top() {
	TrainNoiseExpert.TNEcontroller.contChartStackPane_top.getChildren().clear();
	final CategoryAxis xAxis_contTop = new CategoryAxis();
	ValueAxis yAxis_contTop = new NumberAxis();
	// A new axis is built on every call. The bar chart is recreated around it and gets its context
	// menu again.
	ContSummaryYaxis.create(yAxis_contTop,true);
	if (TrainNoiseExpert.TNEcontroller.contChart_top != null) {
		TrainNoiseExpert.TNEcontroller.contChart_top.getData().clear();
		TrainNoiseExpert.TNEcontroller.contChartStackPane_top.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.contChart_top);
	}
	// Recreated on each call. The gap between categories is 10 px.
	TrainNoiseExpert.TNEcontroller.contChart_top =  new BarChart(xAxis_contTop, ContSummaryYaxis.axis);
	TrainNoiseExpert.TNEcontroller.contChart_top.setCategoryGap(10);
	TrainNoiseExpert.TNEcontroller.contChart_top.setAnimated(false);
	TrainNoiseExpert.TNEcontroller.contChart_top.setLegendVisible(false);
	TrainNoiseExpert.TNEcontroller.contChart_top.getStyleClass().add("contChart");
	TrainNoiseExpert.TNEcontroller.contChartStackPane_top.getChildren().addAll(TrainNoiseExpert.TNEcontroller.contChart_top);
	TNE_Graph.addChartContextMenus(TrainNoiseExpert.TNEcontroller.contChart_top,TrainNoiseExpert.TNEcontroller.TNE_contChartGridPane);
}

public static void initialiseContChart_Bottom() {
	TrainNoiseExpert.TNEcontroller.contChartStackPane_bottom.getChildren().clear();
	final CategoryAxis xAxis_contBottom = new CategoryAxis();
	ValueAxis yAxis_contBottom = new NumberAxis();
	ContDetailedYaxis.create(yAxis_contBottom,true);
	if (TrainNoiseExpert.TNEcontroller.contChart_bottom != null) {
		TrainNoiseExpert.TNEcontroller.contChart_bottom.getData().clear();
		TrainNoiseExpert.TNEcontroller.contChartStackPane_bottom.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.contChart_bottom);
	}
	TrainNoiseExpert.TNEcontroller.contChart_bottom =  new BarChart(xAxis_contBottom, ContDetailedYaxis.axis);
	TrainNoiseExpert.TNEcontroller.contChart_bottom.setAnimated(false);
	TrainNoiseExpert.TNEcontroller.contChart_bottom.setLegendVisible(false);
	TrainNoiseExpert.TNEcontroller.contChart_bottom.getStyleClass().add("contChart");
	TrainNoiseExpert.TNEcontroller.contChartStackPane_bottom.getChildren().addAll(TrainNoiseExpert.TNEcontroller.contChart_bottom);
	TNE_Graph.addChartContextMenus(TrainNoiseExpert.TNEcontroller.contChart_bottom,TrainNoiseExpert.TNEcontroller.TNE_contChartGridPane);
	
}
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Define octave band axis">  
    //log axis with fixed octave band tick marks
    public static class LogarithmicAxis_Octaves extends LogarithmicAxis {

        public LogarithmicAxis_Octaves(double lowerBound, double upperBound) {
            super(lowerBound, upperBound);
        }

        @Override
        protected List<Number> calculateTickValues(double length, Object range) {
            List<Number> tickPositions = new ArrayList<>();
            // Fixed octave-band ticks, whatever the axis range is. This axis is used only on the
            // mouse-transparent "labels" chart laid under each data chart.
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
        // TDR axes are dB-type log axes from 0.1 to 50, with major ticks at 1 and 10.
        TDRvYaxis.create(new LogarithmicAxis_outline(0.1d, 50d, "dB"), false);
        TDRlYaxis.create(new LogarithmicAxis_outline(0.1d, 50d, "dB"), false);
        // The mobility magnitude axis spans 1e-9 to 0.1 and is labelled in powers of ten.
        MobmagYaxis.create(new LogarithmicAxis_outline(1d / 1000000000d, 0.1d, "log"), true, "log");
        // The phase axis runs from -3π/4 to 3π/4 in π/4 steps.
        MobphaseYaxis.create(new NumberAxis(-0.75 * Math.PI, 0.75 * Math.PI, 0.25 * Math.PI), false);
        MobphaseYaxis.axis.setMinorTickVisible(false);

        // label the phase axis in fractions of pi
        MobphaseYaxis.axis.setTickLabelFormatter(
            new NumberAxis.DefaultFormatter(((NumberAxis) MobphaseYaxis.axis)) {
            @Override
            public String toString(Number object) {
                String returnString = "";
                Double thisVal = object.doubleValue();
                // Tick values are compared at two decimals, so ticks computed from π with rounding
                // noise still match. Example: 0.785 and 0.25π both round to 79. Only 0, ±π/4 and
                // ±π/2 get a label. Every other tick, including ±3π/4, is left blank.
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
        // The labels chart is added first, so it sits under the data chart. It is mouse
        // transparent so clicks reach the data chart.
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
        // Any rescale of the time axis re-positions the train image.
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
        
        // The magnitude chart's grid takes 65% of the height of its VBox.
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

        // Also builds the contributions charts. The overlay hides the empty charts until results
        // are plotted.
        initialiseContCharts();
        TrainNoiseExpert.TNEcontroller.chartDisabler.setVisible(true);
        //</editor-fold>            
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

    /**
     * Check-box items match on checkID and label. Radio items match on situation and receiver IDs.
     * Items of any other class never match.
     */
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

    /**
     * Returns null when no match is found. Replot paths that call this expect the item to be there
     * already.
     */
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

    /**
     * Builds one bar whose node carries its colour, its tooltip and a hidden selection marker.
     */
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
                // In the lower chart, rolling sub-items are drawn paler (saturation ×0.5,
                // brightness ×1.2) than other items (×0.75, ×1.1).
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

        // The marker is a yellow square turned 45° that sits 6 px below the bottom of the bar.
        Rectangle selmarker = new Rectangle(8D, 8D, Color.YELLOW);
        selmarker.setRotate(45D);
        myStackPane.getChildren().add(selmarker);
        StackPane.setAlignment(selmarker, Pos.BOTTOM_CENTER);
        selmarker.setTranslateY(6D);
        selmarker.getStyleClass().add("barChartMarker");

        selmarker.setVisible(setSelected);
        // Only summary bars are clickable. A click redraws the lower chart for that category/item
        // and moves the marker to this bar.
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
        // Returns a 1-based position, or 0 when absent.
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

    /**
     * Plots one data set of an input file into the plot and table tabs.
     */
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
                    // After whitespace, digits, "Inf", e/E, "-", "." and "," are removed, an empty
                    // line is a data line. Anything left over marks a text line.
                    String thisLine = tempBuff.replaceAll("(\\s|\\d|Inf|e|E|-|\\.|,)", "");
                    if (thisLine.isEmpty()) {
                        // reading frequency and level data
                        if (lineCount_data == 0 && dataSet_count == myID + 1) {
                            String[] myFreqData = tempBuff.trim().split("\\s+");
                            int myFl = Integer.valueOf(myFreqData[0]);
                            int myFu = Integer.valueOf(myFreqData[1]);
                            int myFb = Integer.valueOf(myFreqData[2]);
                            for (int myFreq = myFl; myFreq < myFu + 1; myFreq = myFreq + myFb) {
                                // The .to frequency line holds three integers: first, last and
                                // step, in tenths of a decade. Each is turned into Hz as
                                // 10^(f/10), last value included. Example: "17 19 1" gives 50.1,
                                // 63.1 and 79.4 Hz.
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
                                // "boxs" files have an extra leading column, so values start at
                                // column 2.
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
            // Every level needs a frequency. On a count mismatch an error is shown and nothing is
            // plotted.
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
                // A TSI reference curve is added only for Roughness and TDR files.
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

                // The log x axis is rounded out to whole decades around the data.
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
                // An octave-label chart is layered under the plot only for frequency x axes.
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

                // The TSI style is set here because series nodes exist only once the chart has
                // been built.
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
	
	/**
	 * Opens a preview dialog for an input file, with plot, table and raw text tabs.
	 */
	public static void plotInputFile(File inFile, String plotDescription, String xTitle, String yTitle, String fileType) {
		// Blank titles fall back to generic text.
		plotDescription = FXMLDocumentController.isBlankOrNull(plotDescription) ? "Input file data" : plotDescription;
		xTitle = FXMLDocumentController.isBlankOrNull(xTitle) ? "x axis" : xTitle;
		yTitle = FXMLDocumentController.isBlankOrNull(yTitle) ? "y axis" : yTitle;
		if (inFile.exists()) {
			
			Boolean isToFile = FXMLDocumentController.getFileExt(inFile).equals("to");
			Boolean isWheelModesFile = FXMLDocumentController.getFileExt(inFile).equals("wheel_modes");
			Boolean isDirectivityFile = false;;
			
			// Initialize the preview window
			Dialog<String> plotDialog = new Dialog<>();
			plotDialog.setTitle("Input file data");
			plotDialog.setResizable(true);
			
			ButtonType closeBtn = ButtonType.CLOSE;
			plotDialog.getDialogPane().getButtonTypes().add(closeBtn);

			Stage dialogStage = (Stage) plotDialog.getDialogPane().getScene().getWindow();
			dialogStage.getIcons().add(new Image(((Object) TrainNoiseExpert.app).getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
			plotDialog.getDialogPane().getScene().getStylesheets().add(((Object) TrainNoiseExpert.app).getClass().getResource("TNE.css").toExternalForm());			
			
			// File path, data selector and status label
			TextField lab2 = new TextField(inFile.getPath());
				lab2.setEditable(false);
			ChoiceBox<String> dataChoice = new ChoiceBox<>();
				GridPane.setFillWidth(dataChoice, true);
			Label lab3 = new Label();
			
			GridPane grid = new GridPane();
				grid.add(new Label("File:"),		0, 0);	grid.add(lab2,			1, 0);
				grid.add(new Label("Data:"), 			0, 1);	grid.add(dataChoice, 	1, 1);
				grid.add(lab3,							1, 2);
				grid.setVgap(2);
				
				ColumnConstraints column1 = new ColumnConstraints(50,50,Double.MAX_VALUE);
				column1.setHgrow(Priority.NEVER);
				ColumnConstraints column2 = new ColumnConstraints();
				column2.setHgrow(Priority.ALWAYS);
				column2.setFillWidth(true);
				grid.getColumnConstraints().addAll(column1,column2); // label column does not grow; value column fills the width
					
			Tab plotTab = new Tab("Plot");
			Tab tableTab = new Tab("Table");

			Tab textTab = new Tab("Raw text");
				TabPane plotTabPane = new TabPane(plotTab,tableTab,textTab);
					plotTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			TextArea rawText = new TextArea();
				textTab.setContent(rawText);
				
			// Load routine
			try {
				String fileLine = "";
				FileReader fr = null;
				BufferedReader br = null;
				fr = new FileReader(inFile.getPath());
				br = new BufferedReader(fr);
				fileLine = br.readLine();
				int lineID = 0;
				int lineCount_text = 0;
				
				boolean isNarrow = false;
				while (fileLine != null) {
					if (isToFile) {
						if (lineID == 0) {
							plotDialog.setHeaderText(fileLine); // set the header line only once
						}
						String thisLine_sub = fileLine.replaceAll("(\\s|\\d|Inf|e|E|-|\\.)", "");
						if (!thisLine_sub.isEmpty()) {
							lineCount_text = (lineID==0) ? lineCount_text : lineCount_text + 1;
							if (lineCount_text == 1) {
								dataChoice.getItems().add(fileLine.trim());
							}
						} else {
							lineCount_text = 0;
						}
					}
					else {
						if (isWheelModesFile) {
							//nothing to do
						}
						else if (lineID == 0) {
							plotDialog.setHeaderText("Input file data");
							String[] myFreqData = fileLine.trim().split("\\s+");
							String inputFileType = myFreqData[0].toLowerCase();
							
							switch (inputFileType) {
							case "points":
							case "lines":
							case "areas":
								dataChoice.getItems().add("Total sound power");
								break;
							case "mndp":
								dataChoice.getItems().add("Monopole-dipole ratio");
								break;
							case "boxs":
								dataChoice.getItems().addAll("Right","Top","Left","Bottom","Front","Back");
								break;
							case "udir":
								isDirectivityFile = true;
								break;
							case "narrow":
								dataChoice.getItems().add("Narrowband spectrum");
								isNarrow = true;
								FXMLDocumentController.TNEalertClass.error("Narrowband data not yet enabled for previewing in this version of Train Noise Expert.", "Error processing file");
								break;
							default:
								throw new Exception();
							} // end read header line //
						}
					}
					
					// Narrowband files get no raw text and no dialog; only the error above is
					// shown.
					if (!(isNarrow)) {
						rawText.setText(rawText.getText() + System.getProperty("line.separator") + fileLine);
					}
					lineID++;
					fileLine = br.readLine();
				}
				
				br.close();
				fr.close();	
				if (!(isNarrow)) {
					
					// Wheel mode and directivity files show raw text only. The plot and table tabs
					// are disabled.
					if (isWheelModesFile) {
						dataChoice.getItems().add("Wheel modes");
						dataChoice.setDisable(isWheelModesFile);
						dataChoice.setValue(dataChoice.getItems().get(0));
						plotTab.setDisable(true);
						tableTab.setDisable(true);
						plotTabPane.getSelectionModel().select(textTab);
					}
					
					else if (isDirectivityFile) {
						dataChoice.getItems().add("Directivity");
						dataChoice.setDisable(isDirectivityFile);
						dataChoice.setValue(dataChoice.getItems().get(0));
						plotTab.setDisable(true);
						tableTab.setDisable(true);
						plotTabPane.getSelectionModel().select(textTab);
					}
					
					else {
						dataChoice.setValue(dataChoice.getItems().get(0));
						String ft = fileType;
						// For TDR files a choice name containing "lateral" is plotted as lateral
						// and any other name as vertical. The first choice sets the initial plot.
						if (fileType.equals("TDR")) {
							ft = (((String) dataChoice.getItems().get(0)).toLowerCase().contains("lateral")) ? "TDRL" : "TDRV";
						}
						String xTitleCopy = xTitle;
						String yTitleCopy = yTitle;
						dataChoice.valueProperty().addListener(new ChangeListener<String>() {
							@Override public void changed(ObservableValue ov, String  oldValue, String  newValue) {
								int plotID = dataChoice.getSelectionModel().getSelectedIndex();
								String ft = fileType;
								if (fileType.equals("TDR")) {
									ft = (newValue.toLowerCase().contains("lateral")) ? "TDRL" : "TDRV";
								}
									plotInputFile_update(inFile,ft,plotTab,tableTab,lab3,xTitleCopy,yTitleCopy,plotID); } });
						plotInputFile_update(inFile,ft,plotTab,tableTab,lab3,xTitleCopy,yTitleCopy,0);
					}
					
					VBox plotVbox = new VBox(grid, plotTabPane);
						VBox.setVgrow(grid, Priority.NEVER);
						plotVbox.setSpacing(3);
						
					plotDialog.getDialogPane().setContent(plotVbox);
					plotDialog.showAndWait();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FXMLDocumentController.TNEalertClass.error("Inconsistent data found","Error processing file");
			}
		}
		else { FXMLDocumentController.TNEalertClass.error("Input file not found at " + inFile.getPath(),"Error opening file"); }
	}
	
	public static void plotTDR() {

		// Initialize the window
		final Dialog<ButtonType> plotDialog = new Dialog<>();
			plotDialog.setTitle("Track Decay Rate");
			plotDialog.setResizable(true);
	
		ButtonType closeBtn = ButtonType.CLOSE;
		plotDialog.getDialogPane().getButtonTypes().add(closeBtn);
		Stage dialogStage = (Stage) plotDialog.getDialogPane().getScene().getWindow();
			plotDialog.getDialogPane().getScene().getStylesheets().add(((Object) TrainNoiseExpert.TNEcontroller).getClass().getResource("TNE.css").toExternalForm());
			dialogStage.getIcons().add(new Image(((Object) TrainNoiseExpert.app).getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
			plotDialog.initOwner(TrainNoiseExpert.mainStage);
			plotDialog.initModality(Modality.NONE);
			dialogStage.setMinHeight(600);
			dialogStage.setMinWidth(500);

		// Track decay rate box for refresh button and track selection
		HBox TDRHBox = new HBox();
			TDRHBox.setAlignment(Pos.CENTER_LEFT);
			Label trackLabel = new Label("Library track:"); trackLabel.setPrefWidth(80);
			ObservableList<FXMLDocumentController.libItemChoice> trackChoices = FXMLDocumentController.getGroupChoices("TRACKDATA");
			ComboBox<FXMLDocumentController.libItemChoice> trackBox = new ComboBox<FXMLDocumentController.libItemChoice>(trackChoices);
				// The library must hold at least one track, which starts selected.
				trackBox.setValue(trackChoices.get(0));
				trackBox.setPrefWidth(150);
			Button recalcTDR_btn = new Button("Refresh");
				recalcTDR_btn.setPrefWidth(80);
		TDRHBox.getChildren().addAll(trackLabel,trackBox,recalcTDR_btn);
		
		// Hbox with Y Label, and vbox for plots
		HBox TDRHBox2 = new HBox();
			
			Label yLabel = new Label("Track decay rate (dB/m)");
				yLabel.getTransforms().add(new Rotate(-90));
				yLabel.setAlignment(Pos.CENTER);
				yLabel.setPrefWidth(200); yLabel.setPrefHeight(20);
				
			Group yLabelGroup = new Group(yLabel);
		
			VBox plotsVBox = new VBox();
			plotsVBox.setSpacing(8);
			
				plotsVBox.setMinWidth(-1);
				plotsVBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
				plotsVBox.setFillWidth(true);
				plotsVBox.setAlignment(Pos.CENTER);
				VBox.setVgrow(plotsVBox,Priority.ALWAYS);
				
				GridPane plotVGridPane = new GridPane();
					plotVGridPane.setMinSize(-1,-1);
					plotVGridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					plotVGridPane.getColumnConstraints().add(new ColumnConstraints(10,-1, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true));
					plotVGridPane.getRowConstraints().add(new RowConstraints(-1, -1, -1, Priority.NEVER, VPos.CENTER, false));
					plotVGridPane.getRowConstraints().add(new RowConstraints(-1, -1, Double.MAX_VALUE, Priority.ALWAYS, VPos.CENTER, true));
					VBox.setVgrow(plotVGridPane,Priority.ALWAYS);
				
				GridPane plotLGridPane = new GridPane();
					plotLGridPane.setMinSize(-1,-1);
					plotLGridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					plotLGridPane.getColumnConstraints().add(new ColumnConstraints(10,-1, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true));
					plotLGridPane.getRowConstraints().add(new RowConstraints(-1, -1, -1, Priority.NEVER, VPos.CENTER, false));
					plotLGridPane.getRowConstraints().add(new RowConstraints(-1, -1, Double.MAX_VALUE, Priority.ALWAYS, VPos.CENTER, true));
		
					VBox.setVgrow(plotLGridPane,Priority.ALWAYS);
				
				Label vTitle = new Label("Vertical");
				Label lTitle = new Label("Lateral");
				
				StackPane plotvStack = new StackPane();
					plotvStack.setMinSize(-1,-1);
					plotvStack.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					plotvStack.setPrefSize(600,300);

				StackPane plotlStack = new StackPane();
					plotlStack.setPrefSize(600,300);
					plotlStack.setMinSize(-1,-1);
					plotlStack.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					
				plotVGridPane.add(vTitle,0,0);
				plotLGridPane.add(lTitle,0,0);
				plotVGridPane.add(plotvStack,0,1);
				plotLGridPane.add(plotlStack,0,1);
				
				GridPane.setHalignment(vTitle,HPos.CENTER);
				GridPane.setHalignment(lTitle,HPos.CENTER);
				GridPane.setVgrow(vTitle,Priority.NEVER);
				GridPane.setVgrow(lTitle,Priority.NEVER);
				
			Rectangle legcRect = new Rectangle(20,3,TNE_Color(0));
			Rectangle legfRect = new Rectangle(20,3,TNE_Color(1));
			Line legcLine = new Line(0,0,20,0);
			Line legfLine = new Line(0,0,20,0);
			Line legTSILine = new Line(0,0,20,0);
			legcLine.setStyle("-fx-stroke-width: 3; -fx-stroke:rgb(31 ,119,180);");
			legfLine.setStyle("-fx-stroke-width: 3; -fx-stroke:rgb(255,127, 14);");
			legTSILine.setStyle("-fx-stroke-width: 3; -fx-stroke:lightgray; -fx-stroke-dash-array: 2 12 12 2;");
			HBox legBox = new HBox(legcLine, new Label("Calculated  "), legfLine, new Label("TDR file"), legTSILine, new Label("TSI"));
				legBox.setSpacing(5);
				legBox.setAlignment(Pos.CENTER);
			plotsVBox.getChildren().addAll(legBox,plotVGridPane,new Separator(),plotLGridPane);

		TDRHBox2.getChildren().addAll(yLabelGroup,plotsVBox);
			TDRHBox2.setAlignment(Pos.CENTER);
			TDRHBox2.setFillHeight(true);
			TDRHBox2.setSpacing(10);
			TDRHBox2.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			TDRHBox2.setId("TDRplotstuff");
				HBox.setHgrow(yLabelGroup,Priority.NEVER);
				HBox.setHgrow(plotsVBox,Priority.ALWAYS);
				VBox.setVgrow(TDRHBox2,Priority.ALWAYS);
			
				VBox.setVgrow(TDRHBox,Priority.NEVER);
			
		VBox TDRVBox = new VBox(TDRHBox,new Separator(),TDRHBox2);
			TDRVBox.setPadding(new Insets(20));
			TDRVBox.setSpacing(20);
				TDRVBox.setMinSize(-1,-1);
				TDRVBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
				TDRVBox.setFillWidth(true);
		
		recalcTDR_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {

            	plotTDR_update(plotvStack,plotlStack,(FXMLDocumentController.libItemChoice) trackBox.getValue());
            }
        });
		
		trackBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
            	
            	plotTDR_update(plotvStack,plotlStack,(FXMLDocumentController.libItemChoice) trackBox.getValue());
            }
        });
		
		plotDialog.getDialogPane().setOnKeyPressed((KeyEvent keyEvent) -> closeOnEnterOrEscape(plotDialog, closeBtn, keyEvent));
		
		addChartContextMenus(null, plotsVBox, dialogStage);
		
		plotTDR_update(plotvStack,plotlStack,(FXMLDocumentController.libItemChoice) trackBox.getValue());
		
		plotDialog.getDialogPane().setContent(TDRVBox);
		plotDialog.show();
		
		// The warning is shown after the dialog opens, so it appears on top of the plot.
		if (TNE_Database.TNE_dbval_isPresent("SITUATIONS","TRACKSUPPORTTYPE", "Discrete")) {
			FXMLDocumentController.TNEalertClass.warning("Track decay rates in the following window are shown for continuous supports; discrete supports will be "
					+ "accommodated in a future release.\n\n"
					+ "For track decay rates for discrete supports, please see results from a rolling noise calculation."
					, "Track Decay Rate calculation");
		}
	}
	
	public static class inputData_plotDataPoint2 {
		private SimpleStringProperty  xVal;
		private SimpleStringProperty y1Val;
		private SimpleStringProperty y2Val;

		private inputData_plotDataPoint2 (String xVal, String y1Val, String y2Val) {
			this.xVal = new SimpleStringProperty (xVal);
			this.y1Val = new SimpleStringProperty (y1Val);
			this.y2Val = new SimpleStringProperty (y2Val);
		}

		public String getXVal() {return xVal.get();}
		public String getY1Val() {return y1Val.get();}
		public String getY2Val() {return y2Val.get();}

		public void setXVal (String xVal) {this.xVal.set(xVal);}
		public void setY1Val (String y1Val) {this.y1Val.set(y1Val);}
		public void setY2Val (String y2Val) {this.y2Val.set(y2Val);}
	}
	
	//plot TDR curves split panel
	public static void plotTDR_update(StackPane plotvStack, StackPane plotlStack, FXMLDocumentController.libItemChoice trackItem)	{
		TrainNoiseExpert.TNEcontroller.TNElog("Plotting TDR for '" + trackItem.name + "'");

		//clear current charts
		plotvStack.getChildren().clear();
		plotlStack.getChildren().clear();

		//calculate TDR
		String currentInputFile = "";
		try {
			//get track ID for calculating TDR
			int trackID = trackItem.dbID;

			//calculated TDR data
			JavaRodel TDRrodel = new JavaRodel(trackID);
			// Index 0 holds the vertical decay rate and index 1 the lateral one.
			TNE_Spectrum[] TDRSpec = TDRrodel.getTDR();

			//set up the series
			ObservableList<XYChart.Series> vData = FXCollections.observableArrayList();
			XYChart.Series TDRvSeries = new XYChart.Series();
			TDRvSeries.setData(TDRSpec[0].getSeriesData());
			TDRvSeries.setName("Calculated");
			ObservableList<XYChart.Series> lData = FXCollections.observableArrayList();
			XYChart.Series TDRlSeries = new XYChart.Series();
			TDRlSeries.setData(TDRSpec[1].getSeriesData());
			TDRlSeries.setName("Calculated");
			//file TDR data if available
			String TDRfileloc = TrainNoiseExpert.TNEcontroller.getdbValue_string("TRACKDATA","ID",String.valueOf(trackID),"DECAYFILE");
			FXMLDocumentController.defFilePath TDRpath = new FXMLDocumentController.defFilePath(TDRfileloc);
			currentInputFile = "Track: " + trackItem.name + "(Track decay rate file)";
			XYChart.Series filevSeries = new XYChart.Series();
			filevSeries.setName("From file");
			XYChart.Series filelSeries = new XYChart.Series();
			filelSeries.setName("From file");
			// When the track has no decay file, the "From file" series stay empty.
			if (TDRpath.fileExists) {
				TNE_Spectrum TDRfvSpec = TNE_Spectrum.fromFile(TDRpath.getFile(),0);
				TNE_Spectrum TDRflSpec = TNE_Spectrum.fromFile(TDRpath.getFile(),1);
				filevSeries.setData(TDRfvSpec.getSeriesData());
				filelSeries.setData(TDRflSpec.getSeriesData());
			}
			//TSI series
			XYChart.Series TSIvSeries = new XYChart.Series("TSI",TNE_Spectrum.getTSI("TDRV").getSeriesData());
			XYChart.Series TSIlSeries = new XYChart.Series("TSI",TNE_Spectrum.getTSI("TDRL").getSeriesData());

			//add the series to the chart data
			vData.addAll(TDRvSeries,filevSeries,TSIvSeries);
			lData.addAll(TDRlSeries,filelSeries,TSIlSeries);

			//create the charts
			//-standard charts used for display and interactivity
			//axes
			TNE_Axis TDRvYaxis2 = new TNE_Axis("Y"); TDRvYaxis2.create(new LogarithmicAxis_outline(0.1, 50, "dB"),false);
			TNE_Axis TDRlYaxis2 = new TNE_Axis("Y"); TDRlYaxis2.create(new LogarithmicAxis_outline(0.1, 50, "dB"),false);
			LogarithmicAxis TDRvXaxis2 = new LogarithmicAxis_outline(50, 10000);
			LogarithmicAxis TDRlXaxis2 = new LogarithmicAxis_outline(50, 10000);
			TDRvXaxis2.setLabel("Frequency (Hz)");
			TDRlXaxis2.setLabel("Frequency (Hz)");
			TDRvXaxis2.getStyleClass().add("noAxis");
			TDRlXaxis2.getStyleClass().add("noAxis");
			//-axes with octave labels and no other data
			LogarithmicAxis TDRvXaxis2_o = new LogarithmicAxis_Octaves(50, 10000);
			LogarithmicAxis TDRlXaxis2_o = new LogarithmicAxis_Octaves(50, 10000);
			LineChart<Number, Number> TDRvFreqLabelsChart = new LineChart<Number, Number>(TDRvXaxis2_o, TDRvYaxis2.axis);
			LineChart<Number, Number> TDRlFreqLabelsChart = new LineChart<Number, Number>(TDRlXaxis2_o, TDRlYaxis2.axis);
			TDRvXaxis2_o.setLabel("Frequency (Hz)");
			TDRlXaxis2_o.setLabel("Frequency (Hz)");
			//-set axis styles etc...
			TDRvFreqLabelsChart.setAnimated(false);
			TDRlFreqLabelsChart.setAnimated(false);
			TDRvFreqLabelsChart.setLegendVisible(false);
			TDRlFreqLabelsChart.setLegendVisible(false);
			TDRvFreqLabelsChart.getStyleClass().add("freqLabelsChart");
			TDRlFreqLabelsChart.getStyleClass().add("freqLabelsChart");
			TDRvFreqLabelsChart.setMouseTransparent(true);
			TDRlFreqLabelsChart.setMouseTransparent(true);
			//-line charts
			LineChart myvChart = new LineChart(TDRvXaxis2, TDRvYaxis2.axis, vData);
			LineChart mylChart = new LineChart(TDRlXaxis2, TDRlYaxis2.axis, lData);
			myvChart.setLegendVisible(false);
			mylChart.setLegendVisible(false);
			myvChart.setCreateSymbols (false);
			mylChart.setCreateSymbols (false);
			myvChart.setAnimated(false);
			mylChart.setAnimated(false);
			myvChart.getStyleClass().add("freqChart");
			mylChart.getStyleClass().add("freqChart");

			//style the series
			TSIvSeries.getNode().setStyle("-fx-stroke: lightgray; -fx-stroke-dash-array: 2 12 12 2;");
			TSIlSeries.getNode().setStyle("-fx-stroke: lightgray; -fx-stroke-dash-array: 2 12 12 2;");
			// TSI is drawn behind the other curves.
			TSIvSeries.getNode().toBack();
			TSIlSeries.getNode().toBack();

			//add chart to plot stack
			plotvStack.getChildren().addAll(TDRvFreqLabelsChart,myvChart);
			plotlStack.getChildren().addAll(TDRlFreqLabelsChart,mylChart);
			myvChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			mylChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			TDRvFreqLabelsChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			TDRlFreqLabelsChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			plotvStack.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			plotlStack.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			// Runs after the charts are built, so a missing decay file produces a warning without
			// blocking the calculated curves.
			TDRpath.getandcheckLongpath();   //check if track decay rate file exists in the expected location
		}	
		catch (TrainNoiseExpert.TNEexception err) {
			FXMLDocumentController.TNEprint(err.getMessage());
			// The first word of the message is treated as an error code. "MISSINGFILE" is followed
			// by the file path.
			switch (err.getMessage().replaceAll(" .*","")) {
				case "MISSINGFILE":				String missingFileString = err.getMessage().replaceAll("MISSINGFILE ",""); 
												TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing input file for [" + currentInputFile + "].\nTDR file data will not be plotted.\n\n"
															+ "File: " + missingFileString,"TDR calculation warning");
												FXMLDocumentController.TNEalertClass.warning(TrainNoiseExpert.TNEerr_current.errMsg, TrainNoiseExpert.TNEerr_current.errHead);
								break;
				
				default:						TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The TDR calculation encountered a problem while processing the files.","TDR calculation error");
								break;
			}
		}
		
		catch (Exception err) {
			FXMLDocumentController.TNEprint(err.getMessage());
			TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The TDR calculation encountered a problem while processing the files.","TDR calculation error");
		}
		
	}
	
	
	//plot generated spectrum curves
	//source and corrected data series, as a plot and a table
	public static void plotSpectrum(TNE_Spectrum srcSpec, TNE_Spectrum corSpec)	{
		String plotDescription = "Sound power spectrum";
		String xTitle = "Frequency (Hz)";
		String yTitle = "Sound power level (dB re 10" + FXMLDocumentController.superscript("-12") + "W)";
		
		//set up dialog
		Dialog<String> plotDialog = new Dialog<>();
		plotDialog.setTitle(plotDescription);
		plotDialog.setResizable(true);
		ButtonType closeBtn = ButtonType.CLOSE;
		plotDialog.getDialogPane().getButtonTypes().add(closeBtn);
		//add the application icon
		Stage dialogStage = (Stage) plotDialog.getDialogPane().getScene().getWindow();
		dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/"+ "TrainNoise_4_square.png")));
		
		//create a tabbed pane for the plot and data
		Tab plotTab = new Tab("Plot");
		Tab tableTab = new Tab("Table");
		TabPane plotTabPane = new TabPane(plotTab,tableTab);
		plotTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

		//define a data series for the source spectrum
		ObservableList<XYChart.Series> myData = FXCollections.observableArrayList();
		XYChart.Series srcSeries = new XYChart.Series();
		srcSeries.setData(srcSpec.getSeriesData());
		String srcTitle = "Source values (" + String.format(Locale.UK,"%1$.1f",srcSpec.Awt()) + " dBA)";
		srcSeries.setName(srcTitle);
		
		//define a data series for the corrected spectrum
		XYChart.Series corSeries = new XYChart.Series();
		corSeries.setData(corSpec.getSeriesData());
		String corTitle = "Corrected values (" + String.format(Locale.UK,"%1$.1f",corSpec.Awt()) + " dBA)";
		corSeries.setName(corTitle);
		
		//add the series to the chart data
		myData.addAll(srcSeries,corSeries);
		
		// The x axis is rounded out to whole decades around 20 Hz–20 kHz, which gives 10 Hz to 100
		// kHz.
		LogarithmicAxis myXaxis = new LogarithmicAxis_outline(Math.pow(10,Math.floor(Math.log10(20))),Math.pow(10,Math.ceil(Math.log10(20000))));
		myXaxis.setLabel(xTitle);
		//custom y axis with min and max series values
		double minY = (srcSpec.getMin() < corSpec.getMin())? srcSpec.getMin() : corSpec.getMin();
		double maxY = (srcSpec.getMax() > corSpec.getMax())? srcSpec.getMax() : corSpec.getMax();
		TNE_Axis myYaxis = new TNE_Axis("Y");
		
		myYaxis.axis = new NumberAxis();
		myYaxis.axis.setAutoRanging(false);
		myYaxis.axis.setLabel(yTitle);
		myYaxis.dataBounds = new TNE_seriesBounds(minY,maxY,minY,maxY);
		myYaxis.autoScale();
		
		//set up the charts
		LineChart myChart = new LineChart(myXaxis, myYaxis.axis, myData);
		myChart.setLegendVisible(true);
		plotTab.setContent(myChart);
		
		//define data for a table of values
		ObservableList<inputData_plotDataPoint2> tableData = FXCollections.observableArrayList();
			// Points are paired by index, so both spectra must have the same number of points.
			for (int i = 0; i < srcSeries.getData().size();i++) {
				//get the two data points
				XYChart.Data mySrcPoint = (XYChart.Data) srcSeries.getData().get(i);
				XYChart.Data myCorPoint = (XYChart.Data) corSeries.getData().get(i);
				double myX = (double) mySrcPoint.getXValue();
				double myY1 = (double) mySrcPoint.getYValue();
				double myY2 = (double) myCorPoint.getYValue();
				//store or calculate display values
				tableData.add(new inputData_plotDataPoint2(String.format(Locale.UK,"%1$.1f",myX).replaceAll("\\.0",""), String.format(Locale.UK,"%1$.1f",myY1), String.format(Locale.UK,"%1$.1f",myY2)));
			}
		TableView myTable = new TableView();
		TableColumn xCol = new TableColumn(xTitle);
		    xCol.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint2, String>("xVal"));
		TableColumn y1Col = new TableColumn(srcTitle);
		    y1Col.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint2, String>("y1Val"));
		TableColumn y2Col = new TableColumn(corTitle);
		    y2Col.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint2, String>("y2Val"));
		myTable.getColumns().addAll(xCol,y1Col,y2Col);
		myTable.setItems(tableData);
		tableTab.setContent(myTable);
		plotDialog.getDialogPane().setContent(plotTabPane);
		
		//show the dialog
		plotDialog.showAndWait();
			
	}
	
	
	//add chart context menus to charts - image copy and save, plus data copy and save
	private static void addChartContextMenus (XYChart myChart, Node imagecopysaveNode)	{
		// Menus are shown against the main window unless a stage is given.
		addChartContextMenus(myChart, imagecopysaveNode, TrainNoiseExpert.mainStage);
	}
	private static void addChartContextMenus (XYChart myChart, Node imagecopysaveNode, Stage showStage)	{
		//context menu for line charts
		ContextMenu chartContextMenu = new ContextMenu();
		MenuItem chartContextMenu_copyimage = new MenuItem("Copy as image");
			chartContextMenu_copyimage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_copy_event(imagecopysaveNode, true));
		MenuItem chartContextMenu_saveimage = new MenuItem("Save as image...");
			chartContextMenu_saveimage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_save_event(imagecopysaveNode, true));
		chartContextMenu.getItems().addAll(chartContextMenu_copyimage, chartContextMenu_saveimage);
		if (myChart != null) {
			SeparatorMenuItem chartContextMenu_sep1 = new SeparatorMenuItem();
			MenuItem chartContextMenu_saveData = new MenuItem("Save data...");
				chartContextMenu_saveData.setOnAction(new EventHandler<ActionEvent>() {
			        public void handle(ActionEvent e) {
			        	//save chart data to file
			        	exportChart_saveData(myChart);
			        }
				});
			MenuItem chartContextMenu_copyData = new MenuItem("Copy data to clipboard");
				chartContextMenu_copyData.setOnAction(new EventHandler<ActionEvent>() {
			        public void handle(ActionEvent e) {
			        	//copy chart data to clipboard
			        	exportChart_copyData(myChart);
			        }
				});
			chartContextMenu.getItems().addAll(chartContextMenu_sep1, chartContextMenu_copyData, chartContextMenu_saveData);
			
			//add custom css class to chart splitpane while the context menu is displayed
			chartContextMenu.setOnShown(new EventHandler<WindowEvent>() {
				public void handle(WindowEvent e) {
					TrainNoiseExpert.TNEcontroller.TNE_contChartSplitPane.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");
				}
			});
			chartContextMenu.setOnHidden(new EventHandler<WindowEvent>() {
				public void handle(WindowEvent e) {
					TrainNoiseExpert.TNEcontroller.TNE_contChartSplitPane.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");
				}
			});
			
			//on secondary click - show chart data context menu 
			myChart.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public  void handle(MouseEvent event) {
			        if (MouseButton.SECONDARY.equals(event.getButton())) {
			            chartContextMenu.show( showStage, event.getScreenX(), event.getScreenY() );
			            event.consume();
			        }
				}
			});
		} else {
			// With no chart only the image items exist, and they open on the node's context-menu
			// request.
			imagecopysaveNode.setOnContextMenuRequested(e -> chartContextMenu.show(showStage, e.getScreenX(), e.getScreenY()));
		}
	}
    
    private static Menu chartContextMenu_trainimage;
    
    /**
     * Gives a results chart its right-click menu. Any other click clears the selections on every
     * chart.
     */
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
                // Any click other than the right button clears selections, inspectors and level
                // readouts on every chart.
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
    
    /**
     * Toggles "hiddenPoint" on every marker in the chosen tab's pane, and on the matching legend
     * markers.
     */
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
        
        /**
         * Sets up a results legend: its context menu, its text options and its cell factory.
         */
        private static void initialiseLegend(final ListView<TNE_LegendListItem> myLegend, String cat1, String cat2, String cat3, String cat4, final String resultType)
        {
            myLegend.getItems().clear();
            
            final ContextMenu legendContextMenu = new ContextMenu();
            final CheckMenuItem legendContextMenu_maintainColours = new CheckMenuItem("Maintain colours");
            legendContextMenu_maintainColours.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    // Every legend option change triggers a full replot, so new names and colours
                    // apply to all series.
                    TNElegend_maintainColours = legendContextMenu_maintainColours.isSelected();
                    TNE_Graph.refreshResults();
                }
            }); 
            MenuItem legendContextMenu_showhidePoints = new MenuItem("Show/hide line markers");
            legendContextMenu_showhidePoints.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    showhideDatapoints(myLegend, resultType);
                }
            });
            Menu legendContextMenu_textOptions = new Menu("Text display");
            final CheckMenuItem legendContextMenu_disp1 = new CheckMenuItem(cat1);
            final CheckMenuItem legendContextMenu_disp2 = new CheckMenuItem(cat2);
            final CheckMenuItem legendContextMenu_disp3 = new CheckMenuItem(cat3);
            final CheckMenuItem legendContextMenu_disp4 = new CheckMenuItem(cat4);            
            switch (resultType)
            {
                case "TDR":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_TDR[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_TDR[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });                    
                    legendContextMenu_disp1.setSelected(TNElegend_text_TDR[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_TDR[1]);
                    break;
                case "rollingpower":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rollingpower[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rollingpower[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });                    
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rollingpower[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });                    
                    legendContextMenu_disp1.setSelected(TNElegend_text_rollingpower[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_rollingpower[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_rollingpower[2]);
                    break;                
                case "rolling":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp4.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_rolling[3] = legendContextMenu_disp4.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp1.setSelected(TNElegend_text_rolling[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_rolling[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_rolling[2]);
                    legendContextMenu_disp4.setSelected(TNElegend_text_rolling[3]);
                    break;
                case "mob":
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp4.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_mob[3] = legendContextMenu_disp4.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp1.setSelected(TNElegend_text_mob[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_mob[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_mob[2]);
                    legendContextMenu_disp4.setSelected(TNElegend_text_mob[3]);
                    break;                    
                default: // extnoise
                    legendContextMenu_disp1.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[0] = legendContextMenu_disp1.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp2.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[1] = legendContextMenu_disp2.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp3.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[2] = legendContextMenu_disp3.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp4.setOnAction(new EventHandler<ActionEvent>()
                    {
                        @Override
                        public void handle(ActionEvent e)
                        {
                            TNElegend_text_extnoise[3] = legendContextMenu_disp4.isSelected();
                            TNE_Graph.refreshResults();
                        }
                    });
                    legendContextMenu_disp1.setSelected(TNElegend_text_extnoise[0]);
                    legendContextMenu_disp2.setSelected(TNElegend_text_extnoise[1]);
                    legendContextMenu_disp3.setSelected(TNElegend_text_extnoise[2]);
                    legendContextMenu_disp4.setSelected(TNElegend_text_extnoise[3]);
                    break;
            }
            legendContextMenu_maintainColours.setSelected(TNElegend_maintainColours);
            
            // A null category leaves its menu item out.
            if (cat1 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp1);
            if (cat2 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp2);
            if (cat3 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp3);
            if (cat4 != null)
                legendContextMenu_textOptions.getItems().add(legendContextMenu_disp4);
          
            legendContextMenu.getItems().addAll(legendContextMenu_maintainColours, legendContextMenu_showhidePoints, legendContextMenu_textOptions);

            myLegend.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    if (MouseButton.SECONDARY.equals(event.getButton()))
                        legendContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
            });
            
            myLegend.setCellFactory(new Callback<ListView<TNE_LegendListItem>, ListCell<TNE_LegendListItem>>()
            {   @Override public ListCell<TNE_LegendListItem> call(ListView<TNE_LegendListItem> listView){return new TNE_LegendListCell();} });
            myLegend.getStyleClass().add("TNE_chartLegend_list");
        }
    
    // Functions
        // Scale y-axis to a sensible maximum (nearest 10, with minor offset so peak doesn't touch axis)
        public static void scaleYaxis(final ValueAxis<Number> myAxis, TNE_seriesBounds myBounds)
        {
            // A fixed 70 dB view ending at the rounded data maximum. Example: a maximum of 83 dB
            // gives 20–90.
            scaleYaxis(myAxis, 70.0, myBounds.maxVal_Y.doubleValue());
        }
        
        /**
         * Rounds dataMax + 7 to the nearest 10 and shows viewRange below it.
         */
        public static void scaleYaxis(final ValueAxis<Number> myAxis, double viewRange, double dataMax)
        {
            //Create a new Double
            Double nearestNumber = 10.0;

            //Turn off auto ranging
            myAxis.setAutoRanging(false);
            
            //Set max and min
            Double roundedMax = nearestNumber*Math.round((dataMax+7.0d)/nearestNumber);
            myAxis.setUpperBound(roundedMax);
            myAxis.setLowerBound(roundedMax-viewRange);
        }
    
        // Function to play WAV file through computer speakers
        public static void playWAV(File wavFile)
        {
            String fileURL = null;
            
            URI myURI = null;
            URL myURL = null;
            
            try
            {
                myURI = wavFile.toURI();
                myURL = myURI.toURL();
                fileURL = myURL.toString();                  
            }
            catch (Exception e1) {}

            // Any sound already playing is stopped before the new file starts.
            if (TrainNoiseExpert.TNEcontroller.TNE_mediaplayer != null)
                TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.stop();    
            Media media = new Media(fileURL);
            TrainNoiseExpert.TNEcontroller.TNE_mediaplayer = new MediaPlayer(media);
            TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.setAutoPlay(true);
            TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.setOnEndOfMedia(new Runnable() {
                        // The player is released when playback ends.
                        @Override public void run(){ TrainNoiseExpert.TNEcontroller.TNE_mediaplayer.dispose(); };
                    });
        }
        
    // Source Treeview
        public static void initialiseSourceTreeView(final TreeView<TNE_CheckBoxTreeItem> myTreeView, final AnchorPane myAnchorPane, String rootName, final String selectionHandle)
        {  
            // Fills the pane with the tree and gives it the select all/none menu for its key.
            myAnchorPane.getChildren().add(myTreeView);
            AnchorPane.setTopAnchor(myTreeView,0.0);
            AnchorPane.setRightAnchor(myTreeView,0.0);
            AnchorPane.setBottomAnchor(myTreeView,0.0);
            AnchorPane.setLeftAnchor(myTreeView,0.0);
            
            myTreeView.setRoot(new TreeItem(rootName));
            myTreeView.setShowRoot(false);

            myTreeView.setCellFactory(new Callback<TreeView<TNE_CheckBoxTreeItem>, TreeCell<TNE_CheckBoxTreeItem>>() {
                @Override
                public TreeCell<TNE_CheckBoxTreeItem> call(TreeView<TNE_CheckBoxTreeItem> treeView)
                {
                    return new TNE_CheckBoxTreeCell(selectionHandle);
                }
            });
            
            ContextMenu sourceContextMenu = new ContextMenu();
               
            MenuItem sourceContextMenu_selectAll = new MenuItem("Select all");
            sourceContextMenu_selectAll.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    // Selecting all or none turns favourites off, so the next plot uses the
                    // default receiver rules.
                    TNE_Graph.setPlotSelection(myTreeView, selectionHandle+"_all");
                    FavRecs.use = false;
                    myTreeView.refresh();
                }
            }); 
            MenuItem sourceContextMenu_selectNone = new MenuItem("Select none");
            sourceContextMenu_selectNone.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {
                    TNE_Graph.setPlotSelection(myTreeView, selectionHandle+"_none");
                    FavRecs.use = false;
                    myTreeView.refresh();
                }
            });
          
            sourceContextMenu.getItems().addAll(sourceContextMenu_selectAll, sourceContextMenu_selectNone);

            myTreeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    if (MouseButton.SECONDARY.equals(event.getButton()))
                        sourceContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
            });
        }

        // select all / none (handle+"_all"/"_none") or the favourite receivers ("Favourites") in a check box tree
        public static void setPlotSelection(TreeView<TNE_CheckBoxTreeItem> myTreeView, String plotSelection)
        {
            // Breadth-first walk. The list grows while it is scanned, and the index loop picks up
            // the added children.
            ArrayList<TreeItem<TNE_CheckBoxTreeItem>> treeItems = new ArrayList<>(myTreeView.getRoot().getChildren());
            for (int i = 0; i < treeItems.size(); i++) {
                TreeItem<TNE_CheckBoxTreeItem> myItem = treeItems.get(i);
                treeItems.addAll(myItem.getChildren());
                // favourites apply to the receivers (leaves) only, so their situations stay selected
                if (myItem.getValue() != null && (myItem.isLeaf() || !plotSelection.equals("Favourites")))
                    myItem.getValue().setCheckSelection(plotSelection);
            }
        }

    // Other
        // Function to display any number to the desired number of significant digits
        public static String signifDigits(double x, int n)
        {    
            // n only caps the number of decimals, not the integer digits. Example: (31.5, 3) gives
            // "31.5", (0.0123, 3) gives "0.0123", and (1234.5, 3) gives "1235". x must be positive
            // for log10 to be finite. String.format here uses the default locale, unlike the
            // Locale.UK formats elsewhere.
            int order = 1 + (int) Math.floor(Math.log10(x));
            int dp = n - order;
            if (dp < 0)
                dp = 0;
            return String.format("%." + dp + "f", x);
        }  

        // Close plot editing window if user hits <Return> or <Escape>
        private static void closeOnEnterOrEscape(final Dialog plotDialog, final ButtonType closeBtn, KeyEvent event)
        {
            // Enter or Escape closes the dialog.
            if ((event.getCode() == KeyCode.ENTER) || (event.getCode() == KeyCode.ESCAPE))
                plotDialog.setResult(closeBtn);
        }
    /**
     * Holds one chart axis and its data bounds, with auto or manual limits and a right-click menu.
     */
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
            // Unset manual limits start from the axis's current bounds.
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
            // Only Apply changes the limits.
            Boolean applyManualBounds = result.get()==ButtonType.APPLY;
            if(applyManualBounds) {
                try {
                    Double myMin = Double.valueOf(minTextField.getText());
                    Double myMax = Double.valueOf(maxTextField.getText());
                    // The minimum must be strictly below the maximum.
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
                    // Turning auto range off freezes the current bounds as manual limits. Turning
                    // it on rescales to the data.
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
            // X axes round to whole units; Y axes go through the log or dB rules below.
            if(this.orientation.equals("X")) { maxData = dataBounds.maxVal_X; minData = dataBounds.minVal_X; } 
            else { maxData = dataBounds.maxVal_Y; minData = dataBounds.minVal_Y; }
            if(maxData!=null) {
                autoVal = true;
                if(this.orientation.equals("X")) {
                    Double roundedMax = Math.ceil(maxData);
                    Double roundedMin = Math.floor(minData);
                    scale(roundedMin,roundedMax);
                    // Manual limits are seeded only when unset, so the first autoscale becomes the
                    // starting point for "Define limits…". Later autoscales leave a user's manual
                    // values alone.
                    if(lowerBound==null) lowerBound=roundedMin;
                    if(upperBound==null) upperBound=roundedMax;
                } else {
                    if(this.axisType.equals("log")) {
                        // round bounds out to whole decades
                        Double roundedMax, roundedMin;
                        // Rounds out to whole decades. Example: data from 0.003 to 0.04 gives axis
                        // limits 0.001 and 0.1.
                        roundedMax = Math.pow(10, Math.ceil(Math.log10(maxData)));
                        roundedMin = Math.pow(10, Math.floor(Math.log10(minData)));
                        scale(roundedMin, roundedMax);
                        if(lowerBound==null) lowerBound = roundedMin;
                        if(upperBound==null) upperBound = roundedMax;
                    } else {
                        // snap to nearest N
                        Double nearestNumber = 10D;
                        // Pads the data by 7 dB, rounds both ends to the nearest 10, and never
                        // shows less than 40 dB. Example: max 83, min 55 gives 90 and 50, a range
                        // of 40, so 50–90. Example: max 83, min 70 gives 90 and 60, a range of 30,
                        // widened to 40, so 50–90 again.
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
            // The callback runs even when there is no data, so listeners such as the train image
            // always refresh.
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
            // Auto-ranging is off: this class sets all bounds itself.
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
    
    /**
     * The running minimum and maximum of X and Y over the plotted series.
     */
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
        /**
         * Each bound takes the first value it sees, then widens. Null arguments are ignored.
         */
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
                // Category (String) x values, as in bar charts, update only the Y bounds. Values
                // must be Double or the cast throws.
                if(eachDataPoint.getXValue() instanceof String) update(null,((Double)eachDataPoint.getYValue()).doubleValue());
                else update(((Double)eachDataPoint.getXValue()).doubleValue(),((Double)eachDataPoint.getYValue()).doubleValue());
            }
        }
    }
    
    /**
     * One plotted series, with its colours, its chart and legend, and the levels shown when it is
     * selected.
     */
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
            // A random 8-character ID.
            this.seriesID = FXMLDocumentController.randomID(8);
            // Three cycles of different length. The line colour uses the first 10 palette entries,
            // the marker outline the first 9, and the marker fill changes only every 90 series.
            // Series 9 therefore has line index 9 but outline index 0, and from there the two
            // drift apart.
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
    
    /**
     * A legend row with a line-and-marker swatch. Clicking it selects the series pair and shows
     * its levels.
     */
    public static class TNE_LegendListCell extends ListCell<TNE_LegendListItem> {
        @Override
        protected void updateItem(TNE_LegendListItem item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                setText(getString());
                // The legend swatch and level readouts come from series[0], the lower-chart
                // series.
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
            // getRange() is called for its side effect on the axis state; its value is not used.
            getRange();
            List<Number> minorTickMarksPositions = new ArrayList<>();
            Number upperBound = 10000;
            double logUpperBound = Math.log10(upperBound.doubleValue());
            int minorTickMarkCount = 1;
            // Minor ticks are fixed and do not follow the axis range: j·10^i for i = -1…4 and j =
            // 0…9, so values from 0 up to 90000. A range outside that has no minor ticks.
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
                // dB axes always start their major ticks at 10^0, whatever the lower bound is.
                // Other types start at the decade of the lower bound. Example: the 0.1–50 dB TDR
                // axis gets ticks at 1 and 10 only, because 10^2 is above 50.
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
                // The cast truncates toward zero. Exact decades give clean labels, e.g. 0.001
                // gives "10⁻³".
                int logValue = (int) Math.log10(value.doubleValue());
                return "10" + FXMLDocumentController.superscript(Integer.toString(logValue));
            } else {
                // The default-locale number format is used for the tick labels.
                NumberFormat formatter = NumberFormat.getInstance();
                formatter.setMaximumIntegerDigits(6);
                formatter.setMinimumIntegerDigits(1);
                return formatter.format(value);
            }
        }
    }
    static ToggleGroup contChartSitRadios = new ToggleGroup();
    static ToggleGroup contChartRecRadios = new ToggleGroup();
    
    
    /**
     * A tree cell with a check box. Receiver cells also get a favourites menu and auralisation
     * buttons.
     */
    public static class TNE_CheckBoxTreeCell extends TreeCell<TNE_CheckBoxTreeItem> {
        String selectionHandle = null;

        public TNE_CheckBoxTreeCell() {
            getStyleClass().add("TNE_CheckBoxTreeCell");
        }
        
        public TNE_CheckBoxTreeCell(String selectionHandle) {
            getStyleClass().add("TNE_CheckBoxTreeCell");
            this.selectionHandle = selectionHandle;
        }

        public String getString() {
            return getItem() == null ? "" : getItem().toString();
        }

        @Override
        public void updateItem(TNE_CheckBoxTreeItem item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so the old item's style binding is removed before rebinding.
            styleProperty().unbind();
            if(!empty && (item != null)) {
                CheckBox myCheckBox = new CheckBox();
                myCheckBox.setSelected(item.getSelected());
                
                this.styleProperty().bind((ObservableValue) item.cellStyle);
                
                boolean hasAuralisation = false;
                File wavFile = null;
                if(item.recFolderName!=null){
                    // The auralisation file is looked for under
                    // ExtNoise/<situation>/Auralisation/<receiver>.wav of the last plotted result.
                    wavFile=new File(TrainNoiseExpert.TNE_projectPath+"/Results/"+lastResultFolderName+"/ExtNoise/"+item.recFolderName[0]+"/Auralisation/"+item.recFolderName[1]+".wav");
                    hasAuralisation = wavFile.exists();
                    TreeView<TNE_CheckBoxTreeItem> myTreeView = super.getTreeView();
                    
                    final ContextMenu receiverContextMenu = new ContextMenu();
                    MenuItem receiverContextMenu_selectAll = new MenuItem("Select all");
                    receiverContextMenu_selectAll.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            setPlotSelection(myTreeView, selectionHandle+"_all");
                            myTreeView.refresh();
                        }
                    });
                    MenuItem receiverContextMenu_selectNone = new MenuItem("Select none");
                    receiverContextMenu_selectNone.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            setPlotSelection(myTreeView, selectionHandle+"_none");
                            myTreeView.refresh();
                        }
                    });
                    MenuItem receiverContextMenu_addFav = new MenuItem("Add to favourites", new FXMLDocumentController.menuIcon("\uf067"));
                    receiverContextMenu_addFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.add(item.label);
                        }
                    });
                    MenuItem receiverContextMenu_removeFav = new MenuItem("Remove from favourites", new FXMLDocumentController.menuIcon("\uf068"));
                    receiverContextMenu_removeFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.remove(item.label);
                        }
                    });
                    MenuItem receiverContextMenu_clearFav = new MenuItem("Clear favourites", new FXMLDocumentController.menuIcon("\uf00d"));
                    receiverContextMenu_clearFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.clear();
                        }
                    });
                    // The clear and select favourites items are enabled only when favourites
                    // exist.
                    receiverContextMenu_clearFav.disableProperty().bind((ObservableValue) FavRecs.size.isEqualTo(0));
                    MenuItem receiverContextMenu_selectFav = new MenuItem("Select all favourites", new FXMLDocumentController.menuIcon("\uf004"));
                    receiverContextMenu_selectFav.setOnAction(new EventHandler<ActionEvent>() {
                        public void handle(ActionEvent e) {
                            FavRecs.select(myTreeView);
                        }
                    });
                    receiverContextMenu_selectFav.disableProperty().bind((ObservableValue) FavRecs.size.isEqualTo(0));

                    // Add and remove are enabled by whether this label is already a favourite.
                    BooleanBinding bb_match = Bindings.createBooleanBinding(()
                            -> FavRecs.ReceiverList.contains(item.label),
                            FavRecs.ReceiverList);
                    BooleanBinding bb_nomatch = Bindings.createBooleanBinding(()
                            -> !FavRecs.ReceiverList.contains(item.label),
                            FavRecs.ReceiverList);
                    
                    receiverContextMenu_removeFav.disableProperty().bind((ObservableValue) bb_nomatch);
                    receiverContextMenu_addFav.disableProperty().bind((ObservableValue) bb_match);
                    receiverContextMenu.getItems().addAll(receiverContextMenu_selectAll,
                            receiverContextMenu_selectNone, new SeparatorMenuItem(),
                            receiverContextMenu_addFav,receiverContextMenu_removeFav,
                            receiverContextMenu_clearFav,receiverContextMenu_selectFav
                    );
                    

                    this.setOnMouseClicked(new EventHandler<MouseEvent>() {
                        @Override
                        public void handle(MouseEvent event) {
                            if (MouseButton.SECONDARY.equals(event.getButton())) {
                                receiverContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                                event.consume();
                            }
                        }
                    });
                }
                if(!hasAuralisation){
                    setText(getString());
                    setGraphic(myCheckBox);
                }
                else{
                    Label myFieldT = new Label();
                    myFieldT.setText(getString());
                    Button myFieldP = new Button("", new FXMLDocumentController.menuIcon("\uf04b",12));
                    Button myFieldS = new Button("", new FXMLDocumentController.menuIcon("\uf15b",12));
                    
                    myFieldP.setPadding(new Insets(0));
                    myFieldS.setPadding(new Insets(0));
                    myFieldP.setPrefWidth(22);
                    myFieldP.setMaxWidth(22);
                    myFieldP.setMinWidth(22);
                    myFieldS.setPrefWidth(22);
                    myFieldS.setMaxWidth(22);
                    myFieldS.setMinWidth(22);
                    myFieldP.setPrefHeight(18);
                    myFieldP.setMaxHeight(18);
                    myFieldP.setMinHeight(18);
                    myFieldS.setPrefHeight(18);
                    myFieldS.setMaxHeight(18);
                    myFieldS.setMinHeight(18);
                    myFieldT.setPrefWidth(85);
                    myFieldT.setMaxWidth(85);
                    myFieldT.setMinWidth(85);
                    HBox myFieldH = new HBox();
                    myFieldH.getChildren().addAll(myCheckBox,myFieldT,myFieldS,myFieldP);
                    myFieldH.setSpacing(2.0);
                    setGraphic(myFieldH);
                    
                    Tooltip myTooltipP = new Tooltip("Play auralisation");
                    myFieldP.setTooltip(myTooltipP);
                    Tooltip myTooltipS = new Tooltip("Go to auralisation file");
                    myFieldS.setTooltip(myTooltipS);
                    final File auralFile = wavFile;
                    
                    myFieldP.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {
                            playWAV(auralFile);
                        }
                    });
                    myFieldS.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {
                            try {
                                // The file is opened in Windows Explorer.
                                Runtime.getRuntime().exec("explorer.exe /select,"+auralFile.getPath());
                            } catch (IOException ei) {
                                FXMLDocumentController.TNEprint("Problem opening file", "red");
                            }
                        }
                    });
                }

                // The check box writes straight into the item. The chart changes only on the next
                // replot.
                myCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
                        item.setSelected(newValue);
                    }
                });

            } else {
                setGraphic(null);
                setText(null);
            }
        }
    }
    /**
     * A tree cell with a radio button that replots the contributions when chosen.
     */
    public static class TNE_RadioTreeCell extends TreeCell<TNE_RadioTreeItem> {
    public String getString() {
        return getItem() == null ? "" : getItem().toString();
    }

    @Override
    public void updateItem(TNE_RadioTreeItem item, boolean empty) {
        super.updateItem(item, empty);
        if(!empty && (item != null)) {
            setText(getString());
            RadioButton myRadioButton = new RadioButton();
            myRadioButton.setSelected(item.getSelected());
            // Situation items have no receiver ID and go in the situation radio group.
            if(item.radioButtonRecID==null){
                myRadioButton.setToggleGroup(contChartSitRadios);
            }
            else{
                myRadioButton.setToggleGroup(contChartRecRadios);
            }
            setGraphic(myRadioButton);
            myRadioButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){
                    // The other items at the top level of this tree are cleared, then the
                    // contributions are replotted for this choice.
                    if(newValue){
                        item.setSelected(true);
                        for(TreeItem<TNE_RadioTreeItem> eachItem : TNE_RadioTreeCell.this.getTreeView().getRoot().getChildren()){
                            if(item != eachItem.getValue()){
                                TNE_RadioTreeItem itemEach = eachItem.getValue();
                                itemEach.setSelected(false);
                            }
                        }
                        plotContributions(item.resultsFolder, item.resultMetric, item.radioButtonSitID, item.radioButtonRecID);
                    }
                }
            });
        } else {
            setGraphic(null);
            setText(null);
        }
    }

}
    
    /**
     * A tree node with a label and an ID (used together to match nodes across replots), CSS
     * classes, a tick and a selection key. recFolderName is set only on receivers and gives the
     * situation and receiver folder names.
     */
    public static class TNE_CheckBoxTreeItem {
        public String[] cssList;
        public String label;
        public String checkID;
        SimpleStringProperty cellStyle = new SimpleStringProperty();
        public boolean Selected;
        private String selectionKey = "";
        public String[] recFolderName = null;

        public TNE_CheckBoxTreeItem() { }

        public TNE_CheckBoxTreeItem(String myString) {
            this.label = myString;
            this.checkID = myString;
            this.Selected = true;
        }
        
        public TNE_CheckBoxTreeItem(String myLabel, String myID, String[] cssList, String selectionKey) {
            this.label = myLabel;
            this.checkID = myID;
            this.Selected = true;
            this.cssList = cssList;
            this.selectionKey = selectionKey;
        }
        
        public TNE_CheckBoxTreeItem(String myLabel, String myID, String[] cssList, String[] recFolderName,  String selectionKey) {
            this.label = myLabel;
            this.checkID = myID;
            this.Selected = true;
            this.cssList = cssList;
            this.recFolderName = recFolderName;
            this.selectionKey = selectionKey;
        }
        
        public String[] getCssList() {
            return cssList;
        }
        public void setCssList(String[] myString) {
          this.cssList = myString;
        }
        public void setSelected(boolean myBoo) {
          this.Selected = myBoo;
        }
        public boolean getSelected() {
          return Selected;
        }
        public String getString() {
            return toString();
        }
        @Override
        public String toString() {
            return label;
        }
        
        /**
         * "_all" and "_none" act only on items whose key matches. "Favourites" ticks an item only
         * when its label is a favourite.
         */
        public void setCheckSelection(String plotSelection){
            if(plotSelection==null){
                return;
            }
            if(plotSelection.equals(this.selectionKey+"_all")){
                this.setSelected(true);
            }
            else if (plotSelection.equals(this.selectionKey+"_none")){
                this.setSelected(false);
            }
            else if (plotSelection.equals("Favourites")){
                this.setSelected(FavRecs.match(this.label));
            }
        }
        
    }
    
    /**
     * Favourite receivers are matched by label. "use" makes them decide the default ticks on the
     * next plot.
     */
    private static class FavouriteReceivers{
        public SimpleListProperty<String> ReceiverList ;
        public boolean use = false;
        public SimpleIntegerProperty size = new SimpleIntegerProperty();
        
        FavouriteReceivers(){
            ObservableList<String> observableList = FXCollections.observableArrayList(new ArrayList());
            ReceiverList = new SimpleListProperty(observableList);
        }
        /**
         * Adding a favourite turns favourites on.
         */
        public void add(String addString){
            ReceiverList.add(addString);
            size.set(ReceiverList.size());
            use = true;
        }
        public void remove(String removeString){
            ReceiverList.remove(removeString);
            size.set(ReceiverList.size());
            // Favourites stay on only while any remain.
            use = (ReceiverList.size()>0);
        }
        public void clear(){
            ReceiverList.clear();
            size.set(ReceiverList.size());
            use = false;
        }
        
        public void select(TreeView<TNE_CheckBoxTreeItem> myTreeView){
            setPlotSelection(myTreeView, "Favourites");
            myTreeView.refresh();
            use = true;
        }
        
        boolean match(String matchString){
            for(String eachString : ReceiverList){
                if(matchString.equals(eachString)){return true;}
            }
            return false;
        }
    }
    /**
     * Created in a static field initialiser, so the controller's time chart pane must exist before
     * this class is first used.
     */
    private static class TNE_trainImages{
        public ArrayList<trainImage> images;
        
        TNE_trainImages(){
            images = new ArrayList<>();
            // The image is re-fitted whenever the pane width changes.
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.widthProperty().addListener((observable, oldValue, newValue) -> {
                refresh();
            });
        }
        
        trainImage activeImage = null;
        public void refresh(){
            if(activeImage==null){
                return;
            }
            double tempUpper = ExtTimeXaxis.axis.getUpperBound();
            double tempLower = ExtTimeXaxis.axis.getLowerBound();
            double axisLength_t = tempUpper -tempLower;

            // scale the image so the train length matches its duration on the time axis
            double trainImageWidth = TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getWidth()*(activeImage.trainLength_t/(axisLength_t));
            activeImage.trainImageView.setFitWidth(trainImageWidth);
            activeImage.trainImageView.setTranslateX(TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getWidth()*((activeImage.mid_time - tempLower)/(tempUpper-tempLower)) - trainImageWidth/2);
        }
        
        public void set(trainImage setImage){
            activeImage = setImage;
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getChildren().clear();
            if(setImage==null){
                return;
            }
            TrainNoiseExpert.TNEcontroller.timeChart_trainPane.getChildren().add(activeImage.trainImageView);
            refresh();
        }
        public void add(String sitName, File imageFile, double trainSpeed, double mid_time){
            trainImage ti = new trainImage(sitName, imageFile, trainSpeed, mid_time);
            images.add(ti);
        }
        /**
         * Keeps the active image if its situation is still present. Otherwise it falls back to the
         * first image, or to none.
         */
        public void update(){
            if(activeImage!=null){
                //check if activeImage sitName matches any sitName in the items
                for(trainImage ti : images){
                    if(ti.sitName.equals(activeImage.sitName)){
                        return;
                    }
                }
                //If none of the itemNames match, set activeImage to the first item in the items.
                if(images.size()>0){
                    activeImage = images.get(0);
                }
                else{
                    activeImage = null;
                }
                
            }
            set(activeImage);
        }
        /**
         * Rebuilds the radio menu. The active situation is ticked; "None" is ticked only when no
         * situation matches.
         */
        public void updateMenu(){
            chartContextMenu_trainimage.getItems().clear();
            ToggleGroup toggleGroup = new ToggleGroup();
            RadioMenuItem chartContextMenu_trainimage_none = new RadioMenuItem("None");
            chartContextMenu_trainimage_none.setSelected(true);
            chartContextMenu_trainimage_none.setToggleGroup(toggleGroup);
            chartContextMenu_trainimage_none.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent e) {
                    set(null);
                }
            });
            chartContextMenu_trainimage.getItems().addAll(chartContextMenu_trainimage_none,new SeparatorMenuItem());

            for(trainImage ei:images){
                RadioMenuItem item = new RadioMenuItem(ei.sitName);
                item.setToggleGroup(toggleGroup);
                item.setOnAction(new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent e) {
                        set(ei);
                    }
                });
                chartContextMenu_trainimage.getItems().add(item);
                if(activeImage!=null){
                    if(ei.sitName.equals(activeImage.sitName)){
                        item.setSelected(true);
                    }
                }
                
            }
        }
        
        /**
         * An image for one situation, with its train length expressed as passing time.
         */
        private class trainImage{
            String sitName;
            ImageView trainImageView;
            double trainLength_t;
            double mid_time;
            trainImage(String sitName, File imageFile, double trainSpeed, double mid_time){
                this.sitName = sitName;
                this.mid_time = mid_time;
                InputStream iS = null;
                try {
                    iS = new FileInputStream (imageFile);
                    Image image = new Image (iS);

                    trainImageView = new ImageView (image);

                    trainImageView.setPreserveRatio(true);
                    // crop the top of the image
                    double ycrop = 70;
                    Rectangle2D cropRect = new Rectangle2D(0,ycrop,image.getWidth(),image.getHeight()-ycrop);
                    trainImageView.setViewport(cropRect);
                    
                    // Pixel width less 20, divided by FXMLDocumentController.scaleFactor, gives
                    // the length in metres. Dividing by speed in m/s gives the passing time.
                    // Example: 72 km/h is 20 m/s, so a 200 m train takes 10 s. An IOException
                    // leaves trainImageView null and trainLength_t at 0.
                    double trainLength_px = image.getWidth()-20d;
                    double trainLength_m = trainLength_px/FXMLDocumentController.scaleFactor;
                    trainSpeed = trainSpeed/3.6; // kph to m/s
                    trainLength_t = trainLength_m/trainSpeed;
                } catch (IOException ex) {

                }finally {
                    try { 
                        if (iS != null) { 
                            iS.close(); 
                        } 
                    } catch (IOException e) {}
                }
                
                
            }
            
        }
        
    }

}
