/*
 * Builds and runs a modal, undecorated dialog for registering a device. The user picks an
 * interface, then a device type from a list that depends on it, and fills in a port name or IP
 * address and a friendly name. Choosing the interface, or the RTU/TCP mode offered for six models,
 * rewires the dialog through connectionTypeHandler and getinterface: they swap the port field
 * between free text and an IP-address filter, and add or hide slave ID and baud rate rows. On ADD,
 * stored mappings are read from an XML file, the lowest free ID is picked, a PID is looked up from
 * the device name, and the entry goes to DeviceDB.
 */
package gpio.devices;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;
import gpio.devicesdb.DeviceDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

/**
 *
 * AddDevice class is used to support the assigning name to COM Port Name on
 * Utility.
 *
 */
@SuppressWarnings({"deprecation", "static-access"})
public class AddDevice {

    //Responsible for handling AddSerial popupscreen controls & functions.
    public String devicename;
    // The DeviceInfo handed in through setDeviceInfo; on ADD it is replaced by the instance
    // getInstance returns, and that instance is what DeviceDB receives.
    private DeviceInfo deviceInfo;
    // Sole instance, created lazily by getInstance; because it is shared, every field below keeps
    // its value from one dialog to the next.
    public static AddDevice addDevice;
    Label portnameLabel;
    // Mappings read from disk on each ADD; generateUNIQUEID reads this field, so it must be loaded
    // before that call.
    DeviceNameModel deviceNameMapper;
    TextField portnameText;
    // Last interface chosen, empty before any. getDeviceList gives an empty list for empty, and
    // the value persists in the shared instance, so a reopened dialog first lists devices for the
    // interface picked last time.
    String connectionType = "";
    // devicetype stays null until one of the six models that offer RTU/TCP is chosen; it then
    // holds that selector, placed in column 3 of the device row.
    ComboBox devicenameBox, devicetype;
    TextField frendlynameText;
    GridPane gridPane;
    ComboBox connectionTypeBox;
    Scene scene;
    Stage stage;
    // True while a press began in the bottom-right corner, so drags resize instead of move; dx and
    // dy hold the pointer's distance from that corner, xOffset and yOffset the press point in
    // scene coordinates.
    private Boolean resizebottom = false;
    private double dx, dy;
    private double xOffset, yOffset;
    Label slaveIDLabel, baudRateLabel;
    // Null until the first interface entry is chosen; ADD sends fixed defaults while they are
    // null, and their current text, even when hidden, once they exist.
    TextField slaveIDText, baudRateText;

    /**
     * Constructor
     *
     */
    private AddDevice() {
    }

    /**
     * getInstance() returns instance of AddDevice class.
     *
     */
    public static AddDevice getInstance() {
        // Creates the instance on the first call only; later calls return the same object, with
        // fields still holding the previous dialog's values.
        if (addDevice == null) {
            addDevice = new AddDevice();
        }
        return addDevice;
    }

    /**
     * addDevice is a method which is responsible for creating popup screen
     * controls and for adding serial numbers with device names.
     */
    public void addDevice() {

        // Each call builds a fresh stage and grid; devicetype, slaveIDText and baudRateText are
        // reassigned only when their branches run, so they may still point at controls from an
        // earlier dialog.
        stage = new Stage();
        BorderPane borderPane = new BorderPane();
        gridPane = new GridPane();
        // Columns 1 and 2 hold labels and inputs and column 3 the RTU/TCP selector; rows 1 to 4
        // are fixed here, while rows 5 and 6 are filled by connectionTypeHandler.
        gridPane.setPadding(new Insets(20, 20, 20, 20));
        gridPane.setHgap(20);
        gridPane.setVgap(20);
        gridPane.setStyle("-fx-background-color:#35607e;");

        Label connectionTypeLabel = new Label("Interface");
        connectionTypeLabel.setFont(new Font(17));
        connectionTypeLabel.setStyle("-fx-text-fill: white;");

        connectionTypeBox = new ComboBox();
        GridPane.setHalignment(connectionTypeBox, HPos.LEFT);
        GridPane.setHgrow(connectionTypeBox, Priority.ALWAYS);
        connectionTypeBox.setMaxSize(Double.MAX_VALUE, 5);
        // The first entry is the only one that adds slave ID and baud rate rows; Ethernet and Wifi
        // switch the port field to IP entry in connectionTypeHandler.
        connectionTypeBox.setItems(FXCollections.observableArrayList(
                "Prodigy ZRX/ZGX/UR", "USB", "Ethernet", "Wifi"));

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
            return c;
        };

