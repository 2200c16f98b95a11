package TNE;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

public class TNE_Calc_External {

    static Boolean errorOccurred;

    static int maxPathLength;
    
    //Function to create external noise input files for the required situations:
    public static ArrayList<File> createExternalNoiseInputFiles(File extFolder, File rollFolder, extResultsParams extParams) {

        ArrayList<File> sitFolders = new ArrayList<>();

        FXMLDocumentController.TNEprint("Creating external noise input files...");

        String currentComponent = "";
        String currentInputFile = "";
        maxPathLength = 0;

        //Set up write:
        PrintWriter fw = null;

        //Setup Statements & Resultsets:
        Connection con = null;
        Statement stmts = null, stmtw = null, stmt = null, stmtv = null, stmtt = null;
        ResultSet rss = null, rst = null, rsw = null, rs = null, rsv = null;

        try {

            //Setup DB query:
            String url = "jdbc:derby:" + extParams.modelPath;
            con = DriverManager.getConnection(url, "", "");

            //Setup Statements & Resultsets:
            stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            stmtw = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

            //Get query with search criteria based on calculation type:
            if(extParams.resType.equals("ext") || extParams.resType.equals("line")) {
                rss = stmts.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
            } else {
                rss = stmts.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + extParams.sitID);
            }
                        
            int sitCounter = 1;

            while (rss.next()) {

                //Get details of current situation:
                Boolean ENABLED = rss.getBoolean("ENABLED");

                //Select situations to process for the calculation type:
                if ((extParams.resType.equals("line") && rss.getInt("ID") == extParams.sitID)
                    || (!extParams.resType.equals("line") && (ENABLED || extParams.resType.equals("fit")))) {  
                        
                    //Initialise:
                    boolean includesRolling = false;

                    //Get situation details:
                    int TRAINGROUP = rss.getInt("TRAINGROUP");
                    int TRACKGROUP = rss.getInt("TRACKGROUP");
                    int ENVIRONMENTGROUP = rss.getInt("ENVIRONMENTGROUP");
                    int RECEIVERSGROUP = rss.getInt("RECEIVERSGROUP");
                    int SITID = rss.getInt("ID");
                    String ROUGHTYPE = rss.getString("ROUGHTYPE");

                    //Check vehicles:
                    rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="
                        + TRAINGROUP + " ORDER BY VPOSITION ASC");
                    vehicleLoop:
                    while (rsv.next()) {

                        //Check wheelsets:
                        rsw = stmtw.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP="
                            + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
                        while (rsw.next()) {
                            if (rsw.getBoolean("ENABLED") == true) {
                                includesRolling = true;
                                break vehicleLoop;
                            }
                        }
                    }
                    
                    currentComponent = "Situation: " + rss.getString("LABEL");

                    //Get combined track/wheel roughness file:
                    currentInputFile = currentComponent + " (Combined roughness file)";
                    String ROUGHFILE_COMBINED = includesRolling && ROUGHTYPE.contains("ombined") ? 
                        new FXMLDocumentController.defFilePath(rss.getString("ROUGHFILE")).getandcheckLongpath() : "";

                    //Check contact filter details:
                    String CONTACTMODEL = rss.getString("CONTACTMODEL");
                    Boolean calcContact = !ROUGHTYPE.contains("inc contact filter") && !ROUGHTYPE.contains("Unit");

                    //Convert contact model to integer:
                    int CONTACTMODELINT = 0;

                    if (calcContact) {
                        switch (CONTACTMODEL) {
                            case "Remington":
                                CONTACTMODELINT = 1;
                                break;
                            case "DPRS":
                                CONTACTMODELINT = 2;
                                break;
                        }
                    }

                    //Check for train speed range:
                    boolean hasSpeedRange = rss.getString("SPEEDTYPE").contains("range");

                    //Setup array of speeds to repeat calculations for:
                    ArrayList<Double> trainSpeeds = new ArrayList<>();

                    if (extParams.resType.equals("fit") && extParams.trainSpeed != null) {
                        //Use supplied speed:
                        trainSpeeds.add(extParams.trainSpeed);
                    } else if (hasSpeedRange) {
                        String speedValueString = rss.getString("TRAINSPEEDS");
                        String[] speedValuesString = speedValueString.split(",", -1);
                        for (int i = 0; i < speedValuesString.length; i++) {
                            trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                        }
                    } else {
                        //Use normal supplied speed:
                        trainSpeeds.add(rss.getDouble("TRAINSPEED"));
                    }

                    //Process for each speed in the speed array:
                    for (Double trainSpeed : trainSpeeds) {

                        //Calculate passby details if required:
                        double PASSBYDURATION;
                        double TIMEINCREMENT;
                        double[] myAutoDuration = new double[2];

                        if (rss.getBoolean("AUTOTIME") || hasSpeedRange || extParams.resType.equals("fit")) {
                            myAutoDuration = TNE_Calcs.passbyDuration(SITID, trainSpeed);
                            PASSBYDURATION = myAutoDuration[0];
                            if (hasSpeedRange && !rss.getBoolean("AUTOTIME")) {
                                TIMEINCREMENT = rss.getDouble("TIMEINCREMENT");
                            } else {
                                TIMEINCREMENT = myAutoDuration[1];
                            }
                        } else {
                            PASSBYDURATION = rss.getDouble("PASSBYDURATION");
                            TIMEINCREMENT = rss.getDouble("TIMEINCREMENT");
                        }

                        //Create folder for all situation files:
                        String sitLabel = String.format("%04d",sitCounter) + "_" + rss.getString("LABEL");

                        //Add train speed to folders if applicable:
                        if(hasSpeedRange) {
                            sitLabel = sitLabel + " - " + String.format(Locale.UK,"%1$.0f",trainSpeed) + " kph";  
                        }

                        //Create situation folders:
                        File sitFolder = new File(extFolder, sitLabel);
                        File inFilesFolder = new File(sitFolder, "InputFiles");
                        try {
                            while(sitFolder.exists()){
                                //Delete old folder:
                                ReviewResultsWindowController.deleteDir(sitFolder);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Create folders:
                        Files.createDirectories(inFilesFolder.toPath());

                        Path sitAllVPath = Files.createDirectories(new File(sitFolder,"AllVehicles").toPath());
                        Path sitContPath = Files.createDirectories(new File(sitFolder,"Contributions").toPath());

                        //Initialise and add folder to return list:
                        sitFolders.add(sitFolder);

                        //Initialise within current situation:
                        String calcType = trainSpeed > 0.0 ? "Passby" : "Standstill";

                        //Doppler:
                        Boolean INCLUDEDOPPLER = (extParams.resType.equals("line") ? false : rss.getBoolean("INCLUDEDOPPLER"));

                        //Rolling source side:
                        String ROLLCALCSIDE = rss.getString("ROLLCALCSIDE");

                        //Take 2D view image for external noise results only:
                        if(extParams.resType.equals("ext")) {
                            Platform.runLater(() -> { 
                                //Get situation 2D drawing panel (listview item):
                                TreeItem<FXMLDocumentController.TNE_DataCellItem> sitTreeItem = TrainNoiseExpert.TNEcontroller.getSituationItem_byID(SITID);
                                if(sitTreeItem != null){
                                    //Get stackpane with 2D drawings:
                                    StackPane sit_StackPane = sitTreeItem.getValue().modelView.modelView2D;
                                    
                                    //Get hbox with train/track 2D drawing:
                                    HBox trainHBox = (HBox) sit_StackPane.getChildren().get(1);
                                    File trainImageFile = new File(sitFolder, "trainview2D.png");
                                    TrainNoiseExpert.TNEcontroller.exportImage_save(trainHBox,true,trainImageFile,true);
                                }
                            });
                        }

                        //Get track details:
                        rs = stmt.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + TRACKGROUP);
                        rs.first();

                        double TRACKGUAGE = rs.getDouble("TRACKGUAGE");
                        double SLEEPERHS = rs.getDouble("SLEEPERHS");
                        double SLEEPERHC = rs.getDouble("SLEEPERHC");
                        double RAILHEIGHT = rs.getDouble("RAILHEIGHT");

                        //Track absorption for beta only:
                        Boolean INCLUDETRACKABS;
                        if(TrainNoiseExpert.TNEpref_AllowBeta) {
                            INCLUDETRACKABS = rss.getBoolean("INCLUDETRACKABS");
                        } else {
                            INCLUDETRACKABS = false;
                        }
                        
                        Double ABSRATIO = rs.getDouble("ABSRATIO");
                        String ABSFILE = rs.getString("ABSFILE");

                        currentInputFile = currentComponent + " (Track roughness file)";
                        String ROUGHFILE_TRACK = ROUGHTYPE.contains("Sep") ? 
                            new FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE")).getandcheckLongpath() : "";

                        //Get environmental settings:
                        rs = stmt.executeQuery("SELECT * FROM ENVIRONMENTDATA WHERE ID= " + ENVIRONMENTGROUP);
                        rs.first();

                        double AIRDENSITY = rs.getDouble("AIRDENSITY");
                        double SOUNDSPEED = rs.getDouble("SOUNDSPEED");
                        double GROUNDHEIGHT = rs.getDouble("GROUNDHEIGHT");
                        double GROUNDTHICKNESS = rs.getDouble("GROUNDTHICKNESS");
                        double GROUNDFLOWRES = rs.getDouble("GROUNDFLOWRES");
                        double GROUNDPOROSITY = rs.getDouble("GROUNDPOROSITY");
                        double GROUNDTORT = rs.getDouble("GROUNDTORT");

                        String GROUNDABSMODEL = rs.getString("GROUNDABSMODEL");

                        if (GROUNDABSMODEL==null) {
                            GROUNDABSMODEL = "";
                        }

                        //Get calculation frequencies:
                        rs = stmt.executeQuery("SELECT * FROM CALCSETTINGS ORDER BY ID ASC");
                        rs.first();

                        //Read calculation frequency range:
                        rs.getDouble("FREQSTART");
                        rs.getDouble("FREQEND");

                        //Get spread mode:
                        String SPREADTXT = rs.getString("SPREADMODE");

                        //Get barrier data:
                        String BarrierYString = "";
                        String BarrierZString = "";
                        int BarrierCalcType = 1;
                        int BarrierGroundRefl = 4;

                        //Loop barriers:
                        rs = stmt.executeQuery("SELECT * FROM BARRIERS WHERE ENVIRONMENTGROUP=" + ENVIRONMENTGROUP
                            + " ORDER BY ID ASC");
                        while (rs.next()) {
                            if(rs.getBoolean("ENABLED")) {
                                BarrierYString = BarrierYString + String.format(Locale.UK,"%1$.2f", rs.getDouble("YPOSITION")) + " ";
                                BarrierZString = BarrierZString + String.format(Locale.UK,"%1$.2f", rs.getDouble("ZHEIGHT")) + " ";
                            }
                        }

                        //Create external calculation Properties file:
                        File TNEext_Properties = new File(inFilesFolder, "TNEext_Properties.txt");
                        TNEext_Properties.createNewFile();
                        fw = new PrintWriter(TNEext_Properties.getPath());

                        fw.println(AIRDENSITY);
                        fw.println(20);
                        fw.println(SOUNDSPEED);           
                        fw.println(TIMEINCREMENT);

                        switch (GROUNDABSMODEL) {
                            case "Rigid ground":
                                fw.println("Rigid");
                                break;
                            case "Miki":
                                fw.println("Miki");
                                break;
                            case "Delany-Bazley":
                                fw.println("DelBaz");
                                break;
                            case "Hamet-B\u00e9rengier":
                                fw.println("HamBer");
                                break;
                            default:
                                fw.println("off");
                                break;
                        }
                        
                        fw.println(GROUNDFLOWRES);
                        fw.println(GROUNDTHICKNESS);
                        fw.println(GROUNDTORT);
                        fw.println(GROUNDPOROSITY);
                        fw.println(GROUNDHEIGHT);

                        fw.println(BarrierYString);
                        fw.println(BarrierZString);
                        fw.println(BarrierCalcType);
                        fw.println(BarrierGroundRefl);

                        fw.close();

                        //Create calculation settings file:
                        File TNEext_CalcSettings = new File(inFilesFolder, "TNEext_CalcSettings.txt");
                        TNEext_CalcSettings.createNewFile();
                        fw = new PrintWriter(TNEext_CalcSettings.getPath());

                        if(extParams.resType.equals("line")) {
                            fw.println((int) Math.round(10.0 * Math.log10(20.0)));
                            fw.println((int) Math.round(10.0 * Math.log10(20000.0)));
                        } else {
                            fw.println((int) Math.round(10.0 * Math.log10(25.0)));
                            fw.println((int) Math.round(10.0 * Math.log10(10000.0)));
                        }

                        fw.println(INCLUDEDOPPLER ? 1 : 0);
                        fw.println(PASSBYDURATION == Double.POSITIVE_INFINITY ? "Inf" : PASSBYDURATION);
                        
                        if(calcType.equals("Standstill") && (extParams.resType.equals("ext") || extParams.resType.equals("line"))) {
                            fw.println(0);
                        } else {
                            fw.println(1);
                        }
                        
                        fw.close();

                        //Create train settings file:
                        File TNEext_Train = new File(inFilesFolder, "TNEext_Train.txt");
                        TNEext_Train.createNewFile();
                        fw = new PrintWriter(TNEext_Train.getPath());
                        fw.println(TRACKGUAGE);
                        fw.println(trainSpeed);
                        fw.close();

                        //File with list of receivers:
                        ArrayList<String> recList = new ArrayList<>();
                        int recCounter = 0;

                        //Get unit source heights:
                        rs = stmt.executeQuery("SELECT * FROM RECEIVERSETS WHERE ID=" + RECEIVERSGROUP);
                        rs.first();
                        String LPUNITHEIGHTS = rs.getString("LPUNITHEIGHTS");

                        //Create file with receiver details:
                        File TNEext_sitReceivers = new File(inFilesFolder, "TNEext_Receivers.txt");

                        //Get details of particular receivers:
                        if (extParams.resType.equals("ext") || extParams.resType.equals("line")) {
                            rs = stmt.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='"
                                + calcType + "' AND RECEIVERSGROUP=" + RECEIVERSGROUP + " ORDER BY ID");
                        } else {
                            rs = stmt.executeQuery("SELECT * FROM RECEIVERS WHERE ID=" + extParams.rec1ID);
                        }

                        fw = new PrintWriter(TNEext_sitReceivers.getPath());

                        //Add unit source height information (same format as receivers):
                        fw.println(LPUNITHEIGHTS + ", 0.0, 0.0, 0.0");

                        //Add receivers:
                        while (rs.next()) {
                            recCounter++;
                            recList.add(String.format("%04d",recCounter) + "_" + rs.getString("LABEL"));
                            fw.println(rs.getString("LABEL")
                                + ", " + rs.getDouble("XPOSITION")
                                + ", " + rs.getDouble("YPOSITION")
                                + ", " + rs.getDouble("ZPOSITION"));

                            FXMLDocumentController.checkReceiver(rs.getDouble("YPOSITION"));
                        }

                        //Add outputs for average and LpUnit if required for standstill:
                        if (calcType.equals("Standstill") 
                                && (extParams.resType.equals("ext") || extParams.resType.equals("line"))) {
                            //Add Average, LpUnit and LpUnit_upper for standstill only:
                            recList.add("Average");
                            recList.add("LpUnit");
                            recList.add("LpUnit_upper");
                        }

                        fw.close();

                        // Create receiver output folders:
                        for(String rec: recList) {
                            //For all vehicle contributions:
                            File recFolder = new File(sitAllVPath.toFile(), rec);
                            Path recFolderPath = Files.createDirectories(recFolder.toPath());

                            //For combined source contributions:
                            recFolder = new File(sitContPath.toFile(), rec);
                            recFolderPath = Files.createDirectories(recFolder.toPath());
                        }

                        /*
                         * Create vehicle input files
                         */
                        //Find total train length:
                        rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP
                            + " ORDER BY VPOSITION ASC");

                        double trainLength = 0.0;

                        while (rsv.next()) {
                            //Get vehicle data:
                            rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID="
                                + rsv.getInt("VEHICLEGROUP"));
                            rs.first();

                            if (rsv.next() == true) {
                                trainLength = trainLength + rs.getDouble("VLENGTH") + rsv.getDouble("VREARGAP");
                                rsv.previous();
                            } else {
                                trainLength += rs.getDouble("VLENGTH");
                                rsv.previous();
                            }
                        }

                        //Initialise distance from start of train to front of vehicle:
                        rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP
                            + " ORDER BY VPOSITION ASC");

