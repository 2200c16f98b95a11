package TNE;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.lingala.zip4j.core.ZipFile;

public class FXMLDocumentController implements Initializable {
    public Label lineXferLabel;
    public Button lineXferBtn;
    public Button exportMapBtn;
    public File lineXferFolder;

    // Entry of a choice box: display name plus database ID
    public static class libItemChoice {
        public String name;
        public int dbID;

        libItemChoice(String name, int dbID) {
            this.dbID = dbID;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @FXML
    public void openExportNoiseMap() {
        if (TrainNoiseExpert.currentResults != null) {
            String sourceResultsFolderPath = TrainNoiseExpert.TNE_projectPath + "/Results/" + TrainNoiseExpert.currentResults;
            File externalResultsFolder = new File(sourceResultsFolderPath);
            if (externalResultsFolder.exists()) {
                // Search for external noise results in results folder
                File externalNoiseSubFolder = new File(externalResultsFolder, "ExtNoise");
                if (!externalNoiseSubFolder.exists()) {
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Please load external noise results first.", "External noise results not found");
                    TNEalertClass.error();
                    return;
                }
                // Search for model archive in results folder
                File modelArchive = new File(externalResultsFolder, "modelarchive.tnem");
                if (!modelArchive.exists()) {
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error locating model archive.", "External noise results not found");
                    TNEalertClass.error();
                    return;
                }
                // Extract model archive
                try {
                    ZipFile zipFile = new ZipFile(modelArchive);                
                    zipFile.extractAll(modelArchive.getParent());
                } catch (Exception ex) {
                    TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Error extracting model archive.", "External noise results not found");
                    TNEalertClass.error();
                    return;
                }
                String modelPath = new File(externalResultsFolder, "Current").getPath();
                
                Dialog<ButtonType> exportDialog = new Dialog<>();
                exportDialog.setTitle("Export for noise mapping");
                
                exportDialog.setResizable(false);
                exportDialog.initOwner(TrainNoiseExpert.mainStage);
	            exportDialog.initModality(Modality.NONE);
                Stage NPStage = (Stage) exportDialog.getDialogPane().getScene().getWindow();
                NPStage.getIcons().add(new Image(((Object) TrainNoiseExpert.app).getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
                ButtonType okButton = ButtonType.CLOSE;
                exportDialog.getDialogPane().getButtonTypes().addAll(okButton);
                
                Label sitLabel = new Label("Situation:");
                sitLabel.setPrefWidth(120);
                ObservableList<libItemChoice> sitChoices = getGroupChoices("SITUATIONS", "ENABLED=TRUE", modelPath);
                ComboBox<libItemChoice> mySitBox = new ComboBox<>(sitChoices);
                mySitBox.setPrefWidth(200);
                HBox hbox1 = new HBox(sitLabel, mySitBox);
                hbox1.setAlignment(Pos.CENTER_LEFT);
                final String tipText1 = "Select which Situation to use for exporting results";
                Tooltip myTooltip1 = new Tooltip(tipText1);
                mySitBox.setTooltip(myTooltip1);
                
                Label lineXferStatusLabel = new Label("Status:");
                lineXferStatusLabel.setPrefWidth(120);
                lineXferLabel = new Label();
                lineXferLabel.setPrefWidth(200);
                HBox hbox2 = new HBox(lineXferStatusLabel, lineXferLabel);
                hbox2.setAlignment(Pos.CENTER_LEFT);
                
                lineXferBtn = new Button("Calculate line Xfers");
                lineXferBtn.setPrefWidth(200);
                HBox hbox3 = new HBox(lineXferBtn);
                hbox3.setAlignment(Pos.CENTER_RIGHT);
                final String tipText3 = "Run the calculation for the line transfer functions.  This is likely to take a long time, depending on the length of the train and number of train speeds.";
                Tooltip myTooltip3 = new Tooltip(tipText3);
                myTooltip3.setPrefWidth(300);
                myTooltip3.setWrapText(true);
                lineXferBtn.setTooltip(myTooltip3);
                
                Label mapLabel = new Label("Output:");
                mapLabel.setPrefWidth(120);
                ObservableList<String> mapChoices = FXCollections.observableArrayList();
                mapChoices.addAll("HARMONOISE/IMAGINE", "Dutch RMR", "CNOSSOS-EU (Railway)", "CNOSSOS-EU (Industrial)", "TNPM");
                ComboBox<String> myMapBox = new ComboBox<>(mapChoices);
                myMapBox.setValue(mapChoices.get(0));
                myMapBox.setPrefWidth(200);
                HBox hbox4 = new HBox(mapLabel, myMapBox);
                hbox4.setAlignment(Pos.CENTER_LEFT);
                final String tipText4 = "Select which noise model protocol to assume for the exported output.";
                Tooltip myTooltip4 = new Tooltip(tipText4);
                myTooltip4.setPrefWidth(300);
                myTooltip4.setWrapText(true);
                myMapBox.setTooltip(myTooltip4);
                
                Label rec1Label = new Label("Passby receiver:");
                rec1Label.setPrefWidth(120);
                ComboBox<libItemChoice> rec1Box = new ComboBox<>();
                rec1Box.setPrefWidth(200);
                HBox hbox5 = new HBox(rec1Label, rec1Box);
                hbox5.setAlignment(Pos.CENTER_LEFT);
                final String tipText5 = "Select which receiver to use for optimisation of the output.";
                Tooltip myTooltip5 = new Tooltip(tipText5);
                rec1Box.setTooltip(myTooltip5);
                
                Label rec2Label = new Label("Standstill receiver:");
                rec2Label.setPrefWidth(120);
                ComboBox<libItemChoice> rec2Box = new ComboBox<>();
                rec2Box.setPrefWidth(200);
                HBox hbox6 = new HBox(rec2Label, rec2Box);
                hbox6.setAlignment(Pos.CENTER_LEFT);
                rec2Box.setTooltip(myTooltip5);
                
                Label rollLabel = new Label("Export rolling terms:");
                rollLabel.setPrefWidth(120);
                CheckBox rollCheck = new CheckBox();
                HBox hbox7 = new HBox(rollLabel, rollCheck);
                final String tipText7 = "Select whether to export roughness and rolling noise tranfer functions.";
                Tooltip myTooltip7 = new Tooltip(tipText7);
                myTooltip7.setPrefWidth(300);
                myTooltip7.setWrapText(true);
                rollCheck.setTooltip(myTooltip7);
                
                Label rollLabel2 = new Label("Include rolling noise:");
                rollLabel2.setPrefWidth(120);
                CheckBox rollCheck2 = new CheckBox();
                HBox hbox8 = new HBox(rollLabel2, rollCheck2);
                final String tipText8 = "Select whether to include rolling sources in the general sound power level emissions.  If exporting the rolling terms separately, this option should usually be unselected, to avoid duplication in your noise map model.";
                Tooltip myTooltip8 = new Tooltip(tipText8);
                myTooltip8.setPrefWidth(300);
                myTooltip8.setWrapText(true);
                rollCheck2.setTooltip(myTooltip8);
                
                exportMapBtn = new Button("Export data for noise mapping");
                exportMapBtn.setPrefWidth(200);
                HBox hbox9 = new HBox(exportMapBtn);
                hbox9.setAlignment(Pos.CENTER_RIGHT);
                final String tipText9 = "Exports the data to .csv files in your results folder.";
                Tooltip myTooltip9 = new Tooltip(tipText9);
                exportMapBtn.setTooltip(myTooltip9);
                
                Label exportStatusLabel = new Label("Status:");
                exportStatusLabel.setPrefWidth(120);
                Label exportLabel = new Label();
                exportLabel.setPrefWidth(200);
                HBox hbox10 = new HBox(exportStatusLabel, exportLabel);
                hbox10.setAlignment(Pos.CENTER_LEFT);
                
                Button exportGotoFolderBtn = new Button("Go to results folder");
                exportGotoFolderBtn.setPrefWidth(150);
                HBox hbox11 = new HBox(exportGotoFolderBtn);
                hbox11.setAlignment(Pos.CENTER_RIGHT);
                final String tipText11 = "Go to the folder containing the exported files.";
                Tooltip myTooltip11 = new Tooltip(tipText11);
                exportGotoFolderBtn.setTooltip(myTooltip11);
                
                lineXferBtn.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        lineXferLabel.setText("Calculating transfer functions...");
                        lineXferBtn.setDisable(true);
                        int sitID = mySitBox.getValue().dbID;
                        TNE_Calc_External.extResultsParams lineRes = new TNE_Calc_External.extResultsParams(sitID, modelPath, new File(externalResultsFolder, "/lineXfer"));
                        runLineTF(lineRes);
                    }                    
                });
                
                mySitBox.valueProperty().addListener(new ChangeListener<libItemChoice>() {
                    @Override
                    public void changed(ObservableValue ov, libItemChoice t, libItemChoice newValue) {
                        Integer recGroup = getdbValue_int("SITUATIONS", "ID", Integer.toString(newValue.dbID), "RECEIVERSGROUP", modelPath);
                        String speedType = getdbValue_string("SITUATIONS", "ID", Integer.toString(newValue.dbID), "SPEEDTYPE", modelPath);
                        boolean hasSpeedRange = speedType.contains("range") ? true : false;
                        double TRAINSPEED = getdbValue_double("SITUATIONS", "ID", Integer.toString(newValue.dbID), "TRAINSPEED", modelPath);
                        ArrayList<Double> trainSpeeds = new ArrayList<>();
                        if (hasSpeedRange) {
                            String speedValueString = getdbValue_string("SITUATIONS", "ID", Integer.toString(newValue.dbID), "TRAINSPEEDS", modelPath);
                            String[] speedValuesString = speedValueString.split(",", -1);
                            for (int i = 0; i < speedValuesString.length; i++) {
                                trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                            }
                        } else {
                            trainSpeeds.add(TRAINSPEED);
                        }
                        ObservableList<libItemChoice> rec1Choices = getGroupChoices("RECEIVERS", "RECEIVERSGROUP=" + recGroup.toString() + " AND TYPE='Passby'", modelPath);
                        ObservableList<libItemChoice> rec2Choices = getGroupChoices("RECEIVERS", "RECEIVERSGROUP=" + recGroup.toString() + " AND TYPE='Standstill'", modelPath);
                        rec2Choices.addAll(new libItemChoice("LpUnit", 0), new libItemChoice("Average", 0));
                        rec1Box.setItems(rec1Choices);
                        rec2Box.setItems(rec2Choices);
                        rec1Box.setValue(rec1Choices.get(0));
                        rec2Box.setValue(rec2Choices.get(0));
                        rec1Box.setDisable((trainSpeeds.size() == 1 && trainSpeeds.get(0) == 0));
                        rec2Box.setDisable((trainSpeeds.get(0) > 0));
                        // Check if line transfer functions already calculated
                        int sitID = mySitBox.getValue().dbID;
                        lineXferFolder = getSituationFolder(new File(externalResultsFolder, "/lineXfer"), sitID, modelPath, null);
                        if (lineXferFolder == null) {
                            lineXferLabel.setText("Line transfer functions not found");
                            lineXferBtn.setDisable(false);
                            exportMapBtn.setDisable(true);
                        }
                        else {
                            String lineXferStatus = TrainNoiseExpert.readStatus(lineXferFolder.getParentFile());
                            if (!lineXferStatus.toLowerCase().contains("ok")) {
                                lineXferLabel.setText("Error calculating line transfer functions");
                                lineXferBtn.setDisable(false);
                                exportMapBtn.setDisable(true);
                            }
                            else {
                                lineXferLabel.setText("Line transfer functions available");
                                lineXferBtn.setDisable(true);
                                exportMapBtn.setDisable(false);
                            }
                        }
                    }
                  });
                mySitBox.setValue(sitChoices.get(0));
                
                myMapBox.valueProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue ov, String t, String newValue) {
                        switch (newValue) {
                            case "HARMONOISE/IMAGINE":
                            case "CNOSSOS-EU (Railway)":
                                rollCheck.setDisable(false);
                                rollLabel.setDisable(false);
                                break;
                            default:
                                rollCheck.setDisable(true);
                                rollLabel.setDisable(true);
                                rollCheck.setSelected(false);                               
                                break;
                        }
                    }
                  });
                
