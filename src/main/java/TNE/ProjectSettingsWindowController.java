/*
 * Runs the project settings window. It shows the calculation settings read from the CALCSETTINGS
 * table of an embedded Derby database, and it manages the project's read-only, prevent-edit and
 * password options. Each change to an option writes project info through TNE_Database, updates the
 * static state held on TrainNoiseExpert, and refreshes the controls and the main window title. It
 * then either saves the project or marks it dirty. The updateProject flag silences the checkbox
 * listeners while the code sets checkbox values itself. Because it starts false, the listeners do
 * nothing until projectSettings_openevent has loaded the table, synced the controls and set the
 * flag.
 */
package TNE;

import TNE.CustomClasses.NewPasswordDialog;
import TNE.CustomClasses.PasswordDialog;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;

public class ProjectSettingsWindowController implements Initializable
{
    
    public TextField PS_minfreq_box;
    /**
     * Each refresh replaces this with a newly built table, so after the first refresh it no longer
     * refers to the FXML-injected instance.
     */
    @FXML private TableView <FXMLDocumentController.TNE_property> TNE_projSettingsTable;
    @FXML private AnchorPane projectSettingsTableAnchor;
    @FXML private Button TNE_password_btn;
    @FXML private CheckBox TNE_preventEdit_check;
    @FXML private CheckBox TNE_readOnly_check;
    
    /**
     * Guard for the checkbox listeners: while false, changes to the checkbox selection are treated
     * as programmatic and do not write to the database or trigger a save.
     */
    private boolean updateProject = false;
    
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        
        TNE_readOnly_check.setTooltip(new Tooltip("Select to prevent saving over this project file."));
        TNE_preventEdit_check.setTooltip(new Tooltip("Select to prevent any editing or calculations for this project file."));
        TNE_password_btn.setTooltip(new Tooltip("Select to enter a password to protect the read-only properties of this project file,\n"
                + "or to remove password protection."));
        
