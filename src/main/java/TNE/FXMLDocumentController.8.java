package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;

public class FXMLDocumentController implements Initializable {
   @FXML
   public TreeView<TNE_DataCellItem> TNE_TreeView;
   
   public static double scaleFactor = 20.0;   //Scaling the model (ie metres to pixels)
	
   @FXML
   public Group longtrainCanvas_contentGroup;
   public Group TNE_3dGroup;
   @FXML
   public AnchorPane TNE_3dAnchor;
   @FXML
   private SplitPane model3d_split;
   @FXML
   public CheckBox TNE_show3dAllDir_check;
   @FXML
   private CheckBox TNE_show3dPointDir_check;
   @FXML
   private CheckBox TNE_show3dAreaDir_check;
   @FXML
   private CheckBox TNE_show3dBoxDir_check;
   @FXML
   private CheckBox TNE_show3dAllRec_check;
   @FXML
   private CheckBox TNE_show3dPassbyRec_check;
   @FXML
   private CheckBox TNE_show3dStandstillRec_check;
   @FXML
   private CheckBox TNE_show3dRecLabels_check;
   @FXML
   private CheckBox TNE_show3dSourceLabels_check;
   @FXML
   private CheckBox TNE_show3dTrack_check;
   @FXML
   private CheckBox TNE_show3dGrid_check;
   @FXML
   private CheckBox TNE_show3dArrow_check;
   @FXML
   private CheckBox TNE_show3dArbitrary_check;
   @FXML
   private CheckBox TNE_show3dAxes_check;
   @FXML
   private CheckBox TNE_show3dBarriers_check;
   @FXML
   public CheckBox TNE_hideDisabled_check;
   @FXML
   private CheckBox TNE_showSituation_check;
   @FXML
   private CheckBox TNE_showLogo_check;
   
   //TreeView Model stuff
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
	public class TNE_modelView {
		public StackPane modelView2D;
		public Group modelView3D;
		public Group modelView3D_labels;
		public double fullTrainLength = 0;
		
		public TNE_modelView(StackPane myPane,Group my3D,Group my3D_labels) {
			modelView2D = myPane;
			modelView3D = my3D;
			modelView3D_labels = my3D_labels;
		}
		public TNE_modelView() {
			modelView2D = null;
			modelView3D = null;
			modelView3D_labels = null;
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

}
