package TNE;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

public class TNE_Graph {

	
	
	//log axis with fixed octave band tick marks
	public static class LogarithmicAxis_Octaves extends LogarithmicAxis {
		public LogarithmicAxis_Octaves(double lowerBound, double upperBound){
			super(lowerBound,upperBound);
		}
	
		@Override
		protected List<Number> calculateTickValues(double length, Object range) {
			List<Number>tickPositions = new ArrayList<>();
			tickPositions.add(31.5);
			tickPositions.add(63);
			tickPositions.add(125);
			tickPositions.add(250);
			tickPositions.add(500);
			tickPositions.add(1000);
			tickPositions.add(2000);
			tickPositions.add(4000);
			tickPositions.add(8000);
			return tickPositions;
		}
	}
	
	public static class inputData_plotDataPoint2 {
		private SimpleStringProperty  xVal;
		private SimpleStringProperty y1Val;
		private SimpleStringProperty y2Val;

		private inputData_plotDataPoint2 (String xVal, String y1Val, String y2Val) {
			this.xVal = new SimpleStringProperty (xVal);
			this.y1Val = new SimpleStringProperty (y1Val);
			this.y2Val = new SimpleStringProperty (y2Val);
		}

		public String getXVal() {return xVal.get();}
		public String getY1Val() {return y1Val.get();}
		public String getY2Val() {return y2Val.get();}

		public void setXVal (String xVal) {this.xVal.set(xVal);}
		public void setY1Val (String y1Val) {this.y1Val.set(y1Val);}
		public void setY2Val (String y2Val) {this.y2Val.set(y2Val);}
	}
	
