package TNE;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;

public class FXMLDocumentController implements Initializable { 

    // a label styled like a context-menu item and used to display the FontAwesome icon
    public static class menuIcon extends Label {
        menuIcon(String faText) {
            setText(faText);
            getStyleClass().add("menu-icon");
        }
        menuIcon(String faText, int faSize) {
            setText(faText);
            getStyleClass().add("menu-icon");
            setStyle("-fx-font-size: "+faSize+"px;");
        }
    } // end class menuIcon
    
    public static boolean TNEproject_dirty = false;
    // the tree item to select again after the tree view is refreshed
    public TreeItem<TNE_DataCellItem> activeTreeItem = null;

    /**
     * This section of the code handles the right mouse clicking context menu
     */
    @FXML public Button model3d_refresh_btn;
    private void addContextMenu(TreeCell<TNE_DataCellItem> myTreeCell){
        // create a new context menu
        ContextMenu myContext = new ContextMenu();
        // a tree cell already knows it's value which determines the sub-menu options
        final TreeItem<TNE_DataCellItem> myTreeItem = myTreeCell.getTreeItem();
        String the_item = myTreeItem.getValue().dataType;
        switch(the_item){
            case "Situation" :
                MenuItem situationContext_new =       new MenuItem("New situation",new menuIcon("\uf067"));
                situationContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSituation();
                  }
                });   
                MenuItem situationContext_dup =       new MenuItem("Duplicate situation",new menuIcon("\uf24d"));
                situationContext_dup.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      duplicateItem(myTreeItem);
                  }
                });
                MenuItem situationContext_delete =    new MenuItem("Delete",new menuIcon("\uf00d"));
                situationContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    TNEprint("on action fired");
                    if(TNEalertClass.confirm("Are you sure you would like to delete this Situation?","Delete Situation") == ButtonType.YES){
                        deleteSituation(myTreeItem);
                    }
                  }
                });
                MenuItem situationContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    situationContext_enable = new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    situationContext_enable = new MenuItem("Disable",new menuIcon("\uf204"));
                }
                situationContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"SITUATIONS");
                  }
                });
                // the situation_delete becomes disabled when only one situation remains.
                situationContext_delete.setDisable(isOnlyChild(myTreeItem));
                myContext.getItems().addAll(situationContext_new,situationContext_dup,situationContext_delete,
                        new SeparatorMenuItem(),situationContext_enable);
                break;
             // end context menu for the situation
            case "Air" :
                break;
            case "Train" :
                MenuItem trainContext_addVehicle = new MenuItem("Add vehicle",new menuIcon("\uf067"));
                trainContext_addVehicle.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      createVehicle(myTreeItem);
                  } 
                });
                MenuItem trainContext_new =           new MenuItem("Convert train to new library item",new menuIcon("\uf0fe"));
                trainContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(trainContext_addVehicle,trainContext_new);
                break;
            case "Track" :
                MenuItem trackContext_new =           new MenuItem("Convert track to new library item",new menuIcon("\uf0fe"));
                trackContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(trackContext_new);
                break;
            case "Ground" :
                break;
            case "Environment" :
                MenuItem envContext_addBarrier = new MenuItem("New barrier",new menuIcon("\uf067"));
                envContext_addBarrier.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createBarrier(myTreeItem);
                    model3d_refresh_btn.setDisable(false);
                  } 
                });
                envContext_addBarrier.setDisable(myTreeItem.getChildren().size() > 1);
                myContext.getItems().addAll(envContext_addBarrier);
                break;
            case "Barrier" :
                MenuItem barrierContext_delBarrier =  new MenuItem("Delete",new menuIcon("\uf00d"));
                barrierContext_delBarrier.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteItem("BARRIERS",myTreeItem.getValue().dbID);
                    activeTreeItem = myTreeItem.getParent();
                    refreshTreeView();
                    TNEproject_dirty(true);
                  }
                });
                MenuItem barrierContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    barrierContext_enable =       new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    barrierContext_enable =       new MenuItem("Disable",new menuIcon("\uf204"));
                }
                barrierContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"BARRIERS");
                  }
                });
                myContext.getItems().addAll(barrierContext_delBarrier,barrierContext_enable);
                break;
            case "Pass-by" :
                MenuItem passbyContext_addReceiver = new MenuItem("New receiver",new menuIcon("\uf067"));
                MenuItem passbyContext_createISOReceivers = new MenuItem("Create ISO 3095 receivers",new menuIcon("\uf0d0"));
                MenuItem passbyContext_clearReceivers = new MenuItem("Clear all",new menuIcon("\uf2ed"));
                passbyContext_clearReceivers.setDisable(myTreeItem.isLeaf());
                myContext.getItems().addAll(passbyContext_addReceiver,passbyContext_createISOReceivers,passbyContext_clearReceivers);
                passbyContext_addReceiver.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createReceiver("New receiver",0,7.5,1.2, "Passby",myTreeItem);
                    activeTreeItem = myTreeItem;
                    refreshTreeView();
                    TNEproject_dirty(true);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                passbyContext_createISOReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createISOReceivers(myTreeItem);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                passbyContext_clearReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    clearReceivers(myTreeItem);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                break;
            case "Standstill" :
                MenuItem staticContext_addReceiver =          new MenuItem("New receiver",new menuIcon("\uf067"));
                MenuItem staticContext_createISOReceivers =   new MenuItem("Create ISO 3095 receivers",new menuIcon("\uf0d0"));
                MenuItem staticContext_clearReceivers =       new MenuItem("Clear all",new menuIcon("\uf2ed"));
                staticContext_clearReceivers.setDisable(myTreeItem.isLeaf());
                myContext.getItems().addAll(staticContext_addReceiver,staticContext_createISOReceivers,staticContext_clearReceivers);
                staticContext_addReceiver.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createReceiver("New receiver",0,7.5,1.2, "Standstill",myTreeItem);
                    activeTreeItem = myTreeItem;
                    refreshTreeView();
                    TNEproject_dirty(true);
                    model3d_refresh_btn.setDisable(false);
                  }
                });
                staticContext_createISOReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      createISOReceivers(myTreeItem);
                      model3d_refresh_btn.setDisable(false);
                  }
                });
                staticContext_clearReceivers.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      clearReceivers(myTreeItem);
                      model3d_refresh_btn.setDisable(false);
                  }
                });
                break;
            case "Vehicle" :
                MenuItem vehicleContext_delete =      new MenuItem("Delete",new menuIcon("\uf00d"));
                vehicleContext_delete.setDisable(isOnlyChild(myTreeItem));
                vehicleContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteVehicle(myTreeItem);
                  }
                });      
                MenuItem vehicleContext_moveDown =    new MenuItem("Move down",new menuIcon("\uf063"));
                vehicleContext_moveDown.setDisable(isLast(myTreeItem));
                vehicleContext_moveDown.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    shiftVehicle(myTreeItem,"Down");
                  }
                });
                MenuItem vehicleContext_moveUp =      new MenuItem("Move up",new menuIcon("\uf062"));
                vehicleContext_moveUp.setDisable(isFirst(myTreeItem));
                vehicleContext_moveUp.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    shiftVehicle(myTreeItem,"Up");
                  }
                });
                MenuItem vehicleContext_duplicate =   new MenuItem("Duplicate",new menuIcon("\uf24d"));
                vehicleContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem vehicleContext_new =         new MenuItem("Convert vehicle to new library item",new menuIcon("\uf0fe"));
                vehicleContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(vehicleContext_duplicate,vehicleContext_new,vehicleContext_moveUp,vehicleContext_moveDown,vehicleContext_delete);
                break;
            case "Wheelsets" :
                MenuItem wheelsetsContext_addWheelset = new MenuItem("Add wheelset",new menuIcon("\uf067"));
                wheelsetsContext_addWheelset.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"wheelset");
                  } 
                });
                myContext.getItems().addAll(wheelsetsContext_addWheelset);
                break;
            case "Point sources" :
                MenuItem pointsourcesContext_addPointSource = new MenuItem("Add point source",new menuIcon("\uf067"));
                pointsourcesContext_addPointSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"point source");
                  } 
                });
                myContext.getItems().addAll(pointsourcesContext_addPointSource);
                break;
            case "Line sources" :
                MenuItem linesourcesContext_addLineSource = new MenuItem("Add line source",new menuIcon("\uf067"));
                linesourcesContext_addLineSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"line source");
                  } 
                });
                myContext.getItems().addAll(linesourcesContext_addLineSource);
                break;
            case "Area sources" :
                MenuItem areasourcesContext_addAreaSource = new MenuItem("Add area source",new menuIcon("\uf067"));
                areasourcesContext_addAreaSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"area source");
                  } 
                });
                myContext.getItems().addAll(areasourcesContext_addAreaSource);
                break;
            case "Box sources" :
                MenuItem boxsourcesContext_addBoxSource = new MenuItem("Add box source",new menuIcon("\uf067"));
                boxsourcesContext_addBoxSource.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    createSource(myTreeItem,"box source");
                  } 
                });
                myContext.getItems().addAll(boxsourcesContext_addBoxSource);
                break;
            case "Wheelset" :
                MenuItem wheelsetContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    wheelsetContext_enable =      new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    wheelsetContext_enable =      new MenuItem("Disable",new menuIcon("\uf204"));
                }
                wheelsetContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"WHEELSETS");
                  }
                });
                MenuItem wheelsetContext_delete =     new MenuItem("Delete",new menuIcon("\uf00d"));
                wheelsetContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteSource(myTreeItem,"wheelset");
                  }
                });
                MenuItem wheelsetContext_duplicate =  new MenuItem("Duplicate",new menuIcon("\uf24d"));
                wheelsetContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem wheelContext_new =           new MenuItem("Convert wheelset to new library item",new menuIcon("\uf0fe"));
                wheelContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(wheelsetContext_duplicate,wheelContext_new,wheelsetContext_delete,wheelsetContext_enable);
                break;
            case "Receivers" :
                break;
            case "Receiver" :
                MenuItem receiversContext_delReceiver = new MenuItem("Delete",new menuIcon("\uf00d"));
                receiversContext_delReceiver.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    deleteItem("RECEIVERS",myTreeItem.getValue().dbID);
                    activeTreeItem = myTreeItem.getParent();
                    refreshTreeView();
                    TNEproject_dirty(true);
                  }
                });
                MenuItem receiversContext_duplicate =  new MenuItem("Duplicate",new menuIcon("\uf24d"));
                receiversContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                myContext.getItems().addAll(receiversContext_duplicate,receiversContext_delReceiver);
                break;
            case "Sleeper" :
                break;
            case "Rail" :
                break;
            case "Point source" :
                MenuItem pointsourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    pointsourceContext_enable = new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    pointsourceContext_enable = new MenuItem("Disable",new menuIcon("\uf204"));
                }
                pointsourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"POINTSOURCES");
                  }
                });
                MenuItem pointsourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                pointsourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"point source");
                  }
                });
                MenuItem pointsourceContext_duplicate =  new MenuItem("Duplicate",new menuIcon("\uf24d"));
                pointsourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem pointsourceContext_new = new MenuItem("Convert point source to new library item",new menuIcon("\uf0fe"));
                pointsourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(pointsourceContext_duplicate,pointsourceContext_new,pointsourceContext_delete,pointsourceContext_enable);
                break;
            case "Line source" :
                MenuItem linesourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    linesourceContext_enable =    new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    linesourceContext_enable =    new MenuItem("Disable",new menuIcon("\uf204"));
                }
                linesourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"LINESOURCES");
                  }
                });
                MenuItem linesourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                linesourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"line source");
                  }
                });
                MenuItem linesourceContext_duplicate =        new MenuItem("Duplicate",new menuIcon("\uf24d"));
                linesourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem linesourceContext_new =      new MenuItem("Convert line source to new library item",new menuIcon("\uf0fe"));
                linesourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(linesourceContext_duplicate,linesourceContext_new,linesourceContext_delete,linesourceContext_enable);
                break;
            case "Area source" :
                MenuItem areasourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    areasourceContext_enable =    new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    areasourceContext_enable =    new MenuItem("Disable",new menuIcon("\uf204"));
                }
                areasourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"AREASOURCES");
                  }
                });
                MenuItem areasourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                areasourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"area source");
                  }
                });
                MenuItem areasourceContext_duplicate =        new MenuItem("Duplicate",new menuIcon("\uf24d"));
                areasourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem areasourceContext_new =      new MenuItem("Convert area source to new library item",new menuIcon("\uf0fe"));
                areasourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(areasourceContext_duplicate,areasourceContext_new,areasourceContext_delete,areasourceContext_enable);
                break;
            case "Box source" :
                MenuItem boxsourceContext_enable = null;
                if(!myTreeItem.getValue().enabled.getValue()){
                    boxsourceContext_enable =    new MenuItem("Enable",new menuIcon("\uf205"));
                } else {
                    boxsourceContext_enable =    new MenuItem("Disable",new menuIcon("\uf204"));
                }
                boxsourceContext_enable.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    toggleItem(myTreeItem,"BOXSOURCES");
                  }
                });
                MenuItem boxsourceContext_delete = new MenuItem("Delete",new menuIcon("\uf00d"));
                boxsourceContext_delete.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                      deleteSource(myTreeItem,"box source");
                  }
                });
                MenuItem boxsourceContext_duplicate =        new MenuItem("Duplicate",new menuIcon("\uf24d"));
                boxsourceContext_duplicate.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem);
                  }
                });
                MenuItem boxsourceContext_new =      new MenuItem("Convert box source to new library item",new menuIcon("\uf0fe"));
                boxsourceContext_new.setOnAction(new EventHandler<ActionEvent>() {
                  public void handle(ActionEvent e) {
                    duplicateItem(myTreeItem,true);
                  }
                });
                myContext.getItems().addAll(boxsourceContext_duplicate,boxsourceContext_new,boxsourceContext_delete,boxsourceContext_enable);
                break;
            default :
                break;
        }
        myTreeCell.setContextMenu(TrainNoiseExpert.preventEdit ? null : myContext);
    } // end def addContextMenu

} // end class FXMLDocumentController