                VBox vbox = new VBox();
                vbox.setSpacing(5);
                vbox.getChildren().addAll(hbox1, hbox2, hbox3, new Separator(), hbox4, hbox5, hbox6, hbox7, hbox8, new Separator(), hbox9, hbox10, hbox11);
                exportDialog.getDialogPane().setContent(vbox);
                
                exportMapBtn.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        Platform.runLater(() -> {
                            exportLabel.setText("Exporting...");
                        });
                        int sitID = mySitBox.getValue().dbID;
                        String sitName = mySitBox.getValue().name;
                        int recID = rec1Box.getValue().dbID;
                        String recName = rec1Box.getValue().name;
                        int rec2ID = rec2Box.getValue().dbID;
                        String rec2Name = rec2Box.getValue().name;
                        boolean exportRollingTerms = rollCheck.isSelected();
                        boolean includeRollingNoise = rollCheck2.isSelected();
                        String mapType = myMapBox.getValue();
                        TNE_Calc_External.extResultsParams mapRes = new TNE_Calc_External.extResultsParams(sitID, sitName, recID, recName, rec2ID, rec2Name, modelPath, externalResultsFolder, mapType, exportRollingTerms, includeRollingNoise);
                        try {
                            TNE_Calc_External.exportMapResults(mapRes);
                            Platform.runLater(() -> {
                                exportLabel.setText("Done");
                            });
                        }
                        catch (Exception err) {
                            Platform.runLater(() -> {
                                exportLabel.setText("ERROR");
                            });
                        }
                    }                    
                });
                
                exportGotoFolderBtn.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(final ActionEvent e) {
                        try {
                            Desktop.getDesktop().open(externalResultsFolder);
                        } catch (IOException ee) {
                            TNEprint("Problem opening results folder", "red");
                        }
                    }                    
                });
                
                exportDialog.showAndWait();
                restartDatabase();
                try {
                    TrainNoiseExpert.deleteFolder(new File(externalResultsFolder, "Current").toPath());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Please load external noise results first.", "External noise results not found");
                TNEalertClass.error();
            }
        }
        else {
            TNEprint("No results loaded");
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Please load external noise results first.", "External noise results not found");
            TNEalertClass.error();
        }
    }

}
