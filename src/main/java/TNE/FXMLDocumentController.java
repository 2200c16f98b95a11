package TNE;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import java.util.Locale;
import java.util.Objects;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point3D;
import javafx.scene.control.SpinnerValueFactory;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.stage.WindowEvent;
import java.awt.Desktop;
import java.io.IOException;
import java.util.ArrayList;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import net.lingala.zip4j.core.ZipFile;
import java.util.Optional;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.scene.AmbientLight;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.effect.MotionBlur;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.scene.control.TreeCell;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.util.Callback;
import java.sql.PreparedStatement;
import javafx.scene.control.Alert;
import java.util.Collections;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SeparatorMenuItem;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import javafx.scene.control.TextInputDialog;
import javafx.stage.DirectoryChooser;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javax.imageio.ImageIO;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableCell;
import java.net.MalformedURLException;
import javafx.scene.control.Control;
import javafx.scene.layout.Priority;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * FXML Controller class
 * Main control class for TNE's primary GUI window
 *
 *   A controller for the main TNE window. The main structure of the GUI is
 * handled by FXML, but additional features (such as tables or control linking)
 * are added programmatically.
 *
 * Interface to the application as taken from the FXML file, and various models used for the interface
 */
@SuppressWarnings("Convert2Lambda")
public class FXMLDocumentController implements Initializable {
    //  These items are needed by other fuctions
	/**
     * Combo box item pairing a display name with a database ID.
     */
	// Entry of a choice box: display name plus database ID
	// A named database entry for the choice boxes:
	//Global class for storing combo box choice items
	public static class libItemChoice { 
		public String name; 
		public int dbID;
		/**
         * Simple constructor sets the fields
         * @param name
         * @param dbID 
         */
		libItemChoice(String name, int dbID) {this.dbID=dbID; this.name=name;}
		/**
         * toString returns the name. Allows this class to work with a JavaFX combo box.
         * @return name field
         */
		@Override
        public String toString() {
            return this.name;
        }
	}
	
     // traintab  nav panes 
      // Main panels of the layout
      @FXML
      public TreeView<TNE_DataCellItem> TNE_TreeView;
      public  TNE_License active_TNE_License;
      @FXML
      private AnchorPane TNE_NavigationPane;
      @FXML
      public Label hintPane_txtlabel;
      // scale factor - pixels to project units - different for each model tab
      // initial scale factor
      public static double scaleFactor = 20.0;   //Scaling the model (ie metres to pixels)
      public static  double scaleFactor3d = 1;   
      public static  double dirScaling = 1;       // for 3d view, size directivity pattern vs model
      public static  double dirFreq = 500;        // for 3d view, displayed directivity frequency
      public static boolean TNEproject_dirty=false;
      public static boolean TNEproject_isNew=true;
      public static boolean TNEproject_isStarting=true;
      // the tree item to select again after the tree view is refreshed
      //currently selected tree item
      public TreeItem<TNE_DataCellItem> activeTreeItem=null;
      public static Timeline TNE_timeline;
        @FXML
        private AnchorPane                modelCanvasPane;              // Track model pane (train and rails)
        @FXML
        private HBox                      longtrainCanvas;              // long train image
        @FXML
        private Slider                    modelZoom_sldr;               // zoom slider
        // 2D and 3D model display containers
        //Model
        @FXML
        public Group                     longtrainCanvas_contentGroup;    
        @FXML
        private ScrollPane                modelView_scrollPane;         // scroll pane containing everything on canvas

        /**
     * The table containing all the data in the library.
     */
        @FXML
        public TableView<libraryEntry>      library_tbl;                  // The library table view
    
        @FXML
        private BorderPane                TNE_LibraryPane;
        private Image                     treeImage;
        private ImageView                 tree2;
        private Image                     mountainImage;
        private ImageView                 mountainImageView;
        private Rectangle                 myMountains;

        @FXML
        private ScrollPane                bkgd_scroller;
        @FXML
        private AnchorPane                bkgd_canvas;
        @FXML
        private Label                     currentViewLabel;
        @FXML
        private ImageView                 tree1;   
        @FXML
        private AnchorPane                lowerSplit;
        @FXML
        private SplitPane                 mainSplit;
        @FXML
        public TableView<TNE_property>      TNE_propertyTable; 
        @FXML
        public AnchorPane                 propertyTableAnchor;
        
        @FXML
        public TextArea                   runLog;
        @FXML
        public ScrollPane                 propertyTableScrollPane;  

        //      Result view tab panes
        public LineChart<Number,Number>   freqChart;
        public LineChart<Number,Number>   rollingPressureChart;
        public LineChart<Number,Number>   rollingPressureFreqLabelsChart;
        public LineChart<Number,Number>   rollingPowerChart;
        public LineChart<Number,Number>   rollingPowerFreqLabelsChart;
        public LineChart<Number,Number>   freqLabelsChart;  //double size Freq Labels tab
        public LineChart<Number,Number>   timeChart;
        public LineChart<Number,Number>   timeLabelsChart;
        public LineChart<Number,Number>   TDRvChart;
        public LineChart<Number,Number>   TDRvFreqLabelsChart;
        public LineChart<Number,Number>   TDRlChart;
        public LineChart<Number,Number>   TDRlFreqLabelsChart;
        public LineChart<Number,Number>   mobmagChart;
        public LineChart<Number,Number>   mobmagFreqLabelsChart;
        public LineChart<Number,Number>   mobphaseChart;
        public LineChart<Number,Number>   mobphaseFreqLabelsChart;
        public BarChart<String,Number>    contChart_top;
        public BarChart<String,Number>    contChart_bottom;
        public static PerspectiveCamera   camera; 
        /** Rotation about the X axis */
        public static Rotate   camera_xrot = new Rotate( 0, Rotate.X_AXIS );
        /** Rotation about the Y axis */
        public static Rotate   camera_yrot = new Rotate( 0, Rotate.Y_AXIS );
        public static Rotate   camera_zrot = new Rotate( 0, Rotate.Z_AXIS );
        /** Camera position */
        public static Translate camera_translate = new Translate();    
        @FXML
        public AnchorPane chartSourceData_pane;

        @FXML
        public AnchorPane chartReceivers_pane;

        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   sourceData_treeView;
        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   receivers_treeView;
        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   sourceDataRolling_treeView;
        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   receiversRolling_treeView; 
        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   sourceDataRollingPower_treeView;
        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   sourceDataTDR_treeView;
        public TreeView<TNE_Graph.TNE_CheckBoxTreeItem>   sourceDataMob_treeView;
        public TreeView<TNE_Graph.TNE_RadioTreeItem>      contSourceData_treeView;
        public TreeView<TNE_Graph.TNE_RadioTreeItem>      contReceivers_treeView;
        
        @FXML
        private Label                    hintPane_txtlabel1;      //Results copyright label
        @FXML
        public ProgressBar               TNE_progress; 
        @FXML
        public ProgressIndicator         TNE_thinking; 
        @FXML
        public Label                     TNE_chart_xlabel;
        @FXML
        public Label                     TNE_chart_ylabel;
        @FXML
        public ListView<TNE_Graph.TNE_LegendListItem> TNE_chartLegend_list;
        @FXML
        public TextField    TNE_chartInspector_TextField;

        private TreeView<TNE_DataCellItem> TNE_ReceiversTreeView;
         @FXML
        public Pane                      chartDisabler; 
               
        @FXML
        private MenuItem   TNEmenu_save;
        @FXML
        private MenuItem   TNEmenu_import;
        @FXML
        private Menu   recentProjects_MenuItem;
        private recentFiles TNE_recentFiles = new recentFiles();
         
        private Group Trackform_group;

        public TNE_library currentLibrary;
        @FXML
        private MenuButton lib_addNew_menubtn;
        @FXML
        private Button libImportBtn;        
        //APP UI
        @FXML
        public TabPane TNE_tabPane;
        @FXML
        public TabPane TNE_viewPane;
        
        /** Base 3D group contained in the anchor pane */
        public Group TNE_3dGroup;
        //3D model view pane
        public SubScene TNE_3dScene ;
        @FXML
        public AnchorPane TNE_3dAnchor;

        @FXML
        public TabPane modelTabPane;     
        @FXML
        public StackPane chartStackPane_time;
        @FXML
        public Pane timeChart_trainPane;
        @FXML
        public StackPane chartStackPane_freq;
        @FXML
        private ChoiceBox<String> resultsWeightingBox;
        @FXML
        public Label selectLinePointLabel;
        @FXML
        private Label TNE_LAeqLabel;
        @FXML
        private Label TNE_LAmaxLabel;
        @FXML
        private Label TNE_LAeqValue;
        @FXML
        private Label TNE_LAmaxValue;
        @FXML
        private MenuItem runExternal_menubtn;
        @FXML
        private MenuItem runRolling_menubtn;
        @FXML
        private MenuItem openResultsReview_menubtn;
        @FXML
        public BorderPane resultsBorderPane1;
        @FXML
        public AnchorPane contChartSourceData_pane;
        @FXML
        public AnchorPane contChartReceivers_pane;
        @FXML
        public Label TNE_contChart_ylabel;
        @FXML
        public StackPane contChartStackPane_top;
        @FXML
        public StackPane contChartStackPane_bottom;
        @FXML
        public ListView<TNE_Graph.TNE_contLegendListItem> TNE_contChartLegend_list;
        @FXML
        public GridPane TNE_contChartGridPane;
        /** Camera lateral adjustment slider*/
        @FXML
        public Slider model3d_position_sldr ;
        /** Camera height slider*/
        @FXML
        public Slider model3d_height_sldr ;
        /** Camera distance slider*/
        @FXML
        public Slider model3d_dist_sldr ;
        /** Camera azimuthal rotation slider */
        @FXML
        public Slider model3d_rot_sldr ;
        /** Camera tilt slider */
        @FXML
        public Slider model3d_tilt_sldr ;
        @FXML
        private Label model3d_pos_lbl ;
        @FXML
        private Label model3d_height_lbl ;
        @FXML
        private Label model3d_dist_lbl ;
        @FXML
        private Label model3d_rot_lbl ;
        @FXML
        private Label model3d_tilt_lbl ;
        /** Start of automated flyaround */
        @FXML
        public Button model3d_flystart_btn ;
        /** Stop flyaround */
        @FXML
        public Button model3d_flystop_btn ;  
        /** Flyaround length, seconds / rotation */
        @FXML
        public Spinner<Integer> model3d_flytime_spnr;
        @FXML
        private SplitPane model3d_split ;
        /** Controls contained TitledPane */
        @FXML
        private TitledPane model3d_controls_pane ;
        /** Camera view reset button */
        @FXML
        private Button model3d_reset_btn;
        @FXML
        private MenuItem TNEmenu_gotoFolder;
        @FXML
        private Label currentViewLabel1;
        @FXML
        private AnchorPane TNE_3dPane;
        @FXML
        public Tab model_tab;
        @FXML
        public Tab model3D_tab;
        @FXML
        public Tab results_tab;
        /** Model refresh button */
        /**
     * This section of the code handles the right mouse clicking context menu
     */
        @FXML
        public Button model3d_refresh_btn ;
        @FXML
        public AnchorPane chartSourceDataRolling_pane;
        @FXML
        public AnchorPane chartReceiversRolling_pane;
        @FXML 
        public ListView<TNE_Graph.TNE_LegendListItem> TNE_chartLegendRolling_list;
        @FXML
        public Label selectLinePointRollingLabel;
        @FXML 
        public TextField    TNE_chartInspectorRolling_TextField;
        @FXML
        public StackPane chartStackPane_rollpower; 
        @FXML
        public Label TNE_chart_ylabel_rollpower;
        @FXML
        public  Label TNE_chart_ylabel_rollpressure;
        @FXML
        public StackPane chartStackPane_rollpressure;
        @FXML
        private Label TNE_LAeqRollingLabel;
        @FXML
        private Label TNE_LAeqRollingValue;
        //Result charts
        @FXML
        public TabPane TabPane_roll;
        @FXML
        public TabPane TabPane_ext;
        @FXML
        public Label TNE_chart_xlabel_rollpower ;
        @FXML
        public Label TNE_chart_xlabel_rollpressure;
        
        public BorderPane resultsBorderPane21;
        
        @FXML
        public AnchorPane chartSourceDataRollingPower_pane;
        @FXML
        public ListView<TNE_Graph.TNE_LegendListItem> TNE_chartLegendRollingPower_list;
        @FXML
        public Label selectLinePointRollingPowerLabel;
        @FXML
        public TextField TNE_chartInspectorRollingPower_TextField;
        
        @FXML
        public Label TNE_LAeqRollingPowerLabel;
        @FXML
        public Label TNE_LAeqRollingPowerValue;
        @FXML
        public SplitPane TNE_chartSplitPane_rolling;
        @FXML
        public SplitPane TNE_chartSplitPane_rollingpower;
        @FXML
        public SplitPane TNE_chartSplitPane;
        
        /** Listing of tracks etc to allow a preset view to be selected */
        @FXML 
        private ComboBox<libItemChoice> model3d_presetview_box ;
        /** Enables automatic view loading when a preset is selected */
        public static  boolean model3d_presetview_box_autoupdate =true;
        
        @FXML
        private MenuItem model3d_presetview_new_menuitem ;
        @FXML
        private MenuItem model3d_presetview_save_menuitem ;
        @FXML
        private MenuItem model3d_presetview_rename_menuitem ;
        @FXML
        private MenuItem model3d_presetview_delete_menuitem ;
        
        /** Control visibility of directivities */
        @FXML
        public  CheckBox TNE_show3dAllDir_check ;
        @FXML
        private CheckBox TNE_show3dPointDir_check ;
        @FXML
        private  CheckBox TNE_show3dAreaDir_check ;
        @FXML
        private  CheckBox TNE_show3dBoxDir_check ;
        /** Change the directivity size */
        @FXML
        public  Slider TNE_3dDirScale_sldr ;
        /** Directivity scaling factor applied to each displayed directivity */
        public static  double model3d_dirViewScale =1;
        
        /** Label to display scale factor */
        @FXML
        private Label TNE_3dDirScale_lbl ;
        /** Control visibility of receiver points and labels */
        @FXML
        private CheckBox TNE_show3dAllRec_check ;
        @FXML
        private CheckBox TNE_show3dPassbyRec_check ;
        @FXML
        private CheckBox TNE_show3dStandstillRec_check ;
        @FXML
        private CheckBox TNE_show3dRecLabels_check ; 
        /** Display source parent labels on 3D view */
        @FXML
        private CheckBox TNE_show3dSourceLabels_check ; 
        /** Control visibility of track geometry */
        @FXML
        private CheckBox TNE_show3dTrack_check ;
        /** Control visibility of grid */
        @FXML
        private CheckBox TNE_show3dGrid_check ;
        /** Control visibility of arrow */
        @FXML
        private CheckBox TNE_show3dArrow_check ;
        /** Control visibility of arbitrary objects */
        @FXML
        private CheckBox TNE_show3dArbitrary_check ; 
        /** Control visibility of axes */
        @FXML
        private CheckBox TNE_show3dAxes_check ; 
        @FXML
        public Button TNE_calcAbort_btn ;
        /** 3D directivity view display frequency */
        @FXML
        private Spinner<String> model3d_dirFreq_spnr ;
        @FXML
        private Label TNE_3dDirScale_lbl1 ;      
        /** 3D directivity view update button, re-applies current frequency selection */
        @FXML
        private Button model3d_dirUpdate_btn ;
        @FXML
        public TextArea legDescBox_ext ;
        @FXML
        public TextArea legDescBox_cont ;
        @FXML 
        public SplitPane TNE_contChartSplitPane;

        @FXML
        public TextArea legDescBox_rollpressure;
        @FXML
        public TextArea legDescBox_rollpower;
        
        @FXML
        private MenuItem runAuralisation_menubtn;
                
        //Listener link between data tree and model display
        private ChangeListener<TreeItem> myTreeChange;
        
        public MediaPlayer TNE_mediaplayer;
        
        public static String currentPropTable;
        @FXML
        public AnchorPane chartSourceDataTDR_pane;
        @FXML 
        public SplitPane TNE_chartSplitPane_TDR;
        @FXML
        public StackPane chartStackPane_TDRv;
        @FXML
        public StackPane chartStackPane_TDRl;
        @FXML
        public Label selectLinePointTDRLabel;
        @FXML
        public TextField    TNE_chartInspectorTDR_TextField;
        @FXML
        public ListView<TNE_Graph.TNE_LegendListItem> TNE_chartLegendTDR_list;
        @FXML
        public TextArea legDescBox_TDR;
        @FXML
        private Button PlotBtn_ext ;
        @FXML
        private Button PlotBtn_rollpressure;
        @FXML
        private Button PlotBtn_rollpow;
        @FXML
        private Button PlotBtn_TDR;
        @FXML
        private MenuItem runBE_menubtn;
        @FXML
        private MenuItem fitGroup_menubtn;
        @FXML
        public MenuItem exportNoiseMap_menubtn;
        /** Control visibility of barriers */
        @FXML
        private CheckBox TNE_show3dBarriers_check;
        @FXML
        private Label TNE_LAELabel;
        @FXML
        private Label TNE_LAEValue;
        @FXML
        private MenuItem checkVersion_menubtn;
        @FXML
        public AnchorPane chartSourceDataMob_pane;
        @FXML
        public Button PlotBtn_Mob;
        @FXML
        public SplitPane TNE_chartSplitPane_Mob;
        @FXML
        public StackPane chartStackPane_Mobmag;
        @FXML
        public StackPane chartStackPane_Mobphase;
        @FXML
        public Label selectLinePointMobLabel;
        @FXML
        public TextField    TNE_chartInspectorMob_TextField;
        @FXML
        public ListView<TNE_Graph.TNE_LegendListItem> TNE_chartLegendMob_list;
        @FXML
        public TextArea legDescBox_Mob;
        @FXML
        public BorderPane resultsBorderPane_roll;
        @FXML
        public BorderPane resultsBorderPane_rollpow;
        @FXML
        public BorderPane resultsBorderPane_TDR;
        @FXML
        public BorderPane resultsBorderPane_mob;
        @FXML
        public BorderPane resultsBorderPane_ext;
        /** Option to hide disabled objects */
        @FXML
        public CheckBox TNE_hideDisabled_check;
                
