/*
 * Backs the JavaFX window that lists past calculation runs found under the project's Results
 * folder and lets the user load, plot or delete them. refreshResultsList scans folders whose names
 * are timestamps, reads each one's status and description files and checks for expected output
 * files, then fills resultsList newest first. reviewResults_openevent builds the table columns,
 * wires a row factory for double-click loading and a per-row context menu, and binds the table to
 * that same list. loadResult turns the selected row's status into a choice of whether to open the
 * run's model, plot its results and close the window. The delete actions remove result folders
 * recursively and then rescan. Paths come from the shared static TrainNoiseExpert.TNE_projectPath,
 * and loading writes TrainNoiseExpert.currentResults.
 */
package TNE;

import static TNE.FXMLDocumentController.TNEalertClass;
import static TNE.FXMLDocumentController.TNEprint;
import static TNE.FXMLDocumentController.TNEproject_isNew;
import static TNE.TrainNoiseExpert.TNEcontroller;

import java.awt.Desktop;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;
import javafx.util.Callback;

/**
 * Controller for the results review window; each table row is a ResultEntry built from one result
 * folder.
 */
public class ReviewResultsWindowController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registers the bundled font file with JavaFX at load time; the path is resolved relative
        // to this class's package, and a missing file makes getResource return null and initialize
        // fail.
        Font.loadFont(this.getClass().getResource("lib/fonts/fa-solid-900.ttf").toExternalForm(), 12);
    }

    /**
     * When ticked, loading a result also opens the model files stored inside the result folder,
     * not just its plots.
     */
    @FXML private CheckBox TNE_resultsReview_loadCheck;
    /**
     * Shows resultsList; its rows and context menus are created in reviewResults_openevent.
     */
    @FXML private TableView<ResultEntry> TNE_reviewResultsTable;
    
    /**
     * Only folders named with eight digits, an underscore and six digits count as results, which
     * also guarantees that formattedDateFromResultsName can parse every character it reads.
     */
    private boolean isProperResultName(String str) {
        return str.matches("\\d{8}_\\d{6}");
    }
    
    /**
     * ExtNoise is tested first, so a folder holding both ExtNoise and Rolling subfolders is
     * reported as External noise; a folder with neither is Other and gets no file checks during
     * refresh.
     */
    private String getResultType(File resFile) {
        if (new File(resFile, "ExtNoise").exists()) {
            return "External noise";
        }
        if (new File(resFile, "Rolling").exists()) {
            return "Rolling noise";
        }
        return "Other";
    }
    
    /**
     * Returns an empty string both when description.txt is absent and when reading it yields null,
     * so callers can show the value without a null check.
     */
    public static String getResultDescription(File resFile) {
        String myDescription = "";
        File desFile = new File(resFile, "description.txt");
        if (desFile.exists()) {
            myDescription = TrainNoiseExpert.readTxtFile(desFile, 1);
            if (myDescription == null) {
                myDescription = "";
            }
        }
        return myDescription;
    }
    
    /**
     * Reads fixed positions of a name already checked by isProperResultName: characters 0-3 year,
     * 4-5 month, 6-7 day, index 8 is the underscore and is skipped, 9-10 hour, 11-12 minute, 13-14
     * second.
     */
    public String formattedDateFromResultsName(String resultsName) {
        int myYear = Integer.valueOf(resultsName.substring(0,4));
        // Calendar months are zero-based, so month digits 01 become 0.
        int myMonth = Integer.valueOf(resultsName.substring(4,6)) - 1;
        int myDay = Integer.valueOf(resultsName.substring(6,8));
        int myHour = Integer.valueOf(resultsName.substring(9,11));
        int myMin = Integer.valueOf(resultsName.substring(11,13));
        int mySec = Integer.valueOf(resultsName.substring(13,15));
        // The calendar is lenient by default, so an out-of-range field such as month 13 rolls into
        // the next year instead of throwing.
        Calendar myCalendar = new GregorianCalendar();
        myCalendar.set(myYear, myMonth, myDay, myHour, myMin, mySec);
        // Seconds are parsed but dropped by this pattern, and the month is written out as a name
        // in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm");
        return sdf.format(myCalendar.getTime());
    }
    
    /**
     * Sets up the table each time the window is opened; it must run before the user can click
     * rows, because the row factory installed here is what makes double-click and the context menu
     * work.
     */
    public void reviewResults_openevent() {
        TableColumn resultNameCol = new TableColumn("Result");
        TableColumn dateCol = new TableColumn("Date");
        TableColumn resultTypeCol = new TableColumn("Type");
        TableColumn resultStatusCol = new TableColumn("Status");
        TableColumn resultDescriptionCol = new TableColumn("Description");

        // PropertyValueFactory finds each value by reflection from these names, so the matching
        // public getters on ResultEntry must keep these exact names or the column shows blank
        // cells.
        resultNameCol.setCellValueFactory(new PropertyValueFactory("ResultName"));
        dateCol.setCellValueFactory(new PropertyValueFactory("ResultDate"));
        resultTypeCol.setCellValueFactory(new PropertyValueFactory("ResultType"));
        resultStatusCol.setCellValueFactory(new PropertyValueFactory("ResultStatus"));
        resultDescriptionCol.setCellValueFactory(new PropertyValueFactory("ResultDescription"));
        
        resultNameCol.setMinWidth(150);
        resultNameCol.setSortable(false);
        resultStatusCol.setMinWidth(130);
        resultStatusCol.setSortable(false);
        resultDescriptionCol.setMinWidth(200);
        resultDescriptionCol.setSortable(false);
        dateCol.setMinWidth(140);
        dateCol.setSortable(false);
        resultTypeCol.setMinWidth(100);
        resultTypeCol.setSortable(false);

        // Clearing columns as well as items keeps a second opening of the window from stacking
        // duplicate columns.
        TNE_reviewResultsTable.getItems().clear();
        TNE_reviewResultsTable.getColumns().clear();
        TNE_reviewResultsTable.getColumns().addAll(resultTypeCol, dateCol, resultStatusCol, resultDescriptionCol);

        // Fills resultsList before it is handed to the table at the end of this method.
        refreshResultsList();

        // Rows are recycled by the table for different entries, so behaviour is attached per row
        // and the context menu is rebuilt whenever the row's item changes.
        TNE_reviewResultsTable.setRowFactory(
                new Callback<TableView<ResultEntry>, TableRow<ResultEntry>>() {
                    @Override
                    public TableRow<ResultEntry> call(TableView<ResultEntry> p) {
                        final TableRow<ResultEntry> row = new TableRow<>();
                        //load the result on double click on a non-empty row
                        row.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                // Double-click loads whatever is selected; the first click of the
                                // pair has already selected this row, so loadResult sees it.
                                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                                    loadResult();
                                }
                            }
                        });
                        //add context menu only if row is not empty
                        row.itemProperty().addListener(new ChangeListener<ResultEntry>() {
                            @Override
                            public void changed(ObservableValue observable, ResultEntry oldVal, ResultEntry newVal) {
                                // A new non-null item gets a fresh menu bound to that entry;
                                // myEntry is captured now so the actions act on the entry the row
                                // showed when the menu was built.
                                if (newVal != null) {
                                    final ContextMenu myContext = new ContextMenu();
                                    final ResultEntry myEntry = row.getItem();
                                    final MenuItem context_gotofolder = new MenuItem("Go to result folder", new FXMLDocumentController.menuIcon("\uf07c"));
                                    final MenuItem context_delete = new MenuItem("Delete", new FXMLDocumentController.menuIcon("\uf00d"));
                                    final MenuItem context_description = new MenuItem("View/change description", new FXMLDocumentController.menuIcon("\uf129"));
                                    myContext.getItems().addAll(context_gotofolder, context_description, context_delete);

                                    context_gotofolder.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent e) {
                                            myEntry.gotoFolder();
                                        }
                                    });
                                    context_delete.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent e) {
                                            myEntry.delete();
                                        }
                                    });
                                    context_description.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent e) {
                                            // Lets the user edit the description file, then
                                            // rescans so the Description column shows the new
                                            // text.
                                            TNE_CalculationNotes.setDescription(myEntry.getResultFolder());
                                            refreshResultsList();
                                        }
                                    });
                                    row.setContextMenu(myContext);
                                } else {
                                    // A row that becomes empty loses its menu so right-clicking
                                    // blank space offers no actions.
                                    row.setContextMenu(null);
                                }
                            }
                        });
                        return row;
                    }
                });

        TNE_reviewResultsTable.setItems(resultsList);
    }

    /**
     * Closes the review window through the stage held statically by TrainNoiseExpert.
     */
    public void closeWindow() {
        TrainNoiseExpert.resultsReview_stage.close();
    }

    /**
     * Statuses are checked in order: containing error, containing aborted (both case-insensitive),
     * containing the case-sensitive <Old> marker that refreshResultsList adds, then blank. The
     * first three never plot and keep the window open unless the user agrees to load the model.
     * For example, status Error: missing result files with the box ticked asks a question; YES
     * opens the model, skips plotting and closes the window, while NO loads nothing and leaves it
     * open.
     */
    public void loadResult() {
        ResultEntry selectedEntry = TNE_reviewResultsTable.getSelectionModel().getSelectedItem();
        Boolean cancelWindowClose = false;
        // With nothing selected, no flag is changed and the window simply closes.
        if (selectedEntry != null) {
            Boolean loadResultsModel = TNE_resultsReview_loadCheck.isSelected();
            Boolean plotResults = true;
            if (selectedEntry.getResultStatus().toLowerCase().contains("error")) {
                plotResults = false;
                cancelWindowClose = true;
                if (loadResultsModel) {
                    ButtonType result = TNEalertClass.confirm("The selected calculation generated an error; results will not be loaded.\nWould you like to load the model file anyway?",
                            "Warning", TrainNoiseExpert.resultsReview_stage, Alert.AlertType.WARNING);
                    loadResultsModel = result == ButtonType.YES;
                } else {
                    TNEalertClass.warning("The selected calculation generated an error; results will not be loaded.",
                            "Warning", TrainNoiseExpert.resultsReview_stage);
                }
            } else if (selectedEntry.getResultStatus().toLowerCase().contains("aborted")) {
                plotResults = false;
                cancelWindowClose = true;
                if (loadResultsModel) {
                    ButtonType result = TNEalertClass.confirm("The selected calculation was aborted by the user; results will not be loaded.\nWould you like to load the model file anyway?",
                            "Warning", TrainNoiseExpert.resultsReview_stage, Alert.AlertType.WARNING);
                    loadResultsModel = result == ButtonType.YES;
                } else {
                    TNEalertClass.warning("The selected calculation was aborted by the user; results will not be loaded.",
                            "Warning", TrainNoiseExpert.resultsReview_stage);
                }
            } else if (selectedEntry.getResultStatus().contains("<Old>")) {
                plotResults = false;
                cancelWindowClose = true;                
                if (loadResultsModel) {
                    ButtonType result = TNEalertClass.confirm("The selected calculation was from a previous version of Train Noise Expert; results will not be loaded.\nWould you like to load the model file anyway?",
                            "Warning", TrainNoiseExpert.resultsReview_stage, Alert.AlertType.WARNING);
                    loadResultsModel = result == ButtonType.YES;
                } else {
                    TNEalertClass.warning("The selected calculation was from a previous version of Train Noise Expert; results will not be loaded.",
                            "Warning", TrainNoiseExpert.resultsReview_stage);
                }
            } else if (FXMLDocumentController.isBlankOrNull(selectedEntry.getResultStatus())) {
                ButtonType result = TNEalertClass.confirm("No status was found for the selected calculation.  There may be problems when loading this data.\nContinue?",
                        "Warning", TrainNoiseExpert.resultsReview_stage, Alert.AlertType.WARNING);
                if (result != ButtonType.YES) {
                    loadResultsModel = false;
                    plotResults = false;
                    cancelWindowClose = true;
                }
            }
            // currentResults is set whenever anything will be loaded, because both openProject and
            // plotResults below read it.
            if (plotResults || loadResultsModel) {
                TrainNoiseExpert.currentResults = selectedEntry.getResultName();
            }
            if (loadResultsModel) {
                // Agreeing to load the model overrides the earlier decision to keep the window
                // open.
                cancelWindowClose = false;
                ButtonType saveConfirm;
                // Offers to save the current project first; only CANCEL stops the load and then
                // keeps the window open with no plot.
                saveConfirm = TNEcontroller.saveConfirmation();
                if (saveConfirm != ButtonType.CANCEL) {
                    // TNE_projectPath is saved and put back around openProject so that, whatever
                    // that call sets, the path afterwards is the original project's; every Results
                    // path in this class is built from it.
                    String TNE_projectPath_temp = TrainNoiseExpert.TNE_projectPath;
                    TNEcontroller.openProject(new File(new File(TrainNoiseExpert.TNE_projectPath, "Results"), TrainNoiseExpert.currentResults), false);
                    TrainNoiseExpert.TNE_projectPath = TNE_projectPath_temp;
                    TNEproject_isNew = true;
                } else {
                    plotResults = false;
                    cancelWindowClose = true;
                }
            }
            // Charts are reset before plotting so the selected run is not drawn over the previous
            // one.
            if (plotResults) {
                TNE_Graph.initialiseCharts();
                TNE_Graph.plotResults(TrainNoiseExpert.currentResults, false);
            }
        }
        if (!cancelWindowClose) {
            closeWindow();
        }
    }

    /**
     * Deletes every listed result folder; the list is not changed during the loop, since it is
     * only rescanned after it, which keeps the iteration valid.
     */
    @FXML
    public void deleteAll() {
        File resultFile;
        // The No results placeholder maps to a folder that does not exist, so listFiles returns
        // null and delete removes nothing.
        for (ResultEntry eachResult : resultsList) {
            resultFile = new File(new File(TrainNoiseExpert.TNE_projectPath, "Results"), eachResult.getResultName());
            try {
                deleteDir(resultFile);
            } catch (Exception e) {
                e.printStackTrace();
                TNEalertClass.error("Error deleting: " + resultFile + "\nPlease check that no files are in use.",
                        "Error deleting folder", TrainNoiseExpert.resultsReview_stage);
                // Stops at the first exception and leaves the remaining folders in place; the
                // rescan below still runs either way.
                break;
            }
        }
        refreshResultsList();
    }

    /**
     * Removes only runs whose status contains error or aborted, case-insensitive, matching the
     * tests in loadResult; entries marked <Old> or with a missing-files error are covered by the
     * error test only when their text contains it.
     */
    @FXML
    public void deleteAllWithErrors() {
        File resultFile;
        for (ResultEntry eachResult : resultsList) {
            if (eachResult.getResultStatus().toLowerCase().contains("error")
                    || eachResult.getResultStatus().toLowerCase().contains("aborted")) {
                resultFile = new File(new File(TrainNoiseExpert.TNE_projectPath, "Results"), eachResult.getResultName());
                try {
                    deleteDir(resultFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    TNEalertClass.error("Error deleting: " + resultFile + "\nPlease check that no files are in use.",
                            "Error deleting folder", TrainNoiseExpert.resultsReview_stage);
                    break;
                }
            }
        }
        refreshResultsList();
    }

    /**
     * Deletes the folder of the highlighted row and rescans only on success; with no selection it
     * just warns.
     */
    @FXML
    public void deleteSelected() {
        File resultFile;
        ResultEntry selectedEntry = TNE_reviewResultsTable.getSelectionModel().getSelectedItem();
        if (selectedEntry != null) {
            resultFile = new File(new File(TrainNoiseExpert.TNE_projectPath, "Results"), selectedEntry.getResultName());
            try {
                deleteDir(resultFile);
                refreshResultsList();
            } catch (Exception e) {
                e.printStackTrace();
                TNEalertClass.error("Error deleting: " + resultFile + "\nPlease check that no files are in use.",
                        "Error deleting folder", TrainNoiseExpert.resultsReview_stage);
            }
        } else {
            TNEalertClass.warning("Please select a result.", "No results selected", TrainNoiseExpert.resultsReview_stage);
        }
    }
    
    /**
     * resultsList is newest first, so the first entry with status exactly OK for each of the two
     * noise types is the latest one and is kept. Every other entry is deleted, including Other
     * types and statuses marked <Old>. For example, the list Rolling OK, External Error, External
     * OK, Rolling OK keeps the first and third and deletes the second and fourth.
     */
    @FXML
    public void deleteAllExceptLatest() {
        File resultFile;
        boolean latestRollingFound = false, latestExtNoiseFound = false;
        for (ResultEntry eachResult : resultsList) {
            if (!(eachResult.getResultStatus().equals("OK") && ((eachResult.getResultType().equals("External noise") && !latestExtNoiseFound) ||
                    (eachResult.getResultType().equals("Rolling noise") && !latestRollingFound)))) {
                resultFile = new File(new File(TrainNoiseExpert.TNE_projectPath, "Results"), eachResult.getResultName());
                try {
                    deleteDir(resultFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    TNEalertClass.error("Error deleting: " + resultFile + "\nPlease check that no files are in use.",
                            "Error deleting folder", TrainNoiseExpert.resultsReview_stage);
                    break;
                }
            } else {
                if (eachResult.getResultType().equals("External noise")) {
                    latestExtNoiseFound = true;
                } else if (eachResult.getResultType().equals("Rolling noise")) {
                    latestRollingFound = true;
                }                
            }
        }
        refreshResultsList();
    }

    /**
     * One table row; inner and non-static so delete can call refreshResultsList on the owning
     * controller, and public so the table's reflection can reach the getters.
     */
    public class ResultEntry {

        /**
         * Private so rows are created only by refreshResultsList.
         */
        private ResultEntry(String ResultName, String ResultDate, String ResultType, String ResultStatus, String ResultDescription) {
            this.ResultName = new SimpleStringProperty(ResultName);
            this.ResultDate = new SimpleStringProperty(ResultDate);
            this.ResultType = new SimpleStringProperty(ResultType);
            this.ResultStatus = new SimpleStringProperty(ResultStatus);
            this.ResultDescription = new SimpleStringProperty(ResultDescription);
        }

        public String getResultName() {
            return ResultName.get();
        }

        public void setResultName(String fName) {
            ResultName.set(fName);
        }

        public String getResultDate() {
            return ResultDate.get();
        }

        public void setResultDate(String fName) {
            ResultDate.set(fName);
        }

        public String getResultType() {
            return ResultType.get();
        }

        public void setResultType(String fName) {
            ResultType.set(fName);
        }

        public String getResultStatus() {
            return ResultStatus.get();
        }

        public void setResultStatus(String fName) {
            ResultStatus.set(fName);
        }

        public String getResultDescription() {
            return ResultDescription.get();
        }

        public void setResultDescription(String fName) {
            ResultDescription.set(fName);
        }

        /**
         * Removes this entry's folder and rescans, which replaces every row including this one.
         */
        public void delete() {
            File resultFolder = getResultFolder();
            try {
                deleteDir(resultFolder);
                refreshResultsList();
            } catch (Exception e) {
                e.printStackTrace();
                TNEalertClass.error("Error deleting: " + resultFolder + "\nPlease check that no files are in use.",
                        "Error deleting folder", TrainNoiseExpert.resultsReview_stage);
            }
        }

        /**
         * Built from the current TNE_projectPath on each call, so the folder follows a change of
         * project path.
         */
        public File getResultFolder() {
            return new File(new File(TrainNoiseExpert.TNE_projectPath, "Results"), getResultName());
        }

        public void gotoFolder() {
            new Thread(() -> { // Desktop.open hangs on the FX thread under Linux (GTK)
            try {
                Desktop.getDesktop().open(getResultFolder());
            } catch (IOException e) {
                // Only IOException is reported, printed in red through TNEprint.
                TNEprint("Problem opening result folder", "red");
            }
            }).start();
        }

        /**
         * Each column is a SimpleStringProperty so values can be updated through the setters after
         * the row is built.
         */
        private final SimpleStringProperty ResultName;
        private final SimpleStringProperty ResultDate;
        private final SimpleStringProperty ResultType;
        private final SimpleStringProperty ResultStatus;
        private final SimpleStringProperty ResultDescription;

    }

    /**
     * Rebuilds the same list instance instead of replacing it, so the table bound to it updates
     * without being re-bound.
     */
    final void refreshResultsList() {
        resultsList.clear();
        File[] directoryListing = new File(TrainNoiseExpert.TNE_projectPath, "Results").listFiles();
        if (directoryListing != null) {
            // Timestamp names have fixed width, so sorting by name sorts by time; the list is
            // later reversed to put the newest first.
            Arrays.sort(directoryListing); // listFiles order is not by name on every OS
            for (File resultFolder : directoryListing) {
                if (isProperResultName(resultFolder.getName())) {
                    File statusFile = new File(resultFolder, "calcstatus.txt");
                    // The raw status text from calcstatus.txt is what later tests search for
                    // error, aborted and OK.
                    String myStatus = TrainNoiseExpert.readTxtFile(statusFile, 0);
                    String resultDescription = getResultDescription(resultFolder);
                    Boolean missingFolder = false;
                    // Only runs not already marked as failed get the output checks below.
                    if (!myStatus.toLowerCase().contains("error") && !myStatus.toLowerCase().contains("aborted")) {
                        if (getResultType(resultFolder).equals("External noise")) {
                            File extNoiseFolder = new File(resultFolder, "ExtNoise");
                            // it may be that results are missing
                            if (!isArrayNullOrEmpty(extNoiseFolder.listFiles(dirFilter()))) {
                                // Takes the first subfolder as listed by the file system, which is
                                // not guaranteed to be by name; the same holds for every index 0
                                // below.
                                File sitFolder = extNoiseFolder.listFiles(dirFilter())[0];
                                File contFolder = new File(sitFolder, "Contributions");
                                if (!isArrayNullOrEmpty(contFolder.listFiles(dirFilter()))) {
                                    File recFolder = contFolder.listFiles(dirFilter())[0];
                                    File detailed_t = new File(recFolder, "detailed_t.csv");
                                    if (!detailed_t.exists()) {
                                        // The run has the expected folders but lacks this file, so
                                        // it is marked <Old>, which makes loadResult refuse to
                                        // plot it.
                                        myStatus = "<Old> " + myStatus;
                                    }
                                } else {
                                    // A missing expected folder replaces the stored status with
                                    // the error text chosen below.
                                    missingFolder = true;
                                }
                            } else {
                                missingFolder = true;
                            }
                        } else if (getResultType(resultFolder).equals("Rolling noise")) {
                            File rollNoiseFolder = new File(resultFolder, "Rolling");
                            // it may be that results are missing
                            if (!isArrayNullOrEmpty(rollNoiseFolder.listFiles(dirFilter()))) {
                                File sitFolder = rollNoiseFolder.listFiles(dirFilter())[0];
                                // it may be that results are missing
                                if (!isArrayNullOrEmpty(sitFolder.listFiles(dirFilter()))) {
                                    // Rolling results sit one level deeper: Rolling, then a first
                                    // subfolder, then its first subfolder, which must hold
                                    // roll_total_SWL.csv.
                                    File wsFolder = sitFolder.listFiles(dirFilter())[0];
                                    File rollTotalPow = new File(wsFolder, "roll_total_SWL.csv");
                                    if (!rollTotalPow.exists()) {
                                        myStatus = "<Old> " + myStatus;
                                    }
                                } else {
                                    missingFolder = true;
                                }
                            } else {
                                missingFolder = true;
                            }
                        }
                    }
                    // The replacement status contains error, so loadResult, deleteAllWithErrors
                    // and the error checks treat it like a failed run.
                    if (missingFolder) {
                        resultsList.add(new ResultEntry(resultFolder.getName(),
                                formattedDateFromResultsName(resultFolder.getName()), getResultType(resultFolder), "Error: missing result files", resultDescription));
                    } else {
                        resultsList.add(new ResultEntry(resultFolder.getName(),
                                formattedDateFromResultsName(resultFolder.getName()), getResultType(resultFolder), myStatus, resultDescription));
                    }
                }
            }
        }
        // Adds a single placeholder row so the table is not empty; with one item, the reverse
        // below has no effect on it.
        if (resultsList.size() == 0) {
            resultsList.add(new ResultEntry("No results", "", "", "", ""));
        }
        // Turns the ascending name order into newest first, which deleteAllExceptLatest relies on
        // to find the latest runs.
        FXCollections.reverse(resultsList);
    }

    /**
     * Deletes depth first, children before the directory itself, because File.delete removes only
     * files and empty directories; for a plain file listFiles returns null and the file is deleted
     * directly.
     */
    public static void deleteDir(File file) throws Exception {
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                deleteDir(f);
            }
        }
        file.delete();
    }

    // directory file filter
    private FileFilter dirFilter() {
        // Accepts directories only, so loose files inside result folders are never taken as the
        // first subfolder.
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        };
    }
    /**
     * The one list shared by the table, the refresh and all delete actions.
     */
    private ObservableList<ResultEntry> resultsList = FXCollections.observableArrayList();
    
    /**
     * Covers listFiles returning null, which it does when the folder is missing or not a
     * directory, as well as an empty folder.
     */
    public boolean isArrayNullOrEmpty(Object[] inArray) {
        return inArray == null || inArray.length == 0;
    } 
}
