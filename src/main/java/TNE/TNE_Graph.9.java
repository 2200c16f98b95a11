package TNE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Rotate;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class TNE_Graph {
	
	public static void plotInputFile(File inFile, String plotDescription, String xTitle, String yTitle, String fileType) {
		plotDescription = FXMLDocumentController.isBlankOrNull(plotDescription) ? "Input file data" : plotDescription;
		xTitle = FXMLDocumentController.isBlankOrNull(xTitle) ? "x axis" : xTitle;
		yTitle = FXMLDocumentController.isBlankOrNull(yTitle) ? "y axis" : yTitle;
		if (inFile.exists()) {
			
			Boolean isToFile = FXMLDocumentController.getFileExt(inFile).equals("to");
			Boolean isWheelModesFile = FXMLDocumentController.getFileExt(inFile).equals("wheel_modes");
			Boolean isDirectivityFile = false;;
			
			// Initialize the preview window
			Dialog<String> plotDialog = new Dialog<>();
			plotDialog.setTitle("Input file data");
			plotDialog.setResizable(true);
			
			ButtonType closeBtn = ButtonType.CLOSE;
			plotDialog.getDialogPane().getButtonTypes().add(closeBtn);

			Stage dialogStage = (Stage) plotDialog.getDialogPane().getScene().getWindow();
			dialogStage.getIcons().add(new Image(((Object) TrainNoiseExpert.app).getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
			plotDialog.getDialogPane().getScene().getStylesheets().add(((Object) TrainNoiseExpert.app).getClass().getResource("TNE.css").toExternalForm());			
			
			// File path, data selector and status label
			TextField lab2 = new TextField(inFile.getPath());
				lab2.setEditable(false);
			ChoiceBox<String> dataChoice = new ChoiceBox<>();
				GridPane.setFillWidth(dataChoice, true);
			Label lab3 = new Label();
			
			GridPane grid = new GridPane();
				grid.add(new Label("File:"),		0, 0);	grid.add(lab2,			1, 0);
				grid.add(new Label("Data:"), 			0, 1);	grid.add(dataChoice, 	1, 1);
				grid.add(lab3,							1, 2);
				grid.setVgap(2);
				
				ColumnConstraints column1 = new ColumnConstraints(50,50,Double.MAX_VALUE);
				column1.setHgrow(Priority.NEVER);
				ColumnConstraints column2 = new ColumnConstraints();
				column2.setHgrow(Priority.ALWAYS);
				column2.setFillWidth(true);
				grid.getColumnConstraints().addAll(column1,column2); // label column does not grow; value column fills the width
					
			Tab plotTab = new Tab("Plot");
			Tab tableTab = new Tab("Table");

			Tab textTab = new Tab("Raw text");
				TabPane plotTabPane = new TabPane(plotTab,tableTab,textTab);
					plotTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			TextArea rawText = new TextArea();
				textTab.setContent(rawText);
				
			// Load routine
			try {
				String fileLine = "";
				FileReader fr = null;
				BufferedReader br = null;
				fr = new FileReader(inFile.getPath());
				br = new BufferedReader(fr);
				fileLine = br.readLine();
				int lineID = 0;
				int lineCount_text = 0;
				
				boolean isNarrow = false;
				while (fileLine != null) {
					if (isToFile) {
						if (lineID == 0) {
							plotDialog.setHeaderText(fileLine); // set the header line only once
						}
						String thisLine_sub = fileLine.replaceAll("(\\s|\\d|Inf|e|E|-|\\.)", "");
						if (!thisLine_sub.isEmpty()) {
							lineCount_text = (lineID==0) ? lineCount_text : lineCount_text + 1;
							if (lineCount_text == 1) {
								dataChoice.getItems().add(fileLine.trim());
							}
						} else {
							lineCount_text = 0;
						}
					}
					else {
						if (isWheelModesFile) {
							//nothing to do
						}
						else if (lineID == 0) {
							plotDialog.setHeaderText("Input file data");
							String[] myFreqData = fileLine.trim().split("\\s+");
							String inputFileType = myFreqData[0].toLowerCase();
							
							switch (inputFileType) {
							case "points":
							case "lines":
							case "areas":
								dataChoice.getItems().add("Total sound power");
								break;
							case "mndp":
								dataChoice.getItems().add("Monopole-dipole ratio");
								break;
							case "boxs":
								dataChoice.getItems().addAll("Right","Top","Left","Bottom","Front","Back");
								break;
							case "udir":
								isDirectivityFile = true;
								break;
							case "narrow":
								dataChoice.getItems().add("Narrowband spectrum");
								isNarrow = true;
								FXMLDocumentController.TNEalertClass.error("Narrowband data not yet enabled for previewing in this version of Train Noise Expert.", "Error processing file");
								break;
							default:
								throw new Exception();
							} // end read header line //
						}
					}
					
					if (!(isNarrow)) {
						rawText.setText(rawText.getText() + System.getProperty("line.separator") + fileLine);
					}
					lineID++;
					fileLine = br.readLine();
				}
				
				br.close();
				fr.close();	
				if (!(isNarrow)) {
					
					if (isWheelModesFile) {
						dataChoice.getItems().add("Wheel modes");
						dataChoice.setDisable(isWheelModesFile);
						dataChoice.setValue(dataChoice.getItems().get(0));
						plotTab.setDisable(true);
						tableTab.setDisable(true);
						plotTabPane.getSelectionModel().select(textTab);
					}
					
					else if (isDirectivityFile) {
						dataChoice.getItems().add("Directivity");
						dataChoice.setDisable(isDirectivityFile);
						dataChoice.setValue(dataChoice.getItems().get(0));
						plotTab.setDisable(true);
						tableTab.setDisable(true);
						plotTabPane.getSelectionModel().select(textTab);
					}
					
					else {
						dataChoice.setValue(dataChoice.getItems().get(0));
						String ft = fileType;
						if (fileType.equals("TDR")) {
							ft = (((String) dataChoice.getItems().get(0)).toLowerCase().contains("lateral")) ? "TDRL" : "TDRV";
						}
						String xTitleCopy = xTitle;
						String yTitleCopy = yTitle;
						dataChoice.valueProperty().addListener(new ChangeListener<String>() {
							@Override public void changed(ObservableValue ov, String  oldValue, String  newValue) {
								int plotID = dataChoice.getSelectionModel().getSelectedIndex();
								String ft = fileType;
								if (fileType.equals("TDR")) {
									ft = (newValue.toLowerCase().contains("lateral")) ? "TDRL" : "TDRV";
								}
									plotInputFile_update(inFile,ft,plotTab,tableTab,lab3,xTitleCopy,yTitleCopy,plotID); } });
						plotInputFile_update(inFile,ft,plotTab,tableTab,lab3,xTitleCopy,yTitleCopy,0);
					}
					
					VBox plotVbox = new VBox(grid, plotTabPane);
						VBox.setVgrow(grid, Priority.NEVER);
						plotVbox.setSpacing(3);
						
					plotDialog.getDialogPane().setContent(plotVbox);
					plotDialog.showAndWait();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FXMLDocumentController.TNEalertClass.error("Inconsistent data found","Error processing file");
			}
		}
		else { FXMLDocumentController.TNEalertClass.error("Input file not found at " + inFile.getPath(),"Error opening file"); }
	}
	
	public static void plotTDR() {

		// Initialize the window
		final Dialog<ButtonType> plotDialog = new Dialog<>();
			plotDialog.setTitle("Track Decay Rate");
			plotDialog.setResizable(true);
	
		ButtonType closeBtn = ButtonType.CLOSE;
		plotDialog.getDialogPane().getButtonTypes().add(closeBtn);
		Stage dialogStage = (Stage) plotDialog.getDialogPane().getScene().getWindow();
			plotDialog.getDialogPane().getScene().getStylesheets().add(((Object) TrainNoiseExpert.TNEcontroller).getClass().getResource("TNE.css").toExternalForm());
			dialogStage.getIcons().add(new Image(((Object) TrainNoiseExpert.app).getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
			plotDialog.initOwner(TrainNoiseExpert.mainStage);
			plotDialog.initModality(Modality.NONE);
			dialogStage.setMinHeight(600);
			dialogStage.setMinWidth(500);

		// Track decay rate box for refresh button and track selection
		HBox TDRHBox = new HBox();
			TDRHBox.setAlignment(Pos.CENTER_LEFT);
			Label trackLabel = new Label("Library track:"); trackLabel.setPrefWidth(80);
			ObservableList<FXMLDocumentController.libItemChoice> trackChoices = FXMLDocumentController.getGroupChoices("TRACKDATA");
			ComboBox<FXMLDocumentController.libItemChoice> trackBox = new ComboBox<FXMLDocumentController.libItemChoice>(trackChoices);
				trackBox.setValue(trackChoices.get(0));
				trackBox.setPrefWidth(150);
			Button recalcTDR_btn = new Button("Refresh");
				recalcTDR_btn.setPrefWidth(80);
		TDRHBox.getChildren().addAll(trackLabel,trackBox,recalcTDR_btn);
		
		// Hbox with Y Label, and vbox for plots
		HBox TDRHBox2 = new HBox();
			
			Label yLabel = new Label("Track decay rate (dB/m)");
				yLabel.getTransforms().add(new Rotate(-90));
				yLabel.setAlignment(Pos.CENTER);
				yLabel.setPrefWidth(200); yLabel.setPrefHeight(20);
				
			Group yLabelGroup = new Group(yLabel);
		
			VBox plotsVBox = new VBox();
			plotsVBox.setSpacing(8);
			
				plotsVBox.setMinWidth(-1);
				plotsVBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
				plotsVBox.setFillWidth(true);
				plotsVBox.setAlignment(Pos.CENTER);
				VBox.setVgrow(plotsVBox,Priority.ALWAYS);
				
				GridPane plotVGridPane = new GridPane();
					plotVGridPane.setMinSize(-1,-1);
					plotVGridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					plotVGridPane.getColumnConstraints().add(new ColumnConstraints(10,-1, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true));
					plotVGridPane.getRowConstraints().add(new RowConstraints(-1, -1, -1, Priority.NEVER, VPos.CENTER, false));
					plotVGridPane.getRowConstraints().add(new RowConstraints(-1, -1, Double.MAX_VALUE, Priority.ALWAYS, VPos.CENTER, true));
					VBox.setVgrow(plotVGridPane,Priority.ALWAYS);
				
				GridPane plotLGridPane = new GridPane();
					plotLGridPane.setMinSize(-1,-1);
					plotLGridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					plotLGridPane.getColumnConstraints().add(new ColumnConstraints(10,-1, Double.MAX_VALUE, Priority.ALWAYS, HPos.CENTER, true));
					plotLGridPane.getRowConstraints().add(new RowConstraints(-1, -1, -1, Priority.NEVER, VPos.CENTER, false));
					plotLGridPane.getRowConstraints().add(new RowConstraints(-1, -1, Double.MAX_VALUE, Priority.ALWAYS, VPos.CENTER, true));
		
					VBox.setVgrow(plotLGridPane,Priority.ALWAYS);
				
				Label vTitle = new Label("Vertical");
				Label lTitle = new Label("Lateral");
				
				StackPane plotvStack = new StackPane();
					plotvStack.setMinSize(-1,-1);
					plotvStack.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					plotvStack.setPrefSize(600,300);

				StackPane plotlStack = new StackPane();
					plotlStack.setPrefSize(600,300);
					plotlStack.setMinSize(-1,-1);
					plotlStack.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
					
				plotVGridPane.add(vTitle,0,0);
				plotLGridPane.add(lTitle,0,0);
				plotVGridPane.add(plotvStack,0,1);
				plotLGridPane.add(plotlStack,0,1);
				
				GridPane.setHalignment(vTitle,HPos.CENTER);
				GridPane.setHalignment(lTitle,HPos.CENTER);
				GridPane.setVgrow(vTitle,Priority.NEVER);
				GridPane.setVgrow(lTitle,Priority.NEVER);
				
			Rectangle legcRect = new Rectangle(20,3,TNE_Color(0));
			Rectangle legfRect = new Rectangle(20,3,TNE_Color(1));
			Line legcLine = new Line(0,0,20,0);
			Line legfLine = new Line(0,0,20,0);
			Line legTSILine = new Line(0,0,20,0);
			legcLine.setStyle("-fx-stroke-width: 3; -fx-stroke:rgb(31 ,119,180);");
			legfLine.setStyle("-fx-stroke-width: 3; -fx-stroke:rgb(255,127, 14);");
			legTSILine.setStyle("-fx-stroke-width: 3; -fx-stroke:lightgray; -fx-stroke-dash-array: 2 12 12 2;");
			HBox legBox = new HBox(legcLine, new Label("Calculated  "), legfLine, new Label("TDR file"), legTSILine, new Label("TSI"));
				legBox.setSpacing(5);
				legBox.setAlignment(Pos.CENTER);
			plotsVBox.getChildren().addAll(legBox,plotVGridPane,new Separator(),plotLGridPane);

		TDRHBox2.getChildren().addAll(yLabelGroup,plotsVBox);
			TDRHBox2.setAlignment(Pos.CENTER);
			TDRHBox2.setFillHeight(true);
			TDRHBox2.setSpacing(10);
			TDRHBox2.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			TDRHBox2.setId("TDRplotstuff");
				HBox.setHgrow(yLabelGroup,Priority.NEVER);
				HBox.setHgrow(plotsVBox,Priority.ALWAYS);
				VBox.setVgrow(TDRHBox2,Priority.ALWAYS);
			
				VBox.setVgrow(TDRHBox,Priority.NEVER);
			
		VBox TDRVBox = new VBox(TDRHBox,new Separator(),TDRHBox2);
			TDRVBox.setPadding(new Insets(20));
			TDRVBox.setSpacing(20);
				TDRVBox.setMinSize(-1,-1);
				TDRVBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
				TDRVBox.setFillWidth(true);
		
		recalcTDR_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {

            	plotTDR_update(plotvStack,plotlStack,(FXMLDocumentController.libItemChoice) trackBox.getValue());
            }
        });
		
		trackBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
            	
            	plotTDR_update(plotvStack,plotlStack,(FXMLDocumentController.libItemChoice) trackBox.getValue());
            }
        });
		
		plotDialog.getDialogPane().setOnKeyPressed((KeyEvent keyEvent) -> _lambda$plotTDR$0(plotDialog, closeBtn, keyEvent));
		
		addChartContextMenus(null, plotsVBox, dialogStage);
		
		plotTDR_update(plotvStack,plotlStack,(FXMLDocumentController.libItemChoice) trackBox.getValue());
		
		plotDialog.getDialogPane().setContent(TDRVBox);
		plotDialog.show();
		
		if (TNE_Database.TNE_dbval_isPresent("SITUATIONS","TRACKSUPPORTTYPE", "Discrete")) {
			FXMLDocumentController.TNEalertClass.warning("Track decay rates in the following window are shown for continuous supports; discrete supports will be "
					+ "accommodated in a future release.\n\n"
					+ "For track decay rates for discrete supports, please see results from a rolling noise calculation."
					, "Track Decay Rate calculation");
		}
	}
	
}
