package TNE;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

public class TNE_Calc_External {

    static File externalResultsFolder;
    static Boolean errorOccurred;
    static String lastAttemptedResults;
    static String runDescription;
    static Date calcStart;

    // Background task that runs the external noise calculation: it prepares input files,
    // launches the link app, monitors its progress and log, and reports the outcome.
    public static class run_externalNoise extends Task<String> {

        extResultsParams extParams;

        run_externalNoise() {
            this(new extResultsParams("ext"));
        }

        run_externalNoise(extResultsParams extParams) {
            this.extParams = extParams;

            TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().bind(this.runningProperty());
            TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().bind(this.progressProperty());
            TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().bind(this.messageProperty());
            TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(false);

            this.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation complete", true, 2));
                    switch (extParams.resType){
                        case "ext":
                            TrainNoiseExpert.currentResults = lastAttemptedResults;
                            Platform.runLater(() -> {
                                TNE_Graph.plotResults(TrainNoiseExpert.currentResults,false);
                            });
                            break;
                    }
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);

                    switch (extParams.resType){
                        case "fit":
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

            this.setOnCancelled(new EventHandler<WorkerStateEvent>() {
                @Override public void handle(WorkerStateEvent event) {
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
                    FXMLDocumentController.TNEalertClass.error();
                }
            });
            this.setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override public void handle(WorkerStateEvent event) {
                    TrainNoiseExpert.linkApp_ext.kill();
                    FXMLDocumentController.TNEprint("Calculation failed","red");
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

            if (extParams.resType.equals("ext")){
                runDescription = TNE_CalculationNotes.showDialog(null,true);
                if (runDescription.equals("ABORT")){
                    TrainNoiseExpert.TNEcontroller.TNE_progress.progressProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.TNE_progress.setProgress(0);
                    TrainNoiseExpert.TNEcontroller.TNE_calcAbort_btn.setDisable(true);
                    TrainNoiseExpert.TNEcontroller.TNE_thinking.visibleProperty().unbind();
                    TrainNoiseExpert.TNEcontroller.hintPane_txtlabel.textProperty().unbind();
                }
            } else if (extParams.resType.equals("fit")){
                runDescription = "Fit group calculation";
            }
        }

        @Override
        protected String call() throws Exception {
            errorOccurred = false;
            TrainNoiseExpert.TNEerr_current = null;
            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Setting up calculation...", true, 2));

            String myLogUpdate = "", myLogsSoFar = "";
            File linkTxtFile, calcLogTxtFile, linkApp, runTxtFile;
            String[] execString;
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
                linkApp = new File("/Users/devuser/Documents/OneDrive - Northfield Institute/Dev/RailNoise_SVN/dev/TNE_externalnoise/TNEext_linkApp_Mac/for_testing/TNEext_linkApp_Mac.app");
                execString = new String[]{"open", linkApp.getPath()};
            } else {
                linkTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_linkFile.txt");
                calcLogTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_calcLogFile.txt");
                runTxtFile = new File(System.getProperty("user.home") + "/Train Noise Expert/TNE_extFile.txt");
                linkApp = new File("/Users/devuser/Documents/OneDrive - Northfield Institute/Dev/RailNoise_SVN/dev/MatlabCompiler_test/TNE_link_compileProject_mac/for_testing/TNE_link_mac.app");
                execString = new String[]{linkApp.getPath()};
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            File extFolder;
            if (!extParams.resType.equals("line")){

                FXMLDocumentController.TNEprint("Creating new results folder");
                Date now = new Date();
                String resultsFolderName = dateFormat.format(now);
                lastAttemptedResults = resultsFolderName;

                externalResultsFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + resultsFolderName);
                Files.createDirectories(externalResultsFolder.toPath());

                extFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + resultsFolderName + "/ExtNoise");
                Files.createDirectories(extFolder.toPath());

                FXMLDocumentController.TNEprint("Copying model file to results folder...");
                TrainNoiseExpert.TNEcontroller.backupProject(externalResultsFolder);

                FXMLDocumentController.TNEprint("Creating the description file...");
                TNE_CalculationNotes.createFile(externalResultsFolder,runDescription);
            } else {
                externalResultsFolder = extParams.resultFolder;
                extFolder = extParams.resultFolder;
            }

            TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation started");
            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Preparing input files...", true, 2));

            FXMLDocumentController.TNEprint("Preparing input files...");
            ArrayList<File> myCalcs;

            myCalcs = createExternalNoiseInputFiles(extFolder,extParams);

            FXMLDocumentController.TNEprint("... input file preparation complete.");
            if (!errorOccurred){
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" done",false));
                calcStart = new Date();