        public Label lineXferLabel;
        public Button lineXferBtn;
        public Button exportMapBtn;
        public File lineXferFolder;
        /** Controls visibility of situation label */
        @FXML
	private CheckBox TNE_showSituation_check; 
        /** Controls visibility of logo */
        @FXML
	private CheckBox TNE_showLogo_check;
        @FXML
	private Label TNE_chart_xlabel3;
        @FXML
	private RadioMenuItem RollSWLsource_viewsimple;
        @FXML
	private RadioMenuItem RollSWLsource_viewdetailed;
        @FXML
	private MenuItem RollSWLsource_selectall;
        @FXML
	private MenuItem RollSWLsource_selectnone;
        @FXML
	private RadioMenuItem RollSPLsource_viewsimple;
        @FXML
	private RadioMenuItem RollSPLsource_viewdetailed;
	@FXML
	private MenuItem RollSPLsource_selectall;
	@FXML
	private MenuItem RollSPLsource_selectnone;
        
        
        
        
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        runLog.setText(">> Train Noise Expert v" + TrainNoiseExpert.version+" "+TrainNoiseExpert.copyright);
        hintPane_txtlabel1.setText(TrainNoiseExpert.copyright);
        initialiseTreeViewListener();
        initialiseDatabase();
        intialiseGraphicsClickHandlers(); 
        initialiseModelTabPanes();   
        initialiseZoomSlider();
        initialise3dControls();
        initialiseAnimation();
        initialiseResultsWeightingChoices();
        initialiseResultsMenus();
        TNE_recentFiles.refreshMenu();
        mainSplit.setResizableWithParent(lowerSplit, Boolean.FALSE);
	String fontURL = getClass().getResource("lib/fonts/fa-solid-900.ttf").toExternalForm().replace("%20"," ");  // turn %20 back into spaces in the font path
        Font.loadFont(fontURL, 12);
        TNE_thinking.setVisible(false);
        TNEproject_dirty(false);
    }

    /*
    New selection made, so highlight data tree item and change features of graphics
    */
    private void initialiseTreeViewListener()
    {
        //Listen for changes in the TNE data tree so can update model view 
        myTreeChange = new ChangeListener<TreeItem>()
        {
            @Override
            public void changed(ObservableValue observable, TreeItem oldVal, TreeItem newVal)
            {              
                //Get the selected tree item
                TreeItem<TNE_DataCellItem> myItem = (TreeItem<TNE_DataCellItem>) newVal;

                //If can find tree item go ahead and edit
                if(myItem != null)
                {
                    //Remove selected item style from 2D
                    for(Node node : longtrainCanvas_contentGroup.lookupAll(".selectedModelItem"))
                      node.getStyleClass().remove("selectedModelItem"); 
                    //Remove selected item style from TNE_Box3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Box3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Box3D) node).update("", "DESELECT"); }
                    //Remove selected item style from TNE_Wheel3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Wheel3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Wheel3D) node).update("", "DESELECT"); }
                    //Remove selected item style from TNE_PointSource3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_PointSource3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_PointSource3D) node).update("", "DESELECT"); }
                    //Remove selected item style from TNE_Base3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Base3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Base3D) node).update("", "DESELECT"); } 
                    //Remove selected item style from TNE_Rail3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Rail3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Rail3D) node).update("", "DESELECT");  }
                    //Remove selected item style from TNE_Sleepers3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Sleepers3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Sleepers3D) node).update("", "DESELECT");  }
                    //Remove selected item style from TNE_CarBody3D 
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_CarBody3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_CarBody3D) node).update("", "DESELECT");  }
                    //Remove selected item style from TNE_Rec3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Rec3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Rec3D) node).update("", "DESELECT");  }    
                    
                    //Model items have to be de-selected for all arms of the lookup,
                    //next step is to determine and select items

                    //Found the selection so add style to the item node
                    if(myItem.getValue().graphicObj2D != null)
                    {
                        switch(myItem.getValue().dataType)
                        {                                          
                            case "Point source":
                              ((TNE_ModelViewObject.TNE_GO_Point) myItem.getValue().graphicObj2D).update("","SELECT");                              
                               break;

                            case "Sleeper":
                             for(Node eachSleeper : ((Group) myItem.getValue().graphicObj2D).getChildren())
                                eachSleeper.getStyleClass().add("selectedModelItem");                            
                             break;

                            default:
                             myItem.getValue().graphicObj2D.getStyleClass().add("selectedModelItem");
                            break;
                      }                     
                    }

                    //Found the selection so add style to the item node
                    if(myItem.getValue().graphicObj3D != null)
                    {
                        switch(myItem.getValue().dataType)
                        {
                            case "Wheelset":
                               ((TNE_3dModelViewObject.TNE_GO_Wheel3D) myItem.getValue().graphicObj3D).update("","SELECT");
                               break;  
                              
                            case "Point source":
                              ((TNE_3dModelViewObject.TNE_GO_PointSource3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Line source":
                              ((TNE_3dModelViewObject.TNE_GO_Line3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Area source":
                              ((TNE_3dModelViewObject.TNE_GO_Area3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Box source":
                              ((TNE_3dModelViewObject.TNE_GO_Box3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;

                            case "Rail":   for(Node rail : myItem.getValue().graphicObj3D.lookupAll(".TNE_Rail3D"))
                              ((TNE_3dModelViewObject.TNE_GO_Rail3D) rail).update("","SELECT");
                              break;

                            case "Sleeper": ((TNE_3dModelViewObject.TNE_GO_Sleepers3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Base": ((TNE_3dModelViewObject.TNE_GO_Base3D) myItem.getValue().graphicObj3D).update("","SELECT"); 
                              break;
                              
                            case "Vehicle": ((TNE_3dModelViewObject.TNE_GO_CarBody3D) myItem.getValue().graphicObj3D).update("","SELECT"); 
                              break;
                              
                            case "Receiver": ((TNE_3dModelViewObject.TNE_GO_Rec3D) myItem.getValue().graphicObj3D).update("","SELECT"); 
                              break;
                            
                            default:
                              break;
                        }
                    }

                    //Highlight the chosen item in the data tree
                    selectTreeItem(myItem);                    
                }
            }
        };

        // and add listener to the tree view selection model
        TNE_TreeView.getSelectionModel().selectedItemProperty().addListener(myTreeChange);
    }
    
    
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
                        new Thread(() -> { // Desktop.open hangs on the FX thread under Linux (GTK)
                        try {
                            Desktop.getDesktop().open(externalResultsFolder);
                        } catch (IOException ee) {
                            TNEprint("Problem opening results folder", "red");
                        }
                        }).start();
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
            libTableView.setRowFactory(new LibraryTableRowFactory(this));
        

        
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
   
   //TreeView Model stuff
	/**
     * Interface models for modelling trees
     */
	private final class TNE_ModelTreeCell extends TreeCell<TNE_DataCellItem> {

		public TNE_ModelTreeCell() {
		}

		@Override
		protected void updateItem(TNE_DataCellItem item, boolean empty) {
			super.updateItem(item, empty);

			// Unbind the text & style property and then clear it
			this.styleProperty().unbind();
			this.textProperty().unbind();

			if (empty || item == null) {
				this.setGraphic(null);
				this.setText(null);
			} else {
				// wire up the cell
				this.textProperty().bind(item.name);
				this.styleProperty().bind(item.cellStyle);
				addContextMenu(this);
			}
		}

		private String getString() {
			return getItem() == null ? "" : getItem().toString();
		}
	}
	
	//Feed into tree view to describe auxiliaries
	/**
     * Class used for representing treeView object
     */
	//************************************** CLASS THAT STORES MODEL VIEW OBJECTS
	public class TNE_modelView{
		public StackPane modelView2D;
		public Group modelView3D;
		public Group modelView3D_labels;
		//the length of the whole train.
		public double fullTrainLength = 0;
		
		public TNE_modelView(StackPane modelView2D, Group modelView3D, Group modelView3D_labels){
            fullTrainLength = 0;
            this.modelView2D = modelView2D;
            this.modelView3D = modelView3D;
            this.modelView3D_labels = modelView3D_labels;
        }
		public TNE_modelView(){
            fullTrainLength = 0;
            this.modelView2D = null;
            this.modelView3D = null;
            this.modelView3D_labels = null;
        }
	}
   
   //############################################################################
   //##### Set up the model for the current situation ###########################
   //############################################################################
   public void initialiseTreeView() {
	   TNE_TreeView.setRoot(null); //clear the tree
	   //Set up the connections to the database file
	   Connection con = null;
	   Statement stmts=null,stmtv=null,stmtvd=null,stmtw=null,stmtwd=null,stmtr=null;
	   ResultSet rss=null,rsv=null,rsvd=null,rsw=null,rswd=null;
	   boolean all_is_well = false;	//set to true if no errors along the way, so it is safe to change focus within treeview.
	   
	   //clear the layout pane
	   longtrainCanvas_contentGroup.getChildren().clear();
	   
	   //tidy up 3D model (or re-create if necessary)
	   initialise3D();
	   try {
         System.setProperty("derby.database.forceDatabaseLock", "false");
         // Setup the connection with the DB
         String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
         con = DriverManager.getConnection(url,"","");
         
         //separate statements for situations, vehicles, vehicle data, wheelsets, their data and receivers
         stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); // Create a generic Statement object
         stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
         stmtvd = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
         stmtw = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
         stmtwd = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
         stmtr = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
         
         //set up root of the tree (each situation gets a branch)
         TreeItem<TNE_DataCellItem> treeItemRoot = new TreeItem<>(new TNE_DataCellItem("Situations","Root"));
         treeItemRoot.setExpanded(true);
                   
          //set up side view
          String this_label; int this_SITUATION; int this_TRAINGROUP; int this_ENVIRONMENT; int this_TRACK;
          //----------- Cycle through Situations ---------------------------
          rss = stmts.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID");
          int sitCount = 0;
          while (rss.next())  {
        	    sitCount++;
        	    
        	  //----------- Set up scroll pane / Canvas ----------------------------
               HBox sit_HBox = new HBox();
               //Style and control the gui arrangement for HBox canvas
               sit_HBox.setAlignment(Pos.BOTTOM_CENTER);
               sit_HBox.setTranslateY(-151);//-151 push up off the bottom of the scroll pane
               sit_HBox.setPadding(new Insets(0, 10, 0, 10));
               sit_HBox.setSpacing(0);                             // spacing between items in the HBox
               sit_HBox.setMaxHeight(200);
               sit_HBox.setPrefHeight(100);
               
               //Background gradients for top and bottom parts of canvas ['sky' and 'ground']
               AnchorPane sit_AnchorPane = new AnchorPane();
               sit_AnchorPane.setPrefSize(-1, -1);
               //Set up scrolling pane in which to contain side view graphics
               StackPane sit_StackPane = new StackPane();
               sit_StackPane.setPrefSize(-1, -1);
               ScrollPane sit_ScrollPane = new ScrollPane();
               sit_ScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
               sit_ScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
               sit_ScrollPane.setStyle("-fx-background-color: transparent;");
               sit_ScrollPane.setPrefHeight(402);
               sit_ScrollPane.setMaxHeight(Double.NEGATIVE_INFINITY);  //Max height follows the preferred height
               sit_ScrollPane.setHvalue(0.5);
               
               sit_ScrollPane.setContent(sit_AnchorPane);
               sit_StackPane.getChildren().addAll(sit_ScrollPane, sit_HBox);
               StackPane.setAlignment(sit_HBox, Pos.BOTTOM_CENTER);
               //Add 2D side view to the container
               longtrainCanvas_contentGroup.getChildren().add(sit_StackPane);
               
               //Only show 1st situation, make rest invisible until selected
               if (longtrainCanvas_contentGroup.getChildren().size()>1) {
                  sit_StackPane.setVisible(false);
               }
               //----------- Set up 3D model view ------------------------------
               //Centre point in model is Origin (X=0,Y=0,Z=0), so place equally in all 3 dimensions
               Group sit_3dGrid = new Group();
               Group sit_3dGroup = new Group(sit_3dGrid);
               sit_3dGroup.getStyleClass().add("TNE_3dGroup");
               TNE_3dGroup.getChildren().add(sit_3dGroup);
               //Labels for 3D objects, required 2D positioning and "billboarding" to the viewer
               Group sit_2dLabels = new Group();
               sit_2dLabels.getStyleClass().add("TNE_3dLabelGroup");
               TNE_3dAnchor.getChildren().add(sit_2dLabels);
               
               //Situation tree item nested inside treeItemRoot
               TNE_modelView sit_modelView = new TNE_modelView(sit_StackPane, sit_3dGroup, sit_2dLabels); //2D model view and 3D model view together as one
               this_label = rss.getString("LABEL");
               this_SITUATION = rss.getInt("ID");
               this_TRAINGROUP = rss.getInt("TRAINGROUP");
               this_ENVIRONMENT = rss.getInt("ENVIRONMENTGROUP");
               this_TRACK= rss.getInt("TRACKGROUP");
               int this_RECEIVERSGROUP = rss.getInt("RECEIVERSGROUP");
               
               TreeItem<TNE_DataCellItem> sit_node = new TreeItem<>(new TNE_DataCellItem(this_label, "Situation", sit_modelView, rss.getBoolean("ENABLED")));
               sit_node.getValue().dbID = this_SITUATION;
               //Node under situation for train, environment, track, receivers
               TreeItem<TNE_DataCellItem> train_node = new TreeItem<>(new TNE_DataCellItem("Train","Train", sit_modelView, true));
               train_node.getValue().dbID = this_TRAINGROUP;
               TreeItem<TNE_DataCellItem> track_node = new TreeItem<>(new TNE_DataCellItem("Track","Track", sit_modelView, true));
               track_node.getValue().dbID = this_TRACK;
               //Node under track for rails, railpads, sleepers and base
               TreeItem<TNE_DataCellItem> rail_node = new TreeItem<>(new TNE_DataCellItem("Rail", "Rail", sit_modelView, true));
               rail_node.getValue().dbID = this_TRACK;
               TreeItem<TNE_DataCellItem> railpad_node = new TreeItem<>(new TNE_DataCellItem("Railpad", "Railpad", sit_modelView, true));
               railpad_node.getValue().dbID = this_TRACK;
               TreeItem<TNE_DataCellItem> sleeper_node = new TreeItem<>(new TNE_DataCellItem("Sleeper", "Sleeper", sit_modelView, true));
               sleeper_node.getValue().dbID = this_TRACK;
               TreeItem<TNE_DataCellItem> base_node = new TreeItem<>(new TNE_DataCellItem("Base", "Base", sit_modelView, true));
               base_node.getValue().dbID = this_TRACK;
               track_node.getChildren().addAll(rail_node, railpad_node, sleeper_node, base_node);
               
               TreeItem<TNE_DataCellItem> env_node = new TreeItem<>(new TNE_DataCellItem("Environment","Environment", sit_modelView, true));
               env_node.getValue().dbID = this_ENVIRONMENT;
               TreeItem<TNE_DataCellItem> rec_node = new TreeItem<>(new TNE_DataCellItem("Receivers","Receivers", sit_modelView, true));
               rec_node.getValue().dbID = this_RECEIVERSGROUP;
               //Node under receivers for passby and standstill
               TreeItem<TNE_DataCellItem> passby_node = new TreeItem<>(new TNE_DataCellItem("Pass-by","Pass-by", sit_modelView, true));
               passby_node.getValue().dbID = this_RECEIVERSGROUP;
               TreeItem<TNE_DataCellItem> standstill_node = new TreeItem<>(new TNE_DataCellItem("Standstill","Standstill", sit_modelView, true));
               standstill_node.getValue().dbID = this_RECEIVERSGROUP;
               rec_node.getChildren().addAll(passby_node,standstill_node);
               
               //Add current track parameters (for now just the ones needed to set up sleepers and rail
               rsw = stmtw.executeQuery("SELECT * FROM TRACKDATA WHERE ID=" + this_TRACK);
               rsw.first();
               double railHeight = rsw.getDouble("RAILHEIGHT"); //Top of rail
               double trackGuage = rsw.getDouble("TRACKGUAGE");
               String sleeperType = rsw.getString("SLEEPERTYPE");
               double sleeperHeight = rsw.getDouble("SLEEPERHS");
               double sleeperLength;
               if (sleeperType.contains("i-block")) {
               	sleeperLength = rsw.getDouble("SLEEPERBBLEN");
               } else {
	             sleeperLength = rsw.getDouble("SLEEPERLEN");
               }
               double sleeperWidth = rsw.getDouble("SLEEPERWTS");
               double sleeperWidthBtm = rsw.getDouble("SLEEPERWBS");
               double sleeperSpacing = rsw.getDouble("SLEEPERSPAC");
               
               //Determine the total length of the train
               sit_modelView.fullTrainLength = 0;
               rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + this_TRAINGROUP + " ORDER BY VPOSITION ASC");
               while (rsv.next()) {
                   //------------- Vehicles in current train ------------------------
                   //Get the vehicle data before going any further, to facilitate 3D modelling (size of train and positions in model)
            	   int this_VEHICLEGROUP = rsv.getInt("VEHICLEGROUP");
                   rsvd = stmtvd.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + this_VEHICLEGROUP);
                   rsvd.next();//rsvd is a single record for each vehicle
                   double vehLength = rsvd.getDouble("VLENGTH"); //Vehicle length
                   double rearGap = rsv.getDouble("VREARGAP");   //Rear gap (Instance Parameter)
                   //Add length of current vehicle and gap (to give position of next vehicle)
                   sit_modelView.fullTrainLength += vehLength + rearGap;
               }
               //finally, ground height from the rsv result set (sort out 3D model with the max train length)
               rsv = stmtv.executeQuery("SELECT * FROM ENVIRONMENTDATA WHERE ID=" + this_ENVIRONMENT);
               rsv.first();
               double groundHeight = rsv.getDouble("GROUNDHEIGHT");
               String OBJECTSFILE = rsv.getString("OBJECTSFILE");
               
               //draw the ground
               TNE_3dModelViewObject.drawGrid(sit_3dGrid,sit_modelView.fullTrainLength,groundHeight);
             //add arbitrarily loaded objects
               Group arbObjects = new Group();
               TNE_3dModelViewObject.TNE_GO_Custom3D arb3d = new TNE_3dModelViewObject.TNE_GO_Custom3D(OBJECTSFILE);
               arbObjects.getChildren().add(arb3d);
               TNE_3dModelViewObject.TNE_GO_Axes3D axes3d = new TNE_3dModelViewObject.TNE_GO_Axes3D();
               sit_3dGroup.getChildren().add(axes3d);
               Group Xarrow = (Group) axes3d.getChildren().get(0);
               Group Yarrow = (Group) axes3d.getChildren().get(1);
               Group Zarrow = (Group) axes3d.getChildren().get(2);
               //Labels have to be manually moved to the appropriate list
               TNE_3dModelViewObject.TNE_GO_3D_label axesXLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(Xarrow.getChildren().get(1),"X");
               TNE_3dModelViewObject.TNE_GO_3D_label axesYLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(Yarrow.getChildren().get(1),"Y");
               TNE_3dModelViewObject.TNE_GO_3D_label axesZLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(Zarrow.getChildren().get(1),"Z");
               axesXLabel.getStyleClass().addAll("TNE_3dAxes","TNE_3dAxes_Xlabel"); //axis labels share the axes style class for visibility control
               axesYLabel.getStyleClass().addAll("TNE_3dAxes","TNE_3dAxes_Ylabel");
               axesZLabel.getStyleClass().addAll("TNE_3dAxes","TNE_3dAxes_Zlabel");
               sit_2dLabels.getChildren().addAll(axesXLabel, axesYLabel, axesZLabel);
               
               //------------ Get the receivers and create command objects for this situation -----------
               //All the 3D stuff to be put right at the back of model, so receivers first
               rsv = stmtv.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='Passby' AND RECEIVERSGROUP=" + this_RECEIVERSGROUP + " ORDER BY ID");
               while (rsv.next()) {
              		 TreeItem<TNE_DataCellItem> receiver_node = new TreeItem<>(new TNE_DataCellItem(rsv.getString("LABEL"),"Receiver"));
              		 receiver_node.getValue().dbID = rsv.getInt("ID");
              		 passby_node.getChildren().add(receiver_node);
              		 
              		 //Pass-by receivers placed using X=0 and linked to controlled receiver track x-position
              		 TNE_3dModelViewObject.TNE_GO_Rec3D P3d = new TNE_3dModelViewObject.TNE_GO_Rec3D(0,rsv.getDouble("YPOSITION"),rsv.getDouble("ZPOSITION"),groundHeight,receiver_node);
              		 P3d.getStyleClass().add("TNE_3dPassbyRec");
              		 sit_3dGroup.getChildren().addAll(P3d);
              		 receiver_node.getValue().setGO3D(P3d);
              		 TNE_3dModelViewObject.TNE_GO_3D_label rec3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(P3d.getChildren().get(2),rsv.getString("LABEL"));  //label is located relative to parent via binding
              		 rec3dLabel.getStyleClass().add("TNE_3dPassbyRecLabel");
              		 sit_2dLabels.getChildren().add(rec3dLabel);
              		 receiver_node.getValue().setGO3Dlabel(rec3dLabel);
               }
               rsv = stmtv.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='Standstill' AND RECEIVERSGROUP=" + this_RECEIVERSGROUP + " ORDER BY ID");
               while (rsv.next()) {
              		 TreeItem<TNE_DataCellItem> receiver_node = new TreeItem<>(new TNE_DataCellItem(rsv.getString("LABEL"),"Receiver"));
              		 receiver_node.getValue().dbID = rsv.getInt("ID");
              		 standstill_node.getChildren().add(receiver_node);
              		 
              		 //Standstill receivers placed at their own x-position
              		 TNE_3dModelViewObject.TNE_GO_Rec3D P3d = new TNE_3dModelViewObject.TNE_GO_Rec3D(rsv.getDouble("XPOSITION"),rsv.getDouble("YPOSITION"),rsv.getDouble("ZPOSITION"),groundHeight,receiver_node);
              		 P3d.getStyleClass().add("TNE_3dStandstillRec");
              		 sit_3dGroup.getChildren().addAll(P3d);
              		 receiver_node.getValue().setGO3D(P3d);
              		 TNE_3dModelViewObject.TNE_GO_3D_label rec3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(P3d.getChildren().get(2),rsv.getString("LABEL"));
              		 rec3dLabel.getStyleClass().add("TNE_3dStandstillRecLabel"); 
              		 sit_2dLabels.getChildren().add(rec3dLabel);
              		 receiver_node.getValue().setGO3Dlabel(rec3dLabel);             		 
					  
               }
               
               //rsv variable will be reused for vehicle details in this loop
               double trainLength = 0;
               int vehCount = 0;
               double MaxvehMaxHeight = 0.; //to help size on-screen
               ArrayList<TNE_3dModelViewObject.TNE_GO_CarBody3D> myCarBodies = new ArrayList<TNE_3dModelViewObject.TNE_GO_CarBody3D>();
               //1st get all vehicles in the current train
               rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + this_TRAINGROUP + " ORDER BY VPOSITION ASC");
               while (rsv.next()) {
                   TreeItem<TNE_DataCellItem> vehicle_node = new TreeItem<>(new TNE_DataCellItem(rsv.getString("LABEL"), "Vehicle", sit_modelView, true));
                   vehicle_node.getValue().dbID = rsv.getInt("ID");
                   //Now the child nodes for this vehicle in tree
                   TreeItem<TNE_DataCellItem> wheelsets_node = new TreeItem<>(new TNE_DataCellItem("Wheelsets", "Wheelsets", sit_modelView, true));
                   TreeItem<TNE_DataCellItem> pointsources_node = new TreeItem<>(new TNE_DataCellItem("Point sources", "Point sources", sit_modelView, true));
                   TreeItem<TNE_DataCellItem> linesources_node = new TreeItem<>(new TNE_DataCellItem("Line sources", "Line sources", sit_modelView, true));
                   TreeItem<TNE_DataCellItem> areasources_node = new TreeItem<>(new TNE_DataCellItem("Area sources", "Area sources", sit_modelView, true));
                   TreeItem<TNE_DataCellItem> boxsources_node = new TreeItem<>(new TNE_DataCellItem("Box sources", "Box sources", sit_modelView, true));
                   
                   //------------- Vehicles in current train (for side drawing views) ------------------------
                   int this_VEHICLEGROUP = rsv.getInt("VEHICLEGROUP");                   
                   vehCount++;

                   //then vehicle details
                   //rsvd stands for 'result set vehicle details'
                   rsvd = stmtvd.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + this_VEHICLEGROUP);
                   rsvd.next();//rsvd is a single record for each vehicle
                   double roofHeight = rsvd.getDouble("VROOFHEIGHT");
                   double floorHeight = rsvd.getDouble("VFLOORHEIGHT");
                   double vehMaxHeight = roofHeight + 3.0; //Looks odd higher than this.
                   //adjust on screen height if this one is tallest so far
                   if (MaxvehMaxHeight < vehMaxHeight) MaxvehMaxHeight = vehMaxHeight; //on screen object size
                   double vehLength = rsvd.getDouble("VLENGTH"); //Vehicle length
                   double vehWidth = rsvd.getDouble("VWIDTH"); //Vehicle width (for 3D model detailing
                   double rearGap = rsv.getDouble("VREARGAP");   //Rear gap (Instance Parameter)
                   String graphicStyle = rsv.getString("GRAPHICSTYLE");
                   boolean flipVehicle =  rsv.getBoolean("FLIPVEHICLE");
                   //Create a pane to hold the graphics for the current vehicle
                   Pane vehPane = new Pane();
                   vehPane.setPrefSize(vehLength*scaleFactor+rearGap*scaleFactor, vehMaxHeight*scaleFactor);
                   vehPane.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY); //Max size follows the preferred size
                   //Plot side view on 2D graphic
                   TNE_ModelViewObject.TNE_GO_CarBody cb = new TNE_ModelViewObject.TNE_GO_CarBody(floorHeight, roofHeight, vehMaxHeight, vehLength, graphicStyle, flipVehicle, vehicle_node);
                   vehPane.getChildren().add(cb);
                   //Same for 3D model
                   TNE_3dModelViewObject.TNE_GO_CarBody3D cb3d = new TNE_3dModelViewObject.TNE_GO_CarBody3D(floorHeight,roofHeight,vehLength,vehWidth,trainLength,graphicStyle,flipVehicle, vehicle_node);
                   
                   //------------- Wheelsets in current vehicle ------------------------
                   rsw = stmtw.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP") + " ORDER BY DISTANCEFROMFRONT ASC");
                   while (rsw.next()) {
                	   //Treeview item for the current wheelset
                       TreeItem<TNE_DataCellItem> wheelset_node = new TreeItem<>(new TNE_DataCellItem(rsw.getString("LABEL"), "Wheelset", sit_modelView, rsw.getBoolean("ENABLED")));
                       wheelset_node.getValue().dbID = rsw.getInt("ID");
                       wheelsets_node.getChildren().add(wheelset_node);
                       
                       //2D graphics for current wheelset
                       rswd = stmtwd.executeQuery("SELECT * FROM WHEELSETDATA WHERE ID=" + rsw.getInt("WHEELGROUP"));
                       rswd.next();
                       double distFront = rsw.getDouble("DISTANCEFROMFRONT");
                       double wheelDiameter = rswd.getDouble("DIAMETER");
                       TNE_ModelViewObject.TNE_GO_Wheel w = new TNE_ModelViewObject.TNE_GO_Wheel(wheelDiameter, distFront, vehMaxHeight, rsw.getBoolean("ENABLED"), vehLength, flipVehicle, wheelset_node);
					        vehPane.getChildren().add(w);
					        wheelset_node.getValue().setGO2D(w);
					        
					        //3D graphics for the current wheelset
        				     TNE_3dModelViewObject.TNE_GO_Wheel3D w3d = new TNE_3dModelViewObject.TNE_GO_Wheel3D(wheelDiameter, distFront+trainLength, trackGuage, rsw.getBoolean("ENABLED"), cb3d, flipVehicle, wheelset_node);
        				     sit_3dGroup.getChildren().addAll(w3d);
        				     wheelset_node.getValue().setGO3D(w3d);
        				     TNE_3dModelViewObject.TNE_GO_3D_label w3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(w3d.getChildren().get(0),rsw.getString("LABEL"));
        				     w3dLabel.getStyleClass().add("TNE_3dSourceLabel");
        				     sit_2dLabels.getChildren().add(w3dLabel);
        				     wheelset_node.getValue().setGO3Dlabel(w3dLabel);
                   }
                     
                     //------------- Point sources in current vehicle ------------------------
                     rsw = stmtw.executeQuery("SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP")+ " ORDER BY XPOSITION ASC NULLS FIRST");
                     while (rsw.next()) {
                    	 TreeItem<TNE_DataCellItem> pointsource_node = new TreeItem<>(new TNE_DataCellItem(rsw.getString("LABEL"), "Point source", sit_modelView, rsw.getBoolean("ENABLED")));
                    	 pointsource_node.getValue().dbID = rsw.getInt("ID");
                    	 pointsources_node.getChildren().add(pointsource_node);

                        String GRAPHICSTYLE = rsw.getString("GRAPHICSTYLE");
                        String OBJECTSFILE_ps = rsw.getString("OBJECTSFILE");
                        rswd = stmtwd.executeQuery("SELECT * FROM POINTSOURCEDATA WHERE ID=" + rsw.getInt("POINTSOURCEGROUP"));
                        rswd.next();
                        TNE_ModelViewObject.TNE_GO_Point P = new TNE_ModelViewObject.TNE_GO_Point(rsw.getDouble("XPOSITION"),rsw.getDouble("ZPOSITION"), vehMaxHeight,GRAPHICSTYLE,OBJECTSFILE_ps, rsw.getBoolean("ENABLED"),vehLength,flipVehicle, pointsource_node);
                        vehPane.getChildren().add(P);
                        pointsource_node.getValue().setGO2D(P);
                        //3d
                        TNE_3dModelViewObject.TNE_GO_PointSource3D P3d = new TNE_3dModelViewObject.TNE_GO_PointSource3D(
                        		rsw.getDouble("XPOSITION")+trainLength, //trainLength refers to covered lenght as new vehicles are added
                        		rsw.getDouble("YPOSITION"), 
                        		rsw.getDouble("ZPOSITION"),
                        		rswd.getString("DIRMODE"),
                        		rswd.getString("DIRFILE"),
                        		rswd.getDouble("MONOPOLEDIPOLERATIO"),
                        		rswd.getDouble("DIPOLEAXISX"),
                        		rswd.getDouble("DIPOLEAXISZ"),
                        		rswd.getBoolean("HALFDIR"),
                        		rsw.getBoolean("MIRROR"),
                        		rsw.getBoolean("ENABLED"),
                        		rsw.getString("GRAPHICSTYLE"),
                        		rsw.getString("OBJECTSFILE"),
                        		cb3d,pointsource_node);
                        sit_3dGroup.getChildren().addAll(P3d);
                        pointsource_node.getValue().setGO3D(P3d);
                        //Get the first node of the first child group as the label anchor
                        Node sphereNode = ((Group)P3d).getChildren().get(0);
                        sphereNode = ((Group)sphereNode).getChildren().get(0);
                        TNE_3dModelViewObject.TNE_GO_3D_label p3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(sphereNode,rsw.getString("LABEL"));
                        p3dLabel.getStyleClass().add("TNE_3dSourceLabel");
                        sit_2dLabels.getChildren().add(p3dLabel);
                        pointsource_node.getValue().setGO3Dlabel(p3dLabel);
                     }
                     
                  //------------- Line sources in current vehicle ------------------------
                  rsw = stmtw.executeQuery("SELECT * FROM LINESOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP")+ " ORDER BY XPOSITION ASC");
                  while (rsw.next()) {
                 	  TreeItem<TNE_DataCellItem> linesource_node = new TreeItem<>(new TNE_DataCellItem(rsw.getString("LABEL"), "Line source", sit_modelView, rsw.getBoolean("ENABLED")));
                 	  linesource_node.getValue().dbID = rsw.getInt("ID");
                 	  linesources_node.getChildren().add(linesource_node);
                 	  //2D for line sources
                      rswd = stmtwd.executeQuery("SELECT * FROM LINESOURCEDATA WHERE ID=" + rsw.getInt("LINESOURCEGROUP"));
                      rswd.next();
                      TNE_ModelViewObject.TNE_GO_Line P = new TNE_ModelViewObject.TNE_GO_Line(rsw.getDouble("XLENGTH"),rsw.getDouble("XPOSITION"),rsw.getDouble("YPOSITION"),
                     		 rsw.getDouble("ZPOSITION"), vehMaxHeight, rsw.getBoolean("ENABLED"),vehLength,flipVehicle, linesource_node);
                      vehPane.getChildren().add(P);
                      linesource_node.getValue().setGO2D(P);
                      //3d
				          TNE_3dModelViewObject.TNE_GO_Line3D L3d = new TNE_3dModelViewObject.TNE_GO_Line3D(
				        		  rsw.getDouble("XLENGTH"),
				        		  rsw.getDouble("XPOSITION")+trainLength,
				        		  rsw.getDouble("YPOSITION"),
				        		  rsw.getDouble("ZPOSITION"), 
				        		  rsw.getBoolean("ENABLED"),
				        		  cb3d,linesource_node);
				          linesource_node.getValue().setGO3D(L3d);
				          sit_3dGroup.getChildren().addAll(L3d);
				          TNE_3dModelViewObject.TNE_GO_3D_label l3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(L3d,rsw.getString("LABEL"));
               		  l3dLabel.getStyleClass().add("TNE_3dSourceLabel");
               		  sit_2dLabels.getChildren().add(l3dLabel);
			        	  linesource_node.getValue().setGO3Dlabel(l3dLabel);
  
                  }
                    
                    //------------- Area sources in current vehicle ------------------------
                  rsw = stmtw.executeQuery("SELECT * FROM AREASOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP")+ " ORDER BY XPOSITION ASC");
                  while (rsw.next()) {
                	  TreeItem<TNE_DataCellItem> areasource_node = new TreeItem<>(new TNE_DataCellItem(rsw.getString("LABEL"), "Area source", sit_modelView, rsw.getBoolean("ENABLED")));
                	  areasource_node.getValue().dbID = rsw.getInt("ID");
                	  areasources_node.getChildren().add(areasource_node);
                      //2D for area sources
                      rswd = stmtwd.executeQuery("SELECT * FROM AREASOURCEDATA WHERE ID=" + rsw.getInt("AREASOURCEGROUP"));
                      rswd.next();
                      
                      //draw the graphics objects in the pane
                      TNE_ModelViewObject.TNE_GO_Area P = new TNE_ModelViewObject.TNE_GO_Area(rswd.getDouble("XLENGTH"), rswd.getDouble("ZHEIGHT"),rsw.getDouble("XPOSITION"),rsw.getDouble("YPOSITION"),
                     		 rsw.getDouble("ZPOSITION"), vehMaxHeight, rsw.getBoolean("ENABLED"),vehLength,flipVehicle, areasource_node);
                      vehPane.getChildren().add(P);
                      areasource_node.getValue().setGO2D(P);
                      
                      //3d
				          TNE_3dModelViewObject.TNE_GO_Area3D A3d = new TNE_3dModelViewObject.TNE_GO_Area3D(
				        		  rswd.getDouble("XLENGTH"),
				        		  rswd.getDouble("ZHEIGHT"),
				        		  rsw.getDouble("XPOSITION")+trainLength,
				        		  rsw.getDouble("YPOSITION"),
				        		  rsw.getDouble("ZPOSITION"), 
				        		  rsw.getBoolean("ENABLED"),cb3d,areasource_node);
				          areasource_node.getValue().setGO3D(A3d);
					       sit_3dGroup.getChildren().add(A3d);
					       TNE_3dModelViewObject.TNE_GO_3D_label a3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(A3d,rsw.getString("LABEL"));
					       a3dLabel.getStyleClass().add("TNE_3dSourceLabel");
					       sit_2dLabels.getChildren().add(a3dLabel);
					       areasource_node.getValue().setGO3Dlabel(a3dLabel);

                   }
                  //------------- Box sources in current vehicle ------------------------
                  rsw = stmtw.executeQuery("SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP=" + rsv.getInt("VEHICLEGROUP")+ " ORDER BY XPOSITION ASC");
                  while (rsw.next()) {
                 	  TreeItem<TNE_DataCellItem> boxsource_node = new TreeItem<>(new TNE_DataCellItem(rsw.getString("LABEL"), "Box source", sit_modelView, rsw.getBoolean("ENABLED")));
                 	  boxsource_node.getValue().dbID = rsw.getInt("ID");
                 	  boxsources_node.getChildren().add(boxsource_node);
                       //2D for box sources
                       rswd = stmtwd.executeQuery("SELECT * FROM BOXSOURCEDATA WHERE ID=" + rsw.getInt("BOXSOURCEGROUP"));
                       rswd.next();
                       
                       TNE_ModelViewObject.TNE_GO_Box P = new TNE_ModelViewObject.TNE_GO_Box(rswd.getDouble("XLENGTH"), rswd.getDouble("ZHEIGHT"), rsw.getDouble("XPOSITION"),
                      		 rsw.getDouble("YPOSITION"),rsw.getDouble("ZPOSITION"), vehMaxHeight, rsw.getBoolean("ENABLED"),vehLength,flipVehicle, boxsource_node);
                       vehPane.getChildren().add(P);
                       boxsource_node.getValue().setGO2D(P);
                       //3d
    				       TNE_3dModelViewObject.TNE_GO_Box3D B3d = new TNE_3dModelViewObject.TNE_GO_Box3D(
    				        		  rswd.getDouble("XLENGTH"), 
    				        		  rswd.getDouble("YWIDTH"),
    				        		  rswd.getDouble("ZHEIGHT"),
    				        		  rsw.getDouble("XPOSITION")+trainLength,
    				        		  rsw.getDouble("YPOSITION"),
    				        		  rsw.getDouble("ZPOSITION"), 
    				        		  rsw.getBoolean("ENABLED"),cb3d,boxsource_node, Color.hsb(0.0,1.0,0.9));
    				          boxsource_node.getValue().setGO3D(B3d);

    				          sit_3dGroup.getChildren().add(B3d);
    				          TNE_3dModelViewObject.TNE_GO_3D_label b3dLabel = new TNE_3dModelViewObject.TNE_GO_3D_label(B3d, rsw.getString("LABEL"));
                    		  b3dLabel.getStyleClass().add("TNE_3dSourceLabel");
                    		  sit_2dLabels.getChildren().add(b3dLabel);
    				          boxsource_node.getValue().setGO3Dlabel(b3dLabel);
                    		   
                   }
                  
                  //Same for 3D model
                  myCarBodies.add(cb3d);
                  //make tree from the vehicle's branches
                  vehicle_node.getChildren().addAll(wheelsets_node, pointsources_node, linesources_node, areasources_node, boxsources_node);
                  train_node.getChildren().add(vehicle_node);
                  
                  sit_HBox.getChildren().add(vehPane);
                  vehicle_node.getValue().setGO2D(cb);
                  vehicle_node.getValue().setGO3D(cb3d);
                  
                  //Set up the train length, move along train viewer as vehicles are read from database
                  trainLength += vehLength + rearGap;
					  
               } //end of iterating over vehicles      
                
              	  //rail
		             TNE_3dModelViewObject.TNE_GO_Rail3D r3d_left = new TNE_3dModelViewObject.TNE_GO_Rail3D(trainLength+80, railHeight, trainLength/2, +trackGuage/2, true, rail_node);
		             TNE_3dModelViewObject.TNE_GO_Rail3D r3d_right = new TNE_3dModelViewObject.TNE_GO_Rail3D(trainLength+80, railHeight, trainLength/2, -trackGuage/2, true, rail_node);
		             Group rail3d = new Group(r3d_left, r3d_right);
		             rail3d.getStyleClass().add("TNE_3dTrack");
		             rail_node.getValue().setGO3D(rail3d);
		             sit_3dGroup.getChildren().addAll(rail3d);
		             
		             TNE_3dModelViewObject.TNE_GO_Sleepers3D s3d = new TNE_3dModelViewObject.TNE_GO_Sleepers3D(trainLength,railHeight,sleeperHeight,sleeperWidth,sleeperLength,sleeperSpacing,sleeperType,trackGuage, sleeper_node);
		             sleeper_node.getValue().setGO3D(s3d);
		             sit_3dGroup.getChildren().addAll(s3d);
		             
		             //base
		             TNE_3dModelViewObject.TNE_GO_Base3D b3d = new TNE_3dModelViewObject.TNE_GO_Base3D(trackGuage,trainLength, groundHeight, sleeperHeight,railHeight, base_node);
		             base_node.getValue().setGO3D(b3d);
		             sit_3dGroup.getChildren().addAll(b3d);
		             
		             //Barriers
                 rsv = stmtv.executeQuery("SELECT * FROM BARRIERS WHERE ENVIRONMENTGROUP=" + this_ENVIRONMENT + " ORDER BY ID ASC");
                 while (rsv.next()) {
                	    TreeItem<TNE_DataCellItem> barrier_node = new TreeItem<>(new TNE_DataCellItem(rsv.getString("LABEL"), "Barrier", sit_modelView, rsv.getBoolean("ENABLED")));
                	    barrier_node.getValue().dbID = rsv.getInt("ID");
                 	  	env_node.getChildren().add(barrier_node);		    	   
		    	   
		    	       double barrierHeight = rsv.getDouble("ZHEIGHT");
                     rswd = stmtwd.executeQuery("SELECT * FROM BARRIERDATA WHERE ID=" + rsv.getInt("BARRIERGROUP"));
                     rswd.next();
                     
			             TNE_3dModelViewObject.TNE_GO_Barrier3D P3d = new TNE_3dModelViewObject.TNE_GO_Barrier3D(sit_modelView.fullTrainLength,rsv.getDouble("YPOSITION"),barrierHeight,groundHeight,rsv.getBoolean("ENABLED"), barrier_node);
			             barrier_node.getValue().setGO3D(P3d);
			             sit_3dGroup.getChildren().addAll(P3d);
                   
                 }
      		       //load the arbitrary object that was set up earlier
      		       sit_3dGroup.getChildren().add(arbObjects);
		             
               //add in all car bodies (might be a layering problem if added earlier)
                  for (TNE_3dModelViewObject.TNE_GO_CarBody3D cb3d : myCarBodies) {
                	  sit_3dGroup.getChildren().add(cb3d);
                  }					  
                  
               //add direction of travel indicator
               String arrowlabel = "Direction of travel";
  	            TNE_3dModelViewObject.TNE_GO_Arrow3D myArrow = new TNE_3dModelViewObject.TNE_GO_Arrow3D(3, 2.0, 2.0, 3.0, arrowlabel);

               sit_3dGroup.getChildren().add(myArrow);
               
              sit_node.getChildren().addAll(train_node, track_node, env_node, rec_node);
              treeItemRoot.getChildren().add(sit_node);
              
              //Finally add trackside elements to the scroll pane
              double canvasPadding = 200;  //Padding to left and right of train in canvas window
              double viewPadding = 50;  //Padding to left and right of train in canvas windowScroll bar 
              
              Stop[] groundStops = new Stop[] { new Stop(0, Color.BURLYWOOD), new Stop(1, Color.PERU)};
              Stop[] skyStops = new Stop[] { new Stop(0, Color.LIGHTBLUE), new Stop(1, Color.AZURE)};
              LinearGradient groundGradient = new LinearGradient(0, 0, 0, 1, true,CycleMethod.NO_CYCLE,groundStops);
		        LinearGradient skyGradient = new LinearGradient(0, 1, 0, 0, true,CycleMethod.NO_CYCLE,skyStops);

              //Sky anchored to top of window
              double bkgdWidth = scaleFactor*trainLength + (vehCount-1)*2*sit_HBox.getSpacing() + 20; //Train length and some extra
              Rectangle mySky = new Rectangle(bkgdWidth + 2*canvasPadding,250,skyGradient);
              Rectangle myGround = new Rectangle(bkgdWidth + 2*canvasPadding,150,groundGradient);
              myGround.setY(250);
              mySky.setOnMouseClicked(TNE_ModelViewObject.TNE_ObjectClick(sit_node, mySky));
              myGround.setOnMouseClicked(TNE_ModelViewObject.TNE_ObjectClick(sit_node, myGround));

              //Add the rail and sleepers
              TNE_ModelViewObject.drawRail myRail = new TNE_ModelViewObject.drawRail(bkgdWidth+2*canvasPadding,railHeight, rail_node);  //put on the ground
              myRail.setY(250);  //position on the ground
              rail_node.getValue().setGO2D(myRail);
              //sleepers
              //Only draw them as needed to cover window
              double num_sleepers = (bkgdWidth + 2*canvasPadding)/(scaleFactor*sleeperSpacing);
              Group mySleepers = new TNE_ModelViewObject.sleeperGroup(bkgdWidth + 2*canvasPadding,sleeperHeight,railHeight);
              for (int i=0;i<((int) num_sleepers);i++) {  //Only draw them as needed to cover window
                  mySleepers.getChildren().add(new TNE_ModelViewObject.drawSleeper(i*sleeperSpacing*scaleFactor, 250+railHeight*scaleFactor, 
                                                                       sleeperWidth,sleeperWidthBtm, sleeperHeight, sleeper_node));
              }
              sleeper_node.getValue().setGO2D(mySleepers);
              //Base
              TNE_ModelViewObject.drawBase myBase = new TNE_ModelViewObject.drawBase(bkgdWidth + 2*canvasPadding,1,railHeight+sleeperHeight, base_node);  //put on the ground
              base_node.getValue().setGO2D(myBase);
              //Add all the bits back into the scrollpane
              sit_AnchorPane.getChildren().addAll(mySky, myGround, myRail, myBase, mySleepers);
              
              sit_ScrollPane.setPrefWidth((bkgdWidth+2+2*viewPadding)); //+2 for extra pixels in the hbox for rounding two pixel sized sleeper position offsets of vehicles)
              
            }//end of iterating over situations
          
          //Add the tree to the view
          TNE_TreeView.setRoot(treeItemRoot);
          TNE_TreeView.setShowRoot(false);
          
          // Use a custom cell factory to enable nodes and sub-nodes to be added as graphics to the tree-cells
          TNE_TreeView.setCellFactory(new Callback<TreeView<TNE_DataCellItem>, TreeCell<TNE_DataCellItem>>() {
				@Override
				public TreeCell<TNE_DataCellItem> call(TreeView<TNE_DataCellItem> p) {
					return new TNE_ModelTreeCell();
				}
			});
           
           // use the visibility method to now apply viewing options to new 3D world
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_pointDir")) {
			  	node.setVisible(TNE_show3dAllDir_check.isSelected() && TNE_show3dPointDir_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_areaDir")) {
			  	node.setVisible(TNE_show3dAllDir_check.isSelected() && TNE_show3dAreaDir_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_boxDir")) {
			  	node.setVisible(TNE_show3dAllDir_check.isSelected() && TNE_show3dBoxDir_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dPassbyRec")) {
				  node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dPassbyRec_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dStandstillRec")) {
				  node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dStandstillRec_check.isSelected());
			  }
			  
			  for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dPassbyRecLabel")) {
				  node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dPassbyRec_check.isSelected() && TNE_show3dRecLabels_check.isSelected());
			  }
			  for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dStandstillRecLabel")) {
				  node.setVisible(TNE_show3dAllRec_check.isSelected() && TNE_show3dStandstillRec_check.isSelected() && TNE_show3dRecLabels_check.isSelected());
			  }
			  
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dArrow")) {
			  	node.setVisible(TNE_show3dArrow_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dGrid")) {  //Grid useful for when sources are hidden
			  	node.setVisible(TNE_show3dGrid_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dAxes")) {
			  	node.setVisible(TNE_show3dAxes_check.isSelected());
			  }
			  for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dAxes")) { //labels for axes
			  	node.setVisible(TNE_show3dAxes_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dTrack")) {  //Applies to the track in the current situation
			  	node.setVisible(TNE_show3dTrack_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dBarrier")) {  //Applies to barriers in the current situation
			  	node.setVisible(TNE_show3dBarriers_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dDisabled")) {  //Only hide if currently visible
			  	if (node.isVisible()) node.setVisible(!TNE_hideDisabled_check.isSelected());
			  }
			  for (Node node : TNE_3dGroup.lookupAll(".TNE_3dArbitraryObject")) {
	  	           node.setVisible(TNE_show3dArbitrary_check.isSelected());
			  }
			  for (Node node : model3d_split.lookupAll(".TNE_3dSituation")) {  //Master visibility setting to reduce clutter
	  	        node.setVisible(TNE_showSituation_check.isSelected());
			  }
			  for (Node node : model3d_split.lookupAll(".TNE_3dLogo")) {
	  	           node.setVisible(TNE_showLogo_check.isSelected());
			  }
			  for (Node node : TNE_3dAnchor.lookupAll(".TNE_3dSourceLabel")) {  //Master visibility setting to reduce clutter
	  	           node.setVisible(TNE_show3dSourceLabels_check.isSelected());
			  }
           
           all_is_well = true;
       } catch (SQLException err) {
           TNEprint(err.getMessage());
       } catch (Exception err) {
           TNEprint(err.getMessage());
       } finally {
            try {if (rss != null) rss.close();} catch (Exception e) {};
            try {if (rsv != null) rsv.close();} catch (Exception e) {};
            try {if (rsvd != null) rsvd.close();} catch (Exception e) {};
            try {if (rsw != null) rsw.close();} catch (Exception e) {};
            try {if (rswd != null) rswd.close();} catch (Exception e) {};
            
            try {if (stmts != null) stmts.close();} catch (Exception e) {};
            try {if (stmtv != null) stmtv.close();} catch (Exception e) {};
            try {if (stmtvd != null) stmtvd.close();} catch (Exception e) {};
            try {if (stmtw != null) stmtw.close();} catch (Exception e) {};
            try {if (stmtwd != null) stmtwd.close();} catch (Exception e) {};
            try {if (stmtr != null) stmtr.close();} catch (Exception e) {};
            try {if (con != null) con.close();} catch (Exception e) {};
            try {if (all_is_well) TNE_TreeView.getSelectionModel().selectFirst();} catch (Exception e) {};//ensure first situation item in the tree is selected
       }
   }

	/*
	MENU-Section
	*/

	
	// purge entries of dependent tables that no longer belong to an entry of the given library table
	public void purgeLib(String itemType) {
		// only these library tables have dependent tables to purge
		switch (itemType) {
			case "TRAINDATA":
			case "VEHICLEDATA":
			case "RECEIVERSETS":
				break;
			default:
				return;
		}
		Connection con = null;
		Statement stmt = null;
		try{
			String url = "jdbc:derby:"+TrainNoiseExpert.TNE_dBpath;
			con = DriverManager.getConnection(url, "", "");
			stmt = con.createStatement();
			
			switch (itemType) {
				// VEHICLE library (purge WHEELSETS, POINTSOURCES, LINESOURCES, AREASOURCES and BOXSOURCES)
				case "VEHICLEDATA":
					stmt.executeUpdate("DELETE FROM WHEELSETS WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					stmt.executeUpdate("DELETE FROM POINTSOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					stmt.executeUpdate("DELETE FROM LINESOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");		
					stmt.executeUpdate("DELETE FROM AREASOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					stmt.executeUpdate("DELETE FROM BOXSOURCES WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
					break;
					
				// TRAIN library (purge VEHICLES)
				case "TRAINDATA":
					stmt.executeUpdate("DELETE FROM VEHICLES WHERE TRAINGROUP NOT IN (SELECT ID FROM TRAINDATA)");
					break;
					
				// RECEIVERSETS library (purge RECEIVERS)
				case "RECEIVERSETS":
					stmt.executeUpdate("DELETE FROM RECEIVERS WHERE RECEIVERSGROUP NOT IN (SELECT ID FROM RECEIVERSETS)");
					break;
			}
			TNEproject_dirty(true);
		} catch (SQLException err) {
			TNEprint(err.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			}catch(Exception e){}
			try {
				if (con != null) con.close();
			}catch(Exception e){}
		}
	} // end public void purgeLib()
	

	// purge unused data from library tables
	public void purgeUnusedData() {
		Connection con = null;
		Statement stmt = null;
		try{
			String url = "jdbc:derby:"+TrainNoiseExpert.TNE_dBpath;
			con = DriverManager.getConnection(url, "", "");
			stmt = con.createStatement();
			
			// delete all items from TRAINDATA that are not in use in SITUATIONS and that do not have LABEL set
			// delete all items from VEHICLES that do not match a TRAINGROUP entry
			stmt.executeUpdate("DELETE FROM TRAINDATA WHERE ID NOT IN (SELECT TRAINGROUP FROM SITUATIONS) AND LABEL IS NULL");
			stmt.executeUpdate("DELETE FROM VEHICLES WHERE TRAINGROUP NOT IN (SELECT ID FROM TRAINDATA)");
				
			// delete all items from VEHICLEDATA that are not in use in VEHICLES and that do not have LABEL set
			// delete all items from WHEELSETS that do not match a VEHICLEGROUP entry
			stmt.executeUpdate("DELETE FROM VEHICLEDATA WHERE ID NOT IN (SELECT VEHICLEGROUP FROM VEHICLES) AND LABEL IS NULL");
			stmt.executeUpdate("DELETE FROM WHEELSETS WHERE VEHICLEGROUP NOT IN (SELECT ID FROM VEHICLEDATA)");
			
			// delete all items from WHEELSETDATA that are not in use in WHEELSETS and that do not have LABEL set
			stmt.executeUpdate("DELETE FROM WHEELSETDATA WHERE ID NOT IN (SELECT WHEELGROUP FROM WHEELSETS) AND LABEL IS NULL");
			TNEproject_dirty(true);
		} catch (SQLException err) {
			TNEprint(err.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
			}catch(Exception e){}
			try {
				if (con != null) con.close();
			}catch(Exception e){}
		}
	} // end public void purgeUnusedData()

    /*
	COPY, EDIT, DELETE entries from libraries
	*/
	
	// create a new name from an existing name (used in copy operations to create new 'name suggestions')
	@SuppressWarnings("empty-statement")
	public static String incrementObjectName(libraryEntry copyFromEntry) {
        // Get Connection and Statement
        Integer outValue = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String newName = copyFromEntry.getLibName();
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.prepareStatement("SELECT * FROM "+copyFromEntry.getLibTable()+" WHERE LABEL=?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int loopInt = 0;
			stmt.setString(1, newName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				loopInt++; newName = copyFromEntry.getLibName() + "_" + loopInt;
				stmt.setString(1, newName);
				rs = stmt.executeQuery();
			}
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs != null)
					rs.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null)
					stmt.close();
            } catch (Exception e) {
            }
            try {
                if (con != null)
					con.close();
            } catch (Exception e) {
            }
		}
		return newName;
	}
	

	/**
	 * Add entries to a library table.
	 *
	 * @param dbTable	Library table where a new entry should be created
	 * @return			LabelId of the created entry (ID of created library item)
	 */
	private int createModelObject(String dbTable) {
		return createModelObject(dbTable,null,null,true);
	}

    public int createModelObject(String dbTable, String objectName, libraryEntry copyFromEntry, boolean copyChildren) {
        // Insert database record; returns the generated ID, or 0 if nothing was inserted
        int newID = 0;
        
        String sql;
        java.sql.Connection conS = null;
        java.sql.Statement stmtS = null;
        java.sql.Connection conD = null;
        java.sql.Statement stmtD = null;
        java.sql.PreparedStatement pstmt = null;
        java.sql.ResultSet rsS = null;
        java.sql.ResultSet rsD = null;

        try {
            // The source connection may point at another database, such as the library
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            conD = java.sql.DriverManager.getConnection(url, "", "");
            // If copyFromEntry is null, or it lives in the project database, the source is the project itself
            if (copyFromEntry == null || copyFromEntry.dbPath.equals(TrainNoiseExpert.TNE_dBpath)) {
                conS = java.sql.DriverManager.getConnection(url, "", "");
            } else {
                conS = java.sql.DriverManager.getConnection("jdbc:derby:" + copyFromEntry.dbPath, "", "");
            }
            stmtD = conD.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_UPDATABLE);
            stmtS = conS.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,java.sql.ResultSet.CONCUR_READ_ONLY);
            if (copyFromEntry == null){
                if (isBlankOrNull(objectName)) {
                    stmtD.executeUpdate("INSERT INTO " + dbTable + " (LABEL) VALUES (NULL)", java.sql.Statement.RETURN_GENERATED_KEYS);
                } else {
                    stmtD.executeUpdate("INSERT INTO " + dbTable + " (LABEL) VALUES ('" + objectName.replace("'", "''") + "')", java.sql.Statement.RETURN_GENERATED_KEYS);
                }
                rsD = stmtD.getGeneratedKeys();
                if (rsD.next()) {
                    newID = rsD.getInt(1);
                }
            } else {
                // If we're copying, the source record is copied into a new record in the destination
                rsS = stmtS.executeQuery("SELECT * FROM " + dbTable + " WHERE ID=" + Integer.toString(copyFromEntry.getLibId()));
                rsS.first();
                // For each table, we create a new record based on copying values from the selected source record.
                switch (dbTable) {
                    case "WHEELSETDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,DIAMETER,ROUGHFILE,WHEELTYPE,MODESFILE,NORMALLOAD,BOGIECAVLENGTH,BOGIECAVHEIGHT,BOGIEOPENRATIO,INCTFS,AXLEBOXTFFILE,BOGIETFFILE,SUSPENSIONFILE,SUSPENSIONTYPE,SUSPENSIONKV,SUSPENSIONKL,SUSPENSIONCV,SUSPENSIONCL) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("DIAMETER"));
                        pstmt.setString(3, rsS.getString("ROUGHFILE"));
                        pstmt.setString(4, rsS.getString("WHEELTYPE"));
                        pstmt.setString(5, rsS.getString("MODESFILE"));
                        pstmt.setDouble(6, rsS.getDouble("NORMALLOAD"));
                        pstmt.setDouble(7, rsS.getDouble("BOGIECAVLENGTH"));
                        pstmt.setDouble(8, rsS.getDouble("BOGIECAVHEIGHT"));
                        pstmt.setDouble(9, rsS.getDouble("BOGIEOPENRATIO"));
                        pstmt.setBoolean(10, rsS.getBoolean("INCTFS"));
                        pstmt.setString(11, rsS.getString("AXLEBOXTFFILE"));
                        pstmt.setString(12, rsS.getString("BOGIETFFILE"));
                        pstmt.setString(13, rsS.getString("SUSPENSIONFILE"));
                        pstmt.setString(14, rsS.getString("SUSPENSIONTYPE"));
                        pstmt.setDouble(15, rsS.getDouble("SUSPENSIONKV"));
                        pstmt.setDouble(16, rsS.getDouble("SUSPENSIONKL"));
                        pstmt.setDouble(17, rsS.getDouble("SUSPENSIONCV"));
                        pstmt.setDouble(18, rsS.getDouble("SUSPENSIONCL"));
                        pstmt.executeUpdate();
                        break;
                    case "WHEELSETS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,WHEELGROUP,VEHICLEGROUP,DISTANCEFROMFRONT,GROUPING,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("WHEELGROUP"));
                        pstmt.setInt(3, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("DISTANCEFROMFRONT"));
                        pstmt.setInt(5, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "POINTSOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,DIRMODE,DIRFILE,MONOPOLEDIPOLERATIO,DIPOLEAXISX,DIPOLEAXISZ,SWLSPEEDREF,SWLSPEEDCOEFF,SOURCETYPE,ELECPOWER,IGAIN,HALFDIR,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setString(4, rsS.getString("DIRMODE"));
                        pstmt.setString(5, rsS.getString("DIRFILE"));
                        pstmt.setDouble(6, rsS.getDouble("MONOPOLEDIPOLERATIO"));
                        pstmt.setDouble(7, rsS.getDouble("DIPOLEAXISX"));
                        pstmt.setDouble(8, rsS.getDouble("DIPOLEAXISZ"));
                        pstmt.setDouble(9, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(10, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(11, rsS.getString("SOURCETYPE"));
                        pstmt.setDouble(12, rsS.getDouble("ELECPOWER"));
                        pstmt.setString(13, rsS.getString("IGAIN"));
                        pstmt.setBoolean(14, rsS.getBoolean("HALFDIR"));
                        pstmt.setString(15, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(16, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "POINTSOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,POINTSOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED,GRAPHICSTYLE,GRAPHICOFFSETX,GRAPHICOFFSETY,GRAPHICOFFSETZ,MIRROR) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("POINTSOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setInt(7, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                        pstmt.setString(9, rsS.getString("GRAPHICSTYLE"));
                        pstmt.setDouble(10, rsS.getDouble("GRAPHICOFFSETX"));
                        pstmt.setDouble(11, rsS.getDouble("GRAPHICOFFSETY"));
                        pstmt.setDouble(12, rsS.getDouble("GRAPHICOFFSETZ"));
                        pstmt.setBoolean(13, rsS.getBoolean("MIRROR"));
                        pstmt.executeUpdate();
                        break;
                    case "LINESOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,SWLSPEEDREF,SWLSPEEDCOEFF,IGAIN,ISCOHERENT,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setDouble(4, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(5, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(6, rsS.getString("IGAIN"));
                        pstmt.setBoolean(7, rsS.getBoolean("ISCOHERENT"));
                        pstmt.setString(8, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(9, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "LINESOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,LINESOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,XLENGTH,MAXSPACING,GROUPING,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("LINESOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setDouble(7, rsS.getDouble("XLENGTH"));
                        pstmt.setDouble(8, rsS.getDouble("MAXSPACING"));
                        pstmt.setInt(9, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(10, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "AREASOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,XLENGTH,ZHEIGHT,SWLSPEEDREF,SWLSPEEDCOEFF,IGAIN,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setDouble(4, rsS.getDouble("XLENGTH"));
                        pstmt.setDouble(5, rsS.getDouble("ZHEIGHT"));
                        pstmt.setDouble(6, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(7, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(8, rsS.getString("IGAIN"));
                        pstmt.setString(9, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(10, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "AREASOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,AREASOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED,RADDIR) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("AREASOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setInt(7, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                        pstmt.setString(9, rsS.getString("RADDIR"));
                        pstmt.executeUpdate();
                        break;
                    case "BOXSOURCEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,SWLMODE,SWLFILE,XLENGTH,YWIDTH,ZHEIGHT,SWLSPEEDREF,SWLSPEEDCOEFF,IGAIN,NARROWFILE,USENARROWFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("SWLMODE"));
                        pstmt.setString(3, rsS.getString("SWLFILE"));
                        pstmt.setDouble(4, rsS.getDouble("XLENGTH"));
                        pstmt.setDouble(5, rsS.getDouble("YWIDTH"));
                        pstmt.setDouble(6, rsS.getDouble("ZHEIGHT"));
                        pstmt.setDouble(7, rsS.getDouble("SWLSPEEDREF"));
                        pstmt.setDouble(8, rsS.getDouble("SWLSPEEDCOEFF"));
                        pstmt.setString(9, rsS.getString("IGAIN"));
                        pstmt.setString(10, rsS.getString("NARROWFILE"));
                        pstmt.setBoolean(11, rsS.getBoolean("USENARROWFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "BOXSOURCES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,BOXSOURCEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("BOXSOURCEGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                        pstmt.setInt(7, rsS.getInt("GROUPING"));
                        pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "GROUPINGS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,STATUS,MINSPEED,MAXSPEED) VALUES "
                                + "(?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("STATUS"));
                        pstmt.setDouble(3, rsS.getDouble("MINSPEED"));
                        pstmt.setDouble(4, rsS.getDouble("MAXSPEED"));
                        pstmt.executeUpdate();
                        break;
                    case "VEHICLEDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VLENGTH,VROOFHEIGHT,VWIDTH,VFLOORHEIGHT,RECEIVERSEGMENTS) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("VLENGTH"));
                        pstmt.setDouble(3, rsS.getDouble("VROOFHEIGHT"));
                        pstmt.setDouble(4, rsS.getDouble("VWIDTH"));
                        pstmt.setDouble(5, rsS.getDouble("VFLOORHEIGHT"));
                        pstmt.setString(6, rsS.getString("RECEIVERSEGMENTS"));
                        pstmt.executeUpdate();
                        break;
                    case "VEHICLES":
                        sql = "INSERT INTO " + dbTable + "(LABEL,VEHICLEGROUP,VPOSITION,TRAINGROUP,GRAPHICSTYLE,VREARGAP,FLIPVEHICLE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                        pstmt.setInt(3, rsS.getInt("VPOSITION"));
                        pstmt.setInt(4, rsS.getInt("TRAINGROUP"));
                        pstmt.setString(5, rsS.getString("GRAPHICSTYLE"));
                        pstmt.setDouble(6, rsS.getDouble("VREARGAP"));
                        pstmt.setBoolean(7, rsS.getBoolean("FLIPVEHICLE"));
                        pstmt.executeUpdate();
                        break;
                    case "TRAINDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL) VALUES "
                                + "(?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.executeUpdate();
                        break;
                    case "TRACKDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,ROUGHFILE,DECAYFILE,TRACKGUAGE,RAILMASS,RAILE,RAILRHO,RAILPOIS,RAILEIV,RAILEIL,RAILKAPPAV,RAILKAPPAL,RAILETAV,RAILETAL,RAILXDB,RAILHEIGHT,SLEEPERE,SLEEPERPOIS,SLEEPERRHO,SLEEPERMASS,SLEEPERKAPPA,SLEEPERETA,SLEEPERSPAC,SLEEPERLEN,SLEEPERHS,SLEEPERHC,SLEEPERXS,SLEEPERWTS,SLEEPERWBS,SLEEPERWTC,SLEEPERWBC,DECAYCALC,TRACKTYPE,BALLASTTYPE,BALLASTKV,BALLASTKL,BALLASTKM,BALLASTETAV,BALLASTETAL,BALLASTETAM,BALLASTFILE,BALLASTF0,BALLASTSTIFFTYPE,RAILPADKV,RAILPADKL,RAILPADETAV,RAILPADETAL,RAILRADFILE,CONTACTLATERALPOS,CONTACTVERTICALPOS,SLEEPERTYPE,RAILPADSTIFFTYPE,RAILPADDAMPTYPE,RAILTYPE,ABSFILE,ABSRATIO,SLEEPERRADMODEL,SLEEPERRADFILE,USP,USPKV,USPETAV,BALLASTCV,BALLASTCL,TRANSVERSERADIUS,SLEEPERBBLEN) "
                                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("ROUGHFILE"));
                        pstmt.setString(3, rsS.getString("DECAYFILE"));
                        pstmt.setDouble(4, rsS.getDouble("TRACKGUAGE"));
                        pstmt.setDouble(5, rsS.getDouble("RAILMASS"));
                        pstmt.setDouble(6, rsS.getDouble("RAILE"));
                        pstmt.setDouble(7, rsS.getDouble("RAILRHO"));
                        pstmt.setDouble(8, rsS.getDouble("RAILPOIS"));
                        pstmt.setDouble(9, rsS.getDouble("RAILEIV"));
                        pstmt.setDouble(10, rsS.getDouble("RAILEIL"));
                        pstmt.setDouble(11, rsS.getDouble("RAILKAPPAV"));
                        pstmt.setDouble(12, rsS.getDouble("RAILKAPPAL"));
                        pstmt.setDouble(13, rsS.getDouble("RAILETAV"));
                        pstmt.setDouble(14, rsS.getDouble("RAILETAL"));
                        pstmt.setDouble(15, rsS.getDouble("RAILXDB"));
                        pstmt.setDouble(16, rsS.getDouble("RAILHEIGHT"));
                        pstmt.setDouble(17, rsS.getDouble("SLEEPERE"));
                        pstmt.setDouble(18, rsS.getDouble("SLEEPERPOIS"));
                        pstmt.setDouble(19, rsS.getDouble("SLEEPERRHO"));
                        pstmt.setDouble(20, rsS.getDouble("SLEEPERMASS"));
                        pstmt.setDouble(21, rsS.getDouble("SLEEPERKAPPA"));
                        pstmt.setDouble(22, rsS.getDouble("SLEEPERETA"));
                        pstmt.setDouble(23, rsS.getDouble("SLEEPERSPAC"));
                        pstmt.setDouble(24, rsS.getDouble("SLEEPERLEN"));
                        pstmt.setDouble(25, rsS.getDouble("SLEEPERHS"));
                        pstmt.setDouble(26, rsS.getDouble("SLEEPERHC"));
                        pstmt.setDouble(27, rsS.getDouble("SLEEPERXS"));
                        pstmt.setDouble(28, rsS.getDouble("SLEEPERWTS"));
                        pstmt.setDouble(29, rsS.getDouble("SLEEPERWBS"));
                        pstmt.setDouble(30, rsS.getDouble("SLEEPERWTC"));
                        pstmt.setDouble(31, rsS.getDouble("SLEEPERWBC"));
                        pstmt.setString(32, rsS.getString("DECAYCALC"));
                        pstmt.setString(33, rsS.getString("TRACKTYPE"));
                        pstmt.setString(34, rsS.getString("BALLASTTYPE"));
                        pstmt.setDouble(35, rsS.getDouble("BALLASTKV"));
                        pstmt.setDouble(36, rsS.getDouble("BALLASTKL"));
                        pstmt.setDouble(37, rsS.getDouble("BALLASTKM"));
                        pstmt.setDouble(38, rsS.getDouble("BALLASTETAV"));
                        pstmt.setDouble(39, rsS.getDouble("BALLASTETAL"));
                        pstmt.setDouble(40, rsS.getDouble("BALLASTETAM"));
                        pstmt.setString(41, rsS.getString("BALLASTFILE"));
                        pstmt.setDouble(42, rsS.getDouble("BALLASTF0"));
                        pstmt.setString(43, rsS.getString("BALLASTSTIFFTYPE"));
                        pstmt.setDouble(44, rsS.getDouble("RAILPADKV"));
                        pstmt.setDouble(45, rsS.getDouble("RAILPADKL"));
                        pstmt.setDouble(46, rsS.getDouble("RAILPADETAV"));
                        pstmt.setDouble(47, rsS.getDouble("RAILPADETAL"));
                        pstmt.setString(48, rsS.getString("RAILRADFILE"));
                        pstmt.setDouble(49, rsS.getDouble("CONTACTLATERALPOS"));
                        pstmt.setDouble(50, rsS.getDouble("CONTACTVERTICALPOS"));
                        pstmt.setString(51, rsS.getString("SLEEPERTYPE"));
                        pstmt.setString(52, rsS.getString("RAILPADSTIFFTYPE"));
                        pstmt.setString(53, rsS.getString("RAILPADDAMPTYPE"));
                        pstmt.setString(54, rsS.getString("RAILTYPE"));
                        pstmt.setString(55, rsS.getString("ABSFILE"));
                        pstmt.setDouble(56, rsS.getDouble("ABSRATIO"));
                        pstmt.setString(57, rsS.getString("SLEEPERRADMODEL"));
                        pstmt.setString(58, rsS.getString("SLEEPERRADFILE"));
                        pstmt.setBoolean(59, rsS.getBoolean("USP"));
                        pstmt.setDouble(60, rsS.getDouble("USPKV"));
                        pstmt.setDouble(61, rsS.getDouble("USPETAV"));
                        pstmt.setDouble(62, rsS.getDouble("BALLASTCV"));
                        pstmt.setDouble(63, rsS.getDouble("BALLASTCL"));
                        pstmt.setDouble(64, rsS.getDouble("TRANSVERSERADIUS"));
                        pstmt.setDouble(65, rsS.getDouble("SLEEPERBBLEN"));
                        pstmt.executeUpdate();
                        break;
                    case "ENVIRONMENTDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,GROUNDHEIGHT,GROUNDABSMODEL,GROUNDPOROSITY,GROUNDTHICKNESS,GROUNDTORT,AIRDENSITY,AIRTEMP,SOUNDSPEED,GROUNDFLOWRES,OBJECTSFILE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("GROUNDHEIGHT"));
                        pstmt.setString(3, rsS.getString("GROUNDABSMODEL"));
                        pstmt.setDouble(4, rsS.getDouble("GROUNDPOROSITY"));
                        pstmt.setDouble(5, rsS.getDouble("GROUNDTHICKNESS"));
                        pstmt.setDouble(6, rsS.getDouble("GROUNDTORT"));
                        pstmt.setDouble(7, rsS.getDouble("AIRDENSITY"));
                        pstmt.setDouble(8, rsS.getDouble("AIRTEMP"));
                        pstmt.setDouble(9, rsS.getDouble("SOUNDSPEED"));
                        pstmt.setDouble(10, rsS.getDouble("GROUNDFLOWRES"));
                        pstmt.setString(11, rsS.getString("OBJECTSFILE"));
                        pstmt.executeUpdate();
                        break;
                    case "BARRIERDATA":
                        sql = "INSERT INTO " + dbTable + "(LABEL,BARRIERTYPE) VALUES "
                                + "(?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("BARRIERTYPE"));
                        pstmt.executeUpdate();
                        break;
                    case "BARRIERS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,BARRIERGROUP,ENVIRONMENTGROUP,YPOSITION,ZHEIGHT,ENABLED) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setInt(2, rsS.getInt("BARRIERGROUP"));
                        pstmt.setInt(3, rsS.getInt("ENVIRONMENTGROUP"));
                        pstmt.setDouble(4, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(5, rsS.getDouble("ZHEIGHT"));
                        pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                        pstmt.executeUpdate();
                        break;
                    case "RECEIVERSETS":
                        sql = "INSERT INTO " + dbTable + "(LABEL) VALUES "
                                + "(?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.executeUpdate();
                        break;
                    case "RECEIVERS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,XPOSITION,YPOSITION,ZPOSITION,TYPE,RECEIVERSGROUP) VALUES "
                                + "(?, ?, ?, ?, ?, ?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setDouble(2, rsS.getDouble("XPOSITION"));
                        pstmt.setDouble(3, rsS.getDouble("YPOSITION"));
                        pstmt.setDouble(4, rsS.getDouble("ZPOSITION"));
                        pstmt.setString(5, rsS.getString("TYPE"));
                        pstmt.setInt(6, rsS.getInt("RECEIVERSGROUP"));
                        pstmt.executeUpdate();
                        break;
                    case "SITUATIONS":
                        sql = "INSERT INTO " + dbTable + "(LABEL,DESCRIPTION,ENVIRONMENTGROUP,TRAINGROUP,TRACKGROUP,TIMEINCREMENT,PASSBYDURATION,TRAINSPEED,ROUGHTYPE,ROUGHFILE,INCLUDESCONTACT,CONTACTMODEL,RECEIVERSGROUP,AUTOTIME,ENABLED,INCLUDETRACKABS,INCLUDEDOPPLER,ROLLCALCSIDE,WHEELOFFSETL,SPEEDTYPE,TRAINSPEEDS,TRACKSUPPORTTYPE) VALUES "
                                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?,?,?,?,?,?,?,?)";
                        pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                        pstmt.setString(1, objectName);
                        pstmt.setString(2, rsS.getString("DESCRIPTION"));
                        pstmt.setInt(3, rsS.getInt("ENVIRONMENTGROUP"));
                        pstmt.setInt(4, rsS.getInt("TRAINGROUP"));
                        pstmt.setInt(5, rsS.getInt("TRACKGROUP"));
                        pstmt.setDouble(6, rsS.getDouble("TIMEINCREMENT"));
                        pstmt.setDouble(7, rsS.getDouble("PASSBYDURATION"));
                        pstmt.setDouble(8, rsS.getDouble("TRAINSPEED"));
                        pstmt.setString(9, rsS.getString("ROUGHTYPE"));
                        pstmt.setString(10, rsS.getString("ROUGHFILE"));
                        pstmt.setBoolean(11, rsS.getBoolean("INCLUDESCONTACT"));
                        pstmt.setString(12, rsS.getString("CONTACTMODEL"));
                        pstmt.setInt(13, rsS.getInt("RECEIVERSGROUP"));
                        pstmt.setBoolean(14, rsS.getBoolean("AUTOTIME"));
                        pstmt.setBoolean(15, rsS.getBoolean("ENABLED"));
                        pstmt.setBoolean(16, rsS.getBoolean("INCLUDETRACKABS"));
                        pstmt.setBoolean(17, rsS.getBoolean("INCLUDEDOPPLER"));
                        pstmt.setString(18, rsS.getString("ROLLCALCSIDE"));
                        pstmt.setDouble(19, rsS.getDouble("WHEELOFFSETL"));
                        pstmt.setString(20, rsS.getString("SPEEDTYPE"));
                        pstmt.setString(21, rsS.getString("TRAINSPEEDS"));
                        pstmt.setString(22, rsS.getString("TRACKSUPPORTTYPE"));
                        pstmt.executeUpdate();
                        break;
                }
                if (pstmt != null){
                    rsD = pstmt.getGeneratedKeys();
                    rsD.next();
                    newID = rsD.getInt(1);
                }
                if (copyChildren) {
                    // Here we do special processing for all the types of objects that have children
                    switch (dbTable) {
                        case "VEHICLEDATA":
                            // 1st level children
                            rsS = stmtS.executeQuery("SELECT * FROM WHEELSETS WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO WHEELSETS(LABEL,WHEELGROUP,VEHICLEGROUP,DISTANCEFROMFRONT,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("WHEELGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("DISTANCEFROMFRONT"));
                                pstmt.setInt(5, rsS.getInt("GROUPING"));
                                pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM POINTSOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO POINTSOURCES(LABEL,POINTSOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,GRAPHICSTYLE,GRAPHICOFFSETX,GRAPHICOFFSETZ,ENABLED,MIRROR,OBJECTSFILE,GRAPHICOFFSETY) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("POINTSOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setInt(7, rsS.getInt("GROUPING"));
                                pstmt.setString(8, rsS.getString("GRAPHICSTYLE"));
                                pstmt.setDouble(9, rsS.getDouble("GRAPHICOFFSETX"));
                                pstmt.setDouble(10, rsS.getDouble("GRAPHICOFFSETZ"));
                                pstmt.setBoolean(11, rsS.getBoolean("ENABLED"));
                                pstmt.setBoolean(12, rsS.getBoolean("MIRROR"));
                                pstmt.setString(13, rsS.getString("OBJECTSFILE"));
                                pstmt.setDouble(14, rsS.getDouble("GRAPHICOFFSETY"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM LINESOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO LINESOURCES(LABEL,LINESOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,XLENGTH,MAXSPACING,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("LINESOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setDouble(7, rsS.getDouble("XLENGTH"));
                                pstmt.setDouble(8, rsS.getDouble("MAXSPACING"));
                                pstmt.setInt(9, rsS.getInt("GROUPING"));
                                pstmt.setBoolean(10, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM AREASOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO AREASOURCES(LABEL,AREASOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED,RADDIR) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("AREASOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setInt(7, rsS.getInt("GROUPING"));
                                pstmt.setBoolean(8, rsS.getBoolean("ENABLED"));
                                pstmt.setString(9, rsS.getString("RADDIR"));
                                pstmt.executeUpdate();
                            }
                            rsS = stmtS.executeQuery("SELECT * FROM BOXSOURCES WHERE VEHICLEGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO BOXSOURCES(LABEL,BOXSOURCEGROUP,VEHICLEGROUP,XPOSITION,YPOSITION,ZPOSITION,GROUPING,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("BOXSOURCEGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(6, rsS.getDouble("ZPOSITION"));
                                pstmt.setInt(7, rsS.getInt("GROUPING"));
                                pstmt.setInt(8, rsS.getInt("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            break;
                        case "TRAINDATA":
                            rsS = stmtS.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO VEHICLES(LABEL,VEHICLEGROUP,VPOSITION,TRAINGROUP,GRAPHICSTYLE,VREARGAP,FLIPVEHICLE) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("VEHICLEGROUP"));
                                pstmt.setInt(3, rsS.getInt("VPOSITION"));
                                pstmt.setInt(4, newID);
                                pstmt.setString(5, rsS.getString("GRAPHICSTYLE"));
                                pstmt.setDouble(6, rsS.getDouble("VREARGAP"));
                                pstmt.setBoolean(7, rsS.getBoolean("FLIPVEHICLE"));
                                pstmt.executeUpdate();
                            }
                            break;
                        case "ENVIRONMENTDATA":
                            rsS = stmtS.executeQuery("SELECT * FROM BARRIERS WHERE ENVIRONMENTGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO BARRIERS(LABEL,BARRIERGROUP,ENVIRONMENTGROUP,YPOSITION,ZHEIGHT,ENABLED) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, rsS.getInt("BARRIERGROUP"));
                                pstmt.setInt(3, newID);
                                pstmt.setDouble(4, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("ZHEIGHT"));
                                pstmt.setBoolean(6, rsS.getBoolean("ENABLED"));
                                pstmt.executeUpdate();
                            }
                            break;
                        case "RECEIVERSETS":
                            rsS = stmtS.executeQuery("SELECT * FROM RECEIVERS WHERE RECEIVERSGROUP=" + Integer.toString(copyFromEntry.getLibId()));
                            while (rsS.next()){
                                sql = "INSERT INTO RECEIVERS(LABEL,RECEIVERSGROUP,XPOSITION,YPOSITION,ZPOSITION,TYPE) VALUES " 
                                        + "(?, ?, ?, ?, ?, ?)";
                                pstmt = conD.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS);
                                pstmt.setString(1, rsS.getString("LABEL"));
                                pstmt.setInt(2, newID);
                                pstmt.setDouble(3, rsS.getDouble("XPOSITION"));
                                pstmt.setDouble(4, rsS.getDouble("YPOSITION"));
                                pstmt.setDouble(5, rsS.getDouble("ZPOSITION"));
                                pstmt.setString(6, rsS.getString("TYPE"));
                                pstmt.executeUpdate();
                            }
                            break;
                    }
                }
            }
            
            TNEproject_dirty(true);
        } catch (java.sql.SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            // release objects
            try {rsS.close();} catch (Exception e){}
            try {rsD.close();} catch (Exception e){}
            try {stmtS.close();} catch (Exception e){}
            try {stmtD.close();} catch (Exception e){}
            try {pstmt.close();} catch (Exception e){}
            try {conS.close();} catch (Exception e){}
            try {conD.close();} catch (Exception e){}
        }
        return  newID;
    }

    private void clearReceivers(TreeItem<TNE_DataCellItem> parentTreeItem) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            TreeItem<TNE_DataCellItem> mySitItem = getSituationItem(parentTreeItem);
            int sitID = mySitItem.getValue().dbID;
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + sitID);
            rs.first();
            int recGroup = rs.getInt("RECEIVERSGROUP");
            String recType = parentTreeItem.getValue().name.get().equals("Pass-by") ? "Passby" : "Standstill";
            stmt.executeUpdate("DELETE FROM RECEIVERS WHERE RECEIVERSGROUP =" + recGroup + " AND TYPE = '" + recType + "'");
            activeTreeItem = parentTreeItem;
            refreshTreeView();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }
    }

    private void createISOReceivers(TreeItem<TNE_DataCellItem> parentTreeItem) {
        if (parentTreeItem.getValue().name.get().equals("Pass-by")) {
            createReceiver("ISO near lower", 0.0, 7.5, 1.2, "Passby", parentTreeItem);
            createReceiver("ISO upper", 0.0, 7.5, 3.5, "Passby", parentTreeItem);
            createReceiver("ISO far", 0.0, 25.0, 3.5, "Passby", parentTreeItem);
        } else if (parentTreeItem.getValue().name.get().equals("Standstill")) {
            //Manage include 2x receiver heights:
            ButtonType result = TNEalertClass.confirm("The default receiver heights will be 1.2m above the top of the rail.  Include additional receivers at 3.5m height?", "Creating new ISO 3095 standstill receivers", TrainNoiseExpert.mainStage, Alert.AlertType.CONFIRMATION);
            Boolean includeUppers = result == ButtonType.YES;
            //Create receivers
            Connection con = null;
            Statement stmtv = null, stmtvd = null;
            ResultSet rsv = null, rsvd = null;
            TreeItem<TNE_DataCellItem> trainItem = getTNE_ModelTreeItem(activeTreeItem, "train");
            int trainID = trainItem.getValue().dbID;
            try {
                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con = DriverManager.getConnection(url, "", "");
                stmtv = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmtvd = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                double x30 = 7.5 * Math.cos(Math.toRadians(30.0));
                double y30 = 7.5 * Math.sin(Math.toRadians(30.0));
                double[] recHeights = {1.2, 3.5};
                String[] recHeightLabel = {"l", "u"};
                for (int rhi = 0; rhi < (includeUppers ? 2 : 1); rhi++) {
                    double cumLength = 0;
                    int vcount = 0;
                    rsv = stmtv.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP=" + trainID + " ORDER BY VPOSITION ASC");
                    //Each vehicle
                    while (rsv.next()) {
                        rsvd = stmtvd.executeQuery("SELECT * FROM VEHICLEDATA WHERE ID=" + rsv.getInt("VEHICLEGROUP"));
                        rsvd.first();
                        double vlength = rsvd.getDouble("VLENGTH");
                        vcount++;
                        int numSegments = (int) Math.round(vlength / 4);
                        String RECEIVERSEGMENTS = rsvd.getString("RECEIVERSEGMENTS");
                        if (!RECEIVERSEGMENTS.equals("Auto")) {
                            numSegments = Integer.parseInt(RECEIVERSEGMENTS);
                        }
                        double segLength = vlength / numSegments;
                        //Standstill ISO fronts
                        if (vcount == 1) {
                            createReceiver("ISO_Front_l" + recHeightLabel[rhi], -x30, y30, recHeights[rhi], "Standstill", parentTreeItem);
                            createReceiver("ISO_Front_r" + recHeightLabel[rhi], -x30, -y30, recHeights[rhi], "Standstill", parentTreeItem);
                        }
                        //Each segment
                        for (int i = 0; i < numSegments; i++) {
                            createReceiver("ISO_V" + vcount + "_" + (i + 1) + "l" + recHeightLabel[rhi], cumLength + segLength * (i + 1) - segLength / 2.0, 7.5, recHeights[rhi], "Standstill", parentTreeItem);
                            createReceiver("ISO_V" + vcount + "_" + (i + 1) + "r" + recHeightLabel[rhi], cumLength + segLength * (i + 1) - segLength / 2.0, -7.5, recHeights[rhi], "Standstill", parentTreeItem);
                        }
                        cumLength += vlength + rsv.getDouble("VREARGAP");
                    }
                    //Rears behind the last vehicle
                    createReceiver("ISO_Rear_l" + recHeightLabel[rhi], cumLength + x30, y30, recHeights[rhi], "Standstill", parentTreeItem);
                    createReceiver("ISO_Rear_r" + recHeightLabel[rhi], cumLength + x30, -y30, recHeights[rhi], "Standstill", parentTreeItem);
                }
            } catch (SQLException err) {
                TNEprint(err.getMessage());
            } finally {
                try {
                    rsv.close();
                } catch (Exception e) {
                }
                try {
                    rsvd.close();
                } catch (Exception e) {
                }
                try {
                    stmtv.close();
                } catch (Exception e) {
                }
                try {
                    stmtvd.close();
                } catch (Exception e) {
                }
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        activeTreeItem = parentTreeItem;
        refreshTreeView();
        TNEproject_dirty(true);
    }

    private void createReceiver(String recLabel, double distAlongTrack, double distFromTrack, double heightAboveRail, String recType, TreeItem parentTreeItem) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            TreeItem<TNE_DataCellItem> mySitItem = getSituationItem(parentTreeItem);
            int sitID = mySitItem.getValue().dbID;
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS WHERE ID=" + sitID);
            rs.first();
            int recGroup = rs.getInt("RECEIVERSGROUP");
            stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO RECEIVERS (LABEL,XPOSITION,YPOSITION,ZPOSITION,TYPE,RECEIVERSGROUP) VALUES ('" + recLabel + "'," + String.format(Locale.UK, "%1$.2f", distAlongTrack) + "," + String.format(Locale.UK, "%1$.2f", distFromTrack) + "," + String.format(Locale.UK, "%1$.2f", heightAboveRail) + ",'" + recType + "'," + recGroup + ")", Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }
    }

    private void createBarrier(TreeItem<TNE_DataCellItem> myTreeItem) {

        String dbDataTable;
        String dbTable;
        String dbGroup;

        dbDataTable = "BARRIERDATA";
        dbTable = "BARRIERS";
        dbGroup = "BARRIERGROUP";

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM " + dbDataTable + " ORDER BY LABEL ASC");
            if (rs.next()) {
                rs.first();
                int bID = rs.getInt("ID");
                int envID = myTreeItem.getValue().dbID;
                rs.close();
                stmt.close();
                stmt = con.createStatement();
                stmt.executeUpdate("INSERT INTO " + dbTable + " (LABEL," + dbGroup + ",ENVIRONMENTGROUP) VALUES ('New barrier'," + bID + "," + envID + ")");
                activeTreeItem = myTreeItem;
                refreshTreeView();
                currentLibrary.refresh();
                TNEproject_dirty(true);
            } else {
                TNEalertClass.warning("Please create a library entry for barrier data before adding a barrier to the model.", "No barrier data in library");
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }

    }

    final void deleteLibData(libraryEntry myLibItem) {
        deleteItem(myLibItem.getLibTable(), myLibItem.getLibId());
        purgeLib(myLibItem.getLibTable());
        currentLibrary.refresh();
        library_tbl.getSelectionModel().selectFirst();
        TNEproject_dirty(true);

    }

    private void deleteSource(TreeItem<TNE_DataCellItem> myTreeItem, String sourceType) {
        String dbTable = null;

        switch (sourceType) {
            case "wheelset":
                dbTable = "WHEELSETS";
                break;
            case "point source":
                dbTable = "POINTSOURCES";
                break;
            case "line source":
                dbTable = "LINESOURCES";
                break;
            case "area source":
                dbTable = "AREASOURCES";
                break;
            case "box source":
                dbTable = "BOXSOURCES";
                break;
        }

        if (sourceType != null) {
            deleteItem(dbTable, myTreeItem.getValue().dbID);
            activeTreeItem = myTreeItem.getParent();
            refreshTreeView();
            currentLibrary.refresh();
            TNEproject_dirty(true);
        }

    }

    private void createSource(TreeItem<TNE_DataCellItem> myTreeItem, String sourceType) {
        String dbDataTable;
        String dbTable;
        String dbGroup;

        switch (sourceType) {
            case "wheelset":
                dbDataTable = "WHEELSETDATA";
                dbTable = "WHEELSETS";
                dbGroup = "WHEELGROUP";
                break;
            case "point source":
                dbDataTable = "POINTSOURCEDATA";
                dbTable = "POINTSOURCES";
                dbGroup = "POINTSOURCEGROUP";
                break;
            case "line source":
                dbDataTable = "LINESOURCEDATA";
                dbTable = "LINESOURCES";
                dbGroup = "LINESOURCEGROUP";
                break;
            case "area source":
                dbDataTable = "AREASOURCEDATA";
                dbTable = "AREASOURCES";
                dbGroup = "AREASOURCEGROUP";
                break;
            case "box source":
                dbDataTable = "BOXSOURCEDATA";
                dbTable = "BOXSOURCES";
                dbGroup = "BOXSOURCEGROUP";
                break;
            default:
                dbDataTable = "POINTSOURCEDATA";
                dbTable = "POINTSOURCES";
                dbGroup = "POINTSOURCEGROUP";
                sourceType = "point source";
        }

        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM GROUPINGS ORDER BY LABEL ASC");
            rs.first();
            int grpID = rs.getInt("ID");
            rs.close();
            rs = stmt.executeQuery("SELECT * FROM " + dbDataTable + " ORDER BY LABEL ASC");
            if (rs.next()) {
                rs.first();
                int sID = rs.getInt("ID");
                int vehID = myTreeItem.getParent().getValue().dbID;
                rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID=" + vehID);
                rs.first();
                int vehGroup = rs.getInt("VEHICLEGROUP");
                rs.close();
                stmt.close();
                stmt = con.createStatement();
                stmt.executeUpdate("INSERT INTO " + dbTable + " (LABEL," + dbGroup + ",VEHICLEGROUP,GROUPING) VALUES ('New " + sourceType + "'," + sID + "," + vehGroup + "," + grpID + ")");
                activeTreeItem = myTreeItem;
                refreshTreeView();
                currentLibrary.refresh();
                TNEproject_dirty(true);
            } else {
                TNEalertClass.warning("Please create a library entry for " + sourceType + " data before adding a " + sourceType + " to the model.", "No " + sourceType + " data in library");
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                con.close();
            } catch (Exception e) {
            }
        }

    }

    // Renumbers the vehicles of the train 1..n, then swaps the vehicle with its neighbour in the given direction.
    private void shiftVehicle(TreeItem<TNE_DataCellItem> myTreeItem, String myDirection) {
        Connection con = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            pstmt = con.prepareStatement("UPDATE VEHICLES SET VPOSITION=? WHERE ID=?");
            int trainID = ((TNE_DataCellItem)myTreeItem.getParent().getValue()).dbID;
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            int vehCounter = 1;
            while (rs.next()) {
                pstmt.setInt(1, vehCounter);
                pstmt.setInt(2, rs.getInt("ID"));
                pstmt.executeUpdate();
                vehCounter++;
            }
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID="+((TNE_DataCellItem)myTreeItem.getValue()).dbID);
            rs.first();
            int currentPos = rs.getInt("VPOSITION");
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            if (myDirection.equalsIgnoreCase("DOWN")) {
                while (rs.next()) {
                    if (rs.getInt("ID")==((TNE_DataCellItem)myTreeItem.getValue()).dbID && rs.getInt("VPOSITION")==currentPos) {
                        pstmt.setInt(1, currentPos+1);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    } else if (rs.getInt("VPOSITION")==currentPos+1 && rs.getInt("ID")!=((TNE_DataCellItem)myTreeItem.getValue()).dbID) {
                        pstmt.setInt(1, currentPos);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    }
                }
                activeTreeItem = myTreeItem.nextSibling();
            } else {
                while (rs.next()) {
                    if (rs.getInt("ID")==((TNE_DataCellItem)myTreeItem.getValue()).dbID && rs.getInt("VPOSITION")==currentPos) {
                        pstmt.setInt(1, currentPos-1);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    } else if (rs.getInt("VPOSITION")==currentPos-1 && rs.getInt("ID")!=((TNE_DataCellItem)myTreeItem.getValue()).dbID) {
                        pstmt.setInt(1, currentPos);
                        pstmt.setInt(2, rs.getInt("ID"));
                        pstmt.executeUpdate();
                    }
                }
                activeTreeItem = myTreeItem.previousSibling();
            }
            refreshTreeView();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            TNEprint("Closing database...");
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (pstmt!=null) { pstmt.close(); }
            } catch (Exception pstmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    private void moveVehicle(int vehID, int afterID) {
        Connection con = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            pstmt = con.prepareStatement("UPDATE VEHICLES SET VPOSITION=? WHERE ID=?");
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID="+vehID);
            rs.first();
            int trainID = rs.getInt("TRAINGROUP");
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE ID="+afterID);
            rs.first();
            int targetPos = rs.getInt("VPOSITION")+1;
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            while (rs.next()) {
                if (rs.getInt("ID")==vehID) {
                    pstmt.setInt(1, targetPos);
                    pstmt.setInt(2, vehID);
                    pstmt.executeUpdate();
                } else if (rs.getInt("VPOSITION")>=targetPos) {
                    pstmt.setInt(1, rs.getInt("VPOSITION")+1);
                    pstmt.setInt(2, rs.getInt("ID"));
                    pstmt.executeUpdate();
                }
            }
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION ASC");
            int vehCounter = 1;
            while (rs.next()) {
                pstmt.setInt(1, vehCounter);
                pstmt.setInt(2, rs.getInt("ID"));
                pstmt.executeUpdate();
                vehCounter++;
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            TNEprint("Closing database...");
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (pstmt!=null) { pstmt.close(); }
            } catch (Exception pstmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    private void deleteVehicle(TreeItem<TNE_DataCellItem> myTreeItem) {
        deleteItem("VEHICLES",((TNE_DataCellItem)myTreeItem.getValue()).dbID);
        activeTreeItem = myTreeItem.getParent();
        refreshTreeView();
        currentLibrary.refresh();
        TNEproject_dirty(true);
    }

    private void createVehicle(TreeItem<TNE_DataCellItem> myTreeItem) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM VEHICLEDATA ORDER BY LABEL ASC");
            rs.first();
            int vehdID = rs.getInt("ID");
            int trainID = ((TNE_DataCellItem)myTreeItem.getValue()).dbID;
            rs = stmt.executeQuery("SELECT * FROM VEHICLES WHERE TRAINGROUP="+trainID+" ORDER BY VPOSITION DESC");
            int vPos;
            if (rs.next()) {
                rs.first();
                vPos = rs.getInt("VPOSITION")+1;
            } else {
                vPos = 1;
            }
            rs.close();
            stmt.close();
            stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO VEHICLES (LABEL,VEHICLEGROUP,TRAINGROUP,VPOSITION) VALUES ('New vehicle',"+vehdID+","+trainID+","+vPos+")");
            activeTreeItem = myTreeItem;
            refreshTreeView();
            currentLibrary.refresh();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    private void createSituation() {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM TRACKDATA ORDER BY LABEL ASC");
            rs.first();
            int trackID = rs.getInt("ID");
            rs = stmt.executeQuery("SELECT * FROM ENVIRONMENTDATA ORDER BY LABEL ASC");
            rs.first();
            int envID = rs.getInt("ID");
            rs = stmt.executeQuery("SELECT * FROM TRAINDATA ORDER BY LABEL ASC");
            rs.first();
            int trainID = rs.getInt("ID");
            stmt = con.createStatement();
            stmt.executeUpdate("INSERT INTO SITUATIONS (LABEL,ENVIRONMENTGROUP,TRAINGROUP,TRACKGROUP) VALUES ('New situation',"+envID+","+trainID+","+trackID+")");
            refreshTreeView();
            currentLibrary.refresh();
            TNEproject_dirty(true);
        } catch (SQLException err) {
            TNEprint(err.getMessage());
        } finally {
            try {
                if (rs!=null) { rs.close(); }
            } catch (Exception rse) {
            }
            try {
                if (stmt!=null) { stmt.close(); }
            } catch (Exception stmte) {
            }
            try {
                if (con!=null) { con.close(); }
            } catch (Exception cone) {
            }
        }
    }

    public void duplicateItem(TreeItem<TNE_DataCellItem> myTreeItem) {
        duplicateItem(myTreeItem, false);
    }

 
    public void duplicateItem(TreeItem<TNE_DataCellItem> myTreeItem, boolean replaceReference) {
        // gets the type and all the required information
        // and then duplicates the model item
        String dataType = myTreeItem.getValue().dataType;
        TreeItem<TNE_DataCellItem> mySitItem = getSituationItem(myTreeItem);
        int sitID = mySitItem.getValue().dbID;
        String trainName;
        String trackName;
        Integer vhDataID;
        String vhName;
        Integer psDataID;
        String psName;
        Integer lsDataID;
        String lsName;
        Integer asDataID;
        String asName;
        Integer bsDataID;
        String bsName;
        libraryEntry newEntry;
        int newID;

        switch (dataType) {
            case "Situation":
                // duplicate situation
                currentLibrary.addNew("Situation", new libraryEntry(myTreeItem.getValue().name.get(), "", myTreeItem.getValue().dbID, TrainNoiseExpert.TNE_dBpath));
                break;
            case "Train":
                // duplicate train
                trainName = new TNE_Database.TNE_dbval("TRAINDATA", "LABEL", myTreeItem.getValue().dbID, "Text").valString;
                newEntry = currentLibrary.addNew("Train", new libraryEntry(trainName, "", myTreeItem.getValue().dbID, TrainNoiseExpert.TNE_dBpath));
                // if true replace situation reference with new item
                if (replaceReference) {
                    TNE_Database.commitFormData("SITUATIONS", "TRAINGROUP", sitID, "Integer", newEntry.libId.getValue().toString());
                }
                break;
            case "Track":
                // duplicate track
                trackName = new TNE_Database.TNE_dbval("TRACKDATA", "LABEL", myTreeItem.getValue().dbID, "Text").valString;
                newEntry = currentLibrary.addNew("Track", new libraryEntry(trackName, "", myTreeItem.getValue().dbID, TrainNoiseExpert.TNE_dBpath));
                // if true replace situation reference with new item
                if (replaceReference) {
                    TNE_Database.commitFormData("SITUATIONS", "TRACKGROUP", sitID, "Integer", newEntry.libId.getValue().toString());
                }
                break;
            case "Vehicle":
                if (replaceReference) {
                    vhDataID = new TNE_Database.TNE_dbval("VEHICLES", "VEHICLEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;

                    vhName = new TNE_Database.TNE_dbval("VEHICLEDATA", "LABEL", vhDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Vehicle", new libraryEntry(vhName, "", vhDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the vehicle's data reference with the new item
                    TNE_Database.commitFormData("VEHICLES", "VEHICLEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    // create a copy of the vehicle in the same train
                    // and then move it to sit after the original
                    newID = createModelObject("VEHICLES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                    moveVehicle(newID, myTreeItem.getValue().dbID);
                }
                break;
            case "Wheelset":
                if (replaceReference) {
                    vhDataID = new TNE_Database.TNE_dbval("WHEELSETS", "WHEELGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    vhName = new TNE_Database.TNE_dbval("WHEELSETDATA", "LABEL", vhDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Wheelset", new libraryEntry(vhName, "", vhDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the wheelset's data reference with the new item
                    TNE_Database.commitFormData("WHEELSETS", "WHEELGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("WHEELSETS", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;
            case "Point source":
                if (replaceReference) {
                    psDataID = new TNE_Database.TNE_dbval("POINTSOURCES", "POINTSOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    psName = new TNE_Database.TNE_dbval("POINTSOURCEDATA", "LABEL", psDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Point source", new libraryEntry(psName, "", psDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("POINTSOURCES", "POINTSOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("POINTSOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;
           case "Line source":
                if (replaceReference) {
                    lsDataID = new TNE_Database.TNE_dbval("LINESOURCES", "LINESOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    lsName = new TNE_Database.TNE_dbval("LINESOURCEDATA", "LABEL", lsDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Line source", new libraryEntry(lsName, "", lsDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("LINESOURCES", "LINESOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("LINESOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;                
           case "Area source":
                if (replaceReference) {
                    asDataID = new TNE_Database.TNE_dbval("AREASOURCES", "AREASOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    asName = new TNE_Database.TNE_dbval("AREASOURCEDATA", "LABEL", asDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Area source", new libraryEntry(asName, "", asDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("AREASOURCES", "AREASOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("AREASOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;
           case "Box source":
                if (replaceReference) {
                    bsDataID = new TNE_Database.TNE_dbval("BOXSOURCES", "BOXSOURCEGROUP", myTreeItem.getValue().dbID, "Integer").valInt;
                    bsName = new TNE_Database.TNE_dbval("BOXSOURCEDATA", "LABEL", bsDataID, "Text").valString;
                    newEntry = currentLibrary.addNew("Box source", new libraryEntry(bsName, "", bsDataID, TrainNoiseExpert.TNE_dBpath));
                    // replace the source's data reference with the new item
                    TNE_Database.commitFormData("BOXSOURCES", "BOXSOURCEGROUP", myTreeItem.getValue().dbID, "Integer", newEntry.libId.getValue().toString());
                } else {
                    newID = createModelObject("BOXSOURCES", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);
                }
                break;    
           case "Receiver":
                newID = createModelObject("RECEIVERS", "Copy of " + myTreeItem.getValue().name.get(), new libraryEntry("", "", "", myTreeItem.getValue().dbID, 0, "", TrainNoiseExpert.TNE_dBpath), true);                
                break; 
            default:
                TNEprint("Unhandled duplication: " + dataType);
                break;
        }
        activeTreeItem = myTreeItem;
        refreshTreeView();
        currentLibrary.refresh();
        TNEproject_dirty(true);
    }

    // Deleting situations
    private void deleteSituation(TreeItem<TNE_DataCellItem> myTreeItem) {
        deleteItem("SITUATIONS", myTreeItem.getValue().dbID);

        // take the first sibling item and readjust tree
        activeTreeItem = myTreeItem.getParent().getChildren().get(0);

        initialiseTreeView();
        TNE_TreeView.getSelectionModel().selectFirst();
        activeTreeItem = TNE_TreeView.getTreeItem(0);
        TNE_TreeView.getSelectionModel().select(activeTreeItem);
        TNE_TreeView.requestFocus();
        // reset the library

        currentLibrary.refresh();

        // need to save the changed data
        TNEproject_dirty(true);
    }

    // toggle items on and off
    private void toggleItem(TreeItem<TNE_DataCellItem> myTreeItem, String dbTable) {
        boolean isEnabled = myTreeItem.getValue().enabled.getValue();
        TNE_Database.commitFormData(dbTable, "ENABLED", myTreeItem.getValue().dbID, "Boolean", isEnabled ? "False" : "True");

        enableTreeItems(myTreeItem.getValue().dataType, myTreeItem.getValue().dbID, isEnabled ? "False" : "True");
        TNE_PropertyTable.updatePropertyTable(TrainNoiseExpert.TNEcontroller, myTreeItem, "modeltree");

        // reset the context menu based on this item;
        addContextMenu(getTreeCell(myTreeItem, TNE_TreeView));
        TNEproject_dirty(true);
    }

    @SuppressWarnings("UnusedAssignment")
    public void deleteItem(String itemTable, int itemID) {
        Connection con = null;
        Statement stmt = null;

        try {
            final String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement();
            stmt.executeUpdate("DELETE FROM " + itemTable + " WHERE ID =" + itemID);
            TNEproject_dirty(true);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
    }

    public static ObservableList<libItemChoice> getGroupChoices(String dbTable, String WHERECONDITION, String dbPath) {
        ObservableList<libItemChoice> libChoices = FXCollections.observableArrayList();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (WHERECONDITION == null) {
                rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE LABEL IS NOT NULL");
            } else {
                rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + WHERECONDITION);
            }

            while (rs.next()) {
                libChoices.add(new libItemChoice(rs.getString("LABEL"), rs.getInt("ID")));
            }

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return libChoices;
    }

    public static ObservableList<libItemChoice> getGroupChoices(String dbTable, String WHERECONDITION) {
        return getGroupChoices(dbTable, WHERECONDITION, TrainNoiseExpert.TNE_dBpath);
    }

    public static ObservableList<libItemChoice> getGroupChoices(String dbTable) {
        return getGroupChoices(dbTable, null, TrainNoiseExpert.TNE_dBpath);
    }

    
    public static Integer getdbValue_int(String dbTable, String dbColumn, String dbValue, String dbReturnCol) {
        return getdbValue_int(dbTable, dbColumn, dbValue, dbReturnCol, TrainNoiseExpert.TNE_dBpath);
    }

    @SuppressWarnings("UnusedAssignment")
    public static Integer getdbValue_int(String dbTable, String dbColumn, String dbValue, String dbReturnCol, String dbPath) {
        Integer outValue = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + intSQL(dbValue));
            rs.first();
            outValue = rs.getInt(dbReturnCol);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return outValue;
    }

    
    public static double getdbValue_double(String dbTable, String dbColumn, String dbValue, String dbReturnCol) {
        return getdbValue_double(dbTable, dbColumn, dbValue, dbReturnCol, TrainNoiseExpert.TNE_dBpath);
    }

    @SuppressWarnings("UnusedAssignment")
    public static double getdbValue_double(String dbTable, String dbColumn, String dbValue, String dbReturnCol, String dbPath) {
        double outValue = 0;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + intSQL(dbValue));
            rs.first();

            outValue = rs.getDouble(dbReturnCol);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return outValue;
    }

    
    public String getdbValue_string(String dbTable, String dbColumn, String dbValue, String dbReturnCol) {
        return getdbValue_string(dbTable, dbColumn, dbValue, dbReturnCol, TrainNoiseExpert.TNE_dBpath);
    }

    @SuppressWarnings("UnusedAssignment")
    public String getdbValue_string(String dbTable, String dbColumn, String dbValue, String dbReturnCol, String dbPath) {
        String outValue = "";
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            final String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rs = stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + intSQL(dbValue));
            rs.first();
            outValue = rs.getString(dbReturnCol);

        } catch (SQLException err) {
            // Let the user know what went wrong.
            TNEprint(err.getMessage());

        } finally {
            // Exceptions are possible at this point 
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception MyExpect) {
            }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (Exception MyExpect) {
            }
        }
        return outValue;
    }
    
    
    public static class TNE_callback_imp implements TNE_callback {
        @Override public void run(String myValue) {}
        @Override public void call(String myValue,String myParameter, int myID){};        
    }

/*
#################################
Validation of model object input
##################################
*/

    //******************************************** PROPERTY OUTLIER RANGES
    public static class TNE_valRange{
        //reasonable value range
        public Double minVal;
        public Double maxVal;
        public String units;
        TNE_valRange(Double minVal,Double maxVal,String units){
            this.minVal=minVal;
            this.maxVal=maxVal;
            this.units=units;
        }
    }
    
    public Double getdbVehicleStat(int sitID,int itemID, String dbParameter){
        ResultSet rsv = null; Connection con = null; Statement stmt = null; 
        Double outValue=null;
        try {
        String url = "jdbc:derby:"+TrainNoiseExpert.TNE_dBpath; con = DriverManager.getConnection(url, "", ""); 
        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY); ArrayList<Double> valArray=new ArrayList<Double> ();
        
        switch (dbParameter) {
            case "WheelsetMedianCount":
                rsv =  stmt.executeQuery("SELECT COUNT(VEHICLES.VEHICLEGROUP) AS WSCOUNT,VEHICLES.VEHICLEGROUP, VEHICLES.LABEL, VEHICLEDATA.VLENGTH FROM VEHICLEDATA INNER JOIN (VEHICLES INNER JOIN (WHEELSETS INNER JOIN WHEELSETDATA ON WHEELSETS.WHEELGROUP=WHEELSETDATA.ID) ON WHEELSETS.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON VEHICLEDATA.ID=VEHICLES.VEHICLEGROUP WHERE VEHICLES.TRAINGROUP="+sitID+" AND WHEELSETDATA.ID="+itemID+"  GROUP BY VEHICLES.LABEL,VEHICLES.VEHICLEGROUP, VEHICLEDATA.VLENGTH"); 
                while( rsv.next() ) {valArray.add((double)rsv.getInt("WSCOUNT"));}
                Collections.sort(valArray); 
                outValue=valArray.get((int)Math.round(valArray.size()/2.0)-1);
            break;
            case "WheelsetMedianVehLength":
                rsv =  stmt.executeQuery("SELECT COUNT(VEHICLES.VEHICLEGROUP) AS WSCOUNT,VEHICLES.VEHICLEGROUP, VEHICLES.LABEL, VEHICLEDATA.VLENGTH FROM VEHICLEDATA INNER JOIN (VEHICLES INNER JOIN (WHEELSETS INNER JOIN WHEELSETDATA ON WHEELSETS.WHEELGROUP=WHEELSETDATA.ID) ON WHEELSETS.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON VEHICLEDATA.ID=VEHICLES.VEHICLEGROUP WHERE VEHICLES.TRAINGROUP="+sitID+" AND WHEELSETDATA.ID="+itemID+"  GROUP BY VEHICLES.LABEL,VEHICLES.VEHICLEGROUP, VEHICLEDATA.VLENGTH"); 
                while( rsv.next() ) {valArray.add(rsv.getDouble("VLENGTH"));}
                Collections.sort(valArray); 
                outValue=valArray.get((int)Math.round(valArray.size()/2.0)-1);
            break;
            default:
        }

      } catch (SQLException err) { TNEprint(err.getMessage());
      } finally { try{ if(rsv != null) rsv.close(); } catch(Exception e){} try{  if(stmt!= null) stmt.close(); } catch(Exception e){} try{ if(con != null) con.close(); } catch(Exception e){} }
      return  outValue;
    }
    
    private boolean checkdb_ValueExists(String dbTable,String dbColumn,String dbValue) {
        ResultSet rs = null; Connection con = null; Statement stmt = null; 
        boolean valueExists=true;
        try {
        String url = "jdbc:derby:"+TrainNoiseExpert.TNE_dBpath; con = DriverManager.getConnection(url, "", ""); 
        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);  
        rs =  stmt.executeQuery("SELECT * FROM " + dbTable + " WHERE " + dbColumn + "=" + strSQL(dbValue)); 
        if (rs.next()==false){valueExists=false;TNEprint("Value does not exist");}
      } catch (SQLException err) { TNEprint(err.getMessage());
      } finally { try{ if(rs != null) rs.close(); } catch(Exception e){} try{  if(stmt!= null) stmt.close(); } catch(Exception e){} try{ if(con != null) con.close(); } catch(Exception e){} }
      return  valueExists;
    }

    
    private void initialiseTextfield(TextInputControl  myControl) {
        TNEprint("intialising blank text field","blue");
        initialiseTextfield(myControl,true,"Text",null,null,0);
    }
    private void initialiseTextfield(TextInputControl myControl,boolean allowNull, String dataType, String dbTable,String dbColumn,int dbID){
        initialiseTextfield(  myControl, allowNull,   dataType,   dbTable,   dbColumn,  dbID,       new TNE_callback_imp(){@Override public  void call(String myValue,String myParameter, int myID){ TNEprint("This is the default textfield call","magenta");}},null,null); 
    }
    private void initialiseTextfield(TextInputControl myControl,boolean allowNull, String dataType, String dbTable,String dbColumn,int dbID,TNE_callback_imp myCallback, String strFormat,TNE_valRange valueRange){
        initialiseTextfield(  myControl, allowNull,   dataType,   dbTable,   dbColumn,  dbID,         myCallback ,     strFormat, valueRange,null);
    }
    private void initialiseTextfield(TextInputControl myControl,boolean allowNull, String dataType, String dbTable,String dbColumn,int dbID,TNE_callback_imp myCallback, String strFormat,TNE_valRange valueRange, Double conversionFactor){
        TNE_controlHandler TextField_handle = new TNE_controlHandler(allowNull,dataType,dbTable,dbColumn, valueRange);    
        myControl.textProperty().addListener(new ChangeListener<String>() {@Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {TextField_handle.newValue=myControl.getText(); }});        
        myControl.focusedProperty().addListener(new ChangeListener<Boolean>(){@Override public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue){if (newValue==false){
            if (TextField_handle.ignore == true){TextField_handle.ignore = false;}
            else if (!Objects.equals(TextField_handle.oldValue,TextField_handle.newValue)){processInput(TextField_handle,myControl,dbID,myCallback,strFormat, conversionFactor);}
        }else{TextField_handle.oldValue=myControl.getText();TextField_handle.newValue=myControl.getText();TextField_handle.dbColumn=dbColumn;}}});
        
        myControl.setOnKeyPressed(new EventHandler<KeyEvent>(){@Override public void handle(KeyEvent KeyEvent1){
            if (KeyEvent1.getCode().equals(KeyCode.ESCAPE))
            {TextField_handle.revertChange();myControl.setText(TextField_handle.oldValue);myControl.end();}
            else if(KeyEvent1.getCode().equals(KeyCode.ENTER) && !Objects.equals(TextField_handle.oldValue, TextField_handle.newValue)){TextField_handle.ignore = true; processInput(TextField_handle,myControl,dbID,myCallback,strFormat, conversionFactor);}
        }}); 
    }    
    private void processInput(TNE_controlHandler TextField_handle,TextInputControl myControl, int dbID,TNE_callback_imp  myCallback,String strFormat,Double conversionFactor ){
        if(TextField_handle.verify()==true){  
            if (!isBlankOrNull(strFormat)){
            TextField_handle.newValue=String.format(Locale.UK, strFormat,Double.parseDouble(TextField_handle.newValue));
            myControl.setText(TextField_handle.newValue);
            }
            TextField_handle.commitChange();
            if (conversionFactor != null){Double newNum=(Double.valueOf(TextField_handle.newValue)*conversionFactor);
            String newNumS=newNum.toString();
            TNE_Database.commitFormData(TextField_handle.dbTable,TextField_handle.dbColumn,dbID,TextField_handle.dataType,newNumS);
            } else {TNE_Database.commitFormData(TextField_handle.dbTable,TextField_handle.dbColumn,dbID,TextField_handle.dataType,TextField_handle.newValue); }
            if (myCallback != null){myCallback.call(TextField_handle.newValue,TextField_handle.dbColumn,dbID);}
        }else{TNEalertClass.warning(TextField_handle.invalidText,"Invalid data");TextField_handle.revertChange();myControl.setText(TextField_handle.oldValue);myControl.end();} 
    }
    private void initialiseCheckbox(CheckBox myControl, String dbTable,String dbColumn,int dbID){
        myControl.selectedProperty().addListener(new ChangeListener<Boolean>() {@Override public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
        TNE_Database.commitFormData(dbTable,dbColumn,dbID,"Boolean",Boolean.toString(newValue));
        }});
    }
    private void initialiseCheckbox(CheckBox myControl, String dbTable,String dbColumn,int dbID ,TNE_callback_imp myCallback ){
        myControl.selectedProperty().addListener(new ChangeListener<Boolean>() {@Override public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
        TNE_Database.commitFormData(dbTable,dbColumn,dbID,"Boolean",Boolean.toString(newValue)); 
        if (myCallback != null){myCallback.call(newValue.toString(),dbColumn,dbID);}              
        }});
    }
    private void initialiseGenericButton(Button myControl,String dbTable,String dbColumn,int dbID,TNE_callback_imp myCallback){
        myControl.setOnAction(new EventHandler<ActionEvent>(){@Override public void handle(ActionEvent e){if (myCallback != null){myCallback.call("",dbColumn,dbID);}}});
    }
    private void initialiseCombobox(ComboBox myControl, String dbTable,String dbColumn,int dbID ,TNE_callback_imp myCallback ){
        myControl.valueProperty().addListener(new ChangeListener<String>() {@Override public void changed(ObservableValue observable, String oldValue, String newValue) {
        TNE_Database.commitFormData(dbTable,dbColumn,dbID,"String",newValue); 
        if (myCallback != null){myCallback.call(newValue,dbColumn,dbID);}
        }});
    }
    private void initialiseLibItemCombobox(ComboBox myControl, String dbTable,String dbColumn,int dbID ,TNE_callback_imp myCallback ){
    myControl.valueProperty().addListener(new ChangeListener<libItemChoice>() {@Override public void changed(ObservableValue observable, libItemChoice oldValue, libItemChoice newValue) {
        TNE_Database.commitFormData(dbTable,dbColumn,dbID,"Integer", Integer.toString(newValue.dbID));TNEprint(newValue.toString(),"Green");TNEprint(newValue.dbID,"Green");
        if (myCallback != null){
            if (myCallback != null){myCallback.call(Integer.toString(newValue.dbID),dbColumn,dbID);}
        }else   {TNE_PropertyTable.updatePropertyTable(FXMLDocumentController.this, activeTreeItem,"modeltree");}
        currentLibrary.refresh();
    }});
    }    
    private TreeItem getTreeItem_fromAddress(ArrayList<Integer>  myAddress, TreeView myTreeView){TreeItem myTreeItem = myTreeView.getRoot();for (int i = 0; i < myAddress.size(); ++i) {myTreeItem=(TreeItem)myTreeItem.getChildren().get(myAddress.get(i));}return myTreeItem;}
    private ArrayList getTreeItemAddress(TreeItem myTreeItem){ArrayList <Integer> myAddress=new ArrayList();while(!myTreeItem.getValue().toString().equals("Situations")){myAddress.add(0, treeItemIndex(myTreeItem)); myTreeItem=myTreeItem.getParent(); }return myAddress;}
    public void selectTreeItem(TreeItem<TNE_DataCellItem> myTreeItem){
        if (myTreeItem != null){
            activeTreeItem = myTreeItem;
             viewModel(myTreeItem);
            TNE_PropertyTable.updatePropertyTable(this,myTreeItem,"modeltree");
        }
    }
    
    private void viewModel(TreeItem<TNE_DataCellItem> myTreeItem){
        if ((myTreeItem.getValue()).modelView != null){
            
        for (Node node : longtrainCanvas_contentGroup.getChildren()) { node.setVisible( node.equals((myTreeItem.getValue()).modelView.modelView2D));}
        TreeItem myRoot = getSituationItem(myTreeItem);
        currentViewLabel.setText("Current view: "+myRoot.getValue().toString());
            
        for (Node node : TNE_3dGroup.getChildren()) { if(node.getStyleClass().contains("TNE_3dGroup") ){node.setVisible( node.equals((myTreeItem.getValue()).modelView.modelView3D));}}
        for (Node node : TNE_3dAnchor.getChildren()) { if(node.getStyleClass().contains("TNE_3dLabelGroup") ){node.setVisible( node.equals((myTreeItem.getValue()).modelView.modelView3D_labels));}}            
        currentViewLabel1.setText("Current view: "+myRoot.getValue().toString());
        }
    }
    
    
    private void styleSimilar(String propType,int groupID){
        
        for (TreeItem<TNE_DataCellItem> sitItem: (TNE_TreeView.getRoot()).getChildren()){
            TreeItem<TNE_DataCellItem> trainItem = (TreeItem<TNE_DataCellItem>)sitItem.getChildren().get(0);
            for ( TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()){ 
                TreeItem<TNE_DataCellItem> wheelsetsItem = (TreeItem<TNE_DataCellItem>)vehItem.getChildren().get(0);
                for ( TreeItem<TNE_DataCellItem> wheelItem : wheelsetsItem.getChildren()){
                    TreeCell myTreeCell = getTreeCell(wheelItem,TNE_TreeView);
                    myTreeCell.getStyleClass().add("TNE_similarGroup");
                }
            }
        }
    
    
    
} 

    // a label styled like a context-menu item and used to display the FontAwesome icon
    //***************************************** FONT AWESOME MENU ICON ********************************************
    public static class menuIcon extends Label {
        menuIcon(String faText) {
            setText(faText);
            getStyleClass().add("menu-icon");
        }
        menuIcon(String faText, int faSize) {
            setText(faText);
            getStyleClass().add("menu-icon");
            setStyle("-fx-font-size: "+faSize+"px;");
        }
    } // end class menuIcon
    private void addContextMenu(TreeCell<TNE_DataCellItem> myTreeCell){
        // create a new context menu
        ContextMenu myContext = new ContextMenu();
        // a tree cell already knows it's value which determines the sub-menu options
        final TreeItem<TNE_DataCellItem> myTreeItem = myTreeCell.getTreeItem();
        String the_item = myTreeItem.getValue().dataType;
        switch(the_item){
            case "Situation" :
                MenuItem situationContext_new =       new MenuItem("New situation",new menuIcon("\uf067"));
                situationContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSituation();
                  }
                });   
                MenuItem situationContext_dup =       new MenuItem("Duplicate situation",new menuIcon("\uf24d"));
                situationContext_dup.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      duplicateItem(myTreeItem);
                  }
                });
                MenuItem situationContext_delete =    new MenuItem("Delete",new menuIcon("\uf00d"));
                situationContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    TNEprint("on action fired");
                    if(TNEalertClass.confirm("Are you sure you would like to delete this Situation?","Delete Situation") == ButtonType.YES){
                        deleteSituation(myTreeItem);
                    }
                  }
                });
                MenuItem situationContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    situationContext_enable = new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    situationContext_enable = new MenuItem("Disable",new menuIcon("\uf204"));
                }
                situationContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"SITUATIONS");
                  }
                });
                // the situation_delete becomes disabled when only one situation remains.
                situationContext_delete.setDisable(isOnlyChild(myTreeItem));
                myContext.getItems().addAll(situationContext_new,situationContext_dup,situationContext_delete,
                        new SeparatorMenuItem(),situationContext_enable);
                break;
             // end context menu for the situation
            case "Air" :
                break;
            case "Train" :
                MenuItem trainContext_addVehicle = new MenuItem("Add vehicle",new menuIcon("\uf067"));
                trainContext_addVehicle.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      createVehicle(myTreeItem);
                  } 
                });
                MenuItem trainContext_new =           new MenuItem("Convert train to new library item",new menuIcon("\uf0fe"));
                trainContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(trainContext_addVehicle,trainContext_new);
                break;
            case "Track" :
                MenuItem trackContext_new =           new MenuItem("Convert track to new library item",new menuIcon("\uf0fe"));
                trackContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(trackContext_new);
                break;
            case "Ground" :
                break;
            case "Environment" :
                MenuItem envContext_addBarrier = new MenuItem("New barrier",new menuIcon("\uf067"));
                envContext_addBarrier.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createBarrier(myTreeItem);
                    model3d_refresh_btn.setDisable(false);
                  } 
                });
                envContext_addBarrier.setDisable(myTreeItem.getChildren().size() > 1);
                myContext.getItems().addAll(envContext_addBarrier);
                break;
            case "Barrier" :
                MenuItem barrierContext_delBarrier =  new MenuItem("Delete",new menuIcon("\uf00d"));
                barrierContext_delBarrier.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteItem("BARRIERS",myTreeItem.getValue().dbID);
                    activeTreeItem = myTreeItem.getParent();
                    refreshTreeView();
                    TNEproject_dirty(true);
                  }
                });
                MenuItem barrierContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    barrierContext_enable =       new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    barrierContext_enable =       new MenuItem("Disable",new menuIcon("\uf204"));
                }
                barrierContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"BARRIERS");
                  }
                });
                myContext.getItems().addAll(barrierContext_delBarrier,barrierContext_enable);
                break;
            case "Pass-by" :
                MenuItem passbyContext_addReceiver = new MenuItem("New receiver",new menuIcon("\uf067"));
                MenuItem passbyContext_createISOReceivers = new MenuItem("Create ISO 3095 receivers",new menuIcon("\uf0d0"));
                MenuItem passbyContext_clearReceivers = new MenuItem("Clear all",new menuIcon("\uf2ed"));
                passbyContext_clearReceivers.setDisable(myTreeItem.isLeaf());
                myContext.getItems().addAll(passbyContext_addReceiver,passbyContext_createISOReceivers,passbyContext_clearReceivers);
                passbyContext_addReceiver.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createReceiver("New receiver",0,7.5,1.2, "Passby",myTreeItem);
                    activeTreeItem = myTreeItem;
                    refreshTreeView();
                    TNEproject_dirty(true);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                passbyContext_createISOReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createISOReceivers(myTreeItem);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                passbyContext_clearReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    clearReceivers(myTreeItem);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                break;
            case "Standstill" :
                MenuItem staticContext_addReceiver =          new MenuItem("New receiver",new menuIcon("\uf067"));
                MenuItem staticContext_createISOReceivers =   new MenuItem("Create ISO 3095 receivers",new menuIcon("\uf0d0"));
                MenuItem staticContext_clearReceivers =       new MenuItem("Clear all",new menuIcon("\uf2ed"));
                staticContext_clearReceivers.setDisable(myTreeItem.isLeaf());
                myContext.getItems().addAll(staticContext_addReceiver,staticContext_createISOReceivers,staticContext_clearReceivers);
                staticContext_addReceiver.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createReceiver("New receiver",0,7.5,1.2, "Standstill",myTreeItem);
                    activeTreeItem = myTreeItem;
                    refreshTreeView();
                    TNEproject_dirty(true);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                staticContext_createISOReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      createISOReceivers(myTreeItem);
                      model3d_refresh_btn.setDisable(false);
                  }
                });
                staticContext_clearReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      clearReceivers(myTreeItem);
                      model3d_refresh_btn.setDisable(false);
                  }
                });
                break;
            case "Vehicle" :
                MenuItem vehicleContext_delete =      new MenuItem("Delete",new menuIcon("\uf00d"));
                vehicleContext_delete.setDisable(isOnlyChild(myTreeItem));
                vehicleContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteVehicle(myTreeItem);
                  }
                });      
                MenuItem vehicleContext_moveDown =    new MenuItem("Move down",new menuIcon("\uf063"));
                vehicleContext_moveDown.setDisable(isLast(myTreeItem));
                vehicleContext_moveDown.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    shiftVehicle(myTreeItem,"Down");
                  }
                });
                MenuItem vehicleContext_moveUp =      new MenuItem("Move up",new menuIcon("\uf062"));
                vehicleContext_moveUp.setDisable(isFirst(myTreeItem));
                vehicleContext_moveUp.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    shiftVehicle(myTreeItem,"Up");
                  }
                });
                MenuItem vehicleContext_duplicate =   new MenuItem("Duplicate",new menuIcon("\uf24d"));
                vehicleContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem vehicleContext_new =         new MenuItem("Convert vehicle to new library item",new menuIcon("\uf0fe"));
                vehicleContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(vehicleContext_duplicate,vehicleContext_new,vehicleContext_moveUp,vehicleContext_moveDown,vehicleContext_delete);
                break;
            case "Wheelsets" :
                MenuItem wheelsetsContext_addWheelset = new MenuItem("Add wheelset",new menuIcon("\uf067"));
                wheelsetsContext_addWheelset.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"wheelset");
                  } 
                });
                myContext.getItems().addAll(wheelsetsContext_addWheelset);
                break;
            case "Point sources" :
                MenuItem pointsourcesContext_addPointSource = new MenuItem("Add point source",new menuIcon("\uf067"));
                pointsourcesContext_addPointSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"point source");
                  } 
                });
                myContext.getItems().addAll(pointsourcesContext_addPointSource);
                break;
            case "Line sources" :
                MenuItem linesourcesContext_addLineSource = new MenuItem("Add line source",new menuIcon("\uf067"));
                linesourcesContext_addLineSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"line source");
                  } 
                });
                myContext.getItems().addAll(linesourcesContext_addLineSource);
                break;
            case "Area sources" :
                MenuItem areasourcesContext_addAreaSource = new MenuItem("Add area source",new menuIcon("\uf067"));
                areasourcesContext_addAreaSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"area source");
                  } 
                });
                myContext.getItems().addAll(areasourcesContext_addAreaSource);
                break;
            case "Box sources" :
                MenuItem boxsourcesContext_addBoxSource = new MenuItem("Add box source",new menuIcon("\uf067"));
                boxsourcesContext_addBoxSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"box source");
                  } 
                });
                myContext.getItems().addAll(boxsourcesContext_addBoxSource);
                break;
            case "Wheelset" :
                MenuItem wheelsetContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    wheelsetContext_enable =      new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    wheelsetContext_enable =      new MenuItem("Disable",new menuIcon("\uf204"));
                }
                wheelsetContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"WHEELSETS");
                  }
                });
                MenuItem wheelsetContext_delete =     new MenuItem("Delete",new menuIcon("\uf00d"));
                wheelsetContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteSource(myTreeItem,"wheelset");
                  }
                });
                MenuItem wheelsetContext_duplicate =  new MenuItem("Duplicate",new menuIcon("\uf24d"));
                wheelsetContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem wheelContext_new =           new MenuItem("Convert wheelset to new library item",new menuIcon("\uf0fe"));
                wheelContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(wheelsetContext_duplicate,wheelContext_new,wheelsetContext_delete,wheelsetContext_enable);
                break;
            case "Receivers" :
                break;
            case "Receiver" :
                MenuItem receiversContext_delReceiver = new MenuItem("Delete",new menuIcon("\uf00d"));
                receiversContext_delReceiver.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteItem("RECEIVERS",myTreeItem.getValue().dbID);
                    activeTreeItem = myTreeItem.getParent();
                    refreshTreeView();
                    TNEproject_dirty(true);
                  }
                });
                MenuItem receiversContext_duplicate =  new MenuItem("Duplicate",new menuIcon("\uf24d"));
                receiversContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                myContext.getItems().addAll(receiversContext_duplicate,receiversContext_delReceiver);
                break;
            case "Sleeper" :
                break;
            case "Rail" :
                break;
            case "Point source" :
                MenuItem pointsourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    pointsourceContext_enable = new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    pointsourceContext_enable = new MenuItem("Disable",new menuIcon("\uf204"));
                }
                pointsourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"POINTSOURCES");
                  }
                });
                MenuItem pointsourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                pointsourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"point source");
                  }
                });
                MenuItem pointsourceContext_duplicate =  new MenuItem("Duplicate",new menuIcon("\uf24d"));
                pointsourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem pointsourceContext_new = new MenuItem("Convert point source to new library item",new menuIcon("\uf0fe"));
                pointsourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(pointsourceContext_duplicate,pointsourceContext_new,pointsourceContext_delete,pointsourceContext_enable);
                break;
            case "Line source" :
                MenuItem linesourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    linesourceContext_enable =    new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    linesourceContext_enable =    new MenuItem("Disable",new menuIcon("\uf204"));
                }
                linesourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"LINESOURCES");
                  }
                });
                MenuItem linesourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                linesourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"line source");
                  }
                });
                MenuItem linesourceContext_duplicate =        new MenuItem("Duplicate",new menuIcon("\uf24d"));
                linesourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem linesourceContext_new =      new MenuItem("Convert line source to new library item",new menuIcon("\uf0fe"));
                linesourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(linesourceContext_duplicate,linesourceContext_new,linesourceContext_delete,linesourceContext_enable);
                break;
            case "Area source" :
                MenuItem areasourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    areasourceContext_enable =    new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    areasourceContext_enable =    new MenuItem("Disable",new menuIcon("\uf204"));
                }
                areasourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"AREASOURCES");
                  }
                });
                MenuItem areasourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                areasourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"area source");
                  }
                });
                MenuItem areasourceContext_duplicate =        new MenuItem("Duplicate",new menuIcon("\uf24d"));
                areasourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem areasourceContext_new =      new MenuItem("Convert area source to new library item",new menuIcon("\uf0fe"));
                areasourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(areasourceContext_duplicate,areasourceContext_new,areasourceContext_delete,areasourceContext_enable);
                break;
            case "Box source" :
                MenuItem boxsourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    boxsourceContext_enable =    new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    boxsourceContext_enable =    new MenuItem("Disable",new menuIcon("\uf204"));
                }
                boxsourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"BOXSOURCES");
                  }
                });
                MenuItem boxsourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                boxsourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"box source");
                  }
                });
                MenuItem boxsourceContext_duplicate =        new MenuItem("Duplicate",new menuIcon("\uf24d"));
                boxsourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem boxsourceContext_new =      new MenuItem("Convert box source to new library item",new menuIcon("\uf0fe"));
                boxsourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(boxsourceContext_duplicate,boxsourceContext_new,boxsourceContext_delete,boxsourceContext_enable);
                break;
            default :
                break;
        }
        myTreeCell.setContextMenu(TrainNoiseExpert.preventEdit ? null : myContext);
    } // end def addContextMenu

