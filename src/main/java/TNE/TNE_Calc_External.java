/*
 * Builds the text input files for external train noise calculations from a Derby project database.
 * It runs them through an external link executable, then turns the finished results into
 * insertion-gain fits or noise-map CSV exports. The run_externalNoise task makes a results folder
 * and calls createExternalNoiseInputFiles. It lists the returned situation folders in a run file,
 * starts the executable, and polls its link and log files until the executable reports completion,
 * error, abort or timeout. The static fields carry shared state between these steps.
 * fitGroupResults and updateIGAIN correct source gains after a fit run, and exportMapResults reads
 * ExtNoise and lineXfer results into per-height exports.
 */
package TNE;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import java.text.SimpleDateFormat;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileFilter;
import javafx.scene.control.ButtonType;

/**
 * Every method and nested class at this level is static, so each calculation run reads and
 * overwrites the same fields below. The task, the input generator, the fit step and the status
 * writes depend on those values staying in place between their calls, so two runs started together
 * would share and overwrite one another's state.
 */
public class TNE_Calc_External {
    
    // global variables for calculation control
    static File externalResultsFolder;
    /**
     * This is a boxed flag shared by the input generator and call(). It starts null, and the
     * unboxing tests in createExternalNoiseInputFiles need a value, which call() supplies by
     * setting it false before generating input files. An SQL, IO or TNEexception failure during
     * generation sets it true, and call() then stops before launching anything.
     */
    static Boolean errorOccurred;
    /**
     * Holds the folder name, in yyyyMMdd_HHmmss form, of the latest non-line run. The success
     * handler copies it to TrainNoiseExpert.currentResults only for ext runs, so a cancelled or
     * failed run never becomes the current results.
     */
    static String lastAttemptedResults;
    /**
     * Holds the longest receiver-folder path met while creating source folders, reset to zero at
     * the start of each input generation. The point, line, area and box checks add their label
     * length to it to estimate how long an output file path inside those folders can become.
     */
    static int maxPathLength;
    /**
     * Holds the text from the calculation notes dialog for ext runs, or a fixed text for fit runs;
     * the value ABORT marks a dismissed dialog. call() writes it into the description file of each
     * new results folder.
     */
    static String runDescription;
    /**
     * Set only after the input files are ready, so the completion message measures the
     * executable's run time and not the preparation time.
     */
    static Date calcStart;
        
    /**
     * Returns the Rolling subfolder, under the project Results folder, whose parent folder name
     * sorts highest, or null when no results folder has one. Because results folders are named
     * with the fixed-width yyyyMMdd_HHmmss stamp, the lexically largest name is the most recent
     * run.
     */
    public static File findRollFolder(File extFolder) {
        File rollFolder = null;
        // Each child of Results is probed for a Rolling subfolder; a plain file there simply fails
        // the exists test below.
        File resultsPath = new File(TrainNoiseExpert.TNE_projectPath,"Results");
        File[] indResFolders = resultsPath.listFiles();
        for(File indResFolder:indResFolders) {
            File possRollFolder = new File(indResFolder, "Rolling");
            if (possRollFolder.exists()) {
                if (rollFolder==null) {
                    rollFolder = possRollFolder;
                } else {
                    // Every stamp has the same width and digits compare in order, so compareTo
                    // keeps the later stamp. For example, two names that share a date and differ
                    // only in the time part resolve to the later time.
                    if (possRollFolder.getParentFile().getName().compareTo(rollFolder.getParentFile().getName())>0) {
                        rollFolder = possRollFolder;
                    }
                }
            }
        }
        // A null result means no rolling results exist at all; the caller turns that into a
        // user-facing error rather than continuing.
        return rollFolder;
    }
    
