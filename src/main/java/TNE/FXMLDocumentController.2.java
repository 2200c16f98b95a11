package TNE;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class FXMLDocumentController implements Initializable {

    // Main panels of the layout
    @FXML public TreeView<TNE_DataCellItem> TNE_TreeView;       

    // 2D and 3D model display containers
    @FXML public Group longtrainCanvas_contentGroup;            
    public Group TNE_3dGroup;                                   
    
    //Listener link between data tree and model display
    private ChangeListener<TreeItem> myTreeChange;

    /*
    New selection made, so highlight data tree item and change features of graphics
    */
    private void initialiseTreeViewListener()
    {
        //Listen for changes in the TNE data tree so can update model view 
        myTreeChange = new ChangeListener<TreeItem>()
        {
            @Override
            public void changed(ObservableValue observable, TreeItem oldVal, TreeItem newVal)
            {              
                //Get the selected tree item
                TreeItem<TNE_DataCellItem> myItem = (TreeItem<TNE_DataCellItem>) newVal;

                //If can find tree item go ahead and edit
                if(myItem != null)
                {
                    //Remove selected item style from 2D
                    for(Node node : longtrainCanvas_contentGroup.lookupAll(".selectedModelItem"))
                      node.getStyleClass().remove("selectedModelItem"); 
                    //Remove selected item style from TNE_Box3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Box3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Box3D) node).update("", "DESELECT"); }
                    //Remove selected item style from TNE_Wheel3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Wheel3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Wheel3D) node).update("", "DESELECT"); }
                    //Remove selected item style from TNE_PointSource3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_PointSource3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_PointSource3D) node).update("", "DESELECT"); }
                    //Remove selected item style from TNE_Base3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Base3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Base3D) node).update("", "DESELECT"); } 
                    //Remove selected item style from TNE_Rail3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Rail3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Rail3D) node).update("", "DESELECT");  }
                    //Remove selected item style from TNE_Sleepers3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Sleepers3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Sleepers3D) node).update("", "DESELECT");  }
                    //Remove selected item style from TNE_CarBody3D 
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_CarBody3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_CarBody3D) node).update("", "DESELECT");  }
                    //Remove selected item style from TNE_Rec3D
                    for(Node node : TNE_3dGroup.lookupAll(".TNE_Rec3D"))
                    {  ((TNE_3dModelViewObject.TNE_GO_Rec3D) node).update("", "DESELECT");  }    
                    
                    //Model items have to be de-selected for all arms of the lookup,
                    //next step is to determine and select items

                    //Found the selection so add style to the item node
                    if(myItem.getValue().graphicObj2D != null)
                    {
                        switch(myItem.getValue().dataType)
                        {                                          
                            case "Point source":
                              ((TNE_ModelViewObject.TNE_GO_Point) myItem.getValue().graphicObj2D).update("","SELECT");                              
                               break;

                            case "Sleeper":
                             for(Node eachSleeper : ((Group) myItem.getValue().graphicObj2D).getChildren())
                                eachSleeper.getStyleClass().add("selectedModelItem");                            
                             break;

                            default:
                             myItem.getValue().graphicObj2D.getStyleClass().add("selectedModelItem");
                            break;
                      }                     
                    }

                    //Found the selection so add style to the item node
                    if(myItem.getValue().graphicObj3D != null)
                    {
                        switch(myItem.getValue().dataType)
                        {
                            case "Wheelset":
                               ((TNE_3dModelViewObject.TNE_GO_Wheel3D) myItem.getValue().graphicObj3D).update("","SELECT");
                               break;  
                              
                            case "Point source":
                              ((TNE_3dModelViewObject.TNE_GO_PointSource3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Line source":
                              ((TNE_3dModelViewObject.TNE_GO_Line3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Area source":
                              ((TNE_3dModelViewObject.TNE_GO_Area3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Box source":
                              ((TNE_3dModelViewObject.TNE_GO_Box3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;

                            case "Rail":   for(Node rail : myItem.getValue().graphicObj3D.lookupAll(".TNE_Rail3D"))
                              ((TNE_3dModelViewObject.TNE_GO_Rail3D) rail).update("","SELECT");
                              break;

                            case "Sleeper": ((TNE_3dModelViewObject.TNE_GO_Sleepers3D) myItem.getValue().graphicObj3D).update("","SELECT");
                              break;
                              
                            case "Base": ((TNE_3dModelViewObject.TNE_GO_Base3D) myItem.getValue().graphicObj3D).update("","SELECT"); 
                              break;
                              
                            case "Vehicle": ((TNE_3dModelViewObject.TNE_GO_CarBody3D) myItem.getValue().graphicObj3D).update("","SELECT"); 
                              break;
                              
                            case "Receiver": ((TNE_3dModelViewObject.TNE_GO_Rec3D) myItem.getValue().graphicObj3D).update("","SELECT"); 
                              break;
                            
                            default:
                              break;
                        }
                    }

                    //Highlight the chosen item in the data tree
                    selectTreeItem(myItem);                    
                }
            }
        };

        // and add listener to the tree view selection model
        TNE_TreeView.getSelectionModel().selectedItemProperty().addListener(myTreeChange);
    }
}
