/*
 * Shows one device's details in a JavaFX pane, lets each value be edited in place, and opens or
 * closes the device's link. Every saved change is persisted through
 * DeviceDB.addDeviceNameSerialMapping. Serial ports are opened with NRSerialPort on the FX thread.
 * Telnet and Modbus TCP links are opened by etherNetConnection on a daemon Task thread, which
 * posts its UI work back through Platform.runLater. Open links live in static maps keyed by the
 * text of the node selected in RheaController.treeViewDevices, and UpdateDeviceDetails reads them
 * to label the Connect button. setDeviceInfo must run before UpdateDeviceDetails or any handler,
 * because most of them dereference the shared deviceInfo.
 */
package gpio.deviceinfo;

import de.re.easymodbus.exceptions.ModbusException;

import exception.GpioException;

import gnu.io.NRSerialPort;

import gpio.devicesdb.DeviceDB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import modbus.devices.ModbusClient;
import modbus.devices.ModbusRTUSB;

import org.apache.commons.net.telnet.TelnetClient;

import rhea.RheaController;

/**
 * All connection state is static and so shared by every instance of this controller, while the
 * controls and the edit-state strings belong to one instance. A second view built from this class
 * therefore sees and changes the same maps, the same port and the same deviceInfo.
 */
public class DeviceinfoController {

    /**
     * UpdateDeviceDetails hides child index 3 of this grid and collapses rows 4, 6 and 7 to zero
     * height, depending on the VID and PID.
     */
    @FXML
    GridPane informationGridPane;

    DropShadow dropShadow;

    /**
     * Each editable value has a TextField that is shown in place of its Label while editing. The
     * handlers below swap their visibility and copy text from one to the other only when saving.
     */
    @FXML
    private TextField txtDeviceName;

    @FXML
    private TextField txtPortName;

    /**
     * txtUserID and txtUserID8051 edit the values of holding registers 8050 and 8051 for the
     * listed PIDs. For other devices txtUserID alone carries the 8-character ID sent with "id
     * set".
     */
    @FXML
    private TextField txtUserID, txtUserID8051, txtUserName, txtPassword, txtSlaveID, txtBaudRate;

    /**
     * hostInterface shows the port or IP address that onportConnection reads. lblSlaveID and
     * lblBaudRate hold the slave ID and baud rate values, and slaveID and BaudRate are shown and
     * hidden with them. password holds the password text but stays hidden while passwordLabel is
     * shown. lsb8050 and msb8051 appear only beside the register-based user ID values.
     */
    @FXML
    private Label deviceName, manufacturer, hostInterface, userName, password, passwordLabel, lblUserName, lblPassword, lblSlaveID, slaveID, lblBaudRate, BaudRate, vidPid, userID, userID8051, lsb8050, msb8051, lblport;

    /**
     * Each icon switches between edit.png when idle and enter.png while its field is being edited.
     */
    @FXML
    private ImageView imgEditDeviceName, imgEditPortName, imgEditUserID, imgEditUserName, imgEditPassword, imgEditSlaveID, imgEditBaudRate;

    /**
     * The button's text is the open/closed state that onportConnection and etherNetConnection
     * test: "Connect" means open on the next click, and any other text means close.
     */
    @FXML
    private Button connect;

    /**
     * UpdateDeviceDetails adds progressIndicator to this pane.
     */
    @FXML
    private StackPane loadingStackPane;
    /**
     * Static, so setDeviceInfo on any instance changes the device that every instance's handlers
     * read and persist.
     */
    public static DeviceInfo deviceInfo;
    /**
     * The serial port most recently opened by onportConnection. onportDisconnect and the slave-ID
     * writes check this reference rather than the per-node map.
     */
    public static NRSerialPort port;
    /**
     * Refreshed from hostInterface at the start of each connect or disconnect. The serial open
     * uses it as the port name, and the status messages show it.
     */
    public String portName = "";

    /**
     * deviceType shows deviceInfo.getDeviceName(). The port editor's focus listener compares the
     * two before saving.
     */
    @FXML
    private Label connectionStatus, deviceType;

    /**
     * These strings are both the tooltip text and the edit state. "Click to edit ..." means idle,
     * and "Press Enter to save this field" means the editor is open. The click handlers compare
     * against the exact idle text, so a change of wording must be made in every place that sets or
     * tests it.
     */
    String editDeviceName = "Click to edit device name",
            editPortName = "Click to edit port name",
            editUserID = "Click to edit user ID",
            editUserName = "Click to edit user name",
            editPassword = "Click to edit password",
            editSlaveID = "Click to edit Slave ID",
            editBaudRate = "Click to edit Baud Rate";

    /**
     * Set to true when a link opens and to false when it closes. The Modbus path also sets it
     * right after Connect() returns.
     */
    public static Boolean img = false;

    /**
     * The text of the selected tree item, used as the key for every per-device map. Most handlers
     * re-read it from the tree before a lookup, but the user name and password saves use the value
     * last stored here.
     */
    public static String selectedDeviceKey = "";

    /**
     * The newest telnet client. Each open is also filed in connectionsList, and the close paths
     * require this static to be non-null.
     */
    public static TelnetClient tc = null;

    /**
     * outstr and intstr are the streams of the newest telnet session, copied into outstrList and
     * intstrList when the session is registered.
     */
    public static OutputStream outstr;

    public static InputStream intstr;

    /**
     * ins and outs are the data streams of the newest serial port, also filed per node in insList
     * and outsList.
     */
    public static DataInputStream ins;

    public static DataOutputStream outs;

    /**
     * Maps a node key to its open telnet session. imgList holds the reverse mapping.
     */
    public static Map<String, TelnetClient> connectionsList = new HashMap<>();
    /**
     * Maps a node key to its Modbus TCP client. modbusClientimgList holds the reverse mapping.
     */
    public static Map<String, ModbusClient> modbusClientconnectionsList = new HashMap<>();

    /**
     * Keyed by client. UpdateDeviceDetails treats a non-null lookup through both maps as
     * "connected".
     */
    public static Map<ModbusClient, String> modbusClientimgList = new HashMap<>();

    /**
     * Keyed by telnet client. A non-null lookup through connectionsList marks the node as
     * connected over telnet.
     */
    public static Map<TelnetClient, String> imgList = new HashMap<>();

    /**
     * The telnet output and input streams per node. The "id set", "usr set" and "pass set"
     * commands are written to outstrList.
     */
    public static Map<String, OutputStream> outstrList = new HashMap<>();

    public static Map<String, InputStream> intstrList = new HashMap<>();

    /**
     * Open serial ports per node. serialPortImgList holds the reverse mapping, which
     * UpdateDeviceDetails tests.
     */
    public static Map<String, NRSerialPort> serialPortConnectionsList = new HashMap<>();

    public static Map<NRSerialPort, String> serialPortImgList = new HashMap<>();

    /**
     * Serial data streams per node. editUserID writes the serial "id set" line through outsList.
     */
    public static Map<String, DataOutputStream> outsList = new HashMap<>();

    public static Map<String, DataInputStream> insList = new HashMap<>();

    int editCounter = 0;

    /**
     * Starts at 0 and hidden. It is bound to the worker's progress only while an Ethernet connect
     * runs.
     */
    final ProgressIndicator progressIndicator = new ProgressIndicator(0);

    /**
     * The Task and the thread of the current network connect. Both are replaced on each click, so
     * the handlers' connectThread always refers to the newest thread.
     */
    Task connectWorker;
    private Thread connectThread;

    /**
     * Drag state for the password dialog. resizebottom selects resize or move for the drag that
     * follows a press.
     */
    Boolean resizebottom = false;

    /**
     * dx and dy are the press point's distance to the dialog's bottom-right corner for a resize.
     * xOffset and yOffset are the press point in scene coordinates for a move.
     */
    double dx = 0, dy = 0, xOffset = 0, yOffset = 0;

    /**
     * The Modbus TCP client created by the last network connect of the six-name group. It is also
     * filed in modbusClientconnectionsList.
     */
    ModbusClient modbusClient;