        // Each selection runs connectionTypeHandler, which uses devicenameBox, portnameLabel and
        // portnameText; all are created below, before the stage is shown, so they exist by the
        // time a user can pick.
        connectionTypeBox.setOnAction(new EventHandler() { 

            @Override
            public void handle(Event event) {

                connectionTypeHandler();
                
              
            }
        });

        gridPane.add(connectionTypeLabel, 1, 1);
        gridPane.add(connectionTypeBox, 2, 1);

        Label devicenameLabel = new Label("Device Type");
        devicenameLabel.setFont(new Font(17));
        devicenameLabel.setStyle("-fx-text-fill: white;");

        devicenameBox = new ComboBox();
        GridPane.setHalignment(devicenameBox, HPos.LEFT);
        GridPane.setHgrow(devicenameBox, Priority.ALWAYS);
        devicenameBox.setMaxSize(Double.MAX_VALUE, 5);

        // connectionType is empty on the first call, so the list stays empty until an interface is
        // picked.
        devicenameBox.setItems(FXCollections.observableArrayList(
                getDeviceList(connectionType)
        ));

        devicenameBox.setOnAction(new EventHandler() {

            @Override
            public void handle(Event event) {
               
                // getValue can be null, for example after the item list is replaced; the empty
                // string covers that case and falls into the else branch.
                String deviceName = devicenameBox.getValue() != null ? devicenameBox.getValue().toString() : "";
               
                // The friendly name is overwritten with the selected device name on each
                // selection, replacing anything typed before.
                frendlynameText.setText(deviceName);
                // Only these six exact names get the RTU/TCP selector; the UR models and every
                // other interface's devices take the else branch.
                if (deviceName.equals("Prodigy ZRX16") || deviceName.equals("Prodigy ZRX32") || deviceName.equals("Prodigy ZRX64") || deviceName.equals("Prodigy ZGX16") || deviceName.equals("Prodigy ZGX32") || deviceName.equals("Prodigy ZGX64")) {

                    // A new selector is created and added to the grid every time a ZRX or ZGX
                    // model is picked, in place of any earlier one.
                    gridPane.getChildren().remove(devicetype);
                    devicetype = new ComboBox();
                    GridPane.setHalignment(devicetype, HPos.LEFT);
                    GridPane.setHgrow(devicetype, Priority.ALWAYS);
                    devicetype.setMaxSize(Double.MAX_VALUE, 5);
                    devicetype.setItems(FXCollections.observableArrayList(
                            "RTU", "TCP"
                    ));
                    gridPane.add(devicetype, 3, 2);
                    devicetype.setOnAction(new EventHandler() {
                        @Override
                        public void handle(Event event) {
                            getinterface();
                        }
                    });
                    // Width is pinned to 650 so the third column fits; it is not reset when
                    // another model is chosen later.
                    stage.setMaxWidth(650);
                    stage.setMinWidth(650);

                } else {
                    // Other models hide the selector rather than remove it, so it stays in the
                    // grid and keeps its value.
                    if (devicetype != null) {
                        devicetype.setVisible(false);
                        // A UR model after TCP is chosen is serial again: RTU brings back the port
                        // name and the baud rate row.
                        if (!deviceName.equals("") && connectionType.equals("Prodigy ZRX/ZGX/UR") && "TCP".equals(devicetype.getValue())) {
                            devicetype.setValue("RTU");
                        }
                    }
                    // Focus moves to the grid and a new layout pass is asked for, so the hidden
                    // selector's column is laid out again.
                    gridPane.requestFocus();
                    gridPane.requestLayout();
                }

            }
        });

        gridPane.add(devicenameLabel, 1, 2);
        gridPane.add(devicenameBox, 2, 2);

        portnameLabel = new Label("Port Name");
        portnameLabel.setFont(new Font(17));
        portnameLabel.setStyle("-fx-text-fill: white;");
        portnameText = new TextField();

