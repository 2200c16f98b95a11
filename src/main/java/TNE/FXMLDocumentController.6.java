package TNE;
import java.util.Locale;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * FXML Controller class
 *
 */
public class FXMLDocumentController implements Initializable {
    
    // A named database entry for the choice boxes:
    public static class libItemChoice {

        public String name;
        public int dbID;

        libItemChoice(String name, int dbID) {
            this.dbID = dbID;
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    @FXML
    public void openFitGroup() {

        Dialog<ButtonType> fitGroupDialog = new Dialog<>();
        fitGroupDialog.setTitle("Fit group - parameters");
        fitGroupDialog.setResizable(false);
        fitGroupDialog.initOwner(TrainNoiseExpert.mainStage);
        fitGroupDialog.initModality(Modality.NONE);

        // Icon:
        Stage FGStage = (Stage) fitGroupDialog.getDialogPane().getScene().getWindow();
        FGStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

        fitGroupDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Situation inputs:
        Label sitLabel = new Label("Situation:");
        sitLabel.setPrefWidth(120);
        ObservableList<libItemChoice> sitChoices = getGroupChoices("SITUATIONS");

        ComboBox<libItemChoice> mySitBox = new ComboBox<>(sitChoices);
        mySitBox.setPrefWidth(150);

        HBox hbox1 = new HBox(sitLabel, mySitBox);
        hbox1.setAlignment(Pos.CENTER_LEFT);

        // Speed
        Label speedLabel = new Label("Train speed (km/h):");
        speedLabel.setPrefWidth(120);
        TextField mySpeedBox = new TextField();
        mySpeedBox.setPrefWidth(150);
        HBox hbox4 = new HBox(speedLabel, mySpeedBox);

        // Group inputs:
        Label groupLabel = new Label("Group:");
        groupLabel.setPrefWidth(120);

        ObservableList<libItemChoice> groupChoices = getGroupChoices("GROUPINGS");

        ComboBox<libItemChoice> groupBox = new ComboBox<>(groupChoices);
        groupBox.setValue(groupChoices.get(0));
        groupBox.setPrefWidth(150);

        HBox hbox2 = new HBox(groupLabel, groupBox);
        hbox2.setAlignment(Pos.CENTER_LEFT);

        // Measurement line inputs:
        Label measLabel = new Label("Receiver:");
        measLabel.setPrefWidth(120);
        ComboBox<libItemChoice> recBox = new ComboBox<>();
        recBox.setPrefWidth(150);

        HBox hbox3 = new HBox(measLabel, recBox);
        hbox3.setAlignment(Pos.CENTER_LEFT);

        mySpeedBox.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                if (isNumeric(newValue)) {
                    // We have a valid speed, so proceed:
                    if (oldValue == null || oldValue.equals("") || (Double.valueOf(oldValue) == 0 && Double.valueOf(newValue) > 0) || (Double.valueOf(oldValue) > 0 && Double.valueOf(newValue) == 0)) {
                        // We need to update the recelvers box:
                        // Get the required calculation type:
                        String calcType;
                        if (Double.valueOf(newValue) > 0) {
                            calcType = "Passby";
                        } else {
                            calcType = "Standstill";
                        }

                        // Get the required receiver group:
                        Integer recGroup = FXMLDocumentController.getdbValue_int("SITUATIONS", "ID", Integer.toString(mySitBox.getValue().dbID), "RECEIVERSGROUP");

                        ObservableList<libItemChoice> recChoices = FXMLDocumentController.getGroupChoices("RECEIVERS", "RECEIVERSGROUP=" + recGroup.toString() + " AND TYPE='" + calcType + "'");

                        recBox.setItems(recChoices);
                        recBox.setValue(recChoices.get(0));

                    }
                    // Enable the OK button:
                    fitGroupDialog.getDialogPane().lookupButton(ButtonType.OK).setDisable(false);
                } else {
                    //Disable the OK button:
                    fitGroupDialog.getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
                }
            }
        });

        // Picking up the train speed automatically:
        mySitBox.valueProperty().addListener(new ChangeListener<libItemChoice>() {
            @Override
            public void changed(ObservableValue observable, libItemChoice oldValue, libItemChoice newValue) {
                double TRAINSPEED = getdbValue_double("SITUATIONS", "ID", Integer.toString(newValue.dbID), "TRAINSPEED");
                mySpeedBox.setText(String.format(Locale.UK, "%1$.1f", TRAINSPEED));
            }
        });
        mySitBox.setValue(sitChoices.get(0));

