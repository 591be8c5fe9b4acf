/*
 * Drives the main window. It gives the frameless window a title bar you can drag, minimize,
 * maximize and close circles, and a resize handle. It builds a device tree from the DeviceDB list,
 * with each device's features as children. Selecting an item shows that item's view pane and turns
 * the remove button on or off. Adding or removing a device updates the stored name mappings or the
 * device database, then calls createConnectedDevices again. That method reuses one static TreeView
 * and replaces its selection listener each time. Closing writes the window size to the settings
 * file read at startup.
 */
package rhea;

import basedonostypehomepath.OSPath;

import gnu.io.NRSerialPort;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInterface;
import gpio.deviceinfo.DeviceListNode;
import gpio.deviceinfo.DeviceNameModel;
import gpio.deviceinfo.DeviceinfoController;
import gpio.devices.AddDevice;
import gpio.devicesdb.DeviceDB;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class RheaController {

    /**
     * Offset from the pointer to the window origin in screen coordinates, set on title-bar press
     * and used while dragging.
     */
    private static double XStart;
    private static double YStart;
    Parent devListView;
    /**
     * Created on the first createConnectedDevices call and kept for later rebuilds, which replace
     * only its root, cells and handlers.
     */
    public static TreeView<DeviceListNode> treeViewDevices;
    /**
     * Kept so each rebuild can detach the previous listener first; otherwise listeners would pile
     * up and every selection would run ShowDeviceDetails once per rebuild.
     */
    private static ChangeListener<TreeItem<DeviceListNode>> selectionListener;
    TreeItem<DeviceListNode> rootItem;
    public List<DeviceListNode> devicename = new ArrayList<>();
    GridPane addDevicePane = new GridPane();
    private final Image deviceIcon = new Image("gpio/aicons/device.png");
    private final Image featureIcon = new Image("gpio/aicons/feature.png");
    /**
     * The remove button shows desableIcon while disabled and removeIcon once a device is selected.
     */
    private final Image desableIcon = new Image("gpio/aicons/round-remove-button-desable.png");
    private final Image removeIcon = new Image("gpio/aicons/round-remove-button.png");
    public static int adccount;

    @FXML
    private SplitPane paneMain;
    @FXML
    private Circle circleMinButton;
    @FXML
    private Circle circleMaxButton;
    @FXML
    private Circle circleCloseBtn;
    @FXML
    private AnchorPane paneDeviceListView;
    @FXML
    private Label lblAppVersion;
    @FXML
    private AnchorPane paneFeatureView;
    public static NRSerialPort port;
    public String portName = "";
    /**
     * Set only while removing a device; saveNameMappings writes whatever this holds, so it must be
     * loaded or created first.
     */
    private DeviceNameModel deviceNameMapper;
    /**
     * Last non-null selection from the tree; a cleared selection leaves it unchanged.
     */
    private DeviceListNode selectedNode;
    @FXML
    private ImageView addDevice;
    @FXML
    private ImageView removeDevice;
    @FXML
    private ImageView resize;

    @FXML
    private VBox leftVBox;
    
    /**
     * Built only when the close circle is clicked, holding the scene's width and height for
     * saveSettings.
     */
    public applicationModel applicationModel;
    public static double xOffset;
    public static double yOffset;
    public static double dx;
    public static double dy;
    private Boolean resizebottom = false;

    /**
     * Records the offset of a press on the resize handle, in scene coordinates.
     */
    @FXML
    void onResizePressed(MouseEvent e) {
        // Gap between the press point and the window's right and bottom edges. Example: window
        // width 1000 and a press at sceneX 990 give dx 10; dragging to sceneX 1100 then sets width
        // 1110.
        dx = paneMain.getScene().getWindow().getWidth() - e.getSceneX();
        dy = paneMain.getScene().getWindow().getHeight() - e.getSceneY();
    }

    /**
     * Sizes the window while the resize handle is dragged; drags elsewhere in the pane do not.
     */
    @FXML
    void onResizeDragged(MouseEvent event) {
        paneMain.getScene().getWindow().setWidth(event.getSceneX() + dx);
        paneMain.getScene().getWindow().setHeight(event.getSceneY() + dy);
    }

    @FXML
    void TitleBarOnMouseDragged(MouseEvent event) {
        // Keeps the pressed point under the pointer. Example: window x 200 and a press at screen x
        // 250 give XStart -50; dragging to 400 moves the window to 350.
        paneMain.getScene().getWindow().setX(event.getScreenX() + XStart);
        paneMain.getScene().getWindow().setY(event.getScreenY() + YStart);
    }

    @FXML
    void TitleBarOnMousePressed(MouseEvent event) {
        XStart = paneMain.getScene().getWindow().getX() - event.getScreenX();
        YStart = paneMain.getScene().getWindow().getY() - event.getScreenY();
    }

    @FXML
    void onCircleExitClicked(MouseEvent event) {
        // The current scene size is what Rhea.start applies to the stage on the next launch.
        applicationModel = new applicationModel();
        applicationModel.setHeight(paneMain.getScene().getHeight());
        applicationModel.setWidth(paneMain.getScene().getWidth());
        // Must come before the exit calls, because System.exit(0) ends the JVM straight away.
        saveSettings();
        Platform.exit();
        System.exit(0);
    }

    @FXML
    void onCircleExitMouseEntered(MouseEvent event) {
        // The hover handlers dim a circle to 0.8 opacity on enter and restore 1.0 on exit.
        circleCloseBtn.setOpacity(0.8);
    }

    @FXML
    void onCircleExitMouseExited(MouseEvent event) {
        circleCloseBtn.setOpacity(1.0);
    }

    @FXML
    void onCircleMinimizeMouseEntered(MouseEvent event) {
        circleMinButton.setOpacity(0.8);
    }

    @FXML
    void onCircleMinimizeMouseExited(MouseEvent event) {
        circleMinButton.setOpacity(1.0);
    }

    @FXML
    void onCircleMinimizelicked(MouseEvent event) {
        // The scene's window is the primary Stage, so this cast holds.
        Stage stage = (Stage) paneMain.getScene().getWindow();
        stage.setIconified(true);
    }

    @FXML
    void onCircleMaximizeMouseEntered(MouseEvent event) {
        circleMaxButton.setOpacity(0.8);
    }

    @FXML
    void onCircleMaximizeMouseExited(MouseEvent event) {
        circleMaxButton.setOpacity(1.0);
    }

    @FXML
    void onCircleMaximizeClicked(MouseEvent event) {
        Stage stage = (Stage) paneMain.getScene().getWindow();

        // Restoring gives a fixed 1192x685 centred window. Binding the left VBox's min and max
        // width to 30% of the pane replaces any wider binding that createConnectedDevices set for
        // long names.
        if (stage.isMaximized()) {
            stage.setWidth(1192);
            stage.setHeight(685);
            stage.centerOnScreen();
            stage.setMaximized(false);
            stage.setResizable(true);

            leftVBox.maxWidthProperty().bind(paneMain.widthProperty().multiply(0.3));
            leftVBox.minWidthProperty().bind(paneMain.widthProperty().multiply(0.3));
        } else {
            stage.setMaximized(true);
            // Uses the visual bounds of the first screen the window overlaps, so the maximized
            // window leaves out areas the OS reserves, such as a taskbar.
            ObservableList<Screen> screens = Screen.getScreensForRectangle(new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()));
            Rectangle2D bounds = screens.get(0).getVisualBounds();
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());
            stage.setResizable(true);

            
        }

    }

    @FXML
    void addDeviceMouseClick(MouseEvent event) {

        // Order matters: the device is added, DeviceDB re-enumerates, and only then is the tree
        // rebuilt, because the rebuild reads DeviceDB's list.
        AddDevice adddevice = AddDevice.getInstance();
        adddevice.setDeviceInfo(DeviceinfoController.deviceInfo);
        adddevice.addDevice();
        DeviceDB.getInstance().EnumerateDevices();
        createConnectedDevices();
    }

    /**
     * Removal is refused while the selected device has an open serial, telnet or Modbus TCP
     * connection; only an unconnected device reaches the confirm dialog.
     */
    @FXML
    void removeDeviceMouseClick(MouseEvent event) {

        // Needs a selected item; the button is enabled only by ShowDeviceDetails after a device
        // has been selected. The item's toString is the key into all three connection maps.
        String parent = treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();

        // Each map lookup is null-checked before isConnected, since a device may have no entry in
        // a given map.
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null && DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Still, the device connected.", ButtonType.OK);
            alert.showAndWait();
        } else if (DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Still, the device connected.", ButtonType.OK);
            alert.showAndWait();
        } else if (DeviceinfoController.modbusClientconnectionsList.get(parent) != null && DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, "Still, the device connected.", ButtonType.OK);
            alert.showAndWait();
        } else {

            // selectedNode is the same item as the current selection, because the selection
            // listener sets it.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure want to delete " + selectedNode.GetDeviceInfo().getFrendlyName().get() + " ?", ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {

                // The current mappings are read first so that only this device's entry is dropped
                // before the whole file is written back; with no file, removal works on an empty
                // model.
                File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml");
                if (DeviceNameMapppingsFile.exists()) {
                    try {
                        JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
                        Unmarshaller unmarshaller = context.createUnmarshaller();
                        deviceNameMapper = (DeviceNameModel) unmarshaller.unmarshal(DeviceNameMapppingsFile);
                    } catch (Exception e) {
                        // An unreadable file is left as it is rather than overwritten.
                        e.printStackTrace();
                        return;
                    }
                } else {
                    deviceNameMapper = new DeviceNameModel();
                }
                // The mapping is matched by the device's pid and unique ID.
                deviceNameMapper.removeDeviceNameSerialMapping(selectedNode.GetDeviceInfo().getPid(), selectedNode.GetDeviceInfo().getUniqueID());
                saveNameMappings();
                // The static DeviceDB reference is cleared before getInstance and EnumerateDevices
                // run, and the tree is then rebuilt from that listing.
                DeviceDB.deviceDB = null;
                DeviceDB.getInstance().EnumerateDevices();
                createConnectedDevices();

            }

        }

    }

    /**
     * Writes deviceNameMapper as indented XML to the mappings file, replacing its contents; any
     * JAXB or IO error is only printed.
     */
    public void saveNameMappings() {

        try {
            JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileWriter writer = new FileWriter(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml")) {
                marshaller.marshal(deviceNameMapper, writer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @FXML
    void onportConnection(ActionEvent event) {
    }

    /**
     * Writes applicationModel to the same ApplicationSettings.xml that Rhea.start reads; errors
     * are only printed.
     */
    private void saveSettings() {

        try {
            JAXBContext context = JAXBContext.newInstance(applicationModel.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileWriter writer = new FileWriter(OSPath.basedOSTypeHomePath() + "ApplicationSettings.xml")) {
                marshaller.marshal(applicationModel, writer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
  
  
    /**
     * Rebuilds the whole device tree from DeviceDB and re-wires its cells, click and selection
     * handlers, and button state. It runs at startup and after every add or remove.
     */
    public void createConnectedDevices() {
        // The stylesheet and style class are attached only once, when the shared TreeView is first
        // created.
        if (treeViewDevices == null) {

            treeViewDevices = new TreeView<>();
            treeViewDevices.getStylesheets().add(this.getClass().getResource("DeviceListTreeview.css").toExternalForm());
            treeViewDevices.getStyleClass().add("tree-devicelistview");
        }

        // A hidden DummyNode root makes the devices show as a flat top-level list.
        TreeItem<DeviceListNode> root = new TreeItem<>(new DummyNode());

        treeViewDevices.setShowRoot(false);
        treeViewDevices.setRoot(root);

        // Count names longer than 40 and 50 characters to widen the left panel. Example: one
        // 45-character name gives count40 1 and count50 0, so the max width becomes 39% of the
        // pane. A 55-character name counts in both, and the second binding (max 50%, min 30%)
        // replaces the first.
        int count40 = 0;
        int count50 = 0;
        // If listing fails, the exception is printed and the tree keeps whatever items were added
        // before the failure.
        try {

            ObservableList<DeviceInterface> deviceList = DeviceDB.getInstance().getDeviceList();
            for (DeviceInterface device : deviceList) {
                // Each DeviceInterface from DeviceDB is cast to DeviceListNode, and each feature
                // is cast the same way below.
                TreeItem<DeviceListNode> deviceItem = new TreeItem<DeviceListNode>((DeviceListNode) device, new ImageView(deviceIcon));
                String deviceName = device.GetDeviceInfo().getFrendlyName().get();

                if (deviceName.length() > 40) {
                    count40++;
                }
                if (deviceName.length() > 50) {
                    count50++;
                }
                root.getChildren().add(deviceItem);
                //add feature list(contained within the Device)
                List<DeviceFeatureInterface> deviceFeatureList = device.GetDeviceFeatures();
                for (DeviceFeatureInterface feature : deviceFeatureList) {

                    TreeItem<DeviceListNode> featureNode = new TreeItem<>((DeviceListNode) feature);
                    deviceItem.getChildren().add(featureNode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

        if (count40 > 0) {

            leftVBox.maxWidthProperty().bind(paneMain.widthProperty().multiply(0.39));
        }
        if (count50 > 0) {
            leftVBox.maxWidthProperty().bind(paneMain.widthProperty().multiply(0.5));
            leftVBox.minWidthProperty().bind(paneMain.widthProperty().multiply(0.3));
            
            
        }

      
        treeViewDevices.setCellFactory(view -> {
            return new TreeCell<DeviceListNode>() {
                @Override
                public void updateItem(DeviceListNode node, boolean empty) {
                    super.updateItem(node, empty);
                    // The expand arrow is removed from every cell; the single-click handler below
                    // toggles expansion instead.
                    setDisclosureNode(null);
                    if (empty) {
                        // Cells are reused, so a name binding from an earlier device must be
                        // released; setText on a bound text property throws.
                        textProperty().unbind();
                        setText("");
                        setGraphic(null);
                    } else {
                        ImageView iv;
                        if (node.IsDevice()) {
                            //node is an instance of DeviceInterface
                            textProperty().bind(node.GetDeviceInfo().getFrendlyName());
                            iv = node.GetDeviceInfo().GetIv();//add icon
                        } else if (node.IsFeature()) {
                            //node is an instance of DeviceFeatureInterface
                            textProperty().unbind();
                            setText(node.GetFeatureName());
                            iv = node.GetIv();
                        } else {
                            // A node that is neither a device nor a feature is refused here.
                            throw new IllegalArgumentException("UpdateDeviceList(): Invalid DeviceListNode "
                                    + "object received");
                        }
                        // The connection-status icon can replace the icon only when an icon was
                        // found.
                        if (iv != null) {

                            setGraphic(iv);
                            // Any entry in the three status maps whose value equals this device's
                            // toString swaps the icon for the connection-status image; features
                            // never match because of the IsDevice check.
                            DeviceinfoController.imgList.entrySet().stream()
                                    .filter(entry -> (node.IsDevice() && node.toString().equals(entry.getValue()))).forEachOrdered((item) -> {
                                        setGraphic(new ImageView(new Image("gpio/aicons/connectionstatus.png")));
                                    });

                            DeviceinfoController.serialPortImgList.entrySet().stream()
                                    .filter(entry -> (node.IsDevice() && node.toString().equals(entry.getValue()))).forEachOrdered((item) -> {
                                        setGraphic(new ImageView(new Image("gpio/aicons/connectionstatus.png")));
                                    });

                            DeviceinfoController.modbusClientimgList.entrySet().stream()
                                    .filter(entry -> (node.IsDevice() && node.toString().equals(entry.getValue()))).forEachOrdered((item) -> {
                                        setGraphic(new ImageView(new Image("gpio/aicons/connectionstatus.png")));
                                    });
                        }

                    }

                }
            };
        }
        );

        //Mouse click handler to make the treeview clickable anywhere
        treeViewDevices.setOnMouseClicked((mouseEvent) -> {

            // A single click toggles expansion of the selected item; a null selection or a leaf (a
            // feature, or a device without features) is ignored.
            if (mouseEvent.getClickCount() == 1) {
                TreeItem<DeviceListNode> node = treeViewDevices.getSelectionModel().getSelectedItem();
                if (node == null || node.isLeaf()) {
                    return;
                }
                if (node.isExpanded()) {
                    node.setExpanded(false);
                } else {
                    node.setExpanded(true);
                }
            }
        }
        );
        //set the treeview on the devicelist panel
        paneDeviceListView.getChildren().clear();
        paneDeviceListView.getChildren().add(treeViewDevices);
        AnchorPane.setTopAnchor(treeViewDevices, 0.0);
        AnchorPane.setBottomAnchor(treeViewDevices, 0.0);
        AnchorPane.setLeftAnchor(treeViewDevices, 0.0);
        AnchorPane.setRightAnchor(treeViewDevices, 0.0);

        //add listener for item selection, in place of the one an earlier rebuild added
        if (selectionListener != null) {
            treeViewDevices.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        }
        // ShowDeviceDetails runs before selectedNode is updated; a cleared selection empties the
        // detail pane but keeps the previous selectedNode.
        selectionListener = (ObservableValue<? extends TreeItem<DeviceListNode>> observable, TreeItem<DeviceListNode> oldValue, TreeItem<DeviceListNode> newValue) -> {
            //Display the details
            if (newValue != null) {
                ShowDeviceDetails(newValue.getValue());
                selectedNode = newValue.getValue();
            } else {
                ShowDeviceDetails(null);
            }
        };
        treeViewDevices.getSelectionModel().selectedItemProperty().addListener(selectionListener);

        lblAppVersion.setText("00.00.00.03 Beta");

        // After every rebuild, remove stays disabled until ShowDeviceDetails sees a device
        // selection.
        removeDevice.setImage(desableIcon);
        removeDevice.setDisable(true);
        Tooltip.install(addDevice, new Tooltip("Add Device"));
        Tooltip.install(removeDevice, new Tooltip("Remove Device"));
        Tooltip.install(circleMinButton, new Tooltip("Minimize"));
        Tooltip.install(circleMaxButton, new Tooltip("Maximize"));
        Tooltip.install(circleCloseBtn, new Tooltip("Close"));

    }

    /**
     * Replaces the detail pane with the selected item's own view. Device selection turns remove
     * on, and feature selection turns it off. A null node, or a node whose device name is "No
     * Device Found", leaves the pane empty.
     */
    private void ShowDeviceDetails(DeviceListNode node) {
        paneFeatureView.getChildren().clear();
        // The null check comes first so GetDeviceInfo is never called on null; features also go
        // through GetDeviceInfo here.
        if (node == null || "No Device Found".equals(node.GetDeviceInfo().getDeviceName())) {
            //show nothing
            paneFeatureView.getChildren().clear();
        } else if (node.IsDevice()) {
            //show device details and device features associated with the device
            try {

                Parent view = ((DeviceInterface) node).GetDeviceInfoViewPane();
                paneFeatureView.getChildren().add(view);
                AnchorPane.setTopAnchor(view, 0.0);
                AnchorPane.setBottomAnchor(view, 0.0);
                AnchorPane.setLeftAnchor(view, 0.0);
                AnchorPane.setRightAnchor(view, 0.0);
                removeDevice.setImage(removeIcon);
                removeDevice.setDisable(false);
                // threadstop is called on the DeviceDB instance each time a device's view is
                // shown, after the remove button has been enabled.
                DeviceDB.getInstance().threadstop();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (node.IsFeature()) {
            //show selected feature details
            try {

                // Errors while building a feature view are printed, and the detail pane stays
                // empty.
                Parent view = ((DeviceFeatureInterface) node).GetFeatureViewPane();
                paneFeatureView.getChildren().add(view);
                AnchorPane.setTopAnchor(view, 0.0);
                AnchorPane.setBottomAnchor(view, 0.0);
                AnchorPane.setLeftAnchor(view, 0.0);
                AnchorPane.setRightAnchor(view, 0.0);
                removeDevice.setImage(desableIcon);
                removeDevice.setDisable(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
