package TNE;
import java.util.Locale;
import java.util.Optional;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

// custom dialogs
public class TNE_PropertyTable {

    static public void showIGdialog(String dbTable, int dbID, FXMLDocumentController.TNE_callback_imp myCallback) {
        Dialog<ButtonType> IGDialog = new Dialog<>();
        IGDialog.setTitle("Insertion gain data");
        IGDialog.setResizable(false);
        IGDialog.initOwner(TrainNoiseExpert.mainStage);
        Stage IGStage = (Stage) IGDialog.getDialogPane().getScene().getWindow();
        IGStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        
        IGDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);        
        
        TextField setallField = new TextField("0.0");
        Label setallLabel = new Label("Set all:");
        Button setallBtn = new Button("Set");
        setallLabel.setPrefWidth(70);
        setallField.setPrefWidth(40);
        HBox hbox1 = new HBox(setallLabel, setallField, setallBtn);
        hbox1.setAlignment(Pos.CENTER_LEFT);
        
        TextField pasteCSVField = new TextField("");
        Label pasteLabel = new Label("Paste CSV:");
        Button pasteCSVBtn = new Button("Set");
        pasteLabel.setPrefWidth(70);
        pasteCSVField.setPrefWidth(150);
        HBox hbox2 = new HBox(pasteLabel, pasteCSVField, pasteCSVBtn);
        hbox2.setAlignment(Pos.CENTER_LEFT);
                        
        TableView IGtable = new TableView();
        IGtable.setEditable(true);
        
        // create columns
        TableColumn freqCol = new TableColumn("Frequency (Hz)");
        TableColumn valCol = new TableColumn("Insertion Gain (dB)");
        
        IGtable.getColumns().addAll(freqCol, valCol);
        
        // get current IG values from db as string
        String specValueString = new TNE_Database.TNE_dbval(dbTable,"IGAIN",dbID,"String").valString;
        pasteCSVField.setText(specValueString);
        String[] specValuesString = specValueString.split(",", -1);
        
        // populate data object
        ObservableList<TNE_spectrumValue> data = FXCollections.observableArrayList();
        for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
        {
            data.add(new TNE_spectrumValue(TNE_Calcs.stdFreqs[i],Double.valueOf(specValuesString[i])));
        }
        
        // associate with columns
        freqCol.setCellValueFactory(new PropertyValueFactory<TNE_spectrumValue,Double>("freq"));
        valCol.setCellValueFactory(new PropertyValueFactory<TNE_spectrumValue,Double>("val"));
        valCol.setCellFactory(TextFieldTableCell.forTableColumn());
        