    /**
     * Decides whether the run needs earlier rolling-noise results before any files are written.
     * This check applies to ext runs, and to map runs that export rolling terms. When an enabled
     * situation has a moving train with an enabled wheelset, it locates the newest Rolling folder
     * and rejects it unless that run's status file reports success. All other result types go
     * straight to the three-argument overload with no rolling folder. The method returns null
     * whenever errorOccurred is true by the end.
     */
    public static ArrayList<File> createExternalNoiseInputFiles(File extFolder, extResultsParams extParams) {
        //Identify rolling fields
        Boolean includesRolling = false;
        // exportRollingTerms is only consulted for map runs; fit and line runs skip the database
        // scan entirely via the else branch.
        if (extParams.resType.equals("ext") || (extParams.resType.equals("map") && extParams.exportRollingTerms==true)) {
            
            Connection con = null;  
            Statement sitStmt = null;
            Statement vehStmt = null;
            Statement wheelStmt = null;
            ResultSet sitRs = null;
            ResultSet vehRs = null;
            ResultSet wheelRs = null;
            
            try {
                String url = "jdbc:derby:" + extParams.modelPath;
                // The embedded Derby URL is built from the model path, with empty user name and
                // password.
                con = DriverManager.getConnection(url, "", "");
                // Three separate scrollable statements are needed because executing a JDBC
                // statement again closes its current result set. The situation, vehicle and
                // wheelset loops are nested, so each level must own its statement.
                sitStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                vehStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                wheelStmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Situations are scanned in ID order and the scan stops at the first one proving
                // rolling noise is present, so later situations are never read.
                sitRs = sitStmt.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
            
                while (sitRs.next()) { //for each situation
                    if (sitRs.getBoolean(("ENABLED")) == true) {
                        // A SPEEDTYPE containing "range" means TRAINSPEEDS holds a comma list, for
                        // example "40,80,120" giving [40.0, 80.0, 120.0]. Otherwise the single
                        // TRAINSPEED column is used.
                        boolean hasSpeedRange = sitRs.getString(("SPEEDTYPE")).contains("range");
                                        
                        ArrayList<Double> trainSpeeds = new ArrayList<Double>();
                        if (hasSpeedRange) {
                            String speedValueString = sitRs.getString(("TRAINSPEEDS"));
                            // A limit of -1 keeps trailing empty fields, so a list such as "40,"
                            // yields an empty entry. Double.valueOf then throws
                            // NumberFormatException, which the SQLException catch below does not
                            // handle.
                            String[] speedValuesString = speedValueString.split(",",-1);
                            for (int i=0; i<speedValuesString.length; i++) trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                        } else trainSpeeds.add(sitRs.getDouble(("TRAINSPEED")));
                                        
                        //If there is more than one speed value or the single speed is nonzero:
                        //look for enabled wheelsets in the vehicles of this train group.
                        int trainGroup = sitRs.getInt(("TRAINGROUP"));
                        // A single speed of zero is a standstill case with no wheel rolling, so
                        // its wheelsets are not examined. Any speed range is examined even if its
                        // first value is zero.
                        if((trainSpeeds.get(0) != 0) | (trainSpeeds.size() > 1)) {
                            // Vehicles are read in VPOSITION order. Re-executing vehStmt for the
                            // next situation closes the previous vehicle result set.
                            vehRs = vehStmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + trainGroup + 
                                                            " ORDER BY VPOSITION ASC");

                            while (vehRs.next()) {
                                wheelRs = wheelStmt.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" +
                                                                    vehRs.getInt(("VEHICLEGROUP")) +
                                                                    " ORDER BY ID ASC");
                                // The first enabled wheelset is enough. The breaks here and below
                                // unwind the wheelset, vehicle and situation loops in turn so no
                                // further queries run.
                                while (wheelRs.next()) {
                                    //an enabled wheelset means rolling noise is included
                                    if (wheelRs.getBoolean("ENABLED")) {
                                        includesRolling = true;
                                    }                                    
                                    if (includesRolling) break;
                                }
                                if (includesRolling) break;
                            }
                        }
                        if (includesRolling) break;
                    }
                }
            } catch (SQLException ex) {
                // A database failure is printed and flagged, and the later check on errorOccurred
                // returns null without creating any files.
                FXMLDocumentController.TNEprint(ex.getMessage());
                errorOccurred = true;
            } finally { 
                // Each close sits in its own try so that one failing close does not skip the
                // others; the connection is closed last.
                try {if(sitRs!=null) sitRs.close();} catch(Exception e) { }
                try {if(vehRs!=null) vehRs.close();} catch(Exception e) { }
                try {if(wheelRs!=null) wheelRs.close();} catch(Exception e) { }
                try {if(sitStmt!=null) sitStmt.close();} catch(Exception e) { }
                try {if(con!=null) con.close();} catch(Exception e) { }
            }
        } else {
            // Runs that never need rolling results delegate immediately with a null rolling
            // folder, so the status-file checks below are skipped.
            return createExternalNoiseInputFiles(extFolder, null, extParams);
        }
        
        File myRollFolder = null;
        // The rolling results must exist and have finished cleanly, because the generated wheelset
        // lines point into that folder's per-wheelset SWL files.
        if (includesRolling) {
            myRollFolder = findRollFolder(extFolder);
                        
            //Read status file to confirm if the previous calculation has finished correctly
            String myStatus = "";
            if (myRollFolder!=null) {
                // The status file sits in the timestamped results folder that contains Rolling,
                // which is the same place call() writes the status of external runs. It is read
                // here with readTxtFile at index 0.
                File statusFile = new File(myRollFolder.getParentFile(), "calcstatus.txt");
                FXMLDocumentController.TNEprint("Reading status file: " + statusFile.getPath());
                if (statusFile.exists()) {
                    myStatus = TrainNoiseExpert.readTxtFile(statusFile, 0);
                    FXMLDocumentController.TNEprint(myStatus);
                    // Only content containing "error" or "aborted" is rejected. Any other text,
                    // including a status such as OK or one still reporting a started calculation,
                    // lets the run continue.
                    if (myStatus.contains("error")) {
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The last rolling noise "
                                + "calculation generated errors, please successfully run a rolling noise calculation "
                                + "first.",
                                "Rolling noise results not found");
                        errorOccurred = true;
                    } else if (myStatus.contains("aborted")) {
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The last rolling noise "
                                + "calculation was aborted by the user, please successfully run a rolling noise "
                                + "calculation first.",
                                "Rolling noise results not found");
                        errorOccurred = true;
                    } 
                } else {
                    // A rolling folder without a status file is treated as an unknown outcome and
                    // blocks the run, just like a failed one.
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Unknown calculation status for the"
                            + " last rolling noise calculation. Please successfully run a rolling noise calculation "
                            + "first.",
                            "Rolling noise results not found");
                    errorOccurred = true;
                }
            } else {
                // No Rolling folder anywhere under Results, while rolling noise is needed, also
                // stops the run with its own message.
                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Rolling noise calculation results "
                        + "were not found. Please successfully run a rolling noise calculation first.",
                        "Rolling noise results not found");
                errorOccurred = true;
            }
        }
        // Reaching here with errorOccurred still null would throw on unboxing; call() assigns it
        // before this method is used.
        if (errorOccurred) return null;
        
        // rollFolder may legitimately be null when no enabled wheelset was found, and the overload
        // then writes empty wheelset files.
        return createExternalNoiseInputFiles(extFolder, myRollFolder, extParams);
    }
    
    //Function to create external noise input files for the required situations:
    public static ArrayList<File> createExternalNoiseInputFiles(File extFolder, File rollFolder, extResultsParams extParams) {

        // Main generator of input files. For each selected situation and each train speed it
        // creates a fresh numbered folder holding InputFiles, receiver result folders and one
        // folder per vehicle with its source files. The returned list holds those situation
        // folders in creation order and is what call() writes into the run file. On any caught
        // error the partial list is still returned, with errorOccurred and TNEerr_current set.
        ArrayList<File> sitFolders = new ArrayList<>();

        // currentComponent and currentInputFile are updated before every path lookup, so the catch
        // blocks can name the input that caused a path-length or missing-file error.
        FXMLDocumentController.TNEprint("Creating external noise input files...");

        String currentComponent = "";
        String currentInputFile = "";
        // maxPathLength is shared static state and must start from zero each run, otherwise a long
        // path from an earlier run would trip the checks below.
        maxPathLength = 0;

        //Set up write:
        PrintWriter fw = null;

        //Setup Statements & Resultsets:
        Connection con = null;
        // stmts drives situations, stmtv vehicles, stmtw wheelsets and source lists, and stmt
        // every single-record lookup. Because the one stmt feeds rs for many consecutive queries,
        // each rs value is fully read before the next stmt query replaces it.
        Statement stmts = null, stmtw = null, stmt = null, stmtv = null, stmtt = null;
        ResultSet rss = null, rst = null, rsw = null, rs = null, rsv = null;

        try {

            //Setup DB query:
            String url = "jdbc:derby:" + extParams.modelPath;
            // Each generation opens its own connection to the model path carried in extParams,
            // which defaults to the project database.
            con = DriverManager.getConnection(url, "", "");

            //Setup Statements & Resultsets:
            stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            // These statements are scrollable because the vehicle loops step forward and back with
            // next and previous to look ahead at the following vehicle.
            stmtw = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

            //Get query with search criteria based on calculation type:
            if(extParams.resType.equals("ext") || extParams.resType.equals("line")) {
                // ext and line runs read every situation; the situation selection below narrows
                // line runs to one ID.
                rss = stmts.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
            } else {
                // fit and map runs query only the requested situation. Its counter below therefore
                // stays at 1, giving a "0001_" folder prefix.
                rss = stmts.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + extParams.sitID);
            }
                        
            // The counter advances for every situation row read, enabled or not, so folder
            // prefixes follow the row's position in ID order rather than the count of processed
            // situations.
            int sitCounter = 1;

            // Row selection: line runs take only sitID, whether enabled or not. fit runs take
            // their single row whether enabled or not. ext and map runs take enabled rows only.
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
                    // These group IDs link the situation to its track, environment and
                    // receiver-set records, which are each looked up by ID further down.
                    int TRACKGROUP = rss.getInt("TRACKGROUP");
                    int ENVIRONMENTGROUP = rss.getInt("ENVIRONMENTGROUP");
                    int RECEIVERSGROUP = rss.getInt("RECEIVERSGROUP");
                    int SITID = rss.getInt("ID");
                    String ROUGHTYPE = rss.getString("ROUGHTYPE");

                    //Check vehicles:
                    rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="
                        + TRAINGROUP + " ORDER BY VPOSITION ASC");
                    // This label lets the first enabled wheelset end both the wheelset and the
                    // vehicle scan at once, since one is enough to know rolling noise applies.
                    vehicleLoop:
                    while (rsv.next()) {

                        //Check wheelsets:
                        rsw = stmtw.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP="
                            + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
                        // Re-executing stmtw for each vehicle closes the previous wheelset result
                        // set. This works because the inner loop finishes before the next vehicle
                        // row is read.
                        while (rsw.next()) {
                            if (rsw.getBoolean("ENABLED") == true) {
                                includesRolling = true;
                                break vehicleLoop;
                            }
                        }
                    }
                    
                    // currentComponent names the situation in error messages. Later source
                    // sections extend it with the source label.
                    currentComponent = "Situation: " + rss.getString("LABEL");

                    //Get combined track/wheel roughness file:
                    currentInputFile = currentComponent + " (Combined roughness file)";
                    // The combined roughness path is resolved only when wheelsets are enabled and
                    // ROUGHTYPE contains "ombined", which matches either capitalisation of
                    // "Combined". Otherwise it stays an empty string that the wheelset line never
                    // uses.
                    String ROUGHFILE_COMBINED = includesRolling && ROUGHTYPE.contains("ombined") ? 
                        new FXMLDocumentController.defFilePath(rss.getString("ROUGHFILE")).getandcheckLongpath() : "";

                    //Check contact filter details:
                    String CONTACTMODEL = rss.getString("CONTACTMODEL");
                    // A contact filter is computed only when the roughness input does not already
                    // include one and is not unit roughness. In those two cases the integer model
                    // code stays 0.
                    Boolean calcContact = !ROUGHTYPE.contains("inc contact filter") && !ROUGHTYPE.contains("Unit");

                    //Convert contact model to integer:
                    int CONTACTMODELINT = 0;

                    // The contact model becomes a code written into each wheelset line: Remington
                    // gives 1, DPRS gives 2, and any other name, or no filter, gives 0.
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

                    // A fit run with a supplied speed ignores the situation's own speed settings
                    // and produces exactly one speed folder.
                    if (extParams.resType.equals("fit") && extParams.trainSpeed != null) {
                        //Use supplied speed:
                        trainSpeeds.add(extParams.trainSpeed);
                    } else if (hasSpeedRange) {
                        // The parsing here matches the rolling check above, so the same comma list
                        // gives the same speeds and folder names in both places.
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
                        // Duration and increment are set on every path below, since both are
                        // written into the calculation settings file.
                        double TIMEINCREMENT;
                        // The two-element array is replaced by passbyDuration's result whenever
                        // automatic timing applies; otherwise it stays unused.
                        double[] myAutoDuration = new double[2];

                        // Automatic timing is used when the situation asks for it, for each speed
                        // of a range, and always for fits, because the duration depends on the
                        // speed. passbyDuration returns [duration, increment].
                        if (rss.getBoolean("AUTOTIME") || hasSpeedRange || extParams.resType.equals("fit")) {
                            myAutoDuration = TNE_Calcs.passbyDuration(SITID, trainSpeed);
                            PASSBYDURATION = myAutoDuration[0];
                            // A speed range with manual timing still gets an automatic,
                            // speed-dependent duration but keeps the user's time increment from
                            // the database.
                            if (hasSpeedRange && !rss.getBoolean("AUTOTIME")) {
                                TIMEINCREMENT = rss.getDouble("TIMEINCREMENT");
                            } else {
                                TIMEINCREMENT = myAutoDuration[1];
                            }
                        } else {
                            // Manual timing for a single speed takes both values straight from the
                            // situation record.
                            PASSBYDURATION = rss.getDouble("PASSBYDURATION");
                            TIMEINCREMENT = rss.getDouble("TIMEINCREMENT");
                        }

                        //Create folder for all situation files:
                        String sitLabel = String.format("%04d",sitCounter) + "_" + rss.getString("LABEL");

                        //Add train speed to folders if applicable:
                        if(hasSpeedRange) {
                            // Speed ranges get one folder per speed. For example, counter 3, label
                            // "Bridge" and speed 80.0 give "0003_Bridge - 80 kph". Locale.UK keeps
                            // the number format independent of the machine locale, and %.0f rounds
                            // 80.4 to "80".
                            sitLabel = sitLabel + " - " + String.format(Locale.UK,"%1$.0f",trainSpeed) + " kph";  
                        }

                        //Create situation folders:
                        File sitFolder = new File(extFolder, sitLabel);
                        // InputFiles holds the four situation-level text files written below.
                        File inFilesFolder = new File(sitFolder, "InputFiles");
                        try {
                            // A folder left from an earlier run with the same name is removed
                            // until it no longer exists. Exceptions are only printed, so creation
                            // carries on afterwards.
                            while(sitFolder.exists()){
                                //Delete old folder:
                                ReviewResultsWindowController.deleteDir(sitFolder);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //Create folders:
                        Files.createDirectories(inFilesFolder.toPath());

                        // createDirectories also creates any missing parents and does nothing for
                        // an existing folder; the returned paths anchor the receiver subfolders.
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
                            // The 2D train image is taken through runLater because the JavaFX
                            // scene graph may only be touched on the application thread, while
                            // this method runs in the task's background thread. The image is
                            // therefore written asynchronously and may appear after later files.
                            Platform.runLater(() -> { 
                                //Get situation 2D drawing panel (listview item):
                                TreeItem<FXMLDocumentController.TNE_DataCellItem> sitTreeItem = TrainNoiseExpert.TNEcontroller.getSituationItem_byID(SITID);
                                // A situation missing from the tree, for example one the tree does
                                // not show, is skipped silently and gets no image.
                                if(sitTreeItem != null){
                                    //Get stackpane with 2D drawings:
                                    StackPane sit_StackPane = sitTreeItem.getValue().modelView.modelView2D;
                                    
                                    //Get hbox with train/track 2D drawing:
                                    HBox trainHBox = (HBox) sit_StackPane.getChildren().get(1);
                                    // Each speed iteration captures its own sitFolder, so range
                                    // runs get one image per speed folder.
                                    File trainImageFile = new File(sitFolder, "trainview2D.png");
                                    TrainNoiseExpert.TNEcontroller.exportImage_save(trainHBox,true,trainImageFile,true);
                                }
                            });
                        }

                        //Get track details:
                        rs = stmt.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + TRACKGROUP);
                        // first moves to the single matching row. If the ID matches nothing, the
                        // following getDouble raises SQLException, which the catch below reports
                        // as a generic input-file problem.
                        rs.first();

                        double TRACKGUAGE = rs.getDouble("TRACKGUAGE");
                        double SLEEPERHS = rs.getDouble("SLEEPERHS");
                        double SLEEPERHC = rs.getDouble("SLEEPERHC");
                        double RAILHEIGHT = rs.getDouble("RAILHEIGHT");

                        //Track absorption for beta only:
                        Boolean INCLUDETRACKABS;
                        // Track absorption is honoured only when the beta preference is on;
                        // otherwise the wheelset lines always carry the flag value 0.
                        if(TrainNoiseExpert.TNEpref_AllowBeta) {
                            INCLUDETRACKABS = rss.getBoolean("INCLUDETRACKABS");
                        } else {
                            INCLUDETRACKABS = false;
                        }
                        
                        // ABSRATIO and ABSFILE are read here but written per wheelset. The
                        // absorption file path is only resolved there, when an enabled wheelset
                        // has rolling results.
                        Double ABSRATIO = rs.getDouble("ABSRATIO");
                        String ABSFILE = rs.getString("ABSFILE");

                        // Separate roughness ("Sep") needs a track roughness file from the track
                        // record, and each wheelset's own wheel file later.
                        currentInputFile = currentComponent + " (Track roughness file)";
                        String ROUGHFILE_TRACK = ROUGHTYPE.contains("Sep") ? 
                            new FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE")).getandcheckLongpath() : "";

                        //Get environmental settings:
                        rs = stmt.executeQuery("SELECT * FROM ENVIRONMENTDATA WHERE ID= " + ENVIRONMENTGROUP);
                        // The environment record supplies air, ground and barrier-group settings
                        // for the properties file.
                        rs.first();

                        double AIRDENSITY = rs.getDouble("AIRDENSITY");
                        double SOUNDSPEED = rs.getDouble("SOUNDSPEED");
                        double GROUNDHEIGHT = rs.getDouble("GROUNDHEIGHT");
                        double GROUNDTHICKNESS = rs.getDouble("GROUNDTHICKNESS");
                        double GROUNDFLOWRES = rs.getDouble("GROUNDFLOWRES");
                        double GROUNDPOROSITY = rs.getDouble("GROUNDPOROSITY");
                        double GROUNDTORT = rs.getDouble("GROUNDTORT");

                        // The ground model name selects the keyword written to the properties file
                        // by the switch further down.
                        String GROUNDABSMODEL = rs.getString("GROUNDABSMODEL");

                        // A null model becomes an empty string so that the switch writes "off"
                        // instead of throwing on a null selector.
                        if (GROUNDABSMODEL==null) {
                            GROUNDABSMODEL = "";
                        }

                        //Get calculation frequencies:
                        rs = stmt.executeQuery("SELECT * FROM CALCSETTINGS ORDER BY ID ASC");
                        // Only the first CALCSETTINGS row in ID order is used. SPREADMODE from it
                        // decides each wheelset's spread code.
                        rs.first();

                        //Read calculation frequency range:
                        rs.getDouble("FREQSTART");
                        rs.getDouble("FREQEND");

                        //Get spread mode:
                        String SPREADTXT = rs.getString("SPREADMODE");

                        //Get barrier data:
                        String BarrierYString = "";
                        // The Y and Z lists grow in step, so the n-th value of each string belongs
                        // to the same barrier.
                        String BarrierZString = "";
                        int BarrierCalcType = 1;
                        int BarrierGroundRefl = 4;

                        //Loop barriers:
                        rs = stmt.executeQuery("SELECT * FROM BARRIERS WHERE ENVIRONMENTGROUP=" + ENVIRONMENTGROUP
                            + " ORDER BY ID ASC");
                        // Enabled barriers are appended in ID order as two-decimal,
                        // space-separated values. For example, barriers at 3.5 m and -4 m give
                        // "3.50 -4.00 ". With none, both lines are written empty.
                        while (rs.next()) {
                            if(rs.getBoolean("ENABLED")) {
                                // Locale.UK forces a decimal point, so a machine locale using
                                // commas cannot produce a value that splits into two.
                                BarrierYString = BarrierYString + String.format(Locale.UK,"%1$.2f", rs.getDouble("YPOSITION")) + " ";
                                BarrierZString = BarrierZString + String.format(Locale.UK,"%1$.2f", rs.getDouble("ZHEIGHT")) + " ";
                            }
                        }

                        //Create external calculation Properties file:
                        File TNEext_Properties = new File(inFilesFolder, "TNEext_Properties.txt");
                        // The properties file is one bare value per line with no keys, so the line
                        // position alone identifies each value and the order below must not
                        // change.
                        TNEext_Properties.createNewFile();
                        fw = new PrintWriter(TNEext_Properties.getPath());

                        fw.println(AIRDENSITY);
                        fw.println(20);
                        fw.println(SOUNDSPEED);           
                        fw.println(TIMEINCREMENT);

                        // The database model names map to short keywords: Rigid, Miki, DelBaz and
                        // HamBer. Any other value, including an empty one, writes "off".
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
                            // The accented name is written as a Unicode escape so the match does
                            // not depend on the source file's encoding.
                            case "Hamet-B\u00e9rengier":
                                fw.println("HamBer");
                                break;
                            default:
                                fw.println("off");
                                break;
                        }
                        
                        // The ground parameters are written even when the model is off, keeping
                        // every later line at a fixed position.
                        fw.println(GROUNDFLOWRES);
                        fw.println(GROUNDTHICKNESS);
                        fw.println(GROUNDTORT);
                        fw.println(GROUNDPOROSITY);
                        fw.println(GROUNDHEIGHT);

                        // The barrier Y and Z strings are followed by two integers that are set
                        // above and never read from the database.
                        fw.println(BarrierYString);
                        fw.println(BarrierZString);
                        fw.println(BarrierCalcType);
                        fw.println(BarrierGroundRefl);

                        fw.close();

                        //Create calculation settings file:
                        File TNEext_CalcSettings = new File(inFilesFolder, "TNEext_CalcSettings.txt");
                        TNEext_CalcSettings.createNewFile();
                        // The calculation settings file holds the frequency limits, the Doppler
                        // flag, the duration and a pass-by flag.
                        fw = new PrintWriter(TNEext_CalcSettings.getPath());

                        // Frequency limits are written as rounded 10·log10 values. Line runs get
                        // 20 → 13 and 20000 → 43. Every other run gets 25 → 14 and 10000 → 40.
                        if(extParams.resType.equals("line")) {
                            fw.println((int) Math.round(10.0 * Math.log10(20.0)));
                            fw.println((int) Math.round(10.0 * Math.log10(20000.0)));
                        } else {
                            fw.println((int) Math.round(10.0 * Math.log10(25.0)));
                            fw.println((int) Math.round(10.0 * Math.log10(10000.0)));
                        }

                        // The Doppler option becomes 1 or 0. It is always 0 for line runs, because
                        // INCLUDEDOPPLER is forced false above.
                        fw.println(INCLUDEDOPPLER ? 1 : 0);
                        // An infinite duration is written as "Inf" rather than Java's default
                        // "Infinity" text.
                        fw.println(PASSBYDURATION == Double.POSITIVE_INFINITY ? "Inf" : PASSBYDURATION);
                        
                        // The last flag is 0 only for standstill ext or line runs. Every pass-by,
                        // and standstill fit or map runs, write 1.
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
                        // The train file carries only the track gauge and this iteration's speed.
                        fw.println(TRACKGUAGE);
                        fw.println(trainSpeed);
                        fw.close();

                        //File with list of receivers:
                        ArrayList<String> recList = new ArrayList<>();
                        // The counter numbers receivers from 1 in query order, giving folder names
                        // such as "0001_R1".
                        int recCounter = 0;

                        //Get unit source heights:
                        rs = stmt.executeQuery("SELECT * FROM RECEIVERSETS WHERE ID=" + RECEIVERSGROUP);
                        // The receiver-set record supplies the heights text placed on the first
                        // line of the receivers file.
                        rs.first();
                        String LPUNITHEIGHTS = rs.getString("LPUNITHEIGHTS");

                        //Create file with receiver details:
                        File TNEext_sitReceivers = new File(inFilesFolder, "TNEext_Receivers.txt");

                        //Get details of particular receivers:
                        if (extParams.resType.equals("ext") || extParams.resType.equals("line")) {
                            // ext and line runs take every receiver of the set whose TYPE matches
                            // this speed's calcType, Passby or Standstill, in ID order.
                            rs = stmt.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='"
                                + calcType + "' AND RECEIVERSGROUP=" + RECEIVERSGROUP + " ORDER BY ID");
                        } else {
                            // fit and map runs compute only the first chosen receiver, whatever
                            // its type.
                            rs = stmt.executeQuery("SELECT * FROM RECEIVERS WHERE ID=" + extParams.rec1ID);
                        }

                        fw = new PrintWriter(TNEext_sitReceivers.getPath());

                        //Add unit source height information (same format as receivers):
                        fw.println(LPUNITHEIGHTS + ", 0.0, 0.0, 0.0");

                        //Add receivers:
                        while (rs.next()) {
                            // recList drives all receiver folder creation below. Its entries must
                            // match the folder names the results are later looked up under.
                            recCounter++;
                            recList.add(String.format("%04d",recCounter) + "_" + rs.getString("LABEL"));
                            // Each receiver line is "label, x, y, z". The first line of the file
                            // mimics this format with the unit-source heights in the label slot
                            // and zero coordinates.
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
                            // These three names are added only for standstill ext or line runs.
                            // They get folders like real receivers but no line in the receivers
                            // file.
                            recList.add("LpUnit");
                            recList.add("LpUnit_upper");
                        }

                        // The writer is closed before any folders are made, so the receivers file
                        // is complete even if folder creation fails.
                        fw.close();

                        // Create receiver output folders:
                        for(String rec: recList) {
                            //For all vehicle contributions:
                            File recFolder = new File(sitAllVPath.toFile(), rec);
                            // Each receiver gets a folder under both AllVehicles and
                            // Contributions; paths with existing folders are left as they are.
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

                        // The train length sums every vehicle length plus every rear gap except
                        // the last vehicle's. For example, two 20 m vehicles with 1 m gaps give
                        // 20+1+20 = 41 m. It places and sizes the track reference lines in line
                        // runs.
                        double trainLength = 0.0;

                        // The vehicle query is re-run here because the selection loop above left
                        // the previous vehicle cursor at an arbitrary row.
                        while (rsv.next()) {
                            //Get vehicle data:
                            rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID="
                                + rsv.getInt("VEHICLEGROUP"));
                            // The vehicle's length comes from its VEHICLEDATA record, matched by
                            // VEHICLEGROUP.
                            rs.first();

                            // Stepping next and then previous looks ahead to see if another
                            // vehicle follows without losing the current row. On the last row,
                            // next moves past the end and previous returns, so the loop's own next
                            // then ends the loop.
                            if (rsv.next() == true) {
                                // A vehicle with a successor adds its own rear gap, read from the
                                // current row after previous has restored it.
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

                        // cumDistFromFront is the distance from the train front to the current
                        // vehicle's front. Because every vehicle adds its own length and gap, its
                        // final value also includes the last vehicle's rear gap, and the pass-by
                        // check at the end uses that final value.
                        double cumDistFromFront = 0.0;
                        // vehCounter is 1 only for the first vehicle by VPOSITION, which alone
                        // receives the track reference line sources in line runs.
                        int vehCounter = 0;
                        
                        while (rsv.next()) {
                            // The counter is raised before any file work, so the first vehicle
                            // tests as 1 below.
                            vehCounter++;

                            //Create vehicle folder:
                            String vehLabel = String.format("%03d",rsv.getInt("VPOSITION"))
                                + "_" + String.format("%04d",rsv.getInt("ID")) + "_" + rsv.getString("LABEL");
                            // A vehicle folder is named from position, ID and label. For example,
                            // position 2, ID 15 and "Coach" give "002_0015_Coach".
                            // exportMapResults rebuilds the same format to find the wheelsets
                            // file.
                            File vehFolder = new File(sitFolder, vehLabel);
                            // The returned path is reused as the parent for every per-vehicle text
                            // file and SWL spectrum file.
                            Path vehFolderPath = Files.createDirectories(vehFolder.toPath());

                            //Create folders for vehicle elements:
                            File wheelsetsFolder = new File(vehFolder,"Wheelsets");
                            // These folder names are created below as per-source-type result
                            // folders, each with one subfolder per receiver.
                            File pointsourcesFolder = new File(vehFolder,"Point sources");
                            File linesourcesFolder = new File(vehFolder,"Line sources");
                            File areasourcesFolder = new File(vehFolder,"Area sources");
                            File boxsourcesFolder = new File(vehFolder,"Box sources");

                            //Collect sources:
                            ArrayList<File> sourcetypeList = new ArrayList<>();
                            // Wheelset result folders exist only for pass-by, since standstill
                            // runs carry no rolling sources.
                            if(calcType.equals("Passby")) sourcetypeList.add(wheelsetsFolder);
                            sourcetypeList.add(pointsourcesFolder);
                            sourcetypeList.add(linesourcesFolder);
                            sourcetypeList.add(areasourcesFolder);
                            sourcetypeList.add(boxsourcesFolder);

                            // Each source type folder gets one subfolder per receiver, so a
                            // results file always has a ready destination.
                            for(File srctypeFolder: sourcetypeList) {
                                //Create folder:
                                Files.createDirectories(srctypeFolder.toPath());

                                //create receiver sub-folders:
                                for(String rec: recList) {
                                    // Only the receiver folder paths feed maxPathLength; deeper
                                    // source-level names are checked separately against it below.
                                    File recFolder = new File(srctypeFolder, rec);

                                    // maxPathLength keeps the largest receiver-folder path length
                                    // seen across every vehicle and type in this run, not just the
                                    // current one.
                                    maxPathLength = Math.max(recFolder.toPath().toString().length(),maxPathLength);

                                    //Check for too long paths:
                                    if(maxPathLength > 246) {
                                        FXMLDocumentController.TNEprint("Path length potentially too long (source folder)","red" );
                                        // A path over 246 characters stops the run with code
                                        // PATHLENGTH. That code is not listed in the catch switch,
                                        // so the user sees the default message.
                                        throw new TrainNoiseExpert.TNEexception("PATHLENGTH");
                                    }
                                    // The folder is created only after the length check, so an
                                    // over-long path is never created.
                                    Files.createDirectories(recFolder.toPath());
                                }
                            }

                            //---------------------------------------------------------------------
                            //Create Vehicle.txt file:
                            rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID="
                                + rsv.getInt("VEHICLEGROUP"));
                            // The vehicle record is queried again because the train-length pass
                            // above already moved on to other rows.
                            rs.first();

                            //Get vehicle details:
                            double VLENGTH = rs.getDouble("VLENGTH");               
                            // The vehicle record supplies height, floor and width, while gap, flip
                            // state and label come from the train's vehicle row.
                            double VROOFHEIGHT = rs.getDouble("VROOFHEIGHT");
                            double VFLOORHEIGHT = rs.getDouble("VFLOORHEIGHT");
                            double VWIDTH = rs.getDouble("VWIDTH");

                            // VREARGAP belongs to this position in the train, so the same vehicle
                            // record can have different gaps in different trains.
                            double VREARGAP = rsv.getDouble("VREARGAP");
                            // A flipped vehicle has its source x positions measured from the other
                            // end and its y positions negated in the sections below.
                            boolean flipVehicle = rsv.getBoolean("FLIPVEHICLE");

                            String VLABEL = rsv.getString("LABEL");

                            // The vehicle file holds front offset, effective length, roof height,
                            // floor height, width and label, one per line.
                            File TNEext_veh = new File(vehFolderPath.toFile(), "TNEext_Vehicle.txt");
                            // The file is created first and the writer then fills it; PrintWriter
                            // on a File truncates any existing content.
                            TNEext_veh.createNewFile();

                            // The writer is reassigned to fw so the catch blocks can close
                            // whichever file is open when an error occurs.
                            fw = new PrintWriter(TNEext_veh);

                            // The first line is the offset of this vehicle's front from the train
                            // front, for example 0.0 for the first vehicle and 21.0 for the second
                            // in the 20 m plus 1 m example.
                            fw.println(cumDistFromFront);

                            // The effective length includes the rear gap except for the last
                            // vehicle, so the lengths of all vehicles sum to the train length. It
                            // is also the length about which flipped source positions are
                            // mirrored.
                            double VLENGTH_A;
                            // This uses the same look-ahead pattern as the train-length pass, and
                            // previous restores the current row before its VEHICLEGROUP is read
                            // again.
                            if (rsv.next() == true) {
                                VLENGTH_A = VLENGTH + VREARGAP;
                                rsv.previous();
                            } else {
                                VLENGTH_A = VLENGTH;
                                rsv.previous();
                            }

                            // The effective length is written here, while the cumulative offset
                            // below advances by length plus gap for every vehicle.
                            fw.println(VLENGTH_A);
                            fw.println(VROOFHEIGHT);
                            fw.println(VFLOORHEIGHT);
                            fw.println(VWIDTH);
                            fw.println(VLABEL);

                            // The vehicle file is closed before the wheelset file is opened, since
                            // fw holds only one writer at a time.
                            fw.close();

                            //Update total distance from start of train to front of current vehicle for next vehicle:
                            cumDistFromFront = cumDistFromFront + VLENGTH + VREARGAP;

                            //---------------------------------------------------------------------

                            //Create rolling sources file:
                            File TNEext_vehWheelsets = new File(vehFolderPath.toFile(), "TNEext_Wheelsets.txt");
                            // The wheelset file always exists, possibly empty, so every vehicle
                            // folder has the same set of files whether or not rolling sources are
                            // written.
                            TNEext_vehWheelsets.createNewFile();

                            // Wheelset lines are written only for pass-by, non-line runs that have
                            // a rolling folder. A standstill run, or a run with no enabled
                            // wheelsets, leaves the file empty.
                            if (calcType.equals("Passby") && !extParams.resType.equals("line") && rollFolder != null) {

                                //Rolling results folder for this situation:
                                File sitRollFolder = new File(rollFolder,sitLabel);

                                //Check existence of wheelsets:
                                rsw = stmtw.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
                                // The writer is opened only in this branch, so the fw.close below
                                // matches it.
                                fw = new PrintWriter(TNEext_vehWheelsets);

                                // Wheelsets are read in ID order; disabled ones are skipped
                                // without writing a line.
                                while (rsw.next()) {

                                    // The enabled check is made per wheelset row, so a vehicle can
                                    // mix enabled and disabled wheelsets.
                                    if (rsw.getBoolean("ENABLED") == true) {
                                                                            
                                        // This lookup reuses stmt; the vehicle and wheelset
                                        // cursors live on other statements and stay valid.
                                        rs = stmt.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID="
                                            + rsw.getInt("WHEELGROUP"));   
                                        // The wheelset data record gives diameter, bogie cavity
                                        // values, label and the separate wheel roughness file.
                                        rs.first();

                                        // This label uses the data record's ID and label and must
                                        // match the per-wheelset folder name inside the rolling
                                        // results. For example, ID 7 and "Wheel" give
                                        // "0007_Wheel".
                                        String wsdLabel = String.format("%04d",rs.getInt("ID")) + "_" + rs.getString("LABEL"); 
                                        // The bogie cavity length, height and open ratio are
                                        // passed through unchanged as the last fields before the
                                        // side mode.
                                        Double BOGIECAVLENGTH = rs.getDouble("BOGIECAVLENGTH");
                                        Double BOGIECAVHEIGHT = rs.getDouble("BOGIECAVHEIGHT");
                                        Double BOGIEOPENRATIO = rs.getDouble("BOGIEOPENRATIO");
                                        // Flipping measures the wheelset from the other end of the
                                        // effective length. For example, length 21 and distance 3
                                        // give 18.
                                        Double DISTANCEFROMFRONT = flipVehicle ? VLENGTH_A - rsw.getDouble("DISTANCEFROMFRONT")
                                            : rsw.getDouble("DISTANCEFROMFRONT");
                                        
                                        // currentComponent now names the wheelset too, so a
                                        // failing wheel-file lookup is reported against it.
                                        currentComponent = "Situation: " + rss.getString("LABEL") + ", Wheelset: " 
                                            + rs.getString("LABEL");

                                        //Check current wheelset wheel roughness:
                                        currentInputFile = currentComponent + " (Wheel roughness file)";
                                        // A wheel roughness file is resolved only for separate
                                        // roughness; other roughness types leave it empty.
                                        String ROUGHFILE_WHEEL = ROUGHTYPE.contains("Sep") ? 
                                            new FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE")).getandcheckLongpath() : "";

                                        // Rolling results are expected in the rolling run's folder
                                        // for this same situation label, then in the wheelset's
                                        // data-label folder.
                                        File wsRollFolder = new File(sitRollFolder, wsdLabel);

                                        //Check existence of rolling source files:
                                        if (wsRollFolder.exists()) {

                                            //Write values to file:
                                            String rough1;
                                            // Roughness fields: separate gives the track and wheel
                                            // files, Unit gives "Unit", TSI gives "TSI+", and any
                                            // other type gives the combined file. The second field
                                            // is empty unless roughness is separate.
                                            String rough2;

                                            // The ROUGHTYPE tests are ordered, so a type
                                            // containing both "Sep" and "Unit" is treated as
                                            // separate.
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

                                            // The line label uses the wheelset's own ID and label,
                                            // unlike wsdLabel, and is also the name of its
                                            // per-receiver result folder.
                                            String wsLabel = String.format("%04d",rsw.getInt("ID")) + "_" 
                                                + rsw.getString("LABEL");

                                            // A spread mode containing "istributed" gives 2;
                                            // anything else gives 1. A calculation side of "Both"
                                            // gives 1; anything else gives 3.
                                            int SPREADMODE = SPREADTXT.contains("istributed") ? 2 : 1;
                                            int ROLLCALCSIDEMODE = ROLLCALCSIDE.equals("Both") ? 1 : 3;

                                            //Get absorption curve:
                                            currentInputFile = "Situation: " + rss.getString("LABEL") + " (Track absorption file)";
                                            // The absorption file path is resolved only when a
                                            // wheelset line is written, so a track with no enabled
                                            // wheelsets never checks it.
                                            ABSFILE = new FXMLDocumentController.defFilePath(ABSFILE).getandcheckLongpath();

                                            // A wheelset line has twenty comma-separated fields in
                                            // a fixed order. The values written are: label;
                                            // distance from front; radius (half the diameter); the
                                            // negated rail height halved, e.g. 0.172 gives -0.086;
                                            // the negated sum of the sleeper heights halved; the
                                            // three rolling SWL file paths; two roughness fields;
                                            // contact code; spread code; the rolling data file;
                                            // absorption flag 3 or 0; ratio; absorption file;
                                            // bogie cavity length, height and open ratio; and side
                                            // mode.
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
                                                    // Each receiver gets a subfolder per wheelset under
                                                    // Wheelsets, named with the same label as the line
                                                    // above.
                                                    File recFolder = new File(wheelsetsFolder, rec);

                                                    //Add folder for this wheelset:
                                                    File wsFolder = new File(recFolder,wsLabel);

                                                    //Check for too long paths:
                                                    if(wsFolder.toPath().toString().length() > 244) {
                                                        // Wheelset folder paths are limited to 244
                                                        // characters, tighter than the 246 used for receiver
                                                        // folders.
                                                        FXMLDocumentController.TNEprint("Path length potentially too long (wheelset file)","red" );
                                                        throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                                    }
                                                    Files.createDirectories(wsFolder.toPath());
                                                }
                                            } else {
                                                // The detailed message is set here because the
                                                // MISSINGROLLING case in the catch below leaves
                                                // TNEerr_current untouched.
                                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Rolling noise results not found for: "
                                                    + rsw.getString("LABEL") + "\nPlease run rolling calculation for all"
                                                    + " required situations before the external noise calculation.", "Error preparing input data");

                                                // Thrown when an enabled wheelset has no rolling
                                                // results folder; the whole generation then stops.
                                                throw new TrainNoiseExpert.TNEexception("MISSINGROLLING");
                                            }
                                    }
                                }
                                // This closes the wheelset writer opened in this branch. The point
                                // source section then opens its own writer.
                                fw.close();
                            }
                            
                            //---------------------------------------------------------------------
                            //Create point sources file and folders:
                            File TNEext_vehPointSources = new File(vehFolderPath.toFile(), "TNEext_PointSources.txt");
                            // Like the wheelset file, the point source file exists in every
                            // vehicle folder even when it stays empty.
                            TNEext_vehPointSources.createNewFile();

                            // Line runs write no vehicle point sources, only track reference
                            // lines; the empty file is left as created.
                            if (!extParams.resType.equals("line")) {

                                //Get point sources:
                                rsw = stmtw.executeQuery("SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");          

                                //Write point source properties to file:
                                fw = new PrintWriter(TNEext_vehPointSources);

                                // Point sources are processed in ID order, and disabled ones are
                                // skipped.
                                while (rsw.next()) {
                                    
                                    //Skip if point source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {
                                        
                                        //Get grouping and check if this point source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        // ext runs keep sources whose grouping is active at this
                                        // speed. fit, map and other non-ext runs keep only sources
                                        // whose grouping equals groupID.
                                        Boolean doThisGroup;
                                        // The grouping object is built for every enabled source,
                                        // because its name is written into the line even when the
                                        // choice comes from groupID.
                                        if (extParams.resType.equals("ext")) {
                                            doThisGroup = grp.isActive(trainSpeed);
                                        } else {
                                            doThisGroup = rsw.getInt("GROUPING") == extParams.groupID;
                                        }

                                        //Do if required:
                                        if(doThisGroup) {

                                            //Add a second point source for mirrored sources:
                                            int mirrorCount = rsw.getBoolean("MIRROR") ? 2 : 1;

                                            // A mirrored source yields two lines, _L with iMirror
                                            // 0 and _R with iMirror 1; an unmirrored source yields
                                            // one line with no suffix.
                                            for (int iMirror = 0; iMirror < mirrorCount; iMirror++) {

                                                //Add mirror extension:
                                                String mirrorSuffix = "";
                                                // The suffix keeps both mirrored lines unique, and
                                                // exportMapResults builds the same names to match
                                                // their results.
                                                if (mirrorCount > 1) {
                                                    mirrorSuffix = iMirror == 1 ? "_R" : "_L";
                                                }
                                                
                                                //Get point source data:
                                                rs = stmt.executeQuery("SELECT * FROM POINTSOURCEDATA WHERE ID="
                                                    + rsw.getInt("POINTSOURCEGROUP"));
                                                // The source data record is re-queried for each
                                                // mirror pass, since stmt may have been reused by
                                                // the spectrum lookup in the previous pass.
                                                rs.first();

                                                //Directivity:
                                                String DIRMODE = rs.getString("DIRMODE");
                                                // A missing directivity mode is treated as Monopole,
                                                // which needs no directivity file and gives a ratio
                                                // of 1.0.
                                                DIRMODE = DIRMODE == null ? "Monopole" : DIRMODE;

                                                // currentComponent switches to this point source so
                                                // its file lookups are named in errors.
                                                currentComponent = "Situation: " + rss.getString("LABEL") 
                                                    + ", Point source: " + rs.getString("LABEL");

                                                //Get directivity file name if required:
                                                currentInputFile = currentComponent + " (Directivity file)";
                                                // A directivity file is needed only for user-defined
                                                // directivity, detected by the mode containing
                                                // "defined".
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
                                                // A missing SWL mode counts as Constant, meaning the
                                                // source has no speed dependence.
                                                String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                                // x is mirrored along the effective length for
                                                // flipped vehicles, the same way as wheelsets.
                                                double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                    : rsw.getDouble("XPOSITION");
                                                // The y sign flips once for a flipped vehicle and
                                                // once for the right-hand mirror copy. For example,
                                                // y 1.2 gives -1.2 when flipped, and 1.2 again when
                                                // flipped and mirrored.
                                                double YPOSITION = (flipVehicle ? -1 : 1) * (iMirror == 1 ? -1 : 1)
                                                    * rsw.getDouble("YPOSITION");

                                                //Speed dependence option:
                                                int isAero = SWLMODE.equals("Constant") ? 0 : 1;

                                                //Do not add speed-dependent sources for a standstill train model:
                                                if (isAero == 1 && trainSpeed == 0.0) {
                                                    // A speed-dependent source at zero speed leaves the
                                                    // mirror loop before writing, so neither copy of it
                                                    // is written.
                                                    break;
                                                }

                                                //Speed dependence parameters:
                                                double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                                // The speed reference and coefficient are written
                                                // for every source but only matter when isAero is 1.
                                                double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                                //Get SWL spectrum:
                                                currentInputFile = currentComponent + " (Sound power file)";
                                                // currentInputFile names the sound power file so
                                                // that a missing or over-long spectrum file is
                                                // reported against this source.
                                                TNE_Spectrum psSpec = TNE_Spectrum.getTNEspectrum(rs.getInt("ID"),"POINTSOURCEDATA",false,true);

                                                if(psSpec == null) {
                                                    // A missing spectrum raises an exception with an
                                                    // empty message, which the catch maps to the default
                                                    // generic error.
                                                    throw new TrainNoiseExpert.TNEexception("");
                                                }

                                                //Export properties to file:
                                                String SWLFILE = writeSWLtxt(psLabel, "PointS", psSpec, vehFolderPath.toFile());

                                                //Get narrowband file name:
                                                currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                                // A narrowband spectrum file is added only when the
                                                // source asks for one; otherwise the field stays
                                                // empty.
                                                String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                    new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                                //Flip source direction if vehicle is to be flipped:
                                                int flipDir = (flipVehicle ? -1 : 1) * (iMirror == 1 ? -1 : 1) == -1 ? 1 : 0;

                                                // Point lines carry position, SWL file, directivity,
                                                // ratio, dipole X axis and a dipole Z axis offset,
                                                // then grouping, speed settings, half-directivity,
                                                // mirror index and narrowband file. The Z axis adds
                                                // 180 unless the vehicle is flipped, so an axis of
                                                // 30 is written as 210 on an unflipped vehicle.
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
                                                    // The estimate is maxPathLength plus 9 plus the
                                                    // label length. For example, 240 + 9 + 10 = 259,
                                                    // which exceeds 255 and stops the run.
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
                            // The line source file is always created. In line runs it stays empty
                            // for every vehicle except the first.
                            TNEext_vehLineSources.createNewFile();

                            //Get line sources:
                            rsw = stmtw.executeQuery("SELECT * FROM LINESOURCES WHERE VEHICLEGROUP="
                                + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");

                            //Write line source properties to file:
                            fw = new PrintWriter(TNEext_vehLineSources);

                            // Vehicle line sources are written only outside line runs. Line runs
                            // instead write the fixed track reference lines in the first vehicle
                            // only.
                            if (!extParams.resType.equals("line")) {

                                // Line source rows are processed in ID order, and disabled ones
                                // are skipped.
                                while (rsw.next()) {

                                    //Skip if line source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {

                                        //Get grouping and check if this line source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        // Line sources follow the same group choice as point
                                        // sources: grouping activity for ext runs, an equal
                                        // groupID otherwise.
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
                                            // Line sources have no mirror option, so each selected
                                            // row gives exactly one line.
                                            rs.first();

                                            // The label format matches the one exportMapResults
                                            // builds for line sources when it looks up their
                                            // results.
                                            String lsLabel = String.format("%04d",rsw.getInt("ID")) 
                                                + "_" + String.format("%04d",rsw.getInt("LINESOURCEGROUP")) 
                                                + "_" + rsw.getString("LABEL");
                                            // A missing SWL mode counts as Constant for line
                                            // sources too.
                                            String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                            //Speed dependence option:
                                            int isAero = SWLMODE.equals("Constant") ? 0 : 1;  //Boolean to number conversion

                                            // The coherence setting is passed on as a 1 or 0
                                            // field.
                                            int isCoherent = rs.getBoolean("ISCOHERENT") ? 1 : 0;  //Boolean to number conversion

                                            //Speed dependence parameters:
                                            double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                            double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                            // MAXSPACING comes from the vehicle's source row, not
                                            // the data record, so the same data can be split
                                            // differently on different vehicles.
                                            double MAXSPACING = rsw.getDouble("MAXSPACING");
                                            
                                            // x is mirrored along the effective length for flipped
                                            // vehicles, as for wheelsets and point sources.
                                            double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                : rsw.getDouble("XPOSITION");
                                            // Only the vehicle flip negates y here, since line
                                            // sources are never mirrored.
                                            double YPOSITION = (flipVehicle ? -1 : 1)* rsw.getDouble("YPOSITION");

                                            // currentComponent names the line source for any path
                                            // error during its file lookups.
                                            currentComponent = "Situation: " + rss.getString("LABEL") 
                                                + ", Line source: " + rs.getString("LABEL");

                                            //Get SWL spectrum:
                                            currentInputFile = currentComponent + " (Sound power file)";
                                            // Line sources use the single-spectrum lookup and SWL
                                            // file format.
                                            TNE_Spectrum lsSpec = TNE_Spectrum.getTNEspectrum(rs.getInt("ID"),"LINESOURCEDATA",false,true);
                                            
                                            // A missing spectrum raises an exception with an empty
                                            // message, which the catch maps to the generic
                                            // message.
                                            if(lsSpec == null) {
                                                throw new TrainNoiseExpert.TNEexception("");
                                            }

                                            //Export properties to file:
                                            String SWLFILE = writeSWLtxt(lsLabel, "LineS", lsSpec, vehFolderPath.toFile());

                                            //Get narrowband file name:
                                            currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                            // A narrowband file is resolved only when requested.
                                            String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                            // Line source lines carry position, x length,
                                            // coherence, SWL file, grouping, speed settings,
                                            // maximum spacing and narrowband file.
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
                                                // The line source label length is checked against
                                                // the same 255 limit as point source labels.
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
                                // The reference lines use fixed settings: incoherent, constant
                                // level, and grouping label LineTF. Their speed coefficient and
                                // reference are written but are not applied, because isAero is 0.
                                int isCoherent = 0;
                                String GROUPINGLABEL = "LineTF";
                                int isAero = 0;
                                double SWLSPEEDCOEFF = 60.0;
                                double SWLSPEEDREF = 160.0;
                                double SWLFLAT_AT = 100.0;
                                double MAXSPACING = 1.0;
                                String NARROWFILE = "";
                                TNE_Spectrum lsSpec = new TNE_Spectrum();
                                // The reference spectrum is a new default spectrum raised by
                                // SWLFLAT_AT, i.e. 100, and saved once as LineRefSWL_SWL.txt in
                                // the first vehicle folder.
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

                                // Six track lines are written at heights 0, 0.5, 2, 3, 4 and 5 m.
                                // Each is centred at half the train length and as long as the
                                // train, for example at 20.5 m and 41 m long for a 41 m train.
                                // TFlabel and applyTFs later find their results by the Track_…
                                // names.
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

                                // The three-digit prefix and the 0001 group value are identical on
                                // all six lines; only the middle index and the height differ.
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

                                // Each height keeps its own line so that every map height band has
                                // a matching transfer-function row in the results.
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

                                // The Track_4m line serves the 4 m band of every map type that has
                                // one.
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

                                // Only the RMR and TNPM bands use the 5 m line; the other exports
                                // ignore it.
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

                            // This closes the writer opened before the branch, which in line runs
                            // may have written nothing.
                            fw.close();

                            //---------------------------------------------------------------------
                            //Create area sources file:
                            File TNEext_vehAreaSources = new File(vehFolderPath.toFile(), "TNEext_AreaSources.txt");
                            // The area source file is always created, and it stays empty in line
                            // runs.
                            TNEext_vehAreaSources.createNewFile();

                            // Area sources are written only outside line runs, with the same group
                            // choice as the other source types.
                            if (!extParams.resType.equals("line")) {

                                //Get area sources:
                                rsw = stmtw.executeQuery("SELECT * FROM AREASOURCES WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");

                                //Write area source properties to file:
                                fw = new PrintWriter(TNEext_vehAreaSources);

                                // Area source rows are processed in ID order, and disabled ones
                                // are skipped.
                                while (rsw.next()) {

                                    //Skip if area source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {

                                        //Get grouping and check if this area source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        // ext runs test the grouping at this speed; other run
                                        // types compare the grouping with groupID.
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
                                            // The area source data record supplies its size,
                                            // spectrum and narrowband settings.
                                            rs.first();

                                            // The label format matches the area source labels
                                            // built in exportMapResults.
                                            String asLabel = String.format("%04d",rsw.getInt("ID"))
                                                + "_" + String.format("%04d",rsw.getInt("AREASOURCEGROUP"))
                                                + "_" + rsw.getString("LABEL");
                                            // A missing SWL mode counts as Constant.
                                            String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                            //Speed dependence option:
                                            int isAero = SWLMODE.equals("Constant") ? 0 : 1;
                                            
                                            //Speed dependence parameters:
                                            double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                            // The speed parameters are written whatever isAero is.
                                            double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                            // x is mirrored along the effective length for flipped
                                            // vehicles.
                                            double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                : rsw.getDouble("XPOSITION");
                                            // y is negated for flipped vehicles; area sources have
                                            // no mirror copies.
                                            double YPOSITION = (flipVehicle ? -1 : 1)
                                                * rsw.getDouble("YPOSITION");

                                            // currentComponent names the area source in path
                                            // errors.
                                            currentComponent = "Situation: " + rss.getString("LABEL") 
                                                + ", Area source: " + rs.getString("LABEL");

                                            //Get SWL spectrum:
                                            currentInputFile = currentComponent + " (Sound power file)";
                                            // Area sources use the single-spectrum SWL file.
                                            TNE_Spectrum asSpec = TNE_Spectrum.getTNEspectrum(rs.getInt("ID"),"AREASOURCEDATA",false,true);
                                            
                                            // A missing spectrum gives the generic error.
                                            if(asSpec == null) {
                                                throw new TrainNoiseExpert.TNEexception("");
                                            }

                                            //Export properties to file:
                                            String SWLFILE = writeSWLtxt(asLabel, "AreaS", asSpec, vehFolderPath.toFile());

                                            // Radiation direction codes are 0 for All, 1 for Right
                                            // and 3 for Left. Flipping a vehicle swaps 1 and 3,
                                            // and an unrecognised value leaves 0.
                                            int RADDIR = 0;

                                            // A null RADDIR would make this string switch throw
                                            // NullPointerException, which none of the catches
                                            // below handle.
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
                                            // A narrowband file is resolved only when requested.
                                            String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                            // Area source lines carry position, x length, z
                                            // height, SWL file, grouping, speed settings,
                                            // radiation code and narrowband file.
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
                                                // The area source label length is checked against
                                                // the same 255-character estimate.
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
                            // The box source file is always created, and it stays empty in line
                            // runs.
                            TNEext_vehBoxSources.createNewFile();

                            // Box sources are written only outside line runs.
                            if (!extParams.resType.equals("line")) {

                                //Get box sources:
                                rsw = stmtw.executeQuery("SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP="
                                    + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");

                                //Write box source properties to file:
                                fw = new PrintWriter(TNEext_vehBoxSources);

                                // Box source rows are processed in ID order, and disabled ones are
                                // skipped.
                                while (rsw.next()) {

                                    //Skip if box source is disabled:
                                    if(rsw.getBoolean("ENABLED")) {

                                        //Get grouping and check if this box source is active:
                                        FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));
                                        // ext runs test the grouping at this speed; other run
                                        // types compare the grouping with groupID.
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
                                            // The box source data record supplies its dimensions
                                            // and per-face spectra.
                                            rs.first();

                                            // The label format matches the box source labels in
                                            // exportMapResults.
                                            String bsLabel = String.format("%04d",rsw.getInt("ID")) 
                                                + "_" + String.format("%04d",rsw.getInt("BOXSOURCEGROUP"))
                                                + "_" + rsw.getString("LABEL");
                                            // A missing SWL mode counts as Constant.
                                            String SWLMODE = rs.getString("SWLMODE") == null ? "Constant" : rs.getString("SWLMODE");

                                            //Speed dependence option:
                                            int isAero = SWLMODE.equals("Constant") ? 0 : 1;

                                            //Speed dependence parameters:
                                            double SWLSPEEDREF = rs.getDouble("SWLSPEEDREF");
                                            // The speed parameters are written whatever isAero is.
                                            double SWLSPEEDCOEFF = rs.getDouble("SWLSPEEDCOEFF");

                                            // x is mirrored along the effective length for flipped
                                            // vehicles.
                                            double XPOSITION = flipVehicle ? VLENGTH_A - rsw.getDouble("XPOSITION")
                                                : rsw.getDouble("XPOSITION");
                                            // y is negated for flipped vehicles.
                                            double YPOSITION = (flipVehicle ? -1 : 1)
                                                * rsw.getDouble("YPOSITION");

                                            // currentComponent names the box source in path
                                            // errors.
                                            currentComponent = "Situation: " + rss.getString("LABEL") 
                                                + ", Box source: " + rs.getString("LABEL");

                                            //Get SWL spectrum:
                                            currentInputFile = currentComponent + " (Sound power file)";
                                            // Box sources take an array of spectra, one per face,
                                            // and use the array overload of writeSWLtxt.
                                            TNE_Spectrum[] bsSpec = TNE_Spectrum.getTNEspectra(rs.getInt("ID"),"BOXSOURCEDATA",false,true);
                                            
                                            // A missing spectrum array gives the generic error.
                                            if(bsSpec == null) {
                                                throw new TrainNoiseExpert.TNEexception("");
                                            }

                                            //Export properties to file:
                                            String SWLFILE = writeSWLtxt(bsLabel, "BoxS", bsSpec, vehFolderPath.toFile());

                                            //Get narrowband file name:
                                            currentInputFile = currentComponent + " (Narrowband base spectrum file)";
                                            // A narrowband file is resolved only when requested.
                                            String NARROWFILE = rs.getBoolean("USENARROWFILE") ?
                                                new FXMLDocumentController.defFilePath(rs.getString("NARROWFILE")).getandcheckLongpath() : "";

                                            // Box lines add a y width and end with an explicit
                                            // flipped flag. This is the only source type that
                                            // carries the flip as a field in addition to the
                                            // mirrored positions.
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
                                                // The box source label length is checked against the
                                                // same 255-character estimate.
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
                            // Speed in kph is divided by 3.6 to give m/s and multiplied by the
                            // duration to give the pass-by distance. For example, 90 kph over 10 s
                            // gives 25 × 10 = 250 m.
                            double passbyLength = (trainSpeed / 3.6) * PASSBYDURATION;
                            // The train, including the last rear gap, must fit within half that
                            // distance. A 42 m train passes at 250 m, since 42 is below 125. The
                            // check runs after all vehicle files for this speed are written.
                            if (cumDistFromFront > (passbyLength / 2.0)) {
                                //Train dimensions too long for pass-by:
                                FXMLDocumentController.TNEprint("Pass-by assessment time too short","red" );
                                throw new TrainNoiseExpert.TNEexception("SHORTPASSBYTIME");
                            }
                        }
                    }
                }
                // The counter rises even for rows that the selection rule skips.
                sitCounter++;
            }
        } catch (IOException | SQLException err) {
            // IO and SQL problems get one generic message. The list collected so far is still
            // returned, and call() relies on errorOccurred to stop.
            FXMLDocumentController.TNEprint(err.getMessage());
            // Closing fw here releases the file being written when the error happened; the finally
            // block closes only database objects.
            if(fw != null) fw.close();
            errorOccurred = true;
            // The generic message does not use currentInputFile, unlike the TNEexception cases
            // below.
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating"
                    + " the input files.  Please check your input parameters and try again.",
                    "External noise calculation error");
        } catch (TrainNoiseExpert.TNEexception err) {
            // TNEexception messages start with a code word, optionally followed by a space and a
            // detail such as a file path.
            FXMLDocumentController.TNEprint(err.getMessage());
            if(fw != null) fw.close();
            errorOccurred = true;

            // The regex drops everything from the first space onwards. For example, "MISSINGFILE
            // C:/a b.txt" gives the case MISSINGFILE, and the replacement below gives back "C:/a
            // b.txt".
            switch (err.getMessage().replaceAll(" .*","")) {
                // An over-long input path is reported with the input named by currentInputFile and
                // the path carried in the message.
                case "INPUTPATHLENGTH":
                {
                    // The code and one space are stripped to leave only the path.
                    String inputFileString = err.getMessage().replaceAll("INPUTPATHLENGTH ","");
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Input path length too long for ["
                        + currentInputFile + "].\nPlease try moving the file closer to the root of your drive (e.g. C:/myproject)."
                        + "\n\nFile: " + inputFileString, "Error preparing input data");
                }
                break;
                // An over-long output path is reported without a specific file name.
                case "OUTPUTPATHLENGTH":
                {
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Results path length too long!\nPlease try moving your project closer to the root of your drive (e.g. C:/myproject).","Error preparing input data");
                }
                break;
                // A pass-by too short for the train asks the user to raise the duration.
                case "SHORTPASSBYTIME":
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Train pass-by duration too short, please increase this value.","Error preparing input data");
                    break;
                // A receiver at zero lateral distance from the track centre gets its own message.
                case "RECEIVERYZERO":
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Distance from track centre to receivers must not be zero.","Error preparing input data");
                    break;
                // MISSINGROLLING keeps the wheelset-specific message already set where the
                // exception was thrown.
                case "MISSINGROLLING":
                    break;
                // A missing input file is reported with the input named by currentInputFile and
                // the file carried in the message.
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
                // Any other code, including the empty message from a missing spectrum and the
                // PATHLENGTH code, gets the generic message.
                default:
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating"
                        + " the input files.  Please check your input parameters and try again.",
                        "External noise calculation error");
                    break;
            }

        } finally {
            //Close Resultsets:        
            try{ if(rss!=null)rss.close(); }catch(Exception e){}
            // The rst and stmtt variables are never assigned above, so their null tests skip
            // closing them.
            try{ if(rst!=null)rst.close(); }catch(Exception e){}
            try{ if(rsw!=null)rsw.close(); }catch(Exception e){}
            try{ if(rs!=null)rs.close(); }catch(Exception e){}
            try{ if(rsv!=null)rsv.close(); }catch(Exception e){}

            //Close Statements:
            try{ if(stmts!=null)stmts.close(); }catch(Exception e){}
            // Statements are closed after their result sets, and the connection is closed last.
            try{ if(stmtt!=null)stmtt.close(); }catch(Exception e){}
            try{ if(stmtw!=null)stmtw.close(); }catch(Exception e){}
            try{ if(stmt!=null)stmt.close(); }catch(Exception e){}
            try{ if(stmtv!=null)stmtv.close(); }catch(Exception e){}

            //Close connection:
            try{ if(con!=null)con.close(); }catch(Exception e){}
        }

        // The list may be partial; callers must check errorOccurred rather than the list size.
        return sitFolders;
    }

    // Background task that runs the external noise calculation: it prepares input files,
    // launches the link app, monitors its progress and log, and reports the outcome.
    public static class run_externalNoise extends Task<String> {

        /**
         * resType in these parameters selects what the task prepares and which success, cancel and
         * failure branches run.
         */
        extResultsParams extParams;

        /**
         * A task built with no arguments runs a standard ext calculation on the project database.
         */
        run_externalNoise() {
            // Delegating here means the ext branch below also shows the calculation notes dialog.
            this(new extResultsParams("ext"));
        }

        /**
         * The constructor binds JavaFX controls and, for ext runs, shows a dialog, so it runs
         * where UI access is allowed. The handlers it installs are invoked by JavaFX on the
         * application thread when the task reaches a final state.
         */
        run_externalNoise(extResultsParams extParams) {
            // The parameters are stored before any handler is installed, because every handler
            // reads extParams.resType.
            this.extParams = extParams;

            // The busy indicator, progress bar and hint label follow this task's running, progress
            // and message properties. The handlers below unbind the progress bar when the task
            // ends.
            TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().bind(this.runningProperty());
            TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().bind(this.progressProperty());
            TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().bind(this.messageProperty());
            // The abort button is enabled for the whole run and disabled again by each of the
            // three end handlers.
            TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(false);

            // The success handler runs only when call() returns without having cancelled itself.
            // Error paths inside call() call cancel(), which routes them to the cancel handler
            // instead.
            this.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    // The completion line is added to the on-screen log shown to the user.
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation complete", true, 2));
                    // Only ext runs adopt the new folder as current results and plot them; fit and
                    // line runs handle their results in the switch below.
                    switch (extParams.resType){
                        case "ext":
                            // lastAttemptedResults was set in call() for this same run.
                            TrainNoiseExpert.currentResults = lastAttemptedResults;
                            // Plotting is queued with runLater, so it runs after this handler has
                            // finished its own UI updates.
                            Platform.runLater(() -> {
                                TNE_Graph.plotResults(TrainNoiseExpert.currentResults,false);
                            });
                            break;
                    }
                    // The progress bar is unbound before being reset, since a bound property
                    // cannot be set directly.
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);

                    // A fit run computes corrections, deletes its results and asks the user before
                    // changing gains. A line run marks the line transfer functions as available
                    // and enables the map export button.
                    switch (extParams.resType){
                        case "fit":
                            // fitGroupResults shows a confirmation dialog, which is allowed here
                            // because this handler runs on the JavaFX application thread.
                            fitGroupResults(extParams);
                            break;
                        case "line":
                            TrainNoiseExpert.TNEcontroller.lineXferLabel.setText("Line transfer functions available");
                            TrainNoiseExpert.TNEcontroller.lineXferBtn.setDisable(true);
                            TrainNoiseExpert.TNEcontroller.exportMapBtn.setDisable(false);
                            break;
                        default:
                            break;
                    }


                }
            });

            // Cancellation covers every error path in call(), because each of them calls cancel().
            // The handler kills the link executable, resets the progress bar and abort button, and
            // shows an error alert.
            this.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                @Override public void handle(WorkerStateEvent event) {
                    // Killing the link executable stops any calculation that is still running
                    // after call() has given up on it.
                    TrainNoiseExpert.linkApp_ext.kill();
                    FXMLDocumentController.TNEprint("Calculation error","red");
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);


                    switch (extParams.resType){
                        case "line":
                            TrainNoiseExpert.TNEcontroller.lineXferLabel.setText("Error calculating line transfer functions");
                            TrainNoiseExpert.TNEcontroller.lineXferBtn.setDisable(false);
                            TrainNoiseExpert.TNEcontroller.exportMapBtn.setDisable(true);
                            break;
                        default:
                            break;
                    }
                    // The alert is shown without arguments; the message text was already set by
                    // call() in TNEerr_current.
                    FXMLDocumentController.TNEalertClass.error();
                }
            });
            // The failure handler runs only when call() throws. It logs the exception message and
            // otherwise resets the controls the same way as the cancel handler.
            this.setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override public void handle(WorkerStateEvent event) {
                    // The link executable is killed here too, for the same reason as in the cancel
                    // handler.
                    TrainNoiseExpert.linkApp_ext.kill();
                    FXMLDocumentController.TNEprint("Calculation failed","red");
                    // getException is the Throwable that made call() fail.
                    FXMLDocumentController.TNEprint(getException().getMessage());
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation failed", true, 2));
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);

                    switch (extParams.resType){
                        case "line":
                            TrainNoiseExpert.TNEcontroller.lineXferLabel.setText("Error calculating line transfer functions");
                            TrainNoiseExpert.TNEcontroller.lineXferBtn.setDisable(false);
                            TrainNoiseExpert.TNEcontroller.exportMapBtn.setDisable(true);
                            break;
                        default:
                            break;
                    }

                }
            });

            // ext runs ask for a run description before the task starts. The answer ABORT undoes
            // the bindings made above.
            if (extParams.resType.equals("ext")){
                // The dialog result is stored in the shared field, so call() can write it into the
                // description file.
                runDescription = TNE_CalculationNotes.showDialog(null,true);
                // Only this branch unbinds the busy indicator and hint label; the end handlers
                // leave those bindings in place.
                if (runDescription.equals("ABORT")){
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                    TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().unbind();
                }
            } else if (extParams.resType.equals("fit")){
                // Fit runs skip the dialog and use a fixed description. Line runs leave
                // runDescription as it was, but never write it.
                runDescription = "Fit group calculation";
            }
        }

        /**
         * call() runs on a background thread. It writes the input files, launches the external
         * executable and polls its link and log files, all through shared static state. Every UI
         * change inside it goes through runLater. Each exit path writes a status, and error exits
         * cancel the task so the cancel handler shows the message held in TNEerr_current.
         */
        @Override
        protected String call() throws Exception {
            // The shared error state is reset here, before anything else, so this run's generation
            // starts clean and earlier messages are not reused.
            errorOccurred = false;
            // Clearing the previous message stops an old error from being shown for this run.
            TrainNoiseExpert.TNEerr_current = null;
            // Log lines are queued with runLater because this method runs off the JavaFX thread.
            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Setting up calculation...", true, 2));

            // myLogsSoFar keeps the log file content already handled, so each poll shows only the
            // new part of the log.
            String myLogUpdate = "", myLogsSoFar = "";
            // The link file reports the executable's state, the log file its progress messages,
            // and the run file lists the work for it to do.
            File linkTxtFile, calcLogTxtFile, linkApp, runTxtFile;
            String[] execString;
            // The OS string chooses the per-user settings folder for the three exchange files. On
            // macOS the executable is started through the open command; on other systems it is run
            // directly.
            if (TrainNoiseExpert.OS.contains("WIN")) {
                linkTxtFile = new File(System.getenv("AppData") + "\\Northfield Institute\\Train Noise Expert\\TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getenv("AppData") + "\\Northfield Institute\\Train Noise Expert\\TNE_calcLogFile.txt");
                runTxtFile = new File(System.getenv("AppData") + "\\Northfield Institute\\Train Noise Expert\\TNE_extFile.txt");
                linkApp = TrainNoiseExpert.linkApp_ext.getFile();
                execString = new String[]{linkApp.getPath()};
            } else if (TrainNoiseExpert.OS.contains("MAC")) {
                linkTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_extFile.txt");
                linkApp = TrainNoiseExpert.linkApp_ext.getFile();
                execString = new String[]{"open", linkApp.getPath()};
            } else {
                linkTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_extFile.txt");
                linkApp = TrainNoiseExpert.linkApp_ext.getFile();
                execString = new String[]{linkApp.getPath()};
            }

            // This format gives fixed-width folder names such as yyyyMMdd_HHmmss, which
            // findRollFolder relies on to sort by time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            File extFolder;
            // Non-line runs get a new stamped folder with an ExtNoise subfolder, a backup of the
            // project and a description file. Line runs write into the folder supplied in their
            // parameters.
            if (!extParams.resType.equals("line")){

                FXMLDocumentController.TNEprint("Creating new results folder");
                Date now = new Date();
                String resultsFolderName = dateFormat.format(now);
                // The name is stored before generation, so the success handler can make it the
                // current results.
                lastAttemptedResults = resultsFolderName;

                // The folder is built from the project path, so every run lives under the
                // project's Results folder.
                externalResultsFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + resultsFolderName);
                Files.createDirectories(externalResultsFolder.toPath());

                extFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + resultsFolderName + "/ExtNoise");
                Files.createDirectories(extFolder.toPath());

                FXMLDocumentController.TNEprint("Copying model file to results folder...");
                // The project is backed up into the results folder before any input files are
                // written.
                TrainNoiseExpert.TNEcontroller.backupProject(externalResultsFolder);

                FXMLDocumentController.TNEprint("Creating the description file...");
                // The description file records runDescription, from the dialog or the fixed fit
                // text.
                TNE_CalculationNotes.createFile(externalResultsFolder,runDescription);
            } else {
                // For line runs both fields point at the supplied folder, so the status file and
                // the per-situation folders go directly into it.
                externalResultsFolder = extParams.resultFolder;
                extFolder = extParams.resultFolder;
            }

            // The status file records each stage. A later rolling-based run rejects these results
            // unless the status avoids "error" and "aborted".
            TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation started");
            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Preparing input files...", true, 2));

            FXMLDocumentController.TNEprint("Preparing input files...");
            ArrayList<File> myCalcs;

            // The two-argument overload first checks for required rolling results and then writes
            // all the files.
            myCalcs = createExternalNoiseInputFiles(extFolder,extParams);

            FXMLDocumentController.TNEprint("... input file preparation complete.");
            // Generation errors skip the launch entirely, and the final else writes an input-error
            // status and cancels.
            if (!errorOccurred){
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" done",false));
                // Timing starts only once the inputs are ready, so the completion message covers
                // the executable's run time alone.
                calcStart = new Date();

                // Progress of 0.5 out of the folder count plus one shows an early, partial bar.
                // The log's percentage entries later replace it on a 0–100 scale.
                updateProgress(0.5, myCalcs.size() + 1);

                //print run parameters for Matlab link
                runTxtFile.delete();
                // The run file is deleted and recreated, so it lists only this run's folders.
                runTxtFile.createNewFile();
                PrintWriter fw = new PrintWriter(runTxtFile.getPath());

                // One situation folder path per line, followed by a dd/MM/yyyy HH:mm:ss timestamp
                // line.
                for (File myCalc : myCalcs) {
                    fw.println(myCalc.toPath());
                }
                // This changes the local format only; the folder name has already been produced
                // with the earlier pattern.
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                fw.println(dateFormat.format(new Date()));
                fw.close();

                // IOExceptions from file access or process start inside this block are caught
                // below, write a status and cancel the task.
                try{
                    FXMLDocumentController.TNEprint("Clearing previous results...");
                    boolean TNE_link_isRunning = false;
                    // launchTimeout counts one-second polls, so the executable has about two
                    // minutes to create the link file.
                    int launchTimeElapsed = 0, launchTimeout = 120;
                    // Stale link and log files are deleted until they are gone, so that their
                    // presence later can only mean the new run has started.
                    while (linkTxtFile.exists()){
                        linkTxtFile.delete();
                    }
                    while (calcLogTxtFile.exists()){
                        calcLogTxtFile.delete();
                    }

                    // Status messages are printed to the console and also queued to the on-screen
                    // log.
                    FXMLDocumentController.TNEprint("Starting link app...");
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Starting calculation executable (" + TrainNoiseExpert.MCR_version + ")...", true, 2));


                    ProcessBuilder myPB;
                    // ProcessBuilder runs the command array without a shell, one argument per
                    // element.
                    myPB = new ProcessBuilder(execString);
                    // The process is stored in a shared field, so the timeout path below and other
                    // code can destroy it.
                    TrainNoiseExpert.TNEcalc_process = myPB.start();

                    // Both output streams of the process are drained on their own threads, so it
                    // cannot block on a full pipe. The error gobbler also receives this task and
                    // the results folder.
                    TrainNoiseExpert.StreamGobbler errorGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getErrorStream(), "ERROR", this,externalResultsFolder);
                    TrainNoiseExpert.StreamGobbler outputGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getInputStream(), "OUTPUT");
                    // The gobblers start right after the process, before the polling loops begin.
                    errorGobbler.start();
                    outputGobbler.start();

                    // The launch poll checks once per second until the link file appears or 120
                    // checks pass.
                    while ((!TNE_link_isRunning) & (launchTimeElapsed < launchTimeout)) {
                        if (linkTxtFile.exists() == true) {
                            TNE_link_isRunning = true;
                            FXMLDocumentController.TNEprint(TrainNoiseExpert.readTxtFile(linkTxtFile,0));
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        launchTimeElapsed ++;
                    }
                    // A launch timeout writes a status and a log file, sets the message and
                    // cancels. The returned text is never read by the handlers.
                    if (!TNE_link_isRunning){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation launch timed out", true, 2));
                        TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation launch error");
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Timeout for the launch of the Matlab executable (120s). " +
                                "Please try again, and if the problem persists, check your Matlab runtime installation.",
                                "External noise calculation error");
                        // The log file combines the active license field and the run file
                        // contents, for diagnosis.
                        String[] logStrings = {
                                TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                TrainNoiseExpert.readTxtFile(runTxtFile)
                        };
                        TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);

                        // cancel() moves the task to the cancelled state, so the cancel handler
                        // runs and any return value is discarded.
                        cancel();

                        // Returning right after cancel ends the background work at once.
                        return "Calculation launch timed out";
                    } else {
                        // Once launched, the monitor loop reads new log text, updates progress and
                        // the log view, and watches the link file for a final state.
                        boolean TNE_link_hasFinished = false;
                        // calcTimeout counts polls about five seconds apart, so the limit is about
                        // 3600 × 5 s = 18000 s, i.e. five hours.
                        int calcTimeElapsed = 0, calcTimeout = 3600;
                        // The loop ends on Complete, on the poll limit, or by returning on ERROR
                        // or ABORTED.
                        while (!TNE_link_hasFinished && calcTimeElapsed < calcTimeout) {
                            String myProgress, calcLogTxtFileContent;
                            // The log file may not exist yet early in a run; in that case only the
                            // link file is checked.
                            if (calcLogTxtFile.exists()) {
                                calcLogTxtFileContent = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                                // diffTxt yields the part of the log not seen in earlier polls.
                                // Empty text means nothing new arrived.
                                myLogUpdate = TrainNoiseExpert.diffTxt(calcLogTxtFileContent, myLogsSoFar);
                                // myLogsSoFar advances only when something new was found.
                                if (!myLogUpdate.equals("")) {
                                    myLogsSoFar = calcLogTxtFileContent;
                                    // Line breaks are removed first, so entries are delimited only
                                    // by their tags.
                                    myLogUpdate = myLogUpdate.replaceAll("\n", "");
                                    myLogUpdate = myLogUpdate.replaceAll("\r", "");
                                    // Entries start with tags like <Log0001>. For example,
                                    // "<Log0001>Running external noise calculation<Log0002>12%"
                                    // splits into "", the message and "12%". The empty first piece
                                    // is skipped.
                                    String[] myLogUpdateArray = myLogUpdate.split("<Log\\d{4}>");
                                    for (String logEntry : myLogUpdateArray) {
                                        if (!logEntry.equals("")) {
                                            // Any entry containing % is taken as a progress value.
                                            // "12%" sets progress to 12 out of 100, and a
                                            // non-numeric entry with % would make parseDouble
                                            // throw, failing the task.
                                            if (logEntry.contains("%")) {
                                                // updateProgress may be called from the background
                                                // thread; JavaFX applies the change on its own
                                                // thread.
                                                updateProgress(Double.parseDouble(logEntry.replace("%", "")), 100);
                                            } else if (logEntry.contains("Running external noise calculation")) {
                                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(logEntry, true, 2));
                                            } else {
                                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(logEntry, true, 3));
                                            }
                                        }
                                    }
                                }
                            }
                            // A dot is added to the on-screen log on every poll as a heartbeat.
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(".", false));
                            // The link file's first line holds the executable's state; it is
                            // tested for ERROR, ABORTED and Complete in that order.
                            myProgress = TrainNoiseExpert.readTxtFile(linkTxtFile,0);
                            // An error reported by the executable writes a status, sets the
                            // message, writes a log file with all three exchange files, and
                            // cancels.
                            if (myProgress.contains("ERROR")) {
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("ERROR, calculation aborted", true, 2));
                                TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation error");
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem " +
                                        "whilst computing the solution.  Please check your input parameters and try again.",
                                        "External noise calculation error");
                                String[] logStrings = {
                                        TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                        TrainNoiseExpert.readTxtFile(runTxtFile),
                                        TrainNoiseExpert.readTxtFile(calcLogTxtFile),
                                        TrainNoiseExpert.readTxtFile(linkTxtFile)
                                };
                                TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);

                                cancel();

                                return "Calculation error";
                            } else if (myProgress.contains("ABORTED")) {
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation aborted", true, 2));
                                TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation aborted");
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation was aborted by the user.",
                                        "External noise calculation aborted");
                                String[] logStrings = {
                                        TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                        TrainNoiseExpert.readTxtFile(runTxtFile),
                                        TrainNoiseExpert.readTxtFile(calcLogTxtFile),
                                        TrainNoiseExpert.readTxtFile(linkTxtFile)
                                };
                                TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);

                                cancel();
                                return "Calculation aborted";
                            } else if (myProgress.contains("Complete")) {
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Completed (" + TNE_Calcs.timeDiff(calcStart, new Date()) + ")", true, 2));
                                // The status OK is what lets later runs accept these results.
                                TrainNoiseExpert.writeStatus(externalResultsFolder, "OK");
                                TNE_link_hasFinished = true;
                            }
                            // The five-second sleep sets the polling rate and, with the poll
                            // limit, the overall timeout.
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ignored) {
                            }
                            calcTimeElapsed++;
                        }
                        // A timeout also destroys a process that is still alive before cancelling.
                        if (!TNE_link_hasFinished) {
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation timed out", true, 2));
                            TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation timeout error");
                            String[] logStrings = {
                                    TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                    TrainNoiseExpert.readTxtFile(runTxtFile),
                                    TrainNoiseExpert.readTxtFile(calcLogTxtFile),
                                    TrainNoiseExpert.readTxtFile(linkTxtFile)
                            };
                            TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);
                            // The null check guards against the process never having been stored.
                            if (TrainNoiseExpert.TNEcalc_process != null && TrainNoiseExpert.TNEcalc_process.isAlive()){
                                // destroy is repeated once per second until the process has
                                // exited.
                                while (TrainNoiseExpert.TNEcalc_process.isAlive()) {
                                    TrainNoiseExpert.TNEcalc_process.destroy();
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ignored2) {}
                                }
                            }
                            // Cancelling leads to the cancel handler, which also kills the link
                            // executable.
                            cancel();

                            return "Calculation timed out";
                        } else {
                            // A normal finish also writes a log file, just as the error paths do.
                            String[] logStrings = {
                                    TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                    TrainNoiseExpert.readTxtFile(runTxtFile),
                                    TrainNoiseExpert.readTxtFile(calcLogTxtFile),
                                    TrainNoiseExpert.readTxtFile(linkTxtFile)
                            };
                            TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);

                            // A successful return leads to the success handler; the returned text
                            // itself is not used.
                            return "Hello";
                        }
                    }
                } catch (IOException e) {
                    // The stack trace goes to the console only; the user sees the cancel handler's
                    // alert.
                    e.printStackTrace();
                    // The status records that the run ended with an IOException.
                    TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation IOException error");

                    // Cancelling routes this case to the cancel handler, like the other error
                    // paths.
                    cancel();
                    return "Hello";
                }
            } else {
                // The input error path writes the status and cancels. TNEerr_current already holds
                // the message set during generation.
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" ERROR",false));
                TrainNoiseExpert.writeStatus(externalResultsFolder, "Input file error");
                // After cancel the method falls through to the final return, whose value is
                // discarded.
                cancel();
            }


            // This return is reached only on the input error path.
            return "Hello";
        }

        /**
         * The message set here shows up in the bound hint label. The override calls super first,
         * so the onSucceeded handler has already run.
         */
        @Override
        protected void succeeded() {
            // super.succeeded comes first, so the standard completion steps run before the message
            // changes.
            super.succeeded();
            updateMessage("Succeeded!");
        }

        /**
         * The cancel message replaces any earlier message in the hint label.
         */
        @Override
        protected void cancelled() {
            super.cancelled();
            updateMessage("Cancelled!");
        }

        /**
         * The failure message replaces any earlier message in the hint label.
         */
        @Override
        protected void failed() {
            super.failed();
            updateMessage("Failed!");
        }

        /**
         * Running is shown as soon as the task starts on its background thread.
         */
        @Override
        protected void running() {
            super.running();
            updateMessage("Running!");
        }
    }

    /**
     * Writes a single-spectrum sound power file named "<label>_SWL.txt" in the vehicle folder. Its
     * first line is the source type and the frequencies, and its second line is 0 and the levels,
     * all tab-separated. It returns the path after the same long-path check used for inputs, so an
     * over-long output path raises TNEexception.
     */
    private static String writeSWLtxt(String sourceLabel, String sourceType, TNE_Spectrum sourceSpec, File sourceFolder) throws IOException, TrainNoiseExpert.TNEexception {

        // Creating a file with an existing name and writing to it replaces the earlier contents,
        // because PrintWriter truncates.
        File newFile = new File(sourceFolder, sourceLabel + "_SWL.txt");
        newFile.createNewFile();
        PrintWriter fw = new PrintWriter(newFile);
        // Only the first column differs from the box format: here it holds the source type instead
        // of a face number.
        fw.println(sourceType + "\t" + sourceSpec.freqString("\t"));
        fw.println("0\t" + sourceSpec.valString("\t"));
        fw.close();
        // The absolute path is checked and returned so the caller can put it straight into its
        // source line.
        return new FXMLDocumentController.defFilePath(newFile.getAbsolutePath()).getandcheckLongpath();
    }

    /**
     * Writes a per-face box spectrum file. The header adds a Face column, and each face row is
     * numbered from 1. The header takes its frequencies from the first face, so every face's
     * values must line up with them.
     */
    private static String writeSWLtxt(String sourceLabel, String sourceType, TNE_Spectrum[] sourceSpec, File sourceFolder) throws IOException, TrainNoiseExpert.TNEexception {

        File newFile = new File(sourceFolder, sourceLabel + "_SWL.txt");
        newFile.createNewFile();
        PrintWriter fw = new PrintWriter(newFile);
        // An empty array would make sourceSpec[0] throw ArrayIndexOutOfBoundsException, which none
        // of the catches handle.
        fw.println(sourceType + "\t" + "Face\t" + sourceSpec[0].freqString("\t"));
        // Face rows follow the array order: element 0 is written as face 1.
        for (int i = 0; i < sourceSpec.length; i++) {
            fw.println("0" + "\t" + (i + 1) + "\t" + sourceSpec[i].valString("\t"));
        }
        fw.close();
        return new FXMLDocumentController.defFilePath(newFile.getAbsolutePath()).getandcheckLongpath();
    }

    /**
     * A plain parameter holder for one run. Its constructors set resType to fit, map or line, or
     * to a given value such as ext, and fill only the fields that type uses; the rest keep their
     * defaults.
     */
    public static class extResultsParams {

        /**
         * The value ext is also used, through the single-argument constructor, and it selects the
         * full-project run.
         */
        public String resType;//line, fit or map
        public int sitID;
        public String sitName;
        public int groupID;
        public String groupName = "";
        public ArrayList<String> allGroups = new ArrayList<>();
        public int rec1ID;
        public int rec2ID;
        public String rec1Name = "";
        public String rec2Name = "";
        public String fitType;
        public TNE_Spectrum targetSpec;
        public double targetOverall;
        /**
         * The correction spectrum is filled by fitGroupResults and added to insertion gains by
         * updateIGAIN.
         */
        public TNE_Spectrum corrSpec = new TNE_Spectrum();
        public String mapType = "";
        /**
         * modelPath is read when the object is built, so it names the database that was open at
         * that moment.
         */
        public String modelPath = TrainNoiseExpert.TNE_dBpath;
        /**
         * The result folder is where map exports are written and where line runs put their files.
         */
        public File resultFolder;
        /**
         * The train length is filled in by exportMapResults and written into every export header.
         */
        public double trainLength;
        /**
         * Rolling terms are exported only for map runs that ask for them.
         */
        public boolean exportRollingTerms = false;
        /**
         * When false, the map export adds no wheelset sources to the height bands.
         */
        public boolean includeRollingNoise = true;
        /**
         * A null speed means the situation's own speeds are used.
         */
        public Double trainSpeed = null;

        //constructor for a fit
        extResultsParams(int sitID, int groupID, String groupName, int recID, String fitType, TNE_Spectrum targetSpec, double targetOverall, Double trainSpeed) {
            // A fit computes one situation, group and receiver, optionally at a given speed.
            this.resType = "fit";
            this.sitID = sitID;
            this.groupID = groupID;
            this.groupName = groupName;
            this.rec1ID = recID;
            this.fitType = fitType;
            this.targetSpec = targetSpec;
            this.targetOverall = targetOverall;
            this.trainSpeed = trainSpeed;

        }

        //constructor for a map
        extResultsParams(int sitID, String sitName, int recID, String recName, int rec2ID, String rec2Name, String modelPath, File resultFolder, String mapType, boolean exportRollingTerms, boolean includeRollingNoise) {
            // A map run records two receivers: the first is used for moving speeds and the second
            // for standstill.
            this.resType = "map";
            this.sitID = sitID;
            this.sitName = sitName;
            this.rec1ID = recID;
            this.rec1Name = recName;
            this.rec2ID = rec2ID;
            this.rec2Name = rec2Name;
            this.modelPath = modelPath;
            this.resultFolder = resultFolder;
            this.mapType = mapType;
            this.exportRollingTerms = exportRollingTerms;
            this.includeRollingNoise = includeRollingNoise;
        }

        //constructor for a line
        extResultsParams(int sitID, String modelPath, File resultFolder) {
            // A line run computes transfer functions for one situation into a given folder.
            this.resType = "line";
            this.sitID = sitID;
            this.modelPath = modelPath;
            this.resultFolder = resultFolder;
        }

        //constructor with only the result type set
        extResultsParams(String resType) {
            // Only resType is set; every other field keeps its default.
            this.resType = resType;
        }
    }

