package TNE;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Optional;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.SubScene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class FXMLDocumentController implements Initializable {

public static boolean TNEproject_dirty = false;

//Model
@FXML public Group longtrainCanvas_contentGroup;
@FXML private ScrollPane modelView_scrollPane;
public static Rotate camera_yrot = new Rotate(0, Rotate.Y_AXIS);

//APP UI
@FXML public TabPane TNE_tabPane;
@FXML public TabPane TNE_viewPane;

//3D model view pane
public SubScene TNE_3dScene;
@FXML public AnchorPane TNE_3dAnchor;
@FXML public GridPane TNE_contChartGridPane;
@FXML public Slider model3d_position_sldr;
@FXML public Slider model3d_dist_sldr;
@FXML public Slider model3d_rot_sldr;
@FXML public Slider model3d_tilt_sldr;
@FXML private AnchorPane TNE_3dPane;

//Result charts
@FXML public TabPane TabPane_roll;
@FXML public TabPane TabPane_ext;
@FXML public SplitPane TNE_chartSplitPane_rolling;
@FXML public SplitPane TNE_chartSplitPane_rollingpower;
@FXML public SplitPane TNE_chartSplitPane;

@FXML private ComboBox<libItemChoice> model3d_presetview_box;
public static boolean model3d_presetview_box_autoupdate = true;

@FXML public SplitPane TNE_chartSplitPane_TDR;
@FXML public SplitPane TNE_chartSplitPane_Mob;

//Global class for storing combo box choice items
public static class libItemChoice {
    public String name;
    public int dbID;

    libItemChoice(String name, int dbID) {
        this.dbID = dbID;
        this.name = name;
    }

    @Override
    public String toString() {return name;}
}

//Create exportable image based on specified node and add to clipboard
@FXML
public void copyView() {
    switch (TNE_tabPane.getSelectionModel().getSelectedItem().getText()) {
        case "Model":
            switch (TNE_viewPane.getSelectionModel().getSelectedItem().getText()) {
                case "2D View":
                    //Export 2D model view
                    exportImage_copy(modelView_scrollPane.getParent(), true);
                    break;
                case "3D View":
                    //Export 3D model view
                    exportImage_copy(TNE_3dPane, false);
                    break;
            }
            break;
        case "Results":
            //Get last calculation result folder
            if (TNE_Graph.lastResultFolderName != null) {
                if (new File(TrainNoiseExpert.TNE_projectPath + "/Results/" + TNE_Graph.lastResultFolderName + "/Rolling").exists()) {
                    //Select chart for rolling noise
                    switch (TabPane_roll.getSelectionModel().getSelectedItem().getText()) {
                        case "Rolling sound pressure":
                            exportImage_copy(TNE_chartSplitPane_rolling, true);
                            break;
                        case "Rolling sound power":
                            exportImage_copy(TNE_chartSplitPane_rollingpower, true);
                            break;
                        case "Track decay rate":
                            exportImage_copy(TNE_chartSplitPane_TDR, true);
                            break;
                        case "Mobilities":
                            exportImage_copy(TNE_chartSplitPane_Mob, true);
                            break;

                    }
                } else {
                    //Select chart for external noise
                    switch (TabPane_ext.getSelectionModel().getSelectedItem().getText()) {
                        case "All sources":
                            exportImage_copy(TNE_chartSplitPane);
                            break;
                        case "Contributions":
                            exportImage_copy(TNE_contChartGridPane, true);
                            break;
                    }
                }
            }
            break;
    }
}

public void exportImage_copy(Node exportNode) {
    exportImage_copy(TNE_chartSplitPane, true);
}

public void exportImage_copy(Node exportNode, boolean fullBounds) {
    SnapshotParameters mySnap = new SnapshotParameters();
    if (!fullBounds) {
        Rectangle2D viewport = new Rectangle2D(exportNode.getLayoutBounds().getMinX(), exportNode.getLayoutBounds().getMinY(), exportNode.getLayoutBounds().getWidth(),exportNode.getLayoutBounds().getHeight());
        mySnap.setViewport(viewport);
    }
    Image myImage = exportNode.snapshot(mySnap, null);

    final Clipboard systemClipboard = Clipboard.getSystemClipboard();
    ClipboardContent clipContent = new ClipboardContent();
    clipContent.putImage(myImage);
    systemClipboard.setContent(clipContent);
}

//Create event handler that copies an image of the specified node to the clipboard
public EventHandler<ActionEvent>exportImage_copy_event(Node exportNode, boolean fullBounds) {
    return new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
            exportImage_copy(exportNode, fullBounds);
        }
    };
}

