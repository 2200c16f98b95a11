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

/**
 * FXML Controller class
 */
public class FXMLDocumentController implements Initializable {
    //  These items are needed by other fuctions
	public static class libItemChoice{ 
		public String name; 
		public int dbID;
		libItemChoice(String name, int dbID) {this.dbID=dbID; this.name=name;}
		public String toString(){return name;}
	}
	
     // traintab  nav panes 
      @FXML
      public TreeView<TNE_DataCellItem> TNE_TreeView;
      public  TNE_License active_TNE_License;
      @FXML
      private AnchorPane TNE_NavigationPane;
      @FXML
      public Label hintPane_txtlabel;
      public static  double scaleFactor = 20;   // scale factor - pixels to project units - different for each model tab
      public static  double scaleFactor3d = 1;   
      public static  double dirScaling = 1;       // for 3d view, size directivity pattern vs model
      public static  double dirFreq = 500;        // for 3d view, displayed directivity frequency
      public static boolean TNEproject_dirty=false;
      public static boolean TNEproject_isNew=true;
      public static boolean TNEproject_isStarting=true;
      public TreeItem<TNE_DataCellItem> activeTreeItem=null;
      public static Timeline TNE_timeline;
        @FXML
        private AnchorPane                modelCanvasPane;              // Track model pane (train and rails)
        @FXML
        private HBox                      longtrainCanvas;              // long train image
        @FXML
        private Slider                    modelZoom_sldr;               // zoom slider
        @FXML
        public Group                     longtrainCanvas_contentGroup;    
        @FXML
        private ScrollPane                modelView_scrollPane;         // scroll pane containing everything on canvas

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
        public static Rotate   camera_xrot = new Rotate( 0, Rotate.X_AXIS );
        public static Rotate   camera_yrot = new Rotate( 0, Rotate.Y_AXIS );
        public static Rotate   camera_zrot = new Rotate( 0, Rotate.Z_AXIS );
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
        @FXML
        public TabPane TNE_tabPane;
        @FXML
        public TabPane TNE_viewPane;
        
        public Group TNE_3dGroup;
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
        @FXML
        public Slider model3d_position_sldr ;
        @FXML
        public Slider model3d_height_sldr ;
        @FXML
        public Slider model3d_dist_sldr ;
        @FXML
        public Slider model3d_rot_sldr ;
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
        @FXML
        public Button model3d_flystart_btn ;
        @FXML
        public Button model3d_flystop_btn ;  
        @FXML
        public Spinner<Integer> model3d_flytime_spnr;
        @FXML
        private SplitPane model3d_split ;
        @FXML
        private TitledPane model3d_controls_pane ;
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
        
        @FXML 
        private ComboBox<libItemChoice> model3d_presetview_box ;
        public static  boolean model3d_presetview_box_autoupdate =true;
        
        @FXML
        private MenuItem model3d_presetview_new_menuitem ;
        @FXML
        private MenuItem model3d_presetview_save_menuitem ;
        @FXML
        private MenuItem model3d_presetview_rename_menuitem ;
        @FXML
        private MenuItem model3d_presetview_delete_menuitem ;
        
        @FXML
        public  CheckBox TNE_show3dAllDir_check ;
        @FXML
        private CheckBox TNE_show3dPointDir_check ;
        @FXML
        private  CheckBox TNE_show3dAreaDir_check ;
        @FXML
        private  CheckBox TNE_show3dBoxDir_check ;
        @FXML
        public  Slider TNE_3dDirScale_sldr ;
        public static  double model3d_dirViewScale =1;
        
        @FXML
        private Label TNE_3dDirScale_lbl ;
        @FXML
        private CheckBox TNE_show3dAllRec_check ;
        @FXML
        private CheckBox TNE_show3dPassbyRec_check ;
        @FXML
        private CheckBox TNE_show3dStandstillRec_check ;
        @FXML
        private CheckBox TNE_show3dRecLabels_check ; 
        @FXML
        private CheckBox TNE_show3dSourceLabels_check ; 
        @FXML
        private CheckBox TNE_show3dTrack_check ;
        @FXML
        private CheckBox TNE_show3dGrid_check ;
        @FXML
        private CheckBox TNE_show3dArrow_check ;
        @FXML
        private CheckBox TNE_show3dArbitrary_check ; 
        @FXML
        private CheckBox TNE_show3dAxes_check ; 
        @FXML
        public Button TNE_calcAbort_btn ;
        @FXML
        private Spinner<String> model3d_dirFreq_spnr ;
        @FXML
        private Label TNE_3dDirScale_lbl1 ;      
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
        @FXML
        public CheckBox TNE_hideDisabled_check;
                
        public Label lineXferLabel;
        public Button lineXferBtn;
        public Button exportMapBtn;
        public File lineXferFolder;
        @FXML
	private CheckBox TNE_showSituation_check; 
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



}
