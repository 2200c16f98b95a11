/*
 * Sets up and launches boundary element runs from a window whose choice boxes are filled from the
 * folders of the last rolling noise result. BEWindow_openevent lists the operating-condition
 * folders under the Rolling results folder into BE_sitBox. Each value change there calls
 * updateWheels through the listener added in initialize, and updateWheels lists that condition's
 * wheel folders into BE_wheelBox. The two run buttons each start a TNE_Calc_BE.run_BE task on its
 * own thread, passing "BE" or "Field" as the mode. initialize must run before BEWindow_openevent
 * so that the listener is in place when the first condition is selected.
 */
package TNE;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class BoundaryElementWindowController implements Initializable {
    @FXML public ChoiceBox<String> BE_wheelBox;
    @FXML public TextField BE_cbgeomBox;
    @FXML public TextField BE_cbfgeomBox;
    @FXML public Button BE_runBEbtn;
    @FXML public TextField BE_BEstatusBox;
    @FXML public ChoiceBox<String> BE_cbnodesBox;
    @FXML public TextField BE_addnodesBox;
    @FXML public Button BE_runPressureBtn;
    @FXML public TextField BE_pressureStatusBox;
    @FXML public TextField BE_pressureResultsBox;
    @FXML public Button BE_closeBtn;
    @FXML public ChoiceBox<String> BE_sitBox;
    @FXML public TextField BE_meshResBox;
    @FXML public TextField BE_vehLengthBox;
    @FXML public TextField BE_wheelLocBox;
    @FXML public TextField BE_railgeomBox;
    @FXML public TextField BE_flowresBox;
    @FXML public ChoiceBox<String> BE_componentBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //initialise option on boundary element BE_cbnodesBox
        BE_cbnodesBox.getItems().add("Carbody geometry without fairing");
        BE_cbnodesBox.getItems().add("Carbody geometry with fairing");
        BE_cbnodesBox.getItems().add("None");
        // The first option is preselected, while BE_componentBox below gets its five options but
        // no preselected value.
        BE_cbnodesBox.setValue("Carbody geometry without fairing");
        //BE_componentBox will contain options
        BE_componentBox.getItems().add("Sleeper");
        BE_componentBox.getItems().add("Vertical rail");
        BE_componentBox.getItems().add("Lateral rail");
        BE_componentBox.getItems().add("Axial wheel modes");
        BE_componentBox.getItems().add("Radial wheel modes");
        //an update of BE_sitBox choices will trigger an update of BE_wheelBox
        BE_sitBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue ov, String t, String t1) {
                updateWheels(t1);
            }
        });
    }

    @FXML public void closeBEWindow() {
        TrainNoiseExpert.BEWindow_stage.close();
    }

    public void BEWindow_openevent() {
        // updateWheels builds the same path with the condition name appended, so both depend on
        // TNE_projectPath and TNE_Graph.lastResultFolderName being set.
        File rollingResultsFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" +
                TNE_Graph.lastResultFolderName + "/Rolling/");
        // check if there are results from a noise calculation
        if (rollingResultsFolder.exists()) {
            //get list of operating conditions
            File[] sitFolders = rollingResultsFolder.listFiles(new FileFilter() {
                @Override public boolean accept(File f) {
                    // Only directories whose names start with four digits and an underscore pass:
                    // "0003_a" is kept, while "003_a" or a plain file named "0003_a" is skipped.
                    return f.isDirectory() && f.getName().matches("\\d{4}_.*");
                }
            });
            // Files sort lexicographically by path, so zero-padded prefixes come out in numeric
            // order: 0002_a comes before 0010_a.
            Arrays.sort(sitFolders);
            BE_sitBox.getItems().clear();
            for (File sitFolder : sitFolders) {
                BE_sitBox.getItems().add(sitFolder.getName());
            }
            // Selecting the first condition changes the box value, and through the listener this
            // fills BE_wheelBox.
            BE_sitBox.setValue(BE_sitBox.getItems().get(0));
        }
        else {
            FXMLDocumentController.TNEalertClass.error("No rolling results loaded!  Please load rolling noise results first.","Boundary element calculation setup", TrainNoiseExpert.mainStage);
        }
    }

    public void updateWheels(String sit) {
        BE_wheelBox.getItems().clear();
        if (sit != null) {
            //get list of wheels
            File sitFolder = new File(TrainNoiseExpert.TNE_projectPath + "/Results/" +
                    TNE_Graph.lastResultFolderName + "/Rolling/" + sit + "/");
            // Wheel folders must follow the same four-digits-and-underscore naming as condition
            // folders to be listed.
            File[] wheelFolders = sitFolder.listFiles(new FileFilter() {
                @Override public boolean accept(File f) {
                    return f.isDirectory() && f.getName().matches("\\d{4}_.*");
                }
            });
            Arrays.sort(wheelFolders);
            for (File wheelFolder : wheelFolders) {
                BE_wheelBox.getItems().add(wheelFolder.getName());
            }
            // The first wheel is preselected.
            BE_wheelBox.setValue(BE_wheelBox.getItems().get(0));
        }
    }

    @FXML public void runBE() {
        FXMLDocumentController.TNEprint("Starting BE calculation...");
        TrainNoiseExpert.TNEcontroller.TNElog("Starting BE calculation...");
        TNE_Calc_BE.run_BE myCalc = new TNE_Calc_BE.run_BE("BE");
        // The task runs off the JavaFX application thread, so this handler returns at once while
        // the calculation continues.
        new Thread(myCalc).start();
    }

    @FXML public void runBEfield() {
        FXMLDocumentController.TNEprint("Starting BE field pressure calculation...");
        TrainNoiseExpert.TNEcontroller.TNElog("Starting BE field pressure calculation...");
        // Same launch as runBE; the only difference is the "Field" mode string given to run_BE.
        TNE_Calc_BE.run_BE myCalc = new TNE_Calc_BE.run_BE("Field");
        new Thread(myCalc).start();
    }

}
