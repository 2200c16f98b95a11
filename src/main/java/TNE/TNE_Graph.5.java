package TNE;
import java.io.File;
import java.util.Locale;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class TNE_Graph {
// Member variables --------------------------------------------------------------------------------------------------------
// which of the four " : "-separated name parts appear in the legend, per result type
static boolean[] TNElegend_text_TDR = {true, true, true, true};
static boolean[] TNElegend_text_mob = {true, true, true, true};
static boolean[] TNElegend_text_rolling = {true, true, true, true};
static boolean[] TNElegend_text_rollingpower = {true, true, true, true};
static boolean[] TNElegend_text_extnoise = {true, true, true, true};

static TNE_Axis ExtFreqYaxis = new TNE_Axis("Y");
static TNE_Axis ExtFreqXaxis = new TNE_Axis("X");
static TNE_Axis ExtTimeYaxis = new TNE_Axis("Y");
static TNE_Axis ExtTimeXaxis = new TNE_Axis("X");
static TNE_Axis RollingPressureYaxis = new TNE_Axis("Y");
static TNE_Axis RollingPressureXaxis = new TNE_Axis("X");
static TNE_Axis RollingPowerYaxis = new TNE_Axis("Y");
static TNE_Axis RollingPowerXaxis = new TNE_Axis("X");
static TNE_Axis TDRvYaxis = new TNE_Axis("Y");
static TNE_Axis TDRvXaxis = new TNE_Axis("X");
static TNE_Axis TDRlYaxis = new TNE_Axis("Y");
static TNE_Axis TDRlXaxis = new TNE_Axis("X");
static TNE_Axis MobmagYaxis = new TNE_Axis("Y");
static TNE_Axis MobmagXaxis = new TNE_Axis("X");
static TNE_Axis MobphaseYaxis = new TNE_Axis("Y");
static TNE_Axis MobphaseXaxis = new TNE_Axis("X");

public static class TNE_LegendListItem {
	public String legName;
	public TNE_series series[];
	
	public TNE_LegendListItem(String legName_in, TNE_series[] series_in) {
		legName = legName_in;
		series = series_in;
	}
	
	@Override public String toString() {
		return legName;
	}
}

public static class TNE_chartInspector {
	public TextField textField;
	TNE_chartInspector (TextField textField_in) {
		textField = textField_in;
	}
	
	public void setElements(double myX, String xunit, double myY, String yunit) {
		String Xnumstring = String.format(Locale.UK, "%1$.1f", myX);
		String Ynumstring = String.format(Locale.UK, "%1$.1f", myY);
		if(myY > 0 && myY < 0.1){
			Ynumstring = String.format(Locale.UK, "%1$.2e", myY);
		}			
		textField.setText("X=" + Xnumstring + " " + xunit + ";  Y=" + Ynumstring + " " + yunit);
		textField.setVisible(true);
	}
}

// Class methods ----------------------------------------------------------------------------------------------------------
private static void initialiseSeries(String resultType, XYChart.Series lowerSeries, XYChart.Series upperSeries, Double myLAeq, Double myLAmax, 
		Double myLAE, File sitFolder, Integer colorInt, ListView<TNE_LegendListItem> chartLegend, TNE_chartInspector chartInspector, String seriesName, String[] seriesClass) {

	String LAeqLabelString = "  ";
	String LAmaxLabelString = "  ";
	String LAELabelString = "  ";
	LineChart<Number, Number> upperChart;
	LineChart<Number, Number> lowerChart;
	
	TNE_series myTNE_series_lower; 
	TNE_series myTNE_series_upper; 

	switch(resultType) {
		case "TDRc" :
		case "TDRf" :
		case "TDRTSI" :
			upperChart = TrainNoiseExpert.TNEcontroller.TDRvChart;
			lowerChart = TrainNoiseExpert.TNEcontroller.TDRlChart;

			TDRlXaxis.dataBounds.update(lowerSeries);
			TDRlYaxis.dataBounds.update(lowerSeries);

			TDRvXaxis.dataBounds.update(upperSeries);
			TDRvYaxis.dataBounds.update(upperSeries);
			break;
	
		case "mobl" :
		case "mobv" :
			upperChart = TrainNoiseExpert.TNEcontroller.mobmagChart;
			lowerChart = TrainNoiseExpert.TNEcontroller.mobphaseChart;

			MobphaseXaxis.dataBounds.update(lowerSeries);
			MobphaseYaxis.dataBounds.update(lowerSeries);

			MobmagXaxis.dataBounds.update(upperSeries);
			MobmagYaxis.dataBounds.update(upperSeries);
			break;
				
		case "extnoise" :		
			String timeString1 = TrainNoiseExpert.readTxtFile(new File(sitFolder,"time.csv"),1);			
			String timeString2 = TrainNoiseExpert.readTxtFile(new File(sitFolder,"time.csv"),0);			
			String extType;
			if(timeString1.equals(timeString2)){
				extType = "Standstill";
			}
			else{
				extType = "Passby";
			}

			if( extType.equals("Passby") ){
				if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
					LAeqLabelString = "LAeq,Tp";
					LAmaxLabelString = "LA,max";
					LAELabelString = "LAE";
				}
				else{
					LAeqLabelString = "Leq,Tp";
					LAmaxLabelString = "Lmax";
					LAELabelString = "LE";
				}
			}
			else{
				myLAmax = null;
				if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
					LAeqLabelString = "LAeq";
					LAmaxLabelString = "LA,max";
					LAELabelString = "LAE";
				}
				else{
					LAeqLabelString = "Leq";
					LAmaxLabelString = "Lmax";
					LAELabelString = "LE";
				}
			}
			upperChart = TrainNoiseExpert.TNEcontroller.timeChart;
			lowerChart = TrainNoiseExpert.TNEcontroller.freqChart;

			// freq chart axes
			ExtFreqXaxis.dataBounds.update(lowerSeries);
			ExtFreqYaxis.dataBounds.update(lowerSeries);

			// time chart axes
			ExtTimeXaxis.dataBounds.update(upperSeries);
			ExtTimeYaxis.dataBounds.update(upperSeries);
			break;

		case "rolling" :		
			if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
				LAeqLabelString = "LAeq,Tp";
				LAELabelString = "LAE";
			}
			else{
				LAeqLabelString = "Leq,Tp";
				LAELabelString = "LE";
			}

			upperChart = null;
			lowerChart = TrainNoiseExpert.TNEcontroller.rollingPressureChart;

			RollingPressureXaxis.dataBounds.update(lowerSeries);
			RollingPressureYaxis.dataBounds.update(lowerSeries);
			break;

		default :
			if( TrainNoiseExpert.resultsWeighting.equals("linspec_atot") || TrainNoiseExpert.resultsWeighting.equals("aweight")){
				LAeqLabelString = "LwA";
			}
			else{
				LAeqLabelString = "Lw";
			}
			upperChart = null;
			lowerChart = TrainNoiseExpert.TNEcontroller.rollingPowerChart;

			RollingPowerXaxis.dataBounds.update(lowerSeries);
			RollingPowerYaxis.dataBounds.update(lowerSeries);
			break;

	}
	lowerSeries.setName(seriesName);
	upperSeries.setName(seriesName);

	// get the series
	myTNE_series_lower = new TNE_series(lowerSeries, colorInt, lowerChart, chartLegend, chartInspector, seriesClass, resultType);
	lowerChart.getData().add(myTNE_series_lower.series);				
	if(upperChart != null) {
		myTNE_series_upper = new TNE_series(upperSeries, colorInt, upperChart, chartLegend, chartInspector, seriesClass, resultType);
		upperChart.getData().add(myTNE_series_upper.series);				
	}
	else{
		myTNE_series_upper = null;
	}

	// create the legend
	TNE_series[] theSerieses = {myTNE_series_lower, myTNE_series_upper};
	String[] legendNameSplit = seriesName.split(" : ");
	String legendName_1 = legendNameSplit[0];
	String legendName_2 = legendNameSplit[1];
	String legendName_3 = legendNameSplit[2];
	String legendName_4 = legendNameSplit[3];
	String legendName = null;

	switch(resultType) {
		case "TDRc" :
		case "TDRf" :
		case "TDRTSI" :
			if(TNElegend_text_TDR[0]){
				legendName = legendName_1;		
			}
			if(TNElegend_text_TDR[1]){
				legendName = TNElegend_text_TDR[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			break;
	
		case "mobl" :
		case "mobv" :
			if(TNElegend_text_mob[0]){
				legendName = legendName_1;		
			}
			if(TNElegend_text_mob[1]){
				legendName = TNElegend_text_mob[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if(TNElegend_text_mob[2]){
				legendName = (!TNElegend_text_mob[0] && !TNElegend_text_mob[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			if(TNElegend_text_mob[3]){
				legendName = (!TNElegend_text_mob[0] && !TNElegend_text_mob[1] && !TNElegend_text_mob[2]) ? legendName_4: (legendName + " : " + legendName_4);
			}
			break;

		case "rolling" :		
			if( TNElegend_text_rolling[0] ) {
				legendName = legendName_1;		
			}
			if( TNElegend_text_rolling[1] ) {
				legendName = TNElegend_text_rolling[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if( TNElegend_text_rolling[2] ) {
				legendName = (!TNElegend_text_rolling[0] && !TNElegend_text_rolling[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			if( TNElegend_text_rolling[3] ) {
				legendName = (!TNElegend_text_rolling[0] && !TNElegend_text_rolling[1] && !TNElegend_text_rolling[2]) ? legendName_4 : (legendName + " : " + legendName_4);
			}
			break;
	
		case "rollingpower" :		
			if( TNElegend_text_rollingpower[0] ) {
				legendName = legendName_1;		
			}
			if( TNElegend_text_rollingpower[1] ) {
				legendName = TNElegend_text_rollingpower[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if( TNElegend_text_rollingpower[2] ) {
				legendName = (!TNElegend_text_rollingpower[0] && !TNElegend_text_rollingpower[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			break;
		
		default :
			if( TNElegend_text_extnoise[0] ) {
				legendName = legendName_1;		
			}
			if( TNElegend_text_extnoise[1] ) {
				legendName = TNElegend_text_extnoise[0] ? (legendName + " : " + legendName_2) : legendName_2;
			}
			if( TNElegend_text_extnoise[2] ) {
				legendName = (!TNElegend_text_extnoise[0] && !TNElegend_text_extnoise[1]) ? legendName_3 : (legendName + " : " + legendName_3);
			}
			if( TNElegend_text_extnoise[3] ) {
				legendName = (!TNElegend_text_extnoise[0] && !TNElegend_text_extnoise[1] && !TNElegend_text_extnoise[2]) ? legendName_4 : (legendName + " : " + legendName_4);
			}
			break;
	}

	TNE_LegendListItem myLegendItem = new TNE_LegendListItem(legendName, theSerieses);
	chartLegend.getItems().add(myLegendItem);


	// set the series data, formatting, and onclicks
	for (TNE_series eachSeries : theSerieses) {
		
		if(eachSeries == null) {
			break;
		}

		// set the serie data
		eachSeries.LAeq = myLAeq;
		eachSeries.LAmax = myLAmax;
		eachSeries.LAE = myLAE;
		eachSeries.LAeqLabelString = LAeqLabelString;
		eachSeries.LAmaxLabelString = LAmaxLabelString;
		eachSeries.LAELabelString = LAELabelString;

		// relationships for getting the other series 
		Node myLine = eachSeries.series.getNode(); 
		Node otherLine = upperChart != null
				? (eachSeries.seriesChart == lowerChart ? myTNE_series_upper.series.getNode() : myTNE_series_lower.series.getNode())
				: null;

		// set the style properties of the series shapes
		myLine.setFocusTraversable(true);
		double h = eachSeries.seriesColor.getHue();
		double s = (eachSeries.seriesColor.getSaturation() * 100);
		double v = (eachSeries.seriesColor.getBrightness() * 100);
		myLine.setStyle("-fx-stroke: hsb(" + h + "," + s + "%," + v + "%);");
		
		if(resultType.equals("TDRTSI")){
			myLine.toBack();
			myLine.getStyleClass().add("dashedLine");
		}

		// set the style properties of the series markers
		double mlh = eachSeries.markerLineColor.getHue();
		double mls = (eachSeries.markerLineColor.getSaturation() * 100);
		double mlv = (eachSeries.markerLineColor.getBrightness() * 100);
		double mfh = eachSeries.markerFillColor.getHue();
		double mfs = (eachSeries.markerFillColor.getSaturation() * 100);
		double mfv = (eachSeries.markerFillColor.getBrightness() * 100);
		int dataThin = 10;
		int dataThin_start = 0;

		ObservableList<XYChart.Data> seriesData = eachSeries.series.getData();
		for (int index=0; index<seriesData.size(); index++){
			final int index$ = index;
			final XYChart.Data myDataPoint = seriesData.get(index);
			final Node lineSymbol = myDataPoint.getNode().lookup(".chart-line-symbol"); 
			lineSymbol.setStyle("-fx-background-color: hsb(" + mlh + "," + mls + "%," + mlv + "%), hsb(" + mfh + "," 
			+ mfs + "%," + mfv + "%);");
			
			// thin out the markers of dense series; TSI markers are always hidden
			Boolean symbolVisible = true;
			if((((index+dataThin_start)%dataThin) != 0 ) &
				((resultType.equals("extnoise") & (eachSeries.seriesChart == upperChart)) |
				 resultType.equals("TDRc") | 
				 resultType.contains("mob"))
				 || resultType.equals("TDRTSI")
				) {

				symbolVisible = false;
				lineSymbol.getStyleClass().add("hiddenSeriesPoint");
			}
			lineSymbol.setVisible(symbolVisible);

			lineSymbol.focusTraversableProperty().unbind();
			lineSymbol.setFocusTraversable(true);

			lineSymbol.setOnMouseClicked(new EventHandler<MouseEvent>(){
				@Override
				public void handle(MouseEvent event) {
					for (Node node : lowerChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
					if(upperChart != null) {
						for (Node node : upperChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
					}
					myLine.getStyleClass().add("selectedSeries");
					if(otherLine != null) {
						otherLine.getStyleClass().add("selectedSeries");
					}

					chartLegend.getSelectionModel().select(myLegendItem);

					// inspector
					chartInspector.setElements((Double)myDataPoint.getXValue(),
							((eachSeries.seriesChart == lowerChart) ||   resultType.contains("TDR") ||  resultType.contains("mob")) ? "Hz" : "s", 
							(Double)myDataPoint.getYValue(), resultType.contains("mob") ? "m/s/N" : "dB");
					
					for (Node node : lowerChart.lookupAll(".selectedSeriesPoint")) {
						node.getStyleClass().remove("selectedSeriesPoint");
					}
					if(upperChart != null) {
						for (Node node : upperChart.lookupAll(".selectedSeriesPoint")) {
							node.getStyleClass().remove("selectedSeriesPoint");
						}
					}
					lineSymbol.getStyleClass().add("selectedSeriesPoint");
					lineSymbol.requestFocus();
					TrainNoiseExpert.TNEcontroller.setLAeqValue(eachSeries.LAeq, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxValue(eachSeries.LAmax, resultType);
					TrainNoiseExpert.TNEcontroller.setLAEValue(eachSeries.LAE, resultType);
					TrainNoiseExpert.TNEcontroller.setLAeqLabel(eachSeries.LAeqLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxLabel(eachSeries.LAmaxLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAELabel(eachSeries.LAELabelString, resultType);

					event.consume();
				}
			});

			lineSymbol.setOnKeyPressed(new EventHandler<KeyEvent>(){
				@Override
				public void handle(KeyEvent ke) {
					XYChart.Data myDataPoint2 = myDataPoint;
					boolean update_the_marker_selection = false;
					int mySeriesIndex = eachSeries.seriesChart.getData().indexOf(eachSeries.series);
					int mySeriesCount = eachSeries.seriesChart.getData().size();
					
					if(ke.getCode() == KeyCode.LEFT) {
						if(index$ != 0) {
							myDataPoint2 = seriesData.get(index$-1);				
							update_the_marker_selection = true;
						}
						ke.consume();		
					}
					else if(ke.getCode() == KeyCode.RIGHT) {
						if(index$ < (seriesData.size() - 1)) {
							myDataPoint2 = seriesData.get(index$+1);	
							update_the_marker_selection = true;
						}
						ke.consume();
					}
					
					else if(ke.getCode() == KeyCode.UP){
						if(mySeriesIndex > 0){
							if(index$ < ((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex-1)).getData().size()){
								mySeriesIndex--;
								myDataPoint2 = (XYChart.Data)((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex)).getData().get(index$);
								update_the_marker_selection = true;
								
							}
						}
						ke.consume();
					}
					
					else if(ke.getCode() == KeyCode.DOWN){
						if(mySeriesIndex < mySeriesCount - 1){
							if(index$ < ((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex+1)).getData().size()){
								mySeriesIndex++;
								myDataPoint2 = (XYChart.Data)((XYChart.Series)eachSeries.seriesChart.getData().get(mySeriesIndex)).getData().get(index$);
								update_the_marker_selection = true;
							}
						}
						ke.consume();
					}

					if(ke.getCode() == KeyCode.ESCAPE) {
						for (Node node : eachSeries.seriesChart.lookupAll(".selectedSeriesPoint")) {
							node.getStyleClass().remove("selectedSeriesPoint");
						}
						chartInspector.textField.setVisible(false);
						myLine.requestFocus();
						ke.consume();		
					}
					
					if(update_the_marker_selection){
						for (Node node : TrainNoiseExpert.TNEcontroller.results_tab.getContent().lookupAll(".hiddenSeriesPoint")) {
							node.setVisible(false);
						}
						final Node lineSymbol2 = myDataPoint2.getNode().lookup(".chart-line-symbol");
						if(!lineSymbol2.isVisible()) {
							lineSymbol2.setVisible(true);
							lineSymbol2.getStyleClass().add("hiddenSeriesPoint");
						}
						chartInspector.setElements((Double)myDataPoint2.getXValue(),
								((eachSeries.seriesChart == lowerChart) || resultType.contains("TDR") ||  resultType.contains("mob")  )? "Hz" : "s", 
								(Double)myDataPoint2.getYValue(), resultType.contains("mob") ? "m/s/N" : "dB" );
						
						for (Node node : lowerChart.lookupAll(".selectedSeriesPoint")) {
							node.getStyleClass().remove("selectedSeriesPoint");
						}
						if(upperChart != null) {
							for (Node node : upperChart.lookupAll(".selectedSeriesPoint")) {
								node.getStyleClass().remove("selectedSeriesPoint");
							}
						}
						lineSymbol2.getStyleClass().add("selectedSeriesPoint");
						TrainNoiseExpert.TNEcontroller.setLAeqValue(eachSeries.LAeq, resultType);
						TrainNoiseExpert.TNEcontroller.setLAmaxValue(eachSeries.LAmax, resultType);
						TrainNoiseExpert.TNEcontroller.setLAEValue(eachSeries.LAE, resultType);
						TrainNoiseExpert.TNEcontroller.setLAeqLabel(eachSeries.LAeqLabelString, resultType);
						TrainNoiseExpert.TNEcontroller.setLAmaxLabel(eachSeries.LAmaxLabelString, resultType);
						TrainNoiseExpert.TNEcontroller.setLAELabel(eachSeries.LAELabelString, resultType);
						
						Node myLine2_lower = ((XYChart.Series)lowerChart.getData().get(mySeriesIndex)).getNode(); 
						for (Node node : lowerChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
						myLine2_lower.getStyleClass().add("selectedSeries");
						
						if(upperChart != null) {
							Node myLine2_upper = ((XYChart.Series)upperChart.getData().get(mySeriesIndex)).getNode(); 
							for (Node node : upperChart.lookupAll(".selectedSeries")) {
								node.getStyleClass().remove("selectedSeries");
							}
							myLine2_upper.getStyleClass().add("selectedSeries");
						}
						chartLegend.getSelectionModel().select(mySeriesIndex);
						lineSymbol2.requestFocus();
					}

				}
			});


		}

		// onclick for the line
		myLine.setOnMouseClicked(new EventHandler<MouseEvent>(){
			
			@Override
			public void handle(MouseEvent event) {
				for (Node node : lowerChart.lookupAll(".selectedSeries")) {
					node.getStyleClass().remove("selectedSeries");
				}
				if(upperChart != null) {
					for (Node node : upperChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
				}
				myLine.getStyleClass().add("selectedSeries");
				if(otherLine != null) {
					otherLine.getStyleClass().add("selectedSeries");
				}

				chartLegend.getSelectionModel().select(myLegendItem);

				for (Node node : lowerChart.lookupAll(".selectedSeriesPoint")) {
					node.getStyleClass().remove("selectedSeriesPoint");
				}
				if(upperChart != null) {
					for (Node node : upperChart.lookupAll(".selectedSeriesPoint")) {
						node.getStyleClass().remove("selectedSeriesPoint");
					}
				}
				
				chartInspector.textField.setVisible(false);
				TrainNoiseExpert.TNEcontroller.setLAeqValue(eachSeries.LAeq, resultType);
				TrainNoiseExpert.TNEcontroller.setLAmaxValue(eachSeries.LAmax, resultType);
				TrainNoiseExpert.TNEcontroller.setLAEValue(eachSeries.LAE, resultType);
				TrainNoiseExpert.TNEcontroller.setLAeqLabel(eachSeries.LAeqLabelString, resultType);
				TrainNoiseExpert.TNEcontroller.setLAmaxLabel(eachSeries.LAmaxLabelString, resultType);
				TrainNoiseExpert.TNEcontroller.setLAELabel(eachSeries.LAELabelString, resultType);

				myLine.requestFocus();
				
				event.consume();
				
			}
			
		});

		// key controls for line
		myLine.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			public void handle(KeyEvent ke) {
				boolean update_the_line_selection = false;
				int mySeriesIndex = eachSeries.seriesChart.getData().indexOf(eachSeries.series);
				int mySeriesCount = eachSeries.seriesChart.getData().size();
				
				if(ke.getCode() == KeyCode.UP){
					if(mySeriesIndex > 0){
						mySeriesIndex--;
						update_the_line_selection = true;
					}
					ke.consume();
				}
				else if(ke.getCode() == KeyCode.DOWN){
					if(mySeriesIndex < mySeriesCount - 1){
						mySeriesIndex++;
						update_the_line_selection = true;
					}
					ke.consume();
				}

				if(ke.getCode() == KeyCode.ESCAPE) {
					for (Node node : lowerChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
					if(upperChart != null) {
						for (Node node : upperChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
					}
					
					chartLegend.getSelectionModel().clearSelection();
					TrainNoiseExpert.TNEcontroller.setLAeqValue(null, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxValue(null, resultType);
					TrainNoiseExpert.TNEcontroller.setLAEValue(null, resultType);
					ke.consume();		
				}
				if(update_the_line_selection){
					Node myLine2_lower = ((XYChart.Series)lowerChart.getData().get(mySeriesIndex)).getNode();
					Node myLine2_upper = null; 
					for (Node node : lowerChart.lookupAll(".selectedSeries")) {
						node.getStyleClass().remove("selectedSeries");
					}
					myLine2_lower.getStyleClass().add("selectedSeries");
					if(upperChart != null) {
						myLine2_upper = ((XYChart.Series)upperChart.getData().get(mySeriesIndex)).getNode(); 
						for (Node node : upperChart.lookupAll(".selectedSeries")) {
							node.getStyleClass().remove("selectedSeries");
						}
						myLine2_upper.getStyleClass().add("selectedSeries");
					}
					chartLegend.getSelectionModel().select(mySeriesIndex);
					
					TrainNoiseExpert.TNEcontroller.setLAeqValue(chartLegend.getItems().get(mySeriesIndex).series[0].LAeq, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxValue(chartLegend.getItems().get(mySeriesIndex).series[0].LAmax, resultType);
					TrainNoiseExpert.TNEcontroller.setLAEValue(chartLegend.getItems().get(mySeriesIndex).series[0].LAE, resultType);
					TrainNoiseExpert.TNEcontroller.setLAeqLabel(chartLegend.getItems().get(mySeriesIndex).series[0].LAeqLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAmaxLabel(chartLegend.getItems().get(mySeriesIndex).series[0].LAmaxLabelString, resultType);
					TrainNoiseExpert.TNEcontroller.setLAELabel(chartLegend.getItems().get(mySeriesIndex).series[0].LAELabelString, resultType);
					
					Node myLine2 = null; 
					if(upperChart != null) {
						if(eachSeries.seriesChart == lowerChart) { 
							myLine2 = myLine2_lower;
						}
						else {
							myLine2 = myLine2_upper;
						}
					}
					else {
						myLine2 = myLine2_lower;
					}
					myLine2.requestFocus();
					

				}

			}
			
		});

	}

}

}
