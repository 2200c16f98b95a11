package TNE;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Optional;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import net.lingala.zip4j.core.ZipFile;

public class FXMLDocumentController implements Initializable {
    
    @FXML public TreeView<TNE_DataCellItem> TNE_TreeView;
   
    public TNE_License active_TNE_License;

    public static boolean TNEproject_dirty = false;
    public static boolean TNEproject_isNew = true;
    public static boolean TNEproject_isStarting = true;
    
    public TreeItem<TNE_DataCellItem> activeTreeItem = null;
    
    @FXML private ScrollPane modelView_scrollPane;
       
    //<editor-fold defaultstate="collapsed" desc="menu lists">
    @FXML private MenuItem TNEmenu_save;
    @FXML private MenuItem TNEmenu_import;
    
    private recentFiles TNE_recentFiles = new recentFiles();
    
    public TNE_library currentLibrary;
    
    @FXML private MenuButton lib_addNew_menubtn;
    @FXML private Button libImportBtn;
    
    @FXML private MenuItem runExternal_menubtn;
    @FXML private MenuItem runRolling_menubtn;
    @FXML private MenuItem openResultsReview_menubtn;
    @FXML private MenuItem TNEmenu_gotoFolder;
    @FXML private MenuItem runAuralisation_menubtn;
    @FXML private MenuItem runBE_menubtn;
    @FXML private MenuItem fitGroup_menubtn;
    @FXML public MenuItem exportNoiseMap_menubtn;
    @FXML private MenuItem checkVersion_menubtn;
    
    
    //</editor-fold>
    
    
    
