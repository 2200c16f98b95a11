/*
 * Builds and runs a rolling-noise calculation in two stages that share this class's static fields.
 * createRollingNoiseInputFiles reads settings, situations, tracks, wheelsets, receivers, barriers
 * and environments from an embedded Derby database. It writes one folder of plain-text input files
 * per situation, speed and wheelset, and queues matching Excel workbook contents in
 * TNE_Excel.TNE_xlWorkbooks. The run_rollingNoise task calls it from call(), lists the prepared
 * folders in a run file, launches an external executable and polls shared link and log files until
 * the calculation reports completion, error or abort, or a timeout passes. The results folder must
 * be set before the builder runs, and the builder reports failure only through errorOccurred and
 * TNEerr_current.
 */
package TNE;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Holds only static members, so the results folder, error flag, last results name and start time
 * are single shared values that the builder method, the task and its completion handlers all read
 * and write.
 */
public class TNE_Calc_Rolling {
    
    //////////////////////////////////////
    // rolling noise calculation method //
    //////////////////////////////////////
    static File rollingResultsFolder;
    /**
     * Reset to false at the start of call() and set to true only by the catch blocks of
     * createRollingNoiseInputFiles; call() reads it after the builder returns to decide whether to
     * launch the executable. rollingResultsFolder, declared just above, is also set in call()
     * before the builder runs, because every workbook file path is built from it.
     */
    static Boolean errorOccurred;
    /**
     * Name of the timestamped results folder of the latest attempt; only the success handler
     * copies it into TrainNoiseExpert.currentResults, so a failed or cancelled run leaves the
     * current results unchanged.
     */
    static String lastAttemptedResults;
    /**
     * Set just before the run file is written and used to report the elapsed time once the link
     * file says Complete.
     */
    static Date calcStart;
    
