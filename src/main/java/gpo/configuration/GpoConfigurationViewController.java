/*
 * Shows a device's general-purpose outputs as a JavaFX list, lets the user rename each output and
 * the view's header, and switches each output on or off. setDeviceInfo must run before
 * InitializeUI, which stores the pid, loads the saved mappings through GpioModel into
 * deviceNameMapper and calls createTabs. createTabs rebuilds listViewClients from those mappings,
 * reads live coil states over Modbus where the pid and port allow, and places the list in
 * gpoStackPane. Cells from listViewEditing hold an editable name, the IO name and an ON/OFF toggle
 * that sends text commands or Modbus coil writes through the parent's connection. Edits are saved
 * through addDeviceNameSerialMapping, and the fields deviceNameMapper, parent, suppressSave and
 * editGpoName are shared by the header editor and all row cells.
 */
package gpo.configuration;

import de.re.easymodbus.exceptions.ModbusException;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceinfoController;
import gpio.devicesdb.AddChildDevice;
import gpio.devicesdb.DeviceDB;
import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;
import gpio.devicesdb.RemoveAllIOIndexs;

import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.TreeItem;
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

import relay.configuration.RelayConfigurationViewController;

import rhea.RheaController;

public class GpoConfigurationViewController {

    /**
     * The device whose mappings are loaded and saved; its pid, port and slave ID also choose how
     * outputs are read and switched. It is read by loadNameMappings and createTabs, so it must be
     * set first.
     */
    public DeviceInfo deviceInfo;
    /**
     * new File("") resolves against the working directory, so absolutePath holds the process's
     * current directory.
     */
    File file = new File("");
    String absolutePath = file.getAbsolutePath();
    /**
     * Replaced by a new ListView on each createTabs call; handlers look it up when they run, so
     * they act on the list that is currently shown.
     */
    public ListView<GpioName> listViewClients;
    @FXML
    private StackPane gpoStackPane;
    @FXML
    public static ListView gpolistView;
    /**
     * In-memory copy of the saved name mappings, null until loadNameMappings runs.
     * addDeviceNameSerialMapping changes this copy and then saves it whole, and
     * onImgEditGpoNameClick reads it directly, so InitializeUI must run before the header can be
     * edited.
     */
    private GpioModel deviceNameMapper;
    /**
     * Row count last passed to createTabs; the add and remove handlers rebuild with it, and
     * AddChildDevice receives it as its count.
     */
    private int childcount = 0;
    @FXML
    private ImageView addDeviceChild;
    @FXML
    private ImageView removeDeviceChild;
    /**
     * Name a row had when its editor opened; ESC writes it back, and it is cleared after each save
     * or cancel.
     */
    String labelText;
    /**
     * Pid passed to InitializeUI; "0804" selects numeric rather than letter output indexes in the
     * serial commands, and AddChildDevice receives it as its pid.
     */
    String pids;
    @FXML
    private TextField txtGpoName;
    @FXML
    private ImageView imgEditGpoName;

    DropShadow dropShadow;

    /**
     * Both the tooltip text and the edit mode: "Click to edit GPO name" means display mode, and
     * any other value means an editor is open. The header editor and the row editors share this
     * one field.
     */
    String editGpoName = "Click to edit GPO name";
    @FXML
    private Label gpoName;

    // Non-zero after an ESC press, so the following focus loss does not save the name
    int suppressSave = 0;

    /**
     * Stream last taken from DeviceinfoController.outstrList for a toggle command; it is used only
     * within the toggle click handler.
     */
    private OutputStream outstr;

    /**
     * Text of the parent tree node of the device selected in RheaController's tree, used as the
     * key into DeviceinfoController's connection maps. It is read again before each use, so it
     * follows the current selection.
     */
    String parent;

    /**
     * Sets up the shared AddChildDevice with the row count, device, the "GPO" kind, pid and header
     * text, and lets it load its own mappings and add a child. The local mappings are reloaded
     * only afterwards, because deviceNameMapper is a separate copy that would not show the new
     * entry otherwise. The list is then rebuilt.
     */
    @FXML
    void addDeviceChildMouseClick(MouseEvent e) throws SocketException, IOException, UnknownHostException, ModbusException {
        AddChildDevice addChildDevice = AddChildDevice.getInstance();
        addChildDevice.count = childcount;
        addChildDevice.setDeviceInfo(deviceInfo);
        addChildDevice.name = "GPO";
        addChildDevice.pid = pids;
        addChildDevice.childInformation = gpoName.getText();
        addChildDevice.loadNameMappings();
        addChildDevice.addChildDevice();
        loadNameMappings();
        createTabs(childcount);
    }