//</editor-fold>
    
    //CLASS TREE ITEM OPERATIONS
    public void renameTreeItems(String itemType, int myID, String myLabel) {
        for (TreeItem<TNE_DataCellItem> sitItem : TNE_TreeView.getRoot().getChildren()) {
            if (itemType.equals("Receiver")) {
                TreeItem<TNE_DataCellItem> recsItem = sitItem.getChildren().get(3);
                for (TreeItem<TNE_DataCellItem> recTypesItem : recsItem.getChildren()) {
                    for (TreeItem<TNE_DataCellItem> recItem : recTypesItem.getChildren()) {
                        if (recItem.getValue().dbID == myID) {
                            recItem.getValue().name.set(myLabel);
                        }
                    }
                }
            } else if (itemType.equals("Barrier")) {
                TreeItem<TNE_DataCellItem> envItem = sitItem.getChildren().get(2);
                for (TreeItem<TNE_DataCellItem> barItem : envItem.getChildren()) {
                    if (barItem.getValue().dbID == myID) {
                        barItem.getValue().name.set(myLabel);
                    }
                }
            } else {
                TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);
                for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                    if (itemType.equals("Vehicle")) {
                        if (vehItem.getValue().dbID == myID) {
                            vehItem.getValue().name.set(myLabel);
                        }
                    } else {
                        TreeItem<TNE_DataCellItem> sourcesItem = vehItem.getChildren().get(0);
                        switch (itemType) {
                            case "Wheelset":
                                sourcesItem = vehItem.getChildren().get(0);
                                break;
                            case "Point source":
                                sourcesItem = vehItem.getChildren().get(1);
                                break;
                            case "Line source":
                                sourcesItem = vehItem.getChildren().get(2);
                                break;
                            case "Area source":
                                sourcesItem = vehItem.getChildren().get(3);
                                break;
                            case "Box source":
                                sourcesItem = vehItem.getChildren().get(4);
                                break;
                        }
                        for (TreeItem<TNE_DataCellItem> sourceItem : sourcesItem.getChildren()) {
                            if (sourceItem.getValue().dbID == myID) {
                                sourceItem.getValue().name.set(myLabel);
                            }
                        }
                    }
                }
            }
        }
        TNE_TreeView.refresh();
    }
    
    public void enableTreeItems(String itemType, int myID, String myValue) {
        for (TreeItem<TNE_DataCellItem> sitItem : TNE_TreeView.getRoot().getChildren()) {
            if (itemType.equals("Barrier")) {
                TreeItem<TNE_DataCellItem> environmentItem = sitItem.getChildren().get(2);
                for (TreeItem<TNE_DataCellItem> barrierItem : environmentItem.getChildren()) {
                    if (barrierItem.getValue().dbID == myID) {
                        barrierItem.getValue().enabled.set(myValue.equalsIgnoreCase("true"));
                    }
                }
            } else if (itemType.equals("Situation")) {
                if (sitItem.getValue().dbID == myID) {
                    sitItem.getValue().enabled.set(myValue.equalsIgnoreCase("true"));
                }
            } else {
                TreeItem<TNE_DataCellItem> trainItem = sitItem.getChildren().get(0);
                for (TreeItem<TNE_DataCellItem> vehItem : trainItem.getChildren()) {
                    TreeItem<TNE_DataCellItem> sourcesItem = vehItem.getChildren().get(0);
                    switch (itemType) {
                        case "Wheelset":
                            sourcesItem = vehItem.getChildren().get(0);
                            break;
                        case "Point source":
                            sourcesItem = vehItem.getChildren().get(1);
                            break;
                        case "Line source":
                            sourcesItem = vehItem.getChildren().get(2);
                            break;
                        case "Area source":
                            sourcesItem = vehItem.getChildren().get(3);
                            break;
                        case "Box source":
                            sourcesItem = vehItem.getChildren().get(4);
                            break;
                    }
                    for (TreeItem<TNE_DataCellItem> sourceItem : sourcesItem.getChildren()) {
                        if (sourceItem.getValue().dbID == myID) {
                            sourceItem.getValue().enabled.set(myValue.equalsIgnoreCase("true"));
                        }
                    }
                }
            }
        }
        TNE_TreeView.refresh();
    }
    
    private boolean isFirst(TreeItem myTreeItem) {
        boolean isFirst;
        if (myTreeItem.previousSibling() == null) {
            isFirst = true;
        } else {
            isFirst = false;
        }
        return isFirst;
    }
    
    public boolean isLast(TreeItem myTreeItem) {
        boolean isLast;
        if (myTreeItem.nextSibling() == null) {
            isLast = true;
        } else {
            isLast = false;
        }
        return isLast;
    }
    
    private boolean isOnlyChild(TreeItem myTreeItem) {
        boolean isOnlyChild;
        if (myTreeItem.getParent().getChildren().size() == 1) {
            isOnlyChild = true;
        } else {
            isOnlyChild = false;
        }
        return isOnlyChild;
    }
    
    public boolean isInParent(TreeItem myTreeItem, TreeItem myParentItem) {
        boolean myB = false;
        for (int i = 0; i < myParentItem.getChildren().size(); i++) {
            if (myParentItem.getChildren().get(i).toString().equals(myTreeItem.toString())) {
                myB = true;
                break;
            }
        }
        return myB;
    }
    
    public TreeItem getInParent(TreeItem myTreeItem, TreeItem myParentItem) {
        TreeItem myReturnItem = null;
        for (int i = 0; i < myParentItem.getChildren().size(); i++) {
            if (myParentItem.getChildren().get(i).toString().equals(myTreeItem.toString())) {
                myReturnItem = (TreeItem)myParentItem.getChildren().get(i);
                break;
            }
        }
        return myReturnItem;
    }
    
    public TreeItem<TNE_DataCellItem> getSituationItem_byID(int ID) {
        for (TreeItem<TNE_DataCellItem> loopItem : TNE_TreeView.getRoot().getChildren()) {
            if (loopItem.getValue().dbID == ID) {
                return loopItem;
            }
        }
        return null;
    }
    
    private static int treeItemIndex(TreeItem myTreeItem) {
        int treeItemIndex = 0;
        ObservableList<TreeItem> siblings = myTreeItem.getParent().getChildren();
        for (TreeItem sibling : siblings) {
            if (myTreeItem == sibling) {
                break;
            } else {
                treeItemIndex++;
            }
        }
        return treeItemIndex;
    }
    
    private TreeCell getTreeCell(TreeItem myTreeItem, TreeView myTreeView) {
        Set<Node> treeCells = myTreeView.lookupAll(".tree-cell");
        List<Node> cells = new ArrayList<>(treeCells);
        TreeCell returnCell = null;
        for (Node eachCell : cells) {
            if (((TreeCell) eachCell).getTreeItem() == myTreeItem) {
                returnCell = ((TreeCell) eachCell);
                break;
            }
        }
        return returnCell;
    }
    
	public void refreshTreeCellContextMenus() {
	//after TNE_TreeView refresh the rows are recreated - need to add menu to new TreeCells
	Set<Node> treeCells = TNE_TreeView.lookupAll(".tree-cell");
	List<Node> cells = new ArrayList<>(treeCells);
	for (Node eachCell : cells) {
	    if (((TreeCell) eachCell).getTreeItem() != null) {
		addContextMenu((TreeCell) eachCell);
	    }
	}
    }
    
    public TreeItem<TNE_DataCellItem> getSituationItem() {
        return getSituationItem(activeTreeItem);
    }

    public TreeItem<TNE_DataCellItem> getSituationItem(TreeItem myTreeItem) {
        TreeItem loopItem = myTreeItem;
        while (loopItem.getParent() != TNE_TreeView.getRoot()) {
            loopItem = loopItem.getParent();
        }
        return loopItem;
    }
    
    private TreeItem<TNE_DataCellItem> getTNE_ModelTreeItem(String TreeItem_type) {
        return getTNE_ModelTreeItem(activeTreeItem, TreeItem_type);
    }

    private TreeItem<TNE_DataCellItem> getTNE_ModelTreeItem(TreeItem myTreeItem, String TreeItem_type) {
        TreeItem returnItem = null;
        TreeItem situationItem = getSituationItem(myTreeItem);
        switch (TreeItem_type) {
            case "situation":
                returnItem = situationItem;
                break;
            case "train":
                returnItem = (TreeItem) situationItem.getChildren().get(0);
                break;
            case "track":
                returnItem = (TreeItem) situationItem.getChildren().get(1);
                break;
            case "environment":
                returnItem = (TreeItem) situationItem.getChildren().get(2);
                break;
            case "ground":
                returnItem = (TreeItem) situationItem.getChildren().get(2);
                break;
            case "air":
                returnItem = (TreeItem) situationItem.getChildren().get(2);
                break;
            case "receivers":
                returnItem = (TreeItem) situationItem.getChildren().get(3);
                break;
            default:
        }
        return returnItem;
    }
    
    public void setLAeqValue(Double myDouble, String resultsType) {
        String numString = "--.-";
        if (myDouble != null) {
            numString = String.format(Locale.UK, "%1$.1f", myDouble);
        }
        if (resultsType.equals("extnoise")) {
            TNE_LAeqValue.setText(numString + " dB");
        } else if (resultsType.equals("rolling")) {
            TNE_LAeqRollingValue.setText(numString + " dB");            
        } else {
            TNE_LAeqRollingPowerValue.setText(numString + " dB");            
        }
    }

    public void setLAmaxValue(Double myDouble, String resultsType) {
        String numString = "--.-";
        if (myDouble != null) {
            numString = String.format(Locale.UK, "%1$.1f", myDouble);
        }
        if (resultsType.equals("extnoise")) {
            TNE_LAmaxValue.setText(numString + " dB");
        }
    }

    public void setLAEValue(Double myDouble, String resultsType) {
        String numString = "--.-";
        if (myDouble != null) {
            numString = String.format(Locale.UK, "%1$.1f", myDouble);
        }
        if (resultsType.equals("extnoise")) {
            TNE_LAEValue.setText(numString + " dB");
        }
    }

    public void setLAeqLabel(String myString) {
        setLAeqLabel(myString, "extnoise");
        setLAeqLabel(myString, "rolling");
    }

    public void setLAeqLabel(String myString, String resultsType) {
        if (resultsType.equals("extnoise")) {
            TNE_LAeqLabel.setText(myString.substring(1));
        } else if (resultsType.equals("rolling")) {
            TNE_LAeqRollingLabel.setText(myString.substring(1));            
        } else {
            TNE_LAeqRollingPowerLabel.setText(myString.substring(1));            
        }
    }
    
    public void setLAmaxLabel(String myString) {
        setLAmaxLabel(myString, "extnoise");
    }
    
    public void setLAmaxLabel(String myString, String resultsType) {
        if (resultsType.equals("extnoise")) {
            TNE_LAmaxLabel.setText(myString.substring(1));
        }
    }
    
    public void setLAELabel(String myString) {
        setLAELabel(myString, "extnoise");
    }
    
    public void setLAELabel(String myString, String resultsType) {
        if (resultsType.equals("extnoise")) {
            TNE_LAELabel.setText(myString.substring(1));
            
        }
    }
    
    //log output
    public void TNElog(String myString) {
        TNElog(myString, true, 1);
    }
    
    public void TNElog(String myString, boolean newLine) {
        TNElog(myString, newLine, 1);
    }
    
    public void TNElog(String myString, boolean newLine, int indent) {
        String indentString = "";
        for (int i = 1;i < indent;i++) {
            indentString = indentString + "   ";
        }
        final String finalIndentString = indentString;
        runLog.appendText((newLine ? "\n" + indentString + "> " : "") + myString);
    }
    
    public static void TNEprint(Object myString) {
        System.out.println(myString);
    }
    
    public static void TNEprint(Object myString, String myColor) {
        final String ANSI_RED = "\u001B[31m";
        final String ANSI_GREEN = "\u001B[32m";
        final String ANSI_YELLOW = "\u001B[33m";
        final String ANSI_BLUE = "\u001B[34m";
        final String ANSI_MAGENTA = "\u001B[35m";
        final String ANSI_CYAN = "\u001B[36m";
        final String ANSI_RESET = "\u001B[0m";
        myColor = myColor.toLowerCase();
        switch (myColor) {
            case "red":
                System.out.println(ANSI_RED + myString + ANSI_RESET);
                break;
            case "green":
                System.out.println(ANSI_GREEN + myString + ANSI_RESET);
                break;
            case "yellow":
                System.out.println(ANSI_YELLOW + myString + ANSI_RESET);
                break;
            case "blue":
                System.out.println(ANSI_BLUE + myString + ANSI_RESET);
                break;
            case "magenta":
                System.out.println(ANSI_MAGENTA + myString + ANSI_RESET);
                break;
            case "cyan":
                System.out.println(ANSI_CYAN + myString + ANSI_RESET);
                break;
            default:
                System.out.println(myString);
                break;
        }
    }
    
    //format input
    public static boolean isBlankOrNull(String str) {
        return (str == null || "".equals(str.trim()));
    }
    
    public static String noBlanks(String str) {
        if (isBlankOrNull(str)) {
            return null;
        } else {
            return str;
        }
    }
    
    public static String noNulls(String str) {
        if (isBlankOrNull(str)) {
            return "";
        } else {
            return str;
        }
    }
    
    public static String strSQL(String str) {
        if (isBlankOrNull(str)) {
            return "null";
        } else {
            str = str.replaceAll("'", "''");
            return "'" + str + "'";
        }
    }
    
    public static String decSQL(String str) {
        if (isBlankOrNull(str)) {
            return "null";
        } else {
            return str;
        }
    }
    
    public static String intSQL(String str) {
        if (isBlankOrNull(str)) {
            return "null";
        } else {
            return str;
        }
    }
    
    public static String booSQL(String str) {
        if (isBlankOrNull(str)) {
            return "FALSE";
        } else {
            return str.toUpperCase();
        }
    }
    
    public static String randomID(int IDlength) {
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(IDlength);
        for (int i = 0; i < IDlength; i++) {
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        }
        return sb.toString();
    }
    
    //numeric (double) test - returns true if a real number
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d\\d?)?"); 
    }
    
    public static boolean containsSpecialCharacters(String str) {
        Pattern p = Pattern.compile("[^a-z0-9\\(\\) _-]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        return m.find();
    }

    public static String superscript(String str) {
        str = str.replaceAll("0", "⁰");
        str = str.replaceAll("1", "¹");
        str = str.replaceAll("2", "²");
        str = str.replaceAll("3", "³");
        str = str.replaceAll("4", "⁴");
        str = str.replaceAll("5", "⁵");
        str = str.replaceAll("6", "⁶");
        str = str.replaceAll("7", "⁷");
        str = str.replaceAll("8", "⁸");
        str = str.replaceAll("9", "⁹");
        str = str.replaceAll("-", "⁻");
        return str;
    }

    public static String subscript(String str) {
        str = str.replaceAll("0", "₀");
        str = str.replaceAll("1", "₁");
        str = str.replaceAll("2", "₂");
        str = str.replaceAll("3", "₃");
        str = str.replaceAll("4", "₄");
        str = str.replaceAll("5", "₅");
        str = str.replaceAll("6", "₆");
        str = str.replaceAll("7", "₇");
        str = str.replaceAll("8", "₈");
        str = str.replaceAll("9", "₉");
        return str;
    }
    
    //for file extension output
    public static String getFileExt(File inFile) {
        return inFile.getPath().replaceAll(".*\\.", "").toLowerCase();
    }
    
    public void backupProject(File inFolder) {
        try {
            //zip entire database folder
            File myZipFile = new File(inFolder, "modelarchive.tnem");
            myZipFile.delete();
            ZipFile zipFile = new ZipFile(myZipFile);
            File inputFolder = new File(TrainNoiseExpert.TNE_dBpath);            
            ZipParameters parameters = new ZipParameters(); // set compression method to store compression
            parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
            zipFile.addFolder(inputFolder, parameters);   
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @FXML
    public void saveProject() {
        TNElog("Saving model: " + TrainNoiseExpert.TNE_projectPath + "... ");
        try {
            //zip entire database folder
            File myZipFile = new File(TrainNoiseExpert.TNE_projectPath + "/model.tnem");
            myZipFile.delete();
            ZipFile zipFile = new ZipFile(myZipFile);
            File inputFolder = new File(TrainNoiseExpert.TNE_dBpath);
            ZipParameters parameters = new ZipParameters(); // set compression method to store compression
            parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
            zipFile.addFolder(inputFolder, parameters);   
            TNEproject_dirty(false);
            enableOptions();
            if (!TrainNoiseExpert.readOnly) {
                File templateShortcut = new File(TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                if (!templateShortcut.exists()) {
                    try {
                        TrainNoiseExpert.app.ExportResource("lib/Train Noise Expert - template data.lnk", 
                                TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            TNElog(" done", false);
        } catch (Exception e) {
            e.printStackTrace();
            TNElog(" ERROR", false);
        }
    }

    @FXML
    public void gotoProjectFolder() {
        // Desktop.open hangs on the FX thread under Linux (GTK), so open from another thread
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(new File(TrainNoiseExpert.TNE_projectPath));
            } catch (IOException ex) {
                TNEprint("Problem opening project folder", "red");
            }
        }).start();
    }
    
    
    //</editor-fold>
    
    
    
    //Save the current project under a new name
    @FXML public void saveProjectAs() {
        boolean all_ok = true;
        
        //Enter project name
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Train Noise Expert - Input");
        dialog.setHeaderText("Save as...");
        dialog.setContentText("Enter project name:");
        dialog.initOwner(TrainNoiseExpert.mainStage);
        Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        Optional<String> newProjName_input = dialog.showAndWait();
        String newProjName = null;
        if (newProjName_input.isPresent())
            newProjName = newProjName_input.get();
        if (!isBlankOrNull(newProjName)) {
            //check invalid characters
            if (containsSpecialCharacters(newProjName)) {
                TNEalertClass.error("Project name cannot contain special characters, please choose another name","Invalid Project Name");
                all_ok = false;
            }
        } else
            all_ok = false;
        
        File projParent = null;
        File projFolder = null;
        if (all_ok) {
            //Enter project location
            DirectoryChooser fileChooser = new DirectoryChooser();
            fileChooser.setTitle("Select project location");
            projParent = fileChooser.showDialog(TrainNoiseExpert.mainStage);
        
            if (projParent == null) 
                all_ok = false;
            else {
                projFolder = new File(projParent,newProjName);
                if (projFolder.exists()) {
                    TNEalertClass.error("Project already exists in this location, please choose another name","Invalid Project Name");
                    all_ok = false;
                }
            }
        }
        
        if (all_ok) {
            try {
                Path myPath;
                //create project folder
                myPath = Files.createDirectories(projFolder.toPath());
                //create results folder
                TrainNoiseExpert.TNE_projectPath = projFolder.getPath();
                File resultsFolder = new File(projFolder,"Results");
                myPath = Files.createDirectories(resultsFolder.toPath());
                //save project
                TrainNoiseExpert.TNE_projectName = newProjName;
                saveProject();
                TrainNoiseExpert.mainStage.setTitle(TrainNoiseExpert.TNE_projectName + (TrainNoiseExpert.readOnly ? " (Read only)" : "") + " - Train Noise Expert" + (TrainNoiseExpert.demoMode ? " [DEMO]" : ""));
                TNEproject_isNew = false;
                TNEproject_dirty(false);
                TNE_recentFiles.add(projFolder.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                TNEalertClass.error("Error saving project in " + projFolder,"Saving project");
            }
        }
    }
    
    
    //Open an existing project from a user-selected file
    @FXML public void openProject() {
        ButtonType saveConfirm = saveConfirmation();
        if (saveConfirm != ButtonType.CANCEL) {
            //Open a previous project:
            DirectoryChooser fileChooser = new DirectoryChooser();
            fileChooser.setTitle("Open project file");
            File projFile = fileChooser.showDialog(TrainNoiseExpert.mainStage);
            if (projFile != null)
                openProject(projFile,false);
        }
    }
    
    
    //Open an existing project from a specified file name
    public void openProject(File projLocation, boolean confirmToSave) {
        ButtonType saveConfirm = ButtonType.NO;
        if (confirmToSave) {
            saveConfirm = saveConfirmation();
        }
        if (saveConfirm != ButtonType.CANCEL) {
            boolean openFromTemplate = (projLocation == null);
            boolean openFromResults = false;
            if (projLocation != null) {
                openFromResults = projLocation.getParentFile().getName().equals("Results");
            }
                
            File modelFile;
            if (openFromTemplate) {
                TNElog("Initialising new project");
                TrainNoiseExpert.TNE_projectName = "New Project";
                modelFile = new File(new File(TrainNoiseExpert.TNE_templatePath),"default.tnem");
            } else if (openFromResults) {
                TrainNoiseExpert.TNE_projectName = projLocation.getParentFile().getParentFile().getName() + "_" + projLocation.getName();
                TNElog("Opening results model: " + TrainNoiseExpert.TNE_projectName);
                modelFile = new File(projLocation,"modelarchive.tnem");
                
            } else {
                TrainNoiseExpert.TNE_projectName = projLocation.getName();
                TNElog("Opening project: " + TrainNoiseExpert.TNE_projectName);
                modelFile = new File(projLocation,"model.tnem");
                TNE_recentFiles.add(projLocation.getPath());
            }
            
            if (!modelFile.exists()) {
                TNEprint(modelFile);
                TNEalertClass.error("Model file (model.tnem) not found in directory!","Error opening model");
            } else {
                TNEprint("Opening project from: " + modelFile.getPath());


                //Clear project
                clearProject();

                //Load from model file
                TNE_Database.load(modelFile, this);

                if (!openFromTemplate && !openFromResults) {
                    TrainNoiseExpert.TNE_projectPath = projLocation.getPath();
                    
                    //If not read-only, create a shortcut to the template data in the project folder:
                    if (!TrainNoiseExpert.readOnly) {
                        File templateShortcut = new File(TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                        if (!templateShortcut.exists()) {
                            try {
                                TrainNoiseExpert.app.ExportResource("lib/" + "Train Noise Expert - template data.lnk", TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                initialiseTreeView();
                if (currentLibrary==null)
                {
                    initialiseLibraryTable();
                } else {
                    currentLibrary.refresh();
                }
                modelView_scrollPane.setVvalue(0.5);

                TNEproject_isNew = false;
                TNEproject_dirty(false);
                enableOptions();
                if (!TNEproject_isStarting)
                    TrainNoiseExpert.mainStage.setTitle(TrainNoiseExpert.TNE_projectName + (TrainNoiseExpert.readOnly ? " (Read only)" : "") + " - Train Noise Expert" + (TrainNoiseExpert.demoMode ? " [DEMO]" : ""));
            }
        }
        
    }
    
    
    //Provide prompt if needed to save dirty project
    public ButtonType saveConfirmation() {
        ButtonType myReturn;
        if (TNEproject_dirty) {
            //Save changes to current project?
            ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL};
            Optional<ButtonType> result = TNEalertClass.alert("Save changes to current project?",null,"Train Noise Expert - Save",Alert.AlertType.NONE, TrainNoiseExpert.mainStage, myButtonTypes);
            if (result.isPresent()) {
                myReturn = result.get();
                if (myReturn == ButtonType.YES) {
                    if (!TNEproject_isNew && !TrainNoiseExpert.readOnly)
                        saveProject();
                    else
                        saveProjectAs();
                }
            } else
                myReturn = ButtonType.CANCEL;
        } else {
            myReturn = ButtonType.NO;
        }
        return myReturn;
    }
    
    
    @FXML public void newProject() {
        ButtonType saveConfirm = saveConfirmation();
        if (saveConfirm != ButtonType.CANCEL) {
            openProject(null,false);
            TNEproject_isNew = true;
        }
    }
    
    
    //Reload project
    @FXML public void reloadProject() {
        ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.OK, ButtonType.CANCEL};
        Optional<ButtonType> result = TNEalertClass.alert("This will reload the current project; any changes will be lost.\n\nContinue?",null,"Train Noise Expert - Reload project", Alert.AlertType.WARNING, TrainNoiseExpert.mainStage, myButtonTypes);
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                if (TrainNoiseExpert.TNE_projectName.equals("New Project"))
                    openProject(null, false);
                else
                    openProject(new File(TrainNoiseExpert.TNE_projectPath), false);
            }
        }
    }
    
    
    /**
     * Refresh current tree view (for example following changes to results)
     */
    
    public void refreshTreeView() {
        ArrayList currentItemAddress = getTreeItemAddress(activeTreeItem);
        Boolean wasExpanded = activeTreeItem.isExpanded();
        initialiseTreeView();
        activeTreeItem = getTreeItem_fromAddress(currentItemAddress,TNE_TreeView);
        TNE_TreeView.getSelectionModel().select(activeTreeItem);
        activeTreeItem.setExpanded(wasExpanded);
        TNE_TreeView.requestFocus();
    }
    
    
    /**
     * Close database connections
    */
    public void restartDatabase() {
        Connection con = null;
        try
        {
            // the shutdown=true attribute shuts down Derby
            con = DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
        }
        catch (SQLException err)
        {
            TNEprint(err.getMessage());
        }
        finally
        {
            try
            {
                if (con != null)
                {
                    con.close();
                }
            } catch (Exception e)
            {
            }
        }
    }
    
   
    
    private void loadTNEdatabase(File dBlocation) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        File myPath = new File(TrainNoiseExpert.TNE_dBpath);
        myPath.delete();
        
        try
        {
            //unzip archive:
            ZipFile zipFile = new ZipFile(dBlocation);
            zipFile.extractAll(myPath.getParent());
            
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url,"","");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            //Load project info
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER=\'TNEVERSION\'");
            rs.first();
            String myValue = rs.getString("PROJECTVALUE");
            TNEprint("... project version is " + (int) Double.parseDouble(myValue));
            if ((int) Double.parseDouble(myValue) < TrainNoiseExpert.fileVersion) {
                TNEalertClass.warning("This project is from a previous version of Train Noise Expert.  Some features may be incomplete.","Old project version");
            }    
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try  {if (rs != null)   {  rs.close();  }} catch (Exception e) {}
            try  {if (stmt != null)   {  stmt.close();  }} catch (Exception e) {}
            try  {  if (con != null)  {  con.close();  }  } catch (Exception e) {}
        }
    }
    
    
    public void TNEproject_dirty(boolean isDirty) {
        TNEproject_dirty = isDirty;
        TNEmenu_save.setDisable(!isDirty || TNEproject_isNew || TrainNoiseExpert.readOnly);
    }
    
    public String defFilePath_long(String myString) {
        return new defFilePath(myString).longPath;
    }
    
    public static void checkReceiver(double inY) throws TrainNoiseExpert.TNEexception
    {
        if (inY==0)
            throw new TrainNoiseExpert.TNEexception("RECEIVERYZERO");
    }
    
    //Get the label and status information from a grouping in the database:
    public String[] getGroupingInfo(int groupID) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String[] returnString = {null,null};
        try
        {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url,"","");

            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM GROUPINGS WHERE ID=" + groupID);
            rs.first();
            returnString[0] = rs.getString("LABEL");
            returnString[1] = rs.getString("STATUS");
        }
        catch (SQLException err)
        {
            TNEprint(err.getMessage());
        }
        finally
        {
            try  {if (rs != null)   {  rs.close();  }} catch (Exception e) {}
            try  {if (stmt != null)   {  stmt.close();  }} catch (Exception e) {}
            try  {  if (con != null)  {  con.close();  }  } catch (Exception e) {}
        }
        return returnString;
    }
    
    public static Double TNE_string2double(String doubleStrIn) {
        String copyString = doubleStrIn;
        Boolean isNeg = doubleStrIn.trim().startsWith("-");
        doubleStrIn = doubleStrIn.replaceAll("[^\\d,\\.]++","");
        
        //If contains something like .4,3 then remove . and change , to .
        //else if contains something like ,4.3 then remove ,
        //else change , to .
        Double returnDouble;
        if (doubleStrIn.matches(".+\\.\\d+,\\d+$")) {
            returnDouble = Double.parseDouble(doubleStrIn.replaceAll("\\.","").replaceAll(",","."));
        } else if (doubleStrIn.matches(".+,\\d+\\.\\d+$")) {
            returnDouble = Double.parseDouble(doubleStrIn.replaceAll(",",""));
        } else
            returnDouble = Double.parseDouble(doubleStrIn.replaceAll(",","."));
        
        if (isNeg)
            returnDouble = 0-returnDouble;
        
        return returnDouble;
    }
    
    public void enableOptions() {
        enableOptions(active_TNE_License);
    }
    
    public void enableOptions(TNE_License aLicense) {
        //Disable some options if a new project:
        if (TrainNoiseExpert.TNE_projectName.equals("New Project")) {
            TNEprint("Enabling options, new project","cyan");
            runExternal_menubtn.setDisable(true);
            runRolling_menubtn.setDisable(true);
            runAuralisation_menubtn.setDisable(true);
            runBE_menubtn.setDisable(true);
            fitGroup_menubtn.setDisable(true);
            exportNoiseMap_menubtn.setDisable(true);
            openResultsReview_menubtn.setDisable(true);
            TNEmenu_gotoFolder.setDisable(true);
            checkVersion_menubtn.setDisable(aLicense == null || aLicense.lic_activesupport == null || !aLicense.lic_activesupport);
        
        //Disable more options if editing is prevented:
        } else if (TrainNoiseExpert.preventEdit) {
            TNEprint("Enabling options, preventing edits","cyan");
            runExternal_menubtn.setDisable(true);
            runRolling_menubtn.setDisable(true);
            runAuralisation_menubtn.setDisable(true);
            runBE_menubtn.setDisable(true);
            fitGroup_menubtn.setDisable(true);
            exportNoiseMap_menubtn.setDisable(true);
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            checkVersion_menubtn.setDisable(aLicense == null || aLicense.lic_activesupport == null || !aLicense.lic_activesupport);

        //Disable options according to license
        } else if (aLicense != null){
            TNEprint("Enabling options, licence found","cyan");
            runExternal_menubtn.setDisable(!isLicensedOption("External",aLicense));
            fitGroup_menubtn.setDisable(!isLicensedOption("External",aLicense));
            runRolling_menubtn.setDisable(!isLicensedOption("Rolling",aLicense));
            runAuralisation_menubtn.setDisable(!isLicensedOption("Auralisation",aLicense));
            runBE_menubtn.setDisable(!isLicensedOption("Interior",aLicense));
            exportNoiseMap_menubtn.setDisable(!isLicensedOption("External",aLicense) || !isLicensedOption("Rolling",aLicense));
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            checkVersion_menubtn.setDisable(aLicense.lic_activesupport == null || !aLicense.lic_activesupport);
        } else {
            TNEprint("Enabling options, no licence","cyan");
            runExternal_menubtn.setDisable(true);
            fitGroup_menubtn.setDisable(true);
            runRolling_menubtn.setDisable(true);
            runAuralisation_menubtn.setDisable(true);
            runBE_menubtn.setDisable(true);
            exportNoiseMap_menubtn.setDisable(true);
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            checkVersion_menubtn.setDisable(true);
        }
        
        //Disable edit options if set in the preferences
        lib_addNew_menubtn.setDisable(TrainNoiseExpert.preventEdit);
        TNEmenu_import.setDisable(TrainNoiseExpert.preventEdit);
        libImportBtn.setDisable(TrainNoiseExpert.preventEdit);
        
        exportNoiseMap_menubtn.setVisible(TrainNoiseExpert.TNEpref_AllowBeta);
       
    }
    
    public boolean isLicensedOption(String myOption) {
        return isLicensedOption(myOption,active_TNE_License);
    }
    
    public boolean isLicensedOption(String myOption, TNE_License aLicense) {
        boolean myBoo=false;
        for (String thisOption : aLicense.lic_modules) {
            if (thisOption.equals("Option: " + myOption)) {
                myBoo = true;
                break;
            }
        }
        return myBoo;      
    }

    
    
    
   
    public void recheckLicence() {
        //if last validated more than 1 day ago:
        if (active_TNE_License.lic_lastchecked.isBefore(LocalDateTime.now().minusDays(1))) {
            active_TNE_License.fullCheck();
        }
    }

//Create exportable image based on specified node and add to clipboard
@FXML
public void copyView() {
    switch (TNE_tabPane.getSelectionModel().getSelectedItem().getText()) {
        case "Model":
            switch (TNE_viewPane.getSelectionModel().getSelectedItem().getText()) {
                case "2D View":
                    //Export 2D model view
                    exportImage_copy(modelView_scrollPane.getParent(), true);
                    break;
                case "3D View":
                    //Export 3D model view
                    exportImage_copy(TNE_3dPane, false);
                    break;
            }
            break;
        case "Results":
            //Get last calculation result folder
            if (TNE_Graph.lastResultFolderName != null) {
                if (new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + TNE_Graph.lastResultFolderName + "/Rolling").exists()) {
                    //Select chart for rolling noise
                    switch (TabPane_roll.getSelectionModel().getSelectedItem().getText()) {
                        case "Rolling sound pressure":
                            exportImage_copy(TNE_chartSplitPane_rolling, true);
                            break;
                        case "Rolling sound power":
                            exportImage_copy(TNE_chartSplitPane_rollingpower, true);
                            break;
                        case "Track decay rate":
                            exportImage_copy(TNE_chartSplitPane_TDR, true);
                            break;
                        case "Mobilities":
                            exportImage_copy(TNE_chartSplitPane_Mob, true);
                            break;

                    }
                } else {
                    //Select chart for external noise
                    switch (TabPane_ext.getSelectionModel().getSelectedItem().getText()) {
                        case "All sources":
                            exportImage_copy(TNE_chartSplitPane);
                            break;
                        case "Contributions":
                            exportImage_copy(TNE_contChartGridPane, true);
                            break;
                    }
                }
            }
            break;
    }
}

public void exportImage_copy(Node exportNode) {
    exportImage_copy(TNE_chartSplitPane, true);
}

public void exportImage_copy(Node exportNode, boolean fullBounds) {
    SnapshotParameters mySnap = new SnapshotParameters();
    if (!fullBounds) {
        Rectangle2D viewport = new Rectangle2D(exportNode.getLayoutBounds().getMinX(), exportNode.getLayoutBounds().getMinY(), exportNode.getLayoutBounds().getWidth(),exportNode.getLayoutBounds().getHeight());
        mySnap.setViewport(viewport);
    }
    Image myImage = exportNode.snapshot(mySnap, null);

    final Clipboard systemClipboard = Clipboard.getSystemClipboard();
    ClipboardContent clipContent = new ClipboardContent();
    clipContent.putImage(myImage);
    systemClipboard.setContent(clipContent);
}

//Create event handler that copies an image of the specified node to the clipboard
public EventHandler<ActionEvent>exportImage_copy_event(Node exportNode, boolean fullBounds) {
    return new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
            exportImage_copy(exportNode, fullBounds);
        }
    };
}

public void exportImage_save(Node exportNode) {
    exportImage_save(exportNode, true);
}

public void exportImage_save(Node exportNode, boolean fullBounds) {
    exportImage_save(exportNode, fullBounds, null, false);
}

//Create exportable image based on specified node and save as png
public void exportImage_save(Node exportNode, boolean fullBounds, File saveFile, boolean allowTransparency) {
    if (saveFile == null) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("png files (*.png)", "*.png"));
        saveFile = fileChooser.showSaveDialog(null);
    }

    if (saveFile != null) {
        SnapshotParameters mySnap = new SnapshotParameters();
        if (allowTransparency) {
            mySnap.setFill(Color.TRANSPARENT);
        }
        if (!fullBounds) {
            Rectangle2D viewport = new Rectangle2D(exportNode.getLayoutBounds().getMinX(), exportNode.getLayoutBounds().getMinY(), exportNode.getLayoutBounds().getWidth(),exportNode.getLayoutBounds().getHeight());
            mySnap.setViewport(viewport);
        }
        Image myImage = exportNode.snapshot(mySnap, null);

        try {
            BufferedImage tempImg = SwingFXUtils.fromFXImage(myImage, null);
            ImageIO.write(tempImg, "png", saveFile);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

public EventHandler<ActionEvent> exportImage_save_event(Node exportNode, boolean fullBounds) {
    return new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
            exportImage_save(exportNode, fullBounds);
        }
    };
}

