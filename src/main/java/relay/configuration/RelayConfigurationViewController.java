/*
 * Builds and drives a relay configuration view: it lists one row per saved relay mapping, shows
 * each relay's switch state, and lets the user rename relays or the header and switch relays on or
 * off. Call setDeviceInfo first, then InitializeUI; that loads the saved mappings through
 * GpioModel and builds the list with relayUICreation, whose cell factory adds the edit and toggle
 * handlers. Switching goes over whichever connection the static DeviceinfoController maps hold for
 * the parent tree node: text commands on a serial or socket stream, Modbus RTU, or a Modbus
 * client. Each accepted edit or switch saves the whole mapping back through
 * addDeviceNameSerialMapping.
 */
package relay.configuration;

import de.re.easymodbus.exceptions.ModbusException;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceinfoController;
import gpio.devicesdb.AddChildDevice;
import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;
import gpio.devicesdb.RemoveAllIOIndexs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import modbus.devices.ModbusRTUSB;

import rhea.RheaController;

/**
 * Fields are shared across the header editor, the list cells and the switching code, so a change
 * in one place affects the others; deviceInfo must be set before any handler runs.
 */
public class RelayConfigurationViewController {

    //<editor-fold defaultstate="collapsed" desc="Variable Declaration">
    public DeviceInfo deviceInfo;
    /**
     * Static, so every instance of this controller shares the list that was built last;
     * relayUICreation replaces it with a new ListView on each rebuild.
     */
    public static ListView<GpioName> listViewClients;
    /**
     * Holds the relay list; each rebuild clears it and adds the new list, or creates a detached
     * pane when nothing was injected.
     */
    @FXML
    private StackPane gpoStackPane;
    @FXML
    public static ListView gpolistView;
    /**
     * Saved name mappings for deviceInfo, null until loadNameMappings runs; editing, saving and
     * list building all read it, and saving writes the whole object back.
     */
    private GpioModel deviceNameMapper;
    /**
     * Last value passed to relayUICreation; it is handed to AddChildDevice and reused for every
     * rebuild after an add or remove.
     */
    private int childcount = 0;
    @FXML
    private ImageView addDeviceChild;
    @FXML
    private ImageView removeDeviceChild;
    /**
     * Name of the row being edited, captured when its editor opens, so that Escape can put it
     * back; cleared after each commit or cancel.
     */
    String labelText;
    public static Thread configThread = null;
    public static java.util.List<Thread> threadList = new ArrayList<>();
    /**
     * Value passed to InitializeUI, kept for AddChildDevice when a row is added.
     */
    String pids;
    /**
     * Copied from DeviceinfoController just before buttonSelectedEthernet runs; only the output
     * stream is written to.
     */
    private OutputStream outstr;
    private InputStream intstr;
    /**
     * Text of the parent tree node of the device selected in RheaController; it is the key for
     * every DeviceinfoController connection map and is read again before most uses.
     */
    String parent;
    @FXML
    private TextField txtRelayName;
    @FXML
    private ImageView imgEditRelayName;
    DropShadow dropShadow;
    /**
     * Doubles as the editor state: the exact text "Click to edit Relay name" means display mode,
     * any other value means edit mode. It is also the tooltip text, and both the header editor and
     * the list cells write it.
     */
    String editRelayName = "Click to edit Relay name";
    @FXML
    private Label relayName;
    /**
     * Nonzero means the next focus loss of the header editor must not commit its text; Escape and
     * list saves increment it, and the focus listener resets it to 0.
     */
    int suppressSave = 0;
    int index = 0;
    //</editor-fold>

    /**
     * It will add the Relay Device Node.
     */
    @FXML
    void addDeviceChildMouseClick(MouseEvent e) throws SocketException, IOException, UnknownHostException, ModbusException {
        // AddChildDevice is a shared instance, so each field is set here before addChildDevice
        // runs, to overwrite whatever an earlier caller left there.
        AddChildDevice addChildDevice = AddChildDevice.getInstance();
        addChildDevice.count = childcount;
        addChildDevice.setDeviceInfo(deviceInfo);
        addChildDevice.pid = pids;
        addChildDevice.name = "RELAY";
        // The header label text travels with the new row so that the saved entry carries it.
        addChildDevice.childInformation = relayName.getText();
        addChildDevice.loadNameMappings();
        addChildDevice.addChildDevice();
        // Reloads this controller's mapper so the rebuild sees the new entry; the row count comes
        // from the mappings, not from childcount.
        loadNameMappings();
        relayUICreation(childcount);
    }