    /**
     * Connect/Disconnect click. Network devices go to a background worker. Every other device
     * opens or closes a serial port on this thread, then reads the user ID by the text protocol
     * or, for the listed PIDs, by registers. Errors on the serial path end in one status message.
     */
    @FXML
    void onportConnection(ActionEvent event) throws IOException {
        portName = hostInterface.getText();
        // An empty or null port field skips every connect and falls through to the prompts at the
        // end.
        if (portName != null && !portName.equals("")) {
            try {
                // The twelve Ethernet/Wifi names take the worker path whatever the port text. The
                // six names in the inner parentheses take it only when the port lacks "COM",
                // because && binds tighter than ||. Example: a "16 Channel Wifi GPIO Module" on
                // "COM4" still goes to the worker, while a six-name device on "COM4" goes to the
                // serial branch.
                if (deviceInfo.getDeviceName().equals("16 Channel Ethernet GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Ethernet GPIO Module")
                        || deviceInfo.getDeviceName().equals("8 Channel Ethernet Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Ethernet Relay Module")
                        || deviceInfo.getDeviceName().equals("32 Channel Ethernet Relay Module") || deviceInfo.getDeviceName().equals("4 Channel Ethernet Solid State Relay Module")
                        || deviceInfo.getDeviceName().equals("8 Channel Ethernet Solid State Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module")
                        || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module")
                        || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")
                        || (deviceInfo.getDeviceName().equals("Prodigy ZRX16") || deviceInfo.getDeviceName().equals("Prodigy ZRX32") || deviceInfo.getDeviceName().equals("Prodigy ZRX64")
                        || deviceInfo.getDeviceName().equals("Prodigy ZGX16") || deviceInfo.getDeviceName().equals("Prodigy ZGX32") || deviceInfo.getDeviceName().equals("Prodigy ZGX64")) && !deviceInfo.getPort().contains("COM")) {
                    connectionStatus.setText("");
                    // Unbinds first, because progressProperty cannot be set while it is bound to
                    // an earlier worker, one still waiting for a board's reply among them.
                    progressIndicator.progressProperty().unbind();
                    progressIndicator.setProgress(0);
                    progressIndicator.setVisible(true);
                    // A new Task is built for every click. The indicator is bound to this Task's
                    // progress only after the handlers above have released the earlier binding.
                    connectWorker = createConnectWorker();
                    progressIndicator.progressProperty().bind(connectWorker.progressProperty());
                    // Both handlers run on the FX thread once the worker ends. An exception thrown
                    // by etherNetConnection marks the Task FAILED and never reaches this method's
                    // catch. The status text then comes only from whatever the worker posted
                    // before it failed.
                    connectWorker.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            progressIndicator.progressProperty().unbind();
                            progressIndicator.setVisible(false);
                            if (connectThread != null && connectThread.isAlive()) {
                                connectThread.stop();
                            }
                        }
                    });
                    connectWorker.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            progressIndicator.progressProperty().unbind();
                            progressIndicator.setVisible(false);
                        }
                    });

                    // The worker gets its own daemon thread, so the blocking telnet and Modbus
                    // calls leave the FX thread free and a thread stuck in a read does not keep
                    // the JVM alive at exit.
                    connectThread = new Thread(connectWorker);
                    connectThread.setDaemon(true);
                    connectThread.start();
                } else {
                    // DeviceDB.getInstance().threadstop() is called on every serial-path click,
                    // both when opening and when closing.
                    DeviceDB.getInstance().threadstop();

                    // Only the button text is consulted here. "Connect" opens a port, and any
                    // other text closes the port filed under the selected node.
                    if (connect.getText().equals("Connect")) {
                        int baudRate;
                        // While lblBaudRate still reads "Label" the rate is 115200. Any other text
                        // must parse as an integer: "9600" opens at 9600 baud, and an empty label
                        // throws NumberFormatException, which the outer catch reports as "Unable
                        // to open".
                        if (lblBaudRate.getText().equals("Label")) {
                            baudRate = 115200;
                        } else {
                            baudRate = Integer.parseInt(lblBaudRate.getText());
                        }
                        // Replaces the static port that onportDisconnect and the slave-ID writes
                        // use. The per-node maps below keep earlier ports reachable by their own
                        // keys.
                        port = new NRSerialPort(portName, baudRate);
                        if (port != null) {
                            if (port.connect()) {
                                connectionStatus.setVisible(true);
                                connectionStatus.setText("Serial port (" + portName + ") opened successfully.");
                                connectionStatus.setTextFill(Color.web("#44a150"));
                                connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
                                connect.setText("Disconnect");
                                RheaController.treeViewDevices.refresh();
                                RheaController.treeViewDevices.requestFocus();
                                // The key is read after refresh() and requestFocus(). Every later
                                // lookup for this node finds the port and its streams under this
                                // key.
                                selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                                img = true;
                                // Both directions are stored. The forward map finds the port for a
                                // node, and UpdateDeviceDetails tests the reverse map, keyed by
                                // port, to show this node as connected.
                                serialPortConnectionsList.put(selectedDeviceKey, port);
                                serialPortImgList.put(port, selectedDeviceKey);
                                ins = new DataInputStream(port.getInputStream());
                                outs = new DataOutputStream(port.getOutputStream());
                                outsList.put(selectedDeviceKey, outs);
                                insList.put(selectedDeviceKey, ins);
                            } else {
                                // A port that failed to open ends here; the outer catch reports
                                // it, and no other device's streams are asked for an id.
                                throw new IOException("Unable to open " + portName);
                            }

                            // The request is "id get" with two carriage returns, because message
                            // already ends in \r and another one is appended. The 256-byte array
                            // made first is replaced by the encoded bytes.
                            byte[] data = new byte[256];
                            String message = "id get" + "\r";
                            data = new String(message + "\r").getBytes(("UTF-8"));
                            outs.write(data, 0, data.length);
                            outs.flush();
                            try {
                                // A 10 ms pause comes before a single read. An interrupt is
                                // ignored.
                                Thread.sleep(10);
                            } catch (InterruptedException ex) {
                            }
                            data = new byte[256];
                            int bytes;
                            // One read takes up to 256 bytes of whatever has arrived and blocks
                            // until at least one byte does. An end-of-stream result of -1 makes
                            // the String constructor throw, and the outer catch reports it.
                            bytes = ins.read(data, 0, data.length);
                            String responseData = new String(data, 0, bytes);
                            // Takes the first carriage return and the digits right after it.
                            // group(0) includes the \r, which trim() removes: "\r00123456\r\n>"
                            // gives "00123456". With no \r at all, the raw reply is kept. Because
                            // the digits are optional, a \r followed by a non-digit yields an
                            // empty string.
                            Pattern rx = Pattern.compile("\r([0-9]*)");
                            Matcher m = rx.matcher(responseData.toString());
                            if (m.find()) {
                                responseData = m.group(0).trim();
                            }

                            // The text reply is shown and stored before the PID check. For listed
                            // PIDs the register values below replace it, and if those reads throw,
                            // this reply stays in place.
                            userID.setVisible(true);
                            userID.setText(responseData);
                            deviceInfo.setUserID(userID.getText());

                            // These eight PIDs exchange holding registers through ModbusRTUSB
                            // instead of the text protocol. The same list recurs throughout this
                            // class, so a change to it has to be made in every copy.
                            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                                lsb8050.setVisible(true);
                                msb8051.setVisible(true);
                                ModbusRTUSB modbusb = new ModbusRTUSB();
                                // The slave-ID label must hold an integer; otherwise parseInt
                                // throws and the outer catch reports "Unable to open". The cast
                                // keeps the low 8 bits, so 1 to 247 all fit.
                                modbusb.unitIdentifier = ((byte) Integer.parseInt(lblSlaveID.getText()));
                                // One word from register 8100 is read back into lblSlaveID, so the
                                // label then shows the device's own value rather than the stored
                                // one.
                                int[] readSlave = modbusb.ReadHoldingRegisters(8100, 1, selectedDeviceKey);
                                lblSlaveID.setText(readSlave[0] + "");
                                // Two words are read from 8050. Index 0 (register 8050) goes to
                                // userID and index 1 (8051) goes to userID8051. BigInteger only
                                // turns each int into text, and the two words are not combined:
                                // {1234, 5} shows "1234" and "5".
                                int[] readUserID = modbusb.ReadHoldingRegisters(8050, 2, selectedDeviceKey);
                                BigInteger MSBValue = new BigInteger(readUserID[1] + "");
                                BigInteger LSBValue = new BigInteger(readUserID[0] + "");

                                userID.setText(LSBValue + "");
                                userID8051.setText(MSBValue + "");
                                deviceInfo.setUserID(userID.getText());
                                deviceInfo.setUserID8051(userID8051.getText());
                            }
                        }
                    } else {
                        // The close path acts on the port filed under the selected node, not on
                        // the static port.
                        portName = hostInterface.getText();
                        selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                        try {
                            if (serialPortConnectionsList.get(selectedDeviceKey) != null) {
                                // If the filed port already reports closed, nothing changes here:
                                // there is no message and the maps keep it.
                                if (serialPortConnectionsList.get(selectedDeviceKey).isConnected()) {
                                    serialPortConnectionsList.get(selectedDeviceKey).disconnect();
                                    // The reverse entry is removed while the forward lookup still
                                    // returns the port. Swapping these two lines would leave the
                                    // serialPortImgList entry behind, and UpdateDeviceDetails
                                    // would still show the node as connected.
                                    serialPortImgList.remove(serialPortConnectionsList.get(selectedDeviceKey));
                                    serialPortConnectionsList.remove(selectedDeviceKey);
                                    connectionStatus.setVisible(true);
                                    connectionStatus.setText("Serial port (" + portName + ") closed successfully.");
                                    connectionStatus.setTextFill(Color.web("#44a150"));
                                    connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/off-button.png"))));
                                    connect.setText("Connect");
                                    RheaController.treeViewDevices.refresh();
                                    RheaController.treeViewDevices.requestFocus();
                                    selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                                    img = false;
                                }
                            } else {
                                // No port is filed under this node's key, so there is nothing to
                                // close, and this is reported as a failed close.
                                connectionStatus.setVisible(true);
                                connectionStatus.setText("Serial port (" + portName + ") is failed to close.");
                                connectionStatus.setTextFill(Color.web("#f30058"));
                            }
                        } catch (Exception ex) {
                            connectionStatus.setVisible(true);
                            connectionStatus.setText("Serial port (" + portName + ") is failed to close.");
                            connectionStatus.setTextFill(Color.web("#f30058"));
                        }
                        // The user ID fields and captions are cleared however the close went,
                        // including after the catch.
                        userID.setText("");
                        userID8051.setText("");
                        lsb8050.setVisible(false);
                        msb8051.setVisible(false);
                    }
                }
            } catch (Exception ex) {
                // Reached by any exception on the serial path: a bad baud rate or slave ID label,
                // a failed open, a failed write or read, or a failed register read.
                connectionStatus.setVisible(true);
                connectionStatus.setText("Unable to open " + portName + ".");
                connectionStatus.setTextFill(Color.web("#f30058"));
            }
        } else if (deviceInfo.getDeviceName().equals("16 Channel Ethernet GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Ethernet GPIO Module")
                || deviceInfo.getDeviceName().equals("8 Channel Ethernet Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Ethernet Relay Module")
                || deviceInfo.getDeviceName().equals("32 Channel Ethernet Relay Module") || deviceInfo.getDeviceName().equals("4 Channel Ethernet Solid State Relay Module")
                || deviceInfo.getDeviceName().equals("8 Channel Ethernet Solid State Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module")
                || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module")
                || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
            // The port field is empty. The twelve Ethernet/Wifi names ask for an IP address, and
            // all other devices, the six-name group included, ask for a port name.
            connectionStatus.setVisible(true);
            connectionStatus.setText("Please give IP Address for connection");
            connectionStatus.setTextFill(Color.web("#f30058"));
        } else {
            connectionStatus.setVisible(true);
            connectionStatus.setText("Please give port name for connection");
            connectionStatus.setTextFill(Color.web("#f30058"));
        }
    }

    /**
     * Closes only the static port, the one most recently opened by onportConnection, whatever node
     * is selected. The per-node maps and the Connect button are left unchanged.
     */
    @FXML
    void onportDisconnect(ActionEvent event) {
        portName = hostInterface.getText();
        try {
            if (port != null) {
                if (port.isConnected()) {
                    port.disconnect();
                    connectionStatus.setVisible(true);
                    connectionStatus.setText("Serial port (" + portName + ") closed successfully.");
                    connectionStatus.setTextFill(Color.web("#44a150"));
                }
            } else {
                connectionStatus.setVisible(true);
                connectionStatus.setText("Serial port (" + portName + ") is failed to close.");
                connectionStatus.setTextFill(Color.web("#f30058"));
            }
        } catch (Exception ex) {
            connectionStatus.setVisible(true);
            connectionStatus.setText("Serial port (" + portName + ") is failed to close.");
            connectionStatus.setTextFill(Color.web("#f30058"));
            // Exceptions from the close are logged under GpioException's logger name and also
            // shown as a failed close.
            Logger.getLogger(GpioException.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * FXML hook that runs once after injection. The key and focus listeners below share the
     * counter editCounter: Escape increments it, so that the focus-lost that follows cancels
     * instead of saving, and every focus listener resets it to 0.
     */
    @FXML
    private void initialize() {
        editCounter = 0;
        // Escape returns the label without copying the field, so the label keeps its old text. The
        // icon and the tooltip text go back to the idle state.
        txtDeviceName.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtDeviceName.setVisible(false);
                    deviceName.setVisible(true);
                    imgEditDeviceName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editDeviceName = "Click to edit device name";
                    editCounter++;
                }
            }
        });
        txtDeviceName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                // On focus loss the field text becomes the label and is persisted, with
                // hostInterface's current text as the port.
                if (!newPropertyValue && editCounter == 0) {
                    deviceName.setText(txtDeviceName.getText());
                    txtDeviceName.setVisible(false);
                    deviceName.setVisible(true);
                    // Every save in this class passes all eleven values to
                    // addDeviceNameSerialMapping. The changed value comes from the label just
                    // updated, and the rest come from the other labels and deviceInfo.
                    DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(), deviceInfo.getUniqueID(),
                            deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                    imgEditDeviceName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editDeviceName = "Click to edit device name";
                }
                editCounter = 0;
            }
        });
        txtPortName.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtPortName.setVisible(false);
                    hostInterface.setVisible(true);
                    imgEditPortName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editPortName = "Click to edit port name";
                    editCounter++;
                }
            }
        });
        txtPortName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                // Saves only while deviceInfo still names the device type this view shows, because
                // deviceInfo is a static that another instance may have replaced. The new port
                // goes into deviceInfo as well as into the label, so etherNetConnection dials it
                // next time.
                if (!newPropertyValue && editCounter == 0 && deviceInfo.getDeviceName().equals(deviceType.getText())) {
                    hostInterface.setText(txtPortName.getText());
                    txtPortName.setVisible(false);
                    hostInterface.setVisible(true);
                    deviceInfo.setPort(txtPortName.getText());
                    DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                            deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                    imgEditPortName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editPortName = "Click to edit port name";
                }
                editCounter = 0;
            }
        });
        // Digit-only filter. When the text grows, the character at the old length is tested; when
        // typing at the end, that is the key just pressed. A non-digit drops the last character:
        // "12" plus "a" gives "12a", 'a' fails, and the text returns to "12".
        txtSlaveID.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() > oldValue.intValue()) {
                    char ch = txtSlaveID.getText().charAt(oldValue.intValue());
                    if (!(ch >= '0' && ch <= '9')) {
                        // The shorter text fires this listener again, but that call does nothing
                        // because the length did not grow.
                        txtSlaveID.setText(txtSlaveID.getText().substring(0, txtSlaveID.getText().length() - 1));
                    }
                }
            }
        });
        // The same digit filter for the baud rate. The value is parsed only when a serial port is
        // opened.
        txtBaudRate.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() > oldValue.intValue()) {
                    char ch = txtBaudRate.getText().charAt(oldValue.intValue());
                    if (!(ch >= '0' && ch <= '9')) {
                        txtBaudRate.setText(txtBaudRate.getText().substring(0, txtBaudRate.getText().length() - 1));
                    }
                }
            }
        });
        // Escape closes both user ID editors without saving. For the listed PIDs the register
        // captions stay shown.
        txtUserID.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtUserID.setVisible(false);
                    userID.setVisible(true);
                    txtUserID8051.setVisible(false);
                    userID8051.setVisible(true);
                    if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                            || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                        lsb8050.setVisible(true);
                        msb8051.setVisible(true);
                    }
                    imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserID = "Click to edit user ID";
                    editCounter++;
                }
            }
        });
        // Length listener for the first user ID field: digits only, then a limit that depends on
        // the device. A holding register carries 16 bits, so for the listed PIDs the value must
        // stay at or below 65535. Other devices keep at most 8 characters, the length that "id
        // set" requires.
        txtUserID.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                if (newValue.intValue() > oldValue.intValue()) {
                    char ch = txtUserID.getText().charAt(oldValue.intValue());
                    if (!(ch >= '0' && ch <= '9')) {
                        txtUserID.setText(txtUserID.getText().substring(0, txtUserID.getText().length() - 1));
                    }
                    if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                            || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                        String s = txtUserID.getText();
                        // An empty text, left after a non-digit was removed, is kept as it is.
                        if (s.isEmpty() || Integer.parseInt(s) <= 65535) {
                            txtUserID.setText(s);
                        } else {
                            // Example: "6553" followed by "6" makes 65536, so the last digit is
                            // dropped back to "6553". The status shows the limit and the field
                            // keeps focus.
                            txtUserID.setText(txtUserID.getText().substring(0, txtUserID.getText().length() - 1));
                            connectionStatus.setText("Value is greater than 65535.");
                            connectionStatus.setTextFill(Color.web("#f30058"));
                            txtUserID.setVisible(true);
                            txtUserID.requestFocus();
                            txtUserID.requestLayout();
                        }
                    } else {
                        // Non-listed devices have anything past 8 characters cut off: pasting
                        // "123456789" into an empty field passes the first-character test and
                        // leaves "12345678".
                        if (txtUserID.getText().length() > 8) {
                            txtUserID.setText(txtUserID.getText().substring(0, 8));
                        }
                    }
                }
            }
        });
        // Escape in the second field also closes both editors, but it hides the register captions.
        txtUserID8051.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtUserID.setVisible(false);
                    userID.setVisible(true);
                    txtUserID8051.setVisible(false);
                    userID8051.setVisible(true);
                    lsb8050.setVisible(false);
                    msb8051.setVisible(false);
                    imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserID = "Click to edit user ID";
                    editCounter++;
                }
            }
        });
        // The second user ID field gets digits only and, for the listed PIDs, the same 65535
        // limit. No 8-character cap applies, because its text is sent only as register 8051.
        txtUserID8051.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() > oldValue.intValue()) {
                    char ch = txtUserID8051.getText().charAt(oldValue.intValue());
                    if (!(ch >= '0' && ch <= '9')) {
                        txtUserID8051.setText(txtUserID8051.getText().substring(0, txtUserID8051.getText().length() - 1));
                    }
                    if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                            || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                        String s = txtUserID8051.getText();

                        if (s.isEmpty() || Integer.parseInt(s) <= 65535) {
                            txtUserID8051.setText(s);
                        } else {
                            txtUserID8051.setText(txtUserID8051.getText().substring(0, txtUserID8051.getText().length() - 1));
                            connectionStatus.setText("Value is greater than 65535.");
                            connectionStatus.setTextFill(Color.web("#f30058"));
                            txtUserID8051.setVisible(true);
                            txtUserID8051.requestFocus();
                            txtUserID8051.requestLayout();
                        }
                    }
                }
            }
        });
        // Focus loss on the second field over serial only copies its text into userID8051 and
        // sends nothing. The register write happens in editUserID, on Enter or on the icon's
        // second click.
        txtUserID8051.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newPropertyValue) {
                if (!newPropertyValue && editCounter == 0) {
                    selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                    if (serialPortConnectionsList.get(selectedDeviceKey) != null && serialPortConnectionsList.get(selectedDeviceKey).isConnected()) {
                        try {
                            userID8051.setText(txtUserID8051.getText());
                            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                                if (!txtUserID8051.isVisible()) {
                                    userID8051.setVisible(true);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
                        // Over telnet, the length test and the "id set" line use the userID label,
                        // not txtUserID. The label takes the field's text only after the write.
                        if (userID.getText().length() == 8) {
                            try {
                                byte[] data = new byte[256];
                                // Telnet commands end with \r\n. An IOException is swallowed and
                                // leaves the editor open, because the lines after the write are
                                // skipped.
                                data = new String("id set " + userID.getText() + "\r\n").getBytes("UTF-8");
                                outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                                outstrList.get(selectedDeviceKey).flush();
                                userID.setText(txtUserID.getText());
                                txtUserID.setVisible(false);
                                userID.setVisible(true);
                                connectionStatus.setText("");
                                DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                                        deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                                imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                editUserID = "Click to edit user ID";
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
                editCounter = 0;
            }
        });
        // On focus loss, saves the user ID. Over serial, the listed PIDs only update the label,
        // while other devices need exactly 8 characters before "id set" is sent. Over telnet, "id
        // set" is sent whenever the typed ID has 8 characters.
        txtUserID.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newPropertyValue) {
                if (!newPropertyValue && editCounter == 0) {
                    // Non-listed PIDs close the editor at once. Listed PIDs leave both fields open
                    // here, and editUserID writes them as a pair.
                    if (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && !deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504")
                            && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604")) {
                        txtUserID.setVisible(false);
                        imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                        editUserID = "Click to edit user ID";
                    }
                    selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                    // Serial branch: the label takes the field text first, so the length checks
                    // below test what was typed.
                    if (serialPortConnectionsList.get(selectedDeviceKey) != null && serialPortConnectionsList.get(selectedDeviceKey).isConnected()) {
                        try {
                            userID.setText(txtUserID.getText());
                            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                                if (!txtUserID.isVisible()) {
                                    userID.setVisible(true);
                                }
                            } else {
                                // Non-listed devices need exactly 8 characters. On a mismatch the
                                // message is set and the field is reopened with focus; the send
                                // below is skipped because the length is not 8.
                                if (userID.getText().length() != 8) {
                                    connectionStatus.setText("User ID must be exactly 8 characters.");
                                    connectionStatus.setTextFill(Color.web("#f30058"));
                                    txtUserID.setVisible(true);
                                    userID.setVisible(true);
                                    txtUserID.requestFocus();
                                    txtUserID.requestLayout();
                                }
                            }
                            if (userID.getText().length() == 8) {
                                byte[] data = new byte[256];
                                String message = "id set " + userID.getText() + "\r";
                                // The serial line is "id set <id>" plus \r, with \r\n appended: ID
                                // 12345678 sends "id set 12345678\r\r\n". The 100 ms pause falls
                                // between the write and the flush, and an InterruptedException is
                                // swallowed with every other exception by the catch below.
                                data = new String(message + "\r\n").getBytes(("UTF-8"));
                                outsList.get(selectedDeviceKey).write(data, 0, data.length);
                                Thread.sleep(100);
                                outsList.get(selectedDeviceKey).flush();
                                userID.setText(txtUserID.getText());
                                txtUserID.setVisible(false);
                                userID.setVisible(true);
                                connectionStatus.setText("");
                                DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                                        deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                                imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                editUserID = "Click to edit user ID";
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // Telnet branch, for non-listed PIDs only. A listed PID with a telnet session
                    // gets no save from this listener.
                    if (connectionsList.get(selectedDeviceKey) != null && (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && !deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505")
                            && !deviceInfo.getPid().equals("2504") && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604"))
                            && connectionsList.get(selectedDeviceKey).isConnected()) {
                        // Here the typed field, not the label, is checked and sent. A wrong length
                        // keeps focus in the field. Eight characters send "id set <id>\r\n",
                        // update the label and persist it.
                        if (txtUserID.getText().length() != 8) {
                            connectionStatus.setText("User ID must be exactly 8 characters.");
                            connectionStatus.setTextFill(Color.web("#f30058"));
                            txtUserID.setVisible(true);
                            txtUserID.requestFocus();
                            txtUserID.requestLayout();
                        }
                        if (txtUserID.getText().length() == 8) {
                            try {
                                byte[] data = new byte[256];
                                data = new String("id set " + txtUserID.getText() + "\r\n").getBytes("UTF-8");
                                outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                                outstrList.get(selectedDeviceKey).flush();
                                userID.setText(txtUserID.getText());
                                txtUserID.setVisible(false);
                                userID.setVisible(true);
                                connectionStatus.setText("");
                                DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                                        deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                                imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                                editUserID = "Click to edit user ID";
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
                editCounter = 0;
            }
        });

        txtUserName.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtUserName.setVisible(false);
                    userName.setVisible(true);
                    imgEditUserName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserName = "Click to edit user name";
                    editCounter++;
                }
            }
        });
        txtUserName.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue && editCounter == 0) {
                    txtUserName.setVisible(false);
                    userName.setVisible(true);
                    imgEditUserName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserName = "Click to edit user name";
                    // Saving needs an open telnet session under selectedDeviceKey, which this
                    // listener does not re-read from the tree. Without a session the editor closes
                    // and the label keeps the old name. deviceInfo is updated and persisted before
                    // "usr set" is written, so a failed write still leaves the new name stored.
                    if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
                        deviceInfo.setUserName(txtUserName.getText());
                        userName.setText(txtUserName.getText());
                        DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(),
                                deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                        try {
                            byte[] data = new byte[256];
                            // The command is "usr set <name>\r\n" on the node's telnet output
                            // stream. An IOException is swallowed.
                            data = new String("usr set " + deviceInfo.getUserName() + "\r\n").getBytes("UTF-8");
                            outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                            outstrList.get(selectedDeviceKey).flush();
                        } catch (IOException ex) {
                        }
                    }
                }
                editCounter = 0;
            }
        });
        txtPassword.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ESCAPE)) {
                    txtPassword.setVisible(false);
                    // While idle, password stays hidden and passwordLabel is shown in its place.
                    password.setVisible(false);
                    passwordLabel.setVisible(true);
                    imgEditPassword.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editPassword = "Click to edit password";
                    editCounter++;
                }
            }
        });
        txtPassword.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue, Boolean newPropertyValue) {
                if (!newPropertyValue && editCounter == 0) {
                    txtPassword.setVisible(false);
                    password.setVisible(false);
                    passwordLabel.setVisible(true);
                    imgEditPassword.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editPassword = "Click to edit password";
                    // Follows the user name rule: the password is stored and persisted first, then
                    // "pass set <password>\r\n" is written, and only while a telnet session is
                    // open under selectedDeviceKey.
                    if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
                        deviceInfo.setPassword(txtPassword.getText());
                        password.setText(txtPassword.getText());
                        DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(),
                                deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                        try {
                            byte[] data = new byte[256];
                            data = new String("pass set " + deviceInfo.getPassword() + "\r\n").getBytes("UTF-8");
                            outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                            outstrList.get(selectedDeviceKey).flush();
                        } catch (IOException ex) {
                        }
                    }
                }
                editCounter = 0;
            }
        });
    }

    /**
     * The tooltip shows the current edit-state string, so it reads the idle prompt or "Press Enter
     * to save this field". A new Tooltip is installed on every hover.
     */
    @FXML
    void onImgEditDeviceNameMouseEntered(MouseEvent event) {
        imgEditDeviceName.setEffect(dropShadow);
        Tooltip.install(imgEditDeviceName, new Tooltip(editDeviceName));
    }

    @FXML
    void onImgEditDeviceNameMouseExited(MouseEvent event) {
        imgEditDeviceName.setEffect(null);
    }

    /**
     * The icon toggles on the exact idle string. A click while idle opens the editor, and any
     * other text saves.
     */
    @FXML
    void onImgEditDeviceNameClick(MouseEvent event) {
        if (editDeviceName.equals("Click to edit device name")) {
            txtDeviceName.setVisible(true);
            deviceName.setVisible(false);
            // The editor starts from deviceInfo's friendly name, not from the label.
            txtDeviceName.setText(deviceInfo.getFrendlyName().get());
            imgEditDeviceName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editDeviceName = "Press Enter to save this field";
            txtDeviceName.requestFocus();
        } else {
            deviceName.setText(txtDeviceName.getText());
            txtDeviceName.setVisible(false);
            deviceName.setVisible(true);
            // Persisted with hostInterface's text as the port, as in the focus-loss save.
            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(), deviceInfo.getUniqueID(),
                    deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            imgEditDeviceName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editDeviceName = "Click to edit device name";
        }
    }

    /**
     * Escape resets the device name editor without saving.
     */
    @FXML
    void onDeviceNameKeyPressed(KeyEvent e) {
        if (e.getCode().toString() == "ESCAPE") {
            txtDeviceName.setVisible(false);
            deviceName.setVisible(true);
            imgEditDeviceName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editDeviceName = "Click to edit device name";
        }
    }

    /**
     * Enter in the field, which fires a TextField action event, saves the same way as the icon's
     * second click.
     */
    @FXML
    void OntxtDeviceNameAction(ActionEvent event) {
        deviceName.setText(txtDeviceName.getText());
        txtDeviceName.setVisible(false);
        deviceName.setVisible(true);
        DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(), deviceInfo.getUniqueID(),
                deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
        imgEditDeviceName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editDeviceName = "Click to edit device name";
    }

    @FXML
    void onImgEditPortNameMouseEntered(MouseEvent event) {
        imgEditPortName.setEffect(dropShadow);
        Tooltip.install(imgEditPortName, new Tooltip(editPortName));
    }

    @FXML
    void onImgEditPortNameMouseExited(MouseEvent event) {
        imgEditPortName.setEffect(null);
    }

    @FXML
    void onImgEditPortNameClick(MouseEvent event) {
        if (editPortName.equals("Click to edit port name")) {
            txtPortName.setVisible(true);
            hostInterface.setVisible(false);
            // The port editor starts from deviceInfo's port.
            txtPortName.setText(deviceInfo.getPort());
            imgEditPortName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editPortName = "Press Enter to save this field";
            txtPortName.requestFocus();
        } else {
            hostInterface.setText(txtPortName.getText());
            txtPortName.setVisible(false);
            hostInterface.setVisible(true);
            // Saving writes the port to deviceInfo as well as to the label. onportConnection reads
            // hostInterface and etherNetConnection reads deviceInfo.getPort(), so both see the new
            // value.
            deviceInfo.setPort(txtPortName.getText());
            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                    deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            imgEditPortName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editPortName = "Click to edit port name";
        }
    }

    /**
     * Escape resets the port editor without saving.
     */
    @FXML
    void onPortNameKeyPressed(KeyEvent e) {
        String osName = System.getProperty("os.name");
        if (e.getCode().toString() == "ESCAPE") {
            txtPortName.setVisible(false);
            hostInterface.setVisible(true);
            imgEditPortName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editPortName = "Click to edit port name";
        }
        // On Windows hosts the typed text is upper-cased, so "com3" becomes "COM3". The
        // contains("COM") checks elsewhere are case-sensitive.
        if (osName.toLowerCase().contains("windows")) {
            txtPortName.textProperty().addListener((observable, oldValue, newValue) -> {
                txtPortName.setText(newValue.toUpperCase());
            });
        }
    }

    /**
     * Enter saves the port with the same steps as the icon's second click.
     */
    @FXML
    void OntxtPortNameAction(ActionEvent event) {
        hostInterface.setText(txtPortName.getText());
        txtPortName.setVisible(false);
        hostInterface.setVisible(true);
        deviceInfo.setPort(txtPortName.getText());
        DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
        imgEditPortName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editPortName = "Click to edit port name";
    }

    @FXML
    void onImgEditUserIDMouseEntered(MouseEvent event) {
        imgEditUserID.setEffect(dropShadow);
        Tooltip.install(imgEditUserID, new Tooltip(editUserID));
    }

    @FXML
    void onImgEditUserIDMouseExited(MouseEvent event) {
        imgEditUserID.setEffect(null);
    }

    @FXML
    void onImgEditUserIDClick(MouseEvent event) {
        if (editUserID.equals("Click to edit user ID")) {
            txtUserID.setVisible(true);
            userID.setVisible(false);
            // In edit mode the second field and the register captions appear only for the listed
            // PIDs.
            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                txtUserID8051.setVisible(true);
                userID8051.setVisible(false);
                lsb8050.setVisible(true);
                msb8051.setVisible(true);
            }
            // Both fields are filled from the labels, so an edit starts from the values last read
            // or stored.
            txtUserID.setText(userID.getText());
            txtUserID8051.setText(userID8051.getText());
            imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editUserID = "Press Enter to save this field";
            txtUserID.requestFocus();
        } else {
            editUserID();
        }
    }

    /**
     * Escape closes both user ID editors without saving and shows the register captions.
     */
    @FXML
    void onUserIDKeyPressed(KeyEvent e) {
        if (e.getCode().toString() == "ESCAPE") {
            txtUserID.setVisible(false);
            userID.setVisible(true);
            txtUserID8051.setVisible(false);
            userID8051.setVisible(true);
            lsb8050.setVisible(true);
            msb8051.setVisible(true);
            imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editUserID = "Click to edit user ID";
        }
    }

    /**
     * Enter in the first user ID field saves both values through editUserID.
     */
    @FXML
    void OntxtUserIDAction(ActionEvent event) {
        editUserID();
    }

    @FXML
    void onUserID8051KeyPressed(KeyEvent e) {
        if (e.getCode().toString() == "ESCAPE") {
            txtUserID8051.setVisible(false);
            userID8051.setVisible(true);
            lsb8050.setVisible(true);
            msb8051.setVisible(true);
            imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editUserID = "Click to edit user ID";
        }
    }

    /**
     * Enter in the second field also runs editUserID, which writes both registers together.
     */
    @FXML
    void OntxtUserID8051Action(ActionEvent event) {
        editUserID();
    }

    @FXML
    void onImgEditUserNameMouseEntered(MouseEvent event) {
        imgEditUserName.setEffect(dropShadow);
        Tooltip.install(imgEditUserName, new Tooltip(editUserName));
    }

    @FXML
    void onImgEditUserNameMouseExited(MouseEvent event) {
        imgEditUserName.setEffect(null);
    }

    @FXML
    void onImgEditUserNameClick(MouseEvent event) {
        if (editUserName.equals("Click to edit user name")) {
            txtUserName.setVisible(true);
            userName.setVisible(false);
            // The user name editor starts from deviceInfo. The save in editUserName needs a live
            // telnet session.
            txtUserName.setText(deviceInfo.getUserName());
            imgEditUserName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editUserName = "Press Enter to save this field";
            txtUserName.requestFocus();
        } else {
            editUserName();
        }
    }

    @FXML
    void onUserNameKeyPressed(KeyEvent e) {
        if (e.getCode().toString() == "ESCAPE") {
            txtUserName.setVisible(false);
            userName.setVisible(true);
            imgEditUserName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editUserName = "Click to edit user name";
        }
    }

    @FXML
    void OntxtUserNameAction(ActionEvent event) {
        editUserName();
    }

    @FXML
    void onImgEditPasswordMouseEntered(MouseEvent event) {
        imgEditPassword.setEffect(dropShadow);
        Tooltip.install(imgEditPassword, new Tooltip(editPassword));
    }

    @FXML
    void onImgEditPasswordMouseExited(MouseEvent event) {
        imgEditPassword.setEffect(null);
    }

    /**
     * Password changes require an open telnet session for selectedDeviceKey. The dialog checks the
     * old password against the one shown.
     */
    @FXML
    void onImgEditPasswordClick(MouseEvent event) {
        if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
            checkCredentials();
        }
    }

    /**
     * Escape closes the password editor without saving and shows passwordLabel.
     */
    @FXML
    void onPasswordKeyPressed(KeyEvent e) {
        if (e.getCode().toString() == "ESCAPE") {
            txtPassword.setVisible(false);
            password.setVisible(false);
            passwordLabel.setVisible(true);
            imgEditPassword.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editPassword = "Click to edit password";
        }
    }

    /**
     * Enter saves the typed password directly through editPassword, without the current-password
     * check in checkCredentials.
     */
    @FXML
    void OntxtPasswordAction(ActionEvent event) {
        editPassword();
    }

    @FXML
    void onImgEditSlaveIDMouseEntered(MouseEvent event) {
        imgEditSlaveID.setEffect(dropShadow);
        Tooltip.install(imgEditSlaveID, new Tooltip(editSlaveID));
    }

    @FXML
    void onImgEditSlaveIDMouseExited(MouseEvent event) {
        imgEditSlaveID.setEffect(null);
    }

    @FXML
    void onImgEditSlaveIDClick(MouseEvent event) throws IOException {
        // Toggles on the exact idle string, as the other edit icons do.
        if (editSlaveID.equals("Click to edit Slave ID")) {
            txtSlaveID.setVisible(true);
            lblSlaveID.setVisible(false);
            // The slave ID editor starts from deviceInfo's stored value.
            txtSlaveID.setText(deviceInfo.getSlaveID());
            imgEditSlaveID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editSlaveID = "Press Enter to save this field";
            txtSlaveID.requestFocus();
        } else {

            ModbusRTUSB modbusb = new ModbusRTUSB();
            if (port != null && port.isConnected()) {
                // The write happens only while the static port is open. It is addressed with the
                // old ID still in lblSlaveID, so it reaches the device at its current address.
                // With label "1" and field "5", 5 is written to unit 1, the label then reads "5",
                // and later requests go to unit 5.
                modbusb.unitIdentifier = ((byte) Integer.parseInt(lblSlaveID.getText()));
                // An empty field writes 1 to register 8100.
                modbusb.WriteSingleRegister(8100, Integer.parseInt(txtSlaveID.getText().isEmpty() ? "1" : txtSlaveID.getText()), selectedDeviceKey);
                lblSlaveID.setText(txtSlaveID.getText());
                deviceInfo.setSlaveID(txtSlaveID.getText());
            }
            txtSlaveID.setVisible(false);
            lblSlaveID.setVisible(true);
            // With no open port nothing is written and deviceInfo keeps its old slave ID, so the
            // record persisted here carries the old value.
            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                    deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            imgEditSlaveID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editSlaveID = "Click to edit Slave ID";
        }
    }

    @FXML
    void onSlaveIDKeyPressed(KeyEvent e) {
        String osName = System.getProperty("os.name");
        // Escape closes the slave ID editor without saving.
        if (e.getCode().toString() == "ESCAPE") {
            txtSlaveID.setVisible(false);
            lblSlaveID.setVisible(true);
            imgEditSlaveID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editSlaveID = "Click to edit Slave ID";
        }
        if (osName.toLowerCase().contains("windows")) {
            txtSlaveID.textProperty().addListener((observable, oldValue, newValue) -> {
                txtSlaveID.setText(newValue.toUpperCase());
            });
        }
    }

    @FXML
    void OntxtSlaveIDAction(ActionEvent event) throws IOException {

        ModbusRTUSB modbusb = new ModbusRTUSB();
        // Enter saves the slave ID with the same steps as the icon's second click, including the
        // write addressed with the old ID.
        if (port != null && port.isConnected()) {
            modbusb.unitIdentifier = ((byte) Integer.parseInt(lblSlaveID.getText()));
            modbusb.WriteSingleRegister(8100, Integer.parseInt(txtSlaveID.getText().isEmpty() ? "1" : txtSlaveID.getText()), selectedDeviceKey);
            lblSlaveID.setText(txtSlaveID.getText());
            deviceInfo.setSlaveID(txtSlaveID.getText());
        }
        txtSlaveID.setVisible(false);
        lblSlaveID.setVisible(true);
        DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
        imgEditSlaveID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editSlaveID = "Click to edit Slave ID";
    }

    @FXML
    void onImgEditBaudRateMouseEntered(MouseEvent event) {
        imgEditBaudRate.setEffect(dropShadow);
        Tooltip.install(imgEditBaudRate, new Tooltip(editBaudRate));
    }

    @FXML
    void onImgEditBaudRateMouseExited(MouseEvent event) {
        imgEditBaudRate.setEffect(null);
    }

    @FXML
    void onImgEditBaudRateClick(MouseEvent event) throws IOException {
        if (editBaudRate.equals("Click to edit Baud Rate")) {
            txtBaudRate.setVisible(true);
            lblBaudRate.setVisible(false);
            // The baud rate editor starts from deviceInfo's stored value.
            txtBaudRate.setText(deviceInfo.getBaudRate());
            imgEditBaudRate.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
            editBaudRate = "Press Enter to save this field";
            txtBaudRate.requestFocus();
        } else {
            // The baud rate is only stored and is not sent to the device here. It takes effect at
            // the next serial open, where onportConnection parses lblBaudRate: "9600" opens the
            // port at 9600.
            lblBaudRate.setText(txtBaudRate.getText());
            deviceInfo.setBaudRate(txtBaudRate.getText());
            txtBaudRate.setVisible(false);
            lblBaudRate.setVisible(true);
            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                    deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            imgEditBaudRate.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editBaudRate = "Click to edit Baud Rate";
        }
    }

    @FXML
    void onBaudRateKeyPressed(KeyEvent e) {
        String osName = System.getProperty("os.name");
        // Escape closes the baud rate editor without saving.
        if (e.getCode().toString() == "ESCAPE") {
            txtBaudRate.setVisible(false);
            lblBaudRate.setVisible(true);
            imgEditBaudRate.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editBaudRate = "Click to edit Baud Rate";
        }
        if (osName.toLowerCase().contains("windows")) {
            txtBaudRate.textProperty().addListener((observable, oldValue, newValue) -> {
                txtBaudRate.setText(newValue.toUpperCase());
            });
        }
    }

    @FXML
    void OntxtBaudRateAction(ActionEvent event) throws IOException {
        // Enter stores the baud rate with the same steps as the icon's second click.
        lblBaudRate.setText(txtBaudRate.getText());
        deviceInfo.setBaudRate(txtBaudRate.getText());
        txtBaudRate.setVisible(false);
        lblBaudRate.setVisible(true);
        DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
        imgEditBaudRate.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editBaudRate = "Click to edit Baud Rate";
    }

    /**
     * Fills the view from the static deviceInfo and the connection maps. It needs deviceInfo set
     * and a selected item in RheaController.treeViewDevices, which it reads several times. The
     * steps run in order: reset the editors, copy the values, set the VID/PID rows, choose Connect
     * or Disconnect, then configure the fields by device kind.
     */
    public void UpdateDeviceDetails() {

        // All editors start hidden, and the slave ID and baud rate rows start hidden too. The PID
        // checks below show whichever of them apply.
        txtDeviceName.setVisible(false);
        txtPortName.setVisible(false);
        txtUserID.setVisible(false);
        txtUserID8051.setVisible(false);
        password.setVisible(false);
        passwordLabel.setVisible(true);
        slaveID.setVisible(false);
        imgEditSlaveID.setVisible(false);
        lblSlaveID.setVisible(false);
        txtSlaveID.setVisible(false);
        BaudRate.setVisible(false);
        imgEditBaudRate.setVisible(false);
        lblBaudRate.setVisible(false);
        txtBaudRate.setVisible(false);

        deviceName.setVisible(true);
        lsb8050.setVisible(false);
        msb8051.setVisible(false);

        // The labels take their text from deviceInfo. hostInterface gets the port or IP address
        // that onportConnection later reads.
        manufacturer.setText(deviceInfo.getManufacturer());
        deviceName.setText(deviceInfo.getFrendlyName().get());
        deviceType.setText(deviceInfo.getDeviceName());
        hostInterface.setText(deviceInfo.getPort());

        // The indicator is placed in the stack pane here. onportConnection binds and shows it only
        // while a worker runs.
        loadingStackPane.getChildren().addAll(progressIndicator);

        // With no VID, grid child 3 is hidden and row 4 is collapsed to zero height, so the row
        // takes no space.
        if (deviceInfo.getVid().isEmpty()) {
            informationGridPane.getChildren().get(3).setVisible(false);
            informationGridPane.getRowConstraints().get(4).setMinHeight(0);
            informationGridPane.getRowConstraints().get(4).setMaxHeight(0);
            vidPid.setText("");
        } else {
            // VID and PID are inserted as text, not parsed: vid "ABCD" and pid "2001" show "0xABCD
            // / 0x2001".
            vidPid.setText(String.format("0x%s / 0x%s", deviceInfo.getVid(), deviceInfo.getPid()));
            // Listed PIDs show the slave ID row and the stored register values. A COM port also
            // shows the baud rate row; any other port hides the slave ID row again. Rows 6 and 7
            // are collapsed for these PIDs in both cases.
            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                slaveID.setVisible(true);
                imgEditSlaveID.setVisible(true);
                lblSlaveID.setVisible(true);
                lblSlaveID.setText(deviceInfo.getSlaveID());
                userID.setText(deviceInfo.getUserID());
                userID8051.setText(deviceInfo.getUserID8051());

                if (deviceInfo.getPort().contains("COM")) {
                    BaudRate.setVisible(true);
                    imgEditBaudRate.setVisible(true);
                    lblBaudRate.setVisible(true);
                    lblBaudRate.setText(deviceInfo.getBaudRate());
                } else {
                    slaveID.setVisible(false);
                    imgEditSlaveID.setVisible(false);
                    lblSlaveID.setVisible(false);
                }
                informationGridPane.getRowConstraints().get(6).setMinHeight(0);
                informationGridPane.getRowConstraints().get(6).setMaxHeight(0);
                informationGridPane.getRowConstraints().get(7).setMinHeight(0);
                informationGridPane.getRowConstraints().get(7).setMaxHeight(0);
            }
        }
        // First pass on the user ID: a registered telnet session clears the labels, and without
        // one a null static port clears them too. The passes below may fill them again.
        if (connectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString()) != null) {
            if (imgList.size() > 0 && connectionsList.size() > 0) {
                if (imgList.get(connectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString())) != null) {
                    userID.setText("");
                    userID8051.setText("");
                }
            }
        } else {
            if (port == null) {
                userID.setText("");
                userID8051.setText("");
            }
        }
        connectionStatus.setVisible(false);
        userName.setText(deviceInfo.getUserName());
        password.setText(deviceInfo.getPassword());
        // The button state is settled in three passes, telnet, then serial, then Modbus TCP, and
        // the last match wins. A null key is harmless, because HashMap.get(null) returns null
        // unless a null key was stored. A node with only a serial port open passes this block
        // untouched and gets Disconnect from the serial pass.
        if (imgList.get(connectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString())) == null) {
            if (serialPortImgList.get(serialPortConnectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString())) == null) {
                connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/off-button.png"))));
                connect.setText("Connect");
                userID.setText("");
                if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505")
                        || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                    userID8051.setText("");
                }
            }
        } else {
            connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
            connect.setText("Disconnect");
            userID.setText(deviceInfo.getUserID());
        }
        // Serial pass. With neither a serial nor a telnet entry, the button reads Connect and both
        // IDs are cleared. With a serial entry, it reads Disconnect and shows deviceInfo's IDs,
        // plus the register captions for the listed PIDs.
        if (serialPortImgList.get(serialPortConnectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString())) == null) {
            if (imgList.get(connectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString())) == null) {
                connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/off-button.png"))));
                connect.setText("Connect");
                userID.setText("");
                userID8051.setText("");
                if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505")
                        || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                    userID8051.setText("");
                }
            }
        } else {
            connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
            connect.setText("Disconnect");
            userID.setText(deviceInfo.getUserID());
            userID8051.setText(deviceInfo.getUserID8051());
            if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505")
                    || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) {
                lsb8050.setVisible(true);
                msb8051.setVisible(true);
            }
        }
        // Modbus TCP pass. A registered client sets Disconnect and shows both stored IDs with
        // their captions, whatever the PID.
        if (modbusClientimgList.get(modbusClientconnectionsList.get(RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString())) != null) {
            connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
            connect.setText("Disconnect");
            userID.setText(deviceInfo.getUserID());
            userID8051.setText(deviceInfo.getUserID8051());

            lsb8050.setVisible(true);
            msb8051.setVisible(true);
        }
        String regex = makePartialIPRegex();
        UnaryOperator<TextFormatter.Change> ipAddressFilter = c -> {
            String text = c.getControlNewText();
            if (text.matches(regex)) {
                return c;
            } else {
                return null;
            }
        };
        UnaryOperator<TextFormatter.Change> portFilter = c -> {
            c.getControlNewText();
            return c;
        };
        // The twelve Ethernet/Wifi names show the user name and password with their edit icons,
        // caption the field "IP Address" and use the IP filter.
        if (deviceInfo.getDeviceName().equals("16 Channel Ethernet GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Ethernet GPIO Module")
                || deviceInfo.getDeviceName().equals("8 Channel Ethernet Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Ethernet Relay Module")
                || deviceInfo.getDeviceName().equals("32 Channel Ethernet Relay Module") || deviceInfo.getDeviceName().equals("4 Channel Ethernet Solid State Relay Module")
                || deviceInfo.getDeviceName().equals("8 Channel Ethernet Solid State Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module")
                || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module")
                || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
            lblUserName.setVisible(true);
            userName.setVisible(true);
            txtUserName.setVisible(false);
            lblPassword.setVisible(true);
            txtPassword.setVisible(false);
            imgEditUserName.setVisible(true);
            imgEditPassword.setVisible(true);
            lblport.setText("IP Address");
            txtPortName.setTextFormatter(new TextFormatter(ipAddressFilter));
        } else {
            // For the six-name group the credentials are hidden in both cases. A COM port gets the
            // "Port" caption, and an address gets the "IP Address" caption and the IP filter.
            if (deviceInfo.getDeviceName().equals("Prodigy ZRX16") || deviceInfo.getDeviceName().equals("Prodigy ZRX32") || deviceInfo.getDeviceName().equals("Prodigy ZRX64")
                    || deviceInfo.getDeviceName().equals("Prodigy ZGX16") || deviceInfo.getDeviceName().equals("Prodigy ZGX32") || deviceInfo.getDeviceName().equals("Prodigy ZGX64")) {
                if (deviceInfo.getPort().contains("COM")) {
                    lblUserName.setVisible(false);
                    userName.setVisible(false);
                    txtUserName.setVisible(false);
                    lblPassword.setVisible(false);
                    password.setVisible(false);
                    passwordLabel.setVisible(false);
                    txtPassword.setVisible(false);
                    imgEditUserName.setVisible(false);
                    imgEditPassword.setVisible(false);
                    lblport.setText("Port");
                    // On Windows the port text is upper-cased as it is typed, which keeps the
                    // case-sensitive contains("COM") checks true for input such as "com3".
                    String osName = System.getProperty("os.name");
                    if (osName.toLowerCase().contains("windows")) {
                        txtPortName.setTextFormatter(new TextFormatter(portFilter));
                        txtPortName.textProperty().addListener((observable, oldValue, newValue) -> {
                            txtPortName.setText(newValue.toUpperCase());
                        });
                    }
                } else {
                    lblUserName.setVisible(false);
                    userName.setVisible(false);
                    txtUserName.setVisible(false);
                    lblPassword.setVisible(false);
                    passwordLabel.setVisible(false);
                    txtPassword.setVisible(false);
                    imgEditUserName.setVisible(false);
                    imgEditPassword.setVisible(false);
                    lblport.setText("IP Address");
                    txtPortName.setTextFormatter(new TextFormatter(ipAddressFilter));
                }
            } else {
                // Every other device is treated as serial only: the credentials are hidden and the
                // field is captioned "Port".
                lblUserName.setVisible(false);
                userName.setVisible(false);
                txtUserName.setVisible(false);
                lblPassword.setVisible(false);
                password.setVisible(false);
                passwordLabel.setVisible(false);
                txtPassword.setVisible(false);
                imgEditUserName.setVisible(false);
                imgEditPassword.setVisible(false);
                lblport.setText("Port");
                String osName = System.getProperty("os.name");
                if (osName.toLowerCase().contains("windows")) {
                    txtPortName.setTextFormatter(new TextFormatter(portFilter));
                    txtPortName.textProperty().addListener((observable, oldValue, newValue) -> {
                        txtPortName.setText(newValue.toUpperCase());
                    });
                }
            }
        }
        // The indicator starts hidden. onportConnection shows it only while a worker runs.
        progressIndicator.setVisible(false);
    }

    /**
     * Writes the static field through this, so the device becomes current for every instance of
     * this controller.
     */
    public void setDeviceInfo(final DeviceInfo deviceinfo) {
        this.deviceInfo = deviceinfo;
    }

    /**
     * Runs on the worker thread from createConnectWorker and chooses open or close from the
     * Connect button's text. Label, button and map changes go through Platform.runLater.
     * Exceptions not caught here fail the Task.
     */
    public void etherNetConnection() throws InterruptedException, ModbusException, SocketException, IOException {
        // The remote host is deviceInfo's port text. Telnet uses its standard port 23, and Modbus
        // TCP uses its standard port 502 below.
        final String remoteip = deviceInfo.getPort();
        final int remoteport = 23;

        if (connect.getText().equals("Connect")) {
            if (deviceInfo.getDeviceName().equals("Prodigy ZRX16") || deviceInfo.getDeviceName().equals("Prodigy ZRX32") || deviceInfo.getDeviceName().equals("Prodigy ZRX64")
                    || deviceInfo.getDeviceName().equals("Prodigy ZGX16") || deviceInfo.getDeviceName().equals("Prodigy ZGX32") || deviceInfo.getDeviceName().equals("Prodigy ZGX64")) {
                // The six-name group with a network address connects over Modbus TCP instead of
                // telnet.
                if (!deviceInfo.getPort().contains("COM")) {
                    try {
                        // Connect() blocks this worker thread. UnknownHostException and
                        // SocketException are reported below; other IOExceptions leave the method
                        // and fail the Task.
                        modbusClient = new ModbusClient(deviceInfo.getPort(), 502);
                        modbusClient.Connect();
                        img = true;
                        if (modbusClient.isConnected()) {
                            // The registering and the register reads run on the FX thread, where
                            // every map change in this class takes place.
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    try {
                                        connectionStatus.setVisible(true);
                                        connectionStatus.setTextFill(Color.web("#44a150"));
                                        connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
                                        connect.setText("Disconnect");
                                        RheaController.treeViewDevices.refresh();
                                        RheaController.treeViewDevices.requestFocus();
                                        selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                                        img = true;

                                        modbusClientconnectionsList.put(selectedDeviceKey, modbusClient);
                                        modbusClientimgList.put(modbusClient, selectedDeviceKey);
                                        outstrList.put(selectedDeviceKey, outstr);
                                        intstrList.put(selectedDeviceKey, intstr);

                                        // The reads use unit ID 1 whatever lblSlaveID holds.
                                        // Register 8100 is read but its value is not used, and
                                        // then 8050 and 8051 fill userID and userID8051 as on the
                                        // serial path.
                                        modbusClient.setUnitIdentifier((byte) 1);
                                        modbusClient.ReadHoldingRegisters(8100, 1);
                                        int[] readUserID = modbusClient.ReadHoldingRegisters(8050, 2);
                                        lsb8050.setVisible(true);
                                        msb8051.setVisible(true);
                                        BigInteger MSBValue = new BigInteger(readUserID[1] + "");
                                        BigInteger LSBValue = new BigInteger(readUserID[0] + "");

                                        userID.setText(LSBValue + "");
                                        userID8051.setText(MSBValue + "");
                                        deviceInfo.setUserID(userID.getText());
                                        deviceInfo.setUserID8051(userID8051.getText());
                                        // The success message is set last, so it appears only if
                                        // the reads did not throw. onportConnection set portName
                                        // from hostInterface before it started this worker.
                                        connectionStatus.setText("Ethernet connection (" + portName + ") opened successfully.");
                                    } catch (ModbusException ex) {
                                        Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (SocketException ex) {
                                        Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (IOException ex) {
                                        Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            });
                        }
                    } catch (UnknownHostException ex) {
                        // Both caught failures post the same IP/credentials message on the FX
                        // thread.
                        Platform.runLater(new Runnable() {
                            public void run() {
                                connectionStatus.setVisible(true);
                                connectionStatus.setTextFill(Color.web("#f30058"));
                                connectionStatus.setText("Connection failed. Please check IP address and credentials.");
                            }
                        });
                    } catch (SocketException ex) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                connectionStatus.setVisible(true);
                                connectionStatus.setTextFill(Color.web("#f30058"));
                                connectionStatus.setText("Connection failed. Please check IP address and credentials.");
                            }
                        });
                    }
                } else {
                    // Telnet login on the worker thread. It connects, waits 100 ms and reads the
                    // first reply. The user name is sent only if that reply contains "User Name:
                    // ". After another pause, the password is sent only if the next reply contains
                    // "Password: ", and a third read takes what follows. Each read blocks until
                    // some data arrives.
                    tc = new TelnetClient();
                    try {
                        tc.connect(remoteip, remoteport);
                        outstr = tc.getOutputStream();
                        intstr = tc.getInputStream();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if (tc != null) {
                            byte[] data = new byte[256];
                            // One read of at most 256 bytes. A prompt split across two reads would
                            // miss the contains() test, and that credential would not be sent.
                            int bytes = intstr.read(data, 0, data.length);
                            String responseData = new String(data, 0, bytes);
                            String message;
                            StringBuilder result = new StringBuilder(responseData);
                            if (responseData.contains("User Name: ")) {
                                message = deviceInfo.getUserName();
                                // The user name and password are sent as plain text lines ending
                                // in \r\n.
                                data = new String(message + "\r\n").getBytes(("UTF-8"));
                                outstr.write(data, 0, data.length);
                                outstr.flush();
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            data = new byte[256];
                            bytes = intstr.read(data, 0, data.length);
                            responseData = new String(data, 0, bytes);
                            result.append(responseData);
                            if (responseData.contains("Password: ")) {
                                message = deviceInfo.getPassword();
                                data = new String(message + "\r\n").getBytes(("UTF-8"));
                                outstr.write(data, 0, data.length);
                                outstr.flush();
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            data = new byte[256];
                            bytes = intstr.read(data, 0, data.length);
                            responseData = new String(data, 0, bytes);
                            result.append(responseData);
                        }
                    } catch (IOException ex) {
                        // An IOException during connect or login is reported on the FX thread. The
                        // five Wifi names get a Wifi-specific message, and all others get the
                        // IP/credentials message.
                        Platform.runLater(new Runnable() {
                            public void run() {
                                connectionStatus.setVisible(true);
                                connectionStatus.setTextFill(Color.web("#f30058"));
                                if (deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module")
                                        || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module")
                                        || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
                                    connectionStatus.setText("Wifi not available, Cross check your wifi connectivity and try again.");
                                } else {
                                    connectionStatus.setText("Connection failed. Please check IP address and credentials.");
                                }
                            }
                        });
                    }

                    // Registration depends only on the client being connected, not on what the
                    // login replies contained.
                    if (tc.isConnected()) {

                        // "id get" is sent and its reply read here on the worker thread, so a slow
                        // or missing reply does not block the UI; the read waits until data comes.
                        // The session is registered and shown only after it, so no view reads the
                        // reply first. As before each login read, a pause lets the whole reply
                        // arrive; one read takes only what is there.
                        // Telnet sessions end commands with "\r\n". The serial path in
                        // onportConnection sends "id get" followed by two "\r".
                        String message = "id get";
                        byte[] data = new String(message + "\r\n").getBytes(("UTF-8"));
                        outstr.write(data, 0, data.length);
                        outstr.flush();
                        Thread.sleep(100);
                        data = new byte[256];
                        int bytes;
                        bytes = intstr.read(data, 0, data.length);
                        String responseData = new String(data, 0, bytes);
                        Platform.runLater(new Runnable() {
                            public void run() {
                                connectionStatus.setVisible(true);
                                connectionStatus.setTextFill(Color.web("#44a150"));
                                if (deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module")
                                        || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module")
                                        || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
                                    connectionStatus.setText("Connection opened successfully.");
                                } else {
                                    connectionStatus.setText("Ethernet connection (" + portName + ") opened successfully.");
                                }
                                connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
                                connect.setText("Disconnect");
                                RheaController.treeViewDevices.refresh();
                                RheaController.treeViewDevices.requestFocus();
                                // The key is read from the tree again on the FX thread, so the
                                // session is filed under whatever node is selected when this runs.
                                selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                                img = true;
                                // tc, outstr and intstr are static fields read when this runnable
                                // runs. The four maps file the session and its streams under the
                                // key.
                                connectionsList.put(selectedDeviceKey, tc);
                                imgList.put(tc, selectedDeviceKey);
                                outstrList.put(selectedDeviceKey, outstr);
                                intstrList.put(selectedDeviceKey, intstr);

                                // The reply, with every ">" removed and the surrounding whitespace
                                // trimmed, becomes the user ID: "12345678\r\n>" gives "12345678".
                                userID.setText(responseData.isEmpty() ? "" : responseData.replaceAll(">", "").trim());
                                deviceInfo.setUserID(userID.getText());
                            }
                        });
                    }
                }
            } else {
                // The same telnet login as above, used here for every device outside the six-name
                // group.
                tc = new TelnetClient();
                try {
                    tc.connect(remoteip, remoteport);
                    outstr = tc.getOutputStream();
                    intstr = tc.getInputStream();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if (tc != null) {
                        byte[] data = new byte[256];
                        int bytes = intstr.read(data, 0, data.length);
                        String responseData = new String(data, 0, bytes);
                        String message;
                        StringBuilder result = new StringBuilder(responseData);
                        if (responseData.contains("User Name: ")) {
                            message = deviceInfo.getUserName();
                            data = new String(message + "\r\n").getBytes(("UTF-8"));
                            outstr.write(data, 0, data.length);
                            outstr.flush();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        data = new byte[256];
                        bytes = intstr.read(data, 0, data.length);
                        responseData = new String(data, 0, bytes);
                        result.append(responseData);
                        if (responseData.contains("Password: ")) {
                            message = deviceInfo.getPassword();
                            data = new String(message + "\r\n").getBytes(("UTF-8"));
                            outstr.write(data, 0, data.length);
                            outstr.flush();
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        data = new byte[256];
                        bytes = intstr.read(data, 0, data.length);
                        responseData = new String(data, 0, bytes);
                        result.append(responseData);
                    }
                } catch (IOException ex) {
                    // The Wifi/IP message choice repeats the one in the branch above.
                    Platform.runLater(new Runnable() {
                        public void run() {
                            connectionStatus.setVisible(true);
                            connectionStatus.setTextFill(Color.web("#f30058"));
                            if (deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module")
                                    || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module")
                                    || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
                                connectionStatus.setText("Wifi not available, Cross check your wifi connectivity and try again.");
                            } else {
                                connectionStatus.setText("Connection failed. Please check IP address and credentials.");
                            }
                        }
                    });
                }

                // The same "id get" exchange and the same registration as in the other telnet
                // branch.
                if (tc.isConnected()) {

                    // As in the Prodigy branch, "id get" is sent and its reply read on the worker
                    // thread before the session is registered and shown.
                    String message = "id get";
                    byte[] data = new String(message + "\r\n").getBytes(("UTF-8"));
                    outstr.write(data, 0, data.length);
                    outstr.flush();
                    Thread.sleep(100);
                    data = new byte[256];
                    int bytes;
                    bytes = intstr.read(data, 0, data.length);
                    String responseData = new String(data, 0, bytes);
                    Platform.runLater(new Runnable() {
                        public void run() {
                            connectionStatus.setVisible(true);
                            connectionStatus.setTextFill(Color.web("#44a150"));
                            if (deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module")
                                    || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module")
                                    || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
                                connectionStatus.setText("Connection opened successfully.");
                            } else {
                                connectionStatus.setText("Ethernet connection (" + portName + ") opened successfully.");
                            }
                            connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/power-button.png"))));
                            connect.setText("Disconnect");
                            RheaController.treeViewDevices.refresh();
                            RheaController.treeViewDevices.requestFocus();
                            selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                            img = true;
                            connectionsList.put(selectedDeviceKey, tc);
                            imgList.put(tc, selectedDeviceKey);
                            outstrList.put(selectedDeviceKey, outstr);
                            intstrList.put(selectedDeviceKey, intstr);
                            // An empty reply leaves the user ID empty. Otherwise the ">"
                            // characters are stripped as above.
                            userID.setText(responseData.isEmpty() ? "" : responseData.replaceAll(">", "").trim());
                            deviceInfo.setUserID(userID.getText());
                        }
                    });
                }
            }
        } else {
            // Closing: the six-name group with a network address drops its Modbus TCP client, and
            // every other path drops the selected node's telnet session. All of the closing work
            // is posted to the FX thread.
            if (deviceInfo.getDeviceName().equals("Prodigy ZRX16") || deviceInfo.getDeviceName().equals("Prodigy ZRX32") || deviceInfo.getDeviceName().equals("Prodigy ZRX64")
                    || deviceInfo.getDeviceName().equals("Prodigy ZGX16") || deviceInfo.getDeviceName().equals("Prodigy ZGX32") || deviceInfo.getDeviceName().equals("Prodigy ZGX64")) {
                if (!deviceInfo.getPort().contains("COM")) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            portName = hostInterface.getText();
                            selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                            // The client is looked up under the node selected now. If it reports
                            // closed, the failure message goes through a nested runLater, which
                            // runs after this runnable finishes.
                            if (modbusClientconnectionsList.get(selectedDeviceKey).isConnected()) {
                                try {
                                    modbusClientconnectionsList.get(selectedDeviceKey).Disconnect();
                                } catch (IOException ex) {

                                }
                                // The reverse entry is removed while the forward entry still finds
                                // the client, and the stream entries are removed along with it.
                                modbusClientimgList.remove(modbusClientconnectionsList.get(selectedDeviceKey));
                                modbusClientconnectionsList.remove(selectedDeviceKey);
                                outstrList.remove(selectedDeviceKey);
                                intstrList.remove(selectedDeviceKey);

                                connectionStatus.setVisible(true);
                                connectionStatus.setTextFill(Color.web("#44a150"));
                                connectionStatus.setText("Connection closed successfully.");

                                connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/off-button.png"))));
                                connect.setText("Connect");
                                RheaController.treeViewDevices.refresh();
                                RheaController.treeViewDevices.requestFocus();
                                img = false;
                            } else {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        connectionStatus.setVisible(true);
                                        connectionStatus.setText("Connection failed to close.");
                                        connectionStatus.setTextFill(Color.web("#f30058"));
                                    }
                                });
                            }
                            // The user ID labels and captions are cleared whether or not the close
                            // succeeded.
                            userID.setText("");
                            userID8051.setText("");
                            lsb8050.setVisible(false);
                            msb8051.setVisible(false);
                        }
                    });
                } else {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            portName = hostInterface.getText();
                            // Requires the static tc to be non-null, meaning at least one telnet
                            // client has been created. The session actually closed is the one
                            // filed under the selected node.
                            if (tc != null) {
                                selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                                if (connectionsList.get(selectedDeviceKey).isConnected()) {
                                    try {
                                        connectionsList.get(selectedDeviceKey).disconnect();
                                    } catch (IOException ex) {

                                    }
                                    // The reverse entry is removed before the forward one, for the
                                    // same reason as in the Modbus close.
                                    imgList.remove(connectionsList.get(selectedDeviceKey));
                                    connectionsList.remove(selectedDeviceKey);
                                    outstrList.remove(selectedDeviceKey);
                                    intstrList.remove(selectedDeviceKey);

                                    connectionStatus.setVisible(true);
                                    connectionStatus.setTextFill(Color.web("#44a150"));
                                    if (deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module")
                                            || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module")
                                            || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
                                        connectionStatus.setText("Connection closed successfully.");
                                    } else {
                                        connectionStatus.setText("Ethernet connection (" + portName + ") closed successfully.");
                                    }

                                    connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/off-button.png"))));
                                    connect.setText("Connect");
                                    RheaController.treeViewDevices.refresh();
                                    RheaController.treeViewDevices.requestFocus();
                                    img = false;
                                } else {
                                    Platform.runLater(new Runnable() {
                                        public void run() {
                                            connectionStatus.setVisible(true);
                                            connectionStatus.setText("Connection failed to close.");
                                            connectionStatus.setTextFill(Color.web("#f30058"));
                                        }
                                    });
                                }
                                userID.setText("");
                                userID8051.setText("");
                                lsb8050.setVisible(false);
                                msb8051.setVisible(false);
                            }
                        }
                    });
                }
            } else {
                // The same telnet close for every device outside the six-name group.
                Platform.runLater(new Runnable() {
                    public void run() {
                        portName = hostInterface.getText();
                        if (tc != null) {
                            selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
                            if (connectionsList.get(selectedDeviceKey).isConnected()) {
                                try {
                                    connectionsList.get(selectedDeviceKey).disconnect();
                                } catch (IOException ex) {

                                }
                                imgList.remove(connectionsList.get(selectedDeviceKey));
                                connectionsList.remove(selectedDeviceKey);
                                outstrList.remove(selectedDeviceKey);
                                intstrList.remove(selectedDeviceKey);

                                connectionStatus.setVisible(true);
                                connectionStatus.setTextFill(Color.web("#44a150"));
                                if (deviceInfo.getDeviceName().equals("16 Channel Wifi GPIO Module") || deviceInfo.getDeviceName().equals("32 Channel Wifi GPIO Module")
                                        || deviceInfo.getDeviceName().equals("8 Channel Wifi Relay Module") || deviceInfo.getDeviceName().equals("16 Channel Wifi Relay Module")
                                        || deviceInfo.getDeviceName().equals("32 Channel Wifi Relay Module")) {
                                    connectionStatus.setText("Connection closed successfully.");
                                } else {
                                    connectionStatus.setText("Ethernet connection (" + portName + ") closed successfully.");
                                }

                                connect.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/gpio/aicons/off-button.png"))));
                                connect.setText("Connect");
                                RheaController.treeViewDevices.refresh();
                                RheaController.treeViewDevices.requestFocus();
                                img = false;
                            } else {
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        connectionStatus.setVisible(true);
                                        connectionStatus.setText("Connection failed to close.");
                                        connectionStatus.setTextFill(Color.web("#f30058"));
                                    }
                                });
                            }
                            userID.setText("");
                            userID8051.setText("");
                            lsb8050.setVisible(false);
                            msb8051.setVisible(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the pattern for the IP field's filter. Every block may be empty, so each prefix of a
     * valid address also matches while it is being typed.
     */
    private String makePartialIPRegex() {
        // A block is up to two digits optionally led by 0 or 1 (such as "", "7", "19", "199" or
        // "099"), or 200 to 249, or 250 to 255. "25" matches the first branch, while "256" fails
        // all three.
        String partialBlock = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
        // Each later block is a dot followed by a possibly empty block, so "192." is accepted
        // while typing.
        String subsequentPartialBlock = "(\\." + partialBlock + ")";
        String ipAddress = partialBlock + "?" + subsequentPartialBlock + "{0,3}";
        // The filter tests this with String.matches, which needs the whole text to fit.
        return "^" + ipAddress;
    }

    /**
     * Wraps etherNetConnection in a Task. Any exception from the call marks the Task FAILED, and
     * onportConnection's FAILED handler hides the indicator. The handlers there do not read the
     * returned 1.
     */
    public Task createConnectWorker() {
        return new Task() {
            @Override
            protected Object call() throws Exception {
                etherNetConnection();
                return 1;
            }
        };
    }

    /**
     * Saves the user ID through whichever links are open for the selected node. Listed PIDs on a
     * COM port write registers 8050 and 8051 over Modbus RTU. Other serial devices send "id set".
     * Telnet sessions send "id set" when the typed ID is 8 characters. Listed Modbus TCP devices write
     * both registers.
     */
    private void editUserID() {
        if (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && !deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504")
                && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && deviceInfo.getPid().equals("2604")) {
        }
        // The key is re-read from the tree first, so every branch below looks up the node selected
        // now.
        selectedDeviceKey = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getValue().toString();
        if (serialPortConnectionsList.get(selectedDeviceKey) != null && serialPortConnectionsList.get(selectedDeviceKey).isConnected()) {
            try {
                userID.setText(txtUserID.getText());
                // PIDs 2001 and 2002 always take the register branch. The other six listed PIDs
                // take it only when the port contains "COM", because the || sits inside the
                // parentheses. Example: PID 2505 on "COM3" writes registers, while on
                // "/dev/ttyUSB0" it takes the 8-character rule. Every non-listed PID takes the
                // 8-character rule.
                if (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && (!deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505") && !deviceInfo.getPid().equals("2504")
                        && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604") || !deviceInfo.getPort().contains("COM"))) {
                    // A wrong length only sets the message and refocuses the field; it does not
                    // return. The length test further down decides whether "id set" is sent.
                    if (userID.getText().length() != 8) {
                        connectionStatus.setText("User ID must be exactly 8 characters.");
                        connectionStatus.setTextFill(Color.web("#f30058"));
                        connectionStatus.setVisible(true);
                        txtUserID.setVisible(true);
                        txtUserID.requestFocus();
                        txtUserID.requestLayout();
                    }
                } else {
                    // The register branch switches the labels and editors back before the writes.
                    userID8051.setText(txtUserID8051.getText());
                    txtUserID.setVisible(false);
                    txtUserID8051.setVisible(false);
                    userID.setVisible(true);
                    userID8051.setVisible(true);
                    imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserID = "Click to edit user ID";
                    ModbusRTUSB modbusb = new ModbusRTUSB();

                    // lblSlaveID must hold an integer. The cast keeps the low 8 bits for the unit
                    // ID.
                    modbusb.unitIdentifier = ((byte) Integer.parseInt(lblSlaveID.getText()));
                    // Register 8050 gets the first field and 8051 the second. An empty field makes
                    // parseInt throw, the catch below swallows it, and deviceInfo and the stored
                    // record are left as they were.
                    modbusb.WriteSingleRegister(8050, Integer.parseInt(txtUserID.getText()), selectedDeviceKey);
                    modbusb.WriteSingleRegister(8051, Integer.parseInt(txtUserID8051.getText()), selectedDeviceKey);
                    userID.setVisible(true);
                    // deviceInfo and the stored record change only after both writes have
                    // returned.
                    deviceInfo.setUserID(txtUserID.getText());
                    deviceInfo.setUserID8051(txtUserID8051.getText());
                    DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                            deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                }
                // The serial text protocol runs after either branch whenever the label holds 8
                // characters. For the listed PIDs the 65535 typing limit keeps the ID to five
                // digits or fewer.
                if (userID.getText().length() == 8) {

                    byte[] data = new byte[256];
                    String message = "id set " + userID.getText() + "\r";
                    // The framing matches the serial "id get": ID 12345678 sends "id set
                    // 12345678\r\r".
                    data = new String(message + "\r").getBytes(("UTF-8"));
                    outsList.get(selectedDeviceKey).write(data, 0, data.length);
                    // The 100 ms pause falls between the write and the flush. An
                    // InterruptedException is swallowed along with every other exception here.
                    Thread.sleep(100);
                    outsList.get(selectedDeviceKey).flush();

                    txtUserID.setVisible(false);
                    userID.setVisible(true);
                    userID.setText(txtUserID.getText());
                    connectionStatus.setText("");
                    DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                            deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                    imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserID = "Click to edit user ID";
                }
            } catch (Exception ex) {
            }
        }

        // The telnet branch is for non-listed PIDs only and checks the typed field, not the label.
        if (connectionsList.get(selectedDeviceKey) != null && (!deviceInfo.getPid().equals("2001") && !deviceInfo.getPid().equals("2002") && !deviceInfo.getPid().equals("2506") && !deviceInfo.getPid().equals("2505")
                && !deviceInfo.getPid().equals("2504") && !deviceInfo.getPid().equals("2606") && !deviceInfo.getPid().equals("2605") && !deviceInfo.getPid().equals("2604"))
                && connectionsList.get(selectedDeviceKey).isConnected()) {
            if (txtUserID.getText().length() != 8) {
                connectionStatus.setText("User ID must be exactly 8 characters.");
                connectionStatus.setTextFill(Color.web("#f30058"));
                txtUserID.setVisible(true);
                txtUserID.requestFocus();
                txtUserID.requestLayout();
            }
            if (txtUserID.getText().length() == 8) {
                try {
                    byte[] data = new byte[256];
                    // Telnet framing is "id set <id>\r\n". The label and the record are updated
                    // only after the write succeeds.
                    data = new String("id set " + txtUserID.getText() + "\r\n").getBytes("UTF-8");
                    outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                    outstrList.get(selectedDeviceKey).flush();
                    userID.setText(txtUserID.getText());
                    txtUserID.setVisible(false);
                    userID.setVisible(true);
                    connectionStatus.setText("");
                    imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                    editUserID = "Click to edit user ID";
                    DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                            deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                } catch (IOException ex) {
                }
            }
        }
        if (modbusClientconnectionsList.get(selectedDeviceKey) != null) {
            // Only PIDs 2504 to 2506 and 2604 to 2606 write over Modbus TCP; 2001 and 2002 do not,
            // even with a client open. The port text must also lack "COM".
            if (modbusClientconnectionsList.get(selectedDeviceKey).isConnected() && (deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")
                    || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && !deviceInfo.getPort().contains("COM")) {
                // The unit ID comes from lblSlaveID, whereas the reads in etherNetConnection used
                // unit 1. parseInt here sits outside the try blocks, so the label must hold an
                // integer.
                modbusClientconnectionsList.get(selectedDeviceKey).setUnitIdentifier((byte) Integer.parseInt(lblSlaveID.getText()));
                try {
                    try {
                        // Modbus and socket errors are logged, not shown. The labels, deviceInfo
                        // and the record below are updated even when a write failed.
                        modbusClientconnectionsList.get(selectedDeviceKey).WriteSingleRegister(8050, Integer.parseInt(txtUserID.getText()));
                        modbusClientconnectionsList.get(selectedDeviceKey).WriteSingleRegister(8051, Integer.parseInt(txtUserID8051.getText()));
                    } catch (ModbusException ex) {
                        Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (UnknownHostException ex) {
                        Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (SocketException ex) {
                        Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(DeviceinfoController.class.getName()).log(Level.SEVERE, null, ex);
                }

                userID.setText(txtUserID.getText());
                userID8051.setText(txtUserID8051.getText());
                txtUserID.setVisible(false);
                txtUserID8051.setVisible(false);
                userID.setVisible(true);
                userID8051.setVisible(true);
                imgEditUserID.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                editUserID = "Click to edit user ID";
                deviceInfo.setUserID(txtUserID.getText());
                deviceInfo.setUserID8051(txtUserID8051.getText());
                DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), hostInterface.getText(), userID.getText(),
                        deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            }
        } else {
            // With no Modbus TCP client for the node, the second field is closed here. This runs
            // after the serial and telnet branches as well.
            txtUserID8051.setVisible(false);
            userID8051.setVisible(true);
        }
    }

    /**
     * Closes the editor first. The typed name is kept only with an open telnet session under
     * selectedDeviceKey, which is not re-read from the tree here.
     */
    private void editUserName() {
        txtUserName.setVisible(false);
        userName.setVisible(true);
        imgEditUserName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editUserName = "Click to edit user name";
        if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
            deviceInfo.setUserName(txtUserName.getText());
            userName.setText(txtUserName.getText());
            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(), deviceInfo.getUniqueID(),
                    deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            try {
                byte[] data = new byte[256];
                // The name is stored and persisted before "usr set <name>\r\n" is written. An
                // IOException is swallowed.
                data = new String("usr set " + deviceInfo.getUserName() + "\r\n").getBytes("UTF-8");
                outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                outstrList.get(selectedDeviceKey).flush();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Follows the same rule as editUserName, with "pass set". Without a telnet session the typed
     * password is dropped and password keeps its old text.
     */
    private void editPassword() {
        txtPassword.setVisible(false);
        password.setVisible(false);
        imgEditPassword.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
        editPassword = "Click to edit password";
        if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
            deviceInfo.setPassword(txtPassword.getText());
            password.setText(txtPassword.getText());
            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(),
                    deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
            try {
                byte[] data = new byte[256];
                data = new String("pass set " + deviceInfo.getPassword() + "\r\n").getBytes("UTF-8");
                outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                outstrList.get(selectedDeviceKey).flush();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Shows a modal, undecorated password-change dialog and blocks in showAndWait until it closes.
     * Save checks, in order: the current password is given, the new one is given, the confirmation
     * is given, new equals confirmation, and current equals the password label. Only the first
     * failing rule's message is shown.
     */
    public void checkCredentials() {

        Stage stage = new Stage();
        stage.setTitle("Change Password");
        stage.initStyle(StageStyle.UNDECORATED);
        // APPLICATION_MODAL blocks input to every other window of the application. The undecorated
        // style removes the title bar, so the mouse handlers below do the moving and resizing.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.toFront();
        final Label oldPasswordLabel = new Label("Current password: ");
        final Label newPasswordLabel = new Label("New password: ");
        final Label confirmNewPasswordLabel = new Label("Confirm New password: ");
        final PasswordField oldPasswordTextField = new PasswordField();
        final PasswordField newPasswordTextField = new PasswordField();
        final PasswordField confirmNewPasswordTextField = new PasswordField();

        final Label informatioLabel = new Label();
        informatioLabel.setStyle("-fx-text-fill: #fda12d; -fx-font-family: Segoe UI; -fx-font-size: 16px;");
        informatioLabel.setWrapText(true);

        // The form sits at the top of the BorderPane, the message label in the center and the
        // buttons at the bottom.
        final BorderPane borderPane = new BorderPane();
        borderPane.setPadding(new Insets(5));
        final GridPane gridpane = new GridPane();
        gridpane.setHgap(10);
        gridpane.setVgap(10);
        gridpane.setPadding(new Insets(10));

        borderPane.setStyle("-fx-background-color : #39617c;");
        Label mainHeaderLabel = new Label("Change Password");
        mainHeaderLabel.setStyle("-fx-text-fill: #95c45b; -fx-font-family: Segoe UI; -fx-font-size: 20px;");
        HBox hBox1 = new HBox();
        hBox1.setAlignment(Pos.CENTER);
        hBox1.getChildren().add(mainHeaderLabel);
        gridpane.add(hBox1, 4, 0, 2, 1);

        gridpane.add(oldPasswordLabel, 4, 2);
        GridPane.setHalignment(oldPasswordLabel, HPos.RIGHT);
        oldPasswordLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-family: Segoe UI; -fx-font-size: 14px;");
        gridpane.add(oldPasswordTextField, 5, 2);

        gridpane.add(newPasswordLabel, 4, 3);
        GridPane.setHalignment(newPasswordLabel, HPos.RIGHT);
        newPasswordLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-family: Segoe UI; -fx-font-size: 14px;");
        gridpane.add(newPasswordTextField, 5, 3);

        gridpane.add(confirmNewPasswordLabel, 4, 4);
        GridPane.setHalignment(confirmNewPasswordLabel, HPos.RIGHT);
        confirmNewPasswordLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-family: Segoe UI; -fx-font-size: 14px;");
        gridpane.add(confirmNewPasswordTextField, 5, 4);

        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(informatioLabel);
        borderPane.setCenter(hBox);

        borderPane.setTop(gridpane);

        final HBox hbox = new HBox();
        final Button addButton = new Button("Save");
        addButton.setMinWidth(60);
        // As the default button, Save fires on Enter in any of the fields.
        addButton.setDefaultButton(true);
        addButton.setStyle(" -fx-background-radius: 0px; -fx-background-color: #95ccc9; -fx-font-family: Segoe UI; -fx-text-fill: black; -fx-font-size: 12px;");
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (oldPasswordTextField.getText().equals("")) {
                    informatioLabel.setText("Please enter current password. ");
                } else if (newPasswordTextField.getText().equals("")) {
                    informatioLabel.setText("Please enter new password. ");
                } else if (confirmNewPasswordTextField.getText().equals("")) {
                    informatioLabel.setText("Please enter confirm new password. ");
                } else if (!newPasswordTextField.getText().equals(confirmNewPasswordTextField.getText())) {
                    informatioLabel.setText("New password and confirm new password must be the same. ");
                } else {
                    // The current password is compared with the password label, which holds the
                    // text loaded from deviceInfo or last saved.
                    if (oldPasswordTextField.getText().equals(password.getText())) {
                        // The session is checked again at save time. Without one nothing is stored
                        // or sent, and the alert and the close below still follow.
                        if (connectionsList.get(selectedDeviceKey) != null && connectionsList.get(selectedDeviceKey).isConnected()) {
                            deviceInfo.setPassword(newPasswordTextField.getText());
                            password.setText(newPasswordTextField.getText());
                            DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, deviceType.getText(), deviceInfo.getPid(), deviceName.getText(), deviceInfo.getPort(), userID.getText(),
                                    deviceInfo.getUniqueID(), deviceInfo.getUserName(), deviceInfo.getPassword(), deviceInfo.getSlaveID(), deviceInfo.getBaudRate());
                            try {
                                byte[] data = new byte[256];
                                // The same "pass set <password>\r\n" line as editPassword. An
                                // IOException is swallowed.
                                data = new String("pass set " + deviceInfo.getPassword() + "\r\n").getBytes("UTF-8");
                                outstrList.get(selectedDeviceKey).write(data, 0, data.length);
                                outstrList.get(selectedDeviceKey).flush();
                            } catch (IOException ex) {
                            }
                        }
                        // showAndWait on the alert blocks until it is dismissed, and only then is
                        // the dialog closed.
                        final Alert alert1 = new Alert(Alert.AlertType.INFORMATION);
                        alert1.setContentText("Password updated successfully.");
                        alert1.showAndWait();
                        stage.close();
                    } else {
                        informatioLabel.setText("Current password is incorrect. ");
                    }
                }
            }
        });

        // Cancel closes the dialog without storing or sending anything.
        final Button cancelButton = new Button("Cancel");
        cancelButton.setMinWidth(60);
        cancelButton.setStyle(" -fx-background-radius: 0px; -fx-background-color: #95ccc9; -fx-font-family: Segoe UI; -fx-text-fill: black; -fx-font-size: 12px;");
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stage.close();
            }
        });
        final Label label = new Label();
        hbox.setSpacing(10);
        hbox.setMinHeight(20);
        hbox.setAlignment(Pos.TOP_RIGHT);
        hbox.getChildren().addAll(addButton, cancelButton, label);
        borderPane.setBottom(hbox);
        // A press decides between resize and move. Within 10 px of the pane's bottom-right corner
        // it stores the distance to that corner; anywhere else it stores the press point in scene
        // coordinates.
        borderPane.setOnMousePressed((javafx.scene.input.MouseEvent event) -> {
            if (stage.getWidth() - 10 < event.getX() && event.getX() < stage.getWidth() + 10 && stage.getHeight() - 10 < event.getY() && event.getY() < stage.getHeight() + 10) {
                resizebottom = true;
                // Example: width 470 and a press at x 465 give dx 5.
                dx = stage.getWidth() - event.getX();
                dy = stage.getHeight() - event.getY();
            } else {
                resizebottom = false;
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            }
        });

        // Drags use the mode chosen by the last press. The fields are shared by every dialog this
        // controller opens, but the modal dialog allows only one at a time.
        borderPane.setOnMouseDragged((javafx.scene.input.MouseEvent event) -> {
            if (!resizebottom) {
                // Move: the stage's X is the screen X minus xOffset. A press at scene (100, 20)
                // dragged to screen (600, 300) puts the stage at (500, 280).
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            } else {
                // Resize: the width is the pointer's x plus dx, so dragging from 465 to 515 with
                // dx 5 makes the width 520.
                stage.setWidth(event.getX() + dx);
                stage.setHeight(event.getY() + dy);
            }
        });

        // The dialog opens at 470 by 250, and the resize drag can change that.
        stage.setScene(new Scene(borderPane, 470, 250));
        // Blocks the calling handler until Save succeeds or Cancel closes the stage.
        stage.showAndWait();
    }
}
