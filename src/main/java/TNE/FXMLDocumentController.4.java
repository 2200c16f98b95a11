package TNE;
import java.io.File;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.WindowEvent;

public class FXMLDocumentController implements Initializable {
    
    @FXML public TreeView<TNE_DataCellItem> TNE_TreeView;
    
    public TNE_License active_TNE_License;
    public static boolean TNEproject_dirty = false;
    public static boolean TNEproject_isStarting = true;
    
    @FXML private Slider modelZoom_sldr;
    @FXML public Group longtrainCanvas_contentGroup; 
    @FXML private ScrollPane modelView_scrollPane;
    @FXML public TableView<TNE_property> TNE_propertyTable;
    @FXML public AnchorPane propertyTableAnchor;
    @FXML public TextArea runLog;
    @FXML public Label TNE_chart_ylabel;
    @FXML private ChoiceBox<String> resultsWeightingBox;
    @FXML public Label TNE_contChart_ylabel;
    @FXML public Label TNE_chart_ylabel_rollpower;
    @FXML public Label TNE_chart_ylabel_rollpressure;

    
    /* ================ INITIALISATION ===================================================================================================== */
    
    private void initialiseResultsWeightingChoices() {
        resultsWeightingBox.setItems(FXCollections.observableArrayList("Linear", "A-weighted", "Linear spectrum; A-weighted totals"));
        resultsWeightingBox.setValue("Linear spectrum; A-weighted totals");
        
        resultsWeightingBox.valueProperty().addListener(new ChangeListener<String>() {
            @Override 
            public void changed(ObservableValue ov, String oldValue, String newValue) {
                switch (newValue) {
                    case "Linear":
                        TrainNoiseExpert.resultsWeighting = "lin";
                        setLAeqLabel("Leq,Tp");
                        setLAeqLabel("Lw","rollingpower");
                        setLAELabel("LE");
                        setLAmaxLabel("Lmax");
                        TNE_chart_ylabel.setText("Sound pressure level (dB re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_contChart_ylabel.setText("Sound pressure level, L" + subscript("eq,Tp") + " (dB re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_chart_ylabel_rollpressure.setText("Sound pressure level (dB re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_chart_ylabel_rollpower.setText("Sound power level (dB re 10" + superscript("-12") + " W)");

                        break;
                    case "A-weighted":
                        TrainNoiseExpert.resultsWeighting = "aweight";
                        setLAeqLabel("LAeq,Tp");
                        setLAeqLabel("LwA","rollingpower");
                        setLAELabel("LAE");
                        setLAmaxLabel("LA,max");
                        TNE_chart_ylabel.setText("Sound pressure level (dBA re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_contChart_ylabel.setText("Sound pressure level, L" + subscript("Aeq,Tp") + " (dBA re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_chart_ylabel_rollpressure.setText("Sound pressure level (dBA re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_chart_ylabel_rollpower.setText("Sound power level (dBA re 10" + superscript("-12") + " W)");
                        break;
                    case "Linear spectrum; A-weighted totals":
                        TrainNoiseExpert.resultsWeighting = "linspec_atot";
                        setLAeqLabel("LAeq,Tp");
                        setLAeqLabel("LwA","rollingpower");
                        setLAELabel("LAE");
                        setLAmaxLabel("LA,max");
                        TNE_chart_ylabel.setText("Sound pressure level (dB re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_contChart_ylabel.setText("Sound pressure level, L" + subscript("Aeq,Tp") + " (dBA re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_chart_ylabel_rollpressure.setText("Sound pressure level (dB re 2 x 10" + superscript("-5") + " Pa)");
                        TNE_chart_ylabel_rollpower.setText("Sound power level (dB re 10" + superscript("-12") + " W)");
                        break;
                }
                TNE_Graph.plotResults(TrainNoiseExpert.currentResults,true);
            }
        });
    }
    private void initialiseResultsMenus() {

    }
    public void clearProject() {
        restartDatabase();
        TrainNoiseExpert.TNE_projectPath = null;
        longtrainCanvas_contentGroup.getChildren().clear();
        TNE_TreeView.setRoot(null);
        propertyTableAnchor.getChildren().remove(TNE_propertyTable);
        if (!TNEproject_isStarting) TNE_Graph.initialiseCharts();
        TNEproject_dirty(false);
    }

    private void initialiseDatabase() {
        if (TrainNoiseExpert.TNEpref_ResumeAtStart) {
            if (isBlankOrNull(TrainNoiseExpert.TNEpref_RecentFile1)) { //If no preference for recent file is set, just make a new database
                newProject();
            } else if (!new File(TrainNoiseExpert.TNEpref_RecentFile1, "model.tnem").exists()) { //most recent file chosen does not exist for some reason
                newProject();
            } else {//Open the most recent file
                openProject(new File(TrainNoiseExpert.TNEpref_RecentFile1), false);
            }
        } else {
            newProject();
        }
    }

    private void initialiseZoomSlider() {
        modelZoom_sldr.valueProperty().addListener(new ChangeListener<Number>()  {
            @Override public void changed(ObservableValue<? extends Number> ov, Number old_val, Number new_val) {
                // Keep the view centred on the same model point while scaling
                Point2D viewCenter = scrollviewCenter(modelView_scrollPane, old_val.doubleValue()); //Scroller position before scaling
                Double modelScale = new_val.doubleValue();
                repositionScroller(modelView_scrollPane, modelScale, viewCenter);

                longtrainCanvas_contentGroup.setScaleX(new_val.doubleValue());
                longtrainCanvas_contentGroup.setScaleY(new_val.doubleValue());
            }    
        });
    }


    @FXML
    public void TNE_quit() {
        TrainNoiseExpert.mainStage.fireEvent(new WindowEvent(TrainNoiseExpert.mainStage, WindowEvent.WINDOW_CLOSE_REQUEST)); //trigger the "do you want to close?" pop up
    }
    @FXML
    public void TNE_about() {
        TNE_About.show();
    }
    @FXML
    public void TNE_checkNewVersion() {
        TNE_Database.checkNewVersion(true);
    }
    @FXML
    public void TNE_calculateTDR() {
        TNE_Graph.plotTDR();
    }
    
    public void initialize_aftershow() {
        Platform.runLater(() -> {
            active_TNE_License = new TNE_License();
            TrainNoiseExpert.mainStage.setTitle(TrainNoiseExpert.TNE_projectName + (TrainNoiseExpert.readOnly ? " (Read only)" : "") + " - Train Noise Expert" + (TrainNoiseExpert.demoMode ? " [DEMO]" : "")); // Update app window title with project name etc.

            TNE_Database.logActivity(active_TNE_License, "TNE launched ("+active_TNE_License.lic_mode+")");
            if (TrainNoiseExpert.TNEpref_CheckVersionAtStart) TNE_Database.checkNewVersion(false);
            TNE_Graph.initialiseCharts();
            TNEproject_isStarting = false;
        });
        modelView_scrollPane.setVvalue(0.5);
        runLog.setCache(false);
        ScrollPane sp = (ScrollPane)(runLog.getChildrenUnmodifiable()).get(0);
        sp.setCache(false);
        for(Node n : sp.getChildrenUnmodifiable()) {
            n.setCache(false);
        }
        
        refresh3Dlabels();
    }
    
    /* ================ ANIMATION ========================================================================================================== */
    
    private void StartStopAnimation_ButtonAction(ActionEvent event) {
        startBackgroundAnimation();
    }
}
