/*
 * Prepares and runs a boundary element calculation that an external link application performs, and
 * follows its progress through text files on disk. createBEInputFile writes the solver input file
 * from the values in the boundary element window, using the Derby database only to look up a wheel
 * diameter. run_BE is a JavaFX Task whose call() checks for rolling noise results, writes the
 * input file, writes a run file naming the calculation folder, launches the link app and polls its
 * status and log files until they report an error, an abort or completion. The static
 * errorOccurred flag carries failures from createBEInputFile back to call(), which checks it
 * between steps.
 */
package TNE;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

public class TNE_Calc_BE {

/**
 * Results folder for the currently loaded results, set by call() and handed to the error stream
 * reader so it knows where the run belongs.
 */
static File rollingResultsFolder;
/**
 * Shared failure flag; call() resets it to false at its start, and both call() and
 * createBEInputFile set it to true, so call() must read it after each step to decide whether to go
 * on.
 */
static Boolean errorOccurred;
/**
 * Time the solver stage began, used to report the elapsed time when the link app reports
 * completion.
 */
static Date calcStart;

    /**
     * Writes InputFiles/TNEbe_input.txt inside <rollFolder>/<situation>/<wheel> and returns that
     * folder even when writing failed, so callers must check errorOccurred rather than the return
     * value. The first line is the calculation type and the layout of the lines after it depends
     * on whether calcType is "BE".
     */
    public static File createBEInputFile(File rollFolder, String calcType){
        FXMLDocumentController.TNEprint("Creating BE input file (" + calcType + ")...");
        // Folder is chosen by the situation and wheel selections, so those combo boxes must hold
        // values before this runs.
        File BEfolder = new File(rollFolder, TrainNoiseExpert.BEWindow_controller.BE_sitBox.getValue() + "/" + TrainNoiseExpert.BEWindow_controller.BE_wheelBox.getValue());
        PrintWriter fw = null;

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        double wheelDiameter;
        
        // The wheel selection must begin with four digits that form the WHEELSETDATA ID, for
        // example "0012 ..." gives ID 12.
        int wsdID = Integer.parseInt(TrainNoiseExpert.BEWindow_controller.BE_wheelBox.getValue().substring(0, 4));
        
        String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;

        try{
            File TNE_BEfile = new File(BEfolder, "InputFiles/TNEbe_input.txt");
            // createNewFile throws IOException if the InputFiles directory is missing, which the
            // catch below turns into the input file error; the PrintWriter truncates any existing
            // file anyway.
            if (!TNE_BEfile.exists()){TNE_BEfile.createNewFile();}
            fw = new PrintWriter(TNE_BEfile.getPath());
            
            if(calcType.equals("BE")){
                // The component selection is mapped to the keyword the solver reads on the first
                // line; any other value writes the plain "BE" keyword.
                switch (TrainNoiseExpert.BEWindow_controller.BE_componentBox.getValue()) {
                    case "Sleeper":
                        fw.println("BE_sleeper");
                        break;
                    case "Vertical rail":
                        fw.println("BE_rail_v");
                        break;
                    case "Lateral rail":
                        fw.println("BE_rail_l");
                        break;
                    case "Axial wheel modes":
                        fw.println("BE_wheel_a");
                        break;
                    case "Radial wheel modes":
                        fw.println("BE_wheel_r");
                        break;
                    default:
                        fw.println("BE");
                        break;
                }

                con = DriverManager.getConnection(url, "", "");
                // A scroll-insensitive result set is needed because first() below moves the cursor
                // directly, which a forward-only set rejects.
                stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID=" + wsdID);
                // If no row matches the ID, first() returns false and getDouble throws
                // SQLException, which is caught as an input file error.
                rs.first();                                
                wheelDiameter = rs.getDouble("DIAMETER");
                
                // The geometry and flow resistance lines are written in a fixed order after the
                // keyword, and the solver relies on that order, so the order of these writes must
                // not change.
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_railgeomBox.getText());
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_cbfgeomBox.getText());
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_cbgeomBox.getText());
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_flowresBox.getText());
                // Two fixed values are written between the flow resistance and the wheel diameter,
                // keeping the line count constant.
                fw.println(1.435);
                fw.println(0.02);
                fw.println(wheelDiameter);
                fw.close();   
            }
            else{
                // Other calculation types write the type name itself as the keyword, then vehicle
                // length, wheel location, the chosen carbody geometry, mesh resolution and extra
                // nodes.
                fw.println(calcType);
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_vehLengthBox.getText());   
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_wheelLocBox.getText()); 
                
                // The node choice picks which carbody geometry text is written; any other choice
                // writes an empty line so the later lines keep their positions.
                switch (TrainNoiseExpert.BEWindow_controller.BE_cbnodesBox.getValue()){
                    case "Carbody geometry without fairing":
                        fw.println(TrainNoiseExpert.BEWindow_controller.BE_cbgeomBox.getText());
                        break;
                    case "Carbody geometry with fairing":
                        fw.println(TrainNoiseExpert.BEWindow_controller.BE_cbfgeomBox.getText());
                        break;
                    default:
                        fw.println("");
                        break;
                }
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_meshResBox.getText());
                fw.println(TrainNoiseExpert.BEWindow_controller.BE_addnodesBox.getText());
                fw.close();                
            }
        }
        catch(IOException | SQLException err){
            FXMLDocumentController.TNEprint(err.getMessage());
            // The writer is closed here too because an exception may leave it open before the
            // close in either branch runs.
            if (fw != null){fw.close();}
            errorOccurred = true;
            // The stored error is only recorded here; call() sees errorOccurred and cancels, which
            // leads to the cancelled handler.
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The boundary element calculation encountered a problem while generating the input files.  Please check your input parameters and try again.", "Boundary element calculation error");
        }
        finally{
            // Each resource closes in its own try so a failure closing one does not stop the
            // others from closing.
            try { if (rs != null) rs.close(); } catch (Exception e) {};
            try { if (stmt != null) stmt.close(); } catch (Exception e) {};
            try { if (con != null) con.close(); } catch (Exception e) {};
        }  
        return BEfolder;
    }
    
    /**
     * Each instance runs one calculation of the type given to the constructor. The error paths in
     * call() end by calling cancel(), so the cancelled handler is the usual error exit, while the
     * failed handler covers exceptions that escape call().
     */
    public static class run_BE extends Task<String>{    
        
        String calcType;
        
        run_BE(String BE_calcType){
            calcType = BE_calcType;
            // Binds the busy indicator, progress bar and hint text to this task, so the lifecycle
            // overrides at the bottom, which update the message, show up in the hint label.
            TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().bind(runningProperty());
            TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().bind(progressProperty());
            TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().bind(messageProperty());
            // Enables the abort button for the run; each completion handler below disables it
            // again.
            TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(false);

            // JavaFX runs Task state handlers on the application thread, so they can change
            // controls directly.
            setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation complete", true, 2));
                    FXMLDocumentController.TNEalertClass.dialog("The boundary element calculation has completed successfully!", "Boundary element calculation complete");
                    // The progress binding must be removed before setProgress, because a bound
                    // property cannot be set.
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });              
            setOnCancelled(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    // Cancellation stops the link app in case it is still running, then shows the
                    // error dialog; error paths in call() set TNEerr_current before cancelling.
                    TrainNoiseExpert.linkApp_BE25D.kill();
                    FXMLDocumentController.TNEprint("Calculation error", "red");
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                    FXMLDocumentController.TNEalertClass.error();                
                }
            });  
            setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    TrainNoiseExpert.linkApp_BE25D.kill();
                    FXMLDocumentController.TNEprint("Calculation failed", "red");
                    // getException holds the exception that escaped call(), for example an
                    // IOException while writing the run file.
                    FXMLDocumentController.TNEprint(run_BE.this.getException().getMessage());
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation failed", true, 2));
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });
        }
        
        @Override 
        protected String call() throws Exception {
            
            // Reset at each run because the flag is static and may still be true from an earlier
            // run.
            errorOccurred = false;
            File rollFolder = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            Date now = new Date();
            
            // Find rolling results folder
            if(TrainNoiseExpert.currentResults != null){
                // Rolling noise results must exist at <project>/Results/<currentResults>/Rolling;
                // each of the three missing cases records the same error.
                rollingResultsFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + TrainNoiseExpert.currentResults);
                if(rollingResultsFolder.exists()){
                    rollFolder = new File(rollingResultsFolder, "Rolling");
                    if(!rollFolder.exists()){
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Please load rolling noise results first.", "Rolling noise results not found");
                        errorOccurred = true;
                    }
                }
                else{
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Please load rolling noise results first.", "Rolling noise results not found");
                    errorOccurred = true;
                }
            }
            else{
                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Please load rolling noise results first.", "Rolling noise results not found");
                errorOccurred = true;
            }
                     
            if(errorOccurred){
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" ERROR", false));
                // cancel() changes the task state but does not stop this method, so the later
                // steps are skipped through the errorOccurred checks and the method ends at the
                // bottom.
                cancel();
                
            }
            else{                
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Setting up calculation...", true, 2));
            } 
            
            String myLogsSoFar = "";
            File linkTxtFile;
            File calcLogTxtFile;
            File runTxtFile;
            File linkApp;
            String[] execString;
            boolean TNE_link_isRunning;
            int launchTimeElapsed;
            int launchTimeout;
            boolean TNE_link_hasFinished;
            int calcTimeElapsed;
           
            // Picks per-OS locations for three exchange files: the link file the link app writes
            // its status to, the calculation log it appends to, and the run file this method
            // writes for it.
            if (TrainNoiseExpert.OS.contains("WIN")){
                linkTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_calcLogFile.txt");
                runTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_beFile.txt");

                linkApp = TrainNoiseExpert.linkApp_BE25D.getFile();
                execString = new String[]{linkApp.getPath()};
                
            }
            else if (TrainNoiseExpert.OS.contains("MAC")){
                linkTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_beFile.txt");  

                linkApp = TrainNoiseExpert.linkApp_BE25D.getFile();
                // On macOS the link app is started through the open command, not executed
                // directly.
                execString = new String[]{"open", linkApp.getPath()};
            }
            else{ //Linux
                linkTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_beFile.txt");  

                linkApp = TrainNoiseExpert.linkApp_BE25D.getFile();
                execString = new String[]{linkApp.getPath()};                
            }
            
            File BEcalcFolder = null;
            
            // Input file creation may set errorOccurred, which the next block checks before
            // launching anything.
            if(!errorOccurred){
                // Create input files
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Preparing input files...", true, 2));
                FXMLDocumentController.TNEprint("Preparing input files...");
                BEcalcFolder = createBEInputFile(rollFolder, calcType);
                FXMLDocumentController.TNEprint("... input file preparation complete.");

            }
            
            // Run boundary element calculation
            if(!errorOccurred){
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" done", false));
                FXMLDocumentController.TNEprint("Running boundary element calculation");
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Running boundary element calculation...", true, 2));
                calcStart = new Date();
                String myLogUpdate = "";
                
                // The run file is rebuilt each run: line one is the calculation folder, line two
                // the time call() started, formatted as dd/MM/yyyy HH:mm:ss.
                runTxtFile.delete();
                runTxtFile.createNewFile();
                PrintWriter fw = new PrintWriter(runTxtFile.getPath());
                fw.println(BEcalcFolder.toPath());
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                fw.println(dateFormat.format(now));
                fw.close();
                
                try {
                    FXMLDocumentController.TNEprint("Clearing previous results...");
                    TNE_link_isRunning = false;
                    launchTimeElapsed = 0;
                    launchTimeout = 120;
                    // Stale status and log files from an earlier run are deleted until gone, so an
                    // old file is not mistaken for a signal from the new launch.
                    while(linkTxtFile.exists()){linkTxtFile.delete();}
                    while(calcLogTxtFile.exists()){calcLogTxtFile.delete();}
                    
                    FXMLDocumentController.TNEprint("Starting link app...");
                    ProcessBuilder myPB = new ProcessBuilder(execString);
                    TrainNoiseExpert.TNEcalc_process = myPB.start();


                    // Both output streams of the process are drained on their own threads; the
                    // error reader also gets this task and the results folder.
                    TrainNoiseExpert.StreamGobbler errorGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getErrorStream(), "ERROR", this, rollingResultsFolder);
                    TrainNoiseExpert.StreamGobbler outputGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getInputStream(), "OUTPUT");
                    errorGobbler.start();
                    outputGobbler.start();   

                    // Waits for the link app to create the link file, checking once per second;
                    // with a limit of 120 checks it gives up after about two minutes.
                    while(!TNE_link_isRunning && launchTimeElapsed < launchTimeout){
                        if(linkTxtFile.exists()){
                            TNE_link_isRunning = true;
                            FXMLDocumentController.TNEprint(TrainNoiseExpert.readTxtFile(linkTxtFile, 0));
                        }                            
                        try{Thread.sleep(1000);} catch(InterruptedException e){}
                        launchTimeElapsed++;
                    }
                    
                    // On launch timeout only the first two log strings are known, since the
                    // calculation log may not exist yet.
                    if(!TNE_link_isRunning){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation launch timed out", true, 2));
                        String[] logStrings = new String[2];
                        logStrings[0] = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
                        logStrings[1] = TrainNoiseExpert.readTxtFile(runTxtFile);
                        TrainNoiseExpert.createLogFile(BEcalcFolder, logStrings);                        
                        cancel();
                        return "Calculation launch timed out";
                    }
                    else{
                        TNE_link_hasFinished = false;
                        calcTimeElapsed = 0;
                        // Each loop pass sleeps at least 5 seconds, so this limit amounts to about
                        // 50,000,000 seconds of waiting.
                        int calcTimeout = 10000000;

                        while(!TNE_link_hasFinished && calcTimeElapsed < calcTimeout){
                            if(calcLogTxtFile.exists()){
                                String calcLogTxtFileContent = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                                // diffTxt compares the whole log with the part already shown; only
                                // when something new appears is the shown text advanced to the
                                // full content.
                                myLogUpdate = TrainNoiseExpert.diffTxt(calcLogTxtFileContent, myLogsSoFar);
                                if (!myLogUpdate.equals("")){
                                    myLogsSoFar = calcLogTxtFileContent;
                                    myLogUpdate = myLogUpdate.replaceAll("\n", "");
                                    myLogUpdate = myLogUpdate.replaceAll("\r", "");
                                    // New text is split on tags of the form <Log> with four
                                    // digits, for example "<Log0001>Meshing<Log0002>Solving" gives
                                    // "", "Meshing" and "Solving"; the empty first piece is
                                    // skipped below.
                                    String[] myLogUpdateArray = myLogUpdate.split("\\<Log\\d{4}\\>");
                                    // The loop variable is effectively final, which lets each
                                    // runLater lambda capture its own piece of log text.
                                    for(String $myLogUpdate : myLogUpdateArray){
                                        if(!$myLogUpdate.equals("")){          
                                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog($myLogUpdate, true, 3));
                                        }
                                    }
                                }
                            }
                            
                            // One dot per pass shows the calculation is still being polled,
                            // roughly every five seconds.
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(".", false));
                            String myProgress = TrainNoiseExpert.readTxtFile(linkTxtFile, 0);

                            // ERROR is tested before ABORTED and Complete, so a status containing
                            // several of these words is treated as an error.
                            if(myProgress.contains("ERROR")){
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("ERROR, calculation aborted", true, 2));
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The boundary element calculation encountered a problem whilst computing the solution.  Please check your input parameters and try again.", "Boundary element calculation error");
                                String[] logStrings = new String[4];
                                logStrings[0] = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
                                logStrings[1] = TrainNoiseExpert.readTxtFile(runTxtFile);
                                logStrings[2] = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                                logStrings[3] = TrainNoiseExpert.readTxtFile(linkTxtFile);
                                TrainNoiseExpert.createLogFile(BEcalcFolder, logStrings);                        
                                cancel();
                                return "Calculation error";
                            }
                            else if(myProgress.contains("ABORTED")){
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation aborted", true, 2));
                                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The boundary element calculation was aborted by the user.", "Boundary element calculation aborted");
                                String[] logStrings = new String[4];
                                logStrings[0] = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
                                logStrings[1] = TrainNoiseExpert.readTxtFile(runTxtFile);
                                logStrings[2] = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                                logStrings[3] = TrainNoiseExpert.readTxtFile(linkTxtFile);
                                TrainNoiseExpert.createLogFile(BEcalcFolder, logStrings);                                
                                cancel();
                                return "Calculation aborted";
                            }
                            else if(myProgress.contains("Complete")){
                                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Completed ("+ TNE_Calcs.timeDiff(calcStart, new Date()) + ")", true, 2));
                                TNE_link_hasFinished = true;
                                // After completion the loop waits these 5 seconds plus the usual 5
                                // below before it exits, giving the link app time to close.
                                try{FXMLDocumentController.TNEprint("Waiting 5 seconds for link app to close...");Thread.sleep(5000);} catch(InterruptedException e){}
                            } 
                            try{Thread.sleep(5000);} catch(InterruptedException e){}
                            calcTimeElapsed++;
                        }

                        // On calculation timeout, destroy() is repeated once per second until the
                        // process is no longer alive.
                        if(!TNE_link_hasFinished){
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation timed out", true, 2));
                            String[] logStrings = new String[4];
                            logStrings[0] = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
                            logStrings[1] = TrainNoiseExpert.readTxtFile(runTxtFile);
                            logStrings[2] = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                            logStrings[3] = TrainNoiseExpert.readTxtFile(linkTxtFile);
                            TrainNoiseExpert.createLogFile(BEcalcFolder, logStrings);                        
                            
                            // Kill linkApp if still active
                            if (TrainNoiseExpert.TNEcalc_process != null && TrainNoiseExpert.TNEcalc_process.isAlive()){while(TrainNoiseExpert.TNEcalc_process.isAlive()){TrainNoiseExpert.TNEcalc_process.destroy();try{Thread.sleep(1000);} catch(InterruptedException e){}}}
                            cancel();
                            return "Calculation timed out";
                        }
                        else {
                            // On success the same four log strings are saved into the calculation
                            // folder before returning, which leads to the succeeded handler.
                            String[] logStrings = new String[4];
                            logStrings[0] = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
                            logStrings[1] = TrainNoiseExpert.readTxtFile(runTxtFile);
                            logStrings[2] = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                            logStrings[3] = TrainNoiseExpert.readTxtFile(linkTxtFile);
                            TrainNoiseExpert.createLogFile(BEcalcFolder, logStrings);                        
                            return "Hello";
                        }
                    }    
                } 
                catch (IOException e) {
                    e.printStackTrace();
                    // An IOException while clearing files or starting the process cancels the run,
                    // though the run file was already written outside this try.
                    cancel();
                    return "Hello";
                }
            }
            
            // Reached only when errorOccurred was set, either by the results folder check or by
            // input file creation.
            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" ERROR", false));
            cancel();
            return "Hello";
        }        
        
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
        @Override
        protected void running() {
            super.running();
            updateMessage("Running!");
        }        
    } 
}
