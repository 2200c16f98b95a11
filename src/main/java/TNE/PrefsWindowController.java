/*
 * Edits the application's preferences, which live in static TrainNoiseExpert fields and are
 * persisted in TrainNoiseExpert.TNEprefs. prefsWindow_openevent copies those fields into the
 * controls. closePrefsWindow copies the controls back and stores each value under a fixed key. It
 * also pushes the beta and 3D directivity settings straight into the main window before closing
 * the stage. initialize adds a browse button and an existence check for the global library path.
 * prefsWindow_openevent should run each time the window is shown, because closePrefsWindow saves
 * whatever the controls currently hold.
 */
package TNE;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 *
 * controller for the preferences window
 */
public class PrefsWindowController implements Initializable {
    @FXML private Button TNEpref_OkBtn;
    @FXML private TextField TNEpref_AuthorBox;
    @FXML private TextField TNEpref_OrgBox;
    @FXML private CheckBox TNEpref_ResumeCheck;
    @FXML private CheckBox TNEpref_BetaCheck;
    @FXML private CheckBox TNEpref_VersionCheck;
    @FXML private CheckBox TNEpref_Dir3DCheck;
    @FXML private CheckBox TNEpref_LegacyMCRCheck;
    @FXML private TextField TNEpref_GlobalLibBox;
    @FXML private Button TNEpref_GlobalLibBtn;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
    //initialize input for global library specification
    TNEpref_GlobalLibBtn.setText("");
    TNEpref_GlobalLibBtn.setGraphic(new FXMLDocumentController.menuIcon("\uf07c"));
    TNEpref_GlobalLibBtn.setOnAction(new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent e) {
            // get default folder for global library search
            String previousPath = new FXMLDocumentController.defFilePath(TNEpref_GlobalLibBox.getText()).longPath;
            // The dialog starts in the parent folder of TNE_templatePath, or in the folder of the
            // current field path when that path is non-blank and exists on disk.
            File startLoc = new File(TrainNoiseExpert.TNE_templatePath).getParentFile();
            if (!FXMLDocumentController.isBlankOrNull(previousPath)) {
                File previousFile = new File(previousPath);
                if (previousFile.exists()) {
                    startLoc = previousFile.getParentFile();
                }
            }

            //open file dialog
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory(startLoc);
            fileChooser.setTitle("Select Train Noise Expert project file");
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("model files (*.tnem, *.tneb) )", "*.tnem", "*.tneb"));
            File selectedFile = fileChooser.showOpenDialog(TrainNoiseExpert.mainStage);
            // A cancelled dialog returns null and leaves the field as it was.
            if (selectedFile != null) {
                //update folder name text field
                String newPath = new FXMLDocumentController.defFilePath(selectedFile.getPath()).longPath;
                TNEpref_GlobalLibBox.setText(newPath);
            }
        } });
    //add a tester for path validity
    TNEpref_GlobalLibBox.textProperty().addListener( (ChangeListener<String>) (observable, oldValue, newValue) -> {
        // flag the field as invalid when the path does not exist
        if (newValue != null && new File(new FXMLDocumentController.defFilePath(newValue).longPath).exists()) {
            TNEpref_GlobalLibBox.getStyleClass().remove("TNE_invalidField");
        }
        else {
            FXMLDocumentController.TNEprint("invalid");
            // The contains check keeps the class from being added twice; the remove above does
            // nothing when the class is absent.
            if (!TNEpref_GlobalLibBox.getStyleClass().contains("TNE_invalidField")) TNEpref_GlobalLibBox.getStyleClass().add("TNE_invalidField");
        }
    });
    }
    public void prefsWindow_openevent() {
        TNEpref_AuthorBox.setText(TrainNoiseExpert.TNEpref_Author);
        TNEpref_OrgBox.setText(TrainNoiseExpert.TNEpref_Organisation);
        TNEpref_ResumeCheck.setSelected(TrainNoiseExpert.TNEpref_ResumeAtStart);
        TNEpref_BetaCheck.setSelected(TrainNoiseExpert.TNEpref_AllowBeta);
        TNEpref_VersionCheck.setSelected(TrainNoiseExpert.TNEpref_CheckVersionAtStart);
        TNEpref_Dir3DCheck.setSelected(TrainNoiseExpert.TNEpref_Enable3dDirectivities);
        TNEpref_LegacyMCRCheck.setSelected(TrainNoiseExpert.TNEpref_UseLegacyMCR);
        // When this text differs from what the field held, the validity listener runs, so a
        // library path that no longer exists is flagged as soon as the window is filled.
        TNEpref_GlobalLibBox.setText(TrainNoiseExpert.TNEpref_GlobalLibLocation);
    }

    @FXML public void closePrefsWindow() {
        //apply any local changes
        TrainNoiseExpert.TNEpref_Author = TNEpref_AuthorBox.getText();
        TrainNoiseExpert.TNEpref_Organisation = TNEpref_OrgBox.getText();
        TrainNoiseExpert.TNEpref_GlobalLibLocation = TNEpref_GlobalLibBox.getText();
        TrainNoiseExpert.TNEpref_ResumeAtStart = TNEpref_ResumeCheck.isSelected();
        TrainNoiseExpert.TNEpref_AllowBeta = TNEpref_BetaCheck.isSelected();
        TrainNoiseExpert.TNEpref_CheckVersionAtStart = TNEpref_VersionCheck.isSelected();
        TrainNoiseExpert.TNEpref_Enable3dDirectivities = TNEpref_Dir3DCheck.isSelected();
        TrainNoiseExpert.TNEpref_UseLegacyMCR = TNEpref_LegacyMCRCheck.isSelected();
        // set the main MCR_version global var
        if (TrainNoiseExpert.TNEpref_UseLegacyMCR) {TrainNoiseExpert.MCR_version = "2011b";}
        else {TrainNoiseExpert.MCR_version = "2024a";}
        //apply preferences settings
        TrainNoiseExpert.TNEprefs.put("Author",noNull(TrainNoiseExpert.TNEpref_Author));
        TrainNoiseExpert.TNEprefs.put("Organisation",noNull(TrainNoiseExpert.TNEpref_Organisation));
        TrainNoiseExpert.TNEprefs.put("GlobalLibLocation",noNull(TrainNoiseExpert.TNEpref_GlobalLibLocation));
        TrainNoiseExpert.TNEprefs.putBoolean("ResumeAtStart", TrainNoiseExpert.TNEpref_ResumeAtStart);
        TrainNoiseExpert.TNEprefs.putBoolean("AllowBetaFeatures", TrainNoiseExpert.TNEpref_AllowBeta);
        // The export noise map menu item is shown or hidden straight away to match the beta
        // setting.
        TrainNoiseExpert.TNEcontroller.exportNoiseMap_menubtn.setVisible(TrainNoiseExpert.TNEpref_AllowBeta); //immediately update this beta feature to the GUI
        TrainNoiseExpert.TNEprefs.putBoolean("CheckVersionAtStart", TrainNoiseExpert.TNEpref_CheckVersionAtStart);
        TrainNoiseExpert.TNEprefs.putBoolean("Enable3dDirectivities", TrainNoiseExpert.TNEpref_Enable3dDirectivities);
        // Turning 3D directivities off disables the main window's all-directivities check box, and
        // turning them on enables it again.
        TrainNoiseExpert.TNEcontroller.TNE_show3dAllDir_check.setDisable(!TrainNoiseExpert.TNEpref_Enable3dDirectivities);
        if (!TrainNoiseExpert.TNEpref_Enable3dDirectivities) {  // deactivate possible currently selected item and trigger event to update model results if needed
            TrainNoiseExpert.TNEcontroller.TNE_show3dAllDir_check.setSelected(false);
            // setSelected alone fires no ActionEvent, so the event is fired by hand to run the
            // check box's action handler as if the user had cleared it.
            TrainNoiseExpert.TNEcontroller.TNE_show3dAllDir_check.fireEvent(new ActionEvent());
        }
        TrainNoiseExpert.TNEprefs.putBoolean("UseLegacyMCR", TrainNoiseExpert.TNEpref_UseLegacyMCR);
        // The stage closes only after every value has been stored and the main window updated.
        TrainNoiseExpert.prefsWindow_stage.close();
    }

    // utility to inject empty string in place of null
    public static String noNull(String input) {
        // For example, null becomes "" while "abc" is returned unchanged.
        return input == null ? "" : input;
    }
}
