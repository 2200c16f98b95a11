/*
 * Copies one library object, together with the child objects it depends on, from a packaged model
 * archive into the open project's database. The user picks the archive, either the global library
 * or a chosen file. validatePath unzips that archive beside itself, lists its objects in libTbl
 * from the extracted Current database, then deletes the extracted folder, and verify enables
 * Import only while the path is valid and a row is selected. On Import, showDialog unzips the
 * archive again, copies the chosen row and then its child tables in a fixed order, and records
 * each source-to-destination ID pair in idArray. Only after every copy exists does updateIDs
 * rewrite the reference columns of each copied row through getDestId, so the copies point at each
 * other rather than at IDs from the archive.
 */
package TNE;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import TNE.FXMLDocumentController.TNE_library;

import static TNE.FXMLDocumentController.*;
import static TNE.TrainNoiseExpert.*;

public class ImportWindow {
    /**
     * Archive found by the last validatePath that saw an existing file; showDialog extracts it
     * again when Import is pressed.
     */
    File importModelFile;
    /**
     * Result of the last validatePath check; verify needs it true before enabling the Import
     * button.
     */
    boolean validPath;
    /**
     * Lists the objects read from the extracted archive; its selected row is the object that gets
     * imported.
     */
    TableView libTbl;
    RadioButton globalRadio,fileRadio;
    ToggleGroup fileToggleGroup;
    TextField fileTxt;
    Dialog<ButtonType> importDialog;
    ButtonType importBtn;
    /**
     * Source-to-destination ID pairs for every row copied in the current import; it is rebuilt
     * empty at each import and read by getDestId and updateIDs.
     */
    ArrayList<ImportWindow.idEntry> idArray;