    //Save the current project under a new name
    @FXML public void saveProjectAs() {
        boolean all_ok = true;
        
        //Enter project name
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Train Noise Expert - Input");
        dialog.setHeaderText("Save as...");
        dialog.setContentText("Enter project name:");
        dialog.initOwner(TrainNoiseExpert.mainStage);
        Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        Optional<String> newProjName_input = dialog.showAndWait();
        String newProjName = null;
        if (newProjName_input.isPresent())
            newProjName = newProjName_input.get();
        if (!isBlankOrNull(newProjName)) {
            //check invalid characters
            if (containsSpecialCharacters(newProjName)) {
                TNEalertClass.error("Project name cannot contain special characters, please choose another name","Invalid Project Name");
                all_ok = false;
            }
        } else
            all_ok = false;
        
        File projParent = null;
        File projFolder = null;
        if (all_ok) {
            //Enter project location
            DirectoryChooser fileChooser = new DirectoryChooser();
            fileChooser.setTitle("Select project location");
            projParent = fileChooser.showDialog(TrainNoiseExpert.mainStage);
        
            if (projParent == null) 
                all_ok = false;
            else {
                projFolder = new File(projParent,newProjName);
                if (projFolder.exists()) {
                    TNEalertClass.error("Project already exists in this location, please choose another name","Invalid Project Name");
                    all_ok = false;
                }
            }
        }
        
        if (all_ok) {
            try {
                Path myPath;
                //create project folder
                myPath = Files.createDirectories(projFolder.toPath());
                //create results folder
                TrainNoiseExpert.TNE_projectPath = projFolder.getPath();
                File resultsFolder = new File(projFolder,"Results");
                myPath = Files.createDirectories(resultsFolder.toPath());
                //save project
                TrainNoiseExpert.TNE_projectName = newProjName;
                saveProject();
                TrainNoiseExpert.mainStage.setTitle(TrainNoiseExpert.TNE_projectName + (TrainNoiseExpert.readOnly ? " (Read only)" : "") + " - Train Noise Expert" + (TrainNoiseExpert.demoMode ? " [DEMO]" : ""));
                TNEproject_isNew = false;
                TNEproject_dirty(false);
                TNE_recentFiles.add(projFolder.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                TNEalertClass.error("Error saving project in " + projFolder,"Saving project");
            }
        }
    }
    
    
    //Open an existing project from a user-selected file
    @FXML public void openProject() {
        ButtonType saveConfirm = saveConfirmation();
        if (saveConfirm != ButtonType.CANCEL) {
            //Open a previous project:
            DirectoryChooser fileChooser = new DirectoryChooser();
            fileChooser.setTitle("Open project file");
            File projFile = fileChooser.showDialog(TrainNoiseExpert.mainStage);
            if (projFile != null)
                openProject(projFile,false);
        }
    }
    
    
    //Open an existing project from a specified file name
    public void openProject(File projLocation, boolean confirmToSave) {
        ButtonType saveConfirm = ButtonType.NO;
        if (confirmToSave) {
            saveConfirm = saveConfirmation();
        }
        if (saveConfirm != ButtonType.CANCEL) {
            boolean openFromTemplate = (projLocation == null);
            boolean openFromResults = false;
            if (projLocation != null) {
                openFromResults = projLocation.getParentFile().getName().equals("Results");
            }
                
            File modelFile;
            if (openFromTemplate) {
                TNElog("Initialising new project");
                TrainNoiseExpert.TNE_projectName = "New Project";
                modelFile = new File(new File(TrainNoiseExpert.TNE_templatePath),"default.tnem");
            } else if (openFromResults) {
                TrainNoiseExpert.TNE_projectName = projLocation.getParentFile().getParentFile().getName() + "_" + projLocation.getName();
                TNElog("Opening results model: " + TrainNoiseExpert.TNE_projectName);
                modelFile = new File(projLocation,"modelarchive.tnem");
                
            } else {
                TrainNoiseExpert.TNE_projectName = projLocation.getName();
                TNElog("Opening project: " + TrainNoiseExpert.TNE_projectName);
                modelFile = new File(projLocation,"model.tnem");
                TNE_recentFiles.add(projLocation.getPath());
            }
            
            if (!modelFile.exists()) {
                TNEprint(modelFile);
                TNEalertClass.error("Model file (model.tnem) not found in directory!","Error opening model");
            } else {
                TNEprint("Opening project from: " + modelFile.getPath());


                //Clear project
                clearProject();

                //Load from model file
                TNE_Database.load(modelFile, this);

                if (!openFromTemplate && !openFromResults) {
                    TrainNoiseExpert.TNE_projectPath = projLocation.getPath();
                    
                    //If not read-only, create a shortcut to the template data in the project folder:
                    if (!TrainNoiseExpert.readOnly) {
                        File templateShortcut = new File(TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                        if (!templateShortcut.exists()) {
                            try {
                                TrainNoiseExpert.app.ExportResource("lib/" + "Train Noise Expert - template data.lnk", TrainNoiseExpert.TNE_projectPath + "/Train Noise Expert - template data.lnk");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                initialiseTreeView();
                if (currentLibrary==null)
                {
                    initialiseLibraryTable();
                } else {
                    currentLibrary.refresh();
                }
                modelView_scrollPane.setVvalue(0.5);

                TNEproject_isNew = false;
                TNEproject_dirty(false);
                enableOptions();
                if (!TNEproject_isStarting)
                    TrainNoiseExpert.mainStage.setTitle(TrainNoiseExpert.TNE_projectName + (TrainNoiseExpert.readOnly ? " (Read only)" : "") + " - Train Noise Expert" + (TrainNoiseExpert.demoMode ? " [DEMO]" : ""));
            }
        }
        
    }
    
    
    //Provide prompt if needed to save dirty project
    public ButtonType saveConfirmation() {
        ButtonType myReturn;
        if (TNEproject_dirty) {
            //Save changes to current project?
            ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.YES, ButtonType.NO, ButtonType.CANCEL};
            Optional<ButtonType> result = TNEalertClass.alert("Save changes to current project?",null,"Train Noise Expert - Save",Alert.AlertType.NONE, TrainNoiseExpert.mainStage, myButtonTypes);
            if (result.isPresent()) {
                myReturn = result.get();
                if (myReturn == ButtonType.YES) {
                    if (!TNEproject_isNew && !TrainNoiseExpert.readOnly)
                        saveProject();
                    else
                        saveProjectAs();
                }
            } else
                myReturn = ButtonType.CANCEL;
        } else {
            myReturn = ButtonType.NO;
        }
        return myReturn;
    }
    
    
    @FXML public void newProject() {
        ButtonType saveConfirm = saveConfirmation();
        if (saveConfirm != ButtonType.CANCEL) {
            openProject(null,false);
            TNEproject_isNew = true;
        }
    }
    
    
    //Reload project
    @FXML public void reloadProject() {
        ButtonType[] myButtonTypes = new ButtonType[]{ButtonType.OK, ButtonType.CANCEL};
        Optional<ButtonType> result = TNEalertClass.alert("This will reload the current project; any changes will be lost.\n\nContinue?",null,"Train Noise Expert - Reload project", Alert.AlertType.WARNING, TrainNoiseExpert.mainStage, myButtonTypes);
        if (result.isPresent()) {
            if (result.get() == ButtonType.OK) {
                if (TrainNoiseExpert.TNE_projectName.equals("New Project"))
                    openProject(null, false);
                else
                    openProject(new File(TrainNoiseExpert.TNE_projectPath), false);
            }
        }
    }
    
    
    /**
     * Refresh current tree view (for example following changes to results)
     */
    
    public void refreshTreeView() {
        ArrayList currentItemAddress = getTreeItemAddress(activeTreeItem);
        Boolean wasExpanded = activeTreeItem.isExpanded();
        initialiseTreeView();
        activeTreeItem = getTreeItem_fromAddress(currentItemAddress,TNE_TreeView);
        TNE_TreeView.getSelectionModel().select(activeTreeItem);
        activeTreeItem.setExpanded(wasExpanded);
        TNE_TreeView.requestFocus();
    }
    
    
    /**
     * Close database connections
    */
    public void restartDatabase() {
        Connection con = null;
        try
        {
            // the shutdown=true attribute shuts down Derby
            con = DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
        }
        catch (SQLException err)
        {
            TNEprint(err.getMessage());
        }
        finally
        {
            try
            {
                if (con != null)
                {
                    con.close();
                }
            } catch (Exception e)
            {
            }
        }
    }
    
   
    
    private void loadTNEdatabase(File dBlocation) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        File myPath = new File(TrainNoiseExpert.TNE_dBpath);
        myPath.delete();
        
        try
        {
            //unzip archive:
            ZipFile zipFile = new ZipFile(dBlocation);
            zipFile.extractAll(myPath.getParent());
            
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url,"","");
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            //Load project info
            rs = stmt.executeQuery("SELECT * FROM PROJECTINFO WHERE PROJECTPARAMETER=\'TNEVERSION\'");
            rs.first();
            String myValue = rs.getString("PROJECTVALUE");
            TNEprint("... project version is " + (int) Double.parseDouble(myValue));
            if ((int) Double.parseDouble(myValue) < TrainNoiseExpert.fileVersion) {
                TNEalertClass.warning("This project is from a previous version of Train Noise Expert.  Some features may be incomplete.","Old project version");
            }    
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try  {if (rs != null)   {  rs.close();  }} catch (Exception e) {}
            try  {if (stmt != null)   {  stmt.close();  }} catch (Exception e) {}
            try  {  if (con != null)  {  con.close();  }  } catch (Exception e) {}
        }
    }
    
    
    public void TNEproject_dirty(boolean isDirty) {
        TNEproject_dirty = isDirty;
        TNEmenu_save.setDisable(!isDirty || TNEproject_isNew || TrainNoiseExpert.readOnly);
    }
    
    public String defFilePath_long(String myString) {
        return new defFilePath(myString).longPath;
    }
    
    public static void checkReceiver(double inY) throws TrainNoiseExpert.TNEexception
    {
        if (inY==0)
            throw new TrainNoiseExpert.TNEexception("RECEIVERYZERO");
    }
    
    //Get the label and status information from a grouping in the database:
    public String[] getGroupingInfo(int groupID) {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String[] returnString = {null,null};
        try
        {
            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            con = DriverManager.getConnection(url,"","");

            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery("SELECT * FROM GROUPINGS WHERE ID=" + groupID);
            rs.first();
            returnString[0] = rs.getString("LABEL");
            returnString[1] = rs.getString("STATUS");
        }
        catch (SQLException err)
        {
            TNEprint(err.getMessage());
        }
        finally
        {
            try  {if (rs != null)   {  rs.close();  }} catch (Exception e) {}
            try  {if (stmt != null)   {  stmt.close();  }} catch (Exception e) {}
            try  {  if (con != null)  {  con.close();  }  } catch (Exception e) {}
        }
        return returnString;
    }
    
    public static Double TNE_string2double(String doubleStrIn) {
        String copyString = doubleStrIn;
        Boolean isNeg = doubleStrIn.trim().startsWith("-");
        doubleStrIn = doubleStrIn.replaceAll("[^\\d,\\.]++","");
        
        //If contains something like .4,3 then remove . and change , to .
        //else if contains something like ,4.3 then remove ,
        //else change , to .
        Double returnDouble;
        if (doubleStrIn.matches(".+\\.\\d+,\\d+$")) {
            returnDouble = Double.parseDouble(doubleStrIn.replaceAll("\\.","").replaceAll(",","."));
        } else if (doubleStrIn.matches(".+,\\d+\\.\\d+$")) {
            returnDouble = Double.parseDouble(doubleStrIn.replaceAll(",",""));
        } else
            returnDouble = Double.parseDouble(doubleStrIn.replaceAll(",","."));
        
        if (isNeg)
            returnDouble = 0-returnDouble;
        
        return returnDouble;
    }
    
    public void enableOptions() {
        enableOptions(active_TNE_License);
    }
    
    public void enableOptions(TNE_License aLicense) {
        //Disable some options if a new project:
        if (TrainNoiseExpert.TNE_projectName.equals("New Project")) {
            TNEprint("Enabling options, new project","cyan");
            runExternal_menubtn.setDisable(true);
            runRolling_menubtn.setDisable(true);
            runAuralisation_menubtn.setDisable(true);
            runBE_menubtn.setDisable(true);
            fitGroup_menubtn.setDisable(true);
            exportNoiseMap_menubtn.setDisable(true);
            openResultsReview_menubtn.setDisable(true);
            TNEmenu_gotoFolder.setDisable(true);
            checkVersion_menubtn.setDisable(aLicense == null || aLicense.lic_activesupport == null || !aLicense.lic_activesupport);
        
        //Disable more options if editing is prevented:
        } else if (TrainNoiseExpert.preventEdit) {
            TNEprint("Enabling options, preventing edits","cyan");
            runExternal_menubtn.setDisable(true);
            runRolling_menubtn.setDisable(true);
            runAuralisation_menubtn.setDisable(true);
            runBE_menubtn.setDisable(true);
            fitGroup_menubtn.setDisable(true);
            exportNoiseMap_menubtn.setDisable(true);
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            checkVersion_menubtn.setDisable(aLicense == null || aLicense.lic_activesupport == null || !aLicense.lic_activesupport);

        //Disable options according to license
        } else if (aLicense != null){
            TNEprint("Enabling options, licence found","cyan");
            runExternal_menubtn.setDisable(!isLicensedOption("External",aLicense));
            fitGroup_menubtn.setDisable(!isLicensedOption("External",aLicense));
            runRolling_menubtn.setDisable(!isLicensedOption("Rolling",aLicense));
            runAuralisation_menubtn.setDisable(!isLicensedOption("Auralisation",aLicense));
            runBE_menubtn.setDisable(!isLicensedOption("Interior",aLicense));
            exportNoiseMap_menubtn.setDisable(!isLicensedOption("External",aLicense) || !isLicensedOption("Rolling",aLicense));
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            checkVersion_menubtn.setDisable(aLicense.lic_activesupport == null || !aLicense.lic_activesupport);
        } else {
            TNEprint("Enabling options, no licence","cyan");
            runExternal_menubtn.setDisable(true);
            fitGroup_menubtn.setDisable(true);
            runRolling_menubtn.setDisable(true);
            runAuralisation_menubtn.setDisable(true);
            runBE_menubtn.setDisable(true);
            exportNoiseMap_menubtn.setDisable(true);
            openResultsReview_menubtn.setDisable(false);
            TNEmenu_gotoFolder.setDisable(false);
            checkVersion_menubtn.setDisable(true);
        }
        
        //Disable edit options if set in the preferences
        lib_addNew_menubtn.setDisable(TrainNoiseExpert.preventEdit);
        TNEmenu_import.setDisable(TrainNoiseExpert.preventEdit);
        libImportBtn.setDisable(TrainNoiseExpert.preventEdit);
        
        exportNoiseMap_menubtn.setVisible(TrainNoiseExpert.TNEpref_AllowBeta);
       
    }
    
    public boolean isLicensedOption(String myOption) {
        return isLicensedOption(myOption,active_TNE_License);
    }
    
    public boolean isLicensedOption(String myOption, TNE_License aLicense) {
        boolean myBoo=false;
        for (String thisOption : aLicense.lic_modules) {
            if (thisOption.equals("Option: " + myOption)) {
                myBoo = true;
                break;
            }
        }
        return myBoo;      
    }

    
    
    
   
    public void recheckLicence() {
        //if last validated more than 1 day ago:
        if (active_TNE_License.lic_lastchecked.isBefore(LocalDateTime.now().minusDays(1))) {
            active_TNE_License.fullCheck();
        }
    }
  
}