                        double cumDistFromFront = 0.0;
                        int vehCounter = 0;
                        
                        while (rsv.next()) {
                            vehCounter++;

                            //Create vehicle folder:
                            String vehLabel = String.format("%03d",rsv.getInt("VPOSITION"))
                                + "_" + String.format("%04d",rsv.getInt("ID")) + "_" + rsv.getString("LABEL");
                            File vehFolder = new File(sitFolder, vehLabel);
                            Path vehFolderPath = Files.createDirectories(vehFolder.toPath());

                            //Create folders for vehicle elements:
                            File wheelsetsFolder = new File(vehFolder,"Wheelsets");
                            File pointsourcesFolder = new File(vehFolder,"Point sources");
                            File linesourcesFolder = new File(vehFolder,"Line sources");
                            File areasourcesFolder = new File(vehFolder,"Area sources");
                            File boxsourcesFolder = new File(vehFolder,"Box sources");

                            //Collect sources:
                            ArrayList<File> sourcetypeList = new ArrayList<>();
                            if(calcType.equals("Passby")) sourcetypeList.add(wheelsetsFolder);
                            sourcetypeList.add(pointsourcesFolder);
                            sourcetypeList.add(linesourcesFolder);
                            sourcetypeList.add(areasourcesFolder);
                            sourcetypeList.add(boxsourcesFolder);

                            for(File srctypeFolder: sourcetypeList) {
                                //Create folder:
                                Files.createDirectories(srctypeFolder.toPath());

                                //create receiver sub-folders:
                                for(String rec: recList) {
                                    File recFolder = new File(srctypeFolder, rec);

                                    maxPathLength = Math.max(recFolder.toPath().toString().length(),maxPathLength);

                                    //Check for too long paths:
                                    if(maxPathLength > 246) {
                                        FXMLDocumentController.TNEprint("Path length potentially too long (source folder)","red" );
                                        throw new TrainNoiseExpert.TNEexception("PATHLENGTH");
                                    }
                                    Files.createDirectories(recFolder.toPath());
                                }
                            }

                            //---------------------------------------------------------------------
                            //Create Vehicle.txt file:
                            rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID="
                                + rsv.getInt("VEHICLEGROUP"));
                            rs.first();