    /**
     * Builds the dialog and blocks in showAndWait; on Import it performs the whole copy, so all
     * writes to the project happen after the dialog has closed.
     */
    public void showDialog() {
        TNEprint("Preparing import dialog...");
        importDialog = new Dialog();
        importDialog.setTitle("Train Noise Expert - Import data");
        importDialog.setHeaderText("Select data to import");

        importDialog.setResizable(false);
        Stage dialogStage = (Stage) importDialog.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(new Image(TNEcontroller.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        dialogStage.initOwner(mainStage);
        dialogStage.getScene().getStylesheets().add(TNEcontroller.getClass().getResource("TNE.css").toExternalForm());

        ButtonType cancelBtn = ButtonType.CANCEL;
        importBtn = new ButtonType("Import", ButtonBar.ButtonData.APPLY);
        importDialog.getDialogPane().getButtonTypes().addAll(importBtn, cancelBtn);

        Label importLbl = new Label("Import from:");
        globalRadio = new RadioButton("Global Library");
        defFilePath globalPath = new defFilePath(TNEpref_GlobalLibLocation);
        Label globalLabel = new Label(globalPath.fileExists ? globalPath.longPath : "[undefined]");
        // Leading ellipsis trims the start of a long path, so the file name at its end stays
        // visible.
        globalLabel.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);
        globalRadio.setPrefWidth(100);
        globalRadio.setMinWidth(100);

        fileRadio = new RadioButton("From file:");
        fileToggleGroup = new ToggleGroup();
        globalRadio.setToggleGroup(fileToggleGroup);
        fileRadio.setToggleGroup(fileToggleGroup);

        // Without a global library file, the global option is disabled and the file option is
        // preselected, so validatePath reads the text field instead.
        if (new defFilePath(TNEpref_GlobalLibLocation).fileExists) {
            globalRadio.setSelected(true);
            fileRadio.setSelected(false);
        } else {
            globalRadio.setSelected(false);
            fileRadio.setSelected(true);
            globalRadio.setDisable(true);
        }
        // The text listener is attached further down, so the invalid-field style for the
        // remembered path has to be set here by hand.
        fileTxt = new TextField(lastImportFile);
        if (!new defFilePath(lastImportFile).fileExists)
            fileTxt.getStyleClass().add("TNE_invalidField");
        else
            fileTxt.getStyleClass().remove("TNE_invalidField");

        Button fileBtn = new Button("");
        fileBtn.setGraphic(new menuIcon("\uf07c"));
        fileBtn.setPrefWidth(38);
        fileBtn.setMaxWidth(38);
        fileBtn.setMinWidth(38);
        HBox filebox = new HBox(fileTxt, fileBtn);
        HBox.setHgrow(fileTxt, Priority.ALWAYS);
        HBox.setHgrow(fileBtn, Priority.NEVER);

        GridPane importGrid = new GridPane();
        importGrid.add(importLbl, 0, 0);
        importGrid.add(globalRadio, 0, 1);
        importGrid.add(globalLabel, 1, 1);
        importGrid.add(fileRadio, 0, 2);
        importGrid.add(filebox, 1, 2);
        importGrid.setHgap(5);
        GridPane.setHgrow(globalRadio, Priority.NEVER);

        libTbl = new TableView();
        libTbl.setPlaceholder(new Label("Select valid library"));
        // The table is set up here while still empty; validatePath fills it later.
        TNEcontroller.initialiseLibraryTable(libTbl);

        //listeners
        fileRadio.selectedProperty().addListener((ov, oldValue, newValue) -> {
            validatePath();
        });
        // Every edit revalidates; an existing path triggers a fresh archive extraction and table
        // reload, while a missing one clears the table.
        fileTxt.textProperty().addListener((ov, oldText, newText) -> {
            if (newText != null && (new defFilePath(newText).fileExists)) {
                fileTxt.getStyleClass().remove("TNE_invalidField");
                validatePath();
            } else {
                fileTxt.getStyleClass().add("TNE_invalidField");
                validatePath();
            }
        });
        // Selecting or clearing a row only needs the Import button state rechecked, not a new path
        // check.
        libTbl.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<libraryEntry>() {
                    public void changed(ObservableValue observable, libraryEntry oldVal, libraryEntry newVal) {
                        verify();
                    }
                });

        //inputs actions
        fileBtn.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                //get current folder of file path, if valid
                String previousPath = new defFilePath(fileTxt.getText()).longPath;
                File startLoc = new File(TNE_templatePath).getParentFile();
                if (!isBlankOrNull(previousPath)) {
                    File previousFile = new File(previousPath);
                    if (previousFile.exists()) {
                        startLoc = previousFile.getParentFile();
                    }
                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setInitialDirectory(startLoc);
                fileChooser.setTitle("Select Train Noise Expert project file");
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                        "model files (*.tnem, *.tneb) )", "*.tnem", "*.tneb"));