public void exportImage_save(Node exportNode) {
    exportImage_save(exportNode, true);
}

public void exportImage_save(Node exportNode, boolean fullBounds) {
    exportImage_save(exportNode, fullBounds, null, false);
}

//Create exportable image based on specified node and save as png
public void exportImage_save(Node exportNode, boolean fullBounds, File saveFile, boolean allowTransparency) {
    if (saveFile == null) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("png files (*.png)", "*.png"));
        saveFile = fileChooser.showSaveDialog(null);
    }

    if (saveFile != null) {
        SnapshotParameters mySnap = new SnapshotParameters();
        if (allowTransparency) {
            mySnap.setFill(Color.TRANSPARENT);
        }
        if (!fullBounds) {
            Rectangle2D viewport = new Rectangle2D(exportNode.getLayoutBounds().getMinX(), exportNode.getLayoutBounds().getMinY(), exportNode.getLayoutBounds().getWidth(),exportNode.getLayoutBounds().getHeight());
            mySnap.setViewport(viewport);
        }
        Image myImage = exportNode.snapshot(mySnap, null);

        try {
            BufferedImage tempImg = SwingFXUtils.fromFXImage(myImage, null);
            ImageIO.write(tempImg, "png", saveFile);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

public EventHandler<ActionEvent> exportImage_save_event(Node exportNode, boolean fullBounds) {
    return new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent e) {
            exportImage_save(exportNode, fullBounds);
        }
    };
}

