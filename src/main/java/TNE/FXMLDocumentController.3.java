package TNE;
import java.util.Locale;
import java.util.Objects;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

public class FXMLDocumentController implements Initializable {

    public static double scaleFactor3d = 1;
    public static double dirFreq = 500;
    
    /** Rotation about the X axis */
    public static Rotate camera_xrot = new Rotate(0, Rotate.X_AXIS);
    /** Rotation about the Y axis */
    public static Rotate camera_yrot = new Rotate(0, Rotate.Y_AXIS);
    /** Camera position */
    public static Translate camera_translate = new Translate();
    
    /** Base 3D group contained in the anchor pane */
    public Group TNE_3dGroup;
    
    @FXML
    public AnchorPane TNE_3dAnchor;
    
    /** Camera lateral adjustment slider*/
    @FXML
    public Slider model3d_position_sldr;
    /** Camera height slider*/
    @FXML
    public Slider model3d_height_sldr;
    /** Camera distance slider*/
    @FXML
    public Slider model3d_dist_sldr;
    /** Camera azimuthal rotation slider */
    @FXML
    public Slider model3d_rot_sldr;
    /** Camera tilt slider */
    @FXML
    public Slider model3d_tilt_sldr;

    @FXML
    private Label model3d_pos_lbl;
    @FXML
    private Label model3d_height_lbl;
    @FXML
    private Label model3d_dist_lbl;
    @FXML
    private Label model3d_rot_lbl;
    @FXML
    private Label model3d_tilt_lbl;
    
    /** Start of automated flyaround */
    @FXML
    public Button model3d_flystart_btn;
    /** Stop flyaround */
    @FXML
    public Button model3d_flystop_btn;
    /** Flyaround length, seconds / rotation */
    @FXML
    public Spinner<Integer> model3d_flytime_spnr;
    
    @FXML
    private SplitPane model3d_split;
    
    /** Controls contained TitledPane */
    @FXML
    private TitledPane model3d_controls_pane;
     /** Camera view reset button */
    @FXML
    private Button model3d_reset_btn;
    
    /** Model refresh button */
    @FXML
    public Button model3d_refresh_btn;
    
    /**
     * Combo box item pairing a display name with a database ID.
     */
    public static class libItemChoice {
        public String name;
        public int dbID;
                
        /**
         * Simple constructor sets the fields
         * @param name
         * @param dbID 
         */
        libItemChoice(String name, int dbID) {
            this.dbID = dbID;
            this.name = name;
        }

        /**
         * toString returns the name. Allows this class to work with a JavaFX combo box.
         * @return name field
         */
        @Override
        public String toString() {
            return this.name;
        }
    }
    
    /** Listing of tracks etc to allow a preset view to be selected */
    @FXML
    private ComboBox<libItemChoice> model3d_presetview_box;
    
    /** Enables automatic view loading when a preset is selected */
    public static boolean model3d_presetview_box_autoupdate = true;
    
    /** Control visibility of directivities */
    @FXML
    public CheckBox TNE_show3dAllDir_check;
    @FXML
    private CheckBox TNE_show3dPointDir_check;
    @FXML
    private CheckBox TNE_show3dAreaDir_check;
    @FXML
    private CheckBox TNE_show3dBoxDir_check;
    
    /** Change the directivity size */
    @FXML
    public Slider TNE_3dDirScale_sldr;
    /** Directivity scaling factor applied to each displayed directivity */
    public static double model3d_dirViewScale = 1;
    /** Label to display scale factor */
    @FXML
    private Label TNE_3dDirScale_lbl;
    
    /** Control visibility of receiver points and labels */
    @FXML
    private CheckBox TNE_show3dAllRec_check;
    @FXML
    private CheckBox TNE_show3dPassbyRec_check;
    @FXML
    private CheckBox TNE_show3dStandstillRec_check;
    @FXML
    private CheckBox TNE_show3dRecLabels_check;
    