        TNE_readOnly_check.selectedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {

                    // Skips the programmatic setSelected calls made by updateReadOnly, which would
                    // otherwise write the same values again and prompt a second save.
                    if (!updateProject)
                    {
                        return;
                    }

                    // Prevent-edit depends on read-only, so clearing read-only also clears
                    // PREVENTEDIT. updatePreventEdit(false) writes that flag again and refreshes
                    // the editing UI.
                    if (!newValue)
                    {
                        TNE_Database.setProjectInfo("READONLY", "FALSE");
                        TNE_Database.setProjectInfo("PREVENTEDIT", "FALSE");
                        updatePreventEdit(false);
                    }
                    else
                    {
                        TNE_Database.setProjectInfo("READONLY", "TRUE");
                    }
                    TrainNoiseExpert.readOnly = newValue;
                    // updateReadOnly sets both checkboxes from the static flags. The guard is
                    // dropped around it so that unticking prevent-edit here does not fire that
                    // checkbox's own listener and start a second save.
                    updateProject = false;
                    updateReadOnly();
                    updateProject = true;

                    // saveConfirm is true when there are no unsaved changes or the user picks YES.
                    // A new project has no file yet, so it goes through Save As. Declining leaves
                    // the change in the database and marks the project dirty.
                    if (saveConfirm())
                    {
                        if (FXMLDocumentController.TNEproject_isNew) TrainNoiseExpert.TNEcontroller.saveProjectAs();
                        else TrainNoiseExpert.TNEcontroller.saveProject();
                    }
                    else
                    {
                        TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
                    }

                }
            });
        
        // This checkbox is only enabled while read-only is ticked and no password is set, as
        // arranged by updateReadOnly. That makes this the only path for toggling prevent-edit on
        // its own.
        TNE_preventEdit_check.selectedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {

                    if (!updateProject)
                    {
                        return;
                    }

                    // updatePreventEdit writes the flag and refreshes the main window. The
                    // checkbox already shows the new value, so updateReadOnly is not needed here.
                    updatePreventEdit(newValue);

                    if (saveConfirm())
                    {
                        if (FXMLDocumentController.TNEproject_isNew) TrainNoiseExpert.TNEcontroller.saveProjectAs();
                        else TrainNoiseExpert.TNEcontroller.saveProject();
                    }
                    else
                    {
                        TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
                    }

                }
            });
        
        TNE_password_btn.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent e)
                {

                    // The button toggles protection. An empty stored password means none is set,
                    // so a new one is requested. Otherwise the current password is handed to
                    // PasswordDialog, and a present result removes protection.
                    if (TrainNoiseExpert.readOnlyPassword.isEmpty())
                    {

                        NewPasswordDialog npwDialog = new NewPasswordDialog();
                        Optional<String> newPassword_input = npwDialog.showAndWait();

                        if (newPassword_input.isPresent())
                        {

                            String newPassword = newPassword_input.get();
                            TrainNoiseExpert.readOnlyPassword = newPassword;
                            
                            TNE_Database.setProjectInfo("READONLYPASSWORD", newPassword);
                            
                            // With a password now stored, updateReadOnly disables both checkboxes,
                            // which locks the read-only state. updateProject stays true here, but
                            // JavaFX only notifies listeners from setSelected when the value
                            // actually changes.
                            updateReadOnly();

                            if (saveConfirm())
                            {
                                if (FXMLDocumentController.TNEproject_isNew) TrainNoiseExpert.TNEcontroller.saveProjectAs();
                                else TrainNoiseExpert.TNEcontroller.saveProject();
                            }
                            else
                            {
                                TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
                            }

                        }

                    }
                    else
                    {

                        PasswordDialog pwDialog = new PasswordDialog(TrainNoiseExpert.readOnlyPassword);
                        Optional<String> Password_result = pwDialog.showAndWait();

                        if (Password_result.isPresent())
                        {

                            // An empty string is what updateReadOnly and the check above treat as
                            // "no password", so clearing it re-enables the checkboxes.
                            TrainNoiseExpert.readOnlyPassword = "";
                            TNE_Database.setProjectInfo("READONLYPASSWORD", "");
                            updateReadOnly();

                            if (saveConfirm())
                            {
                                if (FXMLDocumentController.TNEproject_isNew) TrainNoiseExpert.TNEcontroller.saveProjectAs();
                                else TrainNoiseExpert.TNEcontroller.saveProject();
                            }
                            else
                            {
                                TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
                            }

                        }

                    }
                    
                }
            });
        
    }  
    
    @FXML 
    public void closeProjectSettings()
    {
        // The stage is held statically on TrainNoiseExpert, so this works no matter which control
        // triggers it.
        TrainNoiseExpert.projectSettings_stage.close();
    }
    
    private void updateProjectSettingsTable()
    {
        
        // Stays empty if the query below fails, so the table is then shown with no rows.
        ObservableList<FXMLDocumentController.TNE_property> propData = FXCollections.observableArrayList();
        
        // Remake table and bind sizes in the main anchorpane (to keep in scene graph order)
        projectSettingsTableAnchor.getChildren().remove(TNE_projSettingsTable);
        TNE_projSettingsTable = new TableView();            
        AnchorPane.setTopAnchor(TNE_projSettingsTable, 0.0);
        AnchorPane.setRightAnchor(TNE_projSettingsTable, 0.0);
        AnchorPane.setBottomAnchor(TNE_projSettingsTable, 0.0);
        AnchorPane.setLeftAnchor(TNE_projSettingsTable, 0.0);       

        TableColumn propLabelCol = TrainNoiseExpert.TNEcontroller.new TNE_propertyColumn("Property", "Label");
        propLabelCol.setPrefWidth(200.0);

        TableColumn propUnitsCol = TrainNoiseExpert.TNEcontroller.new TNE_propertyColumn("Units", "Units");
        propUnitsCol.setPrefWidth(70.0);

        TableColumn propValueCol = TrainNoiseExpert.TNEcontroller.new TNE_propertyColumn("Value", "Value");
        // getWidth() is read once when the binding is made, so later resizing of the label or
        // units columns does not change the value column. For example, if those widths read 200
        // and 70 and the table is 800 wide, the value column's preferred width is 528.
        propValueCol.prefWidthProperty().bind(TNE_projSettingsTable.widthProperty().subtract(propLabelCol.getWidth()+propUnitsCol.getWidth()+2));

        // Display order is Property, Value, Units, which differs from the order the columns are
        // created in.
        TNE_projSettingsTable.getColumns().addAll(propLabelCol, propValueCol, propUnitsCol);           
        projectSettingsTableAnchor.getChildren().add(TNE_projSettingsTable);
        
        Connection con = null;
        Statement stmts = null;
        ResultSet rss = null;
        
        try
        {

            String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
            // Derby embedded URL built from the project's database path, with an empty user name
            // and password.
            con = DriverManager.getConnection(url, "", "");
            // A scrollable result set is needed because first() is not allowed on the default
            // forward-only type.
            stmts = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            rss = stmts.executeQuery("SELECT * FROM CALCSETTINGS ORDER BY ID ASC");

            // Only the first row, the one with the lowest ID, is used. On an empty table the
            // column reads below throw SQLException, which is caught, and the table is left empty.
            rss.first();

            // Title rows act as section headers. Numeric values are formatted with Locale.UK and
            // "%1$.0f", so they display with no decimals; a stored 12.6 shows as "13". Each
            // editable row carries its table and column name so the value can be written back.
            propData = FXCollections.observableArrayList(

                new FXMLDocumentController.TNE_property("Rolling noise settings", "", "", "Title"),
                new FXMLDocumentController.TNE_property("Rolling noise min. frequency", String.format(Locale.UK, "%1$.0f",rss.getDouble("FREQSTART")), "Hz", "Decimal", "CALCSETTINGS", "FREQSTART", 1, "%1$.0f", null, true, "", null, new FXMLDocumentController.TNE_propInfo("The minimum 1⁄3 octave frequency band to use when calculating rolling noise.", "getting-started/settings.html")),
                new FXMLDocumentController.TNE_property("Rolling noise max. frequency", String.format(Locale.UK, "%1$.0f",rss.getDouble("FREQEND")), "Hz", "Decimal", "CALCSETTINGS", "FREQEND", 1, "%1$.0f", null, true, "", null, new FXMLDocumentController.TNE_propInfo("The maximum 1⁄3 octave frequency band to use when calculating rolling noise.", "getting-started/settings.html")),
                new FXMLDocumentController.TNE_property("Handling of missing TDR", rss.getString("TDRFREQHANDLING"), "", "Choicebox", "CALCSETTINGS", "TDRFREQHANDLING", 1, FXCollections.observableArrayList("Limit frequency range", "Use linear extrapolation", "Cancel calculation", "Use calculated TDR"), true, "", null, new FXMLDocumentController.TNE_propInfo("Select how to handle calculations with data missing from the TDR file. Options are to: 1) use extrapolation outside of the provided frequency range, 2) use the calculated TDR for frequencies outside of the provided frequency range, or 3) cancel the calculation to manually rectify the data.", "getting-started/settings.html")),

                new FXMLDocumentController.TNE_property("Auto-passby settings", "", "", "Title"),
                new FXMLDocumentController.TNE_property("Time buffer", String.format(Locale.UK, "%1$.0f",rss.getDouble("AUTOTIMEBUFFER")), "s", "Decimal", "CALCSETTINGS", "AUTOTIMEBUFFER", 1, "%1$.0f", null, true, "", null, new FXMLDocumentController.TNE_propInfo("The amount of time added to the start and end of the train pass-by when auto-calculating appropriate pass-by parameters for each situation.", "getting-started/settings.html")),
                new FXMLDocumentController.TNE_property("Time resolution", rss.getString("AUTOTIMERESOLUTION"), "", "Choicebox", "CALCSETTINGS", "AUTOTIMERESOLUTION", 1, FXCollections.observableArrayList("Coarse", "Normal", "Fine"), true, "", null, new FXMLDocumentController.TNE_propInfo("Select whether the time resolution is to be considered as ‘coarse’ (approx. 100 time steps), ‘normal’ (approx. 200 time steps) or ‘fine’ (approx. 400 time steps) when auto-calculating appropriate pass-by parameters for each situation.", "getting-started/settings.html")),

                new FXMLDocumentController.TNE_property("Auralisation settings", "", "", "Title"),
                new FXMLDocumentController.TNE_property("Normalisation mode", rss.getString("AURNORMMODE"), "", "Choicebox", "CALCSETTINGS", "AURNORMMODE", 1, FXCollections.observableArrayList("Auto", "Manual"), true, "", null, new FXMLDocumentController.TNE_propInfo("Select whether auralisation files are normalised to the greatest sound pressure encountered for each situation.", "getting-started/settings.html")),
                new FXMLDocumentController.TNE_property("Manual normalisation value", String.format(Locale.UK, "%1$.0f",rss.getDouble("AURNORMVAL")), "dB", "Decimal", "CALCSETTINGS", "AURNORMVAL", 1, "%1$.0f", null, true, "", null, new FXMLDocumentController.TNE_propInfo("If ‘Manual’ normalisation mode is selected for the auralisation, the audio files will be normalised such that this value represents the full scale deflection of the audio.", "getting-started/settings.html")),
                new FXMLDocumentController.TNE_property("Individual source output", Boolean.toString(rss.getBoolean("AURSOURCEWAVS")), "", "Checkbox", "CALCSETTINGS", "AURSOURCEWAVS", 1, "", null, true, "", null, new FXMLDocumentController.TNE_propInfo("Enabling this results in individual audio files being generated for every individual source and receiver combination, instead of just single files for the overall noise at (each receiver). This will cause the calculation to take longer and the results will take up significantly more storage space.", "getting-started/settings.html"))
                
            );

        }
        catch (SQLException err)
        {
            // The error is only printed, and the empty list is still set on the table below.
            FXMLDocumentController.TNEprint(err.getMessage());
        }
        finally
        {
            // Close each resource quietly, ignoring any errors on close
            try (ResultSet r = rss)
            {

            }
            catch (Exception e)
            {

            }
            try (Statement s = stmts)
            {

            }
            catch (Exception e)
            {

            }
            try (Connection c = con)
            {

            }
            catch (Exception e)
            {

            }
        }
        
        TNE_projSettingsTable.setItems(propData);
        
    }
    
    private void updateReadOnly()
    {

        // Checkboxes are driven from the static flags on TrainNoiseExpert, which are the source of
        // truth for the project state.
        TNE_readOnly_check.setSelected(TrainNoiseExpert.readOnly);
        TNE_preventEdit_check.setSelected(TrainNoiseExpert.preventEdit);

        // Prevent-edit and the password button are only usable while read-only is ticked.
        TNE_preventEdit_check.setDisable(!TNE_readOnly_check.isSelected());
        TNE_password_btn.setDisable(!TNE_readOnly_check.isSelected());

        // A stored password locks both checkboxes. The password button stays enabled (if read-only
        // is ticked) so the password can still be removed.
        if (!TrainNoiseExpert.readOnlyPassword.isEmpty())
        {
            TNE_readOnly_check.setDisable(true);
            TNE_preventEdit_check.setDisable(true);
        }
        else
        {
            TNE_readOnly_check.setDisable(false);
            TNE_preventEdit_check.setDisable(!TNE_readOnly_check.isSelected());
        }

        // For example, a read-only project named "Bridge" outside demo mode gets the title "Bridge
        // (Read only) - Train Noise Expert".
        TrainNoiseExpert.mainStage.setTitle(TrainNoiseExpert.TNE_projectName + (TrainNoiseExpert.readOnly ? " (Read only)" : "") + " - Train Noise Expert" + (TrainNoiseExpert.demoMode ? " [DEMO]" : ""));

    }
    
    private void updatePreventEdit(boolean preventEdit)
    {

        // The flag is written to the project database before the static value is updated.
        if (preventEdit) TNE_Database.setProjectInfo("PREVENTEDIT", "TRUE");
        else TNE_Database.setProjectInfo("PREVENTEDIT", "FALSE");

        // Set before the refreshes below so that each of them reads the new state.
        TrainNoiseExpert.preventEdit = preventEdit;

        // These refreshes make the property table, tree context menus, library view and enabled
        // menu options reflect whether editing is now allowed.
        TNE_PropertyTable.updatePropertyTable();
        TrainNoiseExpert.TNEcontroller.refreshTreeCellContextMenus();
        TrainNoiseExpert.TNEcontroller.currentLibrary.refresh();

        TrainNoiseExpert.TNEcontroller.enableOptions();

    }
    /**
     * Update the table and read-only controls when the window is opened
     */
    public void projectSettings_openevent()
    {
        updateProjectSettingsTable();
        // The guard is dropped while controls are synced from stored state, so opening the window
        // never writes or saves. It is then armed for user changes.
        updateProject = false;
        updateReadOnly();
        updateProject = true;
    }
    
    private boolean saveConfirm()
    {

        // Defaults to YES, so a project with no unsaved changes is saved without asking.
        ButtonType btn = ButtonType.YES;
        
        // The dialog appears only when there are unsaved changes. Closing it or choosing any
        // button other than YES makes the method return false, and the caller then marks the
        // project dirty.
        if (FXMLDocumentController.TNEproject_dirty)
            btn = FXMLDocumentController.TNEalertClass.confirm("Changing this setting requires the project to be saved (irrespective of "
                    + "the current read-only status).\n\nProceed?", "Confirm project save", TrainNoiseExpert.projectSettings_stage,
                    Alert.AlertType.WARNING);

        return btn == ButtonType.YES;

    }
    
    /**
    * Attempt to repair the project database
    */
    @FXML
    public void repairProjectDatabase()
    {

        // Uses the same Derby URL as the settings query, and passes it to the table compression
        // routine.
        String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
        TNE_Database.compressTables(url);

    }

    /**
     * Back up the project database
     */
    @FXML
    public void backupProjectDatabase()
    {
        // Delegates entirely to TNE_Database; no table or control state here is refreshed
        // afterwards.
        TNE_Database.backupDatabase();
    }

    @FXML
    public void restoreProjectDatabase()
    {
        // Delegates entirely to TNE_Database. The settings table is not reloaded here, so it shows
        // the new values only after the window is opened again.
        TNE_Database.restoreDatabase();
    }
    
    @FXML
    public void restoreLinkApps()
    {
        // Delegates to the application instance, passing true.
        TrainNoiseExpert.app.installLinkApps(true);
    }
    
    @FXML public void fixMCR()
    {
        // Delegates to the application instance with no further handling here.
        TrainNoiseExpert.app.fixMCR();
    }
    
}