        portnameText.setMaxSize(Double.MAX_VALUE, 5);
        GridPane.setHalignment(portnameText, HPos.LEFT);
        GridPane.setHgrow(portnameText, Priority.ALWAYS);
        portnameText.setPromptText("COM10");
        // os.name is lowercased before matching, so the check for windows ignores case.
        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().contains("windows")) {
            // This listener is attached once per dialog and serves every later port field mode.
            // Calling setText on an already uppercase value does not change it, which stops the
            // listener from recursing.
            portnameText.textProperty().addListener((ov, oldValue, newValue) -> {
                portnameText.setText(newValue.toUpperCase());
            });
        }

        gridPane.add(portnameLabel, 1, 3);
        gridPane.add(portnameText, 2, 3);

        Label frendlynameLabel = new Label("Friendly Name");
        frendlynameLabel.setFont(new Font(17));
        frendlynameLabel.setStyle("-fx-text-fill: white;");
        frendlynameText = new TextField();

        GridPane.setHalignment(frendlynameText, HPos.LEFT);
        GridPane.setHgrow(frendlynameText, Priority.ALWAYS);
        frendlynameText.setMaxSize(Double.MAX_VALUE, 5);

        gridPane.add(frendlynameLabel, 1, 4);
        gridPane.add(frendlynameText, 2, 4);
        HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color:#35607e;");

        Button addButton = new Button("ADD");
        // As the default button, ADD also fires on Enter.
        addButton.setDefaultButton(true);
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Interface is checked before device type; each warning blocks until dismissed,
                // then focuses the missing box and leaves the dialog open.
                if (connectionTypeBox.getValue() == null){
                    Alert alert = new Alert(Alert.AlertType.WARNING,
                                "Please select interface.", ButtonType.OK);
                    alert.showAndWait();
                    connectionTypeBox.requestFocus();
                } else if (devicenameBox.getValue() == null){
                    Alert alert = new Alert(Alert.AlertType.WARNING,
                                "Please select device type.", ButtonType.OK);
                    alert.showAndWait();
                    devicenameBox.requestFocus();
                }     
                     else {
                    // The stored mappings are reloaded from disk on every ADD, so the ID chosen
                    // below reflects what is already saved. A file that fails to unmarshal counts
                    // as empty, as a missing one does.
                    File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml");

                    if (DeviceNameMapppingsFile.exists()) {
                        try {
                            JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
                            final Unmarshaller unmarshaller = context.createUnmarshaller();
                            deviceNameMapper = (DeviceNameModel) unmarshaller.unmarshal(DeviceNameMapppingsFile);

                        } catch (Exception e) {
                            e.printStackTrace();
                            deviceNameMapper = new DeviceNameModel();
                        }
                    } else {
                        deviceNameMapper = new DeviceNameModel();

                    }

                    // IDs come from the mappings just loaded. Example: stored IDs 1, 2 and 4 give
                    // 3.
                    int uniqueID = generateUNIQUEID();

                    // A blank name leaves devicename unchanged, so it keeps the value from an
                    // earlier ADD on the shared instance.
                    if (!devicenameBox.getValue().toString().trim().equals("")) {
                        devicename = devicenameBox.getValue().toString();

                    }
                    // Ethernet and Wifi devices, and any unlisted name, get an empty PID from
                    // getDevicePID.
                    String pid = getDevicePID(devicename);
                    // The deviceinfo field is cleared before getInstance is called, both reached
                    // through the deviceInfo reference; the object getInstance returns is what is
                    // passed on below.
                    deviceInfo.deviceinfo = null;
                    deviceInfo = deviceInfo.getInstance();
                    // Slave ID falls back to 1 and baud rate to 115200 only if those fields were
                    // never created; the port field holds a port name or an IP address, depending
                    // on the mode set last.
                    DeviceDB.getInstance().addDeviceNameSerialMapping(deviceInfo, devicename,
                            pid, frendlynameText.getText(), portnameText.getText(), "", uniqueID, "admin", "admin", slaveIDText == null ? "1" : slaveIDText.getText(), baudRateText == null ? "115200" : baudRateText.getText());

                    // The stage closes only after the mapping has been passed to DeviceDB, and
                    // closing ends the showAndWait call in addDevice.
                    stage.close();
                }

            }
        });

        Button cancelButton = new Button("CANCEL");
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                stage.close();

            }
        });

        Label label = new Label();
        hBox.setSpacing(10);
        hBox.setAlignment(Pos.BOTTOM_RIGHT);
        hBox.setPadding(new Insets(15, 12, 15, 12));

        hBox.getChildren().addAll(addButton, cancelButton, label);

        borderPane.setCenter(gridPane);
        borderPane.setBottom(hBox);

        // Escape closes the dialog as CANCEL does; the undecorated stage has no close button of
        // its own.
        borderPane.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent t) {

                KeyCode key = t.getCode();

                if (key == KeyCode.ESCAPE) {

                    stage.close();
                }

            }
        });
        borderPane.setOnMousePressed(event -> {

            // A press within 10 pixels of the bottom-right corner, in the pane's coordinates,
            // starts a resize. Example: on a 550 by 330 window a press at (545, 325) gives dx = 5
            // and dy = 5, so the corner keeps that distance from the pointer.
            if (event.getX() > stage.getWidth() - 10 && event.getX() < stage.getWidth() + 10 && event.getY() > stage.getHeight() - 10 && event.getY() < stage.getHeight() + 10) {

                resizebottom = true;
                dx = stage.getWidth() - event.getX();
                dy = stage.getHeight() - event.getY();

            } else {
                resizebottom = false;
                // Any other press stores its scene position so a later drag moves the window
                // without jumping.
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();

            }

        });
        borderPane.setOnMouseDragged(event -> {
            if (!resizebottom) {

                // The window's corner is the pointer's screen position minus the press offset.
                // Example: pressed at scene (100, 40) and dragged to screen (700, 300), the window
                // moves to (600, 260).
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);

            } else {

                // Resizing adds the stored corner distance to the pointer position within the
                // pane.
                stage.setWidth(event.getX() + dx);
                stage.setHeight(event.getY() + dy);
            }

        });

        // Modality and style must be set before the stage is first shown, as JavaFX rejects them
        // afterwards; showAndWait then blocks the caller until the dialog closes.
        stage.initModality(Modality.APPLICATION_MODAL);

        stage.toFront();
        stage.setTitle("Add Device");
        // Initial size is 550 by 330; later selections pin the height to 370 and the width to 650.
        scene = new Scene(borderPane, 550, 330);
        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        // getResource looks for the stylesheet beside this class; if it is absent, the result is
        // null and this line throws before the dialog appears.
        scene.getStylesheets().add(getClass().getResource("AddDevice.css").toExternalForm());

        stage.showAndWait();
    }

    /**
     * Sets the DeviceInfo instance
     *
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;

    }

    // Returns the device names for an interface label exactly as it appears in connectionTypeBox;
    // any other value, empty included, gives an empty list.
    private List<String> getDeviceList(String connectionType) {

        List<String> devicesList = new ArrayList<>();

        if (connectionType.equals("USB")) {
            devicesList.add("8 Channel USB GPIO Module");
            devicesList.add("16 Channel USB GPIO Module");
            devicesList.add("32 Channel USB GPIO Module");
            devicesList.add("64 Channel USB GPIO Module");
            devicesList.add("2 Channel USB Relay Module");
            devicesList.add("4 Channel USB Relay Module");
            devicesList.add("8 Channel USB Relay Module");
            devicesList.add("16 Channel USB Relay Module");
            devicesList.add("32 Channel USB Relay Module");
            devicesList.add("1 Channel USB Powered Relay Module");
            devicesList.add("2 Channel USB Powered Relay Module");
            devicesList.add("4 Channel USB Powered Relay Module");
            devicesList.add("1 Channel USB Solid State Relay Module");
            devicesList.add("2 Channel USB Solid State Relay Module");
            devicesList.add("4 Channel USB Solid State Relay Module");
            devicesList.add("8 Channel USB Solid State Relay Module");

        }
        if (connectionType.equals("Ethernet")) {

            devicesList.add("16 Channel Ethernet GPIO Module");
            devicesList.add("32 Channel Ethernet GPIO Module");
            devicesList.add("8 Channel Ethernet Relay Module");
            devicesList.add("16 Channel Ethernet Relay Module");
            devicesList.add("32 Channel Ethernet Relay Module");
            devicesList.add("4 Channel Ethernet Solid State Relay Module");
            devicesList.add("8 Channel Ethernet Solid State Relay Module");

        }
        if (connectionType.equals("Wifi")) {

            devicesList.add("16 Channel Wifi GPIO Module");
            devicesList.add("32 Channel Wifi GPIO Module");
            devicesList.add("8 Channel Wifi Relay Module");
            devicesList.add("16 Channel Wifi Relay Module");
            devicesList.add("32 Channel Wifi Relay Module");

        }
        if (connectionType.equals("Prodigy ZRX/ZGX/UR")) {

            devicesList.add("Prodigy UR08");
            devicesList.add("Prodigy UR16");
            devicesList.add("Prodigy ZRX16");
            devicesList.add("Prodigy ZRX32");
            devicesList.add("Prodigy ZRX64");
            devicesList.add("Prodigy ZGX16");
            devicesList.add("Prodigy ZGX32");
            devicesList.add("Prodigy ZGX64");

        }
        return devicesList;
    }

    /**
     * getDevicePID method is used to map PIDS'(Product ID) with correspective
     * Device Names.
     *
     */
    private String getDevicePID(String devicename) {

        // Names are compared in order and the first match decides; all Ethernet and Wifi names,
        // and any name matching none, give an empty string. Example: "16 Channel USB GPIO Module"
        // gives "0801".
        return devicename.equals("8 Channel USB GPIO Module") ? "0800" : devicename.equals("16 Channel USB GPIO Module") ? "0801"
                : devicename.equals("32 Channel USB GPIO Module") ? "0802" : devicename.equals("64 Channel USB GPIO Module") ? "0804"
                : devicename.equals("2 Channel USB Relay Module") ? "0C00" : devicename.equals("4 Channel USB Relay Module") ? "0C01"
                : devicename.equals("8 Channel USB Relay Module") ? "0C02" : devicename.equals("16 Channel USB Relay Module") ? "0C03"
                : devicename.equals("32 Channel USB Relay Module") ? "0C04" : devicename.equals("64 Channel USB Relay Module") ? "0C0E"
                : devicename.equals("1 Channel USB Powered Relay Module") ? "0C05" : devicename.equals("2 Channel USB Powered Relay Module") ? "0C06"
                : devicename.equals("4 Channel USB Powered Relay Module") ? "0C07" : devicename.equals("1 Channel USB Solid State Relay Module") ? "0C0A"
                : devicename.equals("2 Channel USB Solid State Relay Module") ? "0C0B" : devicename.equals("4 Channel USB Solid State Relay Module") ? "0C0C"
                : devicename.equals("8 Channel USB Solid State Relay Module") ? "0C0D" : devicename.equals("16 Channel Ethernet GPIO Module") ? ""
                : devicename.equals("32 Channel Ethernet GPIO Module") ? "" : devicename.equals("8 Channel Ethernet Relay Module") ? ""
                : devicename.equals("16 Channel Ethernet Relay Module") ? "" : devicename.equals("32 Channel Ethernet Relay Module") ? ""
                : devicename.equals("4 Channel Ethernet Solid State Relay Module") ? "" : devicename.equals("8 Channel Ethernet Solid State Relay Module") ? ""
                : devicename.equals("16 Channel Wifi GPIO Module") ? "" : devicename.equals("32 Channel Wifi GPIO Module") ? ""
                : devicename.equals("8 Channel Wifi Relay Module") ? "" : devicename.equals("16 Channel Wifi Relay Module") ? ""
                : devicename.equals("32 Channel Wifi Relay Module") ? "" : devicename.equals("Prodigy UR08") ? "2001"
                : devicename.equals("Prodigy UR16") ? "2002" : devicename.equals("Prodigy ZRX16") ? "2506"
                : devicename.equals("Prodigy ZRX32") ? "2505" : devicename.equals("Prodigy ZRX64") ? "2504"
                : devicename.equals("Prodigy ZGX16") ? "2606" : devicename.equals("Prodigy ZGX32") ? "2605" : devicename.equals("Prodigy ZGX64") ? "2604" : "";

    }

    /**
     * generateUNIQUEID() method returns the lowest unique id from 1 to 24
     * that is not yet used by a stored device name, or 1 if none is free.
     *
     */
    private int generateUNIQUEID() {

        // Requires deviceNameMapper to be loaded, as the ADD handler does just before calling
        // this.
        List<DeviceName> deviceList = deviceNameMapper.getMappingEntryBySerialNumber();
        int uniqueID = 1;
        List<Integer> uniqueIDList = new ArrayList<>();

        if (deviceList.size() > 0) {
            for (int i = 0; i < deviceList.size(); i++) {
                uniqueIDList.add(Integer.valueOf(deviceList.get(i).getUniqueID()));

            }
            // Only IDs 1 to 24 are tried; x is boxed for contains, so the comparison is by value.
            // If all 24 are taken, the loop ends and 1 is returned.
            for (int x = 1; x < 25; x++) {
                if (!uniqueIDList.contains(x)) {
                    uniqueID = x;
                    return uniqueID;

                }
            }
            return uniqueID;
        } else {
            return uniqueID;
        }

    }

    // Builds a pattern that accepts any prefix of a dotted IPv4 address, so the filter allows each
    // keystroke on the way to a full address.
    private String makePartialIPRegex() {
        // One block is empty or up to 199 (with an optional leading 0 or 1), 200 to 249, or 250 to
        // 255. Example: "25" and "199" pass, "256" and "300" fail.
        String partialBlock = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
        String subsequentPartialBlock = "(\\." + partialBlock + ")";
        // An optional first block then up to three dot-led blocks, each possibly empty. Example:
        // "192.168." passes, "1.2.3.4.5" fails, and so does an empty first block followed by a
        // dot.
        String ipAddress = partialBlock + "?" + subsequentPartialBlock + "{0,3}";
        // String.matches needs the whole text to match, so the caret adds no constraint there.
        return "^" + ipAddress;
    }

    private void connectionTypeHandler() {
        String regex = makePartialIPRegex();
        // Returning null rejects the edit, so the field never holds text the pattern refuses.
        UnaryOperator<TextFormatter.Change> ipAddressFilter = c -> {
            String text = c.getControlNewText();
            if (text.matches(regex)) {
                return c;
            } else {
                return null;
            }
        };

        // portFilter accepts every change.
        UnaryOperator<TextFormatter.Change> portFilter = c -> {
            return c;
        };
        String osName = System.getProperty("os.name");
        // The stored interface also refills the device list, which drops any device picked under
        // the previous interface.
        connectionType = connectionTypeBox.getValue() != null ? connectionTypeBox.getValue().toString() : "";
        devicenameBox.setItems(FXCollections.observableArrayList(
                getDeviceList(connectionType)));
        if (connectionType.equals("Prodigy ZRX/ZGX/UR")) {
            slaveIDLabel = new Label("Slave ID");
            slaveIDLabel.setFont(new Font(17));
            slaveIDLabel.setStyle("-fx-text-fill: white;");
            // Starts at 1, the value ADD would send if this field did not exist.
            slaveIDText = new TextField("1");
            slaveIDText.setMaxSize(Double.MAX_VALUE, 5);
            GridPane.setHalignment(slaveIDText, HPos.LEFT);
            GridPane.setHgrow(slaveIDText, Priority.ALWAYS);
            slaveIDText.lengthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                    // When the text grows, every character that is not a digit is removed, wherever
                    // it was typed or pasted.
                    if (newValue.intValue() > oldValue.intValue()) {
                        if (!slaveIDText.getText().matches("[0-9]*")) {

                            slaveIDText.setText(slaveIDText.getText().replaceAll("[^0-9]", ""));
                        }
                    }
                }
            });
            // New controls are added to rows 5 and 6 each time this branch runs; any earlier ones
            // stay in the grid.
            gridPane.add(slaveIDLabel, 1, 5);
            gridPane.add(slaveIDText, 2, 5);

            baudRateLabel = new Label("Baud Rate");
            baudRateLabel.setFont(new Font(17));
            baudRateLabel.setStyle("-fx-text-fill: white;");
            baudRateText = new TextField("115200");
            baudRateText.setMaxSize(Double.MAX_VALUE, 5);
            GridPane.setHalignment(baudRateText, HPos.LEFT);
            GridPane.setHgrow(baudRateText, Priority.ALWAYS);
            baudRateText.setPromptText("115200");

            // Same digit-only rule as the slave ID field. Example: pasting "9600 baud" into an
            // empty field leaves "9600".
            baudRateText.lengthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                    if (newValue.intValue() > oldValue.intValue()) {
                        if (!baudRateText.getText().matches("[0-9]*")) {

                            baudRateText.setText(baudRateText.getText().replaceAll("[^0-9]", ""));
                        }
                    }
                }
            });
            gridPane.add(baudRateLabel, 1, 6);
            gridPane.add(baudRateText, 2, 6);
            // Height is pinned to 370 so the two added rows fit below the original 330.
            stage.setMaxHeight(370);
            stage.setMinHeight(370);

        } else {
            // Other interfaces hide the optional rows and the RTU/TCP selector instead of removing
            // them, so their fields keep text that ADD still reads.
            if (slaveIDText != null) {
                slaveIDText.setVisible(false);
            }
            if (slaveIDLabel != null) {
                slaveIDLabel.setVisible(false);
            }
            if (devicetype != null) {
                devicetype.setVisible(false);
            }
            if (baudRateLabel != null) {
                baudRateLabel.setVisible(false);
            }
            if (baudRateText != null) {
                baudRateText.setVisible(false);
            }

        }
        // Ethernet and Wifi switch the port field to IP entry; the first interface and USB keep
        // port-name entry.
        if ((connectionTypeBox.getValue().toString().equals("Ethernet")) || (connectionTypeBox.getValue().toString().equals("Wifi"))) {
            portnameLabel.setText("IP Address");
            // The field is cleared before the formatter is swapped, so no text from the other mode
            // carries over.
            portnameText.clear();
            portnameText.setTextFormatter(new TextFormatter(ipAddressFilter));

            portnameText.setPromptText("192.168.5.146");

        } else {
            portnameLabel.setText("Port Name");
            portnameText.clear();
            // portFilter accepts every change. It is used here to replace the IP filter when
            // switching back from Ethernet or Wifi, on every OS.
            portnameText.setTextFormatter(new TextFormatter(portFilter));
            // On an OS that matches none of the three names, the prompt from before stays.
            if (osName.toLowerCase().contains("windows")) {
                portnameText.setPromptText("COM10");

            } else if (osName.toLowerCase().contains("linux")) {

                portnameText.setPromptText("/dev/ttyACM0");

            } else if (osName.toLowerCase().contains("mac os") || osName.toLowerCase().contains("macos") || osName.toLowerCase().contains("darwin")) {

                portnameText.setPromptText("/dev/tty.usbmodem141141");

            }
        }
    }

    // Applies the RTU/TCP choice. TCP turns the port field into an IP field and hides the baud
    // rate row; any other value restores port entry and shows the row again. The slave ID row
    // stays visible either way.
    private void getinterface() {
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
            return c;
        };
        String osName = System.getProperty("os.name");
        // Only TCP takes the IP branch; RTU and no selector both lead to port entry.
        if (devicetype != null && devicetype.getValue().toString().equals("TCP")) {
            portnameLabel.setText("IP Address");
            portnameText.clear();
            portnameText.setTextFormatter(new TextFormatter(ipAddressFilter));

            portnameText.setPromptText("192.168.5.146");
            if (baudRateLabel != null) {
                baudRateLabel.setVisible(false);
            }
            if (baudRateText != null) {
                baudRateText.setVisible(false);
            }
        } else {
            portnameLabel.setText("Port Name");
            // As in connectionTypeHandler, the field is cleared before its formatter changes, so
            // text typed in one mode never survives into the other.
            portnameText.clear();
            portnameText.setTextFormatter(new TextFormatter(portFilter));
            if (osName.toLowerCase().contains("windows")) {
                portnameText.setPromptText("COM10");

            } else if (osName.toLowerCase().contains("linux")) {

                portnameText.setPromptText("/dev/ttyACM0");

            } else if (osName.toLowerCase().contains("mac os") || osName.toLowerCase().contains("macos") || osName.toLowerCase().contains("darwin")) {

                portnameText.setPromptText("/dev/tty.usbmodem141141");

            }
            // The baud rate row exists only after the first interface has been chosen, hence the
            // null checks.
            if (baudRateLabel != null) {
                baudRateLabel.setVisible(true);
            }
            if (baudRateText != null) {
                baudRateText.setVisible(true);
            }
        }
    }

}
