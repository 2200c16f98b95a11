package TNE;

import static TNE.FXMLDocumentController.*;
import static TNE.TrainNoiseExpert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

/**
 * Creates the per-situation input files for the auralisation calculation and runs it through an
 * external linking app. It watches the status text files that app writes, not its exit code.
 */
public class TNE_Calc_Auralisation {
    // Shared state for the auralisation calculation.
    static File externalResultsFolder;
    /**
     * Boxed, so it is null until call() resets it. createAuralisationInputFiles sets it to true on
     * failure, and call() reads it afterwards to decide whether to go on.
     */
    static Boolean errorOccurred;
    static java.util.Date calcStart;

    
    // Function that creates the input files for the auralisation calculations.  It takes the
    // results folder for the external noise calculations as the only input.
    public static ArrayList<File> createAuralisationInputFiles(File extFolder){
        // Create an array list to return.
        ArrayList<File> sitFolders = new ArrayList<File>();

        // Print to the console.
        FXMLDocumentController.TNEprint("Creating auralisation input files...");
        
        // Get a list of the external noise calculations.
        // Find the separate situation sub-directories.
        for (File indSitFolder : extFolder.listFiles()){
            if (indSitFolder.isDirectory()){
                // Only sub-directories named with four digits and an underscore count as
                // situations, e.g. "0001_anything". Loose files and other folders are skipped.
                // extFolder must be an existing directory for listFiles to return a list.
                if (indSitFolder.getName().matches("\\d{4}_.*")){
                    // Add the folder to the list to be returned.
                    sitFolders.add(indSitFolder);
                }
            }
        }

        
        // Declare local variables.
        PrintWriter fw = null;
        Connection con = null;
        Statement stmta = null;
        ResultSet rsa = null;
        
        
        // On any failure the folders found so far are still returned. Callers must check
        // errorOccurred rather than the list.
        try{
            // Initialise connection objects to the database.
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url,"","");
            // A scrollable result set is required for first() below.
            stmta = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            
            // Load the database settings.
            rsa = stmta.executeQuery("SELECT * FROM CALCSETTINGS ORDER BY ID ASC");
            // Only the lowest-ID settings row is used. On an empty table first() returns false,
            // the getString call then throws SQLException, and that is reported like any other
            // setup error.
            rsa.first();
            
            String AURNORMAUTO = rsa.getString("AURNORMMODE");
            double AURNORMVAL = rsa.getDouble("AURNORMVAL");
            boolean AURSOURCEWAVS = rsa.getBoolean("AURSOURCEWAVS");
            
            
            // Loop through each source sub-directory and set up the files for the auralisation calculations.
            for (File indSitFolder : sitFolders){
                // Check to see if an aur results folder exists already, and delete it if so.
                File aurResultsFolder = new File(indSitFolder, "Auralisation");
                // deleteRecursive throws on a missing path, so the existence check must stay in
                // front of it.
                if (aurResultsFolder.exists()){
                    // The folder exists.  Remove its contents and delete it.
                    deleteRecursive(aurResultsFolder);
                }
                
                
                // Create input file for current situation.
                File inFilesFolder = new File(indSitFolder, "InputFiles");
                File TNEaur_Properties = new File(inFilesFolder, "TNEext_Auralisation.txt");
                // InputFiles must already exist, or this throws IOException and the whole setup
                // fails. An existing file is truncated by the PrintWriter.
                TNEaur_Properties.createNewFile();
                fw = new PrintWriter(TNEaur_Properties.getPath());
                // The file holds two lines. The first is the normalisation value, where "AUTO" in
                // any letter case writes 0 and otherwise the stored number is written, e.g. 3.5.
                // The second is 1 or 0 for saving the source wavs.
                if (AURNORMAUTO.toUpperCase().equals("AUTO")){
                    fw.println(0);
                }
                else{
                    fw.println(AURNORMVAL);
                }
                
                // Print whether or not to save the source wavs.
                if (AURSOURCEWAVS){
                    fw.println(1);
                }
                else{
                    fw.println(0);
                }
                
                fw.close();                
            }
            
            
        }
        catch(IOException | SQLException err){
            FXMLDocumentController.TNEprint(err.getMessage());
            if (fw != null){
                fw.close();
            }
            
            errorOccurred = true;
            TNEerr_current = new TNEerr("The auralisation calculation encountered a problem while generating the "
                    + "input files.  Please check your input parameters and try again.", 
                    "Auralisation calculation error");
        }
        finally{
            // Each close is wrapped on its own because any of these may still be null if the
            // connection failed. The resulting exception is swallowed so the later closes still
            // run.
            try { rsa.close(); } catch (Exception e) { }
            try { stmta.close(); } catch (Exception e) { }
            try { con.close(); } catch (Exception e) { }
        }

        
        // Return the situation folders list.
        return(sitFolders);
    }
    
    /**
     * Background task for one auralisation run. The constructor binds and enables controls
     * directly, so build it on the JavaFX application thread.
     */
    public static class run_auralisation extends Task<String> {
        run_auralisation() {
            TNEcontroller.TNE_thinking.visibleProperty().bind(runningProperty());
            TNEcontroller.TNE_progress.progressProperty().bind(progressProperty());
            TNEcontroller.hintPane_txtlabel.textProperty().bind(messageProperty());
            TNEcontroller.TNE_calcAbort_btn.setDisable(false);

            setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    // Queued behind this handler, so the log line and the plot run after it
                    // returns.
                    Platform.runLater(() -> {
                        TNEcontroller.TNElog("Calculation complete", true, 2);
                    });

                    TNEalertClass.dialog("The auralisation calculation has completed successfully! Listen to and save your auralisation files from the Results tab.", "Auralisation calculation complete");

                    Platform.runLater(() -> {
                        TNE_Graph.plotResults(currentResults, false);
                    });

                    // The progress bar was bound in the constructor, and setting a bound property
                    // throws. It must be unbound before the reset to 0.
                    TNEcontroller.TNE_progress.progressProperty().unbind();
                    TNEcontroller.TNE_progress.setProgress(0);
                    TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });

            // call() cancels on every handled problem: missing results, launch timeout, ERROR or
            // ABORTED status, calculation timeout and I/O errors. So this handler covers all of
            // them.
            setOnCancelled(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    // If there has been an error with the linking application, stop the process.
                    linkApp_aur.kill();

                    // Print error to the screen.
                    FXMLDocumentController.TNEprint("Calculation error", "red");

                    // Unbind progress bar.
                    TNEcontroller.TNE_progress.progressProperty().unbind();
                    TNEcontroller.TNE_progress.setProgress(0);
                    TNEcontroller.TNE_calcAbort_btn.setDisable(true);

                    // Generate error dialog.
                    TNEalertClass.error();
                }
            });

            // Reached only when call() throws, e.g. a log segment with a "%" that is not a plain
            // number, or the run file cannot be created.
            setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent t) {
                    // If there has been an error with the linking application, stop the process.
                    linkApp_aur.kill();

                    // Print error to the screen.
                    FXMLDocumentController.TNEprint("Calculation failed", "red");
                    FXMLDocumentController.TNEprint(getException().getMessage());
                    Platform.runLater(() -> {
                        TNEcontroller.TNElog("Calculation failed", true, 2);
                    });

                    // Unbind progress bar.
                    TNEcontroller.TNE_progress.progressProperty().unbind();
                    TNEcontroller.TNE_progress.setProgress(0);
                    TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                }
            });
        }

        /**
         * Runs off the UI thread. All control updates go through Platform.runLater or the Task
         * update methods.
         */
        @Override
        protected String call() throws Exception {
            // At the start of the calculations, reset the error flag.
            errorOccurred = false;
            File extFolder = null;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            java.util.Date date = new java.util.Date();
            
            // Check that there are results available.
            if (currentResults == null){
                // Give error message saying that the external results must be loaded first.
                TNEerr_current = new TNEerr("Please load external noise results first.", "External noise results not found");
                
                // Set error flag to true.
                errorOccurred = true;
            }
            else{
                // Check that the selected results folder exists.
                externalResultsFolder = new File(TNE_projectPath + "/Results/" + currentResults);
                if (externalResultsFolder.exists()){
                    // Check that there are external results available within it.
                    extFolder = new File(externalResultsFolder, "ExtNoise");
                    if (!extFolder.exists()){
                        // Give error message saying that the external results must be loaded first.
                        TNEerr_current = new TNEerr("Please load external noise results first.", "External noise results not found");
                        
                        // Set error flag to true.
                        errorOccurred = true;
                    }
                }
                else{
                    // Give error message saying that the external results must be loaded first.
                    TNEerr_current = new TNEerr("Please load external noise results first.", "External noise results not found");
                    
                    // Set error flag to true.
                    errorOccurred = true;
                }
            }
            
            
            // If an error has occurred, print ERROR to console and stop the process.
            if (errorOccurred){
                Platform.runLater(() -> {
                    TNEcontroller.TNElog(" ERROR", false);
                });
                // cancel() only marks the task. The method keeps running, so every later step is
                // guarded by errorOccurred.
                cancel();
            }
            else{
                Platform.runLater(() -> {
                    TNEcontroller.TNElog("Setting up calculation...", true, 2);
                });
            }
            
            
            // Get OS-dependent global vars for linking app and install folder.
            String myLogsSoFar = "";
            File linkTxtFile;
            File calcLogTxtFile;
            File runTxtFile;
            String[] execString;
            
            // The OS string is matched against upper-case substrings; anything that is neither
            // Windows nor macOS takes the Linux paths.
            if (OS.contains("WIN")) {
                // Windows execString.
                linkTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_calcLogFile.txt");
                runTxtFile = new File(System.getenv("AppData") + "\\Example Institute\\Train Noise Expert\\TNE_aurFile.txt");
                File linkApp = linkApp_aur.getFile();
                execString = new String[] {linkApp.getPath()};
            } 
            else if (OS.contains("MAC")) {
                // macOS execString.
                linkTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Library/Application Support/Train Noise Expert/TNE_aurFile.txt");
                // Fixed path to the compiled linking app.
                File linkApp = linkApp_aur.getFile();
                // On macOS the started process is "open", not the link app. Progress is therefore
                // read only from the status files, the same as on the other platforms.
                execString = new String[] {"open", linkApp.getPath()};
            } 
            else {
                // Linux/default execString.
                linkTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_aurFile.txt");
                // Fixed path to the compiled linking app.
                File linkApp = linkApp_aur.getFile();
                execString = new String[] {linkApp.getPath()};
            }
            
            
            // Prepare input files.
            ArrayList<File> myCalcs = new ArrayList<File>();
            if (!errorOccurred){
                Platform.runLater(() -> {
                    TNEcontroller.TNElog("Preparing input files...", true, 2);
                });

                TNEprint("Preparing input files...");
                myCalcs = createAuralisationInputFiles(extFolder);
                TNEprint("... input file preparation complete.");
            }
            
            
            // If things have gone OK.
            if (!errorOccurred){
                Platform.runLater(() -> {
                    TNEcontroller.TNElog(" done", false);
                });
                
                // Get the time for the calculation start.
                calcStart = new java.util.Date();
                
                // Update the progress bar to show it has started.
                updateProgress(0.5, myCalcs.size() + 1);
                
                // Create updated run file from calc objects.
                runTxtFile.delete();
                runTxtFile.createNewFile();

                // Print each input folder to the file.
                PrintWriter fw = new PrintWriter(runTxtFile.getPath());
                // Run file layout: one situation folder path per line, then a final line with the
                // time as dd/MM/yyyy HH:mm:ss. It is also copied into every log file.
                for (File myCalc : myCalcs){
                    fw.println(myCalc.toPath());
                }
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                fw.println(dateFormat.format(new java.util.Date()));
                fw.close();
                
                
                // Open the calculator process.
                try{
                    FXMLDocumentController.TNEprint("Clearing previous results...");
                    
                    // Delete linkFile if it is there already.
                    boolean TNE_link_isRunning = false;
                    int launchTimeElapsed = 0;
                    // 120 polls one second apart, which matches the 120 s stated in the timeout
                    // message.
                    int launchTimeout = 120;
                    // Stale status files must be gone before launch, because their appearance and
                    // content are what signal the new run's state.
                    while (linkTxtFile.exists()){
                        linkTxtFile.delete();
                    }

                    // Delete calcLogFile if it is there already.
                    while (calcLogTxtFile.exists()){
                        calcLogTxtFile.delete();
                    }

                    // Open linking application for the process.
                    FXMLDocumentController.TNEprint("Starting link app...");

                    Platform.runLater(() -> {
                        TNEcontroller.TNElog("Starting calculation executable (" + MCR_version + ")...", true, 2);
                    });

                    ProcessBuilder myPB = new ProcessBuilder(execString);
                    TNEcalc_process = myPB.start();

                    // Create gobblers to deal with the error and output streams.
                    StreamGobbler errorGobbler = new StreamGobbler(TNEcalc_process.getErrorStream(), "ERROR", this, externalResultsFolder);
                    // Both streams are drained on their own threads so the child process cannot
                    // stall on a full output pipe.
                    StreamGobbler outputGobbler = new StreamGobbler(TNEcalc_process.getInputStream(), "OUTPUT");
                    errorGobbler.start();
                    outputGobbler.start();


                    // Sit and wait until the matlab process starts.
                    while (!TNE_link_isRunning && launchTimeElapsed < launchTimeout){
                        // Look for the txt file that is opened once the Matlab calculation process is running.
                        if (linkTxtFile.exists()){
                            TNE_link_isRunning = true;
                            FXMLDocumentController.TNEprint(readTxtFile(linkTxtFile, 0));
                        }

                        // Delay for 1 second before looking again for the file.
                        try {Thread.sleep(1000);} catch (InterruptedException iex) {}
                        launchTimeElapsed++;
                    }


                    // Check whether the matlab process has timed out.
                    if (!TNE_link_isRunning){
                        // Print timeout message to console.
                        Platform.runLater(() -> {
                            TNEcontroller.TNElog("Calculation launch timed out", true, 2);
                        });
                        
                        // Print timeout message to error msg.
                        TNEerr_current = new TNEerr("Timeout for the launch of the Matlab executable (120s). Please "
                                + "try again, and if the problem persists, check your Matlab runtime installation.", 
                                "Auralisation calculation error");

                        // Create error text file.
                        String[] logStrings = {TNEcontroller.active_TNE_License.lic_sn, readTxtFile(runTxtFile)};
                        createLogFile(externalResultsFolder, logStrings);

                        cancel();
                        return("Calculation launch timed out");
                    }


                    // Otherwise, the process launched ok. Sit and wait until the matlab process finishes.
                    boolean TNE_link_hasFinished = false;
                    int calcTimeElapsed = 0;
                    // Each poll sleeps 5 s, so 3600 polls allow at least 3600 × 5 s = 18000 s,
                    // i.e. 5 hours, before timing out.
                    int calcTimeout = 3600;
                    while (!TNE_link_hasFinished && calcTimeElapsed < calcTimeout){

                        // Check if MCR has opened log file.
                        if (calcLogTxtFile.exists()){
                            // Read the contents of the file and check if it has been updated.
                            String calcLogTxtFileContent = readTxtFile(calcLogTxtFile);
                            // myLogsSoFar is advanced to the full file content only when something
                            // new was found, so each message is printed once.
                            String myLogUpdate = diffTxt(calcLogTxtFileContent, myLogsSoFar);
                            if (!myLogUpdate.equals("")){
                                // MyLog has been updated to reflect the new content in the calc log.
                                myLogsSoFar = calcLogTxtFileContent;

                                // Remove any extra returns and split out into separate messages along Log string.
                                myLogUpdate = myLogUpdate.replaceAll("\n", "");
                                myLogUpdate = myLogUpdate.replaceAll("\r", "");
                                // Line breaks are removed first so a message split across lines
                                // stays whole. Then the text is split on tags like "<Log0001>".
                                // For example, "<Log0001>Running auralisation
                                // calculation<Log0002>45%" gives "", "Running auralisation
                                // calculation" and "45%". The empty leading piece is skipped
                                // below.
                                String[] myLogUpdateArray = myLogUpdate.split("\\<Log\\d{4}\\>");

                                // For each of the lines in the array, print, and update progress bar if necessary.
                                for(String logUpdateLine : myLogUpdateArray){
                                    if (!logUpdateLine.equals("")){
                                        // A segment with a "%" must be only a number and the sign,
                                        // e.g. "45%" becomes 45 of 100. Any other text makes
                                        // parseDouble throw, and the task fails.
                                        if (logUpdateLine.contains("%")){
                                            // Update the percentage progress both on the progress bar and as a number.
                                            updateProgress(Double.parseDouble(logUpdateLine.replace("%", "")), 100);
                                        }
                                        else{
                                            // This start message is logged with the same 2 used
                                            // for the task's own step messages; all other
                                            // calculation messages use 3.
                                            if (logUpdateLine.contains("Running auralisation calculation")){
                                                Platform.runLater(() -> {
                                                    TNEcontroller.TNElog(logUpdateLine, true, 2);
                                                });
                                            }
                                            else{
                                                // If it isn't a % but something else, print the message.
                                                Platform.runLater(() -> {
                                                    TNEcontroller.TNElog(logUpdateLine, true, 3);
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Visually update the users that the calculation is running.
                        Platform.runLater(() -> {
                            TNEcontroller.TNElog(".", false);
                        });

                        // Read contents of the linking app status txt file.
                        String myProgress = readTxtFile(linkTxtFile, 0);

                        // Parse the string to look for a possible hit for an "ERROR".
                        if (myProgress.contains("ERROR")){
                            // Print error file contents to command window.
                            Platform.runLater(() -> {
                                TNEcontroller.TNElog("ERROR, calculation aborted", true, 2);
                            });
                            
                            // Set error message for user.
                            TNEerr_current = new TNEerr("The auralisation calculation encountered a problem whilst computing the"
                                    + " solution.  Please check your input parameters and try again.", 
                                    "Auralisation calculation error");

                            // Create log file.
                            String[] logStrings = {TNEcontroller.active_TNE_License.lic_sn, readTxtFile(runTxtFile), readTxtFile(calcLogTxtFile), readTxtFile(linkTxtFile)};
                            // The log is written before cancel() so it captures the run, calc log
                            // and status files as they were at the error.
                            createLogFile(externalResultsFolder, logStrings);

                            // Stop the current loop and exit.
                            cancel();
                            return("Calculation error");
                        }
                        else if (myProgress.contains("ABORTED")){
                            // Print that the calculation has been aborted by the user to command window.
                            Platform.runLater(() -> {
                                TNEcontroller.TNElog("Calculation aborted", true, 2);
                            });
                            
                            // Set error message for user.
                            TNEerr_current = new TNEerr("The auralisation calculation was aborted by the user.",
                                    "Auralisation calculation aborted");

                            // Create log file.
                            String[] logStrings = {TNEcontroller.active_TNE_License.lic_sn, readTxtFile(runTxtFile), readTxtFile(calcLogTxtFile), readTxtFile(linkTxtFile)};
                            createLogFile(externalResultsFolder, logStrings);

                            // Stop the current loop and exit.
                            cancel();
                            return("Calculation aborted");
                        }
                        else if (myProgress.contains("Complete")){
                            // Parse the progress txt file to find the status = "Complete".
                            Platform.runLater(() -> {
                                TNEcontroller.TNElog("Completed (" + TNE_Calcs.timeDiff(calcStart, new java.util.Date()) + ")", true, 2);
                            });

                            // Set the local variable so that the loop will exit.
                            TNE_link_hasFinished = true;
                        }

                        // Once the current check is complete, loop again after a short pause.
                        try {Thread.sleep(5000);} catch (InterruptedException iex) {}
                        calcTimeElapsed++;
                    }


                    // Out with loop.  Check whether the matlab operation was a success.
                    if (TNE_link_hasFinished){
                        // Create log file.
                        String[] logStrings = {TNEcontroller.active_TNE_License.lic_sn, readTxtFile(runTxtFile), readTxtFile(calcLogTxtFile), readTxtFile(linkTxtFile)};
                        createLogFile(externalResultsFolder, logStrings);
                        
                        // Returning without cancel() is the only path that ends in the succeeded
                        // state and plots the results.
                        return("Hello");
                    }
                    else{
                        // Print timeout message to console.
                        Platform.runLater(() -> {
                            TNEcontroller.TNElog("Calculation timed out", true, 2);
                        });
                        
                        // Create log file.
                        String[] logStrings = {TNEcontroller.active_TNE_License.lic_sn, readTxtFile(runTxtFile), readTxtFile(calcLogTxtFile), readTxtFile(linkTxtFile)};
                        createLogFile(externalResultsFolder, logStrings);

                        // Kill the calculator process.
                        if (TNEcalc_process != null && TNEcalc_process.isAlive()){
                            // destroy() is repeated once a second until the process is gone.
                            while (TNEcalc_process.isAlive()){
                                TNEcalc_process.destroy();

                                // Delay for 1s after each termination, and check if it is still alive. 
                                try {Thread.sleep(1000);} catch (InterruptedException iex) {}
                            }
                        }

                        cancel();
                        return("Calculation timed out");
                    }
                }
                catch (IOException e){
                    e.printStackTrace();

                    cancel();
                    return("Hello");
                }
            }
            else{
                // Return as cancelled.
                Platform.runLater(() -> {
                    TNEcontroller.TNElog(" ERROR", false);
                });
                cancel();
                return("Hello");
            }
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            // The message feeds the hint label bound in the constructor.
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
    
    // Function that deletes a file or directory (recursively).
    public static boolean deleteRecursive(File path) throws FileNotFoundException
    {
        // Check whether the path exists.
        if (!path.exists()){
            // A missing path is an error rather than a silent success. Callers check existence
            // first.
            throw new FileNotFoundException(path.getAbsolutePath());
        }
        
        // Initialise the return variable.
        boolean ret = true;
        
        // Check if the path is a directory, and if so, delete recursively.
        if (path.isDirectory()){
            for (File f : path.listFiles()){
                // The && short-circuits, so once one entry fails to delete, its later siblings are
                // not tried and the directory itself is kept.
                ret = ret && deleteRecursive(f);
            }
        }
        
        // Delete the path and return the outcome.
        return ret && path.delete();
    }
}