private void intialiseGraphicsClickHandlers() {
    //3d Pane for model/trains click events
    //2D Model View context menu
    final ContextMenu graphicWindow2DContextMenu = new ContextMenu();

    MenuItem graphicWindow2DContextMenu_copyimagetrain = new MenuItem("Copy train as image");
    graphicWindow2DContextMenu_copyimagetrain.setOnAction(exportImage_copy_event(longtrainCanvas_contentGroup, true));

    MenuItem graphicWindow2DContextMenu_copyimageview = new MenuItem("Copy view as image");
    graphicWindow2DContextMenu_copyimageview.setOnAction(exportImage_copy_event(modelView_scrollPane.getParent(), true));

    MenuItem graphicWindow2DContextMenu_saveimagetrain = new MenuItem("Save train as image...");
    graphicWindow2DContextMenu_saveimagetrain.setOnAction(exportImage_save_event(longtrainCanvas_contentGroup, true));

    MenuItem graphicWindow2DContextMenu_saveimageview = new MenuItem("Save view as image...");
    graphicWindow2DContextMenu_saveimageview.setOnAction(exportImage_save_event(modelView_scrollPane.getParent(), true));

    graphicWindow2DContextMenu.getItems().addAll(graphicWindow2DContextMenu_copyimagetrain
            ,graphicWindow2DContextMenu_copyimageview
            ,new SeparatorMenuItem()
            ,graphicWindow2DContextMenu_saveimagetrain
            ,graphicWindow2DContextMenu_saveimageview);

    longtrainCanvas_contentGroup.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            if (MouseButton.SECONDARY.equals(event.getButton())) {
                graphicWindow2DContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
            }
            event.consume();
        }
    });

    //3D View context menu
    final ContextMenu graphicWindow3DContextMenu = new ContextMenu();

    MenuItem graphicWindow3DContextMenu_copyimageview = new MenuItem("Copy view as image");
    graphicWindow3DContextMenu_copyimageview.setOnAction(exportImage_copy_event(TNE_3dPane, false));
    MenuItem graphicWindow3DContextMenu_saveimageview = new MenuItem("Save view as image...");
    graphicWindow3DContextMenu_saveimageview.setOnAction(exportImage_save_event(TNE_3dPane, false));

    graphicWindow3DContextMenu.getItems().addAll(graphicWindow3DContextMenu_copyimageview
            ,graphicWindow3DContextMenu_saveimageview);

    TNE_3dPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            if (MouseButton.SECONDARY.equals(event.getButton())) {
                if (!TNE_3dModelViewObject.preventContext) {
                    graphicWindow3DContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
                event.consume();
            }
        }
    });

    //3D model view mouse controls
    TNE_3dPane.setOnMousePressed(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            TNE_3dModelViewObject.clickX = event.getX();
            TNE_3dModelViewObject.clickY = event.getY();
            TNE_3dModelViewObject.preventContext = false;
        }
    });

    TNE_3dPane.setOnMouseDragged(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            TNE_3dScene.setMouseTransparent(true);
            if (MouseButton.SECONDARY.equals(event.getButton())) {
                //Camera position
                model3d_position_sldr.setValue(model3d_position_sldr.getValue() -
                        (
                                ((Math.cos(Math.toRadians(camera_yrot.getAngle()))) * (event.getX() - TNE_3dModelViewObject.clickX))
                                        - ((Math.sin(Math.toRadians(camera_yrot.getAngle()))) * (event.getY() - TNE_3dModelViewObject.clickY))

                        ) / 20);
                //Camera distance
                model3d_dist_sldr.setValue(model3d_dist_sldr.getValue() -
                        (
                                ((Math.cos(Math.toRadians(camera_yrot.getAngle()))) * (event.getY() - TNE_3dModelViewObject.clickY))
                                        + ((Math.sin(Math.toRadians(camera_yrot.getAngle()))) * (event.getX() - TNE_3dModelViewObject.clickX))
                        )/20);
                TNE_3dModelViewObject.preventContext = true;
            } else  {
                //Train rotation slider
                double myRot = model3d_rot_sldr.getValue() + ((event.getX() - TNE_3dModelViewObject.clickX) / 3);
                //Normalise between -180 and 180
                myRot = myRot + 180;
                while (myRot < 0) {
                    myRot = myRot + 360;
                }
                while (myRot > 360) {
                    myRot = myRot - 360;
                }
                myRot = myRot - 180;
                model3d_rot_sldr.setValue(myRot);
                //Train tilt
                model3d_tilt_sldr.setValue(model3d_tilt_sldr.getValue() - ((event.getY() - TNE_3dModelViewObject.clickY) / 5));
            }

            refresh3Dlabels();

            TNE_3dModelViewObject.clickX = event.getX();
            TNE_3dModelViewObject.clickY = event.getY();
            event.consume();
        }
    });

    TNE_3dPane.setOnMouseReleased(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            TNE_3dScene.setMouseTransparent(false);

            //Wake labels
            refresh3Dlabels();

            for (Node label : TNE_3dAnchor.lookupAll(".TNE_3dLabel")) {
                label.getStyleClass().removeAll("TNE_hidden");
            }
        }
    });
}

