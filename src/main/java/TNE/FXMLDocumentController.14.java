package TNE;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;

/**
 *
 *   A controller for the main TNE window. The main structure of the GUI is
 * handled by FXML, but additional features (such as tables or control linking)
 * are added programmatically.
 *
 */
public class FXMLDocumentController implements Initializable {
    @FXML
    public TreeView<TNE_DataCellItem> TNE_TreeView;
    
    @FXML
    public Group longtrainCanvas_contentGroup;
    
    
    @FXML
    private Label currentViewLabel;
 
    public TNE_library currentLibrary;

    @FXML
    public AnchorPane TNE_3dAnchor;

    @FXML
    private Label currentViewLabel1;



    public static class libItemChoice {
        public String name;
        public int dbID;
        libItemChoice(String name,int dbID){
            this.dbID=dbID;
            this.name=name;
        }
         @Override
        public String toString() {
        return name;
        } 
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

    public static class TNE_valRange{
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
                while( rsv.next() ) {valArray.add((double)rsv.getInt("VLENGTH"));}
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
    
    
    
    public TreeItem<TNE_DataCellItem>  activeTreeItem = null;  
    public void selectTreeItem(TreeItem<TNE_DataCellItem> myTreeItem){
        if (myTreeItem != null){
            activeTreeItem = myTreeItem;
             viewModel(myTreeItem);
            TNE_PropertyTable.updatePropertyTable(this,myTreeItem,"modeltree");
        }
    }
    public Group TNE_3dGroup;
    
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
}