        // Fit type:
        Label fitTypeLabel = new Label("Fit type:");
        fitTypeLabel.setPrefWidth(120);

        ComboBox<String> fitTypeBox = new ComboBox<>();
        fitTypeBox.setPrefWidth(150);
        fitTypeBox.getItems().addAll("Overall LAeq,Tp", "Spectrum Leq,Tp");
        fitTypeBox.setValue(fitTypeBox.getItems().get(0));

        HBox hbox6 = new HBox(fitTypeLabel, fitTypeBox);
        hbox6.setAlignment(Pos.CENTER_LEFT);

        // The required LAeqTp:
        Label LAeqTpLabel = new Label("LAeq,Tp:");
        TextField LAeqTpValue = new TextField("0.0"); // TODO - link this with the receivers property table? (read only, or editable and set st data?).
        Label LAeqTpunitLabel = new Label("dBA");
        LAeqTpLabel.setPrefWidth(120);
        LAeqTpValue.setPrefWidth(60);
        LAeqTpunitLabel.setPadding(new Insets(0, 0, 0, 10));
        HBox hbox7 = new HBox(LAeqTpLabel, LAeqTpValue, LAeqTpunitLabel);
        hbox7.setAlignment(Pos.CENTER_LEFT);

        // An editable table for defining the required spectrum (alternative to Overall value):
        TextField pasteCSVField = new TextField("");
        Label pasteLabel = new Label("Paste CSV:");
        Button pasteCSVBtn = new Button("Set");
        pasteLabel.setPrefWidth(70);
        pasteCSVField.setPrefWidth(150);
        HBox hbox8 = new HBox(pasteLabel, pasteCSVField, pasteCSVBtn);
        hbox8.setAlignment(Pos.CENTER_LEFT);

        TableView IGtable = new TableView();
        IGtable.setEditable(true);

        TableColumn freqCol = new TableColumn("Frequency (Hz)");
        TableColumn valCol = new TableColumn("Sound pressure level (dB)");

        IGtable.getColumns().addAll(freqCol, valCol);

        // Pull out the existing insertion gain:
        String specValueString = new TNE_Database.TNE_dbval("POINTSOURCEDATA", "IGAIN", 2, "String").valString;
        pasteCSVField.setText(specValueString);
        String[] specValuesString = specValueString.split(",", -1);

        ObservableList<TNE_PropertyTable.TNE_spectrumValue> data = FXCollections.observableArrayList();
        for (int i = 0; i < TNE_Calcs.stdFreqs.length; i++) {
            data.add(new TNE_PropertyTable.TNE_spectrumValue(TNE_Calcs.stdFreqs[i], Double.valueOf(specValuesString[i])));
        }

        freqCol.setCellValueFactory(new PropertyValueFactory<>("freq"));
        valCol.setCellValueFactory(new PropertyValueFactory<>("val"));

        valCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valCol.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<TNE_PropertyTable.TNE_spectrumValue, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<TNE_PropertyTable.TNE_spectrumValue, String> t) {
                if (Double.valueOf(t.getNewValue()) > -1000 && Double.valueOf(t.getNewValue()) < 999.9) {
                    (t.getTableView().getItems().get(t.getTablePosition().getRow())).setVal(String.format(Locale.UK, "%1$.1f", Double.valueOf(t.getNewValue())));
                } else {
                    // We value was wrong, so set back to the old value:
                    (t.getTableView().getItems().get(t.getTablePosition().getRow())).setVal(String.format(Locale.UK, "%1$.1f", Double.valueOf(t.getOldValue())));
                }
                IGtable.refresh();
            }
        }
        );

        IGtable.setItems(data);

        pasteCSVBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                String CSVstring = pasteCSVField.getText().replaceAll("\\t", ",");
                String[] CSVstrings = CSVstring.split(",", -1);
                if (CSVstrings.length != 31) {
                    // Show an error:
                    TNEalertClass.error("Expecting 31 comma-separated values (20-20000 Hz).", "Invalid Data");
                } else {
                    ObservableList<TNE_PropertyTable.TNE_spectrumValue> data = FXCollections.observableArrayList();
                    for (int i = 0; i < TNE_Calcs.stdFreqs.length; i++) {
                        // Testing for CSV string values:
                        Double val = TNE_string2double(CSVstrings[i]);
                        // Clamp the level to the allowed range:
                        if (val < -999.9) {
                            val = -999.9;
                        }
                        if (val > 1000) {
                            val = 999.9;
                        }
                        data.add(new TNE_PropertyTable.TNE_spectrumValue(TNE_Calcs.stdFreqs[i], val));
                    }
                    IGtable.setItems(data);
                    IGtable.refresh();
                }
            }
        });

        VBox vbox = new VBox();
        vbox.setSpacing(5);

        vbox.getChildren().addAll(hbox1, hbox4, hbox2, hbox3, new Separator(), hbox6, new Separator(), hbox7, hbox8, IGtable);

        // Start with the overall value selected:
        hbox7.setVisible(true);
        hbox7.setManaged(true);
        hbox8.setVisible(false);
        hbox8.setManaged(false);
        IGtable.setVisible(false);
        IGtable.setManaged(false);

        fitTypeBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                switch (newValue) {
                    case "Overall LAeq,Tp":
                        hbox7.setVisible(true);
                        hbox7.setManaged(true);
                        hbox8.setVisible(false);
                        hbox8.setManaged(false);
                        IGtable.setVisible(false);
                        IGtable.setManaged(false);
                        break;
                    default:
                        hbox7.setVisible(false);
                        hbox7.setManaged(false);
                        hbox8.setVisible(true);
                        hbox8.setManaged(true);
                        IGtable.setVisible(true);
                        IGtable.setManaged(true);
                        break;
                }
                // Make the dialog fit to the required size:
                Platform.runLater(() -> {
                    Stage stage = (Stage) fitGroupDialog.getDialogPane().getScene().getWindow();
                    stage.sizeToScene();
                });
            }
        });

        fitGroupDialog.getDialogPane().setContent(vbox);

        Optional<ButtonType> myResult = fitGroupDialog.showAndWait();
        if (myResult.get() == ButtonType.OK) {
            // Run the searcher:
            int sitID = mySitBox.getValue().dbID;
            int groupID = groupBox.getValue().dbID;
            String groupName = groupBox.getValue().name;
            int recID = recBox.getValue().dbID;
            // TODO - what if no receiver is set/ given, in the case of direct radiation.
            // TODO - what if a direct leveling value is given?
            String fitType = fitTypeBox.getValue();

            double[] targetSpecVals = new double[TNE_Calcs.stdFreqs.length];
            for (int i = 0; i < TNE_Calcs.stdFreqs.length; i++) {
                TNE_PropertyTable.TNE_spectrumValue thisSpecValue = (TNE_PropertyTable.TNE_spectrumValue) (IGtable.getItems().get(i));
                targetSpecVals[i] = thisSpecValue.getValDouble();
            }
            TNE_Spectrum targetSpec = new TNE_Spectrum(TNE_Calcs.stdFreqs, targetSpecVals);

            double targetOverall = (LAeqTpValue.getText() == null) ? 0 : Double.valueOf(LAeqTpValue.getText());

            TNE_Calc_External.extResultsParams fitRes = new TNE_Calc_External.extResultsParams(sitID, groupID, groupName, recID, fitType, targetSpec, targetOverall, Double.valueOf(mySpeedBox.getText()));

            // Attempt to run the fit:
            runFitGroup(fitRes);

        }
    }

    @FXML
    public void openResultsReview() {
        try {
            if (TrainNoiseExpert.resultsReview_stage == null) {
                // If we haven't initialised the window, then we'll build it now:
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ReviewResultsWindow.fxml"));
                Parent root1 = (Parent) fxmlLoader.load();

                // This will publish the controller as a "global":
                TrainNoiseExpert.reviewResults_controller = (ReviewResultsWindowController) fxmlLoader.getController();

                TrainNoiseExpert.resultsReview_stage = new Stage();
                TrainNoiseExpert.resultsReview_stage.setResizable(false);
                TrainNoiseExpert.resultsReview_stage.initModality(Modality.WINDOW_MODAL);
                TrainNoiseExpert.resultsReview_stage.initOwner(TrainNoiseExpert.mainStage);

                // Icon:
                TrainNoiseExpert.resultsReview_stage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

                Scene resultsReview_scene = new Scene(root1);
                resultsReview_scene.getStylesheets().add(getClass().getResource("TNE.css").toExternalForm());
                TrainNoiseExpert.resultsReview_stage.setScene(resultsReview_scene);
                TrainNoiseExpert.resultsReview_stage.setTitle("Review results");
                TrainNoiseExpert.resultsReview_stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent window) {
                        TrainNoiseExpert.reviewResults_controller.reviewResults_openevent();
                    }
                });
            }
            if (!TrainNoiseExpert.resultsReview_stage.isShowing()) {
                TrainNoiseExpert.resultsReview_stage.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    public void openProjectSettings() {
        try {
            if (TrainNoiseExpert.projectSettings_stage == null) {
                // If we haven't initialised the window, then we'll build it now:
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ProjectSettingsWindow.fxml"));
                Parent root1 = (Parent) fxmlLoader.load();

                TrainNoiseExpert.projectSettings_controller = (ProjectSettingsWindowController) fxmlLoader.getController();

                TrainNoiseExpert.projectSettings_stage = new Stage();
                TrainNoiseExpert.projectSettings_stage.setResizable(true);
                TrainNoiseExpert.projectSettings_stage.initModality(Modality.WINDOW_MODAL);
                TrainNoiseExpert.projectSettings_stage.initOwner(TrainNoiseExpert.mainStage);

                // Icon:
                TrainNoiseExpert.projectSettings_stage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

                Scene projectSettings_scene = new Scene(root1);
                projectSettings_scene.getStylesheets().add(getClass().getResource("TNE.css").toExternalForm());
                TrainNoiseExpert.projectSettings_stage.setScene(projectSettings_scene);
                TrainNoiseExpert.projectSettings_stage.setTitle("Project settings");
                TrainNoiseExpert.projectSettings_stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                    // Event handler to initialise the window when opening.
                    @Override
                    public void handle(WindowEvent window) {
                        TrainNoiseExpert.projectSettings_controller.projectSettings_openevent();
                    }
                });
            }
            if (!TrainNoiseExpert.projectSettings_stage.isShowing()) {
                TrainNoiseExpert.projectSettings_stage.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    public void openPrefs() {
        try {
            if (TrainNoiseExpert.prefsWindow_stage == null) {
                // If we haven't initialised the window, then we'll build it now:
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("PrefsWindow.fxml"));
                Parent root1 = (Parent) fxmlLoader.load();

                TrainNoiseExpert.prefsWindow_controller = (PrefsWindowController) fxmlLoader.getController();

                TrainNoiseExpert.prefsWindow_stage = new Stage();
                TrainNoiseExpert.prefsWindow_stage.setResizable(false);
                TrainNoiseExpert.prefsWindow_stage.setScene(new Scene(root1));
                TrainNoiseExpert.prefsWindow_stage.setTitle("Preferences");
                TrainNoiseExpert.prefsWindow_stage.initModality(Modality.WINDOW_MODAL);
                TrainNoiseExpert.prefsWindow_stage.initOwner(TrainNoiseExpert.mainStage);

                // Icon:
                TrainNoiseExpert.prefsWindow_stage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

                TrainNoiseExpert.prefsWindow_stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
                    // Event handler to initialised the window when opening.
                    @Override
                    public void handle(WindowEvent window) {
                        TrainNoiseExpert.prefsWindow_controller.prefsWindow_openevent();
                    }
                });

                TrainNoiseExpert.prefsWindow_stage.getScene().getStylesheets().add(getClass().getResource("TNE.css").toExternalForm());
            }
            if (!TrainNoiseExpert.prefsWindow_stage.isShowing()) {
                TrainNoiseExpert.prefsWindow_stage.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Method to launch the import data window:
    @FXML
    public void openImport() {
        ImportWindow TNEimport = new ImportWindow();
        TNEimport.showDialog();
    }

    @FXML
    public void openDocs() {
        openDocs(null);
    }

    public void openDocs(String pageAddress) {
        try {
            // If the window hasn't been initialised, do so now:
            if (TrainNoiseExpert.docsWindow_stage == null) {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("DocsWindow.fxml"));
                Parent root1 = (Parent) fxmlLoader.load();
                TrainNoiseExpert.docsWindow_controller = (DocsWindowController) fxmlLoader.getController();
                TrainNoiseExpert.docsWindow_stage = new Stage();
                Scene docsScene = new Scene(root1);
                docsScene.getStylesheets().add(getClass().getResource("TNE.css").toExternalForm());
                TrainNoiseExpert.docsWindow_stage.setScene(docsScene);
                TrainNoiseExpert.docsWindow_stage.getIcons().add(new Image(this.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
                TrainNoiseExpert.docsWindow_stage.setTitle("Documentation - Train Noise Expert");
            }

            if (pageAddress != null) {
                // We're passed a page reference, so let's load it here:
                TrainNoiseExpert.docsWindow_controller.openPage(pageAddress);
            }

            if (!TrainNoiseExpert.docsWindow_stage.isShowing()) {
                TrainNoiseExpert.docsWindow_stage.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