                            //Get vehicle details:
                            double VLENGTH = rs.getDouble("VLENGTH");               
                            double VROOFHEIGHT = rs.getDouble("VROOFHEIGHT");
                            double VFLOORHEIGHT = rs.getDouble("VFLOORHEIGHT");
                            double VWIDTH = rs.getDouble("VWIDTH");

                            double VREARGAP = rsv.getDouble("VREARGAP");
                            boolean flipVehicle = rsv.getBoolean("FLIPVEHICLE");

                            String VLABEL = rsv.getString("LABEL");

                            File TNEext_veh = new File(vehFolderPath.toFile(), "TNEext_Vehicle.txt");
                            TNEext_veh.createNewFile();

                            fw = new PrintWriter(TNEext_veh);

                            fw.println(cumDistFromFront);

                            double VLENGTH_A;
                            if (rsv.next() == true) {
                                VLENGTH_A = VLENGTH + VREARGAP;
                                rsv.previous();
                            } else {
                                VLENGTH_A = VLENGTH;
                                rsv.previous();
                            }

                            fw.println(VLENGTH_A);
                            fw.println(VROOFHEIGHT);
                            fw.println(VFLOORHEIGHT);
                            fw.println(VWIDTH);
                            fw.println(VLABEL);

                            fw.close();