public void refresh3Dlabels() {
    for (Node label : TNE_3dAnchor.lookupAll(".TNE_3dLabel")) {
        ((TNE_3dModelViewObject.TNE_GO_3D_label)label).update();
    }
}

public static void forceNumericTextField(TextField myField) {
    myField.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue,
                            String newValue) {
            if (!newValue.matches("[-]?\\d*\\.?\\d*\\d[eE]?[+-]?\\d*")) {
                myField.setText(newValue.replaceAll("[^\\d+-.e]", ""));

            }
        }
    });
}

private void model3d_presetview_box_refresh(int selectID) {
    model3d_presetview_box.getItems().clear();
    //Get list
    ObservableList<libItemChoice> viewChoices = FXCollections.observableArrayList();

    viewChoices.add(new libItemChoice("<Default>", -1));
    viewChoices.add(new libItemChoice("<Top>", -2));
    viewChoices.add(new libItemChoice("<Front>", -3));
    viewChoices.add(new libItemChoice("<Left>", -4));
    viewChoices.add(new libItemChoice("<Right>", -5));

    viewChoices.addAll(getGroupChoices("CAMERAVIEWS").sorted(new Comparator<libItemChoice>() {
        @Override
        public int compare(libItemChoice v1, libItemChoice v2) {
            return v1.name.compareTo(v2.name);
        }
    }));

    model3d_presetview_box.getItems().addAll(viewChoices);

    libItemChoice initialChoice = null;
    for (libItemChoice x: viewChoices) {
        if (x.dbID == selectID) {
            initialChoice = x;
            break;
        }
    }

    model3d_presetview_box.setValue(initialChoice);
}

