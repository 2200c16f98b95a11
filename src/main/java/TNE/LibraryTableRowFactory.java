/*
 * Builds the library table's rows, each with a right-click menu that is rebuilt whenever the row
 * receives a new entry. The Delete and Duplicate items pass that entry to the shared controller.
 */
package TNE;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

class LibraryTableRowFactory implements Callback<TableView<FXMLDocumentController.libraryEntry>, TableRow<FXMLDocumentController.libraryEntry>> {
    /**
     * Shared by every row this factory creates; menu actions call its deleteLibData and its
     * currentLibrary.
     */
    final FXMLDocumentController controller;

    LibraryTableRowFactory(final FXMLDocumentController controller) {
        this.controller = controller;
    }

    @Override
    public TableRow<FXMLDocumentController.libraryEntry> call(TableView<FXMLDocumentController.libraryEntry> p) {
        // Initialise context menu for a new table row
        TableRow<FXMLDocumentController.libraryEntry> row = new TableRow<>();
        // Row item listener for pop-up menu creation
        row.itemProperty().addListener(new ChangeListener<FXMLDocumentController.libraryEntry>() {
            @Override
            public void changed(ObservableValue<? extends FXMLDocumentController.libraryEntry> observable, FXMLDocumentController.libraryEntry oldVal, FXMLDocumentController.libraryEntry newVal) {
                // Rows are reused as the table scrolls, so a null item creates no new menu and
                // leaves any earlier menu attached.
                if (newVal != null) {
                    ContextMenu myContext = new ContextMenu();
                    FXMLDocumentController.libraryEntry myEntry = row.getItem();
                    MenuItem context_delete = new MenuItem("Delete", new FXMLDocumentController.menuIcon("\uf00d"));
                    //disable deleting component when included in a higher level library
                    context_delete.setDisable(!myEntry.getLibStatus().contains("rphan") || (myEntry.getLibTable().equals("GROUPINGS")&& myEntry.getLibId()==1));
                    context_delete.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {controller.deleteLibData(myEntry);}
                    });
                    MenuItem context_duplicate = new MenuItem("Duplicate...", new FXMLDocumentController.menuIcon("\uf24d"));
                    context_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent e) {controller.currentLibrary.addNew(myEntry.getLibType(), myEntry);}
                    });
                    myContext.getItems().addAll(context_delete, context_duplicate);
                    // disable editing menu in case required
                    if (!TrainNoiseExpert.preventEdit) {row.setContextMenu(myContext);}
                    else {row.setContextMenu(null);}
                }
            }
        });
        return row;
    }
}
