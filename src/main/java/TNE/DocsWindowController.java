/*
 * Shows the bundled HTML documentation in a web view with home, back and forward buttons.
 * initialize loads an icon font for the buttons and hands the web view a style sheet that declares
 * a FontAwesome font face from bundled files. It then wires the three buttons and opens
 * docs/index.html. openPage resolves a path against this class's resources and loads it. Back and
 * forward move through the web engine's own history, which holds the pages opened through openPage
 * or by following links in the view.
 */
package TNE;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

public class DocsWindowController implements Initializable {
    @FXML private WebView TNEdocs_webView;
    @FXML private Label docsCopyright_label;
    @FXML private Button docsHome_btn;
    @FXML private Button docsBack_btn;
    @FXML private Button docsForward_btn;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        docsCopyright_label.setText(TrainNoiseExpert.copyright);
        // Registers the font with JavaFX at size 12 so it is available to the single-character
        // button labels set below, which carry the "icons" style class.
        Font.loadFont(getClass().getResource("lib/fonts/fa-solid-900.ttf").toExternalForm(),12);
        // the style sheet below points the web view at the bundled FontAwesome files through their resource URLs
        TNEdocs_webView.getEngine().setUserStyleSheetLocation("data:,@font-face{" + "font-family:'FontAwesome';" + "src:url('"+getClass().getResource("docs/fonts/fontawesome-webfont.eot").toExternalForm()+"');"+"src:url('"+getClass().getResource("docs/fonts/fontawesome-webfont.eot").toExternalForm()+"') format('embedded-opentype'),"+"url('"+getClass().getResource("docs/fonts/fontawesome-webfont.woff2").toExternalForm()+"') format('woff2'),"+"url('"+getClass().getResource("docs/fonts/fontawesome-webfont.woff").toExternalForm()+"') format('woff'),"+"url('"+getClass().getResource("docs/fonts/fontawesome-webfont.ttf").toExternalForm()+"') format('truetype'),"+"url('"+getClass().getResource("docs/fonts/fontawesome-webfont.svg").toExternalForm()+"?v=4.7.0#fontawesomeregular') format('svg');"+"}");
        docsHome_btn.setText("\uf015");
        docsHome_btn.getStyleClass().add("icons");
        docsHome_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {openPage("docs/index.html");}
        });
        docsBack_btn.setText("\uf053");
        docsBack_btn.getStyleClass().add("icons");
        docsBack_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                final WebHistory history = TNEdocs_webView.getEngine().getHistory();
                ObservableList<WebHistory.Entry> entryList = history.getEntries();
                int currentIndex = history.getCurrentIndex();
                // WebHistory.go ignores an offset of 0 and throws for one outside the history, so
                // the guard falls back to 0. With 3 entries at index 2 it goes to index 1; at
                // index 0 it stays put. runLater queues the move on the FX thread to run after
                // this handler returns.
                Platform.runLater(() -> history.go(entryList.size() > 1 && currentIndex > 0 ? -1 : 0));
            }
        });
        docsForward_btn.setText("\uf054");
        docsForward_btn.getStyleClass().add("icons");
        docsForward_btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                final WebHistory history = TNEdocs_webView.getEngine().getHistory();
                ObservableList<WebHistory.Entry> entryList = history.getEntries();
                int currentIndex = history.getCurrentIndex();
                // This mirrors the back check: with 3 entries at index 1 it goes to index 2, and
                // at index 2, the last, the offset is 0 and nothing happens.
                Platform.runLater(() -> history.go(entryList.size() > 1 && currentIndex < entryList.size() - 1 ? 1 : 0));
            }
        });
        openPage("docs/index.html");
    }

    public void openPage(String pageAddress) {
        // pageAddress is resolved relative to this class's package. If no resource exists at that
        // path, getResource returns null and toExternalForm throws.
        TNEdocs_webView.getEngine().load(getClass().getResource(pageAddress).toExternalForm());
    }

    public void docsWindow_openevent() {
    }

}
