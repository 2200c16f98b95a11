/*
 * Shows a resizable dialog where the user types a free-text description of a calculation,
 * prefilled from description.txt when a result folder is given, and returns the chosen text. In a
 * new run the buttons are OK and Abort, and Abort yields the marker string "ABORT"; otherwise they
 * are OK and Cancel. createFile stores the text together with the program version in the result
 * folder, and setDescription chains the dialog and the write for an existing folder.
 */
package TNE;

import java.io.File;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class TNE_CalculationNotes {

    /**
     * Returns the edited text on OK, "ABORT" on Abort, and the initial text on Cancel or an empty
     * result; with a null folder the initial text is empty.
     */
    public static String showDialog(File resultFolder, Boolean newRun) {
        FXMLDocumentController.TNEprint("Preparing description dialog...");
        Dialog<ButtonType> descDialog;            //create new dialog
        descDialog = new Dialog<>();
        descDialog.setTitle("Calculation description");
        descDialog.setHeaderText("Enter a description for this calculation");
        descDialog.setResizable(true);                  //allow dialog resizing
        Stage dialogStage = (Stage) descDialog.getDialogPane().getScene()
                .getWindow();
        dialogStage.getIcons().add(new Image(TrainNoiseExpert.TNEcontroller.getClass()
                .getResourceAsStream("lib/TrainNoise_4_square.png")));
        dialogStage.initOwner(TrainNoiseExpert.mainStage);
        // control buttons
        ButtonType okBtn = ButtonType.OK,
                cancelBtn = ButtonType.CANCEL,
                abortBtn = new ButtonType("Abort", ButtonBar.ButtonData.APPLY);
        if (newRun) { //ok and abort as control buttons
            descDialog.getDialogPane().getButtonTypes().addAll(okBtn, abortBtn);
        } else { //just ok and cancel
            descDialog.getDialogPane().getButtonTypes().addAll(okBtn, cancelBtn);
        }
        //create text area for entering notes
        TextArea descText = new TextArea();
        // Respond to key presses (ENTER <--> OK button, SHIFT+ENTER <--> new line, ESCAPE <--> Abort/Cancel)
        descText.setOnKeyPressed((KeyEvent event) -> {
            // ENTER is consumed so the text area does not insert its own line break.
            if (event.getCode() == KeyCode.ENTER) {
                event.consume();
                if (event.isShiftDown()) {
                    // The platform line separator is appended at the end of the text, not at the
                    // caret position.
                    descText.appendText(
                            System.getProperty("line.separator"));
                } else {
                    descDialog.setResult(okBtn);
                }
            } else if (event.getCode() == KeyCode.ESCAPE) {
                if (newRun) {
                    // Escape maps to Abort in a new run and to Cancel otherwise, matching the
                    // buttons that were added above.
                    descDialog.setResult(abortBtn);
                } else {
                    descDialog.setResult(cancelBtn);
                }
            }
        });
        //get the previous description if existing
        String initText = "";
        if (resultFolder != null) {
            initText = getFromFile(resultFolder);
        }
        descText.setText(initText);
        descDialog.getDialogPane().setContent(descText);                       //add text area to dialog
        //automatically give focus to text area for typing
        descDialog.setOnShown(new EventHandler<DialogEvent>() {
            @Override
            public void handle(DialogEvent e) {
                // runLater defers the focus request until showing has finished, so the caret lands
                // in the text area rather than on a button.
                Platform.runLater(() -> descText.requestFocus());
            }
        });
        Optional<ButtonType> myResult = descDialog.showAndWait();              //show dialog

        // Starting from the prefilled text means Cancel, or no result, returns the stored
        // description unchanged.
        String submitText = initText;

        if (myResult.isPresent()) {
            if (myResult.get() == ButtonType.CANCEL) {
            } else if (myResult.get() == abortBtn) {
                submitText = "ABORT";
            } else if (myResult.get() == ButtonType.OK) {
                submitText = descText.getText();
            }
        }
        return submitText;
    }

    private static String getFromFile(File resultFolder) {
        String initText = TrainNoiseExpert.readTxtFile(new File(resultFolder, "description.txt"));
        // A null from the reader becomes an empty string, so the text area and the returned value
        // are never null.
        if (initText == null) {
            initText = "";
        }
        return initText;
    }

    public static void createFile(File resultFolder, String submitText) {
        // Both files go into the same folder: the description text and the current version string
        // beside it.
        TrainNoiseExpert.writeTxtFile(new File(resultFolder, "description.txt"), submitText);
        TrainNoiseExpert.writeTxtFile(new File(resultFolder, "TNEversion.txt"), TrainNoiseExpert.version);
    }

    public static void setDescription(File resultFolder) {
        // Passing false gives the OK/Cancel variant, so the file is rewritten with either the
        // edited or the unchanged text.
        String myDescription = showDialog(resultFolder, false);
        createFile(resultFolder, myDescription);
    }
}
