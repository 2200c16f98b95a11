package TNE;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

public class FXMLDocumentController implements Initializable {

    @FXML
    private Menu recentProjects_MenuItem;

            
    public class TNE_propertyCell extends TableCell<TNE_property, TNE_property> {
                
        private static void gotoDocsFromItem(TNE_property item, ActionEvent event){
            //open the docs page linked to the clicked property.
            item.propInfo.gotoDocs();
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

    //************************************** CLASS THAT STORES MODEL VIEW OBJECTS
    public class TNE_modelView{
        public StackPane modelView2D;
        public Group modelView3D;
        public Group modelView3D_labels;
        public double fullTrainLength; //the length of the whole train.
        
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
        
    //***************************************** FONT AWESOME MENU ICON ********************************************
    public static class menuIcon extends Label {
        menuIcon(String faText){
            setText(faText);
            getStyleClass().add("menu-icon");
        }
        menuIcon(String faText, int faSize){
            setText(faText);
            getStyleClass().add("menu-icon");
            setStyle("-fx-font-size: " + faSize + "px;");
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

    //******************************************** PROPERTY INFO OBJECT
    public static class TNE_propInfo{ //property column tooltip information.
        
        // infoTxt is required; docsLink is optional and points to the property's docs page.
        
        private final String infoTxt;
        private final String docsLink;
        
        TNE_propInfo(String infoTxt){
            this.infoTxt = infoTxt;
            this.docsLink = null;
        }
        
        TNE_propInfo(String infoTxt, String docsLink){
            this.infoTxt = infoTxt;
            this.docsLink = docsLink;
        }
        
        public String get(){
            return infoTxt;
        }
        
        public void gotoDocs(){
            if (docsLink != null){
                TrainNoiseExpert.TNEcontroller.openDocs("docs/" + docsLink);
            }
        }
        
    }
    
    //******************************************** PROPERTY OUTLIER RANGES
    public static class TNE_valRange{ //reasonable value range
        
        public Double minVal;
        public Double maxVal;
        public String units;
        
        TNE_valRange(Double minVal, Double maxVal, String units){
            this.minVal = minVal;
            this.maxVal = maxVal;
            this.units = units;
        }
        
    }

}
