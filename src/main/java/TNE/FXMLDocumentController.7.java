package TNE;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.MotionBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class FXMLDocumentController implements Initializable {

    public TNE_License active_TNE_License;
    
    // initial scale factor
    public static double scaleFactor = 20;
    public static double scaleFactor3d = 1;

    
    public static Timeline TNE_timeline;

        
    @FXML
    public TableView<libraryEntry> library_tbl;                                
    private ImageView tree2;

    public static PerspectiveCamera camera;
    public static Rotate camera_xrot = new Rotate(0, Rotate.X_AXIS);
    public static Rotate camera_yrot = new Rotate(0, Rotate.Y_AXIS);
    public static Rotate camera_zrot = new Rotate(0, Rotate.Z_AXIS);
    public static Translate camera_translate = new Translate();
    
    
    private Group Trackform_group;
    
    public TNE_library currentLibrary;

    @FXML
    private MenuButton lib_addNew_menubtn;

    public Group TNE_3dGroup;
    public SubScene TNE_3dScene;
    @FXML
    public AnchorPane TNE_3dAnchor;
    @FXML
    public TabPane modelTabPane;
    
    @FXML public void openBE()
    {
        try
        {
            if (TrainNoiseExpert.BEWindow_stage == null)
            {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("BoundaryElementWindow.fxml"));
                Parent root = (Parent) fxmlLoader.load();
                TrainNoiseExpert.BEWindow_controller = fxmlLoader.<BoundaryElementWindowController>getController();

                TrainNoiseExpert.BEWindow_stage = new Stage();
                Scene BEScene = new Scene(root);
                BEScene.getStylesheets().add(getClass().getResource("TNE.css").toExternalForm());
                TrainNoiseExpert.BEWindow_stage.setScene(BEScene);
                TrainNoiseExpert.BEWindow_stage.getIcons().add(new Image(this.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
                TrainNoiseExpert.BEWindow_stage.setTitle("Boundary element calculation - Train Noise Expert");

                TrainNoiseExpert.BEWindow_stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>(){
                    @Override
                    public void handle(WindowEvent window) {
                       TrainNoiseExpert.BEWindow_controller.BEWindow_openevent();
                    }
                });

            }
            
            if (!TrainNoiseExpert.BEWindow_stage.isShowing()) {
                TrainNoiseExpert.BEWindow_stage.show();
            } 
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    // external noise calculation
    public void runLineTF(TNE_Calc_External.extResultsParams lineRes)
    {
        TNEprint("Starting external noise calculation for line source transfer functions...");
        TNElog("Starting external noise calculation for line source transfer functions...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("External"))
        {    
            if (TrainNoiseExpert.linkApp_ext.check().equals("OK")) {
                
                TNE_Calc_External.run_externalNoise myCalc = new TNE_Calc_External.run_externalNoise(lineRes);
                
                TNE_Database.logActivity(active_TNE_License, "Calc: line source TFs");
                
                Thread calcThread = new Thread(myCalc);
                calcThread.start();
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence(s) found.");
        }
    }
        
    
    // external noise calculation
    public void runFitGroup(TNE_Calc_External.extResultsParams fitRes)
    {
        TNEprint("Starting external noise calculation for group fit...");
        TNElog("Starting external noise calculation for group fit...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("External"))
        {    
            if (TrainNoiseExpert.linkApp_ext.check().equals("OK")) {
                
                TNE_Calc_External.run_externalNoise myCalc = new TNE_Calc_External.run_externalNoise(fitRes);
                
                TNE_Database.logActivity(active_TNE_License, "Calc: fit group");
                
                Thread calcThread = new Thread(myCalc);
                calcThread.start();
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence found.");
        }
    }

    
    
    // external noise calculation
    @FXML
    public void runExternal()
    {
        TNEprint("Starting external noise calculation...");
        TNElog("Starting external noise calculation...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("External"))
        {    
            if (TrainNoiseExpert.linkApp_ext.check().equals("OK")) {
                
                TNE_Calc_External.run_externalNoise myCalc = new TNE_Calc_External.run_externalNoise();
                
                TNE_Database.logActivity(active_TNE_License, "Calc: external");
                
                if (TNE_Calc_External.runDescription.equals("ABORT"))
                    TNElog("Aborting calculation: user aborted.");
                else
                {
                    Thread calcThread = new Thread(myCalc);
                    calcThread.start();
                }
                
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence found.");
        }
    }

    
    
    // rolling noise calculation
    @FXML
    public void runRolling()
    {
        TNEprint("Starting rolling noise calculation...");
        TNElog("Starting rolling noise calculation...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("Rolling"))
        {    
            if (TrainNoiseExpert.linkApp_roll.check().equals("OK")) {
                
                TNE_Calc_Rolling.run_rollingNoise myCalc1 = new TNE_Calc_Rolling.run_rollingNoise();
                
                TNE_Database.logActivity(active_TNE_License, "Calc: rolling");
                
                if (TNE_Calc_External.runDescription.equals("ABORT"))
                    TNElog("Aborting calculation: user aborted.");
                else
                {
                    Thread calcThread1 = new Thread(myCalc1);
                    calcThread1.start();
                }
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence found.");
        }
    }

    
    
    // auralisation calculation
    @FXML
    public void runAuralisation()
    {
        TNEprint("Starting auralisation calculation...");
        TNElog("Starting auralisation calculation...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("Auralisation"))
        {    
            if (TrainNoiseExpert.linkApp_aur.check().equals("OK")) {
                
                TNE_Calc_Auralisation.run_auralisation myCalc1 = new TNE_Calc_Auralisation.run_auralisation();
                
                TNE_Database.logActivity(active_TNE_License, "Calc: auralisation");
                
                Thread calcThread1 = new Thread(myCalc1);
                calcThread1.start();
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence found.");
        }
    }

    
    
    // BE calculation
    public void runBE()
    {
        TNEprint("Starting BE calculation...");
        TNElog("Starting BE calculation...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("Interior"))
        {    
            if (TrainNoiseExpert.linkApp_BE25D.check().equals("OK")) {
                
                TNE_Calc_BE.run_BE myCalc1 = new TNE_Calc_BE.run_BE("BE");
                
                TNE_Database.logActivity(active_TNE_License, "Calc: BE solution");
                
                Thread calcThread1 = new Thread(myCalc1);
                calcThread1.start();
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence found.");
        }
    }

    
    
    // BE field calculation
    public void runBEfield()
    {
        TNEprint("Starting BE field pressure calculation...");
        TNElog("Starting BE field pressure calculation...");
        
        // recheck licensing
        recheckLicence();
        
        // check licensing
        if (isLicensedOption("Interior"))
        {    
            if (TrainNoiseExpert.linkApp_BE25D.check().equals("OK")) {
                
                TNE_Calc_BE.run_BE myCalc1 = new TNE_Calc_BE.run_BE("Field");
                
                TNE_Database.logActivity(active_TNE_License, "Calc: BE field");
                
                Thread calcThread1 = new Thread(myCalc1);
                calcThread1.start();
            }
            else
            {
                TNElog("Aborting calculation: no valid MATLAB executable found.");
            }
        }
        else
        {
            TNElog("Aborting calculation: no valid licence found.");
        }
    }

    

    public void plotDemGraphs()
    {
        TNE_Graph.plotResults(TrainNoiseExpert.currentResults, false);        
    }

    @FXML
    public void refreshDemGraphs()
    {
        TNE_Graph.plotResults(TrainNoiseExpert.currentResults, true);        
    }
    
    
    
    
    
    private void initialiseAnimation()
    {
        TNE_timeline = new Timeline();
        TNE_timeline.setCycleCount(Timeline.INDEFINITE);
        TNE_timeline.setAutoReverse(false);        
    }
    
    private void startBackgroundAnimation()
    {
        if(TNE_timeline.getStatus() == Animation.Status.RUNNING) {
            TNEprint("Stopping animation...");
            TNE_timeline.stop();
            tree2.setX(150);
            tree2.setEffect(null);
        } else {
            TNE_timeline.getKeyFrames().clear();
            TNEprint("Starting animation...");
            
            MotionBlur motionBlur = new MotionBlur();
            motionBlur.setRadius(10);
            motionBlur.setAngle(0f);
            tree2.setEffect(motionBlur);
            
            KeyValue kv = new KeyValue(tree2.xProperty(), 500+2900);
            KeyFrame kf = new KeyFrame(Duration.millis(8000), kv);
            TNE_timeline.getKeyFrames().add(kf);
            
            TNE_timeline.play();
        }
    }

    private void initialise3D()
    {
        TNE_3dGroup = new Group();

        // set initial camera position if there is no translation yet
        if (camera_translate.getX() == 0 && camera_translate.getY() == 0) {
            TNE_3dModelViewObject.resetCamera();
        }        
        
        
        camera = new PerspectiveCamera(true);
        camera.getTransforms().addAll(camera_translate, camera_xrot, camera_yrot, camera_zrot);
        camera.setNearClip(0.01);
        camera.setFarClip(1000*scaleFactor3d);
        camera.setFieldOfView(25);
        
        AmbientLight ambient = new AmbientLight();
        int ambientIntensity = 170;
        ambient.setColor(Color.rgb(ambientIntensity,ambientIntensity,ambientIntensity,1.0));

        PointLight point = new PointLight();
        int pointIntensity = 40;
        point.setColor(Color.rgb(pointIntensity,pointIntensity,pointIntensity,1.0));
        
        // light source
        point.setLayoutX(-200*scaleFactor3d);
        point.setLayoutY(-600*scaleFactor3d);
        point.setTranslateZ(-200*scaleFactor3d);

        
        TNE_3dGroup.getChildren().addAll(camera, ambient, point);
  


       // make Subscene
       TNE_3dScene = new SubScene(TNE_3dGroup, 500, 500, true, SceneAntialiasing.BALANCED);
        

       TNE_3dAnchor.getChildren().clear();
       TNE_3dAnchor.getChildren().add(TNE_3dScene);

        //Bind SubScene's height and width to its parent container
        TNE_3dScene.heightProperty().bind(TNE_3dAnchor.heightProperty());
        TNE_3dScene.widthProperty().bind(TNE_3dAnchor.widthProperty());
        TNE_3dScene.setCamera(camera);
        
        
        TNE_3dScene.widthProperty().addListener((ObservableValue<? extends Number> ov, Number oldWidth, Number newWidth) ->
                _lambda$initialise3D$0(ov, oldWidth, newWidth));
        TNE_3dScene.heightProperty().addListener((ObservableValue<? extends Number> ov, Number oldHeight, Number newHeight) ->
                _lambda$initialise3D$1(ov, oldHeight, newHeight));
        
    }

    private void initialiseModelTabPanes()
    {
         modelTabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
                public void changed(ObservableValue<? extends Tab> ov, Tab oldtab, Tab newtab) {
                    
                    TNE_PropertyTable.updatePropertyTable(newtab);
                }

            });

    }

    
    private void initialiseLibraryTable()
    {
        initialiseLibraryTable(library_tbl);
    }
    
    public void initialiseLibraryTable(TableView libTableView)
    {
        // Make library list table
        libTableView.setEditable(true);
        
        TableColumn libNameCol = new TableColumn("Name");
        libNameCol.setMinWidth(190);
        libNameCol.setCellValueFactory(new PropertyValueFactory<>("libName"));                
                                                
        TableColumn libTypeCol = new TableColumn("Type");
        libTypeCol.setMinWidth(80);
        libTypeCol.setCellValueFactory(new PropertyValueFactory<>("libType"));                
                                                
        TableColumn libTableCol = new TableColumn("Table");
        libTableCol.setVisible(false);
        libTableCol.setCellValueFactory(new PropertyValueFactory<>("libTable"));                
                                                
        TableColumn libIdCol = new TableColumn("Id");
        libIdCol.setVisible(false);
        libIdCol.setCellValueFactory(new PropertyValueFactory<>("libId"));                
                                                
        TableColumn libCountCol = new TableColumn("In model");
        libCountCol.setMinWidth(60);
        libCountCol.setCellValueFactory(new PropertyValueFactory<>("libCount"));                
                                                
        TableColumn libStatusCol = new TableColumn("Status");
        libStatusCol.setVisible(false);
        libStatusCol.setCellValueFactory(new PropertyValueFactory<>("libStatus"));                


        if (libTableView == library_tbl)
        {
            libTableView.setRowFactory(new FXMLDocumentControllerClosure49(this));
        

        
            // add selection listener
            libTableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<libraryEntry>() {
                @Override
                public void changed(ObservableValue observable, libraryEntry oldVal, libraryEntry newVal) {
                    if (newVal != null)
                    {
                        TNE_PropertyTable.updatePropertyTable(newVal);
                    }
                }
            });
       
            libTableView.getColumns().addAll(libNameCol, libTypeCol, libIdCol, libCountCol, libStatusCol);

            currentLibrary = new TNE_library();
            libTableView.setItems(currentLibrary.dataList);

            for (MenuItem m : lib_addNew_menubtn.getItems()) {
                m.setOnAction(new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent e) {
                        currentLibrary.add(((MenuItem)e.getSource()).getText());
                    }
                });
            }
        } else {
            libTableView.getColumns().addAll(libNameCol, libTypeCol, libIdCol, libCountCol, libStatusCol);
        }

    }
    
    
    // function to return scroller position coordinates
    private Point2D scrollviewCenter(ScrollPane scroller, Double myScale)
    {
        double scrollXCenter = 0;
        double halfwidth = scroller.getViewportBounds().getWidth() / 2;
        double contentwidth = scroller.getContent().getBoundsInLocal().getWidth();
        if (scroller.getHvalue() == 0)
            scrollXCenter =  halfwidth;
        else if (scroller.getHvalue() == 1)
            scrollXCenter =  contentwidth - halfwidth;
        else
            scrollXCenter =  halfwidth + scroller.getHvalue() * (contentwidth - 2*halfwidth);

        double scrollYCenter;
        double halfheight = scroller.getViewportBounds().getHeight() / 2;
        double contentheight = scroller.getContent().getBoundsInLocal().getHeight();
        if (scroller.getVvalue() == 0)
            scrollYCenter =  halfheight;
        else if (scroller.getVvalue() == 1)
            scrollYCenter =  contentheight - halfheight;
        else
            scrollYCenter =  halfheight + scroller.getVvalue() * (contentheight - 2*halfheight);
        
        scrollXCenter /= myScale;
        scrollYCenter /= myScale;
        return new Point2D(scrollXCenter, scrollYCenter);
    }
    
    // function to reposition given scroller coordinates
    private void repositionScroller(ScrollPane scroller, Double myScale, Point2D scrollPosition)
    {
        double scrollXCenter = scrollPosition.getX();
        double scrollYCenter = scrollPosition.getY();
        scrollXCenter *= myScale;
        scrollYCenter *= myScale;
        double halfwidth = scroller.getViewportBounds().getWidth() / 2;
        double contentwidth = scroller.getContent().getBoundsInLocal().getWidth();
        if (scrollXCenter < halfwidth)
            scroller.setHvalue(0);
        else if (scrollXCenter > contentwidth - halfwidth)
            scroller.setHvalue(1);
        else
            scroller.setHvalue((scrollXCenter - halfwidth)/(contentwidth - 2 * halfwidth));

        double halfheight = scroller.getViewportBounds().getHeight() / 2;
        double contentheight = scroller.getContent().getBoundsInLocal().getHeight();
        if (scrollYCenter < halfheight)
            scroller.setVvalue(0);
        else if (scrollYCenter > contentheight - halfheight)
            scroller.setVvalue(1);
        else
            scroller.setVvalue((scrollYCenter - halfheight)/(contentheight - 2 * halfheight));
    }
    
    


    public void drawTrack()
    {
        Circle myCircle = new Circle(2.5 *scaleFactor);
        
        Trackform_group.getChildren().add(myCircle);
    }

    
    
}
