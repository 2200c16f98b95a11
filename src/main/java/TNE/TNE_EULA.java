package TNE;

import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TNE_EULA {
    
    public static void check(){
        // For example, a stored value of 1 with a current version of 2 opens the dialog, while a
        // stored 2 skips it.
        if (TrainNoiseExpert.TNEpref_EULA<TrainNoiseExpert.EULAVersion){
            show();
        }
    }
    
    public static void show(){
        Dialog<ButtonType> EULADialog;            //create new dialog
        EULADialog = new Dialog<>();
        EULADialog.setTitle("Train Noise Expert - EULA");
        EULADialog.setResizable(false);                  //fixed dialog size
        Stage dialogStage = (Stage) EULADialog.getDialogPane().getScene()
                .getWindow();
        dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        
        // control buttons
        ButtonType 
                cancelBtn = ButtonType.CANCEL,
                continueBtn = new ButtonType("Continue", ButtonBar.ButtonData.OK_DONE);
        
        EULADialog.getDialogPane().getButtonTypes().addAll(continueBtn, cancelBtn);

        Image TNElogofile = new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_transparent.png"));
        ImageView TNElogoview = new ImageView(TNElogofile);
        TNElogoview.setPreserveRatio(true);
        // With the ratio preserved, only the width is fixed at 500 pixels and the height follows.
        TNElogoview.setFitWidth(500);

        
        Label versionLabel = new Label("v"+TrainNoiseExpert.version);
        Label copyrightLabel = new Label(TrainNoiseExpert.copyright);
        Label authorsLabel = new Label("by Prof. Alan Example, Dr. Maria Sample and Dr. John Placeholder.");

        TextArea EULA_textArea = new TextArea();
        EULA_textArea.setWrapText(true);
        // If the resource cannot be read, the stack trace is printed and the dialog still opens
        // with an empty text area.
        try{
            String EULAstring = TrainNoiseExpert.getResourceFileAsString("lib/TNE_EULA.txt");
            EULA_textArea.setText(EULAstring);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        CheckBox agreeCheck = new CheckBox("I have read and agree to the terms above.");
        // The binding keeps Continue disabled whenever the box is unticked, including after it is
        // ticked and cleared again.
        EULADialog.getDialogPane().lookupButton(continueBtn)
        .disableProperty().bind(agreeCheck.selectedProperty().not());
        
        VBox EULAVbox = new VBox(TNElogoview, new Separator(), versionLabel, copyrightLabel, authorsLabel, new Separator(), EULA_textArea, agreeCheck);
        EULAVbox.setAlignment(Pos.CENTER);
        EULAVbox.setSpacing(10);

        // Escape selects Cancel, which leads to the rejection branch and program exit.
        EULADialog.getDialogPane().setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                EULADialog.setResult(cancelBtn);
            }
        });
        EULADialog.getDialogPane().setContent(EULAVbox);
        Optional<ButtonType> myResult = EULADialog.showAndWait();              //show dialog

        if(myResult.get() == continueBtn){
            FXMLDocumentController.TNEprint("EULA was accepted :-)","green");
            // Storing the version in preferences keeps acceptance across launches, and updating
            // the field stops check from reopening the dialog in this session.
            TrainNoiseExpert.TNEprefs.putInt("EULAversion", TrainNoiseExpert.EULAVersion);
            TrainNoiseExpert.TNEpref_EULA=TrainNoiseExpert.EULAVersion;
        } else {
            FXMLDocumentController.TNEprint("EULA was rejected :-(","red");
            System.exit(0);
        }
    }
}