        valCol.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<TNE_spectrumValue, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<TNE_spectrumValue, String> t)
                {
                    if (Double.valueOf(t.getNewValue()) > -1000 && Double.valueOf(t.getNewValue()) < 999.9)
                    { // set new value if value is valid
                        ((TNE_spectrumValue) t.getTableView().getItems().get(t.getTablePosition().getRow())).setVal(String.format(Locale.UK,"%1$.1f",Double.valueOf(t.getNewValue())));
                    }
                    else 
                    { // revert to old value
                        ((TNE_spectrumValue) t.getTableView().getItems().get(t.getTablePosition().getRow())).setVal(String.format(Locale.UK,"%1$.1f",Double.valueOf(t.getOldValue())));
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
                String[] CSVstrings = CSVstring.split(",", -1); // might contain garbage
                if (CSVstrings.length != 31)
                {
                    FXMLDocumentController.TNEalertClass.error("Expecting 31 comma-separated values (20-20000 Hz).", "Invalid Data");
                }
                else
                {
                    // populate data object
                    ObservableList<TNE_spectrumValue> data = FXCollections.observableArrayList();
                    for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
                    {
                        Double val = FXMLDocumentController.TNE_string2double(CSVstrings[i]);
                        if (val < -999.9)
                            val = -999.9;
                        if (val > 1000.0)
                            val = 999.9;
                        data.add(new TNE_spectrumValue(TNE_Calcs.stdFreqs[i],val));
                    }
                    IGtable.setItems(data);
                    IGtable.refresh();
                }
            }
        });

        setallBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) { 
                
                Double valDouble = FXMLDocumentController.TNE_string2double(setallField.getText());
                if (valDouble == null || valDouble < -999.9 || valDouble > 1000.0)
                    FXMLDocumentController.TNEalertClass.error("Error in value, must be between -1000 and 1000 dB.", "Invalid Data");
                else
                {
                    ObservableList<TNE_spectrumValue> data = FXCollections.observableArrayList();
                    for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
                    {
                        data.add(new TNE_spectrumValue(TNE_Calcs.stdFreqs[i],valDouble));
                    }
                    IGtable.setItems(data);
                    IGtable.refresh();
                }
            }
        });
        
        VBox vbox = new VBox();
        vbox.setSpacing(5.0);
        vbox.getChildren().addAll(hbox1, hbox2, IGtable);
                
        IGDialog.getDialogPane().setContent(vbox);                      
        Optional<ButtonType> myResult = IGDialog.showAndWait();

        // commit data          
        if (myResult.get() == ButtonType.OK)
        {
            String exportString = "";
            
            for (int i=0; i < TNE_Calcs.stdFreqs.length; i++)
            {
                TNE_spectrumValue thisSpecValue = (TNE_spectrumValue) IGtable.getItems().get(i);
                exportString = exportString + (i==0 ? "" : ",") + String.format(Locale.UK,"%1$.1f",Double.valueOf(thisSpecValue.getVal()));
            }
            
            TNE_Database.commitFormData(dbTable,"IGAIN",dbID,"String",exportString); // comma separated values
            myCallback.call("","",0);
        }
    }
    
    static public void showTrainSpeedsDialog(int dbID, FXMLDocumentController.TNE_callback_imp myCallback) {
        Dialog<ButtonType> TSDialog = new Dialog<>();
        TSDialog.setTitle("Train speeds");
        TSDialog.setResizable(false);
        TSDialog.initOwner(TrainNoiseExpert.mainStage);
        Stage IGStage = (Stage) TSDialog.getDialogPane().getScene().getWindow();
        IGStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        
        TSDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);        
        
        TextField pasteCSVField = new TextField("");
        Label pasteLabel = new Label("Speeds (kph):");
        Button pasteCSVBtn = new Button("Set");
        pasteLabel.setPrefWidth(70);
        pasteCSVField.setPrefWidth(150);
        HBox hbox2 = new HBox(pasteLabel, pasteCSVField, pasteCSVBtn);
        hbox2.setAlignment(Pos.CENTER_LEFT);
                        
        Label listLabel = new Label("Speeds (kph):");
        ListView<String> TSList = new ListView<>();
        TSList.setEditable(false);
        
                
        // get current train speeds from db as string
        String speedValueString = new TNE_Database.TNE_dbval("SITUATIONS","TRAINSPEEDS",dbID,"String").valString;
        pasteCSVField.setText(speedValueString);
        String[] speedValuesString = speedValueString.split(",", -1);
        
        // populate data object
        ObservableList<String> data = FXCollections.observableArrayList();
        for (int i=0; i < speedValuesString.length; i++)
        {
            data.add(speedValuesString[i]);
        }
        
        TSList.setItems(data);
                
        pasteCSVBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {    
                String CSVstring = pasteCSVField.getText().replaceAll("\\t", ",");
                String[] CSVstrings = CSVstring.split(",", -1); // might contain garbage
                boolean dataError = false;
                for (int i=0; i< CSVstrings.length; i++)
                {
                    String thisString = CSVstrings[i];
                    thisString = thisString.replaceAll("[^\\d,\\.]++","");
                    if (!FXMLDocumentController.isNumeric(thisString) || !(Double.parseDouble(thisString) >= 0.0) || !(Double.parseDouble(thisString) <= 1000.0))
                    {
                        dataError = true;
                        break;
                    }
                    if (i > 0 && Double.parseDouble(thisString) <= Double.parseDouble(CSVstrings[i-1].replaceAll("[^\\d,\\.]++","")) )
                    {
                        dataError = true;
                        break;
                    }
                }
                if (dataError)
                {
                    FXMLDocumentController.TNEalertClass.error("Data must be between 0-1000 km/h, in ascending order, with no duplicates.", "Invalid Data");
                }
                else
                {
                    // populate data object
                    ObservableList<String> data = FXCollections.observableArrayList();
                    for (int i=0; i < CSVstrings.length; i++)
                    {
                        String thisString = CSVstrings[i];
                        thisString = thisString.replaceAll("[^\\d,\\.]++","");
                        Double val = FXMLDocumentController.TNE_string2double(thisString);
                        data.add(String.format(Locale.UK,"%1$.1f",val));
                    }
                    TSList.setItems(data);
                    TSList.refresh();
                }
            }
        });
        
        VBox vbox = new VBox();
        vbox.setSpacing(5.0);
        vbox.getChildren().addAll(hbox2, listLabel, TSList);
                
        TSDialog.getDialogPane().setContent(vbox);                      
        Optional<ButtonType> myResult = TSDialog.showAndWait();
        
        // commit data          
        if (myResult.get() == ButtonType.OK)
        {
            String exportString = "";
            
            for (int i=0; i < TSList.getItems().size(); i++)
            {
                String thisValue = (String) TSList.getItems().get(i);
                exportString = exportString + (i==0 ? "" : ",") + String.format(Locale.UK,"%1$.1f",Double.valueOf(thisValue));
            }
            
            TNE_Database.commitFormData("SITUATIONS","TRAINSPEEDS",dbID,"String",exportString); // comma separated values
            myCallback.call("","",0);
        }
    }

    // A spectrum value for use in TableView
    public static class TNE_spectrumValue {

        private final SimpleDoubleProperty freq;
        private final SimpleDoubleProperty val;

        TNE_spectrumValue(double freq, double val) {
            this.freq = new SimpleDoubleProperty(freq);
            this.val = new SimpleDoubleProperty(val);
        }

        public String getFreq() {
            return String.format(Locale.UK,"%1$.0f",freq.get());
        }

        public void setFreq(double freq) {
            this.freq.set(freq);
        }

        public String getVal() {
            return String.format(Locale.UK,"%1$.1f",val.get());
        }

        public void setVal(String val) {
            this.val.set(FXMLDocumentController.TNE_string2double(val));
        }
        
        public double getValDouble() {
            return val.get();
        }

        public double getFreqDouble() {
            return freq.get();
        }
    }

}
