/*
 * Collects a new password typed twice into two masked fields and yields it as the dialog result
 * only when both entries are non-empty and equal. Any other outcome, including Cancel or closing
 * the window, yields a null result.
 */
package TNE.CustomClasses;

import TNE.TrainNoiseExpert;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

// asks for a new read-only password twice; the result is the password when both entries match
public class NewPasswordDialog extends Dialog<String> {

    public NewPasswordDialog() {
        setTitle("Train Noise Expert - Password");
        setHeaderText("Enter a password to protect the read-only properties of this project");
        initOwner(TrainNoiseExpert.projectSettings_stage);
        ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));
        PasswordField pw1 = new PasswordField();
        PasswordField pw2 = new PasswordField();
        GridPane myGrid = new GridPane();
        myGrid.setHgap(10);
        myGrid.setVgap(10);
        myGrid.addRow(0, new Label("New password:"), pw1);
        myGrid.addRow(1, new Label("Confirm password:"), pw2);
        getDialogPane().setContent(myGrid);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Node okBtn = getDialogPane().lookupButton(ButtonType.OK);
        // The binding re-evaluates on every keystroke, so "ab" against "a" keeps OK disabled until
        // the second field also reads "ab".
        okBtn.disableProperty().bind(pw1.textProperty().isEmpty().or(pw1.textProperty().isNotEqualTo(pw2.textProperty())));
        setOnShown(e -> pw1.requestFocus());
        // This repeats the binding's test, so a null result always means no usable password was
        // entered.
        setResultConverter(btn -> btn == ButtonType.OK && !pw1.getText().isEmpty() && pw1.getText().equals(pw2.getText()) ? pw1.getText() : null);
    }
}
