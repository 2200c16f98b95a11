package TNE;
import java.io.File;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;

public class TNE_Graph {

public static class TNE_contLegendListItem {
	public String legName;
	public Color seriesColor;
	
	public TNE_contLegendListItem(String name, Color cl){
		super();
		legName = name;
		seriesColor = cl;
		}
	public String toString(){
		return(legName); 
	}
}


	static public class TNE_contLegendListCell extends ListCell<TNE_contLegendListItem> {

			protected void updateItem(TNE_contLegendListItem item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setGraphic(null);
				setText(null);
			} 
			else {
				setText(getString());
				Rectangle myRect = new Rectangle(16,16,(Color) ((TNE_contLegendListItem) item).seriesColor);
				setGraphic(myRect);
			}
		}
		
		public String getString() {
		if (getItem() == null) {
			return("");
		}
		else {
			return(getItem().toString()) ;	
		}
	}
	
}


public static class TNE_RadioTreeItem {
	String radioLabel;
	String radioButtonSitID;
	String radioButtonRecID;
	String resultMetric;
	File resultsFolder;
	boolean Selected;
	
	public TNE_RadioTreeItem(String treeLabel, String sitiD, String recID, String metricName, File myFolder) {
		Selected = false;
		radioLabel = treeLabel;
		radioButtonSitID = sitiD;
		radioButtonRecID = recID;
		resultMetric = metricName;
		resultsFolder = myFolder;
	}
	
	
	
	public boolean getSelected() {
		return Selected;
	}
	
	public void setSelected(boolean Selected) {
		this.Selected=Selected; 
	}
	
	public String getString() {
		return toString() ;
	}	
	
	public String toString() {
			return(radioLabel) ;
	}
}




	public static Color TNE_Color(Integer n) {
		if (n == null) {		
			return(Color.LIGHTGREY);
		}
		else {
			return(TNE_Color(n, 10 , 1 , "line")); // note should load this as control variable.
		}	
	}
	
	public static Color TNE_Color(Integer n, int N1, int N2, String colorType) {
		Color myColor;
		Integer colIndex;
		if (n == null) {		
			return(Color.LIGHTGREY);
		}
		
		n = Math.floorDiv(n,N2);
		colIndex = n % N1;
		if (colorType.equals("fill")) {
			switch (colIndex) {
				case 0 : 
					myColor = Color.WHITE;
					break;
				case 1 : 
					myColor = Color.GRAY;
					break;
				case 2 : 
					myColor = Color.BLACK;
					break;
				case 3 : 
					myColor = Color.RED;
					break;
				case 4 : 
					myColor = Color.ORANGE;
					break;
				case 5 : 
					myColor = Color.YELLOW;
					break;
				case 6 : 
					myColor = Color.GREEN;
					break;
				case 7 : 
					myColor = Color.BLUE;
					break;
				default : 
					myColor = Color.WHITE;
					break;
				}		

		}
		else { // use Tableau10 discrete colors
			switch (colIndex) {
				case 0 : 
					myColor = Color.rgb(31,119,180);
					break;
				case 1 : 
					myColor = Color.rgb(255,127,14);
					break;
				case 2 : 
					myColor = Color.rgb(44,160,44);
					break;
				case 3 : 
					myColor = Color.rgb(214,39,40);
					break;
				case 4 : 
					myColor = Color.rgb(148,103,189);
					break;
				case 5 : 
					myColor = Color.rgb(140,86,75);
					break;
				case 6 : 
					myColor = Color.rgb(227,119,194);
					break;
				case 7 : 
					myColor = Color.rgb(127,127,127);
					break;
				case 8 : 
					myColor = Color.rgb(188,189,34);
					break;
				case 9 : 
					myColor = Color.rgb(23,190,207);
					break;
				case 10 : 
					myColor = Color.rgb(58,1,130);
					break;
				case 11 : 
					myColor = Color.rgb(0,66,01);
					break;
				case 12 : 
					myColor = Color.rgb(15,255,168);
					break;
				case 13 : 
					myColor = Color.rgb(93,00,63);
					break;
				case 14 : 
					myColor = Color.rgb(188,188,255);
					break;
				case 15 : 
					myColor = Color.rgb(216,175,161);
					break;
				case 16 : 
					myColor = Color.rgb(184,0,128);
					break;
				case 17 : 
					myColor = Color.rgb(00,77,82);
					break;
				case 18 : 
					myColor = Color.rgb(107,100,0);
					break;
				case 19 : 
					myColor = Color.rgb(124,1,0);
					break;
				default : 
					myColor = Color.BLACK;
					break;
			}
		}	
		return(myColor);
	}
	
	public static Node TNE_LegendGraphic(Color lineColor, Color markerFG, Color markerBG, String resultType) {
		Line myLine = new Line(0,0,27,0);
		myLine.setStroke(lineColor);
		myLine.setStrokeWidth(3);
		Circle myCircle = new Circle(4);
		myCircle.setStroke(markerFG);
		myCircle.setStrokeWidth(2);
		myCircle.setFill(markerBG);
		myCircle.getStyleClass().add("legendMarker");
		if (resultType.equals("TDRTSI")) {
			myCircle.setVisible(false);
		myLine.getStyleClass().add("dashedLine");
		}
		StackPane myStack = new StackPane(myLine, myCircle);
		return(myStack);
	}


	static TNE_Axis ContSummaryYaxis = new TNE_Axis("Y");
	static TNE_Axis ContDetailedYaxis = new TNE_Axis("Y");

	public static void initialiseContLegend() {
		TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getItems().clear();

		TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.setCellFactory(new Callback<ListView<TNE_contLegendListItem>, ListCell<TNE_contLegendListItem>>() {
			public ListCell<TNE_contLegendListItem> call(ListView<TNE_contLegendListItem> p) {
				return new TNE_contLegendListCell();
			}
		});	
		TrainNoiseExpert.TNEcontroller.TNE_contChartLegend_list.getStyleClass().add("TNE_chartLegend_list");
}


	public static void initialiseContCharts() {
		initialiseContChartSourceData();
		initialiseContChartReceivers();
		initialiseContChart_Top();
		initialiseContChart_Bottom();
		initialiseContLegend();
	}



