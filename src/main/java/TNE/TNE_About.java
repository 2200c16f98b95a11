package TNE;

import java.awt.Desktop;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TNE_About {
	
	/**
	 * Builds a new dialog on each call, so it shows the licence state as it is when opened, and
	 * blocks in showAndWait until the dialog is closed.
	 */
	public static void show()
	{				
		Dialog<ButtonType> aboutDialog  = new Dialog<>();
        aboutDialog.setTitle("About Train Noise Expert");
		aboutDialog.setResizable(false);
		
		// The DialogPane already sits in the dialog's own scene, so its window can be cast to
		// Stage to set the icon before the dialog is shown.
		Stage dialogStage = (Stage) aboutDialog.getDialogPane().getScene().getWindow();
		dialogStage.getIcons().add(new Image(TrainNoiseExpert.TNEcontroller.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
		
		ButtonType closeBtn = ButtonType.CLOSE;
        aboutDialog.getDialogPane().getButtonTypes().add(closeBtn);
    	// Must run before the dialog is shown, because the owner cannot be changed once it is
    	// showing.
    	aboutDialog.initOwner(TrainNoiseExpert.mainStage);	
    	
    	Image TNElogofile = new Image(TrainNoiseExpert.TNEcontroller.getClass().getResourceAsStream("lib/TrainNoise_4_transparent.png"));
        ImageView TNElogoview = new ImageView(TNElogofile);
        TNElogoview.setPreserveRatio(true); 
        // With the ratio preserved, a 500 px width fixes the height from the image's aspect ratio.
        TNElogoview.setFitWidth(500);
        
        Label versionLabel = new Label("v"+TrainNoiseExpert.version);
        Label copyrightLabel = new Label(TrainNoiseExpert.copyright);
        Label authorsLabel = new Label("by Prof. Alan Carter, Dr. Maria Bellini and Dr. Peter Hale.");
        
		Button webBtn = new Button("Visit website");
		webBtn.setOnAction(new EventHandler<ActionEvent>(){

			@Override
			public void handle(ActionEvent e) 
			{
				Desktop desk = Desktop.getDesktop();  // Create a Desktop object
				try{
					// Any exception here, for example when desktop browsing is not supported, is
					// caught and ignored, so the dialog stays open with no message.
					desk.browse(new URI("http://www.product-site.example"));  // send them off to the browser
				}				
				catch (Exception ea) 
				{
				}
				
			}
		});
        webBtn.setAlignment(Pos.CENTER_RIGHT);

		GridPane licGrid= new GridPane();
		licGrid.add(new Label("Licence ID:"	                    ),0,0);
		licGrid.add(new Label("Licenced to:"	                ),0,1);
		licGrid.add(new Label("Licence expiry:"	                ),0,2);
		licGrid.add(new Label("Option - External noise:"	    ),0,3);
		licGrid.add(new Label("Option - Rolling noise:"	        ),0,4);
		licGrid.add(new Label("Option - Auralisation:"          ),0,5);
		licGrid.add(new Label("Option - Interior:"	            ),0,6);

		// The " (USB)" suffix is added only when the mode is exactly "USB". lic_mode must be
		// non-null, or equals throws.
		Label lic_sn        = new Label( TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn       + (TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_mode.equals("USB")?" (USB)":""));
		versionLabel.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>(){

			@Override
			public void handle(MouseEvent event) 
			{
				//---------------secret SQL console--------------
				if(MouseButton.SECONDARY.equals(event.getButton())) 
				{
					// A right-click returns at once, so only double-clicks with other buttons
					// reach the check below.
					return;
				}

				// Only a count of exactly 2 opens the console; a triple click reports 3 and does
				// nothing.
				if(event.getClickCount() == 2)
				{ 
					secretSQL();
				}
				//-------------------------------------------
				
			}       	
        
		});

		Label lic_licensee  = new Label( TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_licensee );
		Label lic_validuntil= new Label( TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_validuntil);
		// Each option row shows "Yes" or "No" from isLicensedOption, looked up by option name.
		Label lic_ext       = new Label( TrainNoiseExpert.TNEcontroller.isLicensedOption("External"     )?"Yes":"No");
		Label lic_roll      = new Label( TrainNoiseExpert.TNEcontroller.isLicensedOption("Rolling"      )?"Yes":"No");
		Label lic_aur       = new Label( TrainNoiseExpert.TNEcontroller.isLicensedOption("Auralisation" )?"Yes":"No");
		Label lic_int       = new Label( TrainNoiseExpert.TNEcontroller.isLicensedOption("Interior"     )?"Yes":"No");
		
		licGrid.add(lic_sn        , 1,0);
		licGrid.add(lic_licensee  , 1,1);
		licGrid.add(lic_validuntil, 1,2);
		licGrid.add(lic_ext       , 1,3);
		licGrid.add(lic_roll      , 1,4);
		licGrid.add(lic_aur       , 1,5);
		licGrid.add(lic_int       , 1,6);
	    ColumnConstraints column1 = new ColumnConstraints(150 );                // column 1 is 150 wide
	    // The value column starts at 50 px, may grow to fill the remaining width, and is
	    // left-aligned.
	    ColumnConstraints column2 = new ColumnConstraints(  50, 50, Double.MAX_VALUE, Priority.SOMETIMES, HPos.LEFT, true); // at least 50 px, can grow to fill width
	    licGrid.getColumnConstraints().addAll(column1, column2 );   // first column is column1, second is column2
		
		Button licBtn = new Button("Update licence...");
		licBtn.setOnAction(new EventHandler<ActionEvent>(){

			@Override
			public void handle(ActionEvent e) 
			{
				// The old mode and serial are captured before fullCheck(true) replaces them, so
				// the test below can see what changed.
				String oldLicMode = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_mode;
				String oldLicSn = TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn;
				TrainNoiseExpert.TNEcontroller.active_TNE_License.fullCheck(true);
				// Releases the old floating licence only when it was a server licence and is now
				// either not a server licence or has a different serial. Server/A to Server/A
				// keeps it, Server/A to Server/B releases A, and a USB licence releases nothing.
				if(
					oldLicMode.equals("Server") 
					&&
					( 
						(!TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_mode.equals("Server")) 
						|| 
						(!oldLicSn.equals(TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn))
					)
				)
				{
					TrainNoiseExpert.TNEcontroller.active_TNE_License.releaseFloat(oldLicSn);
				}
				
				// The handler captured these labels, so it refreshes them with the same
				// expressions used to build them.
				lic_sn.setText(        TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_sn       + (TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_mode.equals("USB")?" (USB)":""));
				lic_licensee.setText(  TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_licensee );
				lic_validuntil.setText(TrainNoiseExpert.TNEcontroller.active_TNE_License.lic_validuntil);
				lic_ext.setText(       TrainNoiseExpert.TNEcontroller.isLicensedOption("External"     )?"Yes":"No");
				lic_roll.setText(      TrainNoiseExpert.TNEcontroller.isLicensedOption("Rolling"      )?"Yes":"No");
				lic_aur.setText(       TrainNoiseExpert.TNEcontroller.isLicensedOption("Auralisation" )?"Yes":"No");
				lic_int.setText(       TrainNoiseExpert.TNEcontroller.isLicensedOption("Interior"     )?"Yes":"No");
			}
        });
		
        
		// Children stack top to bottom in this order and are centred, 10 px apart.
		VBox aboutVbox = new VBox(
			TNElogoview,
			new Separator(),
			versionLabel,
			copyrightLabel,
			authorsLabel,
			webBtn,
			new Separator(),
			licGrid,
			licBtn);
		aboutVbox.setAlignment(Pos.CENTER);
		aboutVbox.setSpacing(10);

		// Enter and Escape both give the Close result, the same as pressing the Close button.
		aboutDialog.getDialogPane().setOnKeyPressed(event -> 
		{
			if(event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE)
			{
				aboutDialog.setResult(closeBtn);
			}
		});        

		aboutDialog.getDialogPane().setContent(aboutVbox);	
		aboutDialog.showAndWait();
	}
	
	
	//--------hidden SQL console --------------------------------
	private static void secretSQL()
	{
		// Uses the same icon, owner and Enter/Escape handling as the About dialog. It opens from
		// inside the About dialog's click handler, so the About dialog stays open behind it.
		Dialog<ButtonType> sqlDialog  = new Dialog<>();
		sqlDialog.setTitle("SQL entry");
		sqlDialog.setResizable(false);
		
		Stage dialogStage = (Stage) sqlDialog.getDialogPane().getScene().getWindow();
		dialogStage.getIcons().add(new Image(TrainNoiseExpert.TNEcontroller.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
		
		ButtonType closeBtn = ButtonType.CLOSE;
		sqlDialog.getDialogPane().getButtonTypes().add(closeBtn);
		sqlDialog.initOwner(TrainNoiseExpert.mainStage);	
		
		Label sqlLabel = new Label("Enter SQL command:");
		TextField sqlField = new TextField();
		Button sqlSubmit = new Button("Do it");
		
		VBox sqlVbox = new VBox(sqlLabel, sqlField,sqlSubmit);
		sqlSubmit.setOnAction(new EventHandler<ActionEvent>()
		{

			@Override
			public void handle(ActionEvent e) 
			{
				Connection con=null;
				Statement stmt=null;
				ResultSet rs=null;
				// Embedded Derby URL built from the shared database path, opened with an empty
				// user name and password.
				String url = "jdbc:derby:" + TrainNoiseExpert.TNE_dBpath;
				try
				{
					con = DriverManager.getConnection(url,"","");
					// A scrollable, updatable statement. execute accepts any kind of SQL, but its
					// results are never read or shown.
					stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
					String sqlCommand = sqlField.getText();
					stmt.execute(sqlCommand);
					
					//definitely a dirty project if you're clicking these buttons
					TrainNoiseExpert.TNEcontroller.TNEproject_dirty(true);
				}
				catch(Exception ee)
				{
					// Errors go only to standard error; the dialog shows no message.
					ee.printStackTrace();

				}
				finally
				{
					// Each close sits in its own try, so a failure in one does not skip the closes
					// after it.
					try{rs.close();}catch(Exception ee){}
					try{stmt.close();}catch(Exception ee){}
					try{con.close();}catch(Exception ee){}
				}
			}
		});
		
		sqlDialog.getDialogPane().setOnKeyPressed(event -> 
		{
			if(event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.ESCAPE)
			{
				sqlDialog.setResult(closeBtn);
			}
		});        

		sqlDialog.getDialogPane().setContent(sqlVbox);	
		sqlDialog.showAndWait();
		
	}
	//--------------------------------------------	
}