                // showOpenDialog returns null when the user cancels, which leaves the text
                // unchanged.
                File selectedFile = fileChooser.showOpenDialog(mainStage);
                if (selectedFile != null) {
                    // The chosen path is stored in its short form; setting the text fires the text
                    // listener, which validates it.
                    String newPath = new defFilePath(selectedFile.getPath()).shortPath;
                    fileTxt.setText(newPath);
                }
            }
        });


        VBox vbox = new VBox(importGrid, libTbl);
        vbox.setPrefWidth(400);

        importDialog.getDialogPane().setContent(vbox);

        //conditions
        importDialog.setOnShown(new EventHandler<DialogEvent>() {
            public void handle(DialogEvent e) {
                //bind apply button
                final Button importControl = (Button) importDialog.getDialogPane().lookupButton(importBtn);
                importControl.addEventFilter(ActionEvent.ACTION, (event) -> {
                    ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL};
                    Optional<ButtonType> result = TNEalertClass.alert("Would you like to create a backup of your project first?", "Warning", "Train Noise Expert - Warning", Alert.AlertType.WARNING, dialogStage, myButtonTypes);
                    // YES backs up and then continues, and NO continues without a backup; CANCEL
                    // or a dismissed alert consumes the event, so the dialog stays open and
                    // showAndWait does not return the Import button.
                    if (result.isPresent() && result.get() != ButtonType.CANCEL) {
                        if (result.get() == ButtonType.YES) {
                            TNE_Database.backupDatabase();
                        }
                    } else {
                        // Abort user action by consuming event.
                        event.consume();
                    }
                });

                // This runs once the dialog is visible so the initial enabled state reaches the
                // real button; verify returns early when the button cannot be found.
                verify();
            }
        });

        // Fills the table for the preselected source before the dialog opens.
        validatePath();

        // show the dialog and wait for input:
        Optional<ButtonType> myResult = importDialog.showAndWait();
        // Only the Import button continues; Cancel or closing the window leaves the project
        // untouched.
        if (myResult.isPresent() && myResult.get().equals(importBtn)) {
            String modelPath = null;
            idArray = new ArrayList();
            try {
                // TNEerr_current is replaced before each phase, so the value in place when an
                // exception reaches the catch block names the step that was running.
                TNEerr_current = new TNEerr("Error extracting model archive.", "Import model error");
                // The folder extracted during validatePath was deleted afterwards, so the archive
                // is unpacked again next to itself; the model database is expected in its Current
                // subfolder.
                net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(importModelFile);
                zipFile.extractAll(importModelFile.getParent());
                modelPath = new File(importModelFile.getParent(), "Current").getPath();

                TNEerr_current = new TNEerr("Error processing model archive.", "Import model error");
                // The extracted database goes through the upgrade routine before any rows are read
                // from it.
                TNE_Database.upgradeDatabase("jdbc:derby:" + modelPath, null);

                // The cast relies on verify having kept Import disabled until a row was selected.
                libraryEntry selectedItem = (libraryEntry) libTbl.getSelectionModel().getSelectedItem();
                // newName is used only in the success log entry; importChild derives its own name
                // for the copy.
                String newName = incrementObjectName(selectedItem);

                TNEerr_current = new TNEerr("Error copying model objects.", "Import model error");

                //import base object
                libraryEntry destEntry = importChild(selectedItem);
                TNEprint("Imported: " + destEntry.getLibName() + " : " + selectedItem.getLibId() + "," + destEntry.getLibId(), "green");
                // Recording the top-level pair first lets updateIDs remap references to it, such
                // as RECEIVERS rows of an imported RECEIVERSETS entry, and makes importChildren
                // skip it if it comes up again.
                idArray.add(new idEntry(selectedItem.getLibTable(), selectedItem.getLibId(), destEntry.getLibId()));

                //then any required children
                //go for children in order of dependency. ie, leaf at last
                switch (selectedItem.getLibTable()) {
                    case "VEHICLES":
                        //none;
                        break;
                    case "WHEELSETS":
                        //none;
                        break;
                    case "POINTSOURCES":
                        //none;
                        break;
                    case "LINESOURCES":
                        //none;
                        break;
                    case "AREASOURCES":
                        //none;
                        break;
                    case "BOXSOURCES":
                        //none;
                        break;
                    // Every child table is queried against selectedItem itself, not against
                    // intermediate children; each DATA table is copied before the object table
                    // that references it.
                    case "SITUATIONS":
                        importChildren("WHEELSETDATA", selectedItem);
                        importChildren("WHEELSETS", selectedItem);
                        importChildren("POINTSOURCEDATA", selectedItem);
                        importChildren("POINTSOURCES", selectedItem);
                        importChildren("LINESOURCEDATA", selectedItem);
                        importChildren("LINESOURCES", selectedItem);
                        importChildren("AREASOURCEDATA", selectedItem);
                        importChildren("AREASOURCES", selectedItem);
                        importChildren("BOXSOURCEDATA", selectedItem);
                        importChildren("BOXSOURCES", selectedItem);
                        importChildren("VEHICLEDATA", selectedItem);
                        importChildren("VEHICLES", selectedItem);
                        importChildren("BARRIERDATA", selectedItem);
                        importChildren("BARRIERS", selectedItem);
                        importChildren("TRACKDATA", selectedItem);
                        importChildren("TRAINDATA", selectedItem);
                        importChildren("ENVIRONMENTDATA", selectedItem);
                        importChildren("RECEIVERSETS", selectedItem);
                        importChildren("RECEIVERS", selectedItem);
                        importChildren("GROUPINGS", selectedItem);
                        break;
                    case "VEHICLEDATA":
                        importChildren("WHEELSETDATA", selectedItem);
                        importChildren("WHEELSETS", selectedItem);
                        importChildren("POINTSOURCEDATA", selectedItem);
                        importChildren("POINTSOURCES", selectedItem);
                        importChildren("LINESOURCEDATA", selectedItem);
                        importChildren("LINESOURCES", selectedItem);
                        importChildren("AREASOURCEDATA", selectedItem);
                        importChildren("AREASOURCES", selectedItem);
                        importChildren("BOXSOURCEDATA", selectedItem);
                        importChildren("BOXSOURCES", selectedItem);
                        importChildren("GROUPINGS", selectedItem);
                        break;
                    case "TRACKDATA":
                        //none;
                        break;
                    case "TRAINDATA":
                        importChildren("WHEELSETDATA", selectedItem);
                        importChildren("WHEELSETS", selectedItem);
                        importChildren("POINTSOURCEDATA", selectedItem);
                        importChildren("POINTSOURCES", selectedItem);
                        importChildren("LINESOURCEDATA", selectedItem);
                        importChildren("LINESOURCES", selectedItem);
                        importChildren("AREASOURCEDATA", selectedItem);
                        importChildren("AREASOURCES", selectedItem);
                        importChildren("BOXSOURCEDATA", selectedItem);
                        importChildren("BOXSOURCES", selectedItem);
                        importChildren("VEHICLEDATA", selectedItem);
                        importChildren("VEHICLES", selectedItem);
                        importChildren("GROUPINGS", selectedItem);
                        break;
                    case "RECEIVERSETS":
                        importChildren("RECEIVERS", selectedItem);
                        break;
                    case "RECEIVERS":
                        //none;
                        break;
                    case "ENVIRONMENTDATA":
                        importChildren("BARRIERDATA", selectedItem);
                        importChildren("BARRIERS", selectedItem);
                        break;
                    case "BARRIERDATA":
                        //none, only a child;
                        break;
                    case "BARRIERS":
                        //none;
                        break;
                    case "GROUPINGS":
                        //none;
                        break;
                }

                // This runs after every copy exists, so a reference can be remapped whatever order
                // the rows were copied in.
                updateIDs();

                TNEcontroller.refreshTreeView();
                TNEcontroller.currentLibrary.refresh();
                TNEcontroller.TNElog("Import successful of: " + selectedItem.getLibType() + " - " + newName);
                // The project is marked dirty and the file remembered only when every step
                // succeeded; lastImportFile takes the text field even when the global library was
                // the source.
                TNEcontroller.TNEproject_dirty(true);
                lastImportFile = fileTxt.getText();
            } catch (Exception ex) {
                // Any failure, including the RuntimeExceptions rethrown by updateIDs and
                // importChildren, ends the import here; nothing in this block removes rows already
                // copied.
                ex.printStackTrace();
                TNEalertClass.error();
                TNEcontroller.TNElog("Import failed!");
            } finally {
                // This runs on success and failure alike; the extracted folder is removed only if
                // extraction got far enough to set modelPath.
                TNEcontroller.restartDatabase();
                if (modelPath != null) {
                    try {
                        deleteFolder(new File(modelPath).toPath());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rewrites the reference columns of each copied row in the project database. The value stored
     * in each copy is treated as a source-side ID and replaced with the destination ID that
     * idArray maps it to.
     */
    private void updateIDs() {
        //changes any IDs to the imported values
        Connection con = null;
        Statement stmtR = null, stmt = null;
        ResultSet rs = null;

        try {
            // create a database connection
            String url = "jdbc:derby:" + TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            // Reads and updates use separate Statements because executing a Statement closes the
            // ResultSet it produced earlier, and rs is still read after each update.
            stmtR = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

            for (idEntry eachEntry : idArray) {
                // Worked example: a VEHICLES copy with destination ID 57 that holds VEHICLEGROUP
                // 3, with idArray containing (VEHICLEDATA, 3, 12), gets VEHICLEGROUP set to 12.
                rs = stmtR.executeQuery("SELECT * FROM " + eachEntry.dbTable + " WHERE ID=" + eachEntry.destID);
                // Moves to the row matching the destination ID; every column read below comes from
                // this row as it was before the updates.
                rs.first();
                switch (eachEntry.dbTable) {
                    case "VEHICLES":
                        // When no pair exists, getDestId prints a red warning and returns null,
                        // which concatenates as the word null and writes SQL NULL. This happens
                        // for a reference to a row not copied in this run. rs.getInt gives 0 for a
                        // NULL column, and 0 is then looked up like any other ID.
                        stmt.executeUpdate("UPDATE VEHICLES SET VEHICLEGROUP=" + getDestId("VEHICLEDATA", rs.getInt("VEHICLEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE VEHICLES SET TRAINGROUP=" + getDestId("TRAINDATA", rs.getInt("TRAINGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "WHEELSETS":
                        stmt.executeUpdate("UPDATE WHEELSETS SET VEHICLEGROUP=" + getDestId("VEHICLEDATA", rs.getInt("VEHICLEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE WHEELSETS SET WHEELGROUP=" + getDestId("WHEELSETDATA", rs.getInt("WHEELGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "POINTSOURCES":
                        stmt.executeUpdate("UPDATE POINTSOURCES SET VEHICLEGROUP=" + getDestId("VEHICLEDATA", rs.getInt("VEHICLEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE POINTSOURCES SET POINTSOURCEGROUP=" + getDestId("POINTSOURCEDATA", rs.getInt("POINTSOURCEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE POINTSOURCES SET GROUPING=" + getDestId("GROUPINGS", rs.getInt("GROUPING"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "LINESOURCES":
                        stmt.executeUpdate("UPDATE LINESOURCES SET VEHICLEGROUP=" + getDestId("VEHICLEDATA", rs.getInt("VEHICLEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE LINESOURCES SET LINESOURCEGROUP=" + getDestId("LINESOURCEDATA", rs.getInt("LINESOURCEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE LINESOURCES SET GROUPING=" + getDestId("GROUPINGS", rs.getInt("GROUPING"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "AREASOURCES":
                        stmt.executeUpdate("UPDATE AREASOURCES SET VEHICLEGROUP=" + getDestId("VEHICLEDATA", rs.getInt("VEHICLEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE AREASOURCES SET AREASOURCEGROUP=" + getDestId("AREASOURCEDATA", rs.getInt("AREASOURCEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE AREASOURCES SET GROUPING=" + getDestId("GROUPINGS", rs.getInt("GROUPING"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "BOXSOURCES":
                        stmt.executeUpdate("UPDATE BOXSOURCES SET VEHICLEGROUP=" + getDestId("VEHICLEDATA", rs.getInt("VEHICLEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE BOXSOURCES SET BOXSOURCEGROUP=" + getDestId("BOXSOURCEDATA", rs.getInt("BOXSOURCEGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE BOXSOURCES SET GROUPING=" + getDestId("GROUPINGS", rs.getInt("GROUPING"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "SITUATIONS":
                        stmt.executeUpdate("UPDATE SITUATIONS SET ENVIRONMENTGROUP=" + getDestId("ENVIRONMENTDATA", rs.getInt("ENVIRONMENTGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE SITUATIONS SET TRAINGROUP=" + getDestId("TRAINDATA", rs.getInt("TRAINGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE SITUATIONS SET TRACKGROUP=" + getDestId("TRACKDATA", rs.getInt("TRACKGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE SITUATIONS SET RECEIVERSGROUP=" + getDestId("RECEIVERSETS", rs.getInt("RECEIVERSGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    // Receiver sets hold no references to remap; only their RECEIVERS rows point
                    // back at them.
                    case "RECEIVERSETS":
                        break;
                    case "RECEIVERS":
                        stmt.executeUpdate("UPDATE RECEIVERS SET RECEIVERSGROUP=" + getDestId("RECEIVERSETS", rs.getInt("RECEIVERSGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                    case "BARRIERS":
                        stmt.executeUpdate("UPDATE BARRIERS SET BARRIERGROUP=" + getDestId("BARRIERDATA", rs.getInt("BARRIERGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        stmt.executeUpdate("UPDATE BARRIERS SET ENVIRONMENTGROUP=" + getDestId("ENVIRONMENTDATA", rs.getInt("ENVIRONMENTGROUP"), true) + "  WHERE ID=" + eachEntry.destID);
                        break;
                }
            }

        } catch (SQLException err) {
            // SQL failures are printed and rethrown unchecked, so showDialog's catch block reports
            // the import as failed.
            System.out.println(err.getMessage());
            throw new RuntimeException(err);
        } finally {
            //finally block used to close resources
            try {
                // Each resource is closed in its own try so that one failing close does not stop
                // the others; close errors are ignored.
                if (rs != null) rs.close();
            } catch (SQLException se) {
            }// do nothing
            try {
                if (stmtR != null) stmtR.close();
            } catch (SQLException se) {
            }// do nothing
            try {
                if (stmt != null) stmt.close();
            } catch (SQLException se) {
            }// do nothing
            try {
                if (con != null) con.close();
            } catch (SQLException se) {
            }//end finally try
        }//end try
    }

    /**
     * Reads the source chosen by the radios. If it exists, the method unpacks it, loads the
     * archive's library into libTbl and removes the extracted folder again; a missing file clears
     * the table. verify then updates the Import button in both cases, but not when extraction
     * fails.
     */
    private void validatePath() {
        defFilePath filePath;
        if (globalRadio.isSelected()) {
            filePath = new defFilePath(TNEpref_GlobalLibLocation);
        } else {
            filePath = new defFilePath(fileTxt.getText());
        }
        validPath = filePath.fileExists;
        if (validPath) {
            importModelFile = filePath.getFile();
            String modelPath;
            try {

                net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(importModelFile);
                zipFile.extractAll(importModelFile.getParent());
                modelPath = new File(importModelFile.getParent(), "Current").getPath();
            } catch (Exception ex) {
                // On extraction failure the method returns before the table or the button state is
                // touched, and validPath and importModelFile keep the values just set.
                TNEerr_current = new TNEerr("Error extracting model archive.", "Import model file not found");
                TNEalertClass.error();
                return;
            }

            //import library
            TNE_library otherLibrary = TNEcontroller.new TNE_library(libTbl, modelPath);
            // The list is built from the extracted database while the folder still exists; the
            // folder is deleted a few lines below.
            libTbl.setItems(otherLibrary.dataList);
            // The database restart comes before deleting the extracted folder, the same order as
            // in the import's finally block.
            TNEcontroller.restartDatabase();
            try {
                deleteFolder(new File(modelPath).toPath());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            libTbl.getItems().clear();
        }
        verify();
    }

    /**
     * Enables Import only when the current path is valid and the table has a selected cell; if the
     * button cannot be found yet, the method returns with no change.
     */
    private void verify() {
        final Button applyButton = (Button) importDialog.getDialogPane().lookupButton(importBtn);
        if (applyButton == null) return;
        if (validPath && !libTbl.getSelectionModel().getSelectedCells().isEmpty()) {
            applyButton.setDisable(false);
        } else {
            applyButton.setDisable(true);
        }
    }

    /**
     * Lookup without a warning, used by importChildren to test whether a row was already copied.
     */
    private Integer getDestId(String dbTable, Integer sourceID) {
        return getDestId(dbTable, sourceID, false);
    }

    /**
     * Searches idArray in order and returns the destination ID of the first pair with the same
     * table and source ID, or null; sourceID must be non-null. For example, with (VEHICLEDATA, 3,
     * 12) recorded, ("VEHICLEDATA", 3, true) gives 12, while ("TRAINDATA", 3, true) gives null and
     * prints a warning.
     */
    private Integer getDestId(String dbTable, Integer sourceID, boolean withWarnings) {
        //returns the appropriate ID from the imported IDs
        Integer returnID = null;
        for (idEntry eachEntry : idArray) {
            if (dbTable.equals(eachEntry.dbTable) && sourceID.equals(eachEntry.sourceID)) {
                returnID = eachEntry.destID;
                break;
            }
        }
        if (returnID == null && withWarnings) {
            TNEprint("Destination ID not found! dbTable: " + dbTable + ", ID: " + sourceID, "red");
        }
        return returnID;
    }

    /**
     * Copies one row into the current project through createModelObject under a freshly
     * incremented name. It returns an entry for the copy that points at TNE_dBpath rather than at
     * the source database.
     */
    private libraryEntry importChild(libraryEntry libEntry) {
        String newName = incrementObjectName(libEntry);
        Integer newID = TNEcontroller.createModelObject(libEntry.getLibTable(), newName, libEntry, false);
        //the copy lives in the current project database
        return new libraryEntry(newName, libEntry.getLibTable(), newID, TNE_dBpath);
    }

    /**
     * Copies every row of type dbObjectType that getChildObjects reports for copyFromEntry,
     * reading from the database that holds copyFromEntry. A row whose source ID is already
     * recorded for that table is skipped, so a child reached through several parents, or listed
     * twice, is copied once.
     */
    private void importChildren(String dbObjectType, libraryEntry copyFromEntry) {
        libraryEntry sourceEntry = null, destEntry = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // copyFromEntry.dbPath is the source database; the entries built below keep that path
            // so importChild copies from it.
            String url = "jdbc:derby:" + copyFromEntry.dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = TNE_Database.getChildObjects(stmt, dbObjectType, copyFromEntry.getLibTable(), copyFromEntry.getLibId());

            // A null result set means nothing is copied for this type.
            if (rs != null) {
                while (rs.next()) {
                    Integer newID = getDestId(dbObjectType, rs.getInt("ID"));
                    if (newID == null) {
                        sourceEntry = new libraryEntry(rs.getString("LABEL"), dbObjectType, rs.getInt("ID"), copyFromEntry.dbPath);
                        destEntry = importChild(sourceEntry);
                        TNEprint("Imported: " + destEntry.getLibName() + " : " + sourceEntry.getLibId() + "," + destEntry.getLibId(), "green");
                        idArray.add(new idEntry(dbObjectType, sourceEntry.getLibId(), destEntry.getLibId()));
                    }
                }
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
            // Errors are rethrown unchecked so the whole import stops and showDialog reports it.
            throw new RuntimeException(err);
        } finally {
            //finally block used to close resources
            try {
                if (rs != null) rs.close();
            } catch (Exception se) {
            }// do nothing
            try {
                if (stmt != null) stmt.close();
            } catch (Exception se) {
            }// do nothing
            try {
                if (con != null) con.close();
            } catch (Exception se) {
            }//end finally try
        }//end try
    }

    /**
     * One source-to-destination ID pair for a table; dbTable holds the same table names used in
     * the switch statements and SQL.
     */
    private class idEntry {
        String dbTable = null;
        Integer sourceID = null;
        Integer destID = null;

        idEntry() {
        }

        idEntry(String dbTable, Integer sourceID, Integer destID) {
            this.dbTable = dbTable;
            this.sourceID = sourceID;
            this.destID = destID;
        }

        /**
         * Compares all three fields in order; each field of this entry that is reached must be
         * non-null.
         */
        boolean equals(idEntry comparisonEntry) {
            return dbTable.equals(comparisonEntry.dbTable) && sourceID.equals(comparisonEntry.sourceID) && destID.equals(comparisonEntry.destID);
        }

    }
}