                updateProgress(0.5, myCalcs.size() + 1);

                //print run parameters for Matlab link
                runTxtFile.delete();
                runTxtFile.createNewFile();
                PrintWriter fw = new PrintWriter(runTxtFile.getPath());

                for (File myCalc : myCalcs) {
                    fw.println(myCalc.toPath());
                }
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                fw.println(dateFormat.format(new Date()));
                fw.close();

                try{
                    FXMLDocumentController.TNEprint("Clearing previous results...");
                    boolean TNE_link_isRunning = false;
                    int launchTimeElapsed = 0, launchTimeout = 120;
                    while (linkTxtFile.exists()){
                        linkTxtFile.delete();
                    }
                    while (calcLogTxtFile.exists()){
                        calcLogTxtFile.delete();
                    }

                    FXMLDocumentController.TNEprint("Starting link app...");
                    Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Starting calculation executable (" + TrainNoiseExpert.MCR_version + ")...", true, 2));


                    ProcessBuilder myPB;
                    myPB = new ProcessBuilder(execString);
                    TrainNoiseExpert.TNEcalc_process = myPB.start();

                    TrainNoiseExpert.StreamGobbler errorGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getErrorStream(), "ERROR", this,externalResultsFolder);
                    TrainNoiseExpert.StreamGobbler outputGobbler = new TrainNoiseExpert.StreamGobbler(TrainNoiseExpert.TNEcalc_process.getInputStream(), "OUTPUT");
                    errorGobbler.start();
                    outputGobbler.start();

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
                    if (!TNE_link_isRunning){
                        Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog("Calculation launch timed out", true, 2));
                        TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation launch error");
                        TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Timeout for the launch of the Matlab executable (120s). " +
                                "Please try again, and if the problem persists, check your Matlab runtime installation.",
                                "External noise calculation error");
                        String[] logStrings = {
                                TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                TrainNoiseExpert.readTxtFile(runTxtFile)
                        };
                        TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);

                        cancel();

                        return "Calculation launch timed out";
                    } else {
                        boolean TNE_link_hasFinished = false;
                        int calcTimeElapsed = 0, calcTimeout = 3600;
                        while (!TNE_link_hasFinished && calcTimeElapsed < calcTimeout) {
                            String myProgress, calcLogTxtFileContent;
                            if (calcLogTxtFile.exists()) {
                                calcLogTxtFileContent = TrainNoiseExpert.readTxtFile(calcLogTxtFile);
                                myLogUpdate = TrainNoiseExpert.diffTxt(calcLogTxtFileContent, myLogsSoFar);
                                if (!myLogUpdate.equals("")) {
                                    myLogsSoFar = calcLogTxtFileContent;
                                    myLogUpdate = myLogUpdate.replaceAll("\n", "");
                                    myLogUpdate = myLogUpdate.replaceAll("\r", "");
                                    String[] myLogUpdateArray = myLogUpdate.split("<Log\\d{4}>");
                                    for (String logEntry : myLogUpdateArray) {
                                        if (!logEntry.equals("")) {
                                            if (logEntry.contains("%")) {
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
                            Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(".", false));
                            myProgress = TrainNoiseExpert.readTxtFile(linkTxtFile,0);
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
                                TrainNoiseExpert.writeStatus(externalResultsFolder, "OK");
                                TNE_link_hasFinished = true;
                            }
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ignored) {
                            }
                            calcTimeElapsed++;
                        }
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
                            if (TrainNoiseExpert.TNEcalc_process != null && TrainNoiseExpert.TNEcalc_process.isAlive()){
                                while (TrainNoiseExpert.TNEcalc_process.isAlive()) {
                                    TrainNoiseExpert.TNEcalc_process.destroy();
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ignored2) {}
                                }
                            }
                            cancel();

                            return "Calculation timed out";
                        } else {
                            String[] logStrings = {
                                    TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn,
                                    TrainNoiseExpert.readTxtFile(runTxtFile),
                                    TrainNoiseExpert.readTxtFile(calcLogTxtFile),
                                    TrainNoiseExpert.readTxtFile(linkTxtFile)
                            };
                            TrainNoiseExpert.createLogFile(externalResultsFolder, logStrings);

                            return "Hello";
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    TrainNoiseExpert.writeStatus(externalResultsFolder, "Calculation IOException error");

                    cancel();
                    return "Hello";
                }
            } else {
                Platform.runLater(() -> TrainNoiseExpert.TNEcontroller.TNElog(" ERROR",false));
                TrainNoiseExpert.writeStatus(externalResultsFolder, "Input file error");
                cancel();
            }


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