    /**
     * Walks every situation in ID order and, for each enabled one at each speed of at least 10,
     * every distinct wheelset data record enabled on that situation's train. For each pair it
     * writes thirteen text files (plus TDR.to when a decay file exists) into
     * rollFolder/<situation>/<wheelset>/InputFiles, makes one folder per receiver beside
     * InputFiles, and queues a four-sheet workbook. It returns {wheelset folder, situation folder}
     * pairs in creation order. Nothing is thrown to the caller: each catch logs, sets
     * errorOccurred and TNEerr_current, and the list built so far is still returned.
     */
    static public ArrayList<File[]> createRollingNoiseInputFiles(File rollFolder) {
        
        // initializing for error-handling
        ResultSet rs = null;
        ResultSet rss = null;
        ResultSet rsw = null;
        ResultSet rsv = null;

        // Separate statements let the situation, vehicle and wheelset loops stay open while other
        // lookups run; re-executing the statement that produced a result set still being iterated
        // would close that result set.
        Statement stmt = null;
        Statement stmts = null;
        Statement stmtw = null;
        Statement stmtv = null;

        Connection con = null;
        // Kept outside the try so each catch can close a file that was left open when a write or
        // path check failed part-way.
        PrintWriter fw = null;
        
        // Context text that is updated before each step that resolves a user file path; the
        // TNEexception catch puts it into the error message, so it names the step that was running
        // when the exception was raised.
        String currentComponent = "";
        String currentInputFile = "";

        // Filled in the same order as the workbooks added to TNE_Excel.TNE_xlWorkbooks; call()
        // writes element [0] of each pair to the run file.
        ArrayList<File[]> wheelsetFolders = new ArrayList<File[]>();
        TNE_Excel.xlWorksheetEntries wsSummary, wsRoughness, wsParams, wsMics;
        TNE_Excel.xlWorkbookEntry xlWorkbook;
        
        String label;
        
        // Replaces the shared workbook list so that entries from an earlier run are not written
        // again by TNE_Excel.createExcel at the end of call().
        TNE_Excel.TNE_xlWorkbooks = new ArrayList<>();

        try{
            // Opens the project database through the Derby JDBC URL built from the stored database
            // path, with empty user name and password.
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url,"","");
            // Scroll-insensitive, read-only result sets are requested because several lookups call
            // first() rather than next(), and first() is rejected on a forward-only result set.
            stmts=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmtw=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmtv=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt=con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs=stmt.executeQuery("SELECT * FROM CALCSETTINGS");

            // Only the first settings row is used; if the table is empty, first() returns false
            // and the column reads below throw SQLException, which ends the whole run through the
            // first catch.
            rs.first();

            // frequency range
            Double FREQSTART = rs.getDouble("FREQSTART");
            Double FREQEND = rs.getDouble("FREQEND");
            // These two spacing values are fixed in code, not read from the settings table, and
            // are written unchanged into every TNEroll_freqs.txt.
            Double FREQSPACING_LOG = 1.059;
            Double FREQSPACING_LIN = 5.0;
            Double MAXAMPSTEP = rs.getDouble("MAXAMPSTEP");

            // The same handling choice drives the checkTDR warnings, the integer code in every
            // input matrix file and cell B17 of every Parameters sheet.
            String TDRFREQHANDLING = rs.getString("TDRFREQHANDLING");
            
            rss=stmts.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
            // Numbers the situation folders and advances once per speed of every situation,
            // including disabled or excluded ones, so numbers can have gaps. Example: a first
            // situation with speeds 5,80 writes only folder 0002 for 80, because 5 is excluded but
            // still counted.
            int sitCounter = 1;
            
            while(rss.next()){

                // getBoolean reads a SQL NULL as false, so a situation with no ENABLED value is
                // skipped.
                Boolean ENABLED = rss.getBoolean("ENABLED");
                
                // A speed type containing "range" means TRAINSPEEDS holds a comma-separated list,
                // each entry becoming its own run with the speed appended to the folder label;
                // otherwise the single TRAINSPEED column gives one run.
                boolean hasSpeedRange = rss.getString("SPEEDTYPE").contains("range");
                ArrayList<Double> trainSpeeds = new ArrayList<Double>();
                
                // train speeds
                if (hasSpeedRange){
                    String speedValueString = rss.getString("TRAINSPEEDS");
                    // The -1 limit keeps trailing empty entries, so a list ending in a comma
                    // yields an empty string that Double.valueOf rejects with
                    // NumberFormatException, reported through the generic catch. Example: "80,120"
                    // gives runs at 80.0 and 120.0.
                    String[] speedValuesString = speedValueString.split(",",-1);
                    for (int i = 0; i<speedValuesString.length; i++){
                        trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                    }
                }else {
                    // getDouble reads a SQL NULL as 0.0, so a situation without a speed falls
                    // below 10 and is excluded.
                    trainSpeeds.add(rss.getDouble("TRAINSPEED"));
                }
                
                for (Double trainSpeed : trainSpeeds) {
                    // train speed should be over 10km/h
                    if (trainSpeed < 10 && ENABLED){
                        // tell user in the log
                        String myLabel = rss.getString("LABEL");
                        // The label is copied into an effectively final local because the lambda
                        // runs later on the JavaFX thread, by which time rss may be on another
                        // row.
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Excluding Situation '"+myLabel+"' (train speed < 10km/h)", true, 3));
                    }
                    
                    // Speeds below 10 and disabled situations produce no folders or workbooks; the
                    // loop still advances sitCounter at its end.
                    if (trainSpeed >= 10 && ENABLED){
                        
                        // Becomes true once any vehicle of the train has an enabled wheelset.
                        // While false, the roughness and decay paths stay empty, checkTDR is
                        // skipped and the enabled-wheelset query below returns no rows, so nothing
                        // is written for this speed.
                        boolean includesRolling = false;

                        // environment
                        String ENVIRONMENTLABEL;
                        Double AIRDENSITY;
                        Double SOUNDSPEED; 
                        Double GROUNDHEIGHT;
                        Double GROUNDFLOWRES;
                        String GROUNDABSMODEL;

                        // rolling noise
                        String DECAYFILE;
                        String DECAYCALC;
                        FXMLDocumentController.defFilePath DecayFile_def;

                        String ROUGHFILE_COMBINED;
                        String ROUGHFILE_TRACK;
                        String ROUGHFILE_WHEEL;
                        String ROUGHTYPE;

                        String TRACKSUPPORTTYPE;

                        Double WHEELOFFSETL;
                        String ROLLCALCSIDE;

                        String CONTACTMODEL;
                        int CONTACTMODELINT;
                        Boolean calcContact;
                        Double NORMALLOAD;
                        Double TRANSVERSERADIUS;

                        // rail
                        String TRACKLABEL;
                        Double TRACKGUAGE;

                        Double RAILHEIGHT;
                        String RAILTYPE;
                        Double RAILE;
                        Double RAILRHO;
                        Double RAILMASS;
                        Double RAILPOIS;
                        Double RAILEIV;
                        Double RAILEIL;
                        Double RAILKAPPAV;
                        Double RAILKAPPAL;
                        Double RAILETAV;
                        Double RAILETAL;	
                        Double RAILXDB;
                        int RAILXSIGN;
                        String RAILRADFILE;
                        
                        boolean INCLUDETRACKABS;
                        String ABSFILE;
                        Double ABSRATIO;

                        // rail pad
                        String RAILPADSTIFFTYPE;
                        String RAILPADDAMPTYPE;
                        Double RAILPADKV;
                        Double RAILPADKL;
                        Double RAILPADETAV;
                        Double RAILPADETAL;

                        // track support
                        // ballast
                        Double BALLASTKV;
                        Double BALLASTKL;
                        Double BALLASTKM;
                        Double BALLASTCV;
                        Double BALLASTCL;
                        Double BALLASTETAV;
                        Double BALLASTETAL;
                        Double BALLASTETAM;
                        String BALLASTTYPE;
                        String BALLASTSTIFFTYPE;
                        Double BALLASTF0;
                        String BALLASTFILE;

                        // sleeper
                        String SLEEPERTYPE;
                        Double SLEEPERE;
                        Double SLEEPERPOIS;
                        Double SLEEPERRHO;
                        Double SLEEPERMASS;
                        Double SLEEPERKAPPA;
                        Double SLEEPERETA;
                        Double SLEEPERSPAC;
                        Double SLEEPERLEN;
                        Double xlSLEEPERLEN;
                        Double SLEEPERHS;
                        Double SLEEPERHC;
                        Double SLEEPERXS;
                        Double SLEEPERWTS;
                        Double SLEEPERWBS;
                        Double SLEEPERWTC;
                        Double SLEEPERWBC;


                        // USP
                        boolean USP;
                        Double USPKV;
                        Double USPETAV;

                        // bogie radiation
                        Double BOGIECAVLENGTH;
                        Double BOGIECAVHEIGHT;
                        Double BOGIEOPENRATIO;

                        // wheel modes file
                        String MODESFILE;

                        // suspension
                        Double SUSPENSIONKV;
                        Double SUSPENSIONKL;
                        Double SUSPENSIONCV;
                        Double SUSPENSIONCL;
                        String SUSPENSIONFILE;
                        String SUSPENSIONTYPE;
                        String AXLEBOXTFFILE;

                        boolean INCTFS;
                        String BOGIETFFILE;

                        // sleeper radiation
                        String SLEEPERRADMODEL;
                        String SLEEPERRADFILE;

                        currentComponent = "Situation: "+rss.getString("LABEL");

                        // Vehicle
                        
                        // includesRolling = true if there are wheel sets enabled
                        rsv=stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+rss.getInt("TRAINGROUP")+" ORDER BY VPOSITION ASC");
                        
                        // Stops at the first enabled wheelset found: the inner break leaves the
                        // wheelset scan and the check after it leaves the vehicle scan.
                        while(rsv.next()){
                            
                            rsw=stmtw.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP="+rsv.getInt("VEHICLEGROUP")+" ORDER BY ID ASC");
                            
                            while(rsw.next()){
                                if (rsw.getBoolean("ENABLED")){
                                    includesRolling = true;
                                    break;
                                }
                            }
                            
                            if (includesRolling){break;}
                            
                        }
                        
                        // track rolling noise
                        ROUGHTYPE = rss.getString("ROUGHTYPE");
                        
                        currentInputFile = currentComponent+" (Combined roughness file)";
                        // Resolved only when the train has an enabled wheelset and the type
                        // contains "ombined" (matching either capitalisation of Combined), so a
                        // missing combined file is not reported for situations that write nothing.
                        ROUGHFILE_COMBINED = (includesRolling && ROUGHTYPE.contains("ombined")) ? (new FXMLDocumentController.defFilePath(rss.getString("ROUGHFILE"))).getandcheckLongpath() : "";

                        // contact models
                        CONTACTMODEL = rss.getString("CONTACTMODEL");
                        // No contact filter is calculated when the roughness type includes it
                        // already or contains "Unit"; the model code is then 0 and cell B9 shows
                        // n/a. Example: model "DPRS" with a roughness type containing neither
                        // phrase gives code 2, "Remington" gives 1 and any other model 0.
                        calcContact = ROUGHTYPE.contains("inc contact filter") || ROUGHTYPE.contains("Unit") ? false : true;
                        if (calcContact){
                            CONTACTMODELINT = (CONTACTMODEL.equals("Remington")) ? 1 : (CONTACTMODEL.equals("DPRS")) ? 2 : 0;
                        }else{
                            CONTACTMODELINT = 0;
                        }

                        // Stored as read; the wheel file receives it divided by 1000 while cell
                        // B11 shows it unconverted.
                        WHEELOFFSETL = rss.getDouble("WHEELOFFSETL");

                        ROLLCALCSIDE = rss.getString("ROLLCALCSIDE");

                        // track
                        // track structure
                        TRACKSUPPORTTYPE = rss.getString("TRACKSUPPORTTYPE");
                        // track absorption is a beta feature, only read if beta features are allowed
                        INCLUDETRACKABS = TrainNoiseExpert.TNEpref_AllowBeta ? rss.getBoolean("INCLUDETRACKABS") : false;
                        
                        // track definitions
                        rs=stmt.executeQuery("SELECT * FROM TRACKDATA WHERE ID="+rss.getInt("TRACKGROUP"));
                        // Reads the track referenced by the situation; if no row matches, first()
                        // returns false and the column reads below throw SQLException.
                        rs.first();
                        // gauge
                        TRACKLABEL = rs.getString("LABEL");
                        TRACKGUAGE = rs.getDouble("TRACKGUAGE");
                        // rail data
                        RAILHEIGHT = rs.getDouble("RAILHEIGHT");
                        RAILTYPE = rs.getString("RAILTYPE");    
                        RAILE = rs.getDouble("RAILE");
                        RAILRHO = rs.getDouble("RAILRHO");
                        RAILMASS = rs.getDouble("RAILMASS");
                        RAILPOIS = rs.getDouble("RAILPOIS");
                        RAILEIV = rs.getDouble("RAILEIV");
                        RAILEIL = rs.getDouble("RAILEIL");
                        RAILKAPPAV = rs.getDouble("RAILKAPPAV");
                        RAILKAPPAL = rs.getDouble("RAILKAPPAL");	
                        RAILETAV = rs.getDouble("RAILETAV");
                        RAILETAL = rs.getDouble("RAILETAL");
                        RAILXDB = rs.getDouble("RAILXDB");
                        // Fixed to -1 here and again for standard rail types below; it is written
                        // as the twelfth value of the rail file.
                        RAILXSIGN = -1;
                        RAILRADFILE = rs.getString("RAILRADFILE");
                        TRANSVERSERADIUS = rs.getDouble("TRANSVERSERADIUS");

                        DECAYCALC = rs.getString("DECAYCALC");

                        // decay rate calculation
                        currentInputFile = currentComponent+" (Track decay rate file)";
                        // The decay file definition is built even when the decay is not read from
                        // file, because its getFile() result is later checked for null to decide
                        // whether TDR.to is copied into each InputFiles folder.
                        DecayFile_def =  new  FXMLDocumentController.defFilePath(rs.getString("DECAYFILE"));
                        DECAYFILE = (includesRolling && DECAYCALC.equals("From file")) ? 
                                DecayFile_def.getandcheckLongpath() : 
                                "";
                        // check the TDR frequency range if required
                        if (includesRolling && DECAYCALC.equals("From file")){
                            // Checked once per situation and speed, before any wheelset folder is
                            // written; with the closest-available option, or any unrecognised
                            // option, an incomplete file throws MISSINGTDRDATA and stops the whole
                            // run.
                            checkTDR(DecayFile_def,TDRFREQHANDLING);
                        }
                        // roughness
                        currentInputFile = currentComponent+" (Track roughness file)";
                        // Track roughness comes from the track record and wheel roughness from
                        // each wheelset record below; both paths are resolved only for roughness
                        // types containing "Sep".
                        ROUGHFILE_TRACK = (includesRolling && ROUGHTYPE.contains("Sep")) ? (new  FXMLDocumentController.defFilePath(rs.getString("ROUGHFILE"))).getandcheckLongpath() : "";

                        // ballast types
                        BALLASTTYPE = rs.getString("BALLASTTYPE");
                        // These ballast values are kept only for types other than Slab and
                        // Ballast; those two overwrite all of them later, before anything is
                        // written.
                        BALLASTSTIFFTYPE = rs.getString("BALLASTSTIFFTYPE");
                        BALLASTKV = rs.getDouble("BALLASTKV");
                        BALLASTKL = rs.getDouble("BALLASTKL");
                        BALLASTKM = rs.getDouble("BALLASTKM");
                        BALLASTETAV = rs.getDouble("BALLASTETAV");
                        BALLASTETAL = rs.getDouble("BALLASTETAL");
                        BALLASTETAM = rs.getDouble("BALLASTETAM");
                        BALLASTF0 = rs.getDouble("BALLASTF0");
                        BALLASTFILE = rs.getString("BALLASTFILE");
                        BALLASTCV = rs.getDouble("BALLASTCV");
                        BALLASTCL = rs.getDouble("BALLASTCL");

                        // sleeper data
                                SLEEPERTYPE = rs.getString("SLEEPERTYPE");
                                // sleeper properties from the database; overwritten below for the standard sleeper types
                                SLEEPERE=rs.getDouble("SLEEPERE");
                                SLEEPERPOIS=rs.getDouble("SLEEPERPOIS");
                                SLEEPERRHO=rs.getDouble("SLEEPERRHO");
                                SLEEPERMASS=rs.getDouble("SLEEPERMASS");
                                SLEEPERKAPPA=rs.getDouble("SLEEPERKAPPA");
                                SLEEPERETA=rs.getDouble("SLEEPERETA");

                            SLEEPERSPAC = rs.getDouble("SLEEPERSPAC");
                            // For types containing "i-block" the block length goes to both the
                            // sleeper file and Excel; for any other type the file gets half the
                            // full length and Excel the full length. Example: a 2.6 sleeper writes
                            // 1.3 to the file and 2.6 to cell B66. "Mono-block" does not contain
                            // "i-block", so it takes the halved path.
                            SLEEPERLEN =  SLEEPERTYPE.contains("i-block") ? rs.getDouble("SLEEPERBBLEN") : rs.getDouble("SLEEPERLEN")/2; 
                            xlSLEEPERLEN =  SLEEPERTYPE.contains("i-block") ? rs.getDouble("SLEEPERBBLEN") : rs.getDouble("SLEEPERLEN");
                            SLEEPERHS = rs.getDouble("SLEEPERHS");
                            SLEEPERHC = rs.getDouble("SLEEPERHC");
                            SLEEPERXS = rs.getDouble("SLEEPERXS");
                            SLEEPERWTS = rs.getDouble("SLEEPERWTS");
                            SLEEPERWBS = rs.getDouble("SLEEPERWBS");
                            SLEEPERWTC = rs.getDouble("SLEEPERWTC");
                            SLEEPERWBC = rs.getDouble("SLEEPERWBC");

                        // USPs
                        USP = rs.getBoolean("USP");
                        USPKV = rs.getDouble("USPKV");
                        USPETAV = rs.getDouble("USPETAV");

                        // rail pad
                        RAILPADKV = rs.getDouble("RAILPADKV");
                        RAILPADKL = rs.getDouble("RAILPADKL");
                        RAILPADETAV = rs.getDouble("RAILPADETAV");
                        RAILPADETAL = rs.getDouble("RAILPADETAL");
                        RAILPADSTIFFTYPE = rs.getString("RAILPADSTIFFTYPE");
                        RAILPADDAMPTYPE = rs.getString("RAILPADDAMPTYPE");


                        // track absorption (beta)
                            ABSRATIO = rs.getDouble("ABSRATIO");
                            // Both are always read, but ABSFILE is resolved as a path only when
                            // INCLUDETRACKABS is true; otherwise an empty path line is written,
                            // while the ratio is written either way.
                            ABSFILE = rs.getString("ABSFILE");
                        // end of rail structure props

                        // sleeper radiation model
                        SLEEPERRADMODEL = rs.getString("SLEEPERRADMODEL");
                        // file path - only used if the TNEpref_AllowBeta is true and the model is an external file
                        SLEEPERRADFILE = rs.getString("SLEEPERRADFILE");

                        // enabled wheelsets of this train
                        rsw=stmtw.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID IN (SELECT WHEELGROUP FROM WHEELSETS WHERE (ENABLED=TRUE AND VEHICLEGROUP IN (SELECT VEHICLEGROUP FROM VEHICLES WHERE TRAINGROUP="+rss.getInt("TRAINGROUP")+"))) ORDER BY ID ASC");

                        // The IN subquery returns each wheelset data record once, even if several
                        // enabled wheelsets on the train share it, ordered by data ID, which also
                        // becomes the wheelset folder number. Re-executing stmtw here is possible
                        // because the vehicle scan that used it has already finished.
                        while(rsw.next()){

                            // create a sublabel for processing this noise calc
                            String sitLabel = String.format("%04d",sitCounter)+"_"+rss.getString("LABEL");
                            // Example: sitCounter 3, label "Bridge" and a ranged speed of 120.4
                            // give "0003_Bridge - 120 kph"; a single-speed situation keeps
                            // "0003_Bridge", so all wheelsets of one speed share a situation
                            // folder.
                            if (hasSpeedRange){
                                sitLabel = sitLabel + " - " + String.format(Locale.UK, "%1$.0f", trainSpeed) + " kph";
                            }                            

                            // label for the current wheelset
                            String wsLabel = String.format("%04d",(rsw.getInt("ID")))+"_"+rsw.getString("LABEL");
                            // From here on currentComponent names both the situation and the
                            // wheelset, so later error messages point to both.
                            currentComponent = "Situation: "+rss.getString("LABEL")+", Wheelset: "+rsw.getString("LABEL");
                            // label for the output folder (contains situation label)
                            File sitFolder = new File(rollFolder,sitLabel);
                            // label for the wheels(ets) sub-folder (contains wheel set labels)
                            File[] wsFolder = {
                                new File(sitFolder,wsLabel),  // label 0 is resultsfolder for the current wheelset
                                sitFolder                           // label 1 is for the situation folder (this info is needed as there may be more than one results file in this folder
                            };
                            
                            // add this wsFolder to the array list
                            wheelsetFolders.add(wsFolder);
                            
                            // label for the input folder (always called "InputFiles")
                            File inputFilesFolder = new File(sitFolder,wsLabel + "/InputFiles");

                            // make this inputFiles sub-directory
                            Files.createDirectories(inputFilesFolder.toPath());

                            // Set before the workbook setup so that a failure resolving the wheel
                            // roughness path at the end of this block is reported against the
                            // wheel roughness file.
                            currentInputFile = currentComponent+" (Wheel roughness file)";
                                // set up excel workbook (summary).
                                String wbLabel = sitLabel+"_"+wsLabel;
                                // Each wheelset gets its own .xlsx named after the situation and
                                // wheelset labels, placed directly in rollingResultsFolder rather
                                // than in the wheelset folder; the entry also keeps the wheelset
                                // folder for TNE_Excel.
                                File wbFile = new File(rollingResultsFolder,wbLabel+".xlsx");
                                xlWorkbook = new TNE_Excel.xlWorkbookEntry(wbLabel,wbFile,"Rolling",wsFolder[0]);							
                                
                                // set up the excel worksheets (summary, parameters, receivers, roughness).
                                wsSummary = new TNE_Excel.xlWorksheetEntries("Summary");
                                wsParams = new TNE_Excel.xlWorksheetEntries("Parameters");
                                wsMics = new TNE_Excel.xlWorksheetEntries("Receiver positions");
                                wsRoughness = new TNE_Excel.xlWorksheetEntries("Roughness");

                                // add worksheets to workbooks
                                xlWorkbook.add(wsSummary);
                                xlWorkbook.add(wsParams);
                                xlWorkbook.add(wsRoughness);

                                // Receiver positions is added last, after Roughness, so the
                                // workbook holds Summary, Parameters, Roughness and Receiver
                                // positions in that order.
                                xlWorkbook.add(wsMics);

                                // this adds the workbook to the workbooks list
                                TNE_Excel.TNE_xlWorkbooks.add(xlWorkbook);

                                // Unlike the combined and track paths, this one does not test
                                // includesRolling, because wheelset rows are only reached when
                                // includesRolling is true.
                                ROUGHFILE_WHEEL = ROUGHTYPE.contains("Sep") ? (new FXMLDocumentController.defFilePath(rsw.getString("ROUGHFILE"))).getandcheckLongpath() : "";

                                // File wheel modes file
                                currentInputFile = currentComponent+" (Wheel modes file)";
                                // The modes file is resolved for every wheelset regardless of
                                // roughness type; it is read again later to obtain the wheel
                                // radius when a contact filter is calculated.
                                MODESFILE = (new FXMLDocumentController.defFilePath(rsw.getString("MODESFILE"))).getandcheckLongpath();

                                // wheel normal force
                                NORMALLOAD = rsw.getDouble("NORMALLOAD");

                                // bogie cavity radiation
                                BOGIECAVLENGTH = rsw.getDouble("BOGIECAVLENGTH");
                                BOGIECAVHEIGHT = rsw.getDouble("BOGIECAVHEIGHT");
                                BOGIEOPENRATIO = rsw.getDouble("BOGIEOPENRATIO");

                                // axlebox transfer function
                                INCTFS = rsw.getBoolean("INCTFS");
                                AXLEBOXTFFILE = rsw.getString("AXLEBOXTFFILE");

                                // suspension
                                SUSPENSIONTYPE = rsw.getString("SUSPENSIONTYPE");
                                SUSPENSIONKV = rsw.getDouble("SUSPENSIONKV");
                                SUSPENSIONKL = rsw.getDouble("SUSPENSIONKL");
                                SUSPENSIONCV = rsw.getDouble("SUSPENSIONCV");
                                SUSPENSIONCL = rsw.getDouble("SUSPENSIONCL");
                                SUSPENSIONFILE = rsw.getString("SUSPENSIONFILE");
                                BOGIETFFILE = rsw.getString("BOGIETFFILE");

                                // get assumed vehicle length from db
                                Double VLENGTH = TrainNoiseExpert.TNEcontroller.getdbVehicleStat(rss.getInt("TRAINGROUP"),rsw.getInt("ID"),"WheelsetMedianVehLength");
                                // get assumed number of wheelsets from db
                                int numWheelsets = Double.valueOf(TrainNoiseExpert.TNEcontroller.getdbVehicleStat(rss.getInt("TRAINGROUP"),rsw.getInt("ID"),"WheelsetMedianCount")).intValue();

                                // Write to the input files...

                                // copy decay file
                                File TDRfile = DecayFile_def.getFile();
                                // TDR.to is copied whenever getFile() returns a file, without
                                // checking DECAYCALC; Files.copy throws
                                // FileAlreadyExistsException, an IOException, if TDR.to is already
                                // in the folder.
                                if (TDRfile != null){
                                    Files.copy(TDRfile.toPath(), new File(inputFilesFolder,"TDR.to").toPath());
                                }

                                // input matrix file
                                File TNEroll_inputmatrix = new File(inputFilesFolder,"TNEroll_inputmatrix.txt");
                                // Each input file is created if absent and then truncated by
                                // PrintWriter, so writing into an existing folder replaces the
                                // contents rather than appending.
                                if (!TNEroll_inputmatrix.exists()){
                                    TNEroll_inputmatrix.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_inputmatrix.getPath());
                                    // The file's meaning is positional: decay flag (1 only for
                                    // From file), roughness mode (5 for types containing "Sep",
                                    // otherwise 4), speed, decay path, two roughness lines, TDR
                                    // handling code and track support code, so every branch must
                                    // write the same number of lines.
                                    fw.println(DECAYCALC.equals("From file") ? 1 : 0);
                                    fw.println(ROUGHTYPE.contains("Sep") ? 5 : 4);
                                    
                                    // train speed
                                    fw.println(trainSpeed);
                                    
                                    // Empty when the decay is not read from file or the train has
                                    // no enabled wheelset, but still written so that later lines
                                    // keep their positions.
                                    fw.println(DECAYFILE);
                                    // track roughness

                                    if(ROUGHTYPE.contains("Sep")){
                                        fw.println(ROUGHFILE_TRACK);
                                        fw.println(ROUGHFILE_WHEEL);
                                    }else if (ROUGHTYPE.equals("Unit")){
                                        fw.println("Unit");
                                        fw.println("");
                                    }else if (ROUGHTYPE.equals("None")){
                                        fw.println("None");
                                        fw.println("");
                                    }else if (ROUGHTYPE.equals("TSI+")){
                                        fw.println("TSI+");
                                        fw.println("");
                                    }else{
                                        // Any remaining type, including those containing "inc
                                        // contact filter", writes the combined roughness path;
                                        // every branch writes exactly two lines, the second empty
                                        // unless there is a separate wheel file.
                                        fw.println(ROUGHFILE_COMBINED);
                                        fw.println("");
                                    }

                                    // Maps the setting to codes 0, 1, 3 and 2; 2 is also written
                                    // for any unrecognised text because default shares the
                                    // closest-available case. Switching on a null String throws
                                    // NullPointerException, which the generic catch handles.
                                    switch(TDRFREQHANDLING){
                                        case "Limit frequency range":
                                            fw.println(0);
                                        break;
                                        case "Use linear extrapolation":
                                            fw.println(1);
                                        break;
                                        case "Use calculated TDR":
                                            fw.println(3);
                                        break;
                                        default:
                                        case "Use closest available TDR":
                                            fw.println(2);
                                        break;
                                    }

                                    // Exactly "Discrete" writes 2 and every other support type 1;
                                    // the same text appears in cell B10.
                                    fw.println(TRACKSUPPORTTYPE.equals("Discrete") ? "2" : "1");
                                fw.close();

                                // wheel modes file
                                File TNEroll_wheel = new File(inputFilesFolder,"TNEroll_wheel.txt");
                                if (!TNEroll_wheel.exists()){
                                    TNEroll_wheel.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_wheel.getPath());
                                    fw.println(MODESFILE);
                                    // The cast does not change the value; dividing by 1000 turns,
                                    // for example, a stored 25.0 into 0.025 in the wheel file.
                                    fw.println((double)WHEELOFFSETL/1000);
                                fw.close();

                                // contact file
                                File TNEroll_contact = new File(inputFilesFolder,"TNEroll_contact.txt");
                                if (!TNEroll_contact.exists()){
                                    TNEroll_contact.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_contact.getPath());
                                    // Contact file order: model code from the mapping above, the
                                    // wheelset's normal load, then the track's transverse radius.
                                    fw.println(CONTACTMODELINT);
                                    fw.println(NORMALLOAD);
                                    fw.println(TRANSVERSERADIUS);
                                fw.close();

                                // environment properties
                                rs=stmt.executeQuery("SELECT * FROM ENVIRONMENTDATA WHERE ID= "+rss.getInt("ENVIRONMENTGROUP"));
                                // Read inside the wheelset loop, so the same environment row is
                                // fetched for every wheelset of a situation; reusing stmt closes
                                // the track result set, whose values were already copied into
                                // locals.
                                rs.first();

                                ENVIRONMENTLABEL = rs.getString("LABEL");
                                AIRDENSITY = rs.getDouble("AIRDENSITY");
                                SOUNDSPEED = rs.getDouble("SOUNDSPEED");
                                GROUNDHEIGHT = rs.getDouble("GROUNDHEIGHT");
                                GROUNDFLOWRES = rs.getDouble("GROUNDFLOWRES");
                                GROUNDABSMODEL = rs.getString("GROUNDABSMODEL");

                                // environment file
                                File TNEroll_air = new File(inputFilesFolder,"TNEroll_air.txt");
                                if (!TNEroll_air.exists()){
                                    TNEroll_air.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_air.getPath());
                                    // The air file holds density and sound speed from the
                                    // environment followed by two constants written as text,
                                    // identical for every run.
                                    fw.println(AIRDENSITY);
                                    fw.println(SOUNDSPEED);
                                    fw.println("2e-5");
                                    fw.println("1e-12");
                                fw.close();

                                // frequency range
                                File TNEroll_freqs = new File(inputFilesFolder,"TNEroll_freqs.txt");
                                if (!TNEroll_freqs.exists()){
                                    TNEroll_freqs.createNewFile();
                                }
                                // Combines the two settings-table bounds with the two fixed
                                // spacings and the maximum amplitude step, in that order.
                                fw = new PrintWriter(TNEroll_freqs.getPath());
                                    fw.println(FREQSTART); // Hz
                                    fw.println(FREQEND); // Hz
                                    fw.println(FREQSPACING_LOG);
                                    fw.println(FREQSPACING_LIN);
                                    fw.println(MAXAMPSTEP);
                                fw.close();

                                // geometry
                                File TNEroll_geom = new File(inputFilesFolder,"TNEroll_geom.txt");
                                if (!TNEroll_geom.exists()){
                                    TNEroll_geom.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_geom.getPath());
                                    // Writes 2 only for the exact text "Both"; any other side
                                    // value writes 1.
                                    fw.println(ROLLCALCSIDE.equals("Both") ? 2 : 1);

                                    // make a receiverString
                                    String YposString,ZposString;
                                    YposString = "";
                                    ZposString = "";
                                    // receiver positions are given relative to the rail (half the gauge subtracted)

                                    // cycle through receivers and create a folder for each
                                    int recCounter = 1;
                                    // Only receivers of the situation's receiver group are used,
                                    // in ID order, which also fixes their folder numbers and
                                    // spreadsheet rows.
                                    rs=stmt.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='"+( (trainSpeed>0) ? "Passby" : "Standstill" )+"' AND RECEIVERSGROUP="+rss.getInt("RECEIVERSGROUP")+" ORDER BY ID");
                                    while(rs.next()){
                                            // Y is moved to the rail by subtracting half the gauge
                                            // and Z is negated, both with two decimals in a UK
                                            // locale so the separator is a dot. Example: Y 7.5, Z
                                            // 1.2, gauge 1.435 give "6.78 " and "-1.20 "; every
                                            // value is followed by a space, so each line ends in
                                            // one.
                                            YposString = YposString + String.format(Locale.UK, "%1$.2f", rs.getDouble("YPOSITION")-TRACKGUAGE/2) + " ";
                                            ZposString = ZposString + String.format(Locale.UK, "%1$.2f", -rs.getDouble("ZPOSITION")) + " ";
                                            // create folders for each receiver position
                                            label = String.format("%04d",recCounter)+"_"+rs.getString("LABEL");
                                            // Receiver folders sit beside InputFiles in the
                                            // wheelset folder, numbered from 0001 in query order,
                                            // such as "0001_" followed by the receiver label.
                                            File recFolder = new File(inputFilesFolder.getParentFile(),label);
                                            
                                            // A path over 240 characters stops the whole run: the
                                            // error text is set here, and the TNEexception catch
                                            // maps the thrown OUTPUTPATHLENGTH to the same
                                            // message.
                                            if (recFolder.toPath().toString().length() > 240){ 
                                                FXMLDocumentController.TNEprint("Path length potentially too long (rolling receiver file)","red"); 
                                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Results path length too long!\nPlease try moving your project closer to the root of your drive (e.g. C:/myproject).","Error preparing input data");
                                                throw new TrainNoiseExpert.TNEexception("OUTPUTPATHLENGTH");
                                            }
                                            
                                            Files.createDirectories(recFolder.toPath());
                                            // The three receiver columns start at row 4 and are
                                            // shifted by recCounter-1 through offset's first
                                            // argument, one step per receiver; unlike the geometry
                                            // file, Y and Z appear as stored, without the gauge
                                            // shift or sign change.
                                            wsMics.add(new TNE_Excel.xlCellEntry("A4",rs.getString("LABEL")).offset(recCounter-1, 0));
                                            wsMics.add(new TNE_Excel.xlCellEntry("B4",String.format(Locale.UK, "%1$.2f",rs.getDouble("YPOSITION"))).offset(recCounter-1, 0));
                                            wsMics.add(new TNE_Excel.xlCellEntry("C4",String.format(Locale.UK, "%1$.2f",rs.getDouble("ZPOSITION"))).offset(recCounter-1, 0));
                                            recCounter++;

                                    }
                                    
                                    // The barrier lists stay empty when the environment has no
                                    // enabled barriers; the calculation type and ground reflection
                                    // values are fixed in code.
                                    String BarrierYString = "";
                                    String BarrierZString = "";
                                    int BarrierCalcType = 1;
                                    int BarrierGroundRefl = 4;
                                    
                                    int barrierCounter = 0;
                                    
                                    // Barriers belong to the environment, so all situations
                                    // sharing an environment get the same ones; disabled rows are
                                    // skipped and do not advance barrierCounter.
                                    rs=stmt.executeQuery("SELECT * FROM BARRIERS WHERE ENVIRONMENTGROUP="+rss.getInt("ENVIRONMENTGROUP")+" ORDER BY ID ASC");

                                    while(rs.next()){
                                        if (rs.getBoolean("ENABLED")){
                                            // add data to string
                                            BarrierYString = BarrierYString + String.format(Locale.UK, "%1$.2f", rs.getDouble("YPOSITION")-TRACKGUAGE/2) + " ";;
                                            // Barrier Y is shifted by half the gauge like the
                                            // receivers, but the height is written unsigned,
                                            // unlike the negated receiver Z.
                                            BarrierZString = BarrierZString + String.format(Locale.UK, "%1$.2f", rs.getDouble("ZHEIGHT")) + " ";

                                            // save to parameters file
                                            rsv=stmtv.executeQuery("SELECT * FROM BARRIERDATA WHERE ID="+rs.getInt("BARRIERGROUP"));
                                            // rsv can be reused here because the vehicle scan that
                                            // used stmtv has finished; a missing BARRIERDATA row
                                            // makes the reads below throw SQLException.
                                            rsv.first();

                                            // Each enabled barrier fills three cells from B109,
                                            // shifted by barrierCounter*3 through offset's first
                                            // argument, so the second barrier's entries start
                                            // three steps after the first.
                                            wsParams.add(new TNE_Excel.xlCellEntry("B109",rsv.getString("BARRIERTYPE")).offset(barrierCounter*3, 0));
                                            wsParams.add(new TNE_Excel.xlCellEntry("B110",String.format(Locale.UK, "%1$.2f", rs.getDouble("ZHEIGHT"))).offset(barrierCounter*3, 0));
                                            wsParams.add(new TNE_Excel.xlCellEntry("B111",String.format(Locale.UK, "%1$.2f", rs.getDouble("YPOSITION"))).offset(barrierCounter*3, 0));

                                            barrierCounter++;
                                            
                                        }
                                    }
                                    
                                    // After the side code the geometry file holds: receiver Y
                                    // list, receiver Z list, negated ground height, a fixed value,
                                    // wheelset count, gauge, half and full rail height, three
                                    // bogie cavity values, barrier Y and Z lists, then the two
                                    // barrier codes; the order carries the meaning.
                                    fw.println(YposString);
                                    fw.println(ZposString);
                                    // Ground height is negated, matching the sign change applied
                                    // to receiver heights above.
                                    fw.println(-GROUNDHEIGHT);
                                    fw.println("51");
                                    fw.println(numWheelsets);
                                    fw.println(TRACKGUAGE);
                                    fw.println(RAILHEIGHT/2);
                                    fw.println(RAILHEIGHT);
                                    fw.println(BOGIECAVLENGTH);
                                    fw.println(BOGIECAVHEIGHT);
                                    fw.println(BOGIEOPENRATIO);
                                    fw.println(BarrierYString);
                                    fw.println(BarrierZString);
                                    fw.println(BarrierCalcType);
                                    fw.println(BarrierGroundRefl);

                                fw.close();

                                // environmental ground flow resistivity
                                File TNEroll_flowres = new File(inputFilesFolder,"TNEroll_flowres.txt");
                                if (!TNEroll_flowres.exists()){
                                    TNEroll_flowres.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_flowres.getPath());
                                    String GROUNDFLOWRESTEXT;
                                    // A null model is replaced before the switch, because
                                    // switching on a null String throws NullPointerException; the
                                    // replacement text then also appears in cell B105.
                                    if (GROUNDABSMODEL == null) {GROUNDABSMODEL="No ground";}
                                    switch (GROUNDABSMODEL){
                                        // rigid ground is indicated by setting the ground resistivity to inf
                                        case "Rigid ground": GROUNDFLOWRESTEXT = "Inf"; break;
                                        // absorptive ground is indicated by setting the ground resistivity to a valid non-zero, non-inf value
                                        case "Miki":
                                        case "Delany-Bazley":
                                        case "Hamet-Bérengier":
                                        // All three absorptive models are relabelled
                                        // Delany-Bazley, so cell B105 shows that name whichever
                                        // was chosen; the resistivity is written without decimals,
                                        // e.g. 250000.6 becomes 250001.
                                        GROUNDABSMODEL = "Delany-Bazley";
                                        GROUNDFLOWRESTEXT = String.format(Locale.UK, "%1$.0f", GROUNDFLOWRES); break;
                                        // any other absorption model (i.e. no ground, free-field) will be a zero resistivity.
                                        default:
                                        // absorption turned off indicated by setting the ground resistivity to 0.
                                        GROUNDFLOWRESTEXT = "0.0";
                                    }
                                    // The same text goes to cell B106, so rigid ground shows Inf
                                    // and models without absorption show 0.0.
                                    fw.println(GROUNDFLOWRESTEXT);
                                fw.close();

                                // vehicle geometry
                                File TNEroll_vehiclegeom = new File(inputFilesFolder,"TNEroll_vehiclegeom.txt");
                                if (!TNEroll_vehiclegeom.exists()){
                                    TNEroll_vehiclegeom.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_vehiclegeom.getPath());
                                    // Vehicle length and wheelset count come from getdbVehicleStat
                                    // for this train and wheelset data ID; the count is truncated
                                    // by intValue, so a median of 3.5 becomes 3 here, in the
                                    // geometry file and in cell B6.
                                    fw.println(VLENGTH);
                                    fw.println(numWheelsets);
                                fw.close();

                                // ballast stiffness and damping
                                // sort parameters depending on type
                                switch (BALLASTTYPE){
                                    // Slab and Ballast replace every ballast value read from the
                                    // database with fixed values, so the database entries for
                                    // those two types reach neither the ballast file nor the
                                    // workbook.
                                    case "Slab":{
                                        BALLASTKV = 100e9;
                                        BALLASTKL = 100e9;
                                        BALLASTKM = 1.0;
                                        BALLASTETAV = 0.5;
                                        BALLASTETAL = 0.5;
                                        BALLASTETAM = 1.0;
                                        BALLASTCV = 150e3;
                                        BALLASTCL = 150e3;
                                        BALLASTSTIFFTYPE = "Constant";
                                        // Both fixed types name blststif.to as a bare file name
                                        // without resolving a path; only the default branch checks
                                        // a user file.
                                        BALLASTFILE = "blststif.to";
                                    }
                                    break;
                                    case "Ballast":{
                                        BALLASTKV = 200e6;
                                        BALLASTKL = 35e6;
                                        BALLASTKM = 3.0;
                                        BALLASTETAV = 1.0;
                                        BALLASTETAL = 2.0;
                                        BALLASTETAM = 1.0;
                                        BALLASTCV = 300e3;
                                        BALLASTCL = 600e3;
                                        BALLASTSTIFFTYPE = "From file";
                                        BALLASTFILE = "blststif.to";
                                    }
                                    break;
                                    default: { // any other ballast type keeps the user-defined values
                                        currentInputFile = "Situation: "+rss.getString("LABEL")+" (Ballast stiffness file)";
                                        // Only types other than Slab and Ballast with From file
                                        // stiffness resolve the user path, which can raise a
                                        // missing-file error naming the ballast file; other
                                        // stiffness types fall back to blststif.to.
                                        BALLASTFILE = BALLASTSTIFFTYPE.equals("From file") ? new FXMLDocumentController.defFilePath(BALLASTFILE).getandcheckLongpath() : "blststif.to";
                                    }
                                    break;
                                }
                                // ballast file
                                File TNEroll_ballast = new File(inputFilesFolder,"TNEroll_ballast.txt");
                                if (!TNEroll_ballast.exists()){
                                    TNEroll_ballast.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_ballast.getPath());
                                    fw.println(BALLASTKV);
                                    fw.println(BALLASTKL);
                                    fw.println(BALLASTKM);
                                    fw.println(BALLASTETAV);
                                    fw.println(BALLASTETAL);
                                    fw.println(BALLASTETAM);
                                    // viscous damping
                                    fw.println(BALLASTCV);
                                    fw.println(BALLASTCL);
                                    // a code for the formula of the value (from file, variable, constant, viscous)
                                    fw.println(BALLASTSTIFFTYPE.equals("From file") ? 3 : (BALLASTSTIFFTYPE.equals("Variable") ? 2 : (BALLASTSTIFFTYPE.contains("viscous") ? 4 : 1)));
                                    // external file and ref-frequency
                                    fw.println(BALLASTFILE);
                                    fw.println(BALLASTF0);
                                    // absorption model ratio (0 - 1). Also file if allowed
                                    fw.println(INCLUDETRACKABS ? 3 : 0); // 3 if there is absorption (and supported), otherwise 0.
                                    // The ratio is written even when absorption is off, so the
                                    // ballast file has the same number of lines in both cases.
                                    fw.println(ABSRATIO); 
                                    // The absorption path is resolved while the ballast file is
                                    // open; if that fails, the catch closes fw.
                                    if (INCLUDETRACKABS){
                                        currentInputFile = "Situation: "+rss.getString("LABEL")+" (Track absorption file)";
                                        ABSFILE = (new FXMLDocumentController.defFilePath(ABSFILE)).getandcheckLongpath();
                                    }else{
                                        ABSFILE = "";
                                    }
                                    fw.println(ABSFILE);
                                fw.close();	

                                // define rail type parameters
                                if (!RAILTYPE.contains("defined")){
                                    RAILE = 210e9;
                                    RAILPOIS = 0.30;
                                    RAILRHO = 7850.0;
                                    RAILKAPPAV = 0.40;
                                    RAILKAPPAL = 0.40;
                                    RAILETAV = 0.02;
                                    RAILETAL = 0.02;	
                                    RAILXSIGN = -1;
                                }

                                // rail type defines eiv, eil, m and xdb
                                switch (RAILTYPE){

                                    // Named rail types set the mass, both EI values, RAILXDB and a
                                    // bare radiation file name; S54 reuses the UIC54 radiation
                                    // file.
                                    case "UIC60":
                                    RAILMASS = 60.0;
                                    RAILEIV = 6.42e6;
                                    RAILEIL = 1.07e6;
                                    RAILXDB = -7.0;
                                    RAILRADFILE = "UIC60_50mmAboveBallast.TO";
                                    break;

                                    case "UIC54":
                                    RAILMASS = 54.0;
                                    RAILEIV = 4.84e6;
                                    RAILEIL = 0.88e6;
                                    RAILXDB = -12.0;
                                    RAILRADFILE = "UIC54_50mmAboveBallast.TO";
                                    break;

                                    case "S54":
                                    RAILMASS = 54.0;
                                    RAILEIV = 4.36e6;
                                    RAILEIL = 0.750e6;
                                    RAILXDB = -7.0;
                                    RAILRADFILE = "UIC54_50mmAboveBallast.TO";
                                    break;

                                    case "S49":
                                    RAILMASS = 49.0;
                                    RAILEIV = 3.81e6;
                                    RAILEIL = 0.670e6;
                                    RAILXDB = -7.0;
                                    RAILRADFILE = "S49_50mmAboveBallast.TO";
                                    break;

                                    // user defined rail type: the rail radiation file is taken from the database
                                    default: {
                                        // Every rail type not listed above, whether user-defined
                                        // or not, has its database radiation path resolved and
                                        // checked here.
                                        currentInputFile = "Situation: "+rss.getString("LABEL")+" (Rail radiation file)";
                                        RAILRADFILE = (new FXMLDocumentController.defFilePath(RAILRADFILE)).getandcheckLongpath();
                                    }
                                    break;

                                }

                                // rail properties file
                                File TNEroll_rail = new File(inputFilesFolder,"TNEroll_rail.txt");
                                if (!TNEroll_rail.exists()){
                                    TNEroll_rail.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_rail.getPath());
                                    // Rail file order: modulus, Poisson ratio, density, mass,
                                    // vertical and lateral EI, both kappa values, both loss
                                    // factors, RAILXDB, the fixed sign and the radiation file.
                                    fw.println(RAILE);
                                    fw.println(RAILPOIS);
                                    fw.println(RAILRHO);
                                    fw.println(RAILMASS);
                                    fw.println(RAILEIV);
                                    fw.println(RAILEIL);
                                    fw.println(RAILKAPPAV);
                                    fw.println(RAILKAPPAL);
                                    fw.println(RAILETAV);
                                    fw.println(RAILETAL);
                                    fw.println(RAILXDB);
                                    fw.println(RAILXSIGN);
                                    fw.println(RAILRADFILE);
                                fw.close();

                                // define sleeper parameters depending on type
                                switch (SLEEPERTYPE) {
                                    // Mono-block and Timber replace all six material values;
                                    // Bi-block replaces only the mass and keeps the database
                                    // material values; any other type keeps them all.
                                    case "Mono-block":{									
                                        SLEEPERE = 41.3e9;
                                        SLEEPERPOIS = 0.15;
                                        SLEEPERRHO = 2750.0;
                                        SLEEPERMASS = 140.0;
                                        SLEEPERKAPPA = 0.83;
                                        SLEEPERETA = 0.02;
                                    }
                                    break;
                                    case "Bi-block":{									
                                        SLEEPERMASS = 120.0;
                                    }
                                    break;
                                    case "Timber":{
                                        SLEEPERE = 20e9;
                                        SLEEPERPOIS = 0.32;
                                        SLEEPERRHO = 900.0;
                                        SLEEPERMASS = 50.0;
                                        SLEEPERKAPPA = 0.83;
                                        SLEEPERETA = 0.05;
                                    }
                                    break;
                                    default: {

                                    }
                                    break;
                                }

                                // for block sleepers or slab track, all sleeper widths equal the top width
                                if (SLEEPERTYPE.contains("i-block") || BALLASTTYPE.equals("Slab")) {
                                    // Block sleepers and slab track use the top width for all four
                                    // width fields, so the database bottom and centre widths are
                                    // ignored, and the Excel centre-width cell is left blank.
                                    SLEEPERWBS = SLEEPERWTS;
                                    SLEEPERWTC = SLEEPERWTS;
                                    SLEEPERWBC = SLEEPERWTS;
                                }

                                // sleeper properties file
                                File TNEroll_sleeper = new File(inputFilesFolder,"TNEroll_sleeper.txt");
                                if (!TNEroll_sleeper.exists()){
                                    TNEroll_sleeper.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_sleeper.getPath());
                                    fw.println(SLEEPERE);
                                    fw.println(SLEEPERPOIS);
                                    fw.println(SLEEPERRHO);
                                    fw.println(SLEEPERMASS);
                                    fw.println(SLEEPERKAPPA);
                                    fw.println(SLEEPERETA);
                                    fw.println(SLEEPERSPAC);
                                    fw.println(SLEEPERLEN);
                                    fw.println(SLEEPERHS);
                                    fw.println(SLEEPERHC);
                                    fw.println(SLEEPERXS);
                                    fw.println(SLEEPERWTS);
                                    fw.println(SLEEPERWBS);
                                    fw.println(SLEEPERWTC);
                                    fw.println(SLEEPERWBC);
                                    fw.println((SLEEPERTYPE.contains("i-block") || BALLASTTYPE.equals("Slab"))  ? "1" : "2"); // 1 for block sleepers or slab track, otherwise 2.
                                    // sleeper radiation model: 4 for an external file (beta only), otherwise 1
                                if (TrainNoiseExpert.TNEpref_AllowBeta && SLEEPERRADMODEL.contains("file")){
                                    fw.println(4);
                                    currentInputFile = "Situation: "+rss.getString("LABEL")+" (Sleeper radiation file)";
                                    // set the file path
                                    SLEEPERRADFILE = (new FXMLDocumentController.defFilePath(SLEEPERRADFILE)).getandcheckLongpath();
                                }else{
                                    fw.println("1");  // Model set to rect. piston
                                    SLEEPERRADFILE = "";
                                }							
                                    fw.println(SLEEPERRADFILE);
                                    // The USP flag is written as 1 or 0, followed by its stiffness
                                    // and loss factor, which are written even when USP is off.
                                    fw.println(USP?"1":"0");
                                    fw.println(USPKV);
                                    fw.println(USPETAV);
                                fw.close();	

                                // set rail pad parameters depending on type
                                switch (RAILPADSTIFFTYPE) {
                                    // Named stiffness levels replace both database stiffnesses and
                                    // any other text keeps them; the damping switch below does the
                                    // same with the two loss factors.
                                    case "High":{									
                                        RAILPADKV = 800e6;
                                        RAILPADKL = 66e6;
                                    } break;
                                    case "Medium":{									
                                        RAILPADKV = 250e6;
                                        RAILPADKL = 33e6;
                                    } break;
                                    case "Low":{									
                                        RAILPADKV = 100e6;
                                        RAILPADKL = 13e6;
                                    } break;
                                    case "Very low":{									
                                        RAILPADKV = 50e6;
                                        RAILPADKL = 10e6;
                                    } break;
                                    default: {

                                    } break;
                                }

                                // set rail pad parameters depending on pad damping type
                                switch (RAILPADDAMPTYPE) {
                                    case "High":{									
                                        RAILPADETAV = 0.4; RAILPADETAL = 0.4;
                                    } break;
                                    case "Medium":{									
                                        RAILPADETAV = 0.2; RAILPADETAL = 0.2;
                                    } break;
                                    case "Low":{									
                                        RAILPADETAV = 0.1; RAILPADETAL = 0.1;
                                    } break;
                                    default: {

                                    } break;
                                }

                                // rail pad file
                                File TNEroll_railpad = new File(inputFilesFolder,"TNEroll_railpad.txt");
                                if (!TNEroll_railpad.exists()){
                                    TNEroll_railpad.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_railpad.getPath());
                                    // Rail pad file order: vertical and lateral stiffness, then
                                    // vertical and lateral loss factor.
                                    fw.println(RAILPADKV);
                                    fw.println(RAILPADKL);
                                    fw.println(RAILPADETAV);
                                    fw.println(RAILPADETAL);
                                fw.close();

                                // file with transfer functions for the axlebox and support
                                File TNEroll_TF = new File(inputFilesFolder,"TNEroll_TF.txt");
                                if (!TNEroll_TF.exists()){
                                    TNEroll_TF.createNewFile();
                                }
                                fw = new PrintWriter(TNEroll_TF.getPath());
                                    // Transfer functions need both the beta preference and the
                                    // wheelset's INCTFS flag; in this branch the axlebox and bogie
                                    // files are always resolved and the suspension file only for
                                    // non-constant suspension. When the flag is 0, the unresolved
                                    // database strings are still written on the lines that follow.
                                    if (TrainNoiseExpert.TNEpref_AllowBeta && INCTFS){ 
                                        fw.println(1);
                                        currentInputFile = "Situation: "+rss.getString("LABEL")+" (Axlebox TF file)";
                                        AXLEBOXTFFILE = (new FXMLDocumentController.defFilePath(AXLEBOXTFFILE)).getandcheckLongpath();
                                        if (!SUSPENSIONTYPE.equals("Constant")){
                                            currentInputFile = "Situation: "+rss.getString("LABEL")+" (Suspension stiffness file)";
                                            SUSPENSIONFILE = (new FXMLDocumentController.defFilePath(SUSPENSIONFILE)).getandcheckLongpath();
                                        }
                                        currentInputFile = "Situation: "+rss.getString("LABEL")+" (Bogie TF file)";
                                        BOGIETFFILE = (new FXMLDocumentController.defFilePath(BOGIETFFILE)).getandcheckLongpath();
                                    }else{
                                        fw.println(0);
                                    }
                                    fw.println(AXLEBOXTFFILE);
                                    // Suspension mode is 0 only for exactly "Constant" and 1 for
                                    // every other type, the same condition that decides whether
                                    // the suspension file is resolved above.
                                    fw.println(SUSPENSIONTYPE.equals("Constant") ? 0 : 1);
                                    fw.println(SUSPENSIONKV);
                                    fw.println(SUSPENSIONKL);
                                    fw.println(SUSPENSIONCV);
                                    fw.println(SUSPENSIONCL);
                                    fw.println(SUSPENSIONFILE);
                                    fw.println(BOGIETFFILE);
                                fw.close();	

                                // log the assumptions for this wheelset
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Wheelset: "+wsLabel, true, 3));
                                // The lambdas capture effectively final locals, so each message
                                // keeps this wheelset's values even after the loops move on.
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Assumed number of wheelsets: "+numWheelsets, true, 4));
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Assumed vehicle length: "+VLENGTH+" m", true, 4));
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Assumed side: "+ROLLCALCSIDE, true, 4));

                                // Excel summary
                                Date now = new Date();
                                // The date fills cell B3; B5 and B6 both show the version, B6
                                // adding " beta" when beta features are allowed.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                                String dateString = dateFormat.format(now);
                                wsSummary.add("B3",dateString);
                                wsSummary.add("B4",TNE_Calc_External.runDescription);
                                wsSummary.add("B5",TrainNoiseExpert.version);
                                wsSummary.add("B6",TrainNoiseExpert.version + (TrainNoiseExpert.TNEpref_AllowBeta ? " beta" : ""));
                                wsSummary.add("B8",TrainNoiseExpert.TNE_projectName);
                                wsSummary.add("B9",rss.getString("LABEL"));
                                wsSummary.add("B10",rsw.getString("LABEL"));

                                // Excel parameters
                                wsParams.add("B4",trainSpeed,"%1$.1f");
                                // These cells are written after the type-based overrides above, so
                                // the sheet shows the values that went into the input files rather
                                // than the raw database entries.
                                wsParams.add("B5",VLENGTH,"%1$.1f");
                                wsParams.add("B6",Double.valueOf(numWheelsets),"%.0f");
                                wsParams.add("B7",ROUGHTYPE);
                                // B8 is empty unless a combined roughness path was resolved for
                                // this situation.
                                wsParams.add("B8",ROUGHFILE_COMBINED);
                                wsParams.add("B9",calcContact ? CONTACTMODEL : "n/a");
                                wsParams.add("B10",TRACKSUPPORTTYPE);
                                wsParams.add("B11",WHEELOFFSETL,"%1$.2f");
                                wsParams.add("B12",ROLLCALCSIDE);
                                wsParams.add("B15",FREQSTART,"%1$.0f");
                                wsParams.add("B16",FREQEND,"%1$.0f");
                                wsParams.add("B17",TDRFREQHANDLING);
                                
                                wsParams.add("B20",rsw.getString("LABEL"));
                                wsParams.add("B21",NORMALLOAD,"%1$.0f");
                                wsParams.add("B22",ROUGHFILE_WHEEL);
                                wsParams.add("B23",MODESFILE);
                                // Bogie cavity cells are filled only when track absorption is
                                // included, although the geometry file always receives these
                                // values.
                                wsParams.add("B24",INCLUDETRACKABS ? String.format(Locale.UK, "%1$.1f",BOGIECAVLENGTH) : "");
                                wsParams.add("B25",INCLUDETRACKABS ? String.format(Locale.UK, "%1$.1f",BOGIECAVHEIGHT) : "");
                                wsParams.add("B26",INCLUDETRACKABS ? String.format(Locale.UK, "%1$.2f",BOGIEOPENRATIO) : "");
                                
                                wsParams.add("B29",TRACKLABEL);
                                wsParams.add("B30",INCLUDETRACKABS ? "Yes" : "No");
                                wsParams.add("B31",TRACKGUAGE,"%1$.2f");
                                wsParams.add("B32",ROUGHFILE_TRACK);
                                wsParams.add("B33",DECAYCALC);
                                wsParams.add("B34",DECAYFILE);
                                wsParams.add("B35",ABSFILE);
                                wsParams.add("B36",INCLUDETRACKABS ? String.format(Locale.UK, "%1$.2f",ABSRATIO) : "");
                                
                                wsParams.add("B39",RAILHEIGHT,"%1$.3f");
                                wsParams.add("B40",RAILTYPE);
                                wsParams.add("B41",RAILE,"%1$g");
                                wsParams.add("B42",RAILRHO,"%1$.0f");
                                wsParams.add("B43",RAILMASS,"%1$.1f");
                                wsParams.add("B44",RAILPOIS,"%1$.2f");
                                wsParams.add("B45",RAILEIV,"%1$g");
                                wsParams.add("B46",RAILEIL,"%1$g");
                                wsParams.add("B47",RAILKAPPAV,"%1$.2f");
                                wsParams.add("B48",RAILKAPPAL,"%1$.2f");
                                wsParams.add("B49",RAILETAV,"%1$.3f"); 
                                wsParams.add("B50",RAILETAL,"%1$.3f"); 
                                wsParams.add("B51",RAILXDB,"%1$.1f");
                                wsParams.add("B52",RAILRADFILE);
                                wsParams.add("B53",TRANSVERSERADIUS,"%1$.3f");

                                wsParams.add("B56",RAILPADSTIFFTYPE);
                                wsParams.add("B57",RAILPADKV,"%1$g");
                                wsParams.add("B58",RAILPADKL,"%1$g");
                                wsParams.add("B59",RAILPADDAMPTYPE);
                                wsParams.add("B60",RAILPADETAV,"%1$.3f");
                                wsParams.add("B61",RAILPADETAL,"%1$.3f");

                                wsParams.add("B64",SLEEPERTYPE);
                                wsParams.add("B65",SLEEPERSPAC,"%1$.3f");
                                // Excel receives the full sleeper length, not the halved value
                                // written to the sleeper file for non-block types.
                                wsParams.add("B66",xlSLEEPERLEN,"%1$.3f");
                                wsParams.add("B67",SLEEPERWTS,"%1$.3f");
                                wsParams.add("B68",SLEEPERWBS,"%1$.3f");
                                // For block sleepers or slab track, cells that do not apply are
                                // left blank and the mass in B79 is filled; for any other type the
                                // opposite holds and B79 is blank.
                                wsParams.add("B69",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.3f",SLEEPERWTC));
                                wsParams.add("B70",SLEEPERWBC,"%1$.3f");
                                wsParams.add("B71",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.3f",SLEEPERHS));
                                wsParams.add("B72",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.3f",SLEEPERHC));
                                wsParams.add("B73",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.3f", SLEEPERXS));
                                wsParams.add("B74",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$g",SLEEPERE));
                                wsParams.add("B75",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.0f", SLEEPERRHO));
                                wsParams.add("B76",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.2f", SLEEPERPOIS));
                                wsParams.add("B77",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.2f", SLEEPERKAPPA));
                                wsParams.add("B78",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? "" : String.format(Locale.UK, "%1$.3f",SLEEPERETA));
                                wsParams.add("B79",(SLEEPERTYPE.contains("i-block")||BALLASTTYPE.equals("Slab")) ? String.format(Locale.UK, "%1$.1f",SLEEPERMASS) : "");
                                // Without beta the sheet shows a rectangular piston model,
                                // matching the code 1 written to the sleeper file in that case.
                                wsParams.add("B80",TrainNoiseExpert.TNEpref_AllowBeta ? SLEEPERRADMODEL : "Rectangular piston");
                                wsParams.add("B81",SLEEPERRADFILE);
                                wsParams.add("B82",USP?"Yes":"No");
                                wsParams.add("B83",USP ? String.format(Locale.UK, "%1$g", USPKV) : "");
                                wsParams.add("B84",USP ? String.format(Locale.UK, "%1$.3f", USPETAV) : "");

                                wsParams.add("B87",BALLASTTYPE);
                                wsParams.add("B88",BALLASTSTIFFTYPE);

                                wsParams.add("B96",BALLASTKL,"%1$g");
                                // Each stiffness type fills only its own cells. "Variable" falls
                                // through into "Constant", so it also fills B91 and B95 and writes
                                // B98 twice with the same value; the viscous case runs into the
                                // empty default, and unknown types add nothing beyond B87, B88 and
                                // B96.
                                switch (BALLASTSTIFFTYPE){

                                    case "From file":
                                    wsParams.add("B89",BALLASTFILE);
                                    wsParams.add("B90",BALLASTKM,"%1$.1f");
                                    wsParams.add("B94",BALLASTETAM,"%1$.3f");
                                    wsParams.add("B98",BALLASTETAL,"%1$.3f");
                                    break;
                                    
                                    case "Variable":
                                    wsParams.add("B92",BALLASTF0,"%1$.1f");
                                    wsParams.add("B98",BALLASTETAL,"%1$.3f");
                                    // note: do not break here
                                    
                                    case "Constant":
                                    wsParams.add("B91",BALLASTKV,"%1$g");
                                    wsParams.add("B95",BALLASTETAV,"%1$.3f");
                                    wsParams.add("B98",BALLASTETAL,"%1$.3f");
                                    break;

                                    case "Constant (viscous damping)":
                                    wsParams.add("B93",BALLASTCV,"%1$g");
                                    wsParams.add("B97",BALLASTCL,"%1$g");

                                    default:

                                }
                                
                                // environment
                                wsParams.add("B101",ENVIRONMENTLABEL);
                                wsParams.add("B102",SOUNDSPEED,"%1$.1f");
                                wsParams.add("B103",AIRDENSITY,"%1$.3f");       
                                wsParams.add("B104",GROUNDHEIGHT,"%1$.3f");
                                wsParams.add("B105",GROUNDABSMODEL);
                                wsParams.add("B106",GROUNDFLOWRESTEXT);

                                // Spectra
                                TNE_Spectrum wheelRspec, railRspec, totalRspec, contactspec;
                                // wheelRspec and railRspec are set only for types containing
                                // "Sep". totalRspec starts as an all-NaN spectrum that stays in
                                // place for types that do not read one, and contactspec starts
                                // from the one-argument constructor for runs without a contact
                                // filter.
                                wheelRspec = null;
                                railRspec = null;

                                totalRspec = new TNE_Spectrum(TNE_Calcs.stdWavelengths,Double.NaN); // create a NaN spectrum to begin
                                contactspec = new TNE_Spectrum(TNE_Calcs.stdWavelengths);

                                // Separate roughness is read from both files and combined with
                                // logaddVals_wide on the standard wavelengths, then placed in
                                // roughness slots 0 to 2; combined-file types fill only slot 2.
                                if (ROUGHTYPE.contains("Sep")){
                                    // separate wheel and rail roughness from files
                                    wheelRspec = TNE_Spectrum.fromFile(new File(ROUGHFILE_WHEEL),0,"rows",true);
                                    railRspec = TNE_Spectrum.fromFile(new File(ROUGHFILE_TRACK),0,"rows",true);
                                    wsRoughness.addSpectrum(wheelRspec, "Wheel roughness",0,"Roughness");
                                    wsRoughness.addSpectrum(railRspec, "Rail roughness",1,"Roughness");
                                    totalRspec = wheelRspec.logaddVals_wide(railRspec,TNE_Calcs.stdWavelengths);
                                    wsRoughness.addSpectrum(totalRspec, "Combined roughness",2,"Roughness");
                                }else if (ROUGHTYPE.equals("Unit") || ROUGHTYPE.equals("None")){
                                    // do nothing
                                }else if (ROUGHTYPE.equals("TSI+")){
                                    // TSI+ roughness is only shown in the sheet: totalRspec stays
                                    // NaN, and no total effective roughness is added because the
                                    // type contains neither "Sep" nor "ombined".
                                    wsRoughness.addSpectrum(TNE_Spectrum.getTSI("Roughness"), "TSI+ roughness",2,"Roughness");                           
                                }else{
                                    // combined roughness
                                    totalRspec = TNE_Spectrum.fromFile(new File(ROUGHFILE_COMBINED),0,"rows",true);
                                    // The label notes when the file already includes the contact
                                    // filter; in that case calcContact is false and no filter is
                                    // added below.
                                    wsRoughness.addSpectrum(totalRspec, "Combined roughness"+(ROUGHTYPE.contains("inc contact filter") ? " (inc contact)" : ""),2,"Roughness");
                                }

                                if (calcContact){
                                    // calculate the contact filter
                                    double a,Rw,Rwt,Rrt,pois,P0,e;
                                    // The constants passed to conpat2_int are fixed here rather
                                    // than read from the rail or wheel records, and Rwt is zero.
                                    e=2.1e11;
                                    pois=0.3;
                                    Rwt = 0;
                                    currentInputFile = currentComponent+" (Wheel modes file)";
                                    // wheel radius is read from the wheel modes file
                                    String modeString = TrainNoiseExpert.readTxtFile(new File(MODESFILE),4);
                                    Rw = Double.parseDouble(modeString.substring(modeString.lastIndexOf("=")+1));
                                    // The load is read again from the wheelset row; it comes from
                                    // the same column as NORMALLOAD.
                                    P0 = rsw.getDouble("NORMALLOAD");
                                    Rrt = TRANSVERSERADIUS;

                                    // The contact-patch result is cast to double and passed with
                                    // the model name to contactFilter; the resulting spectrum goes
                                    // into roughness slot 3 under Contact.
                                    a = (double)TNE_Calcs.conpat2_int(e,pois,P0,Rw,Rwt,Rrt);
                                    contactspec = TNE_Calcs.contactFilter(a,TNE_Calcs.stdWavelengths,CONTACTMODEL);
                                    wsRoughness.addSpectrum(contactspec, "Contact filter" + " ("+CONTACTMODEL+")",3,"Contact");
                                }

                                // total effective roughness - includes wheel and rail roughness and contact filter
                                if (ROUGHTYPE.contains("Sep") || ROUGHTYPE.contains("ombined")){
                                    // Total effective roughness adds the contact filter to the
                                    // combined roughness with addVals_wide; it is produced only
                                    // for types containing "Sep" or "ombined", so Unit, None and
                                    // TSI+ runs have no slot 4.
                                    TNE_Spectrum totalERspec = totalRspec.addVals_wide(contactspec, TNE_Calcs.stdWavelengths);
                                    wsRoughness.addSpectrum(totalERspec, "Total effective roughness",4,"Roughness");									
                                }
                              
                            }
                            
                        }
                        
                    }
                    
                    // Advanced after every speed, whether or not that speed produced any folders.
                    sitCounter++;
                    
                }
                    
        } catch (IOException | SQLException err) {
            // Database and file errors abandon the remaining situations; the returned list still
            // holds the folders added before the failure, and the message is generic because no
            // input file is named.
            FXMLDocumentController.TNEprint( err.getMessage() );
                        if (fw!=null){fw.close();}
                        errorOccurred = true;
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The rolling noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.","Rolling noise calculation error");
        } catch (TrainNoiseExpert.TNEexception err) {
            // Input-file problems end up here with a keyword message; the keyword picks the text
            // shown to the user, combined with currentInputFile to name the failing step.
            FXMLDocumentController.TNEprint( err.getMessage() );
                        if (fw!=null){fw.close();}
                        errorOccurred = true;
                        String inputFileString;
                        // The keyword is the text before the first space. Example: "MISSINGFILE
                        // C:/p/a b.txt" gives "MISSINGFILE", and removing the keyword and its
                        // space leaves "C:/p/a b.txt" as the file shown.
                        switch(err.getMessage().replaceAll(" .*","")){
                            case "MISSINGFILE":{
                                String missingFileString = err.getMessage().replaceAll("MISSINGFILE ", "");
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing input file for ["+currentInputFile+"].\nPlease check your input parameters and try again.\n\nFile: "+missingFileString,"Rolling noise calculation error");
                            } break;
                            case "MISSINGTDRDATA":{
                                String missingTDRString = err.getMessage().replaceAll("MISSINGTDRDATA ", "");
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing TDR data for ["+currentInputFile+"].\nData not provided for all frequencies (50-5000 Hz).\nPlease check your input parameters and try again.\n\nFile: "+missingTDRString+"\n\nTo change how Train Noise Expert handles missing TDR data, please see your project settings.","Rolling noise calculation error");
                            } break;
                            case "INPUTPATHLENGTH":{
                                inputFileString = err.getMessage().replaceAll("INPUTPATHLENGTH ", "");
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Input path length too long for ["+currentInputFile+"].\nPlease try moving the file closer to the root of your drive (e.g. C:/myproject).\n\nFile: "+inputFileString,"Error preparing input data");
                            } break;
                            case "OUTPUTPATHLENGTH":{
                                // OUTPUTPATHLENGTH carries no path and repeats the message already
                                // set before it was thrown.
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error: Results path length too long!\nPlease try moving your project closer to the root of your drive (e.g. C:/myproject).","Error preparing input data");
                            } break;
                            default:
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The rolling noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.","Rolling noise calculation error");
                        } 
        } 
        catch (Exception err) { 
            // Any other exception, such as a NumberFormatException from a bad speed list or a
            // NullPointerException from a null text column, also gets its stack trace printed.
            FXMLDocumentController.TNEprint( err.getMessage() );
                        err.printStackTrace();
                        if (fw!=null){fw.close();}
                        errorOccurred = true;
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The rolling noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.","Rolling noise calculation error");
        }
        finally {
            // Finally executes in all cases
                
            if (rss!=null){try{rss.close();} catch (Exception ignore){}}
            // Each close is wrapped separately so one failure does not stop the others; result
            // sets close before their statements, and the connection closes last.
            if (rsw!=null){try{rsw.close();} catch (Exception ignore){}}
            if (rsv!=null){try{rsv.close();} catch (Exception ignore){}}
            
            if (rs!=null){try{rs.close();} catch (Exception ignore){}}
            
            if (stmts!=null){try{stmts.close();} catch (Exception ignore){}}
            if (stmtw!=null){try{stmtw.close();} catch (Exception ignore){}}
            if (stmtv!=null){try{stmtv.close();} catch (Exception ignore){}}
            
            if (stmt!=null){try{stmt.close();} catch (Exception ignore){}}
            
            if (con!=null){try{con.close();} catch (Exception ignore){}}
            
        } 
        
        // Returned in every case, including after an error; call() checks errorOccurred before
        // using the list.
        return wheelsetFolders;
    }

    //////////////////////////////////////////
    // rolling noise calculation task class //
    //////////////////////////////////////////
    public static class run_rollingNoise extends Task<String>{
        
        /**
         * Binds the busy indicator, progress bar and hint label to this task, enables the abort
         * button and installs the completion handlers, then asks for a run description that call()
         * later writes to the notes file and cell B4. On ABORT it undoes those bindings and
         * disables the abort button; starting the task is left to the caller.
         */
        run_rollingNoise(){
            
            // overall panel
            // activate thinking running animation
            TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().bind(this.runningProperty());
            
            // activate and bind progress bar
            TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().bind(this.progressProperty());
            
            // progress label
            TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().bind(this.messageProperty());
            
            // enable abort button
            TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(false);
            
            // Success publishes lastAttemptedResults as the current results and plots them; the
            // progress binding is removed before setProgress because a bound property cannot be
            // set directly.
            setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    FXMLDocumentController.TNEalertClass.dialog("The rolling noise calculation has completed successfully! These results will be used in the next external noise calculation.","Rolling noise calculation complete");
                    TrainNoiseExpert.currentResults = lastAttemptedResults;
                    Platform.runLater(() -> { TNE_Graph.plotResults(TrainNoiseExpert.currentResults, false); });
                    // finish by unbind and set progress to 0
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });
            
            // call() also uses cancel() for its own errors, aborts and timeouts, so this handler
            // kills the link app and shows the error alert in all of those cases.
            setOnCancelled(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    TrainNoiseExpert.linkApp_roll.kill();
                    FXMLDocumentController.TNEprint( "Calculation error", "red");
                    FXMLDocumentController.TNEalertClass.error();
                    // finish by unbind and set progress to 0
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });
            
            // Failure means call() threw an exception; the link app is killed and the failure is
            // logged.
            setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    TrainNoiseExpert.linkApp_roll.kill();
                    FXMLDocumentController.TNEprint( "Calculation failed", "red");
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation failed", true, 2));
                    // finish by unbind and set progress to 0
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });
            
            // prompt user for description
            TNE_Calc_External.runDescription = TNE_CalculationNotes.showDialog(null, true);
            
            // if the response was 'ABORT', then...
            if (TNE_Calc_External.runDescription.equals("ABORT")){
                // finish by unbind and set progress to 0
                TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                // Finish by unbinding progress label and disabling the 'thinking' icon
                TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().unbind();
                TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().unbind();
            }
        }

        /**
         * Resets the shared error state, creates a timestamped results folder with a project
         * backup, description and status, and builds the input files. If that worked it writes the
         * run file, starts the executable and polls the link and log files until the link file
         * reports Complete, ERROR or ABORTED, or a timeout passes. Errors, aborts and timeouts
         * call cancel() and return early, so the cancelled handler runs instead of the success
         * handler.
         */
        @Override
        protected String call() throws Exception {

            // ensure no errors
            errorOccurred = false;
            // Both must be cleared first, because createRollingNoiseInputFiles only ever sets them
            // and this run's outcome is judged from them.
            TrainNoiseExpert.TNEerr_current = null;

            // setup
            Platform.runLater(() ->
                TrainNoiseExpert.TNEcontroller.TNElog("Setting up calculation...", true, 2)
            );

            File linkTxtFile;
            File calcLogTxtFile;
            File runTxtFile;
            File linkApp;

            String myLogUpdate = "";
            String myLogsSoFar = "";

            String[] execString;

            // The three files connect this task with the executable: the run file lists the work,
            // the link file carries the status and the log file carries progress messages. Their
            // folder depends on the operating system, and on macOS the executable is started
            // through the open command.
            if (TrainNoiseExpert.OS.contains("WIN")){
                linkTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_calcLogFile.txt");
                runTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_rollFile.txt");
                linkApp = TrainNoiseExpert.linkApp_roll.getFile();
                execString = new String[]{linkApp.getPath()};
            }else if (TrainNoiseExpert.OS.contains("MAC")){
                linkTxtFile = new File(System.getProperty("user.home")+"/Library/Application Support/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home")+"/Library/Application Support/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home")+"/Library/Application Support/Train Noise Expert/TNE_rollFile.txt");
                linkApp = TrainNoiseExpert.linkApp_roll.getFile();
                execString = new String[]{"open",linkApp.getPath()};
            }else{
                linkTxtFile = new File(System.getProperty("user.home")+"/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home")+"/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home")+"/Train Noise Expert/TNE_rollFile.txt");
                linkApp = TrainNoiseExpert.linkApp_roll.getFile();
                execString = new String[]{linkApp.getPath()};                
            }

            // step 1. create results folder
            FXMLDocumentController.TNEprint( "Creating new results folder");
            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // A yyyyMMdd_HHmmss name, so results folders sort by start time with one name per
            // second.
            String resultsFolderName = dateFormat.format(now);
            
            // Stored now but published as the current results only by the success handler.
            lastAttemptedResults = resultsFolderName;

            // Must be set before createRollingNoiseInputFiles runs, because every workbook file
            // path is built from this folder.
            rollingResultsFolder = new File(TrainNoiseExpert.TNE_projectPath+"/Results/"+resultsFolderName);
            Files.createDirectories(rollingResultsFolder.toPath());
            File rollingFolder = new File(TrainNoiseExpert.TNE_projectPath+"/Results/"+resultsFolderName+"/Rolling");
            Files.createDirectories(rollingFolder.toPath());

            linkTxtFile.toPath();

            // step 2. copy database file
            FXMLDocumentController.TNEprint( "Copying model file to results folder");
            // The project backup goes into the results folder before any input file is written, so
            // it reflects the model used for this run.
            TrainNoiseExpert.TNEcontroller.backupProject(rollingResultsFolder);

            // step 3. create description file
            FXMLDocumentController.TNEprint( "Creating the description file...");
            TNE_CalculationNotes.createFile(rollingResultsFolder, TNE_Calc_External.runDescription);

            // write status as started
            TrainNoiseExpert.writeStatus(rollingResultsFolder, "Calculation started");

            // step 5. Prepare input files
            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Preparing input files...", true, 2));
            // wheel folders is array of two files; [0] is the wheelset folder, [1] is the situation folder. The situation folder is needed by the excel function to spot multiple results files
            ArrayList<File[]> myCalcs = createRollingNoiseInputFiles(rollingFolder);

            // Nothing is launched when input preparation failed; the else branch records "Input
            // file error" and cancels.
            if (!errorOccurred) {

                // note when calc started
                calcStart = new Date();

                // step 6. Progress
                updateProgress(0.5,myCalcs.size()+1);

                // step 7. Create runFile
                runTxtFile.delete();
                // The run file is deleted and recreated, then lists each wheelset folder on its
                // own line followed by a dd/MM/yyyy HH:mm:ss timestamp. The progress set just
                // before is 0.5 out of size+1, e.g. 3 wheelsets give 0.125.
                runTxtFile.createNewFile();
                PrintWriter fw = new PrintWriter(runTxtFile.getPath());
                    for (File[] myCalc : myCalcs) {
                        fw.println(myCalc[0].toPath());
                    }
                    dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    fw.println(dateFormat.format(new Date()));
                fw.close();

                try {

                    // step 8. Clear previous results
                    FXMLDocumentController.TNEprint( "Clearing previous results...");
                    // The launch wait counts one-second checks up to launchTimeout; calcTimeout
                    // below counts two-second checks.
                    boolean TNE_link_isRunning = false;
                    int launchTimeElapsed = 0;
                    int launchTimeout = 120; // seconds
                    // Old link and log files are removed first, because the link file's appearance
                    // is taken as proof that the new process started and its text as the status;
                    // delete is retried until the file is gone.
                    while(linkTxtFile.exists()){
                        linkTxtFile.delete();
                    }
                    while(calcLogTxtFile.exists()){
                        calcLogTxtFile.delete();
                    }

                    // step 9. Start link app
                    FXMLDocumentController.TNEprint( "Starting link app...");
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Starting calculation executable (" + TrainNoiseExpert.MCR_version + ")...", true, 2));

                    ProcessBuilder myPB = new ProcessBuilder(execString);
                    // The process handle is kept in a shared field so a timeout can destroy it;
                    // both streams are drained by gobbler threads, and only the error gobbler gets
                    // this task and the results folder.
                    TrainNoiseExpert.TNEcalc_process = myPB.start();

                    // start two gobblers as threads to pick up the stream(s)
                    TrainNoiseExpert.StreamGobbler errorGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getErrorStream(), "ERROR", this,rollingResultsFolder);
                    TrainNoiseExpert.StreamGobbler outputGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getInputStream(), "OUTPUT");

                    // start the gobblers
                    errorGobbler.start();
                    outputGobbler.start();

                    // check that executable is running
                    while(!TNE_link_isRunning && launchTimeElapsed < launchTimeout){
                        // check if file is made...
                        if (linkTxtFile.exists()){
                            TNE_link_isRunning = true;
                        }

                        // One check per second, so a link file that never appears ends the wait
                        // after about 120 seconds; an interrupt only shortens the current wait.
                        try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                        launchTimeElapsed++;
                    }

                    // A launch timeout records a status, sets the error text for the alert and
                    // cancels the task.
                    if (!TNE_link_isRunning){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation launch timed out", true, 2));
                        TrainNoiseExpert.writeStatus(rollingResultsFolder, "Calculation launch error");
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Timeout for the launch of the Matlab executable (120s). Please try again, and if the problem persists, check your Matlab runtime installation.","Rolling noise calculation error");
                        cancel();
                        return "Calculation launch timed out";
                    }

                    // step 10. progress, wait for link app to claim it has finished
                    boolean TNE_link_hasFinished = false;
                    int calcTimeElapsed = 0;
                    int calcTimeout = 300; // number of checks, 2 seconds apart

                    // Each pass forwards new log text, reads the status from the link file and
                    // sleeps two seconds, so 300 passes allow roughly ten minutes before the
                    // timeout branch.
                    while(!TNE_link_hasFinished && calcTimeElapsed < calcTimeout){

                        // check the logfile for updates and write them.
                        if (calcLogTxtFile.exists()){

                            // get the change from the last check
                            String calcLogTxtFileContent = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                            // diffTxt gives the text added since the previous read; myLogsSoFar is
                            // replaced only when there is a change.
                            myLogUpdate = TrainNoiseExpert.diffTxt(calcLogTxtFileContent, myLogsSoFar);
                            // if there was a change...
                            if (!myLogUpdate.equals("")){
                                // store the new distribution log filecontent
                                myLogsSoFar = calcLogTxtFileContent;

                                // post the update to the log window
                                myLogUpdate = myLogUpdate.replaceAll("\n", "");
                                myLogUpdate = myLogUpdate.replaceAll("\r", "");
                                // Line breaks are removed and the text is split on <Log####>
                                // markers. Example: "<Log0001>Running rolling
                                // calculation<Log0002>45%" gives an empty first part, the message
                                // and "45%"; empty parts are skipped.
                                String[] myLogUpdateArray = myLogUpdate.split("\\<Log\\d{4}\\>");
                                for (String $myLogUpdate : myLogUpdateArray) {
                                    if (!$myLogUpdate.equals("")){

                                        // Any entry containing a percent sign becomes progress out
                                        // of 100, so it must otherwise be a plain number; "45%"
                                        // sets progress to 0.45.
                                        if ($myLogUpdate.contains("%")){
                                            // hook the progress bar into the log!
                                            updateProgress(Double.parseDouble($myLogUpdate.replace("%", "")),100);
                                        }else{
                                            // if hitting progress marker, log at the higher level
                                            if ($myLogUpdate.contains("Running rolling calculation")){
                                                // The loop variable is a fresh final value for each
                                                // entry, so each lambda logs its own text; entries
                                                // mentioning the main calculation step use 2 as the
                                                // last TNElog argument and the rest use 3.
                                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog($myLogUpdate, true, 2));
                                            }else{
                                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog($myLogUpdate, true, 3));
                                            }                                       
                                        }

                                    }
                                }

                            }
                            
                        }

                        // call wait animation
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(".", false));

                        // read the calculation status from the link file
                        String myProgress = TrainNoiseExpert.readTxtFile(linkTxtFile,0);
                        // catch error
                        if (myProgress.contains("ERROR")){
                            // ERROR is tested before ABORTED and Complete, so a link file
                            // containing more than one of these words is treated as an error.
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("ERROR, calculation aborted", true, 2));
                            TrainNoiseExpert.writeStatus(rollingResultsFolder, "Calculation error");
                            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The rolling noise calculation encountered a problem whilst computing the solution.  Please check your input parameters and try again.","Rolling noise calculation error");
                            cancel();
                            return "Calculation error";
                        }else if (myProgress.contains("ABORTED")){
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation aborted", true, 2));
                            TrainNoiseExpert.writeStatus(rollingResultsFolder, "Calculation aborted");
                            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The rolling noise calculation was aborted by the user.","Rolling noise calculation aborted");
                            cancel();
                            return "Calculation aborted";
                        }else if (myProgress.contains("Complete")){
                            // Elapsed time runs from calcStart, set just before the run file was
                            // written, not from the start of the task.
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Completed ("+TNE_Calcs.timeDiff(calcStart, new Date())+")", true, 2));
                            TrainNoiseExpert.writeStatus(rollingResultsFolder, "OK");
                            TNE_link_hasFinished = true;
                        }

                        // wait before the next check
                        try {Thread.sleep(2000);} catch (InterruptedException ex) {}
                        calcTimeElapsed++;

                    }

                    // On timeout the process is destroyed repeatedly, one second apart, until it
                    // is no longer alive.
                    if (!TNE_link_hasFinished){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation timed out", true, 2));
                        TrainNoiseExpert.writeStatus(rollingResultsFolder, "Calculation timeout error");
                        // kill the calculation process
                        if (TrainNoiseExpert.TNEcalc_process != null && TrainNoiseExpert.TNEcalc_process.isAlive()) {
                            while (TrainNoiseExpert.TNEcalc_process.isAlive()){
                                TrainNoiseExpert.TNEcalc_process.destroy();
                                try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                            }
                        }
                        cancel();
                        return "Calculation timed out";
                    }

                
                    // step 11. Create logfile
                    File logFile = new File(rollingResultsFolder,"logfile.txt");
                    // logfile.txt joins the license serial number, the run file and the final link
                    // file text with CRLF separators.
                    logFile.createNewFile();

                    String logString = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
                    logString = (logString + "\r\n" + TrainNoiseExpert.readTxtFile(runTxtFile));
                    logString = (logString + "\r\n" + TrainNoiseExpert.readTxtFile(linkTxtFile));
                    TrainNoiseExpert.writeTxtFile(logFile,logString);

                    // Workbooks queued during input preparation are written only after the
                    // executable reports Complete.
                    TNE_Excel.createExcel(TNE_Excel.TNE_xlWorkbooks);
                    
                } catch (IOException err) {
                    // An IOException while handling the run, link or log files records a status
                    // and cancels the task, so the cancelled handler runs.
                    err.printStackTrace();
                    TrainNoiseExpert.writeStatus(rollingResultsFolder, "Calculation IOException error");
                    cancel();
                    return "Hello";
                }
                
            }else{
                // The run stops before anything is launched; the error set by the builder is left
                // in TNEerr_current for the alert.
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" ERROR", false));
                TrainNoiseExpert.writeStatus(rollingResultsFolder, "Input file error");
                cancel();
            }

            return "Hello";
        }

        /**
         * These state hooks update the message property that the constructor bound to the hint
         * label, so the label shows the final state once the task stops.
         */
        @Override
        protected void succeeded() {
            super.succeeded();
            updateMessage("Succeeded!");
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            updateMessage("Cancelled!");
        }

        @Override
        protected void failed() {
            super.failed();
            updateMessage("Failed!");
        }

        /**
         * Sets the message when the task enters the running state; call() never updates the
         * message, so it stays until the task finishes.
         */
        @Override
        protected void running() {
            super.running();
            updateMessage("Running!");
        }
    }
    
    
        /**
         * Splits the text readTxtFile returns for index 4 of the decay file on whitespace and
         * parses its first two integers; the data count as incomplete when the first exceeds 17 or
         * the second is below 37. Linear extrapolation, limited range and calculated TDR only log
         * a warning; the closest-available option or any unrecognised text throws MISSINGTDRDATA
         * with the file's long path. Example: "20 40" is incomplete because 20 > 17. A non-numeric
         * value throws NumberFormatException.
         */
        public static void checkTDR(FXMLDocumentController.defFilePath inFilePath, String TDRoption) throws TrainNoiseExpert.TNEexception{
            
            String myFreqData[]  = TrainNoiseExpert.readTxtFile(inFilePath.getFile(),4).trim().split("\\s+");
                
            int myFl = Integer.parseInt(myFreqData[0]);
            int myFu = Integer.parseInt(myFreqData[1]);
            
            if (myFl > 17 || myFu < 37){
                // missing frequency data
                switch (TDRoption){
                    case "Use linear extrapolation":
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("TDR: Warning - Linear extrapolation used for missing TDR file data.", true, 3));
                    break;
                    case "Limit frequency range":
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("TDR: Warning - Frequency range limited due to missing TDR file data.", true, 3));
                    break;
                    case "Use calculated TDR":
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("TDR: Warning - Calculated TDR used for missing TDR file data.", true, 3));
                    break;
                    case "Use closest available TDR":										
                    default:
                        throw new TrainNoiseExpert.TNEexception("MISSINGTDRDATA "+inFilePath.longPath);
                }
            }

        }

}