/**
 * Exports the map results: reads the situation, track, vehicle and source tables,
 * builds the rolling and source contributions for each train speed, and writes the export data.
 */
public static void exportMapResults(extResultsParams mapRes) throws Exception {
    
  // Needs the finished ExtNoise results of this map run and, under lineXfer, the line
  // transfer-function results for the same situation, receivers and speeds. It builds one set of
  // height-band contributions per speed and hands them, with any rolling terms, to exportData. SQL
  // errors and TNEexceptions are logged, the latter with a user message, and every exception is
  // rethrown to the caller.
  Connection con = null;
  Statement stmt = null;
  Statement stmts = null;
  Statement stmtv = null;
  Statement stmtw = null;
  ResultSet rss = null;
  ResultSet rsv = null;
  ResultSet rsw = null;
  ResultSet rs  = null;
  
  // currentComponent stays empty in this method, so its messages name only the input type.
  String currentComponent = "";
  String currentInputFile = "";
  // rollFolder is found from an existing wheelset file and passed to exportData; it stays null
  // when no rolling source is found.
  File rollFolder = null;

  try {
      
    // The database comes from the map parameters, not from the open project.
    String url = "jdbc:derby:" + mapRes.modelPath;  

    con = DriverManager.getConnection(url, "", "");
    // Four scrollable statements allow nested loops and the look-ahead on the vehicle cursor.
    stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    stmtw = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);     
    stmt  = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    rss   = stmts.executeQuery( "SELECT * FROM SITUATIONS WHERE ID =" + mapRes.sitID);
    // first positions the cursor on the single situation row; a missing ID makes the following
    // reads throw SQLException.
    rss.first();

    // TRAINGROUP and TRACKGROUP drive all later vehicle, wheelset and track queries.
    int TRAINGROUP = rss.getInt("TRAINGROUP");
    int TRACKGROUP = rss.getInt("TRACKGROUP");
    
    rs = stmt.executeQuery( "SELECT * FROM TRACKDATA WHERE ID=" + TRACKGROUP );
    rs.first();
    // The transverse radius is used as the rail radius in the contact-patch calculation.
    Double TRANSVERSERADIUS = rs.getDouble("TRANSVERSERADIUS");
    String trackLabel = rs.getString("LABEL");
    
    FXMLDocumentController.TNEprint("  >Looping through vehicles to get the train length...");            
    // The train length uses the same look-ahead rule as input generation: each vehicle's length,
    // plus the rear gap of every vehicle except the last.
    rsv = stmtv.executeQuery( "SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + " ORDER BY VPOSITION ASC" );
    double trainLength = 0;  
    while (rsv.next()) {  		
            rs = stmt.executeQuery( "SELECT * FROM VEHICLEDATA WHERE ID=" + rsv.getInt("VEHICLEGROUP") );
            rs.first();                    
            // next and previous restore the current row, as in the generator's train-length loop.
            if (rsv.next()) {                        
                trainLength += rs.getDouble("VLENGTH") + rsv.getDouble("VREARGAP");
                rsv.previous();
            }
            else {
                trainLength += rs.getDouble("VLENGTH");
                rsv.previous();
            }
    }
    // The length goes into the parameters so exportData can write it in each header.
    mapRes.trainLength = trainLength;
    
    
    
    // Speeds are parsed the same way as in input generation, so the results folders for each speed
    // can be found.
    boolean hasSpeedRange = rss.getString("SPEEDTYPE").contains("range");
    
    ArrayList<Double> trainSpeeds = new ArrayList<>();
    if (hasSpeedRange) {
        String speedValueString = rss.getString("TRAINSPEEDS");
        String[] speedValuesString = speedValueString.split(",", -1);
        for (int i = 0; i < speedValuesString.length; i++) {
            trainSpeeds.add(Double.valueOf(speedValuesString[i]));
        }
    }
    else {
        trainSpeeds.add(rss.getDouble("TRAINSPEED"));
    }

    // One contributions object is collected per speed, in speed order.
    ArrayList<sourceHeightContributions> allConts = new ArrayList<>();

    // allGroups starts with Total and Rolling. addSource appends each new source category it
    // meets, so TNPM export columns follow that order.
    mapRes.allGroups.add("Total");
    mapRes.allGroups.add("Rolling");
    
    //We need to figure out whether any of the vehicles have rolling noise - if so, we're going to export a set of rolling stats too    
    rollingTerms rollTerms = new rollingTerms();
    // rollTerms is filled only when rolling terms are exported; otherwise exportData writes no
    // rolling files.
    boolean includesRolling = false;

    // The search for rolling results stops after the first vehicle that has an enabled wheelset.
    rsv = stmtv.executeQuery( "SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + " ORDER BY VPOSITION ASC");
    // vehCounter is counted but not used after the search.
    int vehCounter = 0;
    while (rsv.next()) {                    
        vehCounter++;
        rsw = stmtw.executeQuery( "SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC" );
        while (rsw.next()) {
            // Only enabled wheelsets are checked for rolling results.
            if (rsw.getBoolean("ENABLED")) {
                for (Double trainSpeed : trainSpeeds) {
                    // Rolling results are looked for only at speeds of 10 kph or more. The first
                    // such speed is used and the speed loop then exits, but the remaining
                    // wheelsets of the same vehicle repeat the lookup.
                    if (trainSpeed >= 10) {
                        //Have rolling noise calculations so check the rolling files and locate the rolling results folder

                        int WHEELGROUP = rsw.getInt("WHEELGROUP");
                        // The wheelset data record is queried here but its values are not read in
                        // this block.
                        rs = stmt.executeQuery( "SELECT * FROM WHEELSETDATA WHERE ID=" + WHEELGROUP );
                        rs.first();
                        // The situation folder for this speed is found through the controller
                        // under the map run's ExtNoise folder.
                        File sitFolder = TrainNoiseExpert.TNEcontroller.getSituationFolder(new File(mapRes.resultFolder,"/ExtNoise"), mapRes.sitID, mapRes.modelPath, trainSpeed);
                        // The vehicle folder label uses the same position_ID_label format as input
                        // generation.
                        String vehLabel_ext = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + String.format("%04d", rsv.getInt("ID")) + "_" + rsv.getString("LABEL");
                        File vehFolder = new File (sitFolder, vehLabel_ext);
                        // The wheelset input file written during generation records the rolling
                        // result paths that the run used.
                        File wsFile_ext = new File (vehFolder, "TNEext_Wheelsets.txt");

                        // Only one line is read, at index 1 of readTxtFile, and its
                        // comma-separated fields are searched for the wheel SWL file path.
                        String firstLine = TrainNoiseExpert.readTxtFile(wsFile_ext, 1);

                        String[] fields = firstLine.split(",", -1);
                        for (String thisPart : fields) {
                            if (thisPart.contains("roll_wheel_SWL.txt")) {
                                File wsFile = new File(thisPart);
                                // Three parents up from the wheel SWL file gives Rolling. For
                                // example,
                                // <stamp>/Rolling/0003_Bridge/0007_Wheel/roll_wheel_SWL.txt gives
                                // <stamp>/Rolling.
                                rollFolder = wsFile.getParentFile().getParentFile().getParentFile();

                                // Check it exists!
                                if (!rollFolder.exists()) {
                                    //If not, try going to the TNE_ProjectPath\Results folder instead (datestamp might have changed if it was rerun)
                                    File resultsPath = new File(TrainNoiseExpert.TNE_projectPath, "Results");
                                    // If the stored path no longer exists, the first
                                    // yyyyMMdd_HHmmss stamp in it is kept and re-rooted under the
                                    // current project's Results folder. For example,
                                    // <old>/Results/<stamp>/Rolling becomes
                                    // <project>/Results/<stamp>/Rolling.
                                    Pattern pattern = Pattern.compile("[0-9]{8}_[0-9]{6}");
                                    // find is called once, so only the first matching stamp in the
                                    // path is used.
                                    Matcher m = pattern.matcher(rollFolder.getPath());
                                    m.find();
                                    // A path without a stamp makes m.start throw
                                    // IllegalStateException, which the final catch rethrows.
                                    String datecode = rollFolder.getPath().substring(m.start(), m.end() );
                                    // The second piece of the split, index 1, is everything after
                                    // the first stamp, for example "/Rolling".
                                    String[] splitPath = pattern.split(rollFolder.getPath());
                                    rollFolder = new File(resultsPath, datecode + splitPath[1]);
                                    FXMLDocumentController.TNEprint(rollFolder.getPath(), "magenta");
                                    // A re-rooted folder that is also missing raises
                                    // MISSINGROLLING. It is logged, the default message is set,
                                    // and the exception is rethrown.
                                    if (!rollFolder.exists()) throw new TrainNoiseExpert.TNEexception("MISSINGROLLING");                                            
                                }                                        
                                // Only the first field naming the wheel SWL file is used.
                                break;
                            }                                
                        }

                        // Rolling is recorded even if no field named the wheel file, in which case
                        // rollFolder keeps its earlier value.
                        includesRolling = true;
                        break;

                    }
                }

            }
        }
        // The vehicle loop ends after the first vehicle where rolling was found.
        if (includesRolling) {
            break;
        }
    }

    // Rolling terms are built only when rolling results were found and the user asked for them.
    // They come from the rolling results, plus roughness and contact spectra worked out here.
    if (includesRolling && mapRes.exportRollingTerms) {
        //If there are rolling contributions to export then get the rolling info before exporting
        //All of the results will be taken from the Results/<rolling results> subfolders
        //All we still need to do to initialise the rollingTerms parameter is provide the wheelset/track TF spectrum files and matching roughness files
        FXMLDocumentController.TNEprint("  Exporting rolling terms", "orange");

        // sitFolder stays null if the situation ID is not found among the rows.
        File sitFolder = null;
        // Situations are counted in ID order to rebuild the rolling folder's label prefix. This
        // matches the numbering used when ext runs generated input for every situation.
        rss = stmts.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
        int sitCounter = 0;
        while (rss.next() ) {
            sitCounter++;
            if (rss.getInt("ID") == mapRes.sitID) {
                // The label format matches the situation folder names from input generation.
                String sitLabel = String.format("%04d", sitCounter) + "_" + rss.getString("LABEL");
                if (hasSpeedRange) {
                    // For a speed range, the folder for the last speed in the list is used for the
                    // rolling terms.
                    sitLabel += " - " + String.format(Locale.UK, "%1$.0f", trainSpeeds.get(trainSpeeds.size() - 1)) + " kph";
                }
                // The rolling terms are read from this situation folder inside rollFolder.
                sitFolder = new File(rollFolder, sitLabel);
                break;
            }
        }

        // The situation is queried again because rss was reused for the counting scan above.
        rss = stmts.executeQuery( "SELECT * FROM SITUATIONS WHERE ID =" + mapRes.sitID);
        rss.first();    

        // ROUGHTYPE picks the rail roughness source, and with CONTACTMODEL it also controls the
        // contact filter.
        String ROUGHTYPE = rss.getString("ROUGHTYPE");
        String CONTACTMODEL = rss.getString("CONTACTMODEL");

        //The contact filter is only calculated when the roughness doesn't already include it and isn't unit roughness
        Boolean calcContact = !(ROUGHTYPE.contains("inc contact filter") || ROUGHTYPE.contains("Unit"));    
        
        // railRSpec and roughLabel are both set on every branch below.
        TNE_Spectrum railRSpec;
        String roughLabel;
        // Combined roughness is read from the situation's own file.
        if (ROUGHTYPE.contains("ombined")) {            
            currentInputFile = currentComponent + " (Combined roughness file)"; 

            // Path resolution may raise INPUTPATHLENGTH or MISSINGFILE, which are reported with
            // the input named by currentInputFile.
            String ROUGHFILE = new FXMLDocumentController.defFilePath(rss.getString("ROUGHFILE")).getandcheckLongpath();
            railRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE), 0, "rows", true);
            roughLabel = "Combined roughness";
        }
        else if (ROUGHTYPE.contains("Sep")) {
            currentInputFile = currentComponent + " (Rail roughness file)"; 

            // Separate roughness takes the rail file from the track record.
            rs = stmt.executeQuery( "SELECT * FROM TRACKDATA WHERE ID=" + TRACKGROUP );
            rs.first();

            String ROUGHFILE = new FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE")).getandcheckLongpath();
            
            railRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE), 0, "rows", true);
            roughLabel = "Rail roughness";
        }
        else if (ROUGHTYPE.contains("TSI")) {
            currentInputFile = currentComponent + " (TSI roughness file)"; 

            // TSI roughness is read from the bundled track file, resolved through the same path
            // helper.
            String ROUGHFILE = new FXMLDocumentController.defFilePath(">>Roughness_files/Track/TSI+.TO").getandcheckLongpath();
            railRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE), 0, "rows", true);
            roughLabel = "TSI roughness";
        }
        else {
            // Unit roughness is a spectrum of zeros at the standard wavelengths; a new double
            // array starts all zero.
            railRSpec = new TNE_Spectrum((double[])TNE_Calcs.stdWavelengths.clone(), new double[TNE_Calcs.stdWavelengths.length]);
            roughLabel = "Unit roughness";
        }

        //Now process the enabled wheelsets of this train

        rsw = stmtw.executeQuery( "SELECT * FROM WHEELSETDATA WHERE ID IN (SELECT WHEELGROUP FROM WHEELSETS WHERE (ENABLED=TRUE AND VEHICLEGROUP IN (SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + "))) ORDER BY ID ASC");
        // wsCounter equals 1 only for the first wheelset data record, which alone sets the track
        // terms.
        int wsCounter = 1;
        // The query selects each wheelset data record once, even if several enabled wheelsets of
        // the train share it, ordered by ID.
        while (rsw.next()) {                            
            // This label must match the per-wheelset folder name written by the rolling
            // calculation, the same format as wsdLabel in input generation.
            String wsLabel = String.format("%04d", rsw.getInt("ID")) + "_" + rsw.getString("LABEL");                
            // A null sitFolder makes these paths relative to the working folder, so the reads
            // below fail.
            File wsFolder = new File(sitFolder, wsLabel);

            String wheelLabel = rsw.getString("LABEL");

            // Both spectra stay null when not needed; exportData then leaves their cells empty.
            TNE_Spectrum wheelRSpec = null;
            TNE_Spectrum contactRSpec = null;
            // The contact filter is computed when the roughness type needs one, as decided above.
            if (calcContact) {
                //calculate and apply contact filter
                double e = 210000 * 1e6;
                // These fixed values, with a wheel transverse radius of 0, are passed straight to
                // conpat2_int.
                double pois = 0.3;
                double Rwt = 0;
                currentInputFile = currentComponent + " (Wheel modes file)"; 
                // The wheel radius is read from the wheelset's modes file.
                String MODESFILE = new FXMLDocumentController.defFilePath(rsw.getString("MODESFILE")).getandcheckLongpath();
                // The line at index 4 of the modes file holds the radius after its last "=". For
                // example, "radius = 0.46" gives 0.46.
                String modeString = TrainNoiseExpert.readTxtFile(new File(MODESFILE), 4);
                // Text after the last "=" that is not a number makes parseDouble throw, and the
                // final catch rethrows it.
                double Rw = Double.parseDouble(modeString.substring(modeString.lastIndexOf("=")+1));                                    
                double P0 = rsw.getDouble("NORMALLOAD");
                double Rrt = TRANSVERSERADIUS;

                // conpat2_int gives a contact size from the elastic values, normal load and radii.
                double a = TNE_Calcs.conpat2_int(e, pois, P0, Rw, Rwt, Rrt);                    
                // That size is turned into a contact filter spectrum at the standard wavelengths,
                // for the chosen contact model.
                contactRSpec = TNE_Calcs.contactFilter (a, TNE_Calcs.stdWavelengths, CONTACTMODEL);
            }

            // Wheel roughness is read only for separate roughness; for the other types it stays
            // null.
            if (ROUGHTYPE.contains("Sep")) {
                currentInputFile = currentComponent + " (Wheel roughness file)"; 

                String ROUGHFILE_WHEEL = new FXMLDocumentController.defFilePath(rsw.getString("ROUGHFILE")).getandcheckLongpath();
                // The wheel roughness spectrum is read the same way as the rail roughness
                // spectrum.
                wheelRSpec = TNE_Spectrum.fromFile(new File(ROUGHFILE_WHEEL), 0, "rows", true);
            }

            //There's the wheel roughness and the contact-filtered wheel roughness setup.  Now just need to load up the TF data and the labels and add 'em
            TNE_Spectrum wheelTFSpec = TNE_Spectrum.fromFile(new File(wsFolder, "roll_wheel_SWL_1.csv"), 1, "cols", false);
            // The wheel, rail and sleeper transfer spectra are read from this wheelset's rolling
            // results folder.
            TNE_Spectrum railTFSpec = TNE_Spectrum.fromFile(new File(wsFolder, "roll_rail_SWL_1.csv"), 1, "cols", false);
            TNE_Spectrum sleeperTFSpec = TNE_Spectrum.fromFile(new File(wsFolder, "roll_sleeper_SWL_1.csv"), 1, "cols", false);

            // Each wheelset data record adds one wheel term, in ID order.
            rollTerms.addWheel(wheelRSpec, contactRSpec, wheelLabel, wheelTFSpec, railTFSpec, sleeperTFSpec, trackLabel);

            // The track term takes its rail and sleeper transfer spectra from the first wheelset
            // only.
            if (wsCounter == 1) {
                //This only needs to be done once, rather than for every wheelset
                FXMLDocumentController.TNEprint("  Setting track terms", "magenta");          
                FXMLDocumentController.TNEprint("  is railTFSpec null? " + (railTFSpec == null ? "true" : "false"), "magenta");
                // setTrack is called once; a later call would replace the track term.
                rollTerms.setTrack(railRSpec, trackLabel, roughLabel, railTFSpec, sleeperTFSpec);
            }                
            // The counter only separates the first wheelset from the rest.
            wsCounter++;
        }
    }

    
    

    
    
  
  
    // One contributions object is built and filled per speed.
    for (Double trainSpeed : trainSpeeds) {
        FXMLDocumentController.TNEprint("trainSpeed=" + trainSpeed);
        // A positive speed is a pass-by and uses the first receiver; zero or lower is standstill
        // and uses the second.
        String calcType = trainSpeed > 0? "Passby" : "Standstill";
        // recID and recName both follow the same speed test, so they always describe the same
        // receiver.
        int recID = calcType.equals("Passby") ? mapRes.rec1ID : mapRes.rec2ID;
        String recName = calcType.equals("Passby")? mapRes.rec1Name : mapRes.rec2Name;

        // Position stays at zero for the pseudo receivers, and exportData then leaves their
        // distance and height cells empty.
        double recY = 0.0;
        double recZ = 0.0;
        // Average, LpUnit and LpUnit_upper have no RECEIVERS row, so no lookup is made for them.
        switch (recName) {
            case "Average":
            case "LpUnit":
            case "LpUnit_upper":
                break;
            default:
                //Need to get the real receiver stats
                rs = stmt.executeQuery( "SELECT * FROM RECEIVERS WHERE ID=" + recID );
                // A real receiver's lateral and vertical position is read for the export header.
                rs.first();
                recY = rs.getDouble("YPOSITION");
                recZ = rs.getDouble("ZPOSITION");
                break;
        }


        // The same receiver folder is found in both the ExtNoise and the lineXfer trees for this
        // speed.
        File recFolder = TrainNoiseExpert.TNEcontroller.getReceiverFolder(new File(mapRes.resultFolder,"/ExtNoise"), mapRes.sitID, recID, recName, mapRes.modelPath, trainSpeed);

        // The lineXfer folder holds the transfer-function results of the six track reference
        // lines.
        File recTFFolder = TrainNoiseExpert.TNEcontroller.getReceiverFolder(new File(mapRes.resultFolder,"/lineXfer"), mapRes.sitID, recID, recName, mapRes.modelPath, trainSpeed);


        //Load the detailed results file into a new (csv)sourceHeightContributions
        //From this, we need to pull the 1/3 octave contribution for each source
        File resultsCSV = new File(recFolder, "detailed.csv");

        // Both detailed.csv files must exist; a missing one only prints a stack trace in addSource
        // or applyTFs, leaving that band empty.
        File XferCSV = new File(recTFFolder, "detailed.csv");

        // The constructor reads the frequency lists and creates the height bands for the chosen
        // map type.
        sourceHeightContributions conts = new sourceHeightContributions (resultsCSV, XferCSV, mapRes);
        // These fields are copied onto the contributions for exportData's per-speed headers.
        conts.recName = recName;
        conts.recY = recY;
        conts.recZ = recZ;
        conts.trainSpeed = trainSpeed;


        //Now we need to go through all the sources/wheels and add an entry in the "conts" object for each of them

        rsv = stmtv.executeQuery( "SELECT * FROM VEHICLES WHERE TRAINGROUP=" + TRAINGROUP + " ORDER BY VPOSITION ASC" );
        // Every vehicle adds its wheelset, point, line, area and box sources to the height bands.
        while (rsv.next()) {

            //There are different types of source allocation for the rolling and point/line sources, so I'm going to do them separately

            //FIRST UP: WHEELSET SOURCES (OR ROLLING)
            //Retrieve the enabled wheelsets and add sources to conts according to the map type
            if (mapRes.includeRollingNoise && trainSpeed >= 10) {
                //Note that rsv is the vehicle recordset, rsw is now the wheelset records
                rsw = stmtw.executeQuery( "SELECT * FROM WHEELSETS WHERE (ENABLED=TRUE AND VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + ") ORDER BY ID ASC" );
                // Only enabled wheelsets are selected, so the enabled check is done by the query
                // itself.
                while (rsw.next()) {
                    // This label uses the wheelset's own ID and label, matching the wheelset lines
                    // from input generation.
                    String wsLabel = String.format("%04d", rsw.getInt("ID")) + "_" + rsw.getString("LABEL");
                    // Rolling heights per map type: HARMONOISE/IMAGINE and Dutch RMR put rail and
                    // sleeper at 0 m and wheel at 0.5 m. TNPM puts the total at 0 m, and
                    // CNOSSOS-EU puts the total at 0.5 m. Other map types add no rolling sources.
                    switch (mapRes.mapType) {
                        case "HARMONOISE/IMAGINE":
                        case "Dutch RMR":
                            // These names must match the item column of detailed.csv, for example
                            // "0007_Wheel [Rail]".
                            conts.addSource(wsLabel + " [Rail]", 0.0, mapRes.allGroups);
                            conts.addSource(wsLabel + " [Sleeper]", 0.0, mapRes.allGroups);
                            conts.addSource(wsLabel + " [Wheel]", 0.5, mapRes.allGroups);
                            break;
                        case "TNPM":
                            // TNPM uses a single total term per wheelset.
                            conts.addSource(wsLabel + " [Total]", 0.0, mapRes.allGroups);
                            break;
                        case "CNOSSOS-EU (Railway)":
                        case "CNOSSOS-EU (Industrial)":
                            // Both CNOSSOS-EU variants use a single total term at 0.5 m.
                            conts.addSource(wsLabel + " [Total]", 0.5, mapRes.allGroups);
                            break;
                    }                        
                }
            }


            //Add sources (sourceHeight) to the conts object here
            //Also have to lookup info about whether the source is mirrored, and if so, need to add another one for the right-hand-side
            rsw = stmtw.executeQuery( "SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
// This label lets a disabled group skip straight to the next point source row.
pointSourceLoop:
            while (rsw.next()) {
                // Point sources are chosen by grouping activity at this speed, whatever the run
                // type.
                if (rsw.getBoolean("ENABLED")) {                            
                    // The grouping record decides whether the source is active at this speed.
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    // A source speed-dependent at zero speed is still added here. addSource finds
                    // no matching row for it and adds nothing.
                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue pointSourceLoop;

                    // Mirrored sources add _L and _R entries, matching the names in the point
                    // source file.
                    int mirrorCount = rsw.getBoolean("MIRROR")? 2 : 1;                          
                    for (int iMirror = 0; iMirror < mirrorCount; iMirror++) {     
                        String mirrorSuffix = "";
                        if (mirrorCount > 1) {
                            mirrorSuffix = iMirror == 1? "_R" : "_L";
                        }

                        //Each source entry needs to be unique within conts
                        String psLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                                String.format("%04d", rsw.getInt("ID")) + "_" + 
                                String.format("%04d", rsw.getInt("POINTSOURCEGROUP")) + "_" + 
                                rsw.getString("LABEL") + mirrorSuffix;
                        //Get the height of the source from its record
                        double sourceHeight = rsw.getDouble("ZPOSITION");                            
                        //Add the source to the conts object along with its height
                        conts.addSource (psLabel, sourceHeight, mapRes.allGroups);
                    }                        
                }
            }

            // Line sources are added with their labels and heights, the same way as point sources.
            rsw = stmtw.executeQuery( "SELECT * FROM LINESOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
// This label lets an inactive group skip to the next line source row.
lineSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue lineSourceLoop;

                    String lsLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                            String.format("%04d", rsw.getInt("ID")) + "_" + 
                            String.format("%04d", rsw.getInt("LINESOURCEGROUP")) + "_" + 
                            rsw.getString("LABEL");
                    //Get the height of the source from its record
                    double sourceHeight = rsw.getDouble("ZPOSITION");
                    //Add the source to the conts object along with its height
                    conts.addSource (lsLabel, sourceHeight, mapRes.allGroups);
                }
            }

            //Area sources
            rsw = stmtw.executeQuery( "SELECT * FROM AREASOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
// Area sources follow the same pattern as line sources.
areaSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue areaSourceLoop;

                    String asLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                            String.format("%04d", rsw.getInt("ID")) + "_" + 
                            String.format("%04d", rsw.getInt("AREASOURCEGROUP")) + "_" + 
                            rsw.getString("LABEL");
                    //Get the height of the source from its record
                    double sourceHeight = rsw.getDouble("ZPOSITION");
                    //Add the source to the conts object along with its height
                    conts.addSource (asLabel, sourceHeight, mapRes.allGroups);
                }
            }
            
            //Box sources
            rsw = stmtw.executeQuery( "SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY ID ASC");
// Box sources follow the same pattern as line sources.
boxSourceLoop:
            while (rsw.next()) {
                if (rsw.getBoolean("ENABLED")) {                            
                    FXMLDocumentController.TNE_Grouping grp = new FXMLDocumentController.TNE_Grouping(rsw.getInt("GROUPING"));

                    Boolean doThisGroup = grp.isActive(trainSpeed);
                    if (!doThisGroup) continue boxSourceLoop;

                    String bsLabel = String.format("%03d", rsv.getInt("VPOSITION")) + "_" + 
                            String.format("%04d", rsw.getInt("ID")) + "_" + 
                            String.format("%04d", rsw.getInt("BOXSOURCEGROUP")) + "_" + 
                            rsw.getString("LABEL");
                    //Get the height of the source from its record
                    double sourceHeight = rsw.getDouble("ZPOSITION");
                    //Add the source to the conts object along with its height
                    conts.addSource (bsLabel, sourceHeight, mapRes.allGroups);
                }
            }
            
        }
      

        // The transfer functions are applied only once every source for this speed has been added.
        FXMLDocumentController.TNEprint("Applying transfer functions...");

        // applyTFs turns each band's summed pressure levels into sound power using that band's
        // track reference line.
        conts.applyTFs();

        // Contributions are added in speed order, which sets the order of the blocks in the export
        // files.
        allConts.add(conts);
        
    }
    
    // Export errors are caught inside exportData, so this method does not see them.
    FXMLDocumentController.TNEprint("Exporting data...");

    // All speed blocks are written together by exportData.
    sourceHeightContributions.exportData(allConts, rollTerms, rollFolder, mapRes);
    // Returning explicitly still runs the finally block that closes the database objects.
    return;
      
  } catch (SQLException err) {
      // SQL errors are logged and rethrown without a user message.
      FXMLDocumentController.TNEprint(err.getMessage());
      throw err;
  } catch (TrainNoiseExpert.TNEexception err) {
      // TNEexceptions set errorOccurred and a user message from their code, then are rethrown.
      FXMLDocumentController.TNEprint(err.getMessage());
      errorOccurred = true;
      // The code is taken from the message in the same way as in createExternalNoiseInputFiles.
      switch (err.getMessage().replaceAll(" .*", "")) {
        case "INPUTPATHLENGTH":
          String inputFileString = err.getMessage().replaceAll("INPUTPATHLENGTH ","");
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Input path length too long for ["+ currentInputFile +"].\nPlease try moving the file closer to the root of your drive (e.g. C:/myproject).\n\nFile: " + inputFileString,"Error preparing input data");
          break;
        case "OUTPUTPATHLENGTH":
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Results path length too long!\nPlease try moving your project closer to the root of your drive (e.g. C:/myproject).","Error preparing input data");
          break;
        case "MISSINGFILE":
          String missingFileString = err.getMessage().replaceAll("MISSINGFILE ","");
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing input file for ["+ currentInputFile +"].\nPlease check your input parameters and try again.\n\nFile: " + missingFileString,"Noise mapping export error");
          break;
        default:
          TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The calculation encountered a problem while generating the input files.  Please check your input parameters and try again.","Noise mapping export error");
      }
      // The message is set before rethrowing, so the caller can show it.
      throw err;
  } catch (Exception err) {
      // Other exceptions are rethrown unchanged.
      throw err;
  } finally {
    
    // Each close is guarded separately; the connection is closed last.
    try { if (rs   != null ) rs.close();   } catch (Exception e) {};
    try { if (rss  != null ) rss.close();  } catch (Exception e) {};
    try { if (rsv  != null ) rsv.close();  } catch (Exception e) {};
    try { if (rsw  != null ) rsw.close();  } catch (Exception e) {};
    try { if (stmt != null ) stmt.close();  } catch (Exception e) {};
    try { if (stmts!= null ) stmts.close(); } catch (Exception e) {};
    try { if (stmtv!= null ) stmtv.close(); } catch (Exception e) {};
    try { if (stmtw!= null ) stmtw.close(); } catch (Exception e) {};
    try { if (con  != null ) con.close();  } catch (Exception e) {};
    
  }
}    

    /**
     * Holds one speed's export data: fixed height bands chosen by the map type, each summing the
     * levels of the sources assigned to it. addSource reads a source's Leq row from detailed.csv
     * and spreads it between bands, and applyTFs then converts every band to sound power.
     */
    private static class sourceHeightContributions {
        // contributions per source height for an external modelling run
        ArrayList<sourceHeightContribution> contributions;
        /**
         * mapRes supplies the map type that chooses the height bands.
         */
        extResultsParams mapRes;
        /**
         * resultsCSV is the detailed results file read by addSource.
         */
        File resultsCSV;
        /**
         * XferCSV is the lineXfer detailed file read by applyTFs.
         */
        File XferCSV;
        /**
         * sitFreqs maps result columns to frequencies by position.
         */
        ArrayList<Double> sitFreqs;
        /**
         * sitXferFreqs maps transfer-function columns to frequencies by position.
         */
        ArrayList<Double> sitXferFreqs;
        /**
         * Boxed speed; exportData unboxes it to choose the receiver name.
         */
        Double trainSpeed;
        String recName;
        double recY;
        double recZ;
        
        /**
         * Reads freq.csv three folders above each detailed.csv and creates bands in ascending
         * height. An unknown map type gets no bands, and addSource and applyTFs then have none to
         * fill.
         */
        sourceHeightContributions(File resultsCSV, File XferCSV, extResultsParams mapRes) {
            this.resultsCSV = resultsCSV;
            this.XferCSV = XferCSV;
            this.mapRes = mapRes;
            contributions = new ArrayList<>();
            
            // The results and transfer trees each have their own freq.csv, so their column
            // frequencies may differ.
            File sitFolder = resultsCSV.getParentFile().getParentFile().getParentFile();
            File sitXferFolder = XferCSV.getParentFile().getParentFile().getParentFile();
            
            // sitFreqs is shared by every band and group built from it.
            sitFreqs = TNE_Calcs.freqsFromFile(new File(sitFolder, "freq.csv"));
            sitXferFreqs = TNE_Calcs.freqsFromFile(new File(sitXferFolder, "freq.csv"));
            
            // Band heights in m: HARMONOISE/IMAGINE 0, 0.5, 2, 3, 4; Dutch RMR and TNPM 0, 0.5, 2,
            // 4, 5; CNOSSOS-EU 0.5 and 4. Each height must have a TFlabel entry so applyTFs can
            // convert it.
            switch (mapRes.mapType) {
                case "HARMONOISE/IMAGINE":
                    contributions.add(new sourceHeightContribution(0.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(0.5, sitFreqs));
                    contributions.add(new sourceHeightContribution(2.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(3.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(4.0, sitFreqs));
                    break;
                case "Dutch RMR":
                case "TNPM":
                    contributions.add(new sourceHeightContribution(0.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(0.5, sitFreqs));
                    contributions.add(new sourceHeightContribution(2.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(4.0, sitFreqs));
                    contributions.add(new sourceHeightContribution(5.0, sitFreqs));
                    break;
                case "CNOSSOS-EU (Railway)":
                case "CNOSSOS-EU (Industrial)":
                    contributions.add(new sourceHeightContribution(0.5, sitFreqs));
                    contributions.add(new sourceHeightContribution(4.0, sitFreqs));
                    break;
            }
        }
        
        /**
         * Sources default to interpolation between the two nearest bands.
         */
        public void addSource(String sourceName, double sourceHeight, ArrayList<String> allGroups) {
            addSource(sourceName, sourceHeight, "interpolate", allGroups);
        }
        
        /**
         * Finds the first row in detailed.csv whose item equals sourceName and whose metric is
         * Leq. It builds a spectrum from columns 5 onwards and adds it to a band. With heightType
         * "interpolate" the energy is split between the bands on either side; otherwise the whole
         * level goes to one band. Any exception, such as a missing file, is only printed.
         */
        public void addSource(String sourceName, double sourceHeight, String heightType, ArrayList<String> allGroups) {
            FXMLDocumentController.TNEprint("  Adding source: " + sourceName, "green");
            FileReader fr = null;
            BufferedReader br = null;
            try {
                // The file is read again for every source, from the first line on.
                fr = new FileReader(resultsCSV.getPath());
                br = new BufferedReader(fr);
                String tempBuff;
                tempBuff = br.readLine();
                // A source with no matching row is skipped without adding anything.
                while (tempBuff != null) {
                    String[] fields = tempBuff.split(",",-1);
                    // Column layout: 0 category, 1 vehicle, 2 item, 3 metric, 4 overall, then one
                    // level per frequency. A short row throws, and the catch below skips the
                    // source.
                    String contItem = fields[2];
                    String contMetric = fields[3];
                    // The item must match the whole name exactly, unlike applyTFs, which matches
                    // on containment.
                    if (contItem.equals(sourceName) && contMetric.equals("Leq")) {
                        String contCategory = fields[0];
                        String contVeh = fields[1];
                        String contValue = fields[4];
                        ArrayList<Double> myFreqs = new ArrayList<>();
                        ArrayList<Double> myVals = new ArrayList<>();
                        // Column i is taken as the frequency at index i−5 of sitFreqs.
                        for (int i= 5; i < fields.length; i++) {
                            String myY = fields[i];
                            // Cells of "-Inf" are left out, so the spectrum keeps only finite
                            // bands.
                            if (!myY.equals("-Inf")) {
                                // More value columns than frequencies would make this get throw,
                                // and the catch skips the source.
                                Double myXnum = sitFreqs.get((i-5));
                                Double myYnum = Double.parseDouble(myY);
                                myFreqs.add(myXnum);
                                myVals.add(myYnum);
                            }
                        }
                        // Building from the kept values preserves each one's frequency even when
                        // gaps appear.
                        TNE_Spectrum mySpectrum = new TNE_Spectrum(myFreqs, myVals);
                        
                        // Interpolation sends the whole level to a band matching the height
                        // exactly, and otherwise splits it.
                        if (heightType.equals("interpolate")) {
                            // The band pair comes from contIndex2 for this map type.
                            int[] targetCont = contIndex2(sourceHeight);
                            double lowerHeight = contributions.get(targetCont[0]).sourceHeight;
                            double upperHeight = contributions.get(targetCont[1]).sourceHeight;
                            // Exact matches avoid taking the logarithm of zero for the unused
                            // band.
                            if (sourceHeight == lowerHeight) {
                                contributions.get(targetCont[0]).addCont(contCategory, mySpectrum);
                            } else if (sourceHeight == upperHeight) {
                                contributions.get(targetCont[1]).addCont(contCategory, mySpectrum);
                            } else {
                                // Equal heights happen at the ends, such as CNOSSOS 0.2 m giving
                                // {0,0} or any height above the top band. The whole level then
                                // goes to that band.
                                if (lowerHeight == upperHeight) {
                                    contributions.get(targetCont[0]).addCont(contCategory, mySpectrum);
                                } else {
                                    // split the energy between the two neighbouring heights in proportion to distance
                                    double upperCorr = 10.0 * Math.log10((sourceHeight - lowerHeight) / (upperHeight - lowerHeight));
                                    // Each band gets a fraction of the energy. For example,
                                    // HARMONOISE at 1.0 m falls between 0.5 and 2.0 with fraction
                                    // 1/3, so upper gets −4.77 dB and lower gets −1.76 dB, and the
                                    // two energies sum to the original.
                                    double lowerCorr = 10.0 *  Math.log10(1- (sourceHeight - lowerHeight) / (upperHeight - lowerHeight));
                                    // addVal returns new spectra, so mySpectrum itself is not
                                    // changed by the offsets.
                                    TNE_Spectrum upperSpec = mySpectrum.addVal(upperCorr);
                                    TNE_Spectrum lowerSpec = mySpectrum.addVal(lowerCorr);
                                    // The lower band gets the lower correction and the upper band
                                    // the upper one.
                                    contributions.get(targetCont[0]).addCont(contCategory, lowerSpec);
                                    contributions.get(targetCont[1]).addCont(contCategory, upperSpec);
                                }
                            }
                        } else {
                            // The non-interpolating path assigns the whole level to one band from
                            // contIndex.
                            int targetCont = contIndex(sourceHeight);
                            contributions.get(targetCont).addCont(contCategory, mySpectrum);
                        }
                        // New categories are added to the list shared by all speeds, which sets
                        // the TNPM export columns.
                        if (!allGroups.contains(contCategory)) {allGroups.add(contCategory);}
                        // Only the first matching row is used.
                        break;
                    }
                    tempBuff = br.readLine();
                }
                // The readers are closed only on normal exit; after an exception the catch leaves
                // them open.
                br.close();
                fr.close();
            } catch (Exception e) {
                // The trace is printed and the source is skipped; callers cannot tell it is
                // missing.
                e.printStackTrace();
            }
        }
        
        /**
         * For every band, finds the first Leq row in the transfer file whose item contains that
         * height's TFlabel, for example "Track_05m" inside "001_0002_0001_Track_05m". The band's
         * sum is then converted with it. A band without a match keeps its initial −∞ sound power.
         */
        public void applyTFs() {
            for (sourceHeightContribution cont : contributions) {
                // A null label, for a height TFlabel does not list, makes contains throw; the
                // catch prints it and leaves that band unconverted.
                String TFstring = TFlabel(mapRes.mapType, cont.sourceHeight);
                FileReader fr = null;
                BufferedReader br = null;
                try {
                    // The transfer file is read again for every band.
                    fr = new FileReader(XferCSV.getPath());
                    br = new BufferedReader(fr);
                    String tempBuff;
                    tempBuff = br.readLine();
                    while (tempBuff != null) {
                        String[] fields = tempBuff.split(",",-1);
                        String contItem = fields[2];
                        String contMetric = fields[3];
                        // "Track_0m" is not contained in "Track_05m", so containment still picks
                        // the intended line.
                        if (contItem.contains(TFstring) && contMetric.equals("Leq")) {
                            String contCategory = fields[0];
                            String contVeh = fields[1];
                            String contValue = fields[4];
                            ArrayList<Double> myFreqs = new ArrayList<>();
                            ArrayList<Double> myVals = new ArrayList<>();
                            // Columns 5 onwards map to sitXferFreqs by position, skipping "-Inf".
                            for (int i= 5; i < fields.length; i++) {
                                String myY = fields[i];
                                if (!myY.equals("-Inf")) {
                                    Double myXnum = sitXferFreqs.get((i-5));
                                    Double myYnum = Double.parseDouble(myY);
                                    myFreqs.add(myXnum);
                                    myVals.add(myYnum);
                                }
                            }
                            // The TF spectrum is built from the kept values and their frequencies.
                            TNE_Spectrum TFSpectrum = new TNE_Spectrum(myFreqs, myVals);
                            // applyTF converts every group in this band.
                            cont.applyTF(TFSpectrum);
                            // Only the first matching row is used.
                            break;
                        }
                        tempBuff = br.readLine();
                    }
                    br.close();
                    fr.close();
                } catch (Exception e) {
                    // On error the band simply stays unconverted.
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * Writes the SPL and SWL CSV files and, if rolling terms are present, the roughness and
         * rolling SWL files, all named after sitName in the result folder. Any failure is printed,
         * the open file is closed and the method returns, so the caller does not see the error.
         */
        public static void exportData(ArrayList<sourceHeightContributions> allConts, rollingTerms rollTerms, File rollFolder, extResultsParams mapRes) {
            PrintWriter fw = null;
            try {
                // The leading slash in the child name is accepted by File and still resolves
                // inside the result folder.
                File myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_SPL.csv");
                // Any old export is removed first; a failed delete throws and stops all later
                // files.
                if (myFile.exists() && !myFile.delete()) {throw new IOException("Unable to delete " + myFile.getPath());}
                // createNewFile runs only when the file is absent, which it now always is.
                if (!myFile.exists()) {myFile.createNewFile();}
                fw = new PrintWriter(myFile.getPath());
                TrainNoiseExpert.TNEcontroller.TNElog("Exporting SPL values to: " + myFile.getName() + "...");
                
                fw.println("Model name:," + mapRes.sitName);
                fw.println("Export map type:," + mapRes.mapType);
                // TNPM data are A-weighted totals per group; the other types are third-octave
                // spectra.
                fw.println("Data type:,Passby SPL (dB" + (mapRes.mapType.contains("TNPM")?"(A)":"") + " re 2x10-5 Pa)");
                fw.println("Octave bands:," + (mapRes.mapType.contains("TNPM")?"n/a":"'1/3"));
                fw.println("Train length (m):," + mapRes.trainLength);
                for (sourceHeightContributions contributions : allConts) {
                    fw.println("");
                    // Every speed gets its own block, introduced by a blank line.
                    fw.println("Train speed (kph):," + String.format(Locale.UK,"%1$.1f",contributions.trainSpeed));
                    // The receiver name follows the same speed rule as exportMapResults.
                    String recName = contributions.trainSpeed.doubleValue() > 0 ? mapRes.rec1Name : mapRes.rec2Name;
                    String recY = "";
                    String recZ = "";
                    // The pseudo receivers leave distance and height empty.
                    switch (recName) {
                        case "Average":
                        case "LpUnit":
                        case "LpUnit_upper":
                            break;
                        default:
                            recY = String.format(Locale.UK,"%1$.1f",contributions.recY);
                            recZ = String.format(Locale.UK,"%1$.1f",contributions.recZ);
                            break;
                    }
                    fw.println("Receiver ID:," + recName);
                    fw.println("Receiver distance (m):," + recY);
                    fw.println("Receiver height (m):," + recZ);
                    // TNPM writes one column per group in allGroups; the other types write the
                    // A-weighted Total and then one column per standard frequency.
                    if (mapRes.mapType.contains("TNPM")) {
                        String outString = "Source type:,";
                        for (String eachGroup : mapRes.allGroups) {outString = outString + "," + eachGroup;}
                        fw.println(outString);
                    } else {
                        // This fixed header must list the same frequencies, in the same order, as
                        // TNE_Calcs.stdFreqs, because the values are written in that order.
                        fw.println("Frequencies (Hz):,,A,20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000");
                    }
                    // Each height band is one row, in ascending height.
                    for (sourceHeightContribution cont : contributions.contributions) {
                        // The row begins with the band's height in m.
                        String s = "Source height (m):," + cont.sourceHeight;
                        if (mapRes.mapType.contains("TNPM")) {
                            for (String eachGroup : mapRes.allGroups) {
                                sourceHeightContribution.sourceGroupContribution groupCont = cont.getGroupCont(eachGroup);
                                // getGroupCont creates an empty group if absent, so a group
                                // missing at one height gives an empty cell.
                                double Awt = groupCont.LpSpec.Awt();
                                // NaN and −∞ cells are left empty rather than written as numbers.
                                if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                                }
                            }
                        } else {
                            // Non-TNPM types export only the Total group.
                            double Awt = cont.getGroupCont("Total").LpSpec.Awt();
                            if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                            }
                            // Each standard frequency is looked up in the band's Total spectrum.
                            for (double eachFreq : TNE_Calcs.stdFreqs) {
                                double thisVal = cont.getGroupCont("Total").LpSpec.findValue(eachFreq);
                                if (Double.isNaN(thisVal) || thisVal == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",thisVal);
                                }
                            }
                        }
                        fw.println(s);
                    }
                }
                fw.close();
                TrainNoiseExpert.TNEcontroller.TNElog(" done", false);
                
                // The SWL file uses the levels converted by applyTFs.
                myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_SWL.csv");
                if (myFile.exists() && !myFile.delete()) {throw new IOException("Unable to delete " + myFile.getPath());}
                if (!myFile.exists()) {myFile.createNewFile();}
                fw = new PrintWriter(myFile.getPath());
                TrainNoiseExpert.TNEcontroller.TNElog("Exporting SWL values to: " + myFile.getName() + "...");
                
                fw.println("Model name:," + mapRes.sitName);
                fw.println("Export map type:," + mapRes.mapType);
                // RMR values are per kilometre and the others per metre; the +30 dB below makes
                // that change for RMR.
                fw.println("Data type:,Line source SWL/" + (mapRes.mapType.contains("RMR")?"km":"m") + " (dB" + (mapRes.mapType.contains("TNPM")?"(A)":"") + " re 1x10-12 W)");
                fw.println("Octave bands:," + (mapRes.mapType.contains("TNPM")?"n/a":"'1/3"));
                fw.println("Train length (m):," + mapRes.trainLength);
                for (sourceHeightContributions contributions : allConts) {
                    fw.println("");
                    fw.println("Train speed (kph):," + String.format(Locale.UK,"%1$.1f",contributions.trainSpeed));
                    // The SWL blocks name the receiver but give no position.
                    fw.println("Receiver ID:," + (contributions.trainSpeed.doubleValue() > 0 ? mapRes.rec1Name : mapRes.rec2Name));
                    
                    // The column layout matches the SPL file.
                    if (mapRes.mapType.contains("TNPM")) {
                        String outString = "Source type:,";
                        for (String eachGroup : mapRes.allGroups) {outString = outString + "," + eachGroup;}
                        fw.println(outString);
                    } else {
                        fw.println("Frequencies (Hz):,,A,20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000");
                    }
                    for (sourceHeightContribution cont : contributions.contributions) {
                        // One row per height band, as in the SPL file.
                        String s = "Source height (m):," + cont.sourceHeight;
                        if (mapRes.mapType.contains("TNPM")) {
                            for (String eachGroup : mapRes.allGroups) {
                                sourceHeightContribution.sourceGroupContribution groupCont = cont.getGroupCont(eachGroup);
                                double Awt = groupCont.LwSpec.Awt();
                                if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                                }
                            }
                        } else {
                            // The Total group supplies the A-weighted sound power for non-TNPM
                            // types.
                            double Awt = cont.getGroupCont("Total").LwSpec.Awt();
                            // RMR sound power is per kilometre rather than per metre
                            if (mapRes.mapType.contains("RMR")) {
                                Awt = Awt + 30.0;
                            }
                            // −∞ stays −∞ after adding 30, so empty cells stay empty.
                            if (Double.isNaN(Awt) || Awt == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",Awt);
                            }
                            for (double eachFreq : TNE_Calcs.stdFreqs) {
                                double thisVal = cont.getGroupCont("Total").LwSpec.findValue(eachFreq);
                                // RMR sound power is per kilometre rather than per metre
                                if (mapRes.mapType.contains("RMR")) {
                                    thisVal = thisVal + 30.0;
                                }
                                if (Double.isNaN(thisVal) || thisVal == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",thisVal);
                                }
                            }
                        }
                        fw.println(s);
                    }
                }
                fw.close();
                
                // Rolling files need rolling export enabled, a track term and at least one wheel
                // term.
                if (mapRes.exportRollingTerms && rollTerms.track != null && !rollTerms.wheels.isEmpty()) {

                    // The roughness file holds the rail, wheel and contact spectra and their
                    // total.
                    myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_Roughness.csv");
                    if (myFile.exists() && !myFile.delete()) {throw new IOException("Unable to delete " + myFile.getPath());}
                    if (!myFile.exists()) {myFile.createNewFile();}
                    fw = new PrintWriter(myFile.getPath());
                    TrainNoiseExpert.TNEcontroller.TNElog("Exporting roughness terms to: " + myFile.getName() + "...");

                    fw.println("Model name:," + mapRes.sitName);
                    fw.println("Export map type:," + mapRes.mapType);
                    fw.println("Data type:,Roughness (dB re 1x10-6 m)");
                    fw.println("Octave bands:,'1/3");
                    fw.println("");
                    
                    // This wavelength header must follow the order of TNE_Calcs.stdWavelengths.
                    fw.println("Wavelength (m):,,2,1.6,1.25,1,0.8,0.63,0.5,0.4,0.315,0.25,0.2,0.16,0.125,0.1,0.08,0.063,0.05,0.04,0.0315,0.025,0.02,0.016,0.0125,0.01,0.008,0.0063,0.005,0.004,0.00315,0.0025,0.002,0.0016,0.00125,0.001,0.0008");
                    
                    // The single rail row is labelled with the track name and roughness type.
                    String s = "Rail ID:," + rollTerms.track.trackName + ": " + rollTerms.track.roughLabel;
                    for (double eachWL : TNE_Calcs.stdWavelengths) {
                        // Rail roughness is looked up at each standard wavelength.
                        double railVal = rollTerms.track.railRSpec.findValue(eachWL);
                        if (Double.isNaN(railVal) || railVal == Double.NEGATIVE_INFINITY) {
                            s = s  + ",";
                        } else {
                            s = s + "," + String.format(Locale.UK,"%1$.1f",railVal);
                        }
                    }
                    fw.println(s);
                                        
                    // Each wheel term gives three rows: wheel roughness, contact filter and total
                    // effective roughness.
                    for (rollingTerms.wheelTerm eachWheel : rollTerms.wheels) {
                        fw.println("");
                        s = "Wheel ID:," + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdWavelengths) {
                            // A null wheel roughness, from non-separate types, leaves the whole
                            // row empty.
                            if (eachWheel.wheelRSpec == null) {
                                s = s  + ",";
                            } else {
                                double wheelVal = eachWheel.wheelRSpec.findValue(eachWL);
                                if (Double.isNaN(wheelVal) || wheelVal == Double.NEGATIVE_INFINITY) {
                                    s = s  + ",";
                                } else {
                                    s = s + "," + String.format(Locale.UK,"%1$.1f",wheelVal);
                                }
                            }
                        }
                        fw.println(s);
                        
                        // The contact row is empty when no filter was computed.
                        s = "Contact ID:," + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdWavelengths) {
                            // A null contact filter gives NaN, so its cells are empty.
                            double contVal = eachWheel.contactRSpec == null ? Double.NaN : eachWheel.contactRSpec.findValue(eachWL);
                            if (Double.isNaN(contVal) || contVal == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",contVal);
                            }
                        }
                        fw.println(s);
                        
                        // Total effective roughness combines rail and wheel roughness with
                        // log10sum and then adds the contact filter in dB. Without wheel roughness
                        // it is rail plus contact.
                        s = "Total effective:," + rollTerms.track.trackName + " & " + eachWheel.wheelName;
                        for (double eachWL : TNE_Calcs.stdWavelengths) {
                            double railVal = rollTerms.track.railRSpec.findValue(eachWL);
                            // A missing contact filter adds 0 dB here, unlike the contact row,
                            // which shows an empty cell.
                            double contVal = eachWheel.contactRSpec == null ? 0.0 : eachWheel.contactRSpec.findValue(eachWL);
                            double totalVal;
                            // Without wheel roughness, the rail level alone is combined with the
                            // contact filter.
                            if (eachWheel.wheelRSpec == null) {
                                totalVal = railVal + contVal;
                            } else {
                                double wheelVal = eachWheel.wheelRSpec.findValue(eachWL);
                                // With wheel roughness, rail and wheel levels are combined first.
                                totalVal = TNE_Calcs.log10sum(new double[]{railVal,wheelVal}) + contVal;
                            }
                            if (Double.isNaN(totalVal) || totalVal == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",totalVal);
                            }
                        }
                        fw.println(s);
                    }
                    fw.close();
                    
                    // The rolling SWL file holds the rail and wheel transfer spectra, shifted down
                    // 120 dB.
                    myFile = new File(mapRes.resultFolder, "/" + mapRes.sitName + "_NoiseMapExport_RollingSWL.csv");
                    if (myFile.exists() && !myFile.delete()) {throw new IOException("Unable to delete " + myFile.getPath());}
                    if (!myFile.exists()) {myFile.createNewFile();}
                    fw = new PrintWriter(myFile.getPath());
                    TrainNoiseExpert.TNEcontroller.TNElog("Exporting rolling transfer function terms to: " + myFile.getName() + "...");
                    
                    fw.println("Model name:," + mapRes.sitName);
                    fw.println("Export map type:," + mapRes.mapType);
                    // The header states sound power per unit roughness.
                    fw.println("Data type:,Rolling sound power per unit roughness (dB re 1x10-6 W/m)");
                    fw.println("Octave bands:,'1/3");
                    fw.println("");
                    fw.println("Frequencies (Hz):,,A,20,25,31.5,40,50,63,80,100,125,160,200,250,315,400,500,630,800,1000,1250,1600,2000,2500,3150,4000,5000,6300,8000,10000,12500,16000,20000");
                    // The track row uses the first wheelset's rail transfer spectrum.
                    s = "Track ID:," + rollTerms.track.trackName;
                    for (double eachFreq : TNE_Calcs.stdFreqs) {
                        // Each cell is the rail transfer level at one standard frequency.
                        double railVal = rollTerms.track.railTFSpec.findValue(eachFreq);
                        if (Double.isNaN(railVal) || railVal == Double.NEGATIVE_INFINITY) {
                            s = s  + ",";
                        } else {
                            // Each finite value is written less 120 dB.
                            s = s + "," + String.format(Locale.UK,"%1$.1f",railVal - 120.0);
                        }
                    }
                    fw.println(s);
                    fw.println("");
                    for (rollingTerms.wheelTerm eachWheel : rollTerms.wheels) {
                        s = "Wheel ID:," + eachWheel.wheelName;
                        // The loop variable holds frequencies here, despite its name.
                        for (double eachWL : TNE_Calcs.stdFreqs) {
                            // Each cell is the wheel transfer level at one standard frequency,
                            // also less 120 dB.
                            double wheelVal = eachWheel.wheelTFSpec.findValue(eachWL);
                            if (Double.isNaN(wheelVal) || wheelVal == Double.NEGATIVE_INFINITY) {
                                s = s  + ",";
                            } else {
                                s = s + "," + String.format(Locale.UK,"%1$.1f",wheelVal - 120.0);
                            }
                        }
                        fw.println(s);
                    }
                    fw.close();
                }
                // The final " done" line is written only when every file succeeded.
                TrainNoiseExpert.TNEcontroller.TNElog(" done", false);
            } catch (Exception err) {
                // On any error, the message is printed and the open writer is closed, so the file
                // on disk is partial.
                FXMLDocumentController.TNEprint(err.getMessage());
                if (fw != null) {
                    fw.close();
                }
            }
        }
        
        /**
         * Maps a height to one band with thresholds halfway between band heights. For example, RMR
         * or TNPM at 3.5 m gives index 3, the 4 m band, and HARMONOISE at 3.5 m gives index 4.
         */
        private int contIndex(double sourceHeight) {
            // returns the contributions array index corresponding to which source height band
            if (mapRes.mapType.contains("CNOSSOS")) {
                // CNOSSOS splits at 2.25 m, between its 0.5 m and 4 m bands.
                if (sourceHeight < 2.25) return 0;
                return 1;
            } else if (mapRes.mapType.contains("RMR") || mapRes.mapType.contains("TNPM")) {
                // RMR and TNPM thresholds lie between 0, 0.5, 2, 4 and 5 m.
                if (sourceHeight < 0.25) return 0;
                if (sourceHeight < 1.25) return 1;
                if (sourceHeight < 3.0) return 2;
                if (sourceHeight < 4.5) return 3;
                return 4;
            } else {
                // Other types use thresholds between 0, 0.5, 2, 3 and 4 m.
                if (sourceHeight < 0.25) return 0;
                if (sourceHeight < 1.25) return 1;
                if (sourceHeight < 2.5) return 2;
                if (sourceHeight < 3.5) return 3;
                return 4;
            }
        }
        
        /**
         * Returns the lower and upper band indices bracketing a height. Equal indices mean the
         * height lies at or beyond an end band.
         */
        private int[] contIndex2(double sourceHeight) {
            // returns the contributions array indices of the nearest heights
            if (mapRes.mapType.contains("CNOSSOS")) {
                // CNOSSOS clamps at or below 0.5 m to band 0 and at or above 4 m to band 1.
                if (sourceHeight <= 0.5) return new int[]{0, 0};
                if (sourceHeight >= 4.0) return new int[]{1, 1};
                return new int[]{0, 1};
            } else if (mapRes.mapType.contains("RMR") || mapRes.mapType.contains("TNPM")) {
                // A height below the first band height gets the pair {0,1}, not a clamp, so a
                // negative fraction gives a NaN split.
                if (sourceHeight < 0.5) return new int[]{0, 1};
                if (sourceHeight < 2.0) return new int[]{1, 2};
                if (sourceHeight < 4.0) return new int[]{2, 3};
                if (sourceHeight < 5.0) return new int[]{3, 4};
                return new int[]{4, 4};
            } else {
                // The last pair {4,4} covers 4 m and above for these types.
                if (sourceHeight < 0.5) return new int[]{0, 1};
                if (sourceHeight < 2.0) return new int[]{1, 2};
                if (sourceHeight < 3.0) return new int[]{2, 3};
                if (sourceHeight < 4.0) return new int[]{3, 4};
                return new int[]{4, 4};
            }
        }
        
        /**
         * Holds one height band's groups, each with pressure and power spectra. Every addition
         * goes to both its own category and the Total group.
         */
        private class sourceHeightContribution {
            /**
             * The band height in m, used for interpolation and for TFlabel.
             */
            double sourceHeight;
            ArrayList<Double> sitFreqs;
            /**
             * Groups are created when first used and kept in insertion order.
             */
            ArrayList<sourceGroupContribution> contributions;
            
            /**
             * Each band starts empty; its groups are created by getGroupCont as sources arrive.
             */
            sourceHeightContribution(double sourceHeight, ArrayList<Double> sitFreqs) {
                contributions =  new ArrayList();
                this.sourceHeight = sourceHeight;
                this.sitFreqs = sitFreqs;
            }

            /**
             * Adds the spectrum by energy to both the Total group and the named group.
             */
            public void addCont(String groupName, TNE_Spectrum addSpec) {
                // Both groups are fetched, or created, before either is changed.
                sourceGroupContribution totalGroup = getGroupCont("Total");
                sourceGroupContribution sourceGroup = getGroupCont(groupName);
                // add source contribution to total contribution for this source group
                totalGroup.LpSpec.modify_logaddVals(addSpec);
                // add contribution to this source contribution for this source group
                sourceGroup.LpSpec.modify_logaddVals(addSpec);
            }
            
            /**
             * Returns the group with this name, creating it with −∞ spectra if absent, so callers
             * never receive null.
             */
            sourceGroupContribution getGroupCont(String groupName) {
                // automatically creates a groupCont if required
                
                // look for an existing groupName
                for (sourceGroupContribution eachGroup: contributions) {
                    // Names are compared exactly, so case differences give separate groups.
                    if (eachGroup.groupName.equals(groupName)) {
                        // found existing, return to calling function
                        return eachGroup;
                    }
                }
                // add new one if required
                sourceGroupContribution newGroup = new sourceGroupContribution(groupName, sitFreqs);
                // A new group is appended, so export order follows first use.
                contributions.add(newGroup);
                return newGroup;
            }
            
            /**
             * For each group, sound power is the pressure less the transfer function plus 100 dB.
             * For example, Lp 70 and TF 60 give 110.
             */
            public void applyTF(TNE_Spectrum TFSpectrum) {
                for (sourceGroupContribution eachCont: contributions) {
                    // LwSpec starts as a copy, so LpSpec keeps the pressure levels for the SPL
                    // export.
                    eachCont.LwSpec = new TNE_Spectrum(eachCont.LpSpec);
                    // conform is called with the TF before subtracting it.
                    eachCont.LwSpec.conform(TFSpectrum);
                    // The subtraction is in dB, which removes the path response from the pressure
                    // level.
                    eachCont.LwSpec.modify_subtractVals(TFSpectrum);
                    // add 100 for conversion of pressure to power
                    eachCont.LwSpec.modify_addVal(100.0);
                }
            }

            /**
             * Holds one source category's pressure and power spectra within a band.
             */
            private class sourceGroupContribution {
                // body of group contribution
                String groupName;
                /**
                 * LpSpec collects the energy sum of every source in this group.
                 */
                TNE_Spectrum LpSpec;
                /**
                 * LwSpec holds −∞ until applyTF replaces it.
                 */
                TNE_Spectrum LwSpec;
                /**
                 * This list is created but nothing is ever added to it.
                 */
                ArrayList<sourceHeightContribution> contributions;
                
                sourceGroupContribution(String groupName, ArrayList<Double> sitFreqs) {
                    contributions = new ArrayList();
                    this.groupName = groupName;
                    // Starting at −∞ means the first log-add gives exactly the added level.
                    LpSpec = new TNE_Spectrum(sitFreqs, Double.valueOf(Double.NEGATIVE_INFINITY));
                    LwSpec = new TNE_Spectrum(sitFreqs, Double.valueOf(Double.NEGATIVE_INFINITY));
                }
            }
        }
    }
    
    /**
     * Holds the single track term and one wheel term per wheelset data record for the rolling
     * export files.
     */
    private static class rollingTerms {
        /**
         * Wheel terms keep the order in which addWheel is called, the wheelset data ID order.
         */
        ArrayList<wheelTerm> wheels = new ArrayList<>();
        /**
         * track stays null until setTrack, and exportData checks it before writing rolling files.
         */
        trackTerm track = null;
        
        /**
         * A wheel term keeps the spectra exportData reads; wheel roughness and contact filter may
         * be null.
         */
        public static class wheelTerm {
            // body of a wheel contribution
            String trackName;
            String wheelName;
            TNE_Spectrum wheelRSpec;
            TNE_Spectrum contactRSpec;
            TNE_Spectrum wheelTFSpec;
            TNE_Spectrum railTFSpec;
            TNE_Spectrum sleeperTFSpec;

            /**
             * The constructor stores its arguments without checking them.
             */
            wheelTerm(TNE_Spectrum wheelRSpec, TNE_Spectrum contactRSpec, String wheelName, TNE_Spectrum wheelTFSpec, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec, String trackName) {
                this.wheelRSpec = wheelRSpec;
                this.contactRSpec = contactRSpec;
                this.wheelName = wheelName;
                this.wheelTFSpec = wheelTFSpec;
                this.railTFSpec = railTFSpec;
                this.sleeperTFSpec = sleeperTFSpec;
                this.trackName = trackName;
            }
        }

        /**
         * The track term keeps rail roughness and the rail and sleeper transfer spectra.
         */
        public static class trackTerm {
            // body of a track contribution
            String trackName;
            String roughLabel;
            TNE_Spectrum railRSpec;
            TNE_Spectrum railTFSpec;
            TNE_Spectrum sleeperTFSpec;
            
            /**
             * The constructor stores its arguments without checking them.
             */
            trackTerm(TNE_Spectrum railRSpec, String trackName, String roughLabel, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec) {
                this.railRSpec = railRSpec;
                this.trackName = trackName;
                this.roughLabel = roughLabel;
                this.railTFSpec = railTFSpec;
                this.sleeperTFSpec = sleeperTFSpec;
            }
        }

        /**
         * Calling setTrack again replaces any earlier track term.
         */
        public void setTrack(TNE_Spectrum railRSpec, String trackName, String roughLabel, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec) {
            track = new trackTerm(railRSpec, trackName, roughLabel, railTFSpec, sleeperTFSpec);
        }

        /**
         * Each call appends a wheel term; nothing prevents duplicates.
         */
        public void addWheel(TNE_Spectrum wheelRSpec, TNE_Spectrum contactRSpec, String wheelName, TNE_Spectrum wheelTFSpec, TNE_Spectrum railTFSpec, TNE_Spectrum sleeperTFSpec, String trackName) {
            wheels.add(new wheelTerm(wheelRSpec, contactRSpec, wheelName, wheelTFSpec, railTFSpec, sleeperTFSpec, trackName));
        }
    
    }

    /**
     * Runs after a fit run succeeds. It reads the group's predicted Leq from the single situation
     * and receiver folder, works out a per-band correction into fitRes.corrSpec, and deletes the
     * results. If the user confirms, it adds the correction to the insertion gains of every source
     * in the group on that situation's trains.
     */
    private static void fitGroupResults(extResultsParams fitRes) {
        // operations to modify IGAINs to match measured results
        
        // locate the situation and receiver folders of the external results
        File extFolder = new File(externalResultsFolder.getPath() + "/ExtNoise");
        // A fit run with one situation and a supplied speed yields exactly one numbered situation
        // folder. The filter ignores the other entries, such as the description file.
        File[] sitFolders = extFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // Folder names must start with four digits and an underscore.
                return f.isDirectory() && f.getName().matches("\\d{4}_.*");
            }
        });
        // Only the first folder is used; listFiles gives no order guarantee.
        File sitFolder = sitFolders[0];
        
        // Receiver folders come from the Contributions tree.
        File[] recFolders = new File(sitFolder, "Contributions").listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() && f.getName().matches("\\d{4}_.*");
            }
        });
        // A fit run computes one receiver, so one numbered folder exists.
        File recFolder = recFolders[0];
        
        // read the group's Leq spectrum from the summary file
        ArrayList<Double> currentFreqs = TNE_Calcs.freqsFromFile(new File(sitFolder, "freq.csv"));
        // summary.csv holds one row per category, item and metric, with the levels following.
        File resultsFile = new File(recFolder, "summary.csv");
        FileReader fr = null;
        BufferedReader br = null;
        TNE_Spectrum mySpectrum = null;
        // The overall level stays 0.0 if no matching row is found.
        double myOverall = 0.0;
        try {
            fr = new FileReader(resultsFile.getPath());
            br = new BufferedReader(fr);
            // strings for parsing input data
            String tempBuff = br.readLine();
            // contsList is created but never filled or read.
            ArrayList<extResultsParams> contsList = new ArrayList<>();
            while (tempBuff != null) {
                // Summary layout: 0 category, 1 item, 2 metric, 3 A-weighted overall, then one
                // level per frequency.
                String[] fields = tempBuff.split(",", -1);
                String contCategory = fields[0];
                String contItem = fields[1];
                String contMetric = fields[2];
                String contA = fields[3];
                // Only rows for the whole train, in the fitted group's category, with metric Leq,
                // are used.
                if (contItem.equals("Train")) {
                    if (contCategory.equals(fitRes.groupName)) {
                        if (contMetric.equals("Leq")) {
                            // The A-weighted overall sets the target difference for an overall
                            // fit.
                            myOverall = Double.valueOf(contA);
                            ArrayList<Double> myFreqs = new ArrayList();
                            ArrayList<Double> myVals = new ArrayList();
                            // Columns 4 onwards map to currentFreqs by position, skipping "-Inf".
                            for (int i = 4; i < fields.length; i++) {
                                String myY = fields[i];
                                if (!myY.equals("-Inf")) {
                                    // parse to double
                                    Double myXnum = currentFreqs.get(i - 4);
                                    Double myYnum = Double.parseDouble(myY);
                                    // add finite values and frequencies to spectrum
                                    myFreqs.add(myXnum);
                                    myVals.add(myYnum);
                                }
                            }
                            // The spectrum keeps only finite bands and their frequencies.
                            mySpectrum = new TNE_Spectrum(myFreqs, myVals);
                            // The first matching row ends the search.
                            break;
                        }
                    }
                }
                tempBuff = br.readLine();
            }
            br.close();
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
                
        // A new correction replaces any left from an earlier fit.
        fitRes.corrSpec = new TNE_Spectrum();
        // Index i of corrSpec lines up with TNE_Calcs.stdFreqs[i].
        for (int i=0; i<TNE_Calcs.stdFreqs.length; i++) {
            for (int j=0; j<mySpectrum.freqs.length; j++) {
                // Bands are matched via nearestBand_freq, so a predicted frequency close to a
                // standard one counts as the same band.
                if (TNE_Calcs.nearestBand_freq(TNE_Calcs.stdFreqs[i]) == TNE_Calcs.nearestBand_freq(mySpectrum.freqs[j])) {
                    // An overall fit puts the same difference in every matched band. For example,
                    // target 85.0 and predicted 82.3 give +2.7 dB.
                    if (fitRes.fitType.equals("Overall LAeq,Tp")) {
                        fitRes.corrSpec.values[i] = fitRes.targetOverall - myOverall;
                    } else {
                        // A spectral fit takes target minus predicted band by band. Bands with no
                        // predicted value keep the default value.
                        fitRes.corrSpec.values[i] = fitRes.targetSpec.values[i] - mySpectrum.values[j];
                    }
                    break;
                }
            }
        }
        
        // delete the folder
        try {
            // The results are deleted before the question, so the fit leaves no results folder
            // whatever the answer.
            ReviewResultsWindowController.deleteDir(externalResultsFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // request confirmation
        ButtonType result = FXMLDocumentController.TNEalertClass.confirm(
                "Current predicted LAeqTp = " + String.format(Locale.UK, "%1$.1f", myOverall)
                        + "dB \n\nApply corrections to obtain target value?"
                        + "\n\nWARNING - This will modify the insertion gain values of all sources in the '" + fitRes.groupName + "' group."
                        + "\nIf these sources are present in other situations or groups then these will also be affected.\n\nContinue?",
                        "Modifying insertion gain values"
        );

        // update the insertion gains if requested
        Boolean updateIGAINS = (result == ButtonType.YES);
        // Each of the four source tables is updated in turn. Any table reporting out-of-range
        // corrections triggers the warning after all four.
        if (updateIGAINS) {
            // update the insertion gains in each source table
            boolean outofbounds = false;
            // The ternary keeps the flag true once any table reports a problem.
            outofbounds = updateIGAIN(fitRes, "POINTSOURCES") ? true: outofbounds;
            outofbounds = updateIGAIN(fitRes, "LINESOURCES") ? true: outofbounds;
            outofbounds = updateIGAIN(fitRes, "AREASOURCES") ? true: outofbounds;
            outofbounds = updateIGAIN(fitRes, "BOXSOURCES") ? true: outofbounds;
            // The warning is shown after every table has been tried.
            if (outofbounds) {
                FXMLDocumentController.TNEalertClass.error(
                        "The insertion gain value(s) required to meet the specified sound pressure level for one or more sources is outside the range of allowed values (-999 to 999 dB)."
                        + "  "
                        + "Please check your sound power and/or speed dependency settings and try again."
                        + "  \n\n"
                        + "Caution: some of the modifications to the insertion gains may have been successful, therefore to avoid unexpected results, we recommend reverting to the last save of your project before trying again.",
                        "Fit group: out of bounds"
                );
            }
            // The project is marked changed even when the corrections were out of range.
            TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
            TrainNoiseExpert.TNEcontroller.TNElog("Fit group to measurement: Complete");
        } else {
            TrainNoiseExpert.TNEcontroller.TNElog("Fit group to measurement: Cancelled");
        }
    }

    /**
     * Adds corrSpec to the IGAIN of every data record used by this table's sources in the fitted
     * group on the situation's trains. It returns true if any correction is outside ±999.9. Each
     * change is committed through TNE_Database; SQL errors are only printed.
     */
    private static boolean updateIGAIN(extResultsParams fitRes, String dbTable) {
        // Table names are derived by dropping the final S, so POINTSOURCES gives POINTSOURCEDATA
        // and POINTSOURCEGROUP.
        String dbDataTable = dbTable.substring(0, dbTable.length() - 1) + "DATA";
        // This is the column in the source table that points at the data record.
        String dataGroup = dbTable.substring(0, dbTable.length() - 1) + "GROUP";
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean outofbounds = false;
        try {
            // This read-only connection only selects; the update goes through commitFormData.
            String url = "jdbc:derby:" + fitRes.modelPath;
            con = DriverManager.getConnection(url, "", "");
            // WARNING: match case with database field names (or database will use upper case)
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // select suitable rows
            rs = stmt.executeQuery(
                    "SELECT * FROM " + dbDataTable + " WHERE " + dbDataTable + ".ID IN ("
                    + "SELECT " + dbDataTable + ".ID"
                    + " FROM " + dbDataTable
                    + " INNER JOIN"
                    + " (" + dbTable
                    + " INNER JOIN"
                    + " (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP)"
                    + " ON " + dbTable + ".VEHICLEGROUP=VEHICLES.VEHICLEGROUP)"
                    + " ON " + dbTable + "." + dataGroup + "=" + dbDataTable + ".ID"
                    + " WHERE"
                    + " SITUATIONS.ID=" + fitRes.sitID
                    + " AND " + dbTable + ".GROUPING=" + fitRes.groupID
                    + "" + " )"
            );
            // Each data record appears once even if several sources share it, so it is corrected
            // only once.
            while (rs.next()) {
                // input the modified insertion gain
                String oldIGAINtxt = rs.getString("IGAIN");
                // The stored IGAIN text is parsed into a spectrum.
                TNE_Spectrum oldIGAIN = new TNE_Spectrum(oldIGAINtxt);
                
                // check for out of bounds values
                for (int i = 0; i < fitRes.corrSpec.values.length; i++) {
                    // corrSpec is the same for every row, so this check gives the same result each
                    // time. Once it is true, no row is committed.
                    if ((fitRes.corrSpec.values[i] < -999.9) || (fitRes.corrSpec.values[i] > 999.9)) {
                        outofbounds = true;
                        break;
                    }
                }
                
                // add them to get the new IGAIN
                TNE_Spectrum newIGAIN = oldIGAIN.addVals(fitRes.corrSpec.values);
                // The new gains are saved as comma-separated text.
                String IGAINcsv = newIGAIN.valString(",");
                // commit the change in the database (whole string at once)
                if (!outofbounds) {TNE_Database.commitFormData(dbDataTable, "IGAIN", rs.getInt("ID"), "String", IGAINcsv);}
            }
        } catch (SQLException err) {
            // SQL errors are printed, and the method still returns the flag.
            FXMLDocumentController.TNEprint(err.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                // ignore close errors
            }

            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                // ignore close errors
            }

            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception e) {
                // ignore close errors
            }
        }
        // A true result tells the caller to show the out-of-range warning.
        return outofbounds;
    }

    /**
     * Maps a band height to the track reference line label written in line runs. It returns null
     * for any height or map type it does not list.
     */
    private static String TFlabel(String mapType, double Zpos) {
        String returnString = null;
        // Exact double comparison works because the band heights are the same literals used in the
        // constructor.
        switch (mapType) {
            case "Dutch RMR":
            case "TNPM":
                // RMR and TNPM cover heights 0 to 5 m, matching their bands.
                if (Zpos == 0.0) {
                    returnString = "Track_0m";
                } else if (Zpos == 0.5) {
                    returnString = "Track_05m";
                } else if (Zpos == 2) {
                    returnString = "Track_2m";
                } else if (Zpos == 3) {
                    returnString = "Track_3m";
                } else if (Zpos == 4) {
                    returnString = "Track_4m";
                } else if (Zpos == 5) {
                    returnString = "Track_5m";
                }
                break;
            // HARMONOISE/IMAGINE covers heights 0 to 4 m, including 3 m.
            case "HARMONOISE/IMAGINE":
                if (Zpos == 0.0) {
                    returnString = "Track_0m";
                } else if (Zpos == 0.5) {
                    returnString = "Track_05m";
                } else if (Zpos == 2.0) {
                    returnString = "Track_2m";
                } else if (Zpos == 3.0) {
                    returnString = "Track_3m";
                } else if (Zpos == 4.0) {
                    returnString = "Track_4m";
                }
                break;
            // CNOSSOS-EU covers only 0.5 and 4 m.
            case "CNOSSOS-EU (Railway)":
            case "CNOSSOS-EU (Industrial)":
                if (Zpos == 0.5) {
                    returnString = "Track_05m";
                } else if (Zpos == 4.0) {
                    returnString = "Track_4m";
                }
                break;
            // Unknown map types give null, which applyTFs cannot match.
            default:
                break;
        }
        // Callers receive null when no case matched.
        return returnString;
    }
}