//Check for input camera view preset name and return validated value, or null if cancelled/blank/invalid
private String model3d_presetview_defineName(String defName) {
    //Request dialog name input
    TextInputDialog dialog = new TextInputDialog(defName);
    dialog.setTitle("Train Noise Expert - Input");
    dialog.setHeaderText("New 3D view...");
    dialog.setContentText("Enter 3D view name:");
    dialog.initOwner(TrainNoiseExpert.mainStage);

    //Set icon
    Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
    dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

    //Get return value
    Optional<String> newViewName_input = dialog.showAndWait();
    String newName = null;
    if (newViewName_input.isPresent()) {newName = newViewName_input.get();}
    if (!isBlankOrNull(newName)) {
        if (containsSpecialCharacters(newName)) {
            TNEalertClass.error("Name cannot contain special characters, please choose another name", "Invalid 3D View Name");
            newName = null;
        }
    } else {newName = null;}
    return newName;
}

//Add a new camera view to database
@FXML
private void model3d_presetview_newView() {
    String viewName = model3d_presetview_defineName("New 3D view");
    if (viewName != null) {
        int viewID = TNE_3dModelViewObject.newView(viewName);
        TNE_3dModelViewObject.saveView(viewID);
        TNElog("3D view '" + viewName + "' created.");
        TNEproject_dirty(true);
        model3d_presetview_box_autoupdate = false;
        model3d_presetview_box_refresh(viewID);
        model3d_presetview_box_autoupdate = true;
    }
}

//Save current camera view to database
@FXML
private void model3d_presetview_saveView() {
    int viewID = model3d_presetview_box.getValue().dbID;
    if (viewID < 0) {
        TNEalertClass.error("This is a default view preset that cannot be overwritten. Please create a new preset to save any changes.", "3D view preset error");
    } else {
        TNE_3dModelViewObject.saveView(viewID);
        TNElog("3D view '" + model3d_presetview_box.getValue().name + "' saved.");
        TNEproject_dirty(true);
    }
}

//Delete view from database
@FXML
private void model3d_presetview_deleteView() {
    int viewID = model3d_presetview_box.getValue().dbID;
    if (viewID < 0) {
        TNEalertClass.error("This is a default view preset that cannot be deleted.", "3D view preset error");
    } else {
        TNE_3dModelViewObject.deleteView(viewID);
        TNElog("3D view '" + model3d_presetview_box.getValue().name + "' deleted.");
        TNEproject_dirty(true);
        model3d_presetview_box_refresh(-1);
    }
}

//Rename camera name in database
@FXML
private void model3d_presetview_renameView() {
    int viewID = model3d_presetview_box.getValue().dbID;
    if (viewID < 0) {
        TNEalertClass.error("This is a default view preset that cannot be renamed.", "3D view preset error");
    } else {
        String viewName = model3d_presetview_defineName(model3d_presetview_box.getValue().name);
        if (viewName != null) {
            TNE_3dModelViewObject.renameView(viewID, viewName);
            TNElog("3D view renamed to '" + viewName + "'");
            TNEproject_dirty(true);
            model3d_presetview_box_autoupdate = false;
            model3d_presetview_box_refresh(viewID);
            model3d_presetview_box_autoupdate = true;
        }
    }
}

