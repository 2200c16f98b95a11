/*
 * Checks a typed password against the string given to the constructor before read-only protection
 * is removed. An event filter on OK rejects a mismatch in place: it clears the field, shows a red
 * message and keeps the dialog open. OK can therefore close the dialog only with a matching entry,
 * which becomes the result. Cancel gives null.
 */
package TNE.CustomClasses;

import TNE.TrainNoiseExpert;
import javafx.event.ActionEvent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

// asks for the current read-only password; the result is present only when the entry matches
public class PasswordDialog extends Dialog<String> {

    public PasswordDialog(String currentPassword) {
        setTitle("Train Noise Expert - Password");
        setHeaderText("Enter the password to remove the read-only protection");
        initOwner(TrainNoiseExpert.projectSettings_stage);
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        PasswordField pw = new PasswordField();
        Label wrongLabel = new Label();
        wrongLabel.setStyle("-fx-text-fill: red;");
        GridPane myGrid = new GridPane();
        myGrid.setHgap(10);
        myGrid.setVgap(10);
        myGrid.addRow(0, new Label("Password:"), pw);
        // The message sits in column 1, directly under the field, and stays empty until the first
        // wrong attempt.
        myGrid.add(wrongLabel, 1, 1);
        getDialogPane().setContent(myGrid);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // keep the dialog open on a wrong entry
        getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, e -> {
            if (!pw.getText().equals(currentPassword)) {
                wrongLabel.setText("Incorrect password");
                pw.clear();
                // Consuming the ACTION event in the filter stops the button's own handler from
                // running, and that handler is what would close the dialog.
                e.consume();
            }
        });
        setOnShown(e -> pw.requestFocus());
        // With a null currentPassword, equals is false for every entry, so no text can produce a
        // result.
        setResultConverter(btn -> btn == ButtonType.OK && pw.getText().equals(currentPassword) ? pw.getText() : null);
    }
}