    /**
     * It will remove the Relay Device Node.
     */
    @FXML
    void removeDeviceChildMouseClick(MouseEvent ex) throws SocketException, IOException, UnknownHostException, ModbusException {
        // With no row selected, every listed row is removed in one call; with a row selected, only
        // that row is removed, after a confirmation.
        if (listViewClients.getSelectionModel().getSelectedIndex() < 0) {
            List<GpioName> relayLists = listViewClients.getItems();
            List<GpioName> removeLists = new ArrayList<>();
            if (relayLists.size() > 0) {
                for (int i = 0; i < relayLists.size(); i++) {
                    String serialNumber = relayLists.get(i).getDeviceSerial();
                    // For these pids the stored serial is reduced by 64 before it is used as the
                    // IO index, e.g. "65" becomes "1"; parseInt throws on non-numeric text.
                    if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")) {
                        serialNumber = (Integer.parseInt(serialNumber) - 64) + "";
                    }
                    // Each entry carries only the IO index and the relay name; an empty list still
                    // goes to removeAllIOIndexs.
                    GpioName gpioName = new GpioName();
                    gpioName.setIOIndex(serialNumber);
                    gpioName.setName(relayLists.get(i).getRelayName());
                    removeLists.add(gpioName);
                }
            }
            RemoveAllIOIndexs removeIOIndex = RemoveAllIOIndexs.getInstance();
            removeIOIndex.setDeviceInfo(deviceInfo);
            removeIOIndex.name = "RELAY";
            removeIOIndex.removeAllIOIndexs(removeLists);
            loadNameMappings();
            relayUICreation(childcount);
        } else {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                    "Are you sure want to delete "
                    + listViewClients.getSelectionModel().getSelectedItem().getRelayName() + " ?",
                    ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {
                // Loads a fresh copy from storage, removes the selected serial and saves it; the
                // reload that follows replaces the in-memory mapper with the saved result.
                GpioModel gpiomodel = new GpioModel();
                deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
                deviceNameMapper.removeRelayNameSerialMapping(listViewClients.getSelectionModel().getSelectedItem().getDeviceSerial());
                gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
                loadNameMappings();
                relayUICreation(childcount);
            }
        }
    }

    @FXML
    private void initialize() {
        // FXML calls this after injection; the counter starts at 0, so the first focus loss of the
        // header editor commits.
        suppressSave = 0;
        txtRelayName.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                // Escape hides the editor without copying its text to the label. suppressSave is
                // set so that the focus loss that follows does not commit the text.
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtRelayName.setVisible(false);
                    relayName.setVisible(true);
                    imgEditRelayName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editRelayName = "Click to edit Relay name";
                    // Incremented rather than set, so any nonzero count skips the commit; the
                    // focus listener resets it to 0 whatever its value.
                    suppressSave = suppressSave + 1;
                }
            }
        });
        txtRelayName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldPropertyValue, Boolean newPropertyValue) {
                // On focus loss the header name is committed and saved, but only when suppressSave
                // is 0. A prior Escape or list edit sets suppressSave, which skips this commit once,
                // and it is then reset.
                if (!newPropertyValue) {
                    if (suppressSave == 0) {
                        relayName.setText(txtRelayName.getText());
                        txtRelayName.setVisible(false);
                        relayName.setVisible(true);
                        // A new GpioName has no serial, so addDeviceNameSerialMapping saves it
                        // under serial 100 with the header text; that entry is how the header name
                        // is stored.
                        addDeviceNameSerialMapping(new GpioName());
                        imgEditRelayName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                        editRelayName = "Click to edit Relay name";
                    }
                }
                // Runs on focus gain as well, so a count left over from before the editor gained
                // focus is cleared too.
                suppressSave = 0;
            }
        });
    }

    /**
     * In this method when the mouse point over the image button highlight it by
     * using dropshadow
     */
    @FXML
    void onImgEditRelayNameMouseEntered(MouseEvent event) {
        // The tooltip is installed on every hover so that it shows the current editRelayName,
        // which reads as a save hint while the editor is open.
        imgEditRelayName.setEffect(dropShadow);
        Tooltip.install(imgEditRelayName, new Tooltip(editRelayName));
    }

    /**
     * In this method when the mouse pointer exit from image button,highlights
     * will remove from image button.
     */
    @FXML
    void onImgEditRelayNameMouseExited(MouseEvent event) {
        imgEditRelayName.setEffect(null);
    }

    /**
     * In this method when mouse pointer press on image button,it will change to
     * enter mode to edit the label text.
     */
    @FXML
    void onImgEditRelayNameClick(MouseEvent event) {
        // The first click opens the editor and the second commits it; the mode is decided by
        // comparing editRelayName to the display-mode text.
        if (editRelayName.equals("Click to edit Relay name")) {
            txtRelayName.setVisible(true);
            relayName.setVisible(false);
            // Needs deviceNameMapper to be loaded. The serial-100 entry keeps the header text at
            // position 3; when there is no such entry the label's current text is used.
            java.util.List<String> relayList = deviceNameMapper.getRelayNameBySerial(100);
            txtRelayName.setText(relayList != null ? relayList.get(3) : relayName.getText());
            imgEditRelayName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editRelayName = "Press Enter to save this field";
            // Focus matters here: the focus listener set in initialize commits the text when the
            // editor loses focus later.
            txtRelayName.requestFocus();
        } else {
            // The second click commits the same way as Enter does: label text updated, editor
            // hidden and the header saved under serial 100.
            relayName.setText(txtRelayName.getText());
            txtRelayName.setVisible(false);
            relayName.setVisible(true);
            addDeviceNameSerialMapping(new GpioName());
            imgEditRelayName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editRelayName = "Click to edit Relay name";
        }
    }

    @FXML
    void onRelayNameKeyPressed(KeyEvent e) {
        if (e.getCode().toString() == "ESCAPE") {
            txtRelayName.setVisible(false);
            relayName.setVisible(true);
            imgEditRelayName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editRelayName = "Click to edit Relay name";
        }
    }

    @FXML
    void OntxtRelayNameAction(ActionEvent event) {
        // Fired by Enter in the header editor; it copies the text to the label and saves it as the
        // serial-100 entry.
        relayName.setText(txtRelayName.getText());
        txtRelayName.setVisible(false);
        relayName.setVisible(true);
        addDeviceNameSerialMapping(new GpioName());
        imgEditRelayName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editRelayName = "Click to edit Relay name";
    }

    /**
     * Loads the saved custom io names of the device.
     */
    public void loadNameMappings() {

        GpioModel gpiomodel = new GpioModel();

        // Replaces the in-memory mappings with what is stored for deviceInfo; a null result makes
        // relayUICreation build an empty list.
        deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);

    }

    //<editor-fold defaultstate="collapsed" desc="Getters and Setters">
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // Must run before InitializeUI, because list building, saving and switching all read
        // deviceInfo.
        this.deviceInfo = deviceInfo;
    }
    //</editor-fold>

    /**
     * Creates the IO Controls based on GPIO count
     */
    public void InitializeUI(String pid) throws SocketException, IOException, UnknownHostException, ModbusException {
        // Get the relay count for this device
        int count = getCount(pid);
        // getCount returns 0 for an unknown pid, which is only recorded in childcount; the rows
        // still come from the saved mappings.
        pids = pid;
        // Create the UI for each pin of the specified GPIO.
        loadNameMappings(); // Getting the saved custom names of IO pins.
        relayUICreation(count); // creating the UI with the requested count.

    }

    /**
     * Rebuilds the whole list from deviceNameMapper, reading each relay's live state when its
     * parent connection is up. sizes only sets childcount. Each mapping is read as position 0
     * relay name, 1 serial, 2 IO name, 3 header text and 4 saved state.
     */
    public void relayUICreation(int sizes) throws SocketException, IOException, UnknownHostException, ModbusException {
        childcount = sizes;
        // A new list on each call; the old one leaves the stack pane when it is cleared below.
        listViewClients = null;
        listViewClients = new ListView();
        // One RTU client per rebuild, used for every coil read over a COM port in the loop.
        ModbusRTUSB modbus = new ModbusRTUSB();
        // A missing slave ID defaults to unit 1. parseInt throws for non-numeric text; the cast
        // keeps the low 8 bits, so 1 to 247 all fit.
        modbus.unitIdentifier = (byte) Integer.parseInt(deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID() : "1");
        // With no mappings loaded the list stays empty but is still installed and shown.
        if (deviceNameMapper != null) {
            java.util.List<GpioName> relayLists = deviceNameMapper.getRelayMappingList();
            for (int i = 0; i < relayLists.size(); i++) {
                GpioName gpioName = new GpioName();
                // Each mapping is looked up again by its parsed serial; a serial with no entry
                // yields null and the row is skipped.
                java.util.List<String> relayList = deviceNameMapper.getRelayNameBySerial(Integer.parseInt(relayLists.get(i).getDeviceSerial()));
                if (relayList != null) {
                    // The serial-100 entry holds the header and is not listed, except for pid
                    // 2504; its position-3 text becomes the header label instead.
                    if (!relayList.get(1).equals("100") || deviceInfo.getPid().equals("2504")) {
                        gpioName.setRelayName(relayList.get(0));
                        gpioName.setDeviceSerial(relayList.get(1));
                        gpioName.setGpioName(relayList.get(2));
                        // Throws when no tree item is selected or it has no parent, so a device
                        // must be selected in the tree before rebuilding.
                        parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
                        // The nested conditions pick the first entry present among the
                        // serial-port, Modbus-client and plain connection maps, and only that
                        // entry's isConnected decides. When it is not connected no state is read,
                        // and the row shows its default state.
                        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()
                                : DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()
                                : DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {
                            // The listed pids on a port whose name contains "COM" are read over
                            // Modbus RTU; other cases fall through to the Modbus client or the
                            // saved state.
                            if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
                                try {
                                    // A 10 ms gap before each coil read, so rows are read one
                                    // after another with a pause between them.
                                    Thread.sleep(10); // 1000 milliseconds is one second.
                                } catch (InterruptedException ei) {
                                    ei.printStackTrace();
                                }
                                // Reads one coil at the address given by the relay's serial;
                                // element 0 is that relay's state.
                                boolean[] readcol = modbus.ReadCoils(Integer.parseInt(relayList.get(1)), 1, parent);
                                gpioName.setHigh(readcol[0]);
                            } else {
                                if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                                        || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && !deviceInfo.getPort().contains("COM")
                                        && DeviceinfoController.modbusClientconnectionsList.get(parent) != null) {
                                    try {
                                        // Only with a Modbus client entry for the parent; without
                                        // one, the saved state below is used. Read failures are
                                        // logged, and the row keeps its default high state.
                                        boolean[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadCoils(Integer.parseInt(relayList.get(1)), 1);
                                        gpioName.setHigh(readcol[0]);
                                    } catch (ModbusException ex) {
                                        Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (UnknownHostException ex) {
                                        Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                } else {
                                    // Devices without a live coil read use the saved state;
                                    // parseBoolean gives false for anything except "true" in any
                                    // letter case.
                                    gpioName.setHigh(Boolean.parseBoolean(relayList.get(4)));
                                }
                            }
                        }
                        // The row is added whether or not a state was read, so a disconnected
                        // device still lists every relay.
                        listViewClients.getItems().add(gpioName);
                        listViewClients.setEditable(true);
                    } else {
                        relayName.setText(relayList.get(3));
                    }
                }

            }
        }
        // The cell factory is installed after the items are in place, so the first render already
        // uses the custom cells.
        listViewEditing();
        if (gpoStackPane == null) {
            gpoStackPane = new StackPane();
        } else {
            gpoStackPane.getChildren().clear();
        }
        gpoStackPane.setMinSize(0, 0);
        gpoStackPane.setAlignment(Pos.CENTER);
        // The stack pane now shows only the new list.
        gpoStackPane.getChildren().addAll(listViewClients);
        listViewClients.refresh();
        listViewClients.requestFocus();
        listViewClients.requestLayout();
        Tooltip.install(addDeviceChild, new Tooltip("Add IO Index"));
        Tooltip.install(removeDeviceChild, new Tooltip("Remove IO Index"));
        // Hides the header editor after every rebuild, even when the rebuild happened while it was
        // open.
        txtRelayName.setVisible(false);
    }

    /**
     * Allows the labels in list view to be editable
     */
    public void listViewEditing() {

        // textField and labeledit belong to the factory, so every cell it creates shares them;
        // each updateItem reallocates both, sized to the current item count.
        listViewClients.setCellFactory(new Callback<ListView<GpioName>, ListCell<GpioName>>() {
            private TextField[] textField;
            private Label[] labeledit;

            @Override
            public ListCell<GpioName> call(ListView<GpioName> listView) {
                ListCell<GpioName> cell = new ListCell<GpioName>() {
                    @Override
                    protected void updateItem(GpioName item, boolean empty) {
                        super.updateItem(item, empty);
                        // Empty or null items fall to the branch at the end, which clears the cell
                        // so a reused cell shows nothing.
                        if (!empty && item != null) {
                            HBox hBox = new HBox();
                            textField = new TextField[listViewClients.getItems().size()];
                            labeledit = new Label[listViewClients.getItems().size()];
                            // Every label is bound to this cell's item, but only the one at
                            // getIndex() is placed in the row below.
                            for (int i = 0; i < listViewClients.getItems().size(); i++) {
                                labeledit[i] = new Label();
                                labeledit[i].setMaxWidth(400);
                                labeledit[i].setMinWidth(400);
                                // Bidirectional, so the label and the item's relay name always
                                // show the same text.
                                labeledit[i].textProperty().bindBidirectional(item.RelayNameProperty());
                                labeledit[i].getStyleClass().add("common-label-header4-black");
                            }
                            Label label = new Label();
                            label.setMaxWidth(Double.MAX_VALUE);
                            HBox.setHgrow(label, Priority.ALWAYS);
                            label.setAlignment(Pos.BOTTOM_RIGHT);
                            label.getStyleClass().add("common-label-header4-black");
                            ImageView imageview = new ImageView();
                            imageview.setFitHeight(20.0);
                            imageview.setFitWidth(20.0);
                            imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                            Tooltip.install(imageview, new Tooltip("Click to edit Relay name"));
                            imageview.setId("Click to edit Relay name");
                            // The image's id works as this cell's own mode flag, holding one of
                            // the two tooltip texts; a click either opens the editor or saves it.
                            imageview.setOnMouseClicked((MouseEvent event) -> {
                                // Read at click time, so it is the row the cell shows when
                                // clicked.
                                int selectedIndex = getIndex();
                                if (imageview.getId().equals("Click to edit Relay name")) {
                                    textField[selectedIndex] = new TextField();
                                    textField[selectedIndex].setMaxWidth(400);
                                    textField[selectedIndex].setMinWidth(400);
                                    textField[selectedIndex].getStyleClass().add("common-label-header4-black");
                                    // Bound to the item, so typing changes the relay name at once;
                                    // labelText keeps the old name so that Escape can restore it.
                                    textField[selectedIndex].textProperty().bindBidirectional(item.RelayNameProperty());
                                    textField[selectedIndex].setVisible(true);
                                    labelText = item.RelayNameProperty().get();
                                    // Position 0 of the row always holds the name, as a label or
                                    // as a field; it is swapped in place so the icon, IO name and
                                    // toggle keep their order.
                                    hBox.getChildren().remove(0);
                                    hBox.getChildren().add(0, textField[selectedIndex]);
                                    textField[selectedIndex].requestFocus();
                                    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
                                    editRelayName = "Press Enter to save this field";
                                    imageview.setId(editRelayName);
                                    Tooltip.install(imageview, new Tooltip(editRelayName));
                                } else if (imageview.getId().equals("Press Enter to save this field")) {
                                    labeledit[selectedIndex] = new Label();
                                    labeledit[selectedIndex].setMaxWidth(400);
                                    labeledit[selectedIndex].setMinWidth(400);
                                    labeledit[selectedIndex].setVisible(true);
                                    labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
                                    hBox.getChildren().remove(0);
                                    hBox.getChildren().add(0, labeledit[selectedIndex]);
                                    labeledit[selectedIndex].textProperty().bindBidirectional(item.RelayNameProperty());
                                    addDeviceNameSerialMapping(listViewClients.getItems().get(selectedIndex));
                                    suppressSave = suppressSave + 1;
                                    labelText = "";
                                    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                    editRelayName = "Click to edit Relay name";
                                    imageview.setId(editRelayName);
                                    Tooltip.install(imageview, new Tooltip(editRelayName));
                                }
                                if (textField[selectedIndex] != null) {
                                    // Enter and Escape both close the editor; Enter saves the row,
                                    // Escape writes labelText back to the label and the item,
                                    // undoing what the binding already changed.
                                    textField[selectedIndex].setOnKeyPressed((KeyEvent ke) -> {
                                        if (ke.getCode().toString().equals("ENTER") || ke.getCode().toString().equals("ESCAPE")) {
                                            labeledit[selectedIndex] = new Label();
                                            labeledit[selectedIndex].setMaxWidth(400);
                                            labeledit[selectedIndex].setMinWidth(400);
                                            labeledit[selectedIndex].setVisible(true);
                                            labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
                                            hBox.getChildren().remove(0);
                                            hBox.getChildren().add(0, labeledit[selectedIndex]);
                                            if (ke.getCode().toString().equals("ENTER")) {
                                                labeledit[selectedIndex].textProperty().bindBidirectional(item.RelayNameProperty());
                                                addDeviceNameSerialMapping(listViewClients.getItems().get(selectedIndex));
                                            } else {
                                                labeledit[selectedIndex].setText(labelText);
                                                item.setRelayName(labelText);
                                            }
                                            labelText = "";
                                            imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                            editRelayName = "Click to edit Relay name";
                                            imageview.setId(editRelayName);
                                            Tooltip.install(imageview, new Tooltip(editRelayName));
                                        }
                                    });
                                }
                                if (textField[selectedIndex] != null) {
                                    // Losing focus closes the editor and saves the row just as
                                    // Enter does, and suppressSave is reset on every focus change.
                                    textField[selectedIndex].focusedProperty().addListener(new ChangeListener<Boolean>() {
                                        @Override
                                        public void changed(ObservableValue<? extends Boolean> observable,
                                                Boolean oldPropertyValue, Boolean newPropertyValue) {
                                            if (!newPropertyValue) {
                                                labeledit[selectedIndex] = new Label();
                                                labeledit[selectedIndex].setMaxWidth(400);
                                                labeledit[selectedIndex].setMinWidth(400);
                                                labeledit[selectedIndex].setVisible(true);
                                                labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
                                                hBox.getChildren().remove(0);
                                                hBox.getChildren().add(0, labeledit[selectedIndex]);
                                                labeledit[selectedIndex].textProperty().bindBidirectional(item.RelayNameProperty());
                                                addDeviceNameSerialMapping(listViewClients.getItems().get(selectedIndex));
                                                imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                                editRelayName = "Click to edit Relay name";
                                                Tooltip.install(imageview, new Tooltip(editRelayName));
                                                imageview.setId(editRelayName);
                                            }
                                            suppressSave = 0;
                                        }
                                    });
                                }
                            });
                            // The leading space pads the IO name away from the edit icon.
                            Label ioNamelabel = new Label(" " + item.GpioNameProperty().get());
                            ioNamelabel.setAlignment(Pos.BOTTOM_LEFT);
                            ioNamelabel.setMaxWidth(Double.MAX_VALUE);
                            HBox.setHgrow(ioNamelabel, Priority.ALWAYS);
                            ioNamelabel.getStyleClass().add("common-label-header4-black");

                            // Button for monitoring the GPIO's State.
                            ToggleButton highTB = new ToggleButton();
                            highTB.setMinWidth(50);
                            highTB.setMaxWidth(50);
                            // The bindings let setHighStyle and setHighName on the item restyle
                            // the button, and the selected state keeps the item's high flag in
                            // step with the button.
                            highTB.selectedProperty().bindBidirectional(item.getHighProperty());
                            highTB.styleProperty().bindBidirectional(item.getHighStyleProperty());
                            highTB.textProperty().bindBidirectional(item.HighNameProperty());
                            highTB.getStyleClass().add("common-label-header4-black");

                            // Read again for each cell so the checks below use the current tree
                            // selection.
                            parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();

                            // A high item shows green "ON" here only when its parent serial-port
                            // entry is connected; otherwise the button keeps the bound style.
                            if (DeviceinfoController.serialPortConnectionsList.get(parent) != null) {
                                if (DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
                                    if (item.isHigh()) {
                                        highTB.setStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                        highTB.setText("ON");
                                    }
                                }
                            }

                            // Any entry in outstrList, for any device, also makes a high item show
                            // green "ON".
                            if (DeviceinfoController.outstrList.size() > 0) {
                                if (item.isHigh()) {
                                    highTB.setStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                    highTB.setText("ON");
                                }
                            }
                            // By the time the click arrives the toggle has already flipped, and
                            // through the binding so has the item, so isHigh() gives the newly
                            // requested state: true means switch on.
                            highTB.setOnMouseClicked(event -> {
                                int index = getIndex();
                                if (index >= 0) {
                                    if (item.isHigh()) {
                                        parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
                                        // For switching on, the connections are tried in this
                                        // order: serial port, then Modbus client, then plain
                                        // connection; only the first one connected is used.
                                        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null
                                                && DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
                                            int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                                            byte[] data = new byte[256];
                                            try {
                                                // Text commands are sent for every pid except 2001
                                                // and 2002, and for 2506, 2505 and 2504 only when
                                                // the port name lacks "COM"; the other cases switch
                                                // over Modbus RTU.
                                                if (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002")
                                                        && (!deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504")
                                                        || !deviceInfo.getPort().contains("COM"))) {
                                                    // Indexes above 9 are sent as letters (10 -> 'A').
                                                    if (serialNumber > 9) {
                                                        // Indexes 0 to 9 go as digits; 12 becomes 67, which
                                                        // is 'C', giving "relay on C" followed by a carriage
                                                        // return.
                                                        serialNumber = 55 + serialNumber;
                                                        char serialChar = (char) serialNumber;
                                                        data = new String("relay on " + serialChar + "\r").getBytes("UTF-8");
                                                    } else {
                                                        data = new String("relay on " + serialNumber + "\r").getBytes("UTF-8");
                                                    }
                                                    // The command goes to the parent's stream in
                                                    // outsList and ends with a carriage return alone;
                                                    // the plain-connection path ends with carriage
                                                    // return and line feed.
                                                    DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                                                    try {
                                                        Thread.sleep(10); // 1000 milliseconds is one second.
                                                    } catch (InterruptedException ex) {

                                                    }
                                                } else {
                                                    ModbusRTUSB modbus = new ModbusRTUSB();
                                                    // Same unit id rule as in relayUICreation: a missing
                                                    // slave ID means unit 1.
                                                    modbus.unitIdentifier = (byte) Integer.parseInt(deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID() : "1");
                                                    modbus.relayONANDOFF(serialNumber, true, parent);
                                                }
                                            } catch (Exception ex) {
                                                Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                // The relay was not switched: the toggle goes back
                                                // to OFF and nothing is saved.
                                                item.setHigh(false);
                                                return;
                                            }
                                            // Only after a successful send is the row turned green
                                            // "ON" and the mapping saved with its new high state.
                                            listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                            listViewClients.getItems().get(index).setHighName("ON");
                                            addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                        } else if (DeviceinfoController.modbusClientconnectionsList.get(parent) != null
                                                && DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()) {
                                            int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                                            if (deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")) {
                                                if (!deviceInfo.getPort().contains("COM")) {
                                                    try {
                                                        DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleCoil(serialNumber, true);
                                                        listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                                        listViewClients.getItems().get(index).setHighName("ON");
                                                        addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                                    } catch (ModbusException ex) {
                                                        Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    } catch (SocketException ex) {
                                                        Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    } catch (IOException ex) {
                                                        Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    }
                                                }
                                            }
                                        } else if (DeviceinfoController.connectionsList.get(parent) != null
                                                && DeviceinfoController.connectionsList.get(parent).isConnected()) {
                                            // buttonSelectedEthernet writes to outstr, so the
                                            // parent's stream must be copied in first.
                                            outstr = DeviceinfoController.outstrList.get(parent);
                                            intstr = DeviceinfoController.intstrList.get(parent);
                                            buttonSelectedEthernet(index, true);
                                        }
                                    } else {
                                        // Switching off does not read the parent again; it uses
                                        // the value set when the cell was built or by an earlier
                                        // call. The Modbus-client attempt here does not stop the
                                        // serial-port check that follows.
                                        if (DeviceinfoController.modbusClientconnectionsList.get(parent) != null) {
                                            if (DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()) {
                                                int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                                                if (deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")) {
                                                    if (!deviceInfo.getPort().contains("COM")) {
                                                        try {
                                                            DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleCoil(serialNumber, false);
                                                            listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #fc972c; -fx-text-fill: black; -fx-background-radius: 4;");
                                                            listViewClients.getItems().get(index).setHighName("OFF");
                                                            addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                                        } catch (ModbusException ex) {
                                                            Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                        } catch (SocketException ex) {
                                                            Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                        } catch (IOException ex) {
                                                            Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                        // The plain connection is tried only when there is no
                                        // serial-port entry at all, whether or not the Modbus
                                        // client path already ran.
                                        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null) {
                                            if (DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
                                                int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                                                byte[] data = new byte[256];
                                                try {
                                                    // Unlike switching on, these five pids always switch
                                                    // off over Modbus RTU, whatever the port name.
                                                    if (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && !deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504")) {
                                                        if (serialNumber > 9) {
                                                            serialNumber = 55 + serialNumber;
                                                            char serialChar = (char) serialNumber;
                                                            data = new String("relay off " + serialChar + "\r").getBytes("UTF-8");
                                                        } else {
                                                            data = new String("relay off " + serialNumber + "\r").getBytes("UTF-8");
                                                        }
                                                        DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                                                        try {
                                                            Thread.sleep(10); // 1000 milliseconds is one second.
                                                        } catch (InterruptedException ex) {

                                                        }
                                                    } else {
                                                        ModbusRTUSB modbus = new ModbusRTUSB();
                                                        modbus.unitIdentifier = (byte) Integer.parseInt(deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID() : "1");
                                                        modbus.relayONANDOFF(serialNumber, false, parent);
                                                    }
                                                } catch (Exception ex) {
                                                    Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    // The relay was not switched: the toggle goes
                                                    // back to ON and nothing is saved.
                                                    item.setHigh(true);
                                                    return;
                                                }
                                                // Orange "OFF" and a save happen only after the
                                                // command or RTU call has not thrown.
                                                listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #fc972c; -fx-text-fill: black; -fx-background-radius: 4;");
                                                listViewClients.getItems().get(index).setHighName("OFF");
                                                addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                            }

                                        } else {
                                            if (DeviceinfoController.connectionsList.get(parent) != null) {
                                                if (DeviceinfoController.connectionsList.get(parent).isConnected()) {
                                                    outstr = DeviceinfoController.outstrList.get(parent);
                                                    intstr = DeviceinfoController.intstrList.get(parent);
                                                    buttonSelectedEthernet(index, false);
                                                }
                                            }
                                        }
                                    }
                                    // Selects the clicked row, so a later remove click acts on it
                                    // with a confirmation.
                                    listViewClients.getSelectionModel().select(index);
                                }
                            });
                            // The name label is taken from this cell's own index in the freshly
                            // built array.
                            hBox.getChildren().addAll(labeledit[getIndex()], imageview, ioNamelabel, highTB);
                            hBox.setAlignment(Pos.CENTER);

                            setText(null);
                            // The row is shown only as a graphic; the cell text is cleared so the
                            // two never overlap.
                            setGraphic(hBox);

                        } else {
                            setText(null);
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });
        // Read once more after the factory is installed, so it matches the current selection even
        // before any cell renders.
        parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
    }

    /**
     * Adds the device name and serial number to GPIO mapping.
     */
    public void addDeviceNameSerialMapping(GpioName relayNames) {
        // Saves one row and then writes the whole mapper to storage. A null serial becomes 100, so
        // new GpioName() saves the header: null name, serial 100, null IO name, the header text
        // and high false. parseInt throws on a non-numeric serial.
        GpioModel gpiomodel = new GpioModel();
        String intvalue = (relayNames.getDeviceSerial() != null ? relayNames.getDeviceSerial() : 100) + "";
        // The header label text is stored with every row, so each save also records the current
        // header name.
        deviceNameMapper.addRelayNameSerialMapping(relayNames.getRelayName(), Integer.parseInt(intvalue), relayNames.getGpioName(), relayName.getText(), relayNames.isHigh());
        gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);

    }

    private int getCount(String pid) {
        // Maps a pid or model name to a relay count; e.g. "0C03" gives 16 and "2504" gives 64, and
        // any string not listed gives 0.
        return pid.equals("0C00") ? 2
                        : pid.equals("0C01") ? 4
                        : pid.equals("0C02") ? 8
                        : pid.equals("0C03") ? 16
                        : pid.equals("0C04") ? 32
                        : pid.equals("0C05") ? 1
                        : pid.equals("0C06") ? 2
                        : pid.equals("0C07") ? 4
                        : pid.equals("0C0A") ? 1
                        : pid.equals("0C0B") ? 2
                        : pid.equals("0C0C") ? 4
                        : pid.equals("0C0D") ? 8
                        : pid.equals("0C0E") ? 64
                        : pid.equals("8 Channel Ethernet Relay Module") ? 8
                        : pid.equals("16 Channel Ethernet Relay Module") ? 16
                        : pid.equals("32 Channel Ethernet Relay Module") ? 32
                        : pid.equals("4 Channel Ethernet Solid State Relay Module") ? 4
                        : pid.equals("8 Channel Ethernet Solid State Relay Module") ? 8
                        : pid.equals("8 Channel Wifi Relay Module") ? 8
                        : pid.equals("16 Channel Wifi Relay Module") ? 16
                        : pid.equals("32 Channel Wifi Relay Module") ? 32
                        : pid.equals("2001") ? 8 : pid.equals("2002") ? 16 : pid.equals("2506") ? 16 : pid.equals("2505") ? 32 : pid.equals("2504") ? 64 : 0;
    }

    /**
     * Switches one relay over the plain stream in outstr with "relay on" or "relay off" plus the
     * index and a carriage return and line feed, flushing after each write. A negative index does
     * nothing, and the row is restyled and saved only when the write does not throw.
     */
    private void buttonSelectedEthernet(int index, boolean status) {
        if (status) {
            if (index >= 0) {
                // Cleared only when a write or flush throws, which stops the row from showing a
                // state the device did not get.
                boolean connected = true;
                int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                if (serialNumber > 9) {
                    // Same letter rule as the serial path: 15 becomes 70, which is 'F', giving
                    // "relay on F".
                    serialNumber = 55 + serialNumber;
                    char serialChar = (char) serialNumber;
                    try {
                        byte[] data = new byte[256];
                        data = new String("relay on " + serialChar + "\r\n").getBytes("UTF-8");
                        outstr.write(data, 0, data.length);
                        outstr.flush();
                    } catch (IOException e) {
                        connected = false;
                    }
                } else {
                    try {
                        byte[] data = new byte[256];

                        data = new String("relay on " + serialNumber + "\r\n").getBytes("UTF-8");
                        outstr.write(data, 0, data.length);
                        outstr.flush();
                    } catch (IOException e) {
                        connected = false;
                    }
                }
                if (connected) {
                    // Green "ON" is set through the item's bound properties, so the toggle updates
                    // at once, and the new state is saved.
                    listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                    listViewClients.getItems().get(index).setHighName("ON");
                    addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                }
            }
        } else {
            if (index >= 0) {
                boolean connected = true;
                int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                if (serialNumber > 9) {
                    // 11 becomes 66, which is 'B', giving "relay off B".
                    serialNumber = 55 + serialNumber;
                    char serialChar = (char) serialNumber;
                    try {
                        byte[] data = new byte[256];
                        data = new String("relay off " + serialChar + "\r\n").getBytes("UTF-8");
                        outstr.write(data, 0, data.length);
                        outstr.flush();
                    } catch (IOException e) {
                        connected = false;
                    }
                } else {
                    try {
                        byte[] data = new byte[256];

                        data = new String("relay off " + serialNumber + "\r\n").getBytes("UTF-8");
                        outstr.write(data, 0, data.length);
                        outstr.flush();
                    } catch (IOException e) {
                        connected = false;
                    }
                }
                if (connected) {
                    // Orange "OFF" is set and the state saved only after a write that did not
                    // throw.
                    listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #fc972c; -fx-text-fill: black; -fx-background-radius: 4;");
                    listViewClients.getItems().get(index).setHighName("OFF");
                    addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                }
            }
        }

    }

}
