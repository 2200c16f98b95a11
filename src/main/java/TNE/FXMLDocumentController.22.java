package TNE;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Locale;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

public class FXMLDocumentController implements Initializable {
    
    @FXML public TableView<TNE_property> TNE_propertyTable;
    
    public static String currentPropTable;

    public static class libItemChoice {
        public String name;
        public int dbID;
        
        libItemChoice(String name, int dbID) {
            this.dbID = dbID;
            this.name = name;
        }
        
        @Override
        public String toString() {
            return name;
        }        
    }
    
        
        public static class TNE_callback_imp implements TNE_callback {
            
            @Override
            public void call(String myValue, String myParameter, int myID) {
                // To be overriden
            }

            @Override
            public void run(String myValue) {
                // To be overriden
            }
        }
    
 
    
    
    public static class menuIcon extends Label {
        
        menuIcon(String faText) {
            setText(faText);
            getStyleClass().add("menu-icon");
            
        }
        
        menuIcon(String faText, int faSize) {
            setText(faText);
            getStyleClass().add("menu-icon");
            setStyle("-fx-font-size: " + faSize + "px;");
            
        }
    }
    

    
    
 
    
    public class TNE_propertyCell extends TableCell<TNE_property, TNE_property> {
        
        String cellType;

        
        
        @Override
        public void updateItem(TNE_property item, boolean empty){
            super.updateItem(item, empty);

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

                        helpItem.setOnAction((ActionEvent t) -> {
                            if (item.propInfo.docsLink.isFile()) {
                                try {
                                    // show HTML file in local directory
                                    hostServices.showDocument(item.propInfo.docsLink.toURI().toURL().toExternalForm());
                                } catch (MalformedURLException ex) {
                                    ;
                                }
                            } else {
                                hostServices.showDocument(item.propInfo.docsLink.toString());

                            }
                        });

                        propContextMenu.getItems().add(helpItem);

                        setContextMenu(propContextMenu);
                    }
                    
                }

            }
        }
    }

    
}