@FXML
private void TNE_calcAbort() {
    //Kill solver process

    if (TrainNoiseExpert.TNEcalc_process != null) {
        if (TrainNoiseExpert.TNEcalc_process.isAlive()) {
            while (TrainNoiseExpert.TNEcalc_process.isAlive()) {
                TrainNoiseExpert.TNEcalc_process.destroy();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }
    }

    //Write abort code
    File linkTxtFile = new File(TrainNoiseExpert.TNE_userPath, "TNE_linkFile.txt");
    TrainNoiseExpert.writeTxtFile(linkTxtFile, "ABORTED");
}

//Play a system sound given by its desktop property name, if available
public static void playSystemSound(String systemSound) {
    Runnable runnable = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty(systemSound);
    if (runnable != null) {
        runnable.run();
    }
}

    public static File getReceiverFolder(File resultsFolder, int sitID, int recID, String recName, String dbPath, Double trainSpeed) {
        File recFolder = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");

            int sitCounter = 1;
            while (rs.next()) {

                String sitLabel = String.format("%04d", sitCounter) + "_" + rs.getString("LABEL");
                TNEprint(sitLabel, "orange");
                boolean hasSpeedRange = rs.getString("SPEEDTYPE").contains("range");
                if (hasSpeedRange) {
                    sitLabel += " - " + String.format(java.util.Locale.UK, "%1$.0f", trainSpeed) + " kph";

                } else {
                    trainSpeed = rs.getDouble("TRAINSPEED");

                }
                if (rs.getInt("ID") == sitID) {

                    String calcType = "Standstill";
                    if (trainSpeed > 0) {
                        calcType = "Passby";
                    }
                    int RECEIVERSGROUP = rs.getInt("RECEIVERSGROUP");
                    String recLabel = "";
                    switch (recName) {
                        case "LpUnit":
                        case "Average":
                            recLabel = recName;
                            break;
                        default:

                            int recCounter = 0;
                            rs = stmt.executeQuery("SELECT * FROM RECEIVERS WHERE TYPE='" + calcType + "' AND RECEIVERSGROUP=" + RECEIVERSGROUP + " ORDER BY ID");
                            while (rs.next()) {
                                recCounter++;
                                if (rs.getInt("ID") == recID) {
                                    recLabel = String.format("%04d", recCounter) + "_" + rs.getString("LABEL");
                                    break;
                                }
                            }

                            break;
                    }
                    recFolder = new File(resultsFolder, sitLabel + "/Contributions/" + recLabel);
                    if (!recFolder.exists()) {
                        TNEprint("Receiver folder not found: " +recFolder.getPath(),"red");
                        recFolder = null;
                    }
                    break;
                }
               

                sitCounter++;
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.", "External noise calculation error");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) { /* ignored */ }
        }

        return recFolder;
    }

    public static File getSituationFolder(File resultsFolder, int sitID, String dbPath, Double trainSpeed) {

        File sitFolder = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            String url = "jdbc:derby:" + dbPath;
            con = DriverManager.getConnection(url, "", "");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");

            int sitCounter = 1;
            while (rs.next()) {
                if (rs.getInt("ID") == sitID) {
                    String sitLabel = String.format("%04d", sitCounter) + "_" + rs.getString("LABEL");
                    boolean hasSpeedRange = rs.getString("SPEEDTYPE").contains("range");

                    if (hasSpeedRange) {

                        if (trainSpeed != null) {//For single train speed
                            sitLabel += " - " + String.format(java.util.Locale.UK, "%1$.0f", trainSpeed) + " kph";
                        } else { //For all train speeds
                            ArrayList<Double> trainSpeeds = new ArrayList<Double>();
                            String speedValueString = rs.getString("TRAINSPEEDS");
                            String[] speedValuesString = speedValueString.split(",", -1); // -1 to reach all substrings even if empty String at the end
                            for (int i = 0; i < speedValuesString.length; i++) {
                                trainSpeeds.add(Double.valueOf(speedValuesString[i]));
                            }
                            sitLabel += " - " + String.format(java.util.Locale.UK, "%1$.0f", trainSpeeds.get(0)) + " kph";

                        }
                    }

                    sitFolder = new File(resultsFolder, sitLabel);
                    if (!sitFolder.exists()) {
                        TNEprint("Situation folder not found");
                        sitFolder = null;
                    }

                    break;

                }

                sitCounter++;
            }
        } catch (SQLException err) {
            TNEprint(err.getMessage());
            TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The external noise calculation encountered a problem while generating the input files.  Please check your input parameters and try again.", "External noise calculation error");
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) { /* ignored */ }
            try {
                if (con != null) {
                    con.close();
                }
            } catch (SQLException e) { /* ignored */ }
        }

        return sitFolder;
    }
    

    /**
     * A class to retrieve data from our Derby database and load it into our TNE program.
     */
    public class TNE_library {

        /**
         * The PATH of the database we are going to access.
         */
        String dbPath;
        /**
         * The table view to display the newly loaded data.
         */
        TableView libTableView;
        /**
         * ObservableList of library items.
         */
        public ObservableList<libraryEntry> dataList;

        public TNE_library() {
            dbPath = TrainNoiseExpert.TNE_dBpath;
            libTableView = library_tbl;
            refresh();
        }

        public TNE_library(String dbPath) {
            this.dbPath = dbPath;
            libTableView = library_tbl;
            refresh();
        }

        public TNE_library(TableView libTableView) {
            dbPath = TrainNoiseExpert.TNE_dBpath;
            this.libTableView = libTableView;
            refresh();
        }

        public TNE_library(TableView libTableView, String dbPath) {
            this.dbPath = dbPath;
            this.libTableView = libTableView;
            refresh();
        }

        public void add(String libType) {
            addNew(libType, null);
        }

        Optional<String> newItemDialog(String defaultName) {

            TextInputDialog dialog;
            if (defaultName != null) {
                dialog = new TextInputDialog(defaultName + "_copy");
            } else {
                dialog = new TextInputDialog();
            }

                dialog.setTitle("Train Noise Expert - Input");
                dialog.setHeaderText("Create new library item...");
                dialog.setContentText("Enter name:");
            dialog.initOwner(TrainNoiseExpert.mainStage);

            // get the Ok button:
            Button btnOk = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            // validate the entered name before the dialog closes
            btnOk.addEventFilter(ActionEvent.ACTION, event -> validateNewItemName(dialog, (ActionEvent) event));

            Optional<String> result = dialog.showAndWait();

            return result;
        }

        public libraryEntry addNew(String libType, libraryEntry copyFromEntry) {
            libraryEntry newLibraryEntry = null;
            Boolean allOK = false;
            String newLabel = null;
            Optional<String> label_input;
            if (copyFromEntry != null) {
                label_input = newItemDialog(copyFromEntry.getLibName());
            } else {
                label_input = newItemDialog(null);
            }
            if (label_input.isPresent()) {
                newLabel = label_input.get();
                if (containsSpecialCharacters(newLabel)) {
                    TNEalertClass.warning("Name must not contain special characters.", "Invalid data");
                } else {
                    allOK = true;
                }
            }

            if (allOK) {
                String libTable = null;
                switch (libType) {
                    case "Situation":
                        libTable = "SITUATIONS";
                        break;
                    case "Wheelset":
                        libTable = "WHEELSETDATA";
                        break;
                    case "Point source":
                        libTable = "POINTSOURCEDATA";
                        break;
                    case "Line source":
                        libTable = "LINESOURCEDATA";
                        break;
                    case "Area source":
                        libTable = "AREASOURCEDATA";
                        break;
                    case "Box source":
                        libTable = "BOXSOURCEDATA";
                        break;
                    case "Source grouping":
                        libTable = "GROUPINGS";
                        break;
                    case "Vehicle":
                        libTable = "VEHICLEDATA";
                        break;
                    case "Train":
                        libTable = "TRAINDATA";
                        break;
                    case "Track":
                        libTable = "TRACKDATA";
                        break;
                    case "Environment":
                        libTable = "ENVIRONMENTDATA";
                        break;
                    case "Barrier":
                        libTable = "BARRIERDATA";
                        break;
                    case "Receivers set":
                        libTable = "RECEIVERSETS";
                        break;
                    default:

                        break;
                }
                if (libTable != null) {
                    int newID = createModelObject(libTable, newLabel, copyFromEntry,true);
                    TNEprint(newLabel + "," + libType + "," + libTable + "," + newID);
                    newLibraryEntry = new libraryEntry(newLabel, libType, libTable, newID, 0, "Orphan", dbPath);
                    dataList.add(newLibraryEntry);
                    this.refresh(newLibraryEntry);
                }
            }
            return newLibraryEntry;
        }

        public void refresh() {
            refresh(null);
        }
        
        /**
         * Refreshes the library shown in libTableView.
         * @param selectEntry The entry to select after the refresh procedure.
         */
        private void refresh(libraryEntry selectEntry) {
            libraryEntry selectNewEntry;
            selectNewEntry = null;
            Connection con;
            con = null;
            Statement stmt1 = null;
            Statement stmt2 = null;
            ResultSet rs1 = null;
            ResultSet rs2 = null;
            dataList = FXCollections.observableArrayList();
            try{
                String url = "jdbc:derby:" + dbPath;
                con = DriverManager.getConnection(url , "", "");
                stmt1 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                stmt2 = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
                if (libTableView != library_tbl) { // Situations are only listed when not filling the main library table.
                     // Situations.
                    rs1=stmt1.executeQuery("SELECT * FROM SITUATIONS ORDER BY ID ASC");
                    while (rs1.next()) {
                        String sitLabel = rs1.getString("LABEL");
                        int sitID = rs1.getInt("ID");
                        String sitStatus = "";
                        int sitCount = 1;
                        libraryEntry newLibEntry = new libraryEntry(sitLabel, "Situation", "SITUATIONS", sitID, sitCount, sitStatus, dbPath);
                        if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                        dataList.add(newLibEntry);
                    }                
                }
                // Train data.
                rs1=stmt1.executeQuery("SELECT * FROM TRAINDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String trainLabel=rs1.getString("LABEL");
                    int trainID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE TRAINGROUP=" + trainID);
                    String trainStatus = rs2.next() ? "" : "Orphan";
                    int trainCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM TRAINDATA INNER JOIN SITUATIONS ON TRAINDATA.ID=SITUATIONS.TRAINGROUP WHERE TRAINDATA.ID=" + trainID);
                    while (rs2.next()) { trainCount++; }
                    libraryEntry newLibEntry = new libraryEntry(trainLabel, "Train", "TRAINDATA", trainID, trainCount, trainStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Vehicle data.
                rs1=stmt1.executeQuery("SELECT * FROM VEHICLEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String vehLabel=rs1.getString("LABEL");
                    int vehID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM VEHICLES WHERE VEHICLEGROUP=" + vehID);
                    String vehStatus = rs2.next() ? "" : "Orphan";
                    int vehCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM VEHICLEDATA INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON VEHICLEDATA.ID=VEHICLES.VEHICLEGROUP WHERE VEHICLEDATA.ID=" + vehID);
                    while (rs2.next()) { vehCount++; }
                    libraryEntry newLibEntry = new libraryEntry(vehLabel, "Vehicle", "VEHICLEDATA", vehID, vehCount, vehStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Wheelset data.
                rs1=stmt1.executeQuery("SELECT * FROM WHEELSETDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String wsLabel=rs1.getString("LABEL");
                    int wsID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM WHEELSETS WHERE WHEELGROUP=" + wsID);
                    String wsStatus = rs2.next() ? "" : "Orphan";
                    int wsCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM WHEELSETDATA INNER JOIN (WHEELSETS INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON WHEELSETS.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON WHEELSETS.WHEELGROUP=WHEELSETDATA.ID WHERE WHEELSETDATA.ID=" + wsID);
                    while (rs2.next()) { wsCount++; }
                    libraryEntry newLibEntry = new libraryEntry(wsLabel, "Wheelset", "WHEELSETDATA", wsID, wsCount, wsStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                } 
                // Pointsource Data.
                rs1=stmt1.executeQuery("SELECT * FROM POINTSOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String psLabel=rs1.getString("LABEL");
                    int psID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM POINTSOURCES WHERE POINTSOURCEGROUP=" + psID);
                    String psStatus = rs2.next() ? "" : "Orphan";
                    int psCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM POINTSOURCEDATA INNER JOIN (POINTSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON POINTSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON POINTSOURCES.POINTSOURCEGROUP=POINTSOURCEDATA.ID WHERE POINTSOURCEDATA.ID=" + psID);
                    while (rs2.next()) { psCount++; }
                    libraryEntry newLibEntry = new libraryEntry(psLabel, "Point source", "POINTSOURCEDATA", psID, psCount, psStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Linesource Data.
                rs1=stmt1.executeQuery("SELECT * FROM LINESOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String lsLabel=rs1.getString("LABEL");
                    int lsID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM LINESOURCES WHERE LINESOURCEGROUP=" + lsID);
                    String lsStatus = rs2.next() ? "" : "Orphan";
                    int lsCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM LINESOURCEDATA INNER JOIN (LINESOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON LINESOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON LINESOURCES.LINESOURCEGROUP=LINESOURCEDATA.ID WHERE LINESOURCEDATA.ID=" + lsID);
                    while (rs2.next()) { lsCount++; }
                    libraryEntry newLibEntry = new libraryEntry(lsLabel, "Line source", "LINESOURCEDATA", lsID, lsCount, lsStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Areasource Data.
                rs1=stmt1.executeQuery("SELECT * FROM AREASOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String asLabel=rs1.getString("LABEL");
                    int asID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM AREASOURCES WHERE AREASOURCEGROUP=" + asID);
                    String asStatus = rs2.next() ? "" : "Orphan";
                    int asCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM AREASOURCEDATA INNER JOIN (AREASOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON AREASOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON AREASOURCES.AREASOURCEGROUP=AREASOURCEDATA.ID WHERE AREASOURCEDATA.ID=" + asID);
                    while (rs2.next()) { asCount++; }
                    libraryEntry newLibEntry = new libraryEntry(asLabel, "Area source", "AREASOURCEDATA", asID, asCount, asStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Boxsource Data.
                rs1=stmt1.executeQuery("SELECT * FROM BOXSOURCEDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String asLabel=rs1.getString("LABEL");
                    int asID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM BOXSOURCES WHERE BOXSOURCEGROUP=" + asID);
                    String asStatus = rs2.next() ? "" : "Orphan";
                    int asCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM BOXSOURCEDATA INNER JOIN (BOXSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON BOXSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON BOXSOURCES.BOXSOURCEGROUP=BOXSOURCEDATA.ID WHERE BOXSOURCEDATA.ID=" + asID);
                    while (rs2.next()) { asCount++; }
                    libraryEntry newLibEntry = new libraryEntry(asLabel, "Box source", "BOXSOURCEDATA", asID, asCount, asStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }                              
                // Track data.
                rs1=stmt1.executeQuery("SELECT * FROM TRACKDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String trackLabel=rs1.getString("LABEL");
                    int trackID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE TRACKGROUP=" + trackID);
                    String trackStatus = rs2.next() ? "" : "Orphan";
                    int trackCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM TRACKDATA INNER JOIN SITUATIONS ON TRACKDATA.ID=SITUATIONS.TRACKGROUP WHERE TRACKDATA.ID=" + trackID);
                    while (rs2.next()) { trackCount++; }
                    libraryEntry newLibEntry = new libraryEntry(trackLabel, "Track", "TRACKDATA", trackID, trackCount, trackStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);                
                }
                // Environment data.
                rs1=stmt1.executeQuery("SELECT * FROM ENVIRONMENTDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String envLabel=rs1.getString("LABEL");
                    int envID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE ENVIRONMENTGROUP=" + envID);
                    String envStatus = rs2.next() ? "" : "Orphan";
                    int envCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM ENVIRONMENTDATA INNER JOIN SITUATIONS ON ENVIRONMENTDATA.ID=SITUATIONS.ENVIRONMENTGROUP WHERE ENVIRONMENTDATA.ID=" + envID);
                    while (rs2.next()) { envCount++; }
                    libraryEntry newLibEntry = new libraryEntry(envLabel, "Environment", "ENVIRONMENTDATA", envID, envCount, envStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Barrier data.
                rs1=stmt1.executeQuery("SELECT * FROM BARRIERDATA ORDER BY LABEL");
                while (rs1.next()) {
                    String barLabel=rs1.getString("LABEL");
                    int barID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM BARRIERS WHERE BARRIERGROUP=" + barID);
                    String barStatus = rs2.next() ? "" : "Orphan";
                    int barCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM BARRIERDATA INNER JOIN (BARRIERS INNER JOIN SITUATIONS ON BARRIERS.ENVIRONMENTGROUP=SITUATIONS.ENVIRONMENTGROUP) ON BARRIERDATA.ID=BARRIERS.BARRIERGROUP WHERE BARRIERDATA.ID=" + barID);
                    while (rs2.next()) { barCount++; }
                    libraryEntry newLibEntry = new libraryEntry(barLabel, "Barrier", "BARRIERDATA", barID, barCount, barStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Receiver sets.
                rs1=stmt1.executeQuery("SELECT * FROM RECEIVERSETS ORDER BY LABEL");
                while (rs1.next()) {
                    String recsetLabel=rs1.getString("LABEL");
                    int recsetID=rs1.getInt("ID");
                    rs2=stmt2.executeQuery("SELECT * FROM SITUATIONS WHERE RECEIVERSGROUP=" + recsetID);
                    String recsetStatus=rs2.next() ? "" : "Orphan";
                    int recsetCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM RECEIVERSETS INNER JOIN SITUATIONS ON RECEIVERSETS.ID=SITUATIONS.RECEIVERSGROUP WHERE RECEIVERSETS.ID=" + recsetID);
                    while (rs2.next()) { recsetCount++; }
                    libraryEntry newLibEntry = new libraryEntry(recsetLabel, "Receivers set", "RECEIVERSETS", recsetID, recsetCount, recsetStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
                // Source groupings.
                rs1=stmt1.executeQuery("SELECT * FROM GROUPINGS ORDER BY LABEL");
                while (rs1.next()) {
                    String grpLabel=rs1.getString("LABEL");
                    int grpID=rs1.getInt("ID");
                    int grpCount=0;
                    rs2=stmt2.executeQuery("SELECT * FROM POINTSOURCES WHERE GROUPING=" + grpID);
                    String grpStatus=rs2.next() ? "" : "Orphan";
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (POINTSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON POINTSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON POINTSOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    rs2=stmt2.executeQuery("SELECT * FROM LINESOURCES WHERE GROUPING=" + grpID);
                    grpStatus=rs2.next() ? "" : grpStatus;
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (LINESOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON LINESOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON LINESOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    rs2=stmt2.executeQuery("SELECT * FROM AREASOURCES WHERE GROUPING=" + grpID);
                    grpStatus=rs2.next() ? "" : grpStatus;
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (AREASOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON AREASOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON AREASOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    rs2=stmt2.executeQuery("SELECT * FROM BOXSOURCES WHERE GROUPING=" + grpID);
                    grpStatus=rs2.next() ? "" : grpStatus;
                    rs2=stmt2.executeQuery("SELECT * FROM GROUPINGS INNER JOIN (BOXSOURCES INNER JOIN (VEHICLES INNER JOIN SITUATIONS ON VEHICLES.TRAINGROUP=SITUATIONS.TRAINGROUP) ON BOXSOURCES.VEHICLEGROUP=VEHICLES.VEHICLEGROUP) ON BOXSOURCES.GROUPING=GROUPINGS.ID WHERE GROUPINGS.ID=" + grpID);
                    while (rs2.next()) { grpCount++; }
                    libraryEntry newLibEntry = new libraryEntry(grpLabel, "Source grouping", "GROUPINGS", grpID, grpCount, grpStatus, dbPath);
                    if(compareLibEntries(newLibEntry, selectEntry)) {selectNewEntry=newLibEntry;}
                    dataList.add(newLibEntry);
                }
            } catch (SQLException err) {
               TNEprint(err.getMessage());
               return;
            } finally {
               try { if (rs1 != null) rs1.close(); }
                   catch (Exception e) {};
               try { if (rs2 != null) rs2.close(); }
                   catch (Exception e) {};               
               try { if (stmt1 != null) stmt1.close(); }
                   catch (Exception e) {};
               try { if (stmt2 != null) stmt2.close(); }
                   catch (Exception e) {};
               try { if (con != null) con.close(); }
                   catch (Exception e) {};
               libTableView.getItems().clear();
               libTableView.setItems(dataList);
               if(selectNewEntry != null) {libTableView.getSelectionModel().select(selectNewEntry);} // Reselect the previously selected entry if it is still present.
            }
        }
        
        /**
         * Renames an entry in the library table.
         * @param libType The type of the entry.
         * @param libID The ID of the entry.
         * @param name The new name.
         */
        public void rename(String libType, int libID, String name) {
            for (libraryEntry x : dataList) {
                if(x.getLibId()==libID && x.getLibType().equals(libType)) {
                    x.setLibName(name);
                }
            }
            libTableView.refresh();
        }
        
        /**
         * Compares two library entries.
         * @param le1 libEntry 1.
         * @param le2 libEntry 2.
         * @return True if both libEntries come from the same source.
         */
        private boolean compareLibEntries(libraryEntry le1, libraryEntry le2) {
            boolean areSame = false;
            if (le1!=null && le2!=null) {
                if (le1.getLibType().equals(le2.getLibType()) && le1.getLibTable().equals(le2.getLibTable()) && le1.getLibName().equals(le2.getLibName()) && le1.getLibId()==le2.getLibId()) {
                    areSame=true;
                }
            }
            return areSame; 
        }
    
        private static void validateNewItemName(final TextInputDialog dialog, final ActionEvent event) {
            if(dialog.getEditor().getText().length() == 0 || dialog.getEditor().getText().length() > 50) { // Validate name length (1-50).
                TNEalertClass.warning("Name must be between 1-50 characters.", "Invalid data");
                event.consume();
            } else if (containsSpecialCharacters(dialog.getEditor().getText())) { // Validate against forbidden characters.
                TNEalertClass.warning("Name must not contain special characters.", "Invalid data");
                event.consume();
            }
        }
    }

    
    
    
    private static void protectEdit(Node control) {
        if (TrainNoiseExpert.preventEdit) {
            control.setDisable(true);            
        }
    }
    
    
 private void _lambda$initialise3D$1(ObservableValue ov, Number oldtab, Number newtab) {
        refresh3Dlabels();
    }

    private void _lambda$initialise3D$0(ObservableValue ov, Number oldtab, Number newtab) {
        refresh3Dlabels();
    }

    /**
     * Class used for representing underlying data
     */
    public static class libraryEntry {
        private final SimpleStringProperty libName;
        private final SimpleStringProperty libType;
        private final SimpleStringProperty libTable;
        private final SimpleIntegerProperty libId;
        private final SimpleIntegerProperty libCount;
        private final SimpleStringProperty libStatus;
        public final String dbPath;

        public libraryEntry(String libName, String libTable, int libId, String dbPath_) {
            this.libName = new SimpleStringProperty(libName);
            this.libType = null;
            this.libTable = new SimpleStringProperty(libTable);
            this.libId = new SimpleIntegerProperty(libId);
            this.libCount = null;
            this.libStatus = null;
            this.dbPath = dbPath_;
        }

        private libraryEntry(String lName, String lType, String lTable, int lId, int lCount, String lStatus, String dbPath_) {
            this.libName = new SimpleStringProperty(lName);
            this.libType = new SimpleStringProperty(lType);
            this.libTable = new SimpleStringProperty(lTable);
            this.libId = new SimpleIntegerProperty(lId);
            this.libCount = new SimpleIntegerProperty(lCount);
            this.libStatus = new SimpleStringProperty(lStatus);
            this.dbPath = dbPath_;
        }

        public String getLibName() {
            return libName.get();
        }

        public void setLibName(String fName) {
            libName.set(fName);
        }

        public String getLibType() {
            return libType.get();
        }

        public void setLibType(String fName) {
            libType.set(fName);
        }

        public String getLibTable() {
            return libTable.get();
        }

        public void setLibTable(String fName) {
            libTable.set(fName);
        }

        public int getLibCount() {
            return libCount.get();
        }

        public void setLibCount(int fName) {
            libCount.set(fName);
        }

        public int getLibId() {
            return libId.get();
        }

        public void setLibId(int fName) {
            libId.set(fName);
        }

        public String getLibStatus() {
            return libStatus.get();
        }

        public void setLibStatus(String fName) {
            libStatus.set(fName);
        }
    }

    public static class TNE_DataCellItem {
        SimpleStringProperty name = new SimpleStringProperty();
        SimpleStringProperty cellStyle;
        Node graphicObj2D;
        Node graphicObj3D;
        Node graphicObj3Dlabel;
        TNE_modelView modelView;
        SimpleBooleanProperty enabled;
        Integer dbID;   // ID number for element in its database table
        String dataType;

        public TNE_DataCellItem(String cellName, String dType) {
            this(cellName, dType, null, true);
        }

        public TNE_DataCellItem(String cellName, String dType, TNE_modelView modelView_, boolean enabled_) {
            this.cellStyle = new SimpleStringProperty();
            this.name.set(cellName);
            this.graphicObj2D = null;
            this.modelView = modelView_;
            this.dataType = dType;
            this.enabled = new SimpleBooleanProperty(true);
            this.enabled.set(enabled_);
            if (!enabled_) {
                this.cellStyle.set("-fx-text-fill: grey");
            }

            this.enabled.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                    Boolean newValue) {
                    if (!newValue) {
                        cellStyle.set("-fx-text-fill: grey");
                    } else {
                        cellStyle.set("");
                    }
                    TNEprint(dType + " " + newValue);
                    switch (dType) {
                        case "Wheelset":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "WHEELSET");
                            break;
                        case "Point source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "POINT");
                            break;
                        case "Line source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "LINE");
                            break;
                        case "Area source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "AREA");
                            break;
                        case "Box source":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "BOX");
                            break;
                        case "Barrier":
                            TNE_ModelViewObject.updateAllGraphicInstances("INSTANCE", newValue.toString(), "ENABLED", dbID, "BARRIER");
                            break;
                    }

                }
            });
        }

        public void setGO2D(Node g2D) {
            graphicObj2D = g2D;
        }

        public void setGO3D(Node g3D) {
            graphicObj3D = g3D;
        }

        public void setGO3Dlabel(Node g3Dlabel) {
            graphicObj3Dlabel = g3Dlabel;
        }

        @Override
        public String toString() {
            return this.name.get();
        }
    }

    /**
     * Class used for representing properties table in modelTreeView widget
     */
    public static class TNE_property {
        private SimpleStringProperty dbTable = new SimpleStringProperty(null);
        private SimpleStringProperty dbCol = new SimpleStringProperty(null);
        private SimpleIntegerProperty dbID = new SimpleIntegerProperty();
        private SimpleStringProperty label = new SimpleStringProperty(null);
        private SimpleStringProperty value = new SimpleStringProperty(null);
        private SimpleStringProperty units = new SimpleStringProperty(null);
        private Double conversionFactor = null;// If null, assume no conversion between units of value and units. Otherwise, factor to go from units of value to units displayed.
        private SimpleStringProperty controlType = new SimpleStringProperty(null);
        private SimpleStringProperty controlID = new SimpleStringProperty(null);
        private ObservableList<libItemChoice> choices = null;
        private String[] inputFileDetails = new String[]{null, null, null, null}; // pathName, dbTable, typeString, descriptionString
        private TNE_valRange valueRange = null;
        private TNE_callback_imp changeCallback = new TNE_callback_imp() {
            @Override
            public void call(String value, String column, int dbID) {
                TNEprint("This is the default TNE_property call", "magenta");
            }
        };
        private SimpleStringProperty formatStr = new SimpleStringProperty(null);
        private Boolean enableControl = true;
        private TNE_propInfo propInfo = null;

        public TNE_property(String label_, String value_, String units_, String controlType_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.controlID.setValue(controlID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String[] inputFileDetails_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.inputFileDetails = inputFileDetails_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String formatStr_, Boolean enableControl_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.formatStr.setValue(formatStr_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String[] inputFileDetails_, Boolean enableControl_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.inputFileDetails = inputFileDetails_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String[] inputFileDetails_, Boolean enableControl_, String controlID_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.inputFileDetails = inputFileDetails_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String formatStr_, TNE_valRange valueRange_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.formatStr.setValue(formatStr_);
            this.valueRange = valueRange_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, String formatStr_, TNE_valRange valueRange_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, Double conversionFactor_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.formatStr.setValue(formatStr_);
            this.valueRange = valueRange_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.conversionFactor = conversionFactor_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, ObservableList choices_, Boolean enableControl_, String controlID_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.choices = choices_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
        }

        public TNE_property(String label_, String value_, String units_, String controlType_, String dbTable_, String dbCol_, int dbID_, ObservableList choices_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.units.setValue(units_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.choices = choices_;
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.propInfo = propInfo_;
        }

        public TNE_property(String label_, String value_, String controlType_, String dbTable_, String dbCol_, int dbID_, Boolean enableControl_, String controlID_, TNE_callback_imp changeCallback_, TNE_propInfo propInfo_) {
            this.label.setValue(label_);
            this.value.setValue(value_);
            this.controlType.setValue(controlType_);
            this.dbTable.setValue(dbTable_);
            this.dbCol.setValue(dbCol_);
            this.dbID.setValue(dbID_);
            this.enableControl = enableControl_;
            this.controlID.setValue(controlID_);
            this.changeCallback = changeCallback_;
            this.propInfo = propInfo_;
        }

        public SimpleStringProperty nameProperty() {
            return dbCol;
        }

        public SimpleStringProperty labelProperty() {
            return label;
        }

        public SimpleStringProperty valueProperty() {
            return value;
        }

        public SimpleStringProperty unitsProperty() {
            return units;
        }

        public SimpleStringProperty controlTypeProperty() {
            return controlType;
        }

        public SimpleStringProperty dbTableProperty() {
            return dbTable;
        }

        public SimpleIntegerProperty dbIDProperty() {
            return dbID;
        }

        public SimpleStringProperty formatStrProperty() {
            return formatStr;
        }

        public void setPropValue(String newValue) {
            this.value.setValue(newValue);
        }
    }

    /**
     * Class defining any callback function to run during value change
     */
    public interface TNE_callback {
        void call(String value, String column, int dbID);

        void run(String value);
    }

    //******************************************** PROPERTY INFO OBJECT
    public static class TNE_propInfo {

        //property column tooltip information.
        // infoTxt is required; docsLink is optional and points to the property's docs page.
        private final String infoTxt;
        private final String docsLink;

        TNE_propInfo(String infoTxt_) {
            this.infoTxt = infoTxt_;
            this.docsLink = null;
        }

        TNE_propInfo(String infoTxt_, String docsLink_) {
            this.infoTxt = infoTxt_;
            this.docsLink = docsLink_;
        }

        public String get() {
            return infoTxt;
        }

        public void gotoDocs() {
            if (docsLink != null) {
                TrainNoiseExpert.TNEcontroller.openDocs("docs/" + docsLink);
            }
        }
    }


    public class TNE_propertyCell extends TableCell<TNE_property, TNE_property> {    // <Type of cell, type in cell>
        String cellType;

        public TNE_propertyCell(String cellType_) {
            cellType = cellType_;
        }

        
        
        @Override
        public void updateItem(TNE_property item, boolean empty){
            super.updateItem(item, empty);
            // a reused cell keeps what it showed for its previous row
            setText(null);
            setGraphic(null);
            setStyle("");
            setDisable(false);
            setMouseTransparent(false);
            getStyleClass().removeAll("propTableTitle", "propTableSubtitle");

            if (item != null) {


                switch(item.controlType.getValue()) {

                    case "Title" : 
                        getStyleClass().add("propTableTitle");
                        setDisable(true);
                        
                        if (cellType.equals("Label")) {
                            setText(item.label.getValue());
                        }
                        break;

                    case "Subtitle":
                        getStyleClass().add("propTableSubtitle");
                        setDisable(true);
                        
                        if (cellType.equals("Label")) {                                        
                            String newLabelString = item.label.getValue().replace("<lib>", "");
                            Boolean isLib = !item.label.getValue().equals(newLabelString);

                            if (currentPropTable.equals("modeltree") && isLib) {
                                HBox myH;
                                Pane myP;
                                Label myL;
                                
                                myH = new HBox();
                                myP = new Pane();
                                myL = new Label(newLabelString);
                                    

                                myP.setPrefWidth(8);
                                myP.setStyle("-fx-background-color:lightblue");
                                myH.setStyle("-fx-alignment: CENTER_LEFT;");
                                 
                                myH.getChildren().addAll(myP, myL);

                                HBox.setHgrow(myP, Priority.NEVER);
                                
                                myH.setSpacing(2);
                                
                                setGraphic(myH);
                                setStyle("-fx-padding:0;");
                                
                            } else {
                                setText(newLabelString);

                            }
                            

                            setMouseTransparent(true);

                            
                        }
                        
                        
                        break;

                    case "Title_libItem": 
                        
                        setStyle("-fx-background-color: lightblue;" +
                                "-fx-font-weight:bold;" +
                                "-fx-table-cell-border-color: transparent;");
                        
                        setDisable(true);
                        
                        
                        switch (cellType) {
                            case "Label":
                                setText(item.label.getValue());
                                setStyle("-fx-background-color: lightblue;" +
                                        "-fx-font-weight:bold;" +
                                        "-fx-table-cell-border-color: transparent;" +
                                        "-fx-text-fill:black; " +
                                        "-fx-alignment: CENTER_LEFT;");
                                
                                break;
                                
                            case "Value":
                                final ComboBox<libItemChoice> myChoiceBox = new ComboBox<>(item.choices);
                                
                                // find initial selection
                                libItemChoice initialChoice = null;

                                for (libItemChoice x : item.choices) {
                                    if (x.dbID == Integer.valueOf(item.value.getValue())) {
                                        initialChoice = x;
                                        break;
                                    }
                                }
                                    
                                myChoiceBox.setValue(initialChoice);
                                myChoiceBox.setPrefWidth(200);
                                setGraphic(myChoiceBox);
                                myChoiceBox.setEditable(false);
                                setStyle("-fx-background-color: lightblue;" +
                                    "-fx-font-weight:bold;" +
                                    "-fx-table-cell-border-color: transparent;" +
                                    "-fx-padding:0 1 1 1");
                                 
                                setDisable(false);
                                
                                protectEdit(myChoiceBox);
                                
                                initialiseLibItemCombobox(myChoiceBox, item.dbTable.getValue(), item.dbCol.getValue(), item.dbID.getValue(), item.changeCallback);

                                    break;
                        
                    }

                    break;

                    
                    
                    
                    default: // The control type is a standard field
                        switch (cellType) {
                        // Search for the value field containing a control
                            case "Value":
                                switch(item.controlType.getValue()) {

                                    case "Checkbox":
                                        // Add checkbox
                                        CheckBox myCheckBox = new CheckBox();

                                        myCheckBox.setSelected((item.value.getValue().toUpperCase().equals("TRUE")));
                                        
                                        setGraphic(myCheckBox);
                                        
                                        // put checkbox in disabled state if cell is disabled
                                        myCheckBox.setDisable(!item.enableControl);

                                        protectEdit(myCheckBox);

                                        setMouseTransparent(!item.enableControl);
                                        


                                        // initialise the property box
                                        if (item.dbTable.getValue() != null) {
                                            initialiseCheckbox(myCheckBox, item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue() , item.changeCallback);
                                        }
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myCheckBox.setId(item.controlID.getValue());
                                        }

                                        break;

                                    case "Text":
                                        TextField myTextField = new TextField();
                                        myTextField.setText(item.value.getValue());

                                        setGraphic(myTextField);
                                        
                                        setStyle("-fx-padding:0");

                                        // put text field in disabled state if cell is disabled
                                        myTextField.setDisable(!item.enableControl);

                                        protectEdit(myTextField);

                                        setMouseTransparent(!item.enableControl);
                                        

                                        // initialise the property box
                                        if (item.dbTable.getValue() != null) {
                                            initialiseTextfield(myTextField, false, "Text", item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue() , item.changeCallback, null, null);
                                        }
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myTextField.setId(item.controlID.getValue());
                                        }

                                        break;
                                        
                                    case "TextArea":
                                        TextArea myTextArea = new TextArea();
                                        myTextArea.setText(item.value.getValue());
                                        myTextArea.setPrefHeight(50);
                                        myTextArea.setWrapText(true);

                                        setGraphic(myTextArea);
                                        
                                        setStyle("-fx-padding:0");

                                        // put text area in disabled state if cell is disabled
                                        myTextArea.setDisable(!item.enableControl);
                                        
                                        protectEdit(myTextArea);

                                        setMouseTransparent(!item.enableControl);
                                        

                                        // initialise the property box
                                        if (item.dbTable.getValue() != null) {
                                            initialiseTextfield(myTextArea, true, "Text", item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue());
                                        }
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myTextArea.setId(item.controlID.getValue());
                                        }
                                        
                                        break;                                        
                                        
                                        

                                        

                                    case "Decimal":
                                        TextField myDecimalField = new TextField();
                                        myDecimalField.setText(item.value.getValue());

                                        setGraphic(myDecimalField);
                                        
                                        setStyle("-fx-padding:0");


                                        // put text field in disabled state if cell is disabled
                                        myDecimalField.setDisable(!item.enableControl);
                                        
                                        protectEdit(myDecimalField);

                                        setMouseTransparent(!item.enableControl);
                                        
                                        // initialise the property box
                                        if (item.dbTable.getValue() != null) {
                                            initialiseTextfield(myDecimalField, false, "Decimal", item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue() , item.changeCallback, item.formatStr.getValue(), item.valueRange, item.conversionFactor);
                                        }
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myDecimalField.setId(item.controlID.getValue());
                                        }

                                        break;

                                    case "Integer":
                                        TextField myIntegerField = new TextField();
                                        myIntegerField.setText(item.value.getValue());

                                        setGraphic(myIntegerField);
                                        
                                        setStyle("-fx-padding:0");

                                        // put text field in disabled state if cell is disabled
                                        myIntegerField.setDisable(!item.enableControl);
                                        
                                        protectEdit(myIntegerField);

                                        setMouseTransparent(!item.enableControl);
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myIntegerField.setId(item.controlID.getValue());
                                        }

                                        break;


                                    
                                    case "Combobox":
                                        ComboBox myComboBox = new ComboBox();
                                        
                                        myComboBox.setValue(item.value.getValue());
                                        
                                        myComboBox.setPrefWidth(Double.MAX_VALUE);
                                        
                                        setGraphic(myComboBox);
                                        
                                        myComboBox.setEditable(true);
                                        
                                        setStyle("-fx-padding:0 1 1 1");

                                        // put combobox in disabled state if cell is disabled
                                        myComboBox.setDisable(!item.enableControl);
                                        
                                        protectEdit(myComboBox);

                                        setMouseTransparent(!item.enableControl);
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myComboBox.setId(item.controlID.getValue());
                                        }
                                        
                                    
                                        break;

                                    case "Choicebox":
                                        final ComboBox myChoiceBox = new ComboBox(item.choices);
                                        
                                        myChoiceBox.setValue(item.value.getValue());
                                        
                                        myChoiceBox.setPrefWidth(Double.MAX_VALUE);
                                        
                                        setGraphic(myChoiceBox);
                                        
                                        setStyle("-fx-padding:0 1 1 1");

                                        // put combobox in disabled state if cell is disabled
                                        myChoiceBox.setDisable(!item.enableControl);
                                        
                                        protectEdit(myChoiceBox);

                                        setMouseTransparent(!item.enableControl);
                                        
                                        
                                        
                                        
                                        // initialise the property box
                                        if (item.dbTable.getValue() != null) {
                                            initialiseCombobox(myChoiceBox, item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue() , item.changeCallback);
                                        }

                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myChoiceBox.setId(item.controlID.getValue());
                                        }
                                    
                                        break;
                                        
                                    case "Choicebox_libItem":
                                        final ComboBox<libItemChoice> myLibChoiceBox = new ComboBox(item.choices);
                                        
                                        // find initial selection
                                        libItemChoice initialChoice = null;
                                        
                                        for (libItemChoice x : item.choices) {
                                            if (x.dbID == Integer.valueOf(item.value.getValue())) {
                                                initialChoice = x;
                                                break;
                                            }
                                        }
                                            
                                        myLibChoiceBox.setValue(initialChoice);
                                        myLibChoiceBox.setPrefWidth(200);
                                        setGraphic(myLibChoiceBox);
                                        myLibChoiceBox.setEditable(false);
                                        setStyle("-fx-padding:0 1 1 1");

                                        // put combobox in disabled state if cell is disabled
                                        myLibChoiceBox.setDisable(!item.enableControl);
                                        
                                        protectEdit(myLibChoiceBox);

                                        setMouseTransparent(!item.enableControl);
                                        
                                        // initialise the property box
                                        initialiseLibItemCombobox(myLibChoiceBox, item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue() , item.changeCallback);
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myLibChoiceBox.setId(item.controlID.getValue());
                                        }

                                        break;
                                        
                                    case "File":
                                        // Add Textfield
                                        final TextField myFileFieldT = new TextField();
                                        myFileFieldT.setStyle("-fx-margin:0 0 0 0");
                                        myFileFieldT.setText(item.value.getValue());
                                        
                                        // Add Plot button
                                        final Button myFileFieldP = new Button("", new menuIcon("\uf201"));

                                        
                                        // Add Browse button
                                        final Button myFileFieldB = new Button("", new menuIcon("\uf07c"));

                                        myFileFieldB.setPrefWidth(38);
                                        myFileFieldB.setMaxWidth(38);
                                        myFileFieldB.setMinWidth(38);
                                        
                                        myFileFieldP.setPrefWidth(38);
                                        myFileFieldP.setMaxWidth(38);
                                        myFileFieldP.setMinWidth(38);


                                        // Add HBox
                                        final HBox myFileFieldH = new HBox();
                                       
                                        myFileFieldH.getChildren().addAll(myFileFieldT, myFileFieldB, myFileFieldP);
                                        
                                        myFileFieldH.setPrefWidth(Double.MAX_VALUE);
                                        
                                        
                                        HBox.setHgrow(myFileFieldT, Priority.ALWAYS);
                                        HBox.setHgrow(myFileFieldB, Priority.NEVER);
                                        HBox.setHgrow(myFileFieldP, Priority.NEVER);
                                        myFileFieldH.setSpacing(0);

                                        
                                        setStyle("-fx-padding:0 1 0 0");

                                        // Check existence of input file (if there is one)
                                        if (item.value.getValue() != null) {
                                            File fieldFile = new File((new defFilePath(item.value.getValue())).longPath);
                                            if (!fieldFile.exists()) {

                                                myFileFieldH.getStyleClass().add("TNE_invalidField");
                                                myFileFieldP.setDisable(true);
                                            } else { // It exists but check to see if we can plot it or not
                                                String myExt = getFileExt(fieldFile);
                                                if (!(myExt.equals("to") ||
                                                        myExt.equals("txt") ||
                                                        myExt.equals("tnei") || 
                                                        myExt.equals("wheel_modes"))) {
                                                    myFileFieldP.setDisable(true);
                                                }
                                            }
                                        } else {
                                                myFileFieldH.getStyleClass().add("TNE_invalidField");
                                                myFileFieldP.setDisable(true);
                                        }


                                        // add the node to the cell!
                                        setGraphic(myFileFieldH);



                                        myFileFieldB.setTooltip(new Tooltip("Browse for file...\n" + 
                                                "(Ctrl-click to open project folder)\n" +
                                                "(Shift-click to open template folder"));

                                        myFileFieldB.setOnMouseClicked(new EventHandler<MouseEvent>() {
                                            @Override
                                            public void handle(MouseEvent e) {

                                                // Start in the project folder if there is one, otherwise in the template's parent folder

                                                File startLoc;
                                                
                                                
                                                if (TrainNoiseExpert.TNE_projectPath != null) {
                                                    startLoc = new File(TrainNoiseExpert.TNE_projectPath);
                                                } else {
                                                    startLoc  = new File(TrainNoiseExpert.TNE_templatePath).getParentFile();
                                                }
                                                
                                                
                                                
                                                // Use CTRL-Left Mouse click
                                                if (e.isControlDown()) {
                                                    // Open the project folder
                                                    if (TrainNoiseExpert.TNE_projectPath != null) {
                                                        startLoc = new File(TrainNoiseExpert.TNE_projectPath);
                                                    }
                                                } 
                                                
                                                else if (e.isShiftDown()){
                                                    startLoc  = new File(TrainNoiseExpert.TNE_templatePath).getParentFile();
                                                }
                                                
                                                
                                                
                                                else {
                                                    
                                                    // Try to get the path currently in the field
                                                    String previousPath = (new defFilePath(myFileFieldT.getText())).longPath;
                                                    
                                                            
                                                    if (!isBlankOrNull(previousPath)) {
                                                        File previousFile = new File(previousPath);

                                                        if (previousFile.exists()) {
                                                            // File exists so retrieve the directory and use that as the new start location
                                                            startLoc = previousFile.getParentFile();
                                                        }
                                                    }


                                                }




                                                FileChooser fileChooser = new FileChooser();
                                                fileChooser.setInitialDirectory(startLoc);

                                                fileChooser.setTitle("Select file");

                                                File selectedFile = fileChooser.showOpenDialog(TrainNoiseExpert.mainStage);

                                                if (selectedFile != null) {
                                                    // Update the file box
                                                    String newPath = (new defFilePath(selectedFile.getPath())).shortPath;
                                                    myFileFieldT.setText(newPath);
                                                    TNE_Database.commitFormData(item.dbTable.getValue(), item.dbCol.getValue(), item.dbID.getValue(), "Text", newPath);
                                                    myFileFieldH.getStyleClass().remove("TNE_invalidField");
                                                }

                                                
                                            }
                                        });


                                        myFileFieldP.setTooltip(new Tooltip("Plot input file..."));

                                        myFileFieldP.setOnAction(new EventHandler<ActionEvent>() {
                                            @Override
                                            public void handle(ActionEvent e) {



                                                File plotFile = new File((new defFilePath(myFileFieldT.getText())).longPath);
                                                TNE_Graph.plotInputFile(plotFile, item.inputFileDetails[0], item.inputFileDetails[1], item.inputFileDetails[2], item.inputFileDetails[3]);

                                            }
                                        });

                                        if (item.dbCol.getValue().equals("NARROWFILE")) {
                                            myFileFieldP.setDisable(true);
                                        }
                                        
                                        // put HBox in disabled state if cell is disabled
                                        myFileFieldH.setDisable(!item.enableControl);
                                        
                                        setMouseTransparent(!item.enableControl);
                                        
                                        protectEdit(myFileFieldT);
                                        protectEdit(myFileFieldB);

                                        item.changeCallback = new TNE_callback_imp() {
                                            @Override
                                            public void call(String myValue, String myParameter, int myID) {

                                                HBox File_box = (HBox)TNE_propertyTable.lookup("#" + item.controlID.getValue());
                                                
                                                if ((myValue != null) && (new File((new defFilePath(myValue)).longPath).exists())) {
                                                    File_box.getStyleClass().remove("TNE_invalidField");
                                                } else {
                                                    File_box.getStyleClass().add("TNE_invalidField");
                                                }


                                            }
                                        };

                                        
                                            
                                        // initialise the property box
                                        if (item.dbTable.getValue() != null) {
                                            initialiseTextfield(myFileFieldT, true, "File", item.dbTable.getValue(), item.dbCol.getValue() , item.dbID.getValue() , item.changeCallback, null, null);
                                        }
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myFileFieldH.setId(item.controlID.getValue());
                                        }

                                        break;

                                    case "Image":
                                        // place default image
                                        Image myImage = new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/ballasted_ubm_track.png"), 300, 200, 
                                                true, // preserve ratio
                                                true); // smooth
                                        ImageView myImageView = new ImageView(myImage);

                                        setMouseTransparent(true);



                                        setGraphic(myImageView);

                                        break;
                                        
                                    case "Label":
                                        Label myLabel = new Label();
                                        myLabel.setText(item.value.getValue());
                                        
                                        myLabel.setWrapText(true);
                                        
                                        myLabel.setDisable(!item.enableControl);
                                        
                                        myLabel.setPrefHeight(Control.USE_COMPUTED_SIZE);
                                        myLabel.setMaxHeight(Double.NEGATIVE_INFINITY);
                                        
                                        setGraphic(myLabel);
                                        
                                        setStyle("-fx-padding:0 0 0 5px");

                                        setMouseTransparent(!item.enableControl);
                                        
                                        if (!isBlankOrNull(item.controlID.getValue())) {
                                            myLabel.setId(item.controlID.getValue());
                                        }

                                        break;
                                
                                    case "Spectrum":
                                        // Add label
                                        final Label myFileFieldT2 = new Label();
                                        myFileFieldT2.setStyle("-fx-margin:0 0 0 0");
                                        myFileFieldT2.setMaxWidth(Double.MAX_VALUE);
                                        
                                        // Add Plot button
                                        final Button myFileFieldP2 = new Button("", new menuIcon("\uf201"));
                                        
                                        // Add refresh button
                                        final Button myFileFieldR2 = new Button("", new menuIcon("\uf021"));

                                        
                                        myFileFieldP2.setPrefWidth(38);
                                        myFileFieldP2.setMaxWidth(38);
                                        myFileFieldP2.setMinWidth(38);
                                        
                                        myFileFieldR2.setPrefWidth(38);
                                        myFileFieldR2.setMaxWidth(38);
                                        myFileFieldR2.setMinWidth(38);


                                        // Add HBox
                                        final HBox myFileFieldH2 = new HBox();
                                       
                                        myFileFieldH2.getChildren().addAll(myFileFieldT2, myFileFieldP2);
                                        
                                        myFileFieldH2.setPrefWidth(Double.MAX_VALUE);
                                       
                                        HBox.setHgrow(myFileFieldT2, Priority.ALWAYS);
                                        HBox.setHgrow(myFileFieldP2, Priority.NEVER);
                                        myFileFieldH2.setSpacing(0);

                                        myFileFieldH2.setStyle("-fx-alignment: CENTER_LEFT;");
                                        
                                        setStyle("-fx-padding:0 1 0 0");


                                        // add the node to the cell!
                                        setGraphic(myFileFieldH2);

                                        // put HBox in disabled state if cell is disabled
                                        myFileFieldH2.setDisable(!item.enableControl);

                                        setMouseTransparent(!item.enableControl);


                                        
                                        // Load the input and corrected spectra
                                        TNE_Spectrum psSpec = TNE_Spectrum.getTNEspectrum(item.dbID.getValue(), item.dbTable.getValue());
                                        
                                        if (psSpec != null) {

                                            TNE_Spectrum psSpec_corr;
                                            // Write a string label to the left
                                            if (item.dbCol.getValue().equals("modeltree")) {

                                                psSpec_corr = TNE_Spectrum.getTNEspectrum(item.dbID.getValue(), item.dbTable.getValue(), true, true);

                                                if (psSpec_corr.corrSpeed > 0) {
                                                    myFileFieldT2.setText("Input data: Lw " +
                                                            String.format(Locale.UK, "%1$.1f", psSpec.Awt()) +
                                                            "\nCorrected (@ " +
                                                            String.format(Locale.UK, "%1$.0f", psSpec_corr.corrSpeed) +
                                                            " km/h):  Lw " +
                                                            String.format(Locale.UK, "%1$.1f", psSpec_corr.Awt()));
                                                } else {
                                                    myFileFieldT2.setText("Input data: Lw " +
                                                            String.format(Locale.UK, "%1$.1f", psSpec.Awt()) +
                                                            "\nCorrected:  Lw " +
                                                            String.format(Locale.UK, "%1$.1f", psSpec_corr.Awt()));
                                                }

                                            } else {
                                                psSpec_corr = TNE_Spectrum.getTNEspectrum(item.dbID.getValue(), item.dbTable.getValue(), false, true);
                                                myFileFieldT2.setText("Input data: Lw " +
                                                        String.format(Locale.UK, "%1$.1f", psSpec.Awt()) +
                                                        "\nCorrected:  Lw " +
                                                        String.format(Locale.UK, "%1$.1f", psSpec_corr.Awt()));
                                            }


                                            myFileFieldP2.setOnAction(new EventHandler<ActionEvent>() {
                                                @Override
                                                public void handle(ActionEvent e) {

                                                    
                                                    TNE_Graph.plotSpectrum(psSpec, psSpec_corr);                                                   

                                                }
                                            });



                                            
                                        } else {
                                            myFileFieldT2.setText("[No data]");
                                            myFileFieldP2.setDisable(true);
                                        }
                                        
                                        initialiseGenericButton(myFileFieldR2, item.dbTable.getValue(), item.dbCol.getValue(), item.dbID.getValue(), item.changeCallback);
                                        
                                        break;
                                        
                                    case "InsertionGain":
                                        // need to create an hbox with a label and button
                                        // first need to find out what the insertiongain
                                        // is and display as a string

                                        TNE_Spectrum psSpec2 = TNE_Spectrum.getTNEspectrum(item.dbID.getValue(), item.dbTable.getValue());
                                        TNE_Spectrum psSpec2_corr = TNE_Spectrum.getTNEspectrum(item.dbID.getValue(), item.dbTable.getValue(), false, true);

                                        // Create edit button and label
                                        HBox myH = new HBox();
                                        Button myB = new Button("", new menuIcon("\uf044"));
                                        myB.setPrefWidth(38);
                                        myB.setMaxWidth(38);
                                        myB.setMinWidth(38);

                                        Label myL = new Label();
                                        
                                        if (psSpec2 != null) {
                                            myL.setText("Overall IG: " + String.format(Locale.UK, "%1$.1f", psSpec2_corr.Awt() - psSpec2.Awt()));
                                        } else if (item.dbTable.getValue().equals("BOXSOURCEDATA")){
                                            myL.setText("");
                                        } else {
                                             myL.setText("[No data]");
                                        }

                                        myB.setOnAction(new EventHandler<ActionEvent>() {
                                            @Override
                                            public void handle(ActionEvent e) {

                                                TNE_PropertyTable.showIGdialog(item.dbTable.getValue(), item.dbID.getValue(), item.changeCallback);
                                            }
                                        });

                                        myL.setMaxWidth(Double.MAX_VALUE);

                                        myH.setStyle("-fx-alignment: CENTER_LEFT;");
                                        myH.setPrefWidth(Double.MAX_VALUE);
                                        myH.getChildren().addAll(myL, myB);
                                        
                                        HBox.setHgrow(myL, Priority.ALWAYS);
                                        HBox.setHgrow(myB, Priority.NEVER);
                                        
                                        setGraphic(myH);

                                        setStyle("-fx-padding:0;");
                                        
                                        myH.setSpacing(0);
                                        
                                        setMouseTransparent(false);
                                        
                                        protectEdit(myB);




                                        break;
                                        
                                    case "SpeedRange":
                                        // need to create an hbox with a label and button
                                        // showing the train speeds of the situation

                                        // Create edit button and label
                                        HBox myHs = new HBox();
                                        Button myBs = new Button("", new menuIcon("\uf044"));
                                        myBs.setPrefWidth(38);
                                        myBs.setMaxWidth(38);
                                        myBs.setMinWidth(38);

                                        Label myLs = new Label();
                                        
                                        String SR_string = getdbValue_string("SITUATIONS", "ID", item.dbID.getValue().toString(), "TRAINSPEEDS");
                                        SR_string = SR_string.replace(",", ", ");
                                        SR_string = SR_string.replace(".0", "");
                                        
                                        myLs.setText(SR_string);
                                        

                                        myBs.setOnAction(new EventHandler<ActionEvent>() {
                                            @Override
                                            public void handle(ActionEvent e) {

                                                TNE_PropertyTable.showTrainSpeedsDialog(item.dbID.getValue(), item.changeCallback);
                                            }
                                        });

                                        myLs.setMaxWidth(Double.MAX_VALUE);

                                        myHs.setStyle("-fx-alignment: CENTER_LEFT;");
                                        myHs.setPrefWidth(Double.MAX_VALUE);
                                        myHs.getChildren().addAll(myLs, myBs);
                                        
                                        HBox.setHgrow(myLs, Priority.ALWAYS);
                                        HBox.setHgrow(myBs, Priority.NEVER);
                                        
                                        setGraphic(myHs);

                                        setStyle("-fx-padding:0;");
                                        
                                        myHs.setSpacing(0);
                                        
                                        setMouseTransparent(false);
                                        
                                        protectEdit(myBs);




                                        break;
                                        
                                        

                                }

                                break;                                

                        // Now check to see if the field is a label...
                            case "Label":
                                String newLabelString = item.label.getValue().replace("<lib>", "");
                                Boolean isLib = !item.label.getValue().equals(newLabelString);

                                if (currentPropTable.equals("modeltree") && isLib) {
                                    HBox myH;
                                    Pane myP;
                                    Label myL;

                                    myH = new HBox();
                                    myP = new Pane();
                                    myL = new Label(newLabelString);


                                    myP.setPrefWidth(8);
                                    myP.setStyle("-fx-background-color:lightblue");
                                    myH.setStyle("-fx-alignment: CENTER_LEFT;");

                                    myH.getChildren().addAll(myP, myL);

                                    HBox.setHgrow(myP, Priority.NEVER);

                                    myH.setSpacing(2);

                                    setGraphic(myH);
                                    setStyle("-fx-padding:0;");

                                } else {
                                    setText(item.label.getValue().replace("<lib>", ""));

                                }

                                setMouseTransparent(false);
                                
                                break;

                            case "Units":
                                HBox myHu;
                                Label myLu;

                                myHu = new HBox();
                                myLu = new Label(item.units.getValue());
                                myLu.setStyle("-fx-text-fill:grey");

                                myHu.setStyle("-fx-alignment: CENTER_LEFT;");

                                myHu.getChildren().addAll(myLu);

                                setGraphic(myHu);
                                setStyle("-fx-padding:0;");

                                setMouseTransparent(true);

                                break;


                            default:
                                setDisable(true);
                                break;
                        }
                        break;
                }

                

                // So far so good. Now set the tooltip for the property - first creating the content

                if (item.propInfo != null) {
                    // only bother with the wrapped tooltip if it's going to be pretty big
                    String tipText = item.propInfo.get();
                    
                    final Tooltip myTooltip = new Tooltip(tipText);
                    
                    if (tipText.length() > 40) {
                        myTooltip.setPrefWidth(300);
                        myTooltip.setWrapText(true);
                    }
                    
                    setTooltip(myTooltip);
                    
                    
                    // and set a context menu to open up the docs
                    if (!(item.propInfo.docsLink == null)) {
                        ContextMenu propContextMenu = new ContextMenu();

                        MenuItem helpItem = new MenuItem("More info...");

                        helpItem.setOnAction((ActionEvent t) -> gotoDocsFromItem(item, t));

                        propContextMenu.getItems().add(helpItem);

                        setContextMenu(propContextMenu);
                    }
                    
                }

            }
        }
                
        private static void gotoDocsFromItem(TNE_property item, ActionEvent event){
            //open the docs page linked to the clicked property.
            item.propInfo.gotoDocs();
        }
    }

    public static class TNEalertClass {
        public static Optional<ButtonType> alert(String myString, String myHeading, String myTitle, Alert.AlertType alertType, Stage alertOwner, ButtonType[] myButtonTypes) {
            Alert myAlert;
            if (myButtonTypes != null) {
                myAlert = new Alert(alertType, myString, myButtonTypes);
            } else {
                myAlert = new Alert(alertType);
                myAlert.setContentText(myString);
            }
            myAlert.setTitle(myTitle);
            myAlert.setHeaderText(myHeading);
            Stage alertStage = (Stage) myAlert.getDialogPane().getScene().getWindow();
            alertStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

            myAlert.initOwner(alertOwner != null && alertOwner.isShowing() ? alertOwner : null);   // Only use the owner while it is showing

            switch (alertType.name()) {
                case "ERROR":
                case "WARNING":
                    playSystemSound("win.sound.exclamation");
                    break;

                default:
                    playSystemSound("win.sound.default");
                    break;
            }
            return myAlert.showAndWait();
        }

        public static Optional<ButtonType> alert(String myString, String myHeading, String myTitle, ButtonType[] myButtonTypes) {    // Assume no parent specified
            return alert(myString, myHeading, myTitle, Alert.AlertType.NONE, TrainNoiseExpert.mainStage, myButtonTypes);
        }

        public static void dialog(String myString, String myHeading) {    // Assume no parent specified
            dialog(myString, myHeading, TrainNoiseExpert.mainStage);
        }

        public static void dialog(String myString, String myHeading, Stage alertOwner) {
            alert(myString, myHeading, "Train Noise Expert - Information", Alert.AlertType.INFORMATION, TrainNoiseExpert.mainStage, null);
        }

        public static ButtonType confirm(String myString, String myHeading) {
            return confirm(myString, myHeading, TrainNoiseExpert.mainStage, Alert.AlertType.NONE);
        }

        public static ButtonType confirm(String myString, String myHeading, Stage alertOwner, Alert.AlertType at) {
            String myTitle;
            ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.YES, ButtonType.NO};
            if (at.equals(Alert.AlertType.WARNING)) {
                myTitle = "Train Noise Expert - Warning";
            } else {
                myTitle = "Train Noise Expert - Confirmation";
            }
            Optional<ButtonType> result = alert(myString, myHeading, myTitle, at, TrainNoiseExpert.mainStage, myButtonTypes);
            ButtonType myReturn;
            if (result.isPresent()) {
                myReturn = result.get();
            } else {
                myReturn = ButtonType.NO;
            }
            return myReturn;
        }


        public static void warning(String myString, String myHeading) {    // Assume no parent specified
            warning(myString, myHeading, TrainNoiseExpert.mainStage);
        }

        public static void warning(String myString, String myHeading, Stage alertOwner) {
            alert(myString, myHeading, "Train Noise Expert - Warning", Alert.AlertType.WARNING, TrainNoiseExpert.mainStage, null);
        }

        public static void error(String myString, String myHeading) {    // Assume no parent specified
            error(myString, myHeading, TrainNoiseExpert.mainStage);
        }

        public static void error(String myString, String myHeading, Stage alertOwner) {
            alert(myString, myHeading, "Train Noise Expert - Error", Alert.AlertType.ERROR, TrainNoiseExpert.mainStage, null);
        }

        public static void error(TrainNoiseExpert.TNEerr myErr) {    // Assume no parent specified
            if (myErr == null) {
                error("An error occurred.", "Error");
            } else {
                error(myErr.errMsg, myErr.errHead);
            }
        }

        public static void error() {    // Assume no parent specified
            error(TrainNoiseExpert.TNEerr_current);
        }
    }

    private final static class TNE_controlHandler {
        public boolean allowNull = true;    // If false, blank values fail verification
        public String dataType = null;    // One of listed Data types
        public TNE_valRange valueRange = null;    // Valid range for numeric types
        public String dbTable = null;    // Database table to update
        public String dbColumn = null;    // Database column to update

        public String oldValue = null;    // Contents to display when control not in edit mode, i.e. old value.
        public String newValue = null;    // Contents in edit mode, i.e. new value.

        public String invalidText = "";

        public boolean ignore = false;        // Flag to indicate that entries should be ignored as invalid.

        public TNE_controlHandler(boolean allowNull_, String dataType_, String dbTable_, String dbColumn_, TNE_valRange valueRange_) {
            allowNull = allowNull_;
            dbColumn = dbColumn_;
            dbTable = dbTable_;
            dataType = dataType_;
            valueRange = valueRange_;
        }

        public TNE_controlHandler() {
        }


        public void commitChange() {
            oldValue = newValue;
        }

        public void revertChange() {
            newValue = oldValue;
        }

        public boolean verify() {
            if (!allowNull && isBlankOrNull(newValue)) {
                invalidText = "Data is invalid (null values not allowed).";
                return false;
            }
            if (dataType.equals("Decimal") && !isBlankOrNull(newValue) && !isNumeric(newValue)) {
                invalidText = "Data is invalid (non-numeric values not allowed).";
                return false;
            }

            if (dataType.equals("Text") && (dbColumn == null || !dbColumn.equals("DESCRIPTION")) && containsSpecialCharacters(newValue)) {
                invalidText = "Data is invalid (special characters not allowed).";
                return false;
            }

            if (dataType.equals("File")) {
            }

            // Blank values were already accepted or rejected above, so only range-check actual numbers
            if (valueRange != null && !isBlankOrNull(newValue)) {
                Double newNum = Double.valueOf(newValue);
                if (newNum > valueRange.maxVal || newNum < valueRange.minVal) {
                    invalidText = "Data is invalid (permitted range is " + valueRange.minVal.toString() + " to " + valueRange.maxVal.toString() + " " + valueRange.units + ")";
                    return false;
                }
            }

            return true;
        }
    }

    public class TNE_propertyColumn extends TableColumn<TNE_property, TNE_property> {


        public TNE_propertyColumn(String colName, final String colType){
            super();
            setId(colName);
            setText(colName);
            setSortable(false);

            //Define how to fill data for each cell.
            setCellValueFactory(new Callback<CellDataFeatures<TNE_property, TNE_property>, ObservableValue<TNE_property>>() {
                @Override
                public ObservableValue<TNE_property> call(TableColumn.CellDataFeatures<TNE_property, TNE_property> features) {
                    return new ReadOnlyObjectWrapper(features.getValue());
                }
            });

            //Define the cell factory, which will use the TNE_propertyCell class
            setCellFactory(new Callback<TableColumn<TNE_property, TNE_property>, TableCell<TNE_property, TNE_property>>() {
                @Override
                public TableCell<TNE_property, TNE_property> call(TableColumn<TNE_property, TNE_property> propValueCol) {
                    return new TNE_propertyCell(colType);
                }
            });

        }

        
        public void addCopyClickHandler(Node myNode){ // Copy image of parameters when right clicked
            // Create copy image menuItems

            MenuItem copyParamsImage = new MenuItem("Copy parameter view");
            copyParamsImage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_copy_event(myNode, true));

            MenuItem saveParamsImage = new MenuItem("Save parameter view...");
            saveParamsImage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_save_event(myNode, true));

            ContextMenu colContext = new ContextMenu();    
            colContext.getItems().addAll(copyParamsImage, saveParamsImage);

            setContextMenu(colContext);
        }

    }
    

    
    //***************************************** RECENT FILE FUNCTIONS ********************************************    
    
    private class recentFiles{
        public void add(String recentFile){

            String[] prevFiles = {TrainNoiseExpert.TNEprefs.get("RecentFile1",null), TrainNoiseExpert.TNEprefs.get("RecentFile2",null), TrainNoiseExpert.TNEprefs.get("RecentFile3",null)};

            if (!recentFile.equals(prevFiles[0])){

                if (recentFile.equals(prevFiles[1])){
                    TrainNoiseExpert.TNEprefs.put("RecentFile2", prevFiles[0]);
                    TrainNoiseExpert.TNEprefs.put("RecentFile1", recentFile);
                } else if (recentFile.equals(prevFiles[2])){
                    TrainNoiseExpert.TNEprefs.put("RecentFile3", prevFiles[1]);
                    TrainNoiseExpert.TNEprefs.put("RecentFile2", prevFiles[0]);
                    TrainNoiseExpert.TNEprefs.put("RecentFile1", recentFile);
                } else {
                    TrainNoiseExpert.TNEprefs.put("RecentFile1", recentFile);
                    if (!isBlankOrNull(prevFiles[0])) TrainNoiseExpert.TNEprefs.put("RecentFile2", prevFiles[0]);
                    if (!isBlankOrNull(prevFiles[1])) TrainNoiseExpert.TNEprefs.put("RecentFile3", prevFiles[1]);
                }
            }
            refreshMenu();

        }
        public void refreshMenu(){
            //Refresh the recent files menu in the File menu:
            String[] RecentFiles = {TrainNoiseExpert.TNEprefs.get("RecentFile1",null), TrainNoiseExpert.TNEprefs.get("RecentFile2",null), TrainNoiseExpert.TNEprefs.get("RecentFile3",null)};
            recentProjects_MenuItem.getItems().clear(); //empty existing recent file items.
            for (int i = 0; i < 3; i++){
                if (isBlankOrNull(RecentFiles[i])) break;
                File recentFile = new File(RecentFiles[i]);
                MenuItem RecentFile_menuitem = new MenuItem(recentFile.getName());
                recentProjects_MenuItem.getItems().add(RecentFile_menuitem);
                RecentFile_menuitem.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        openProject(recentFile, true);
                    }   
                });
            }
        }
    }
    
    
    //***************************************** CHECK IF DEFAULT FILES ACTUALLY EXIST *******************************
    public static class defFilePath{
        
        String longPath;
        String shortPath;
        Boolean fileExists;
        private File defFile = null;
        
        defFilePath(String myString){
            
            File defFolder = new File(TrainNoiseExpert.TNE_templatePath).getParentFile();
            File projFolder;
            if (TrainNoiseExpert.TNE_projectPath == null){
                projFolder = defFolder; // for default file paths before a project has been selected.
            } else {
                projFolder = new File(TrainNoiseExpert.TNE_projectPath);
            }  
                             
            if (myString == null || myString.equals("")){
                longPath = "[No file was specified]";
                shortPath = null;
                fileExists = false;
            } else {

                //if matches beginning of def folder path, change to >> or if matches beginning of proj folder path, change to <<.     
                if (myString.contains(">>")){ //contains short path prefix
                    shortPath = myString;
                    myString = myString.replace("\\", File.separator);
                    myString = myString.replace("/", File.separator);
                    longPath = myString.replace(">>", defFolder.getPath()+File.separator);
                } else if (myString.contains("<<")){ //contains short path prefix
                    shortPath = myString;
                    myString = myString.replace("\\", File.separator);
                    myString = myString.replace("/", File.separator);
                    longPath = myString.replace("<<", projFolder.getPath()+File.separator);
                } else {
                    longPath = myString;
                    shortPath = myString.replace(defFolder.getPath()+File.separator, ">>");
                    shortPath = shortPath.replace(projFolder.getPath()+File.separator, "<<");
                }

                //check if file exists:
                fileExists = new File(longPath).exists();

                //store as file for later use.
                if (fileExists)
                defFile = new File(longPath);

            }

           
        }
        

        public String getandcheckLongpath() throws TrainNoiseExpert.TNEexception{
            
            if (!fileExists){
                TNEprint("File not found: " + longPath, "red");
                throw new TrainNoiseExpert.TNEexception("MISSINGFILE " + longPath);
            } else if (longPath.length() > 255) {
                throw new TrainNoiseExpert.TNEexception("INPUTPATHLENGTH " + longPath);
            } else {
                return longPath;
            }
        }
        
        public void checkFileExists() throws TrainNoiseExpert.TNEexception{
            
            if (!fileExists){
                TNEprint("File not found: " + longPath, "red");
                throw new TrainNoiseExpert.TNEexception("File not found: " + longPath);
            } 
        }
        
        public File getFile(){
            return defFile;
        }
               
    }
    

            
    public static class TNE_Grouping{
        private String name;
        private String status;
        private double minSpeed;
        private double maxSpeed;
        
        public TNE_Grouping(int groupID){
                  
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;  

            try {

                String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
                con = DriverManager.getConnection(url, "", "");

                // Setup to read database with ResultSet rs
                stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                           ResultSet.CONCUR_READ_ONLY);

                //read the grouping with the given ID:	            
                rs = stmt.executeQuery("SELECT * FROM GROUPINGS WHERE ID="+groupID);
                rs.first();
                name = rs.getString("LABEL");
                status = rs.getString("STATUS");
                minSpeed = rs.getDouble("MINSPEED");
                maxSpeed = rs.getDouble("MAXSPEED");

            } catch (SQLException err) {
                TNEprint(err.getMessage());
            } finally {
                try {
                    if (rs != null)                 { rs.close();   }
                } catch (Exception e) {}
                try {
                    if (stmt != null)               { stmt.close(); }
                } catch (Exception e) {}
                try {
                    if (con != null)                { con.close();  }
                } catch (Exception e) {}
            }
        }
        
        public String getStatus(){
            return status;
        }

        public String getName(){
            return name;
        }
        
        public Boolean isActive(double trainSpeed){  
            //isActive the group based on whether it is generally on or off, or if it is a custom group, isActive it based on train speed.

            Boolean groupActive = (   status.equals("On") 
                                   || (status.contains("Standstill") && trainSpeed == 0)
                                   || (status.contains("Pass-by") && trainSpeed >= 0.1)
                                   || (status.contains("Aero") && trainSpeed >= 200)
                                   || (status.contains("Custom") && trainSpeed <= this.maxSpeed && trainSpeed >= this.minSpeed));
            
            return groupActive;
        }
        
    }



} // end of FXMLDocumentController class