    /**
     * Deletes output entries: with no row selected, every listed entry; with a row selected, only
     * that one, after the user confirms.
     */
    @FXML
    void removeDeviceChildMouseClick(MouseEvent ex) throws SocketException, IOException, UnknownHostException, ModbusException {
        // A negative selected index means no row is selected, and here that means remove every
        // entry the list shows.
        if (listViewClients.getSelectionModel().getSelectedIndex() < 0) {
            List<GpioName> gpoLists = listViewClients.getItems();
            List<GpioName> removeLists = new ArrayList<>();
            if (gpoLists.size() > 0) {
                for (int i = 0; i < gpoLists.size(); i++) {
                    GpioName gpioName = new GpioName();
                    // Each row's device serial is handed over as the IO index, with its name, so
                    // RemoveAllIOIndexs receives index-name pairs for all rows.
                    gpioName.setIOIndex(gpoLists.get(i).getDeviceSerial());
                    gpioName.setName(gpoLists.get(i).getName());
                    removeLists.add(gpioName);
                }
            }
            RemoveAllIOIndexs removeIOIndex = RemoveAllIOIndexs.getInstance();
            removeIOIndex.setDeviceInfo(deviceInfo);
            removeIOIndex.name = "GPO";
            removeIOIndex.removeAllIOIndexs(removeLists);
            loadNameMappings();
            createTabs(childcount);
        } else {
            // Nothing changes unless the dialog result is YES.
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure want to delete " + listViewClients.getSelectionModel().getSelectedItem().getName() + " ?", ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult() == ButtonType.YES) {
                // A fresh copy is loaded, the selected serial removed and the copy saved, so the
                // removal is applied to the saved state rather than to the older in-memory copy.
                GpioModel gpiomodel = new GpioModel();
                deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
                deviceNameMapper.removeGpoNameSerialMapping(listViewClients.getSelectionModel().getSelectedItem().getDeviceSerial());
                gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);

                // Reload first so that createTabs builds from the saved state without the deleted
                // entry.
                loadNameMappings();
                createTabs(childcount);
                listViewClients.refresh();
                createTabs(childcount);
            }
        }
    }

    /**
     * Runs once FXML has injected the fields and wires the header text field: ESC cancels the
     * edit, and losing focus saves it.
     */
    @FXML
    private void initialize() {
        suppressSave = 0;

        txtGpoName.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                // On ESC, gpoName keeps its old text; the typed text stays only in the hidden
                // field and is not saved.
                if (ke.getCode().equals(KeyCode.ESCAPE)) {

                    txtGpoName.setVisible(false);
                    gpoName.setVisible(true);
                    imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editGpoName = "Click to edit GPO name";
                    suppressSave++;
                }
            }
        });
        txtGpoName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                // Losing focus commits the typed text as the header name. The empty GpioName has
                // no serial, so addDeviceNameSerialMapping stores it under index 100, the entry
                // createTabs reads as the header.
                if (!newPropertyValue) {
                    if (suppressSave == 0) {
                        gpoName.setText(txtGpoName.getText());
                        txtGpoName.setVisible(false);
                        gpoName.setVisible(true);
                        addDeviceNameSerialMapping(new GpioName());
                        imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                        editGpoName = "Click to edit GPO name";
                    }
                }
                // Cleared on every focus change, gaining or losing, so one ESC stops only the save
                // that the next change would make.
                suppressSave = 0;
            }

        });
    }

    /**
     * Hover shows the drop shadow and a tooltip with the current mode text, which tells the user
     * whether a click will open the editor or save.
     */
    @FXML
    void onImgEditGpoNameMouseEntered(MouseEvent event) {
        imgEditGpoName.setEffect(dropShadow);
        Tooltip.install(imgEditGpoName, new Tooltip(editGpoName));
    }

    @FXML
    void onImgEditGpoNameMouseExited(MouseEvent event) {
        imgEditGpoName.setEffect(null);
    }

    /**
     * The first click opens the header editor and the second click saves it; editGpoName records
     * which of the two the next click does.
     */
    @FXML
    void onImgEditGpoNameClick(MouseEvent event) {
        if (editGpoName.equals("Click to edit GPO name")) {
            txtGpoName.setVisible(true);
            gpoName.setVisible(false);
            // Index 100 holds the header entry, and position 3 of that entry is the header text,
            // the same position createTabs reads. For example, an entry [name, "100", gpio, "Room
            // A", high] puts "Room A" in the field. If the entry is missing, the label's own text
            // is used instead.
            List<String> gpoList = deviceNameMapper.getGpoNameBySerial(100);
            txtGpoName.setText((gpoList != null) ? gpoList.get(3) : gpoName.getText());
            imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editGpoName = "Press Enter to save this field";
            txtGpoName.requestFocus();
        } else {
            // Second click: the same save as pressing Enter in the field.
            gpoName.setText(txtGpoName.getText());
            txtGpoName.setVisible(false);
            gpoName.setVisible(true);
            addDeviceNameSerialMapping(new GpioName());
            imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editGpoName = "Click to edit GPO name";
        }
    }

    /**
     * ESC while the label has focus returns to display mode; it does not touch suppressSave, so no
     * pending focus save is blocked.
     */
    @FXML
    void onGpoNameKeyPressed(KeyEvent e) {
        if ((e.getCode().toString()).equals("ESCAPE")) {
            txtGpoName.setVisible(false);
            gpoName.setVisible(true);
            imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editGpoName = "Click to edit GPO name";
        }
    }

    /**
     * A TextField fires its ActionEvent on Enter, so this commits the header name and saves it
     * through index 100.
     */
    @FXML
    void OntxtGpoNameAction(ActionEvent event) {
        gpoName.setText(txtGpoName.getText());
        txtGpoName.setVisible(false);
        gpoName.setVisible(true);
        addDeviceNameSerialMapping(new GpioName());
        imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editGpoName = "Click to edit GPO name";
    }

    /**
     * Replaces deviceNameMapper with a freshly loaded copy for deviceInfo; any changes held only
     * in the old copy are dropped.
     */
    public void loadNameMappings() {
        GpioModel gpiomodel = new GpioModel();
        deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Gets the row count for the pid from DeviceDB, stores the pid, loads the mappings and builds
     * the list. deviceInfo must already be set.
     */
    public void InitializeUI(String pid) throws SocketException, IOException, UnknownHostException, ModbusException {
        int count = DeviceDB.getInstance().getCount(pid);
        this.pids = pid;
        loadNameMappings();
        createTabs(count);
    }

    /**
     * Rebuilds the whole output list: it makes a new ListView, adds one row for each mapping other
     * than the header entry, sets the header label from that entry, installs the cell factory and
     * swaps the new list into gpoStackPane.
     */
    public void createTabs(int sizes) throws SocketException, IOException, UnknownHostException, ModbusException {
        // Stored so that the add and remove handlers rebuild with the same count.
        childcount = sizes;
        listViewClients = null;
        // A new list each time, so no rows from the previous build remain; the old one is taken
        // out of the stack pane further down.
        listViewClients = new ListView();
        listViewClients.setStyle("-fx-selection-bar: #1496c5;");

        // This RTU client is used only for the coil reads on COM ports below.
        ModbusRTUSB modbus = new ModbusRTUSB();
        // The slave ID defaults to "1" when none is set. parseInt throws for non-numeric text; the
        // cast keeps the low 8 bits, so 1 to 247 all fit.
        modbus.unitIdentifier = (byte) Integer.parseInt((deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID() : "1"));

        // With no mappings loaded, the list stays empty but is still placed in the pane.
        if (deviceNameMapper != null) {
            List<GpioName> gpoLists = deviceNameMapper.getGpoMappingList();
            // Each mapping is looked up again by its serial. A serial that is not numeric makes
            // parseInt throw, which ends the rebuild.
            for (int i = 0; i < gpoLists.size(); i++) {
                GpioName gpioName = new GpioName();
                List<String> gpoList = deviceNameMapper.getGpoNameBySerial(Integer.parseInt(gpoLists.get(i).getDeviceSerial()));
                if (gpoList != null) {
                    // The "100" entry is the header, not an output row, so it only sets gpoName's
                    // text from position 3.
                    if (!gpoList.get(1).equals("100")) {
                        gpioName.setName(gpoList.get(0));
                        gpioName.setDeviceSerial(gpoList.get(1));
                        gpioName.setGpioName(gpoList.get(2));
                        // This needs a selected tree item that has a parent; the parent's text
                        // keys the connection maps.
                        parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
                        // The maps are checked in this order: serial port, then Modbus client,
                        // then connectionsList, and the first map that has an entry decides. For
                        // example, a serial entry that exists but is disconnected gives false even
                        // if a Modbus client for the same parent is connected. When the result is
                        // false, the row keeps GpioName's default state.
                        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : (DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() : DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected())) {

                            // For the listed pids on a COM port, the coil state is read over
                            // Modbus RTU after a 10 ms pause.
                            if ((parent != null)
                                    && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604"))
                                    && (deviceInfo.getPort().contains("COM"))) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                // One coil is read at the row's serial as its address, and
                                // readcol[0] is that coil's state.
                                boolean[] readcol = modbus.ReadCoils(Integer.parseInt(gpoList.get(1)), 1, parent);
                                gpioName.setHigh(readcol[0]);
                            } else if ((parent != null)
                                    && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604"))
                                    && (!deviceInfo.getPort().contains("COM"))) {
                                // The listed pids off a COM port use the Modbus TCP client from
                                // the map. A read error is logged and the row keeps its default
                                // state.
                                try {
                                    boolean[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadCoils(Integer.parseInt(gpoList.get(1)), 1);
                                    gpioName.setHigh(readcol[0]);
                                } catch (ModbusException ex) {
                                    Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (UnknownHostException ex) {
                                    Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                }

                            } else {
                                // Other pids take the state from the saved entry's position 4.
                                // parseBoolean gives true only for "true" in any letter case, so a
                                // missing or other value shows as off.
                                gpioName.setHigh(Boolean.parseBoolean(gpoList.get(4)));
                            }

                        }
                        // The row is added whether or not the connection check passed.
                        listViewClients.getItems().add(gpioName);
                    } else {
                        gpoName.setText(gpoList.get(3));
                    }
                }
            }
        }
        // Editing is enabled and the cell factory installed before the list is shown, so the first
        // rows already use the custom cells.
        listViewClients.setEditable(true);
        listViewEditing();

        // If FXML did not inject the pane, a new StackPane is created so the add below has a
        // target; otherwise the previous list is removed first.
        if (gpoStackPane == null) {
            gpoStackPane = new StackPane();
        } else {
            gpoStackPane.getChildren().clear();
        }
        gpoStackPane.getChildren().add(listViewClients);

        listViewClients.refresh();
        listViewClients.requestFocus();
        listViewClients.requestLayout();
        // Tooltips are installed again on each rebuild.
        Tooltip.install(addDeviceChild, new Tooltip("Add IO Index"));
        Tooltip.install(removeDeviceChild, new Tooltip("Remove IO Index"));

        // Hiding the header field on each rebuild ends any header edit that was in progress.
        txtGpoName.setVisible(false);

    }

    /**
     * Installs a cell factory. Each cell shows a row as an HBox holding a name label, which can be
     * swapped for an editor, an edit icon, the IO name and an ON/OFF toggle that switches the
     * output.
     */
    public void listViewEditing() {
        listViewClients.setCellFactory(new Callback<ListView<GpioName>, ListCell<GpioName>>() {
            // These arrays are shared by every cell this factory creates. They are created again
            // on each updateItem and indexed by row, so a handler fills and reads the slot of its
            // own row.
            private TextField[] textField;
            private Label[] labeledit;

            @Override
            public ListCell<GpioName> call(ListView<GpioName> listView) {
                ListCell<GpioName> configSetupCell = new ListCell<GpioName>() {
                    @Override
                    protected void updateItem(GpioName item, boolean empty) {
                        // super.updateItem must run first so the cell's item and empty state are
                        // current.
                        super.updateItem(item, empty);
                        // Empty or recycled cells lose their graphic, so no content from an
                        // earlier row remains.
                        if (empty || item == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox hBox = new HBox();
                            textField = new TextField[listViewClients.getItems().size()];
                            labeledit = new Label[listViewClients.getItems().size()];
                            // A label is made for each list position, all bound to this cell's
                            // item name, but only the one at getIndex() goes into the HBox.
                            for (int i = 0; i < listViewClients.getItems().size(); i++) {
                                labeledit[i] = new Label();
                                labeledit[i].setMaxWidth(400);
                                labeledit[i].setMinWidth(400);
                                labeledit[i].textProperty().bindBidirectional(item.nameProperty());
                                labeledit[i].getStyleClass().add("common-label-header4-black");
                            }

                            Label label = new Label();
                            label.setMaxWidth(Double.MAX_VALUE);
                            HBox.setHgrow(label, Priority.ALWAYS);
                            label.setAlignment(Pos.BOTTOM_RIGHT);

                            ImageView imageview = new ImageView();
                            imageview.setFitHeight(20);
                            imageview.setFitWidth(20);
                            imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                            Tooltip.install(imageview, new Tooltip("Click to edit GPO name"));
                            // The id holds this row's edit mode, so each row toggles between
                            // editing and saving on its own even though editGpoName is shared.
                            imageview.setId("Click to edit GPO name");
                            imageview.setOnMouseClicked((event) -> {
                                // The row index is read when the click happens, so it matches the
                                // row the cell shows at that moment.
                                int selectedIndex = getIndex();
                                if ((imageview.getId()).equals("Click to edit GPO name")) {
                                    // The field is bound both ways to the item's name, so typing
                                    // changes the item at once; labelText keeps the previous name
                                    // for ESC.
                                    textField[selectedIndex] = new TextField();
                                    textField[selectedIndex].setMaxWidth(400);
                                    textField[selectedIndex].setMinWidth(400);
                                    textField[selectedIndex].textProperty().bindBidirectional(item.nameProperty());
                                    textField[selectedIndex].setVisible(true);
                                    textField[selectedIndex].getStyleClass().add("common-label-header4-black");
                                    labelText = item.nameProperty().get();
                                    // Slot 0 of the HBox holds the name control; replacing only
                                    // index 0 swaps the label and the field without moving the
                                    // icon, IO name or toggle.
                                    hBox.getChildren().remove(0);
                                    hBox.getChildren().add(0, textField[selectedIndex]);
                                    textField[selectedIndex].requestFocus();
                                    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
                                    editGpoName = "Press Enter to save this field";
                                    imageview.setId(editGpoName);
                                    Tooltip.install(imageview, new Tooltip(editGpoName));
                                } else {
                                    labeledit[selectedIndex] = new Label();
                                    labeledit[selectedIndex].setMaxWidth(400);
                                    labeledit[selectedIndex].setMinWidth(400);
                                    labeledit[selectedIndex].setVisible(true);
                                    labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
                                    hBox.getChildren().remove(0);
                                    hBox.getChildren().add(0, labeledit[selectedIndex]);
                                    labeledit[selectedIndex].textProperty().bindBidirectional(item.nameProperty());

                                    addDeviceNameSerialMapping(listViewClients.getItems().get(selectedIndex));
                                    labelText = "";
                                    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                    editGpoName = "Click to edit GPO name";
                                    imageview.setId(editGpoName);
                                    Tooltip.install(imageview, new Tooltip(editGpoName));
                                }
                                // The key handler is attached after each click when this row has a
                                // field: Enter saves, and ESC restores the old name.
                                if (textField[selectedIndex] != null) {
                                    textField[selectedIndex].setOnKeyPressed(ke -> {
                                        if ((ke.getCode().toString()).equals("ENTER")
                                                || (ke.getCode().toString()).equals("ESCAPE")) {
                                            labeledit[selectedIndex] = new Label();
                                            labeledit[selectedIndex].setMaxWidth(400);
                                            labeledit[selectedIndex].setMinWidth(400);
                                            labeledit[selectedIndex].setVisible(true);
                                            labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
                                            hBox.getChildren().remove(0);
                                            hBox.getChildren().add(0, labeledit[selectedIndex]);

                                            // The bound field has already written the typed text
                                            // into the item. ESC undoes that with
                                            // setName(labelText); for example, "Pump" edited to
                                            // "Valve" returns to "Pump". Enter keeps the new text
                                            // and saves it.
                                            if ((ke.getCode().toString()).equals("ENTER")) {
                                                labeledit[selectedIndex].textProperty().bindBidirectional(item.nameProperty());
                                                addDeviceNameSerialMapping(listViewClients.getItems().get(selectedIndex));
                                            } else {
                                                labeledit[selectedIndex].setText(labelText);
                                                item.setName(labelText);
                                                // The field loses focus when it is removed, and this
                                                // makes that focus listener skip its save.
                                                suppressSave++;
                                            }

                                            labelText = "";
                                            imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                            editGpoName = "Click to edit GPO name";
                                            imageview.setId(editGpoName);
                                            Tooltip.install(imageview, new Tooltip(editGpoName));
                                        }

                                    });
                                }
                                if (textField[selectedIndex] != null) {
                                    // Losing focus saves the row unless an ESC has just set
                                    // suppressSave.
                                    textField[selectedIndex].focusedProperty().addListener(new ChangeListener<Boolean>() {
                                        @Override
                                        public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                                            if (!newPropertyValue) {
                                                if (suppressSave == 0) {
                                                    labeledit[selectedIndex] = new Label();
                                                    labeledit[selectedIndex].setMaxWidth(400);
                                                    labeledit[selectedIndex].setMinWidth(400);
                                                    labeledit[selectedIndex].setVisible(true);
                                                    labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
                                                    hBox.getChildren().remove(0);
                                                    hBox.getChildren().add(0, labeledit[selectedIndex]);
                                                    labeledit[selectedIndex].textProperty().bindBidirectional(item.nameProperty());
                                                    addDeviceNameSerialMapping(listViewClients.getItems().get(selectedIndex));

                                                    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                                    editGpoName = "Click to edit GPO name";
                                                    Tooltip.install(imageview, new Tooltip(editGpoName));
                                                    // The id follows the icon, so the next click
                                                    // opens the editor again.
                                                    imageview.setId(editGpoName);
                                                }
                                            }
                                            // Cleared on every focus change, so an ESC stops only
                                            // one save.
                                            suppressSave = 0;
                                        }
                                    });
                                }
                            });

                            // The IO name is copied when the cell is built and is not bound, so a
                            // later change shows only after the next rebuild.
                            Label ioNamelabel = new Label(item.GpioNameProperty().get());
                            ioNamelabel.setAlignment(Pos.BOTTOM_LEFT);
                            ioNamelabel.setMaxWidth(Double.MAX_VALUE);
                            HBox.setHgrow(ioNamelabel, Priority.ALWAYS);
                            ioNamelabel.getStyleClass().add("common-label-header4-black");

                            // The toggle is bound both ways to the item's high state, style and
                            // text. JavaFX switches a toggle on mouse release, before the click
                            // event, so item.isHigh() in the click handler gives the state just
                            // chosen.
                            ToggleButton highTB = new ToggleButton();
                            highTB.setMinWidth(60);
                            highTB.setMaxWidth(60);
                            highTB.selectedProperty().bindBidirectional(item.getHighProperty());
                            highTB.styleProperty().bindBidirectional(item.getHighStyleProperty());
                            highTB.textProperty().bindBidirectional(item.HighNameProperty());
                            highTB.getStyleClass().add("common-label-header4-black");

                            // Read again for each cell to key the connection maps for the display
                            // state below.
                            parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();

                            // The toggle shows ON only for a connected serial port, or when this
                            // device has a stream entry, and the item is high.
                            if ((DeviceinfoController.serialPortConnectionsList.get(parent) != null) && DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() && item.isHigh()) {
                                highTB.setStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                highTB.setText("ON");
                            }

                            if (DeviceinfoController.outstrList.containsKey(parent) && item.isHigh()) {
                                highTB.setStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                highTB.setText("ON");
                            }

                            // Sends the state the user just chose to the device. If sending
                            // throws, the catch puts the toggle back, so the view does not show a
                            // state the device did not receive.
                            highTB.setOnMouseClicked(event -> {
                                int index = getIndex();
                                // Switched on, with a valid row: the set commands run. Otherwise
                                // the branch below sends the clear commands.
                                if ((index >= 0) && item.isHigh()) {

                                    parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
                                    try {
                                        // A device serial that is not numeric throws here, and the
                                        // catch turns the toggle back off.
                                        int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                                        // Keeps the original number, because serialNumber is
                                        // changed to a character code below for indexes above 9.
                                        int serialNumber64 = serialNumber;
                                        // These pids, and the listed pids on a COM port, are
                                        // switched through Modbus RTU on the serial line.
                                        // A missing slave ID defaults to 1, as in createTabs.
                                        if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002")
                                                || ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604"))
                                                && (deviceInfo.getPort().contains("COM")))) {
                                            ModbusRTUSB modbus = new ModbusRTUSB();
                                            modbus.unitIdentifier = (byte) Integer.parseInt((deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID() : "1"));
                                            modbus.relayONANDOFF(serialNumber, true, parent);
                                        }
                                        // This runs for pids outside the six-pid list, or on a COM
                                        // port. So pid 2001 on a COM port gets both the RTU write
                                        // above and a text command.
                                        if ((!deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504") && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604"))
                                                || (deviceInfo.getPort().contains("COM"))) {
                                            // Trace: serial 12 becomes 67, 'C', so the command is
                                            // "gpio set C\r"; pid "0804" sends "gpio set 12\r"
                                            // instead.
                                            if (serialNumber > 9) {
                                                // Indexes above 9 are sent as letters starting at 'A'
                                                serialNumber = 55 + serialNumber;
                                                char serialChar = (char) serialNumber;
                                                // A serial-port entry is used first and writes to
                                                // the parent's stream in outsList, ending with CR;
                                                // the stream path below ends with CR LF.
                                                if (DeviceinfoController.serialPortConnectionsList.get(parent) != null) {
                                                    byte[] data = new byte[256];
                                                    if (pids.equals("0804")) {
                                                        data = new String("gpio set " + serialNumber64 + "\r").getBytes("UTF-8");
                                                    } else {
                                                        data = new String("gpio set " + serialChar + "\r").getBytes("UTF-8");
                                                    }
                                                    DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                                                    DeviceinfoController.outsList.get(parent).flush();
                                                } else if (DeviceinfoController.outstrList.get(parent) != null) {
                                                    outstr = DeviceinfoController.outstrList.get(parent);
                                                    try {
                                                        byte[] data = new byte[256];
                                                        data = new String("gpio set " + serialChar + "\r\n").getBytes("UTF-8");
                                                        outstr.write(data, 0, data.length);
                                                        outstr.flush();
                                                    } catch (IOException ex) {
                                                        throw ex;
                                                    }
                                                }
                                            } else {
                                                // For indexes 0 to 9, pid "0804" pads to two digits:
                                                // serial 5 sends "gpio set 05\r".
                                                if (DeviceinfoController.serialPortConnectionsList.get(parent) != null) {
                                                    byte[] data = new byte[256];
                                                    if (pids.equals("0804")) {
                                                        data = new String("gpio set 0" + serialNumber + "\r").getBytes("UTF-8");
                                                    } else {
                                                        data = new String("gpio set " + serialNumber + "\r").getBytes("UTF-8");
                                                    }
                                                    DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                                                    DeviceinfoController.outsList.get(parent).flush();
                                                } else if (DeviceinfoController.outstrList.get(parent) != null) {
                                                    outstr = DeviceinfoController.outstrList.get(parent);
                                                    if (outstr != null) {
                                                        try {
                                                            byte[] data = new byte[256];
                                                            data = new String("gpio set " + serialNumber + "\r\n").getBytes("UTF-8");
                                                            outstr.write(data, 0, data.length);
                                                            outstr.flush();
                                                        } catch (IOException ex) {
                                                            throw ex;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // The six listed pids off a COM port switch the coil
                                            // over Modbus TCP and save the row straight away;
                                            // errors are logged and thrown again, so the catch
                                            // below reverts the toggle.
                                            if ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604"))
                                                    && (!deviceInfo.getPort().contains("COM"))) {
                                                try {
                                                    DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleCoil(serialNumber, true);
                                                    addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                                } catch (ModbusException ex) {
                                                    Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    throw ex;
                                                } catch (SocketException ex) {
                                                    Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    throw ex;
                                                } catch (IOException ex) {
                                                    Logger.getLogger(RelayConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                    throw ex;
                                                }
                                            }
                                        }

                                        // Waits 100 ms before the row's style and text are
                                        // updated.
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException ex) {
                                        }
                                        // The row is marked ON and saved only for this device's
                                        // serial or stream connection, the Modbus TCP one among
                                        // them; a failed write has left by the catch below.
                                        if ((DeviceinfoController.serialPortConnectionsList.get(parent) != null) || DeviceinfoController.outstrList.containsKey(parent)) {
                                            listViewClients.getItems().get(index).setHighStyle("-fx-background-color: #5fbf62; -fx-text-fill: black; -fx-background-radius: 4;");
                                            listViewClients.getItems().get(index).setHighName("ON");
                                            addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                            listViewClients.getSelectionModel().select(getIndex());
                                        }
                                    } catch (Exception ex) {
                                        // The output was not switched: the toggle goes back to OFF.
                                        item.setHigh(false);
                                    }
                                } else {

                                    // The switch-off branch mirrors the switch-on branch and sends
                                    // clear commands instead of set commands.
                                    parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
                                    try {
                                        // A negative index means the cell shows no row, so nothing
                                        // is sent.
                                        if (getIndex() >= 0) {

                                            int serialNumber = Integer.parseInt(listViewClients.getItems().get(index).getDeviceSerial());
                                            int serialNumber64 = serialNumber;
                                            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002")
                                                    || ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604"))
                                                    && (deviceInfo.getPort().contains("COM")))) {
                                                ModbusRTUSB modbus = new ModbusRTUSB();
                                                modbus.unitIdentifier = (byte) Integer.parseInt((deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID() : "1"));
                                                modbus.relayONANDOFF(serialNumber, false, parent);
                                            }
                                            if ((!deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504") && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604"))
                                                    || (deviceInfo.getPort().contains("COM"))) {
                                                if (serialNumber > 9) {
                                                    // The same letter mapping as the set path: serial 10
                                                    // sends "gpio clear A".
                                                    serialNumber = 55 + serialNumber;
                                                    char serialChar = (char) serialNumber;
                                                    if (DeviceinfoController.serialPortConnectionsList.get(parent) != null) {
                                                        byte[] data = new byte[256];
                                                        if (pids.equals("0804")) {
                                                            data = new String("gpio clear " + serialNumber64 + "\r").getBytes("UTF-8");
                                                        } else {
                                                            data = new String("gpio clear " + serialChar + "\r").getBytes("UTF-8");
                                                        }
                                                        DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                                                        DeviceinfoController.outsList.get(parent).flush();
                                                    } else if (DeviceinfoController.outstrList.get(parent) != null) {
                                                        outstr = DeviceinfoController.outstrList.get(parent);
                                                        try {
                                                            byte[] data = new byte[256];
                                                            data = new String("gpio clear " + serialChar + "\r\n").getBytes("UTF-8");
                                                            outstr.write(data, 0, data.length);
                                                            outstr.flush();
                                                        } catch (IOException ex) {
                                                            throw ex;
                                                        }
                                                    }
                                                } else {
                                                    if (DeviceinfoController.serialPortConnectionsList.get(parent) != null) {
                                                        byte[] data = new byte[256];
                                                        if (pids.equals("0804")) {
                                                            // Pid "0804" pads indexes 0 to 9: serial 3 sends
                                                            // "gpio clear 03\r".
                                                            data = new String("gpio clear 0" + serialNumber + "\r").getBytes("UTF-8");
                                                        } else {
                                                            data = new String("gpio clear " + serialNumber + "\r").getBytes("UTF-8");
                                                        }
                                                        DeviceinfoController.outsList.get(parent).write(data, 0, data.length);
                                                        DeviceinfoController.outsList.get(parent).flush();
                                                    } else if (DeviceinfoController.outstrList.get(parent) != null) {
                                                        outstr = DeviceinfoController.outstrList.get(parent);
                                                        if (outstr != null) {
                                                            try {
                                                                byte[] data = new byte[256];
                                                                data = new String("gpio clear " + serialNumber + "\r\n").getBytes("UTF-8");
                                                                outstr.write(data, 0, data.length);
                                                                outstr.flush();
                                                            } catch (IOException ex) {
                                                                throw ex;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                if ((deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604"))
                                                        && (!deviceInfo.getPort().contains("COM"))) {
                                                    try {
                                                        // Writes false to the coil at the row's serial over
                                                        // the parent's Modbus TCP client.
                                                        DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleCoil(serialNumber, false);
                                                        addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                                    } catch (ModbusException ex) {
                                                        Logger.getLogger(GpoConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                        throw ex;
                                                    } catch (SocketException ex) {
                                                        Logger.getLogger(GpoConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                        throw ex;
                                                    } catch (IOException ex) {
                                                        Logger.getLogger(GpoConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                                                        throw ex;
                                                    }
                                                }
                                            }

                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException ex) {
                                            }
                                            // The orange style and the "OFF" text are applied and
                                            // saved only when the parent has a serial or stream
                                            // entry.
                                            if ((DeviceinfoController.serialPortConnectionsList.get(parent) != null) || DeviceinfoController.outstrList.containsKey(parent)) {
                                                listViewClients.getItems().get(getIndex()).setHighStyle("-fx-background-color: #fc972c; -fx-text-fill: black; -fx-background-radius: 4;");
                                                listViewClients.getItems().get(getIndex()).setHighName("OFF");
                                                addDeviceNameSerialMapping(listViewClients.getItems().get(index));
                                                listViewClients.getSelectionModel().select(getIndex());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        // The output was not switched: the toggle goes back to ON.
                                        item.setHigh(true);
                                    }
                                }
                            });
                            // Only this row's label slot goes into the HBox. The order is name,
                            // icon, IO name and toggle, and the edit handlers replace index 0.
                            hBox.getChildren().addAll(labeledit[getIndex()], imageview, ioNamelabel, highTB);
                            hBox.setAlignment(Pos.CENTER);
                            hBox.setSpacing(5);
                            setGraphic(hBox);
                        }
                    }
                };
                return configSetupCell;
            }
        });

    }

    /**
     * Writes one entry into deviceNameMapper and saves the whole mapper for deviceInfo. The
     * current header label text and the item's high state go with every entry, so deviceNameMapper
     * must already be loaded.
     */
    public void addDeviceNameSerialMapping(GpioName gpoNames) {
        GpioModel gpiomodel = new GpioModel();
        // A null serial becomes 100, the header slot: new GpioName() gives "100" and then 100. A
        // serial such as "7" passes through unchanged, and text that is not a number makes
        // parseInt throw.
        String intvalue = ((gpoNames.getDeviceSerial() != null) ? gpoNames.getDeviceSerial() : 100) + "";
        deviceNameMapper.addGpoNameSerialMapping(gpoNames.getName(), Integer.parseInt(intvalue), gpoNames.getGpioName(), gpoName.getText(), gpoNames.isHigh());
        gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
    }
}