                            //Update total distance from start of train to front of current vehicle for next vehicle:
                            cumDistFromFront = cumDistFromFront + VLENGTH + VREARGAP;

                            //---------------------------------------------------------------------

                            //Create rolling sources file:
                            File TNEext_vehWheelsets = new File(vehFolderPath.toFile(), "TNEext_Wheelsets.txt");
                            TNEext_vehWheelsets.createNewFile();

                            if (calcType.equals("Passby") && !extParams.resType.equals("line") && rollFolder != null) {

                                //Rolling results folder for this situation:
                                File sitRollFolder = new File(rollFolder,sitLabel);

                                //Check existence of wheelsets:
                                rsw = stmtw.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
                                fw = new PrintWriter(TNEext_vehWheelsets);

                                while (rsw.next()) {

                                    if (rsw.getBoolean("ENABLED") == true) {
                                                                            
                                        rs = stmt.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID="
                                            + rsw.getInt("WHEELGROUP"));   
                                        rs.first();

                                        String wsdLabel = String.format("%04d",rs.getInt("ID")) + "_" + rs.getString("LABEL"); 
                                        Double BOGIECAVLENGTH = rs.getDouble("BOGIECAVLENGTH");
                                        Double BOGIECAVHEIGHT = rs.getDouble("BOGIECAVHEIGHT");
                                        Double BOGIEOPENRATIO = rs.getDouble("BOGIEOPENRATIO");
                                        Double DISTANCEFROMFRONT = flipVehicle ? VLENGTH_A - rsw.getDouble("DISTANCEFROMFRONT")
                                            : rsw.getDouble("DISTANCEFROMFRONT");
                                        
                                        currentComponent = "Situation: " + rss.getString("LABEL") + ", Wheelset: " 
                                            + rs.getString("LABEL");

                                        //Check current wheelset wheel roughness:
                                        currentInputFile = currentComponent + " (Wheel roughness file)";
                                        String ROUGHFILE_WHEEL = ROUGHTYPE.contains("Sep") ? 
                                            new FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE")).getandcheckLongpath() : "";

                                        File wsRollFolder = new File(sitRollFolder, wsdLabel);

                                        //Check existence of rolling source files:
                                        if (wsRollFolder.exists()) {

                                            //Write values to file:
                                            String rough1;
                                            String rough2;

                                            if (ROUGHTYPE.contains("Sep")) {
                                                rough1 = ROUGHFILE_TRACK;
                                                rough2 = ROUGHFILE_WHEEL;
                                            } else if (ROUGHTYPE.contains("Unit")) {
                                                rough1 = "Unit";
                                                rough2 = "";                                        
                                            } else if (ROUGHTYPE.contains("TSI")) {
                                                rough1 = "TSI+";
                                                rough2 = "";
                                            } else {
                                                rough1 = ROUGHFILE_COMBINED;
                                                rough2 = "";
                                            }

                                            String wsLabel = String.format("%04d",rsw.getInt("ID")) + "_" 
                                                + rsw.getString("LABEL");

                                            int SPREADMODE = SPREADTXT.contains("istributed") ? 2 : 1;
                                            int ROLLCALCSIDEMODE = ROLLCALCSIDE.equals("Both") ? 1 : 3;

                                            //Get absorption curve:
                                            currentInputFile = "Situation: " + rss.getString("LABEL") + " (Track absorption file)";
                                            ABSFILE = new FXMLDocumentController.defFilePath(ABSFILE).getandcheckLongpath();

                                            fw.println(String.format("%03d",rsv.getInt("VPOSITION")) + "_" + wsLabel
                                                + "," + DISTANCEFROMFRONT
                                                + "," + rs.getDouble("DIAMETER") / 2.0    //Radius
                                                + "," + (-RAILHEIGHT) / 2.0
                                                + "," + (-(SLEEPERHC + SLEEPERHS)) / 2.0
                                                + "," + new File(wsRollFolder, "roll_wheel_SWL.txt").getPath()
                                                + "," + new File(wsRollFolder, "roll_rail_SWL.txt").getPath()
                                                + "," + new File(wsRollFolder, "roll_sleeper_SWL.txt").getPath()
                                                + "," + rough1
                                                + "," + rough2
                                                + "," + CONTACTMODELINT
                                                + "," + SPREADMODE
                                                + "," + new File(wsRollFolder, "TNEroll_data.mat").getPath() //Filepath
                                                + "," + (INCLUDETRACKABS ? "3" : "0")
                                                + "," + ABSRATIO
                                                + "," + ABSFILE
                                                + "," + BOGIECAVLENGTH
                                                + "," + BOGIECAVHEIGHT
                                                + "," + BOGIEOPENRATIO
                                                + "," + ROLLCALCSIDEMODE);

                                                //Create folders (for vehicle and both wheelsets separately):
                                                for(String rec: recList) {
                                                    File recFolder = new File(wheelsetsFolder, rec);

                                                    //Add folder for this wheelset:
                                                    File wsFolder = new File(recFolder,wsLabel);

                                                    //Check for too long paths:
                                                    if(wsFolder.toPath().toString().length() > 244) {
                                                        FXMLDocumentController.TNEprint("Path length potentially too long (wheelset file)","red" );
                                                        throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                                    }
                                                    Files.createDirectories(wsFolder.toPath());
                                                }
                                            } else {
                                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Rolling noise results not found for: "
                                                    + rsw.getString("LABEL") + "\nPlease run rolling calculation for all"
                                                    + " required situations before the external noise calculation.", "Error preparing input data");

                                                throw new TrainNoiseExpert.TNEexception("MISSINGROLLING");
                                            }
                                    }
                                }
                                fw.close();
                            }
                            
                            //---------------------------------------------------------------------
                            //Create point sources file and folders:
                            File TNEext_vehPointSources = new File(vehFolderPath.toFile(), "TNEext_PointSources.txt");
                            TNEext_vehPointSources.createNewFile();

                            if (!extParams.resType.equals("line")) {

                                //Get point sources:
                                rsw = stmtw.executeQuery("SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");          

                                //Write point source properties to file:
                                fw = new PrintWriter(TNEext_vehPointSources);

                                while (rsw.next()) {
                                    
                                    //Skip if point source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {
                                        
                                        //Get grouping and check if this point source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        Boolean doThisGroup;
                                        if (extParams.resType.equals("ext")) {
                                            doThisGroup = grp.isActive(trainSpeed);
                                        } else {
                                            doThisGroup = rsw.getInt("GROUPING") == extParams.groupID;
                                        }

                                        //Do if required:
                                        if(doThisGroup) {

                                            //Add a second point source for mirrored sources:
                                            int mirrorCount = rsw.getBoolean("MIRROR") ? 2 : 1;

                                            for (int iMirror = 0; iMirror < mirrorCount; iMirror++) {

                                                //Add mirror extension:
                                                String mirrorSuffix = "";
                                                if (mirrorCount > 1) {
                                                    mirrorSuffix = iMirror == 1 ? "_R" : "_L";
                                                }
                                                
                                                //Get point source data:
                                                rs = stmt.executeQuery("SELECT * FROM POINTSOURCEDATA WHERE ID="
                                                    + rsw.getInt("POINTSOURCEGROUP"));
                                                rs.first();

                                                //Directivity:
                                                String DIRMODE = rs.getString("DIRMODE");
                                                DIRMODE = DIRMODE == null ? "Monopole" : DIRMODE;

                                                currentComponent = "Situation: " + rss.getString("LABEL") 
                                                    + ", Point source: " + rs.getString("LABEL");

                                                //Get directivity file name if required:
                                                currentInputFile = currentComponent + " (Directivity file)";
                                                String DIRFILE = DIRMODE.contains("defined") ?
                                                    new FXMLDocumentController.defFilePath(rs.getString("DIRFILE")).getandcheckLongpath() : "";

                                                //Monopole/dipole ratio from directivity mode:
                                                double MONOPOLEDIPOLERATIO = DIRMODE.equals("Monopole") ? 1.0 : DIRMODE.equals("Dipole") ? 0.0
                                                    : rs.getDouble("MONOPOLEDIPOLERATIO");

                                                //Get reflective state:
                                                int HALFDIR = rs.getBoolean("HALFDIR") ? 1 : 0;  //Boolean to number conversion

                                                //Strings:
                                                String psLabel = String.format("%04d",rsw.getInt("ID")) 
                                                    + "_" + String.format("%04d",rsw.getInt("POINTSOURCEGROUP"))
                                                    + "_" + rsw.getString("LABEL") + mirrorSuffix;
                                                String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                                double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                    : rsw.getDouble("XPOSITION");
                                                double YPOSITION = (flipVehicle ? -1 : 1) * (iMirror == 1 ? -1 : 1)
                                                    * rsw.getDouble("YPOSITION");

                                                //Speed dependence option:
                                                int isAero = SWLMODE.equals("Constant") ? 0 : 1;

                                                //Do not add speed-dependent sources for a standstill train model:
                                                if (isAero == 1 && trainSpeed == 0.0) {
                                                    break;
                                                }

                                                //Speed dependence parameters:
                                                double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                                double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                                //Get SWL spectrum:
                                                currentInputFile = currentComponent + " (Sound power file)";
                                                TNE_Spectrum psSpec = TNE_Spectrum.getTNEspectrum(rs.getInt("ID"),"POINTSOURCEDATA",false,true);

                                                if(psSpec == null) {
                                                    throw new TrainNoiseExpert.TNEexception("");
                                                }

                                                //Export properties to file:
                                                String SWLFILE = writeSWLtxt(psLabel, "PointS", psSpec, vehFolderPath.toFile());

                                                //Get narrowband file name:
                                                currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                                String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                    new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                                //Flip source direction if vehicle is to be flipped:
                                                int flipDir = (flipVehicle ? -1 : 1) * (iMirror == 1 ? -1 : 1) == -1 ? 1 : 0;

                                                fw.println(String.format("%03d",rsv.getInt("VPOSITION")) + "_"
                                                    + psLabel
                                                    + "," + XPOSITION
                                                    + "," + YPOSITION
                                                    + "," + rsw.getDouble("ZPOSITION")
                                                    + "," + SWLFILE
                                                    + "," + DIRFILE
                                                    + "," + MONOPOLEDIPOLERATIO
                                                    + "," + rs.getDouble("DIPOLEAXISX")
                                                    + "," + ((flipVehicle?0.0:180.0) + rs.getDouble("DIPOLEAXISZ"))
                                                    + "," + grp.getName() //Grouping
                                                    + "," + isAero
                                                    + "," + SWLSPEEDCOEFF
                                                    + "," + SWLSPEEDREF
                                                    + "," + HALFDIR
                                                    + "," + iMirror
                                                    + "," + NARROWFILE);

                                                //Check total path length:
                                                if(maxPathLength + 9 + psLabel.length() > 255) {
                                                    FXMLDocumentController.TNEprint("Path length potentially too long (point source)","red" );
                                                    throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                                }
                                            }
                                        }
                                    }
                                }

                                //Close file:
                                fw.close();
                            }

                            //---------------------------------------------------------------------
                            //Create line sources file:
                            File TNEext_vehLineSources = new File(vehFolderPath.toFile(), "TNEext_LineSources.txt");
                            TNEext_vehLineSources.createNewFile();

                            //Get line sources:
                            rsw = stmtw.executeQuery("SELECT * FROM LINESOURCES WHERE VEHICLEGROUP="
                                + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");

                            //Write line source properties to file:
                            fw = new PrintWriter(TNEext_vehLineSources);

                            if (!extParams.resType.equals("line")) {

                                while (rsw.next()) {

                                    //Skip if line source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {

                                        //Get grouping and check if this line source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        Boolean doThisGroup;
                                        if (extParams.resType.equals("ext")) {
                                            doThisGroup = grp.isActive(trainSpeed);
                                        } else {
                                            doThisGroup = rsw.getInt("GROUPING") == extParams.groupID;
                                        }

                                        //Do if required:
                                        if(doThisGroup) {

                                            //Strings:
                                            rs = stmt.executeQuery("SELECT * FROM LINESOURCEDATA WHERE ID="
                                                + rsw.getInt("LINESOURCEGROUP"));
                                            rs.first();

                                            String lsLabel = String.format("%04d",rsw.getInt("ID")) 
                                                + "_" + String.format("%04d",rsw.getInt("LINESOURCEGROUP")) 
                                                + "_" + rsw.getString("LABEL");
                                            String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                            //Speed dependence option:
                                            int isAero = SWLMODE.equals("Constant") ? 0 : 1;  //Boolean to number conversion

                                            int isCoherent = rs.getBoolean("ISCOHERENT") ? 1 : 0;  //Boolean to number conversion

                                            //Speed dependence parameters:
                                            double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                            double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                            double MAXSPACING = rsw.getDouble("MAXSPACING");
                                            
                                            double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                : rsw.getDouble("XPOSITION");
                                            double YPOSITION = (flipVehicle ? -1 : 1)* rsw.getDouble("YPOSITION");

                                            currentComponent = "Situation: " + rss.getString("LABEL") 
                                                + ", Line source: " + rs.getString("LABEL");

                                            //Get SWL spectrum:
                                            currentInputFile = currentComponent + " (Sound power file)";
                                            TNE_Spectrum lsSpec = TNE_Spectrum.getTNEspectrum(rs.getInt("ID"),"LINESOURCEDATA",false,true);
                                            
                                            if(lsSpec == null) {
                                                throw new TrainNoiseExpert.TNEexception("");
                                            }

                                            //Export properties to file:
                                            String SWLFILE = writeSWLtxt(lsLabel, "LineS", lsSpec, vehFolderPath.toFile());

                                            //Get narrowband file name:
                                            currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                            String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                            fw.println(String.format("%03d",rsv.getInt("VPOSITION")) + "_"
                                                + lsLabel
                                                + "," + XPOSITION
                                                + "," + YPOSITION
                                                + "," + rsw.getDouble("ZPOSITION")
                                                + "," + rsw.getDouble("XLENGTH")
                                                + "," + isCoherent
                                                + "," + SWLFILE
                                                + "," + grp.getName() //Grouping
                                                + "," + isAero 
                                                + "," + SWLSPEEDCOEFF
                                                + "," + SWLSPEEDREF 
                                                + "," + MAXSPACING 
                                                + "," + NARROWFILE);

                                            //Check total path length:
                                            if(maxPathLength + 9 + lsLabel.length() > 255) {
                                                FXMLDocumentController.TNEprint("Path length potentially too long (line source)","red" );
                                                throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                            }
                                        }
                                    }
                                }
                            } else if (vehCounter == 1) {
                                //Add track line source only once in first vehicle:

                                //Create default reference TF line sources at several heights:
                                FXMLDocumentController.TNEprint("TF line sources for " + sitLabel);
                                int isCoherent = 0;
                                String GROUPINGLABEL = "LineTF";
                                int isAero = 0;
                                double SWLSPEEDCOEFF = 60.0;
                                double SWLSPEEDREF = 160.0;
                                double SWLFLAT_AT = 100.0;
                                double MAXSPACING = 1.0;
                                String NARROWFILE = "";
                                TNE_Spectrum lsSpec = new TNE_Spectrum();
                                lsSpec.modify_addVal(SWLFLAT_AT);
                                
                                //Export properties to file:
                                String SWLFILE = writeSWLtxt("LineRefSWL", "LineS", lsSpec, vehFolderPath.toFile());

                                //Add line sources through track:
                                fw.println("001_0001_0001_" + "Track_0m" + "," + trainLength/2
                                    + "," + 0.0 + ", " + 0.0
                                    + " ," + trainLength
                                    + "," + isCoherent
                                    + "," + SWLFILE
                                    + "," + GROUPINGLABEL
                                    + "," + isAero
                                    + "," + SWLSPEEDCOEFF
                                    + "," + SWLSPEEDREF
                                    + "," + MAXSPACING 
                                    + "," + NARROWFILE);

                                fw.println("001_0002_0001_" + "Track_05m" + "," + trainLength/2
                                    + "," + 0.0 + ", " + 0.5
                                    + " ," + trainLength
                                    + "," + isCoherent
                                    + "," + SWLFILE
                                    + "," + GROUPINGLABEL
                                    + "," + isAero
                                    + "," + SWLSPEEDCOEFF
                                    + "," + SWLSPEEDREF
                                    + "," + MAXSPACING 
                                    + "," + NARROWFILE);

                                fw.println("001_0003_0001_" + "Track_2m" + "," + trainLength/2
                                    + "," + 0.0 + ", " + 2.0
                                    + " ," + trainLength
                                    + "," + isCoherent
                                    + "," + SWLFILE
                                    + "," + GROUPINGLABEL
                                    + "," + isAero
                                    + "," + SWLSPEEDCOEFF
                                    + "," + SWLSPEEDREF
                                    + "," + MAXSPACING 
                                    + "," + NARROWFILE);

                                fw.println("001_0004_0001_" + "Track_3m" + "," + trainLength/2
                                    + "," + 0.0 + ", " + 3.0
                                    + " ," + trainLength
                                    + "," + isCoherent
                                    + "," + SWLFILE
                                    + "," + GROUPINGLABEL
                                    + "," + isAero
                                    + "," + SWLSPEEDCOEFF
                                    + "," + SWLSPEEDREF
                                    + "," + MAXSPACING 
                                    + "," + NARROWFILE);

                                fw.println("001_0005_0001_" + "Track_4m" + "," + trainLength/2
                                    + "," + 0.0 + ", " + 4.0
                                    + " ," + trainLength
                                    + "," + isCoherent
                                    + "," + SWLFILE
                                    + "," + GROUPINGLABEL
                                    + "," + isAero
                                    + "," + SWLSPEEDCOEFF
                                    + "," + SWLSPEEDREF
                                    + "," + MAXSPACING 
                                    + "," + NARROWFILE);

                                fw.println("001_0006_0001_" + "Track_5m" + "," + trainLength/2
                                    + "," + 0.0 + ", " + 5.0
                                    + " ," + trainLength
                                    + "," + isCoherent
                                    + "," + SWLFILE
                                    + "," + GROUPINGLABEL
                                    + "," + isAero
                                    + "," + SWLSPEEDCOEFF
                                    + "," + SWLSPEEDREF
                                    + "," + MAXSPACING 
                                    + "," + NARROWFILE);
                            }

                            fw.close();

                            //---------------------------------------------------------------------
                            //Create area sources file:
                            File TNEext_vehAreaSources = new File(vehFolderPath.toFile(), "TNEext_AreaSources.txt");
                            TNEext_vehAreaSources.createNewFile();

                            if (!extParams.resType.equals("line")) {

                                //Get area sources:
                                rsw = stmtw.executeQuery("SELECT * FROM AREASOURCES WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");

                                //Write area source properties to file:
                                fw = new PrintWriter(TNEext_vehAreaSources);

                                while (rsw.next()) {

                                    //Skip if area source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {

                                        //Get grouping and check if this area source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        Boolean doThisGroup;
                                        if (extParams.resType.equals("ext")) {
                                            doThisGroup = grp.isActive(trainSpeed);
                                        } else {
                                            doThisGroup = rsw.getInt("GROUPING") == extParams.groupID;
                                        }

                                        //Do if required:
                                        if(doThisGroup) {

                                            //Strings:
                                            rs = stmt.executeQuery("SELECT * FROM AREASOURCEDATA WHERE ID="
                                                + rsw.getInt("AREASOURCEGROUP"));
                                            rs.first();

                                            String asLabel = String.format("%04d",rsw.getInt("ID"))
                                                + "_" + String.format("%04d",rsw.getInt("AREASOURCEGROUP"))
                                                + "_" + rsw.getString("LABEL");
                                            String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                            //Speed dependence option:
                                            int isAero = SWLMODE.equals("Constant") ? 0 : 1;
                                            
                                            //Speed dependence parameters:
                                            double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                            double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                            double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                : rsw.getDouble("XPOSITION");
                                            double YPOSITION = (flipVehicle ? -1 : 1)
                                                * rsw.getDouble("YPOSITION");

                                            currentComponent = "Situation: " + rss.getString("LABEL") 
                                                + ", Area source: " + rs.getString("LABEL");

                                            //Get SWL spectrum:
                                            currentInputFile = currentComponent + " (Sound power file)";
                                            TNE_Spectrum asSpec = TNE_Spectrum.getTNEspectrum(rs.getInt("ID"),"AREASOURCEDATA",false,true);
                                            
                                            if(asSpec == null) {
                                                throw new TrainNoiseExpert.TNEexception("");
                                            }

                                            //Export properties to file:
                                            String SWLFILE = writeSWLtxt(asLabel, "AreaS", asSpec, vehFolderPath.toFile());

                                            int RADDIR = 0;

                                            switch (rsw.getString("RADDIR")) {
                                                case "All":
                                                    RADDIR = 0;
                                                    break;
                                                case "Left":
                                                    RADDIR = flipVehicle ? 1 : 3;
                                                    break;
                                                case "Right":
                                                    RADDIR = flipVehicle ? 3 : 1;
                                                    break;
                                            }

                                            //Get narrowband file name:
                                            currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                            String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                            fw.println(String.format("%03d",rsv.getInt("VPOSITION")) + "_"
                                                + asLabel
                                                + "," + XPOSITION
                                                + "," + YPOSITION
                                                + "," + rsw.getDouble("ZPOSITION")
                                                + "," + rs.getDouble("XLENGTH")
                                                + "," + rs.getDouble("ZHEIGHT")
                                                + "," + SWLFILE
                                                + "," + grp.getName() //Grouping
                                                + "," + isAero
                                                + "," + SWLSPEEDCOEFF
                                                + "," + SWLSPEEDREF
                                                + "," + RADDIR
                                                + "," + NARROWFILE);

                                            //Check total path length:
                                            if(maxPathLength + 9 + asLabel.length() > 255) {
                                                FXMLDocumentController.TNEprint("Path length potentially too long (area source)","red" );
                                                throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                            }
                                        }
                                    }
                                }

                                //Close file:
                                fw.close();
                            }

                            //------------------------------------------------------------------------------------
                            //Create box sources file:
                            File TNEext_vehBoxSources = new File(vehFolderPath.toFile(), "TNEext_BoxSources.txt");
                            TNEext_vehBoxSources.createNewFile();

                            if (!extParams.resType.equals("line")) {

                                //Get box sources:
                                rsw = stmtw.executeQuery("SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");

                                //Write box source properties to file:
                                fw = new PrintWriter(TNEext_vehBoxSources);

                                while (rsw.next()) {

                                    //Skip if box source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {

                                        //Get grouping and check if this box source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        Boolean doThisGroup;
                                        if (extParams.resType.equals("ext")) {
                                            doThisGroup = grp.isActive(trainSpeed);
                                        } else {
                                            doThisGroup = rsw.getInt("GROUPING") == extParams.groupID;
                                        }

                                        //Do if required:
                                        if(doThisGroup) {

                                            //Strings:
                                            rs = stmt.executeQuery("SELECT * FROM BOXSOURCEDATA WHERE ID="
                                                + rsw.getInt("BOXSOURCEGROUP"));
                                            rs.first();

                                            String bsLabel = String.format("%04d",rsw.getInt("ID")) 
                                                + "_" + String.format("%04d",rsw.getInt("BOXSOURCEGROUP"))
                                                + "_" + rsw.getString("LABEL");
                                            String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                            //Speed dependence option:
                                            int isAero = SWLMODE.equals("Constant") ? 0 : 1;

                                            //Speed dependence parameters:
                                            double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                            double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                            double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                : rsw.getDouble("XPOSITION");
                                            double YPOSITION = (flipVehicle ? -1 : 1)
                                                * rsw.getDouble("YPOSITION");

                                            currentComponent = "Situation: " + rss.getString("LABEL") 
                                                + ", Box source: " + rs.getString("LABEL");

                                            //Get SWL spectrum:
                                            currentInputFile = currentComponent + " (Sound power file)";
                                            TNE_Spectrum[] bsSpec = TNE_Spectrum.getTNEspectra(rs.getInt("ID"),"BOXSOURCEDATA",false,true);
                                            
                                            if(bsSpec == null) {
                                                throw new TrainNoiseExpert.TNEexception("");
                                            }

                                            //Export properties to file:
                                            String SWLFILE = writeSWLtxt(bsLabel, "BoxS", bsSpec, vehFolderPath.toFile());

                                            //Get narrowband file name:
                                            currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                            String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                            fw.println(String.format("%03d",rsv.getInt("VPOSITION")) + "_"
                                                + bsLabel
                                                + "," + XPOSITION
                                                + "," + YPOSITION
                                                + "," + rsw.getDouble("ZPOSITION")
                                                + "," + rs.getDouble("XLENGTH")
                                                + "," + rs.getDouble("YWIDTH")
                                                + "," + rs.getDouble("ZHEIGHT")
                                                + "," + SWLFILE
                                                + "," + grp.getName() //Grouping
                                                + "," + isAero
                                                + "," + SWLSPEEDCOEFF
                                                + "," + SWLSPEEDREF
                                                + "," + NARROWFILE
                                                + "," + (flipVehicle ? 1 : 0));  //Vehicle flipped flag

                                            //Check total path length:
                                            if(maxPathLength + 9 + bsLabel.length() > 255) {
                                                FXMLDocumentController.TNEprint("Path length potentially too long (box source)","red" );
                                                throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                            }
                                        }
                                    }
                                }
                                
                                //Close file:
                                fw.close(); 
                            }
                        }

                        //Check that pass-by duration includes whole train (for passby):
                        if (calcType.equals("Passby")) {
                            double passbyLength = (trainSpeed / 3.6) * PASSBYDURATION;
                            if (cumDistFromFront > (passbyLength / 2.0)) {
                                //Train dimensions too long for pass-by:
                                FXMLDocumentController.TNEprint("Pass-by assessment time too short","red" );
                                throw new TrainNoiseExpert.TNEexception("SHORTPASSBYTIME");
                            }
                        }
                    }
                }
                sitCounter++;
            }
        } catch (IOException | SQLException err) {
            FXMLDocumentController.TNEprint(err.getMessage());
            if(fw != null) fw.close();
            errorOccurred = true;
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating"
                    + " the input files.  Please check your input parameters and try again.",
                    "External noise calculation error");
        } catch (TrainNoiseExpert.TNEexception err) {
            FXMLDocumentController.TNEprint(err.getMessage());
            if(fw != null) fw.close();
            errorOccurred = true;

            switch (err.getMessage().replaceAll(" .*","")) {
                case "INPUTPATHLENGTH":
                {
                    String inputFileString = err.getMessage().replaceAll("INPUTPATHLENGTH ","");
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Input path length too long for ["
                        + currentInputFile + "].\nPlease try moving the file closer to the root of your drive (e.g. C:/myproject)."
                        + "\n\nFile: " + inputFileString, "Error preparing input data");
                }
                break;
                case "OUTPUTPATHLENGTH":
                {
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Results path length too long!\nPlease try moving your project closer to the root of your drive (e.g. C:/myproject).","Error preparing input data");
                }
                break;
                case "SHORTPASSBYTIME":
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Train pass-by duration too short, please increase this value.","Error preparing input data");
                    break;
                case "RECEIVERYZERO":
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Distance from track centre to receivers must not be zero.","Error preparing input data");
                    break;
                case "MISSINGROLLING":
                    break;
                case "MISSINGFILE":
                {
                    //Include missing file:
                    String missingFileString = err.getMessage().replaceAll("MISSINGFILE ","");
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing input file for ["
                        + currentInputFile + "].\nPlease check your input parameters and try again.\n\nFile: "
                        + missingFileString,
                        "External noise calculation error");
                }
                break;
                default:
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating"
                        + " the input files.  Please check your input parameters and try again.",
                        "External noise calculation error");
                    break;
            }

        } finally {
            //Close Resultsets:        
            try{ if(rss!=null)rss.close(); }catch(Exception e){}
            try{ if(rst!=null)rst.close(); }catch(Exception e){}
            try{ if(rsw!=null)rsw.close(); }catch(Exception e){}
            try{ if(rs!=null)rs.close(); }catch(Exception e){}
            try{ if(rsv!=null)rsv.close(); }catch(Exception e){}

            //Close Statements:
            try{ if(stmts!=null)stmts.close(); }catch(Exception e){}
            try{ if(stmtt!=null)stmtt.close(); }catch(Exception e){}
            try{ if(stmtw!=null)stmtw.close(); }catch(Exception e){}
            try{ if(stmt!=null)stmt.close(); }catch(Exception e){}
            try{ if(stmtv!=null)stmtv.close(); }catch(Exception e){}

            //Close connection:
            try{ if(con!=null)con.close(); }catch(Exception e){}
        }

        return sitFolders;
    }
    
}