private void intialiseGraphicsClickHandlers() {
    //3d Pane for model/trains click events
    //2D Model View context menu
    final ContextMenu graphicWindow2DContextMenu = new ContextMenu();

    MenuItem graphicWindow2DContextMenu_copyimagetrain = new MenuItem("Copy train as image");
    graphicWindow2DContextMenu_copyimagetrain.setOnAction(exportImage_copy_event(longtrainCanvas_contentGroup, true));

    MenuItem graphicWindow2DContextMenu_copyimageview = new MenuItem("Copy view as image");
    graphicWindow2DContextMenu_copyimageview.setOnAction(exportImage_copy_event(modelView_scrollPane.getParent(), true));

    MenuItem graphicWindow2DContextMenu_saveimagetrain = new MenuItem("Save train as image...");
    graphicWindow2DContextMenu_saveimagetrain.setOnAction(exportImage_save_event(longtrainCanvas_contentGroup, true));

    MenuItem graphicWindow2DContextMenu_saveimageview = new MenuItem("Save view as image...");
    graphicWindow2DContextMenu_saveimageview.setOnAction(exportImage_save_event(modelView_scrollPane.getParent(), true));

    graphicWindow2DContextMenu.getItems().addAll(graphicWindow2DContextMenu_copyimagetrain
            ,graphicWindow2DContextMenu_copyimageview
            ,new SeparatorMenuItem()
            ,graphicWindow2DContextMenu_saveimagetrain
            ,graphicWindow2DContextMenu_saveimageview);

    longtrainCanvas_contentGroup.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            if (MouseButton.SECONDARY.equals(event.getButton())) {
                graphicWindow2DContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
            }
            event.consume();
        }
    });

    //3D View context menu
    final ContextMenu graphicWindow3DContextMenu = new ContextMenu();

    MenuItem graphicWindow3DContextMenu_copyimageview = new MenuItem("Copy view as image");
    graphicWindow3DContextMenu_copyimageview.setOnAction(exportImage_copy_event(TNE_3dPane, false));
    MenuItem graphicWindow3DContextMenu_saveimageview = new MenuItem("Save view as image...");
    graphicWindow3DContextMenu_saveimageview.setOnAction(exportImage_save_event(TNE_3dPane, false));

    graphicWindow3DContextMenu.getItems().addAll(graphicWindow3DContextMenu_copyimageview
            ,graphicWindow3DContextMenu_saveimageview);

    TNE_3dPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            if (MouseButton.SECONDARY.equals(event.getButton())) {
                if (!TNE_3dModelViewObject.preventContext) {
                    graphicWindow3DContextMenu.show(TrainNoiseExpert.mainStage, event.getScreenX(), event.getScreenY());
                }
                event.consume();
            }
        }
    });

    //3D model view mouse controls
    TNE_3dPane.setOnMousePressed(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            TNE_3dModelViewObject.clickX = event.getX();
            TNE_3dModelViewObject.clickY = event.getY();
            TNE_3dModelViewObject.preventContext = false;
        }
    });

    TNE_3dPane.setOnMouseDragged(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            TNE_3dScene.setMouseTransparent(true);
            if (MouseButton.SECONDARY.equals(event.getButton())) {
                //Camera position
                model3d_position_sldr.setValue(model3d_position_sldr.getValue() -
                        (
                                ((Math.cos(Math.toRadians(camera_yrot.getAngle()))) * (event.getX() - TNE_3dModelViewObject.clickX))
                                        - ((Math.sin(Math.toRadians(camera_yrot.getAngle()))) * (event.getY() - TNE_3dModelViewObject.clickY))

                        ) / 20);
                //Camera distance
                model3d_dist_sldr.setValue(model3d_dist_sldr.getValue() -
                        (
                                ((Math.cos(Math.toRadians(camera_yrot.getAngle()))) * (event.getY() - TNE_3dModelViewObject.clickY))
                                        + ((Math.sin(Math.toRadians(camera_yrot.getAngle()))) * (event.getX() - TNE_3dModelViewObject.clickX))
                        )/20);
                TNE_3dModelViewObject.preventContext = true;
            } else  {
                //Train rotation slider
                double myRot = model3d_rot_sldr.getValue() + ((event.getX() - TNE_3dModelViewObject.clickX) / 3);
                //Normalise between -180 and 180
                myRot = myRot + 180;
                while (myRot < 0) {
                    myRot = myRot + 360;
                }
                while (myRot > 360) {
                    myRot = myRot - 360;
                }
                myRot = myRot - 180;
                model3d_rot_sldr.setValue(myRot);
                //Train tilt
                model3d_tilt_sldr.setValue(model3d_tilt_sldr.getValue() - ((event.getY() - TNE_3dModelViewObject.clickY) / 5));
            }

            refresh3Dlabels();

            TNE_3dModelViewObject.clickX = event.getX();
            TNE_3dModelViewObject.clickY = event.getY();
            event.consume();
        }
    });

    TNE_3dPane.setOnMouseReleased(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            TNE_3dScene.setMouseTransparent(false);

            //Wake labels
            refresh3Dlabels();

            for (Node label : TNE_3dAnchor.lookupAll(".TNE_3dLabel")) {
                label.getStyleClass().removeAll("TNE_hidden");
            }
        }
    });
}

public void refresh3Dlabels() {
    for (Node label : TNE_3dAnchor.lookupAll(".TNE_3dLabel")) {
        ((TNE_3dModelViewObject.TNE_GO_3D_label)label).update();
    }
}

public static void forceNumericTextField(TextField myField) {
    myField.textProperty().addListener(new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue,
                            String newValue) {
            if (!newValue.matches("[-]?\\d*\\.?\\d*\\d[eE]?[+-]?\\d*")) {
                myField.setText(newValue.replaceAll("[^\\d+-.e]", ""));

            }
        }
    });
}

private void model3d_presetview_box_refresh(int selectID) {
    model3d_presetview_box.getItems().clear();
    //Get list
    ObservableList<libItemChoice> viewChoices = FXCollections.observableArrayList();

    viewChoices.add(new libItemChoice("<Default>", -1));
    viewChoices.add(new libItemChoice("<Top>", -2));
    viewChoices.add(new libItemChoice("<Front>", -3));
    viewChoices.add(new libItemChoice("<Left>", -4));
    viewChoices.add(new libItemChoice("<Right>", -5));

    viewChoices.addAll(getGroupChoices("CAMERAVIEWS").sorted(new Comparator<libItemChoice>() {
        @Override
        public int compare(libItemChoice v1, libItemChoice v2) {
            return v1.name.compareTo(v2.name);
        }
    }));

    model3d_presetview_box.getItems().addAll(viewChoices);

    libItemChoice initialChoice = null;
    for (libItemChoice x: viewChoices) {
        if (x.dbID == selectID) {
            initialChoice = x;
            break;
        }
    }

    model3d_presetview_box.setValue(initialChoice);
}