public static void initialiseContChartSourceData() {
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView = new TreeView();
	TrainNoiseExpert.TNEcontroller.contChartSourceData_pane.getChildren().clear();
	TrainNoiseExpert.TNEcontroller.contChartSourceData_pane.getChildren().add(TrainNoiseExpert.TNEcontroller.contSourceData_treeView);
	AnchorPane.setTopAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	AnchorPane.setRightAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	AnchorPane.setBottomAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	AnchorPane.setLeftAnchor(TrainNoiseExpert.TNEcontroller.contSourceData_treeView, 0.0);
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView.setRoot(new TreeItem("Situations"));
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView.setShowRoot(false);
	TrainNoiseExpert.TNEcontroller.contSourceData_treeView.setCellFactory(new Callback<TreeView<TNE_RadioTreeItem>, TreeCell<TNE_RadioTreeItem>>() {
			public TreeCell<TNE_RadioTreeItem> call(TreeView<TNE_RadioTreeItem> p) {
				return new TNE_RadioTreeCell();
			}
		});	
}

public static void initialiseContChartReceivers() {
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView  = new TreeView();
	TrainNoiseExpert.TNEcontroller.contChartReceivers_pane.getChildren().clear();
	TrainNoiseExpert.TNEcontroller.contChartReceivers_pane.getChildren().add(TrainNoiseExpert.TNEcontroller.contReceivers_treeView);
	AnchorPane.setTopAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	AnchorPane.setRightAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	AnchorPane.setBottomAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	AnchorPane.setLeftAnchor(TrainNoiseExpert.TNEcontroller.contReceivers_treeView, 0.0);
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView.setRoot(new TreeItem("Situations"));
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView.setShowRoot(false);
	TrainNoiseExpert.TNEcontroller.contReceivers_treeView.setCellFactory(new Callback<TreeView<TNE_RadioTreeItem>, TreeCell<TNE_RadioTreeItem>>() {
			public TreeCell<TNE_RadioTreeItem> call(TreeView<TNE_RadioTreeItem> p) {
				return new TNE_RadioTreeCell();
			}
		});	
}


public static void initialiseContChart_Top() {
	TrainNoiseExpert.TNEcontroller.contChartStackPane_top.getChildren().clear();
	final CategoryAxis xAxis_contTop = new CategoryAxis();
	ValueAxis yAxis_contTop = new NumberAxis();
	ContSummaryYaxis.create(yAxis_contTop,true);
	if (TrainNoiseExpert.TNEcontroller.contChart_top != null) {
		TrainNoiseExpert.TNEcontroller.contChart_top.getData().clear();
		TrainNoiseExpert.TNEcontroller.contChartStackPane_top.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.contChart_top);
	}
	TrainNoiseExpert.TNEcontroller.contChart_top =  new BarChart(xAxis_contTop, ContSummaryYaxis.axis);
	TrainNoiseExpert.TNEcontroller.contChart_top.setCategoryGap(10);
	TrainNoiseExpert.TNEcontroller.contChart_top.setAnimated(false);
	TrainNoiseExpert.TNEcontroller.contChart_top.setLegendVisible(false);
	TrainNoiseExpert.TNEcontroller.contChart_top.getStyleClass().add("contChart");
	TrainNoiseExpert.TNEcontroller.contChartStackPane_top.getChildren().addAll(TrainNoiseExpert.TNEcontroller.contChart_top);
	TNE_Graph.addChartContextMenus(TrainNoiseExpert.TNEcontroller.contChart_top,TrainNoiseExpert.TNEcontroller.TNE_contChartGridPane);
}

public static void initialiseContChart_Bottom() {
	TrainNoiseExpert.TNEcontroller.contChartStackPane_bottom.getChildren().clear();
	final CategoryAxis xAxis_contBottom = new CategoryAxis();
	ValueAxis yAxis_contBottom = new NumberAxis();
	ContDetailedYaxis.create(yAxis_contBottom,true);
	if (TrainNoiseExpert.TNEcontroller.contChart_bottom != null) {
		TrainNoiseExpert.TNEcontroller.contChart_bottom.getData().clear();
		TrainNoiseExpert.TNEcontroller.contChartStackPane_bottom.getChildren().removeAll(TrainNoiseExpert.TNEcontroller.contChart_bottom);
	}
	TrainNoiseExpert.TNEcontroller.contChart_bottom =  new BarChart(xAxis_contBottom, ContDetailedYaxis.axis);
	TrainNoiseExpert.TNEcontroller.contChart_bottom.setAnimated(false);
	TrainNoiseExpert.TNEcontroller.contChart_bottom.setLegendVisible(false);
	TrainNoiseExpert.TNEcontroller.contChart_bottom.getStyleClass().add("contChart");
	TrainNoiseExpert.TNEcontroller.contChartStackPane_bottom.getChildren().addAll(TrainNoiseExpert.TNEcontroller.contChart_bottom);
	TNE_Graph.addChartContextMenus(TrainNoiseExpert.TNEcontroller.contChart_bottom,TrainNoiseExpert.TNEcontroller.TNE_contChartGridPane);
	
}

}