	//plot TDR curves split panel
	public static void plotTDR_update(StackPane plotvStack, StackPane plotlStack, FXMLDocumentController.libItemChoice trackItem)	{
		TrainNoiseExpert.TNEcontroller.TNElog("Plotting TDR for '" + trackItem.name + "'");

		//clear current charts
		plotvStack.getChildren().clear();
		plotlStack.getChildren().clear();

		//calculate TDR
		String currentInputFile = "";
		try {
			//get track ID for calculating TDR
			int trackID = trackItem.dbID;

			//calculated TDR data
			JavaRodel TDRrodel = new JavaRodel(trackID);
			TNE_Spectrum[] TDRSpec = TDRrodel.getTDR();

			//set up the series
			ObservableList<XYChart.Series> vData = FXCollections.observableArrayList();
			XYChart.Series TDRvSeries = new XYChart.Series();
			TDRvSeries.setData(TDRSpec[0].getSeriesData());
			TDRvSeries.setName("Calculated");
			ObservableList<XYChart.Series> lData = FXCollections.observableArrayList();
			XYChart.Series TDRlSeries = new XYChart.Series();
			TDRlSeries.setData(TDRSpec[1].getSeriesData());
			TDRlSeries.setName("Calculated");
			//file TDR data if available
			String TDRfileloc = TrainNoiseExpert.TNEcontroller.getdbValue_string("TRACKDATA","ID",String.valueOf(trackID),"DECAYFILE");
			FXMLDocumentController.defFilePath TDRpath = new FXMLDocumentController.defFilePath(TDRfileloc);
			currentInputFile = "Track: " + trackItem.name + "(Track decay rate file)";
			TDRpath.getandcheckLongpath();   //check if track decay rate file exists in the expected location
			XYChart.Series filevSeries = new XYChart.Series();
			filevSeries.setName("From file");
			XYChart.Series filelSeries = new XYChart.Series();
			filelSeries.setName("From file");
			if (TDRpath.fileExists) {
				TNE_Spectrum TDRfvSpec = TNE_Spectrum.fromFile(TDRpath.getFile(),0);
				TNE_Spectrum TDRflSpec = TNE_Spectrum.fromFile(TDRpath.getFile(),1);
				filevSeries.setData(TDRfvSpec.getSeriesData());
				filelSeries.setData(TDRflSpec.getSeriesData());
			}
			//TSI series
			XYChart.Series TSIvSeries = new XYChart.Series("TSI",TNE_Spectrum.getTSI("TDRV").getSeriesData());
			XYChart.Series TSIlSeries = new XYChart.Series("TSI",TNE_Spectrum.getTSI("TDRL").getSeriesData());

			//add the series to the chart data
			vData.addAll(TDRvSeries,filevSeries,TSIvSeries);
			lData.addAll(TDRlSeries,filelSeries,TSIlSeries);

			//create the charts
			//-standard charts used for display and interactivity
			//axes
			TNE_Axis TDRvYaxis2 = new TNE_Axis("Y"); TDRvYaxis2.create(new LogarithmicAxis_outline(0.1, 50, "dB"),false);
			TNE_Axis TDRlYaxis2 = new TNE_Axis("Y"); TDRlYaxis2.create(new LogarithmicAxis_outline(0.1, 50, "dB"),false);
			LogarithmicAxis TDRvXaxis2 = new LogarithmicAxis_outline(50, 10000);
			LogarithmicAxis TDRlXaxis2 = new LogarithmicAxis_outline(50, 10000);
			TDRvXaxis2.setLabel("Frequency (Hz)");
			TDRlXaxis2.setLabel("Frequency (Hz)");
			TDRvXaxis2.getStyleClass().add("noAxis");
			TDRlXaxis2.getStyleClass().add("noAxis");
			//-axes with octave labels and no other data
			LogarithmicAxis TDRvXaxis2_o = new LogarithmicAxis_Octaves(50, 10000);
			LogarithmicAxis TDRlXaxis2_o = new LogarithmicAxis_Octaves(50, 10000);
			LineChart<Number, Number> TDRvFreqLabelsChart = new LineChart<Number, Number>(TDRvXaxis2_o, TDRvYaxis2.axis);
			LineChart<Number, Number> TDRlFreqLabelsChart = new LineChart<Number, Number>(TDRlXaxis2_o, TDRlYaxis2.axis);
			TDRvXaxis2_o.setLabel("Frequency (Hz)");
			TDRlXaxis2_o.setLabel("Frequency (Hz)");
			//-set axis styles etc...
			TDRvFreqLabelsChart.setAnimated(false);
			TDRlFreqLabelsChart.setAnimated(false);
			TDRvFreqLabelsChart.setLegendVisible(false);
			TDRlFreqLabelsChart.setLegendVisible(false);
			TDRvFreqLabelsChart.getStyleClass().add("freqLabelsChart");
			TDRlFreqLabelsChart.getStyleClass().add("freqLabelsChart");
			TDRvFreqLabelsChart.setMouseTransparent(true);
			TDRlFreqLabelsChart.setMouseTransparent(true);
			//-line charts
			LineChart myvChart = new LineChart(TDRvXaxis2, TDRvYaxis2.axis, vData);
			LineChart mylChart = new LineChart(TDRlXaxis2, TDRlYaxis2.axis, lData);
			myvChart.setLegendVisible(false);
			mylChart.setLegendVisible(false);
			myvChart.setCreateSymbols (false);
			mylChart.setCreateSymbols (false);
			myvChart.setAnimated(false);
			mylChart.setAnimated(false);
			myvChart.getStyleClass().add("freqChart");
			mylChart.getStyleClass().add("freqChart");

			//style the series
			TSIvSeries.getNode().setStyle("-fx-stroke: lightgray; -fx-stroke-dash-array: 2 12 12 2;");
			TSIlSeries.getNode().setStyle("-fx-stroke: lightgray; -fx-stroke-dash-array: 2 12 12 2;");
			TSIvSeries.getNode().toBack();
			TSIlSeries.getNode().toBack();

			//add chart to plot stack
			plotvStack.getChildren().addAll(TDRvFreqLabelsChart,myvChart);
			plotlStack.getChildren().addAll(TDRlFreqLabelsChart,mylChart);
			myvChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			mylChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			TDRvFreqLabelsChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			TDRlFreqLabelsChart.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			plotvStack.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
			plotlStack.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
		}	
		catch (TrainNoiseExpert.TNEexception err) {
			FXMLDocumentController.TNEprint(err.getMessage());
			switch (err.getMessage().replaceAll(" .*","")) {
				case "MISSINGFILE":				String missingFileString = err.getMessage().replaceAll("MISSINGFILE ",""); 
												TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("Missing input file for [" + currentInputFile + "].\nTDR file data will not be plotted.\n\n"
															+ "File: " + missingFileString,"TDR calculation warning");
								break;
				
				default:						TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The TDR calculation encountered a problem while processing the files.","TDR calculation error");
								break;
			}
		}
		
		catch (Exception err) {
			FXMLDocumentController.TNEprint(err.getMessage());
			TrainNoiseExpert.TNEerr_current = new TrainNoiseExpert.TNEerr("The TDR calculation encountered a problem while processing the files.","TDR calculation error");
		}
		
	}
	
	
	//plot generated spectrum curves
	//source and corrected data series, as a plot and a table
	public static void plotSpectrum(TNE_Spectrum srcSpec, TNE_Spectrum corSpec)	{
		String plotDescription = "Sound power spectrum";
		String xTitle = "Frequency (Hz)";
		String yTitle = "Sound power level (dB re 10" + FXMLDocumentController.superscript("-12") + "W)";
		
		//set up dialog
		Dialog<String> plotDialog = new Dialog<>();
		plotDialog.setTitle(plotDescription);
		plotDialog.setResizable(true);
		ButtonType closeBtn = ButtonType.CLOSE;
		plotDialog.getDialogPane().getButtonTypes().add(closeBtn);
		//add the application icon
		Stage dialogStage = (Stage) plotDialog.getDialogPane().getScene().getWindow();
		dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/"+ "TrainNoise_4_square.png")));
		
		//create a tabbed pane for the plot and data
		Tab plotTab = new Tab("Plot");
		Tab tableTab = new Tab("Table");
		TabPane plotTabPane = new TabPane(plotTab,tableTab);
		plotTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

		//define a data series for the source spectrum
		ObservableList<XYChart.Series> myData = FXCollections.observableArrayList();
		XYChart.Series srcSeries = new XYChart.Series();
		srcSeries.setData(srcSpec.getSeriesData());
		String srcTitle = "Source values (" + String.format(Locale.UK,"%1$.1f",srcSpec.Awt()) + " dBA)";
		srcSeries.setName(srcTitle);
		
		//define a data series for the corrected spectrum
		XYChart.Series corSeries = new XYChart.Series();
		corSeries.setData(corSpec.getSeriesData());
		String corTitle = "Corrected values (" + String.format(Locale.UK,"%1$.1f",corSpec.Awt()) + " dBA)";
		corSeries.setName(corTitle);
		
		//add the series to the chart data
		myData.addAll(srcSeries,corSeries);
		
		LogarithmicAxis myXaxis = new LogarithmicAxis_outline(Math.pow(10,Math.floor(Math.log10(20))),Math.pow(10,Math.ceil(Math.log10(20000))));
		myXaxis.setLabel(xTitle);
		//custom y axis with min and max series values
		double minY = (srcSpec.getMin() < corSpec.getMin())? srcSpec.getMin() : corSpec.getMin();
		double maxY = (srcSpec.getMax() > corSpec.getMax())? srcSpec.getMax() : corSpec.getMax();
		TNE_Axis myYaxis = new TNE_Axis("Y");
		
		myYaxis.axis = new NumberAxis();
		myYaxis.axis.setAutoRanging(false);
		myYaxis.axis.setLabel(yTitle);
		myYaxis.dataBounds = new TNE_seriesBounds(minY,maxY,minY,maxY);
		myYaxis.autoScale();
		
		//set up the charts
		LineChart myChart = new LineChart(myXaxis, myYaxis.axis, myData);
		myChart.setLegendVisible(true);
		plotTab.setContent(myChart);
		
		//define data for a table of values
		ObservableList<inputData_plotDataPoint2> tableData = FXCollections.observableArrayList();
			for (int i = 0; i < srcSeries.getData().size();i++) {
				//get the two data points
				XYChart.Data mySrcPoint = (XYChart.Data) srcSeries.getData().get(i);
				XYChart.Data myCorPoint = (XYChart.Data) corSeries.getData().get(i);
				double myX = (double) mySrcPoint.getXValue();
				double myY1 = (double) mySrcPoint.getYValue();
				double myY2 = (double) myCorPoint.getYValue();
				//store or calculate display values
				tableData.add(new inputData_plotDataPoint2(String.format(Locale.UK,"%1$.1f",myX).replaceAll("\\.0",""), String.format(Locale.UK,"%1$.1f",myY1), String.format(Locale.UK,"%1$.1f",myY2)));
			}
		TableView myTable = new TableView();
		TableColumn xCol = new TableColumn(xTitle);
		    xCol.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint2, String>("xVal"));
		TableColumn y1Col = new TableColumn(srcTitle);
		    y1Col.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint2, String>("y1Val"));
		TableColumn y2Col = new TableColumn(corTitle);
		    y2Col.setCellValueFactory(new PropertyValueFactory<inputData_plotDataPoint2, String>("y2Val"));
		myTable.getColumns().addAll(xCol,y1Col,y2Col);
		myTable.setItems(tableData);
		tableTab.setContent(myTable);
		plotDialog.getDialogPane().setContent(plotTabPane);
		
		//show the dialog
		plotDialog.showAndWait();
			
	}
	
	
	//add chart context menus to charts - image copy and save, plus data copy and save
	private static void addChartContextMenus (XYChart myChart, Node imagecopysaveNode)	{
		addChartContextMenus(myChart, imagecopysaveNode, TrainNoiseExpert.mainStage);
	}
	private static void addChartContextMenus (XYChart myChart, Node imagecopysaveNode, Stage showStage)	{
		//context menu for line charts
		ContextMenu chartContextMenu = new ContextMenu();
		MenuItem chartContextMenu_copyimage = new MenuItem("Copy as image");
			chartContextMenu_copyimage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_copy_event(imagecopysaveNode, true));
		MenuItem chartContextMenu_saveimage = new MenuItem("Save as image...");
			chartContextMenu_saveimage.setOnAction(TrainNoiseExpert.TNEcontroller.exportImage_save_event(imagecopysaveNode, true));
		chartContextMenu.getItems().addAll(chartContextMenu_copyimage, chartContextMenu_saveimage);
		if (myChart != null) {
			SeparatorMenuItem chartContextMenu_sep1 = new SeparatorMenuItem();
			MenuItem chartContextMenu_saveData = new MenuItem("Save data...");
				chartContextMenu_saveData.setOnAction(new EventHandler<ActionEvent>() {
			        public void handle(ActionEvent e) {
			        	//save chart data to file
			        	exportChart_saveData(myChart);
			        }
				});
			MenuItem chartContextMenu_copyData = new MenuItem("Copy data to clipboard");
				chartContextMenu_copyData.setOnAction(new EventHandler<ActionEvent>() {
			        public void handle(ActionEvent e) {
			        	//copy chart data to clipboard
			        	exportChart_copyData(myChart);
			        }
				});
			chartContextMenu.getItems().addAll(chartContextMenu_sep1, chartContextMenu_copyData, chartContextMenu_saveData);
			
			//add custom css class to chart splitpane while the context menu is displayed
			chartContextMenu.setOnShown(new EventHandler<WindowEvent>() {
				public void handle(WindowEvent e) {
					TrainNoiseExpert.TNEcontroller.TNE_contChartSplitPane.getStyleClass().add("TNE_chartSplitPane_hiddenHandle");
				}
			});
			chartContextMenu.setOnHidden(new EventHandler<WindowEvent>() {
				public void handle(WindowEvent e) {
					TrainNoiseExpert.TNEcontroller.TNE_contChartSplitPane.getStyleClass().remove("TNE_chartSplitPane_hiddenHandle");
				}
			});
			
			//on secondary click - show chart data context menu 
			myChart.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public  void handle(MouseEvent event) {
			        if (MouseButton.SECONDARY.equals(event.getButton())) {
			            chartContextMenu.show( showStage, event.getScreenX(), event.getScreenY() );
			            event.consume();
			        }
				}
			});
		}		
	}
	
	
}