    /** Display source parent labels on 3D view */
    @FXML
    private CheckBox TNE_show3dSourceLabels_check;
    
    /** Control visibility of track geometry */
    @FXML
    private CheckBox TNE_show3dTrack_check;
    
    /** Control visibility of grid */
    @FXML
    private CheckBox TNE_show3dGrid_check;
    
    /** Control visibility of arrow */
    @FXML
    private CheckBox TNE_show3dArrow_check;
    
     /** Control visibility of arbitrary objects */
    @FXML
    private CheckBox TNE_show3dArbitrary_check;

    /** Control visibility of axes */
    @FXML
    private CheckBox TNE_show3dAxes_check;
    
    /** 3D directivity view display frequency */
    @FXML
    private Spinner<String> model3d_dirFreq_spnr;
    
    /** 3D directivity view update button, re-applies current frequency selection */
    @FXML
    private Button model3d_dirUpdate_btn;
  
    
    /** Control visibility of barriers */
    @FXML
    private CheckBox TNE_show3dBarriers_check;
    
    /** Option to hide disabled objects */
    @FXML
    public CheckBox TNE_hideDisabled_check;
    
    
    /** Controls visibility of situation label */
    @FXML
    private CheckBox TNE_showSituation_check;
    
    /** Controls visibility of logo */
    @FXML
    private CheckBox TNE_showLogo_check;
    
    
    /**
     * Conects the 3D controls to their respective functions.
     */
    private void initialise3dControls() {
        
        // prevent collapsing of controls when split pane resized
        model3d_split.setResizableWithParent(model3d_controls_pane, false);
        
        // populate preset view list
        model3d_presetview_box_refresh(-1);

        // action on selection
        model3d_presetview_box.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (model3d_presetview_box.getValue() != null 
                        && model3d_presetview_box_autoupdate) {
                    TNE_3dModelViewObject.loadView(model3d_presetview_box.getValue().dbID);
                }
            }
        }); 
        
        // flyaround time in seconds / rotation
        SpinnerValueFactory<Integer> valueFactory = 
        new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 60, 20);
        model3d_flytime_spnr.setValueFactory(valueFactory);
        

        // directivity frequency display
        // 1/3 octave centres which lie between 20 Hz and 20 kHz
        ObservableList<String> dirFreqList = FXCollections.observableArrayList(
                "20",
                "25",
                "31.5",
                "40",
                "50",
                "63",
                "80",
                "100",
                "125",
                "160",
                "200",
                "250",
                "315",
                "400",
                "500",
                "630",
                "800",
                "1000",
                "1250",
                "1600",
                "2000",
                "2500",
                "3150",
                "4000",
                "5000",
                "6300",
                "8000",
                "10000"
        );
        SpinnerValueFactory<String> spnrDoubleFactory =
                new SpinnerValueFactory.ListSpinnerValueFactory<String>(dirFreqList);
        model3d_dirFreq_spnr.setValueFactory(spnrDoubleFactory);
        model3d_dirFreq_spnr.getValueFactory().setValue("500");

        model3d_dirUpdate_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                dirFreq = Double.parseDouble(model3d_dirFreq_spnr.getValue());
                // redraw directivities
                for (Node node : TNE_3dGroup.lookupAll(".TNE_pointDir")) {
                    TNE_3dModelViewObject.TNE_GO_Dir3D myDir = (TNE_3dModelViewObject.TNE_GO_Dir3D) node;
                    myDir.draw();
                }
            }
        });
        
        // reset position / orientation / zoom
        model3d_reset_btn.setOnAction((ActionEvent e) -> {
            if (model3d_presetview_box.getValue() == model3d_presetview_box.getItems().get(0)){
                TNE_3dModelViewObject.resetCamera();
                TNE_3dModelViewObject.updateCameraSliders();
            } else {
                // selecting the first item lets the combo box action load its view
                model3d_presetview_box.setValue(
                        model3d_presetview_box.getItems().get(0));
            }
            refresh3Dlabels();
        });
        
        model3d_position_sldr.valueProperty().addListener(new ChangeListener<Number>(){            
            @Override
            public void changed(
                    ObservableValue<? extends Number>ov,
                    Number old_val,
                    Number new_val
            )
            {
                // lateral movement in model units
                camera_translate.setX(new_val.doubleValue() * scaleFactor3d);
                // string update
                model3d_pos_lbl.setText(String.format(
                        Locale.UK, 
                        "%1$.1f",
                        new_val.doubleValue()
                ));
                refresh3Dlabels();
            }
        });
        
        model3d_height_sldr.valueProperty().addListener(new ChangeListener<Number>(){            
            @Override
            public void changed(
                    ObservableValue<? extends Number>ov,
                    Number old_val,
                    Number new_val
            )
            {
                // vertical movement in model units
                camera_translate.setY(-new_val.doubleValue() * scaleFactor3d);
                // string update
                model3d_height_lbl.setText(String.format(
                        Locale.UK, 
                        "%1$.1f",
                        new_val.doubleValue()
                ));
                refresh3Dlabels();
            }
        });
        
        model3d_dist_sldr.valueProperty().addListener(new ChangeListener<Number>(){            
            @Override
            public void changed(       
                    ObservableValue<? extends Number>ov,
                    Number old_val, 
                    Number new_val
            )
            {
                // zoom movement in model units
                camera_translate.setZ(-new_val.doubleValue() * scaleFactor3d);
                // string update
                model3d_dist_lbl.setText(String.format(
                        Locale.UK, 
                        "%1$.1f",
                        new_val.doubleValue()
                ));
                refresh3Dlabels();
            }
        });
        
        // azimuthal rotation slider
        model3d_rot_sldr.valueProperty().addListener(new ChangeListener<Number>(){            
            @Override
            public void changed(
                    ObservableValue<? extends Number>ov,
                    Number old_val, 
                    Number new_val
            )
            {                
                // azimuthal rotation (degrees)
                camera_yrot.setAngle(new_val.doubleValue());
                
                // keep the tilt axis perpendicular to the azimuth direction
                camera_xrot.setAxis(
                        new Point3D(
                                Math.cos(Math.toRadians(new_val.doubleValue())), 
                                0, 
                                -Math.sin(Math.toRadians(new_val.doubleValue())) 
                        )
                );
                
                // string update
                model3d_rot_lbl.setText(String.format(
                        Locale.UK, 
                        "%1$.1f",
                        new_val.doubleValue()
                ));
                refresh3Dlabels();
            }
        });
        
        model3d_tilt_sldr.valueProperty().addListener(new ChangeListener<Number>(){            
            @Override
            public void changed(
                    ObservableValue<? extends Number>ov, 
                    Number old_val, 
                    Number new_val
            )
            {
                // tilt movement in degrees
                camera_xrot.setAngle(new_val.doubleValue());
                
                // string update
                model3d_tilt_lbl.setText(String.format(
                        Locale.UK, 
                        "%1$.1f",
                        new_val.doubleValue()
                ));
                refresh3Dlabels();
            }
        });
        
        // start animation
        model3d_flystart_btn.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * Hides the 3D labels and starts the flyaround
             * @param e - action event fired by button
             */
            @Override
            public void handle(ActionEvent e) {
                for (Node node : TrainNoiseExpert.TNEcontroller.TNE_3dAnchor.lookupAll(".TNE_3dLabel")) {
                    node.getStyleClass().add("TNE_hidden");
                } 
                TNE_3dModelViewObject.flyaround_start();
            }
        });
        
        // stop animation
        model3d_flystop_btn.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * Stops the flyaround and shows the 3D labels again
             * @param e - action event fired by button
             */
            @Override
            public void handle(ActionEvent e) {
                TNE_3dModelViewObject.flyaround_stop();
                refresh3Dlabels();
                for (Node node : TrainNoiseExpert.TNEcontroller.TNE_3dAnchor.lookupAll(".TNE_3dLabel")) {
                    node.getStyleClass().removeAll("TNE_hidden");
                } 
            }
        });
        
        // refresh data
        model3d_refresh_btn.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by button
             */
            @Override
            public void handle(ActionEvent e){
                refreshTreeView();
                refresh3Dlabels();
            }
        });
        
        // control passby directivity visibility
        // not necessary
        TNE_show3dPointDir_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_pointDir")) {
                    node.setVisible(TNE_show3dAllDir_check.isSelected() && TNE_show3dPointDir_check.isSelected());
                }
            }
        });
        TNE_show3dPointDir_check.setVisible(false);
        TNE_show3dPointDir_check.setManaged(false);
        
        // control area directivity visibility
        // not necessary
        TNE_show3dAreaDir_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_areaDir")) {
                    node.setVisible(TNE_show3dAllDir_check.isSelected() && TNE_show3dAreaDir_check.isSelected());
                }
            }
        });
        TNE_show3dAreaDir_check.setVisible(false);
        TNE_show3dAreaDir_check.setManaged(false);
        
        // control box directivity visibility
        // not necessary
        TNE_show3dBoxDir_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_boxDir")) {
                    node.setVisible(TNE_show3dAllDir_check.isSelected() && TNE_show3dBoxDir_check.isSelected());
                }
            }
        });
        TNE_show3dBoxDir_check.setVisible(false);
        TNE_show3dBoxDir_check.setManaged(false);
        
        // control visibility of directivities
        // also disabled if preference set
        TNE_show3dAllDir_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                TNE_show3dPointDir_check.fireEvent(new ActionEvent());
                TNE_show3dAreaDir_check.fireEvent(new ActionEvent());
                TNE_show3dBoxDir_check.fireEvent(new ActionEvent());
            }
        });
        
        TNE_show3dAllDir_check.setDisable(!TrainNoiseExpert.TNEpref_Enable3dDirectivities);
        if (!TrainNoiseExpert.TNEpref_Enable3dDirectivities) {
            TNE_show3dAllDir_check.setSelected(false);
        }

        // control directivity scaling
        TNE_3dDirScale_sldr.valueProperty().addListener(new ChangeListener<Number>(){            
            @Override
            public void changed(
                    ObservableValue<? extends Number>ov,
                    Number old_val,
                    Number new_val
            )
            {
                model3d_dirViewScale = new_val.doubleValue();
                TNE_3dDirScale_lbl.setText(String.format(
                        Locale.UK, 
                        "%1$.1f",
                        new_val.doubleValue()
                ));
                for (Node node : TNE_3dGroup.lookupAll(".TNE_pointDir")) {
                    node.setScaleX(model3d_dirViewScale);
                    node.setScaleY(model3d_dirViewScale);
                    node.setScaleZ(model3d_dirViewScale);
                }
            }
        });
        
        // control passby receiver visibility
        // also controls indicators
        TNE_show3dPassbyRec_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dPassbyRec")) {
                    node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dPassbyRec_check.isSelected());
                }
                for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dPassbyRecLabel")) {
                    node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dPassbyRec_check.isSelected() && TNE_show3dRecLabels_check.isSelected());
                }
            }
        });
        
        // control standstill receiver visibility
        // also controls indicators
        TNE_show3dStandstillRec_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dStandstillRec")) {
                    node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dStandstillRec_check.isSelected());
                }
                for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dStandstillRecLabel")) {
                    node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dStandstillRec_check.isSelected() && TNE_show3dRecLabels_check.isSelected());
                }
            }
        });
        
        // control receiver labels visibility
        // also controls indicators
        TNE_show3dRecLabels_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dStandstillRecLabel")) {
                    node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dStandstillRec_check.isSelected() && TNE_show3dRecLabels_check.isSelected());
                }
                for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dPassbyRecLabel")) {
                    node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dPassbyRec_check.isSelected() && TNE_show3dRecLabels_check.isSelected());
                }
            }
        });
        
        // control visibility of all receivers
        TNE_show3dAllRec_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                TNE_show3dPassbyRec_check.fireEvent(new ActionEvent());
                TNE_show3dStandstillRec_check.fireEvent(new ActionEvent());
            }
        });

        // control source label visibility
        TNE_show3dSourceLabels_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             *
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dSourceLabel")) {
                    node.setVisible(TNE_show3dSourceLabels_check.isSelected());
                }
            }
        });
        
        // control arrow visibility
        TNE_show3dArrow_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every node's visibility with a TNE_3dArrow CSS tag
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dArrow")) {
                    node.setVisible(TNE_show3dArrow_check.isSelected());
                }
            }
        });

        // control arbitrary object visibility
        TNE_show3dArbitrary_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every node's visibility with a TNE_3dArbitraryObject CSS tag
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dArbitraryObject")) {
                    node.setVisible(TNE_show3dArbitrary_check.isSelected());
                }
            }
        });

        // control grid visibility
        TNE_show3dGrid_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every node's visibility with a TNE_3dGrid CSS tag
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e) {
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dGrid")) {
                    node.setVisible(TNE_show3dGrid_check.isSelected());
                }
            }
        });

        // control axes label visibility
        // axes labels are in TNE_3dAnchor whereas other axes elements are in TNE_3dGroup
        TNE_show3dAxes_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every axis label via TNE_3dAnchor and every other axes node via TNE_3dGroup
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dAxes")) {
                    node.setVisible(TNE_show3dAxes_check.isSelected());
                }
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dAxes")) {
                    node.setVisible(TNE_show3dAxes_check.isSelected());
                }
            }
        });
        
        // control track geometry visibility
        TNE_show3dTrack_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every node's visibility with a TNE_3dTrack CSS tag
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dTrack")) {
                    node.setVisible(TNE_show3dTrack_check.isSelected());
                }
            }
        });
        
        // control barrier visibility (also hides disabled)
        TNE_show3dBarriers_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every node's visibility with a TNE_3dBarrier CSS tag
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dBarrier")) {
                    if (node.getStyleClass().contains("TNE_3dDisabled")) {
                        node.setVisible(!TNE_hideDisabled_check.isSelected() && TNE_show3dBarriers_check.isSelected());
                    } else {
                        node.setVisible(TNE_show3dBarriers_check.isSelected());
                    }
                }
            }
        });
        
        // control visibility of disabled objects
        TNE_hideDisabled_check.setOnAction(new EventHandler<ActionEvent>() {
            /**
             * sets every node's visibility with a TNE_3dDisabled CSS tag
             * @param e - action event fired by check control
             */
            @Override
            public void handle(ActionEvent e){
                for (Node node : TNE_3dGroup.lookupAll(".TNE_3dDisabled")) {
                    if (node.getStyleClass().contains("TNE_3dBarrier")) {
                        node.setVisible(!TNE_hideDisabled_check.isSelected() && TNE_show3dBarriers_check.isSelected());
                    } else {
                        node.setVisible(!TNE_hideDisabled_check.isSelected());
                    }
                }
            }
        });
        
        
        // control visibility of object type label
        TNE_showSituation_check.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e){
                for (Node node : model3d_split.lookupAll(".TNE_3dSituation")) {
                    node.setVisible(TNE_showSituation_check.isSelected());
                }
            }
        });
        
        // control visibility of 3D view logo
        TNE_showLogo_check.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e){
                for (Node node : model3d_split.lookupAll(".TNE_3dLogo")) {
                    node.setVisible(TNE_showLogo_check.isSelected());
                }
            }
        });
        
        
    } // end of controls initialisation
	
}