//Check for input camera view preset name and return validated value, or null if cancelled/blank/invalid
private String model3d_presetview_defineName(String defName) {
    //Request dialog name input
    TextInputDialog dialog = new TextInputDialog(defName);
    dialog.setTitle("Train Noise Expert - Input");
    dialog.setHeaderText("New 3D view...");
    dialog.setContentText("Enter 3D view name:");
    dialog.initOwner(TrainNoiseExpert.mainStage);

    //Set icon
    Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
    dialogStage.getIcons().add(new Image(TrainNoiseExpert.app.getClass().getResourceAsStream("lib/TrainNoise_4_square.png")));

    //Get return value
    Optional<String> newViewName_input = dialog.showAndWait();
    String newName = null;
    if (newViewName_input.isPresent()) {newName = newViewName_input.get();}
    if (!isBlankOrNull(newName)) {
        if (containsSpecialCharacters(newName)) {
            TNEalertClass.error("Name cannot contain special characters, please choose another name", "Invalid 3D View Name");
            newName = null;
        }
    } else {newName = null;}
    return newName;
}

//Add a new camera view to database
@FXML
private void model3d_presetview_newView() {
    String viewName = model3d_presetview_defineName("New 3D view");
    if (viewName != null) {
        int viewID = TNE_3dModelViewObject.newView(viewName);
        TNE_3dModelViewObject.saveView(viewID);
        TNElog("3D view '" + viewName + "' created.");
        TNEproject_dirty(true);
        model3d_presetview_box_autoupdate = false;
        model3d_presetview_box_refresh(viewID);
        model3d_presetview_box_autoupdate = true;
    }
}

//Save current camera view to database
@FXML
private void model3d_presetview_saveView() {
    int viewID = model3d_presetview_box.getValue().dbID;
    if (viewID < 0) {
        TNEalertClass.error("This is a default view preset that cannot be overwritten. Please create a new preset to save any changes.", "3D view preset error");
    } else {
        TNE_3dModelViewObject.saveView(viewID);
        TNElog("3D view '" + model3d_presetview_box.getValue().name + "' saved.");
        TNEproject_dirty(true);
    }
}

//Delete view from database
@FXML
private void model3d_presetview_deleteView() {
    int viewID = model3d_presetview_box.getValue().dbID;
    if (viewID < 0) {
        TNEalertClass.error("This is a default view preset that cannot be deleted.", "3D view preset error");
    } else {
        TNE_3dModelViewObject.deleteView(viewID);
        TNElog("3D view '" + model3d_presetview_box.getValue().name + "' deleted.");
        TNEproject_dirty(true);
        model3d_presetview_box_refresh(-1);
    }
}

//Rename camera name in database
@FXML
private void model3d_presetview_renameView() {
    int viewID = model3d_presetview_box.getValue().dbID;
    if (viewID < 0) {
        TNEalertClass.error("This is a default view preset that cannot be renamed.", "3D view preset error");
    } else {
        String viewName = model3d_presetview_defineName(model3d_presetview_box.getValue().name);
        if (viewName != null) {
            TNE_3dModelViewObject.renameView(viewID, viewName);
            TNElog("3D view renamed to '" + viewName + "'");
            TNEproject_dirty(true);
            model3d_presetview_box_autoupdate = false;
            model3d_presetview_box_refresh(viewID);
            model3d_presetview_box_autoupdate = true;
        }
    }
}

@FXML
private void TNE_calcAbort() {
    //Kill solver process

    if (TrainNoiseExpert.TNEcalc_process != null) {
        if (TrainNoiseExpert.TNEcalc_process.isAlive()) {
            while (TrainNoiseExpert.TNEcalc_process.isAlive()) {
                TrainNoiseExpert.TNEcalc_process.destroy();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }
    }

    //Write abort code
    File linkTxtFile = new File (System.getenv("AppData") + "\\Example Organisation\\Train Noise Expert\\TNE_linkFile.txt");
    TrainNoiseExpert.writeTxtFile(linkTxtFile, "ABORTED");
}

//Play a system sound given by its desktop property name, if available
public static void playSystemSound(String systemSound) {
    Runnable runnable = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty(systemSound);
    if (runnable != null) {
        runnable.run();
    }
}

}
