/*
 * Drives a JavaFX panel that sends one Modbus request at a time. The user picks a function code, a
 * starting address and a count, and a row of text fields shows the values read or holds the values
 * to write. Requests go either through a ModbusRTUSB serial object or through a client kept in
 * DeviceinfoController's static connection maps, found by the name of the parent of the device
 * selected in RheaController's tree. InitializeUI loads name mappings and builds the panel through
 * createTabs; after that, the count field's listener rebuilds the shared register fields and the
 * function-code listener preloads them by reading the device. setDeviceInfo has to run before
 * InitializeUI, because the name mappings, the slave ID and each request read deviceInfo. A label
 * with an edit icon lets the user rename the panel, and the text is saved through GpioModel.
 */
package modbus.configuration;

import de.re.easymodbus.exceptions.ModbusException;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceinfoController;
import gpio.devicesdb.DeviceDB;
import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import modbus.devices.ModbusRTUSB;

import rhea.RheaController;

public class ModbusConfigurationViewController {

    /**
     * Supplies the slave ID, the pid that gates each request and the port name that picks serial
     * or client transport; set through setDeviceInfo.
     */
    public DeviceInfo deviceInfo;
    File file = new File("");
    /**
     * An empty path resolves against the working directory, so this holds the absolute path of the
     * directory the program was started from.
     */
    String absolutePath = file.getAbsolutePath();

    public ListView<GpioName> listViewClients;

    /**
     * Holds the register fields: first the grid built by createTabs, then, after each count
     * change, a scroll pane that replaces it.
     */
    @FXML
        private StackPane gpoStackPane;

    @FXML
    public static ListView gpolistView;

    /**
     * Null until loadNameMappings runs; the edit-click handler and addDeviceNameSerialMapping both
     * read it, so both depend on InitializeUI having been called first.
     */
    private GpioModel deviceNameMapper;
    private int childcount = 0;
    
    @FXML
    private ImageView addDeviceChild;

    @FXML
    private ImageView removeDeviceChild;

    String labelText;

    /**
     * Product id passed to InitializeUI, kept for the panel.
     */
    String pids;

    @FXML
    private TextField txtModbusName;

    @FXML
    private ImageView imgEditGpoName;
    /**
     * Effect set on the edit icon while the pointer is over it and removed when the pointer
     * leaves.
     */
    DropShadow dropShadow;
    /**
     * Serves as both the tooltip text and the edit mode: the click handler tests it against "Click
     * to edit GPO name" to decide whether the click opens the name field or saves it.
     */
    String editGpoName = "Click to edit GPO name";

    @FXML
    private Label gpoName;
    /**
     * Raised by the Escape handler so the focus listener skips saving once the hidden field loses
     * focus; the listener puts it back to 0 on every focus change.
     */
    int editCounter = 0;

    private OutputStream outstr;

    /**
     * Name of the parent tree item of the selected device. Each request uses it as the key into
     * DeviceinfoController's connection maps and passes it to the serial calls. It is recomputed
     * in createTabs and on every button press.
     */
    String parent;

    /**
     * Its exact item texts decide the request: the button handler compares them with equals and
     * the dropdown listener with contains, so renaming an item in createTabs must be matched in
     * both places.
     */
    @FXML
    private ComboBox functioncodeDropdown;

    @FXML
    private TextField startingAddresstxt;

    @FXML
    private ComboBox dectoHex;

    @FXML
    private TextField noofRegisterstxt;

    @FXML
    private ComboBox dataFormat;

    @FXML
    private Button readWritebtn;

    /**
     * Caption of the count field, switched between coils and registers by the dropdown listener.
     */
    @FXML
    private Label noofCoilsRegisters;

    /**
     * Empty after a successful request; otherwise it shows the transport's status text or a range
     * message in red.
     */
    @FXML
    private Label readWriteStatus;

    /**
     * Holds one field per coil or register, where field i stands for the starting address plus i.
     * It is static, so every instance of this controller shares the same array. The count listener
     * replaces it whenever the count changes, and each field's listeners hold their index rather
     * than the field. Reads fill it and writes read from it, so its length has to keep up with the
     * count.
     */
    static TextField registerTextField [];

    /**
     * Serial transport; it is created again in createTabs and on each button press, with the unit
     * identifier taken from the slave ID.
     */
    ModbusRTUSB modbusRTU;

    /**
     * On Action Read Write Button
     * @param event
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException
     */
    @FXML
    void OnActionReadWrite(ActionEvent event) throws SocketException, IOException, ModbusException {
       
        // Requires a selected tree item that has a parent; with no selection, or with the root
        // item selected, this throws before any request is sent.
        parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
        modbusRTU = new ModbusRTUSB();
        // The slave ID comes from the device info and defaults to "1" when it is null.
        // parseInt throws NumberFormatException for text that is not a number; the cast keeps the
        // low 8 bits, so 1 to 247 all fit.
        modbusRTU.unitIdentifier =   (byte) Integer.parseInt(deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID(): "1");

        // The item texts all differ, so at most one of these checks matches even though they are
        // not chained with else; a value not in the list does nothing.
        if(functioncodeDropdown.getValue().toString().equals("Read Coils (0x01)")){
            readCoils();
            
        }if(functioncodeDropdown.getValue().toString().equals("Read Discrete Inputs (0x02)")){
           readDiscreteInputs();
        }if(functioncodeDropdown.getValue().toString().equals("Read Holding Registers (0x03)")){
           readHoldingRegisters();
        }if(functioncodeDropdown.getValue().toString().equals("Read Input Registers (0x04)")){
           readInputRegisters();
        }if(functioncodeDropdown.getValue().toString().equals("Write Single Coil (0x05)")){
            writeSingleCoil();
        }if(functioncodeDropdown.getValue().toString().equals("Write Single Register (0x06)")){
            writeSingleRegister();
        }if(functioncodeDropdown.getValue().toString().equals("Write Multiple Coils (0x0f)")){
            writeMultipleCoils();
        }if(functioncodeDropdown.getValue().toString().equals("Write Multiple Registers (0x10)")){
            writeMultipleRegisters();
        }
    }

    /**
     * set up the key and focus handlers of the name field
     */
    @FXML
    private void initialize()
        {
            // Called by the FXML loader once the fields are injected; it starts the Escape counter
            // from zero.
            editCounter = 0;
            txtModbusName.setOnKeyPressed(new EventHandler<KeyEvent>()
            {

                @Override
                public void handle(KeyEvent ke)
                {

                    // Escape cancels the edit: the label keeps its old text, and the counter tells
                    // the focus listener not to save the typed text when the field loses focus.
                    if (ke.getCode().equals(KeyCode.ESCAPE))
                    {
                        txtModbusName.setVisible(false);
                        gpoName.setVisible(true);
                        imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                        editGpoName = "Click to edit GPO name";
                        editCounter++;
                    }
                }

            });
            txtModbusName.focusedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
                {

                    // Only focus loss matters here. Example: the user types "Pump" and clicks
                    // elsewhere with the counter at 0, so the label becomes "Pump" and the mapping
                    // is saved; after Escape the counter is 1 and nothing is saved.
                    if (newPropertyValue != true)
                    {
                        if (editCounter == 0)
                        {
                            gpoName.setText(txtModbusName.getText());
                            txtModbusName.setVisible(false);
                            gpoName.setVisible(true);
                            addDeviceNameSerialMapping(new GpioName());
                            imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                            editGpoName = "Click to edit GPO name";
                        }
                    }
                    // Reset on both focus gain and focus loss, so one Escape suppresses only the
                    // save that comes right after it.
                    editCounter = 0;
                }
            });
        }

    @FXML
        void onImgEditGpoNameMouseEntered(MouseEvent event) 
        {
            // A new Tooltip is installed on each hover so its text follows the current edit mode.
            imgEditGpoName.setEffect(dropShadow);
            Tooltip.install(imgEditGpoName, new Tooltip(editGpoName));
         }

    @FXML
        void onImgEditGpoNameMouseExited(MouseEvent event)
        {
            imgEditGpoName.setEffect(null);
        }

    @FXML
        void onImgEditGpoNameClick(MouseEvent event)
        {
            // The first click opens the field and the second click saves, matching the text
            // assigned below.
            if (editGpoName.equals("Click to edit GPO name"))
            {
                txtModbusName.setVisible(true);
                gpoName.setVisible(false);
                // Serial 100 matches the default that addDeviceNameSerialMapping uses when the
                // GpioName it gets has no serial.
                List<String> gpoList = deviceNameMapper.getGpoNameBySerial(100);
                // When the lookup returns a list, its element at index 3 prefills the field, so
                // the list must hold at least four items; with no list, the current label text is
                // used.
                txtModbusName.setText(gpoList != null ? gpoList.get(3) : gpoName.getText());
                imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
                editGpoName = "Press Enter to save this field";
                // Focus goes to the field so that leaving it later triggers the save in the focus
                // listener.
                txtModbusName.requestFocus();
            }
            else
            {
                // The second click commits the same way Enter does: it copies the text to the
                // label, switches back and saves.
                gpoName.setText(txtModbusName.getText());
                txtModbusName.setVisible(false);
                gpoName.setVisible(true);
                addDeviceNameSerialMapping(new GpioName());
                imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                editGpoName = "Click to edit GPO name";

            }
        }

    @FXML
    void onGpoNameKeyPressed(javafx.scene.input.KeyEvent e)
        {
            // Escape on the label closes the field without saving; unlike the field's own handler,
            // it leaves the counter alone.
            if (e.getCode().toString() == "ESCAPE")
            {
                txtModbusName.setVisible(false);
                gpoName.setVisible(true);
                imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
                editGpoName = "Click to edit GPO name";
            }
        }

    /**
     * Fired when Enter is pressed in the name field; it copies the text to the label and saves the
     * mapping.
     */
    @FXML
        void OntxtGpoNameAction(ActionEvent event)
        {
            gpoName.setText(txtModbusName.getText());
            txtModbusName.setVisible(false);
            gpoName.setVisible(true);
            addDeviceNameSerialMapping(new GpioName());
            imgEditGpoName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
            editGpoName = "Click to edit GPO name";
        }

    /**
     * Loads the name mapper for deviceInfo, so setDeviceInfo must be called first, and every
     * save path uses deviceNameMapper.
     */
    public void loadNameMappings()
    {
        GpioModel gpiomodel = new GpioModel();
        deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
    }
    
    /**
     * set Device info
     * @param deviceInfo 
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    
    /**
     * InitializeUI
     * @param pid
     * @throws IOException 
     */
    public void InitializeUI(String pid) throws IOException {
        // Number of entries DeviceDB holds for this pid, handed to createTabs.
        int count=DeviceDB.getInstance().getCount(pid);
        pids = pid;
        // Mappings are loaded before the panel is built, so a rename made afterwards has a mapper
        // to save into.
        loadNameMappings();
        createTabs(count);
         // Clears any message left from a panel shown earlier.
         readWriteStatus.setText("");
        DeviceDB.getInstance().threadstop();
    }
    
    /**
     * create tabs
     * @param sizes
     * @throws SocketException
     * @throws IOException 
     */
    public void createTabs(int sizes) throws SocketException, IOException
    {       
        // If the injected pane is missing, a new one is created so the child calls below do not
        // throw. Otherwise, children from an earlier call are removed so repeated InitializeUI
        // calls don't pile up grids.
        if(gpoStackPane == null) {
            gpoStackPane = new StackPane();
        } else {
            gpoStackPane.getChildren().clear();
        }

        // Computed here as well as in the button handler because the dropdown listener reads the
        // device before the button is ever pressed.
        parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
        
        modbusRTU = new ModbusRTUSB();
        modbusRTU.unitIdentifier =   (byte) Integer.parseInt(deviceInfo.getSlaveID() != null ? deviceInfo.getSlaveID(): "1");

       GridPane bottomgrid2 = new GridPane();
       bottomgrid2.setVgap(10);
       bottomgrid2.setPrefSize(335, 20);
       bottomgrid2.setPadding(new Insets(10));
       
       // The starting address defaults to 0.
       startingAddresstxt.setText("0");
        startingAddresstxt.lengthProperty().addListener(new ChangeListener<Number>() {
                
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                       // Runs only when the text grows. Every character that is not a digit is
                       // removed, wherever it was typed or pasted. Example: "1a2" becomes "12".
                       if (newValue.intValue() > oldValue.intValue()) {
                           if(!startingAddresstxt.getText().matches("[0-9]*")) {
                              startingAddresstxt.setText(startingAddresstxt.getText().replaceAll("[^0-9]", ""));
                            }
                       }
                
                }
        }); 
        startingAddresstxt.focusedProperty().addListener(new ChangeListener<Boolean>(){
    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
       
        // On focus loss an empty address is undone. Example: clearing "10" and tabbing away brings
        // back "10", so the requests never parse an empty string.
        if(newPropertyValue!=true)
        {
                    if(startingAddresstxt.getText().isEmpty()){
                     startingAddresstxt.undo();
                }
        }
    }

});
        // Set before the text listener below is added, so this default does not trigger a rebuild;
        // the single field is built further down instead.
        noofRegisterstxt.setText("1");
            // rebuild the register fields whenever the count changes
            noofRegisterstxt.textProperty().addListener((observable, oldValue, newValue) -> {
              
            // An empty field counts as 0, so clearing the count keeps the old fields; only values
            // from 1 to 9999 cause a rebuild.
            int value = noofRegisterstxt.getText().isEmpty() ? 0 : Integer.parseInt(noofRegisterstxt.getText());
            if (value > 0 && value < 10000)
            {
                FlowPane flowPane = new FlowPane();

                // Replaces the shared array; the old fields leave the view together with the old
                // pane.
                registerTextField = new TextField[Integer.parseInt(noofRegisterstxt.getText())];

               for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++)
               {
                       // Rebuilt fields start at "0", while the first field built further down
                       // starts empty.
                       registerTextField[i] = new TextField("0");                       
                       registerTextField[i].setMinWidth(50);
                       registerTextField[i].setMaxWidth(50);
                       flowPane.getChildren().add(registerTextField[i]);
                       // Copied to a final local so the listeners below can capture it.
                       int index = i;
                       
                       registerTextField[i].lengthProperty().addListener(new ChangeListener<Number>() {
                
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                       if (newValue.intValue() > oldValue.intValue()) {
                           // Every character that is not a digit is removed
                           if(!registerTextField[index].getText().matches("[0-9]*")) {
                              registerTextField[index].setText(registerTextField[index].getText().replaceAll("[^0-9]", ""));
                            }
                       }
                
                }
        });
        
                       registerTextField[i].focusedProperty().addListener(new ChangeListener<Boolean>(){
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
            // Gaining focus clears the status line. Losing it with a value above 65535, the
            // largest 16-bit register value, shows a red message and undoes the entry. Example:
            // "70000" reverts to the previous text.
            if(newPropertyValue)
            {
                readWriteStatus.setText("");
            }
            else if((registerTextField[index].getText().isEmpty() ? 0 : Integer.parseInt(registerTextField[index].getText()))>65535)
                    {
                        readWriteStatus.setText("Value is greater than 65535.");
                         readWriteStatus.setTextFill(Color.web("#f30058"));
                       registerTextField[index].undo();
                    }
        }

   });
                }
                
                // The scroll pane lets counts too long for one row scroll, and it replaces
                // whatever the stack pane held, including the first grid.
                ScrollPane  scrollPane = new ScrollPane();
                scrollPane.setContent(flowPane);                                                             
                gpoStackPane.getChildren().clear();
                
                gpoStackPane.getChildren().add(scrollPane);
                
                // While a multiple-write function is selected, the new fields are filled with the
                // values currently on the device: coils through readCoils, registers through
                // readHoldingRegisters. IOException and ModbusException are only logged; failures
                // reported in the transport status appear on the status line.
                if(functioncodeDropdown.getValue().toString().contains("Write Multiple Coils")){
                    try {
                        readCoils();
                    } catch (IOException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ModbusException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                if(functioncodeDropdown.getValue().toString().contains("Write Multiple Registers")){
                    try {
                        readHoldingRegisters();
                    } catch (IOException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ModbusException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        // The same digit-only filter as the starting address, applied to the count field, which
        // also keeps at most four digits: the fields are built for counts up to 9999.
        noofRegisterstxt.lengthProperty().addListener(new ChangeListener<Number>() {
                
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                       if (newValue.intValue() > oldValue.intValue()) {
                           if(!noofRegisterstxt.getText().matches("[0-9]{0,4}")) {
                              String digits = noofRegisterstxt.getText().replaceAll("[^0-9]", "");
                              noofRegisterstxt.setText(digits.substring(0, Math.min(digits.length(), 4)));
                            }
                       }
                
                }
        });

        noofRegisterstxt.focusedProperty().addListener(new ChangeListener<Boolean>(){
    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
    {
        // On focus loss an empty or zero count is undone. parseInt is safe here because the digit
        // filter keeps at most four digits.
        if (newPropertyValue != true)
        {
            if (noofRegisterstxt.getText().isEmpty())
            {
                noofRegisterstxt.undo();
            }
            else if (Integer.parseInt(noofRegisterstxt.getText()) == 0)
            {
                noofRegisterstxt.undo();
            }
        }
    }
});
        // The count is "1" at this point, so exactly one field is built and placed in column 3,
        // row 1 of the grid.
        registerTextField = new TextField[Integer.parseInt(noofRegisterstxt.getText())];
       for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++)
       {
               // Starts empty; the coil writes and the multiple-register write treat an empty
               // field as 0.
               registerTextField[i] = new TextField();                       
               registerTextField[i].setMinWidth(50);
               registerTextField[i].setMaxWidth(50);
               bottomgrid2.add(registerTextField[i], 3, 1);
               int index = i;
               registerTextField[i].lengthProperty().addListener(new ChangeListener<Number>() {
                
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                       if (newValue.intValue() > oldValue.intValue()) {
                           // Every character that is not a digit is removed
                           if(!registerTextField[index].getText().matches("[0-9]*")) {
                              registerTextField[index].setText(registerTextField[index].getText().replaceAll("[^0-9]", ""));
                            }
                       }
                
                }
        });               
        
               registerTextField[i].focusedProperty().addListener(new ChangeListener<Boolean>(){
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
            // Applies the same range check as the rebuilt fields: focus in clears the status, and
            // focus out with a value over 65535 shows the message and undoes the entry.
            if(newPropertyValue)
            {
                readWriteStatus.setText("");
            }
            else
            {
                 if((registerTextField[index].getText().isEmpty() ? 0 : Integer.parseInt(registerTextField[index].getText()))>65535)
                    {
                        readWriteStatus.setText("Value is greater than 65535.");
                            readWriteStatus.setTextFill(Color.web("#f30058"));
                       registerTextField[index].undo();
                    }
            }
        }

   });
       }

        // These texts are matched by the button handler and by the listener below.
        functioncodeDropdown.setItems(FXCollections.observableArrayList("Read Coils (0x01)", "Read Discrete Inputs (0x02)","Read Holding Registers (0x03)","Read Input Registers (0x04)","Write Single Coil (0x05)","Write Single Register (0x06)","Write Multiple Coils (0x0f)","Write Multiple Registers (0x10)"));
        // The default is set before the listener is added, so showing the panel sends no request.
        functioncodeDropdown.setValue(functioncodeDropdown.getItems().get(0));
        functioncodeDropdown.valueProperty().addListener(new ChangeListener<String>() {
          @Override public void changed(ObservableValue observable, String oldValue, String newValue) {
              // Each item contains either "Coil" or "Discrete", or else "Register", never both, so
              // exactly one caption applies. The count field is enabled again here after a
              // single-write choice has disabled it.
              if(newValue.contains("Coil") || newValue.contains("Discrete")){
                  
                  noofCoilsRegisters.setText("Number of Coils");
                  noofRegisterstxt.setDisable(false);
              }
              if(newValue.contains("Register")){
                  
                  noofCoilsRegisters.setText("Number of Registers");
                  noofRegisterstxt.setDisable(false);
              }
              
              // A single write needs one value, so the count is forced to "1" and locked. If the
              // count was different, setting it fires the count listener, which rebuilds one
              // field; then the current coil at the starting address is read into it. Example:
              // switching here from count 5 leaves one field showing 0 or 1.
              if(newValue.contains("Write Single Coil")){
                  noofRegisterstxt.setText("1");
                  noofRegisterstxt.setDisable(true);
                    try {
                        readCoils();
                    } catch (IOException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ModbusException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
              }
              
              // Works like the single-coil case, but reads the present holding register value into
              // the lone field.
              if(newValue.contains("Write Single Register")){
                  noofRegisterstxt.setText("1");
                  noofRegisterstxt.setDisable(true);
                    try {
                        readHoldingRegisters();
                    } catch (IOException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ModbusException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
              }
              // Multiple writes keep the user's count and preload the fields with the current
              // coils; the next case does the same with holding registers.
              if(newValue.contains("Write Multiple Coils")){
                    try {
                        readCoils();
                    } catch (IOException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ModbusException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
              }
              if(newValue.contains("Write Multiple Registers")){
                     try {
                        readHoldingRegisters();
                    } catch (IOException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (ModbusException ex) {
                        Logger.getLogger(ModbusConfigurationViewController.class.getName()).log(Level.SEVERE, null, ex);
                    }
              }
          }
      });
        
        // Number-base choices; Dec is selected by default.
        dectoHex.setItems(FXCollections.observableArrayList("Dec", "Hex"));
        dectoHex.setValue(dectoHex.getItems().get(0));
        // Display-format choices; index 1, Dec, is selected by default.
        dataFormat.setItems(FXCollections.observableArrayList("Bin","Dec", "Hex"));
        dataFormat.setValue(dataFormat.getItems().get(1));
        
        
      // The grid stays visible until the first count change swaps in the scroll pane.
      gpoStackPane.getChildren().add(bottomgrid2);
      
       // The name field stays hidden until the edit icon is clicked.
       txtModbusName.setVisible(false);
    }

    public void addDeviceNameSerialMapping(GpioName gpoNames)
    {
        GpioModel gpiomodel = new GpioModel();
        // Uses the serial of the given GpioName, or 100 when it has none, turned into text and
        // parsed back to an int. Every caller in this class passes a new GpioName.
        String intvalue = ((gpoNames.getDeviceSerial() != null ? gpoNames.getDeviceSerial() : 100) + "");

        // The label's current text is passed as the display name, and then the whole mapper is
        // saved for this device.
        deviceNameMapper.addGpoNameSerialMapping(gpoNames.getName(), Integer.parseInt(intvalue), gpoNames.getGpioName(), gpoName.getText(), gpoNames.isHigh());
        gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
    }
    
    /**
     * read coils
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void readCoils() throws SocketException, IOException, ModbusException {
        // Decides whether the device is reachable: the first map that has an entry for parent
        // gives the answer through isConnected, checked in this order: serial ports, Modbus
        // clients, other connections. When no map has an entry, or the answer is false, the method
        // does nothing and leaves the status line unchanged.
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        // Only the listed pids are handled. A port name containing "COM" selects the serial
        // transport; any other port goes through the Modbus client for parent. Other pids skip the
        // request without a message.
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            // Asks for count coils from the starting address; both values come from text the field
            // filters have already limited to digits.
            boolean[] readcol = modbusRTU.ReadCoils(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()),parent);

            // A non-null status means the request failed: its text is shown in red, and the fields
            // keep their old values.
            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
              readWriteStatus.setText("");
            // true shows as "1" and false as "0". The loop relies on the shared array being at
            // least as long as the count, which the count listener maintains by rebuilding the
            // array on each change.
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i]?"1":"0");
            }
            }

        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            // Client path: the same read without the parent argument, with the client's own status
            // checked afterwards.
            boolean[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadCoils(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()));

             if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
                readWriteStatus.setText("");
                for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i]?"1":"0");
            }
            }
        }
      }
    }

    /**
     * read discrete inputs 
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void readDiscreteInputs() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
            
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {            
            try {
                // Waits 150 ms before the serial request; an interrupt only prints the stack
                // trace, and the read still goes ahead.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Follows the same layout as readCoils: count bits from the starting address, shown as
            // 1 or 0.
            boolean[] readcol = modbusRTU.ReadDiscreteInputs(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()),parent);
            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {         
                
            readWriteStatus.setText("");
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i]?"1":"0");
            }
            }

        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            boolean[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadDiscreteInputs(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()));

             // The client's status is read back after the call; a non-null value means failure,
             // and the fields stay unchanged.
             if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i]?"1":"0");
            }
            }
        }
      }
    }

    /**
     * read holding registers 
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void readHoldingRegisters() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Register values come back as ints and are shown in decimal, one per field.
            int[] readcol = modbusRTU.ReadHoldingRegisters(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()),parent);
            
            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {           
                
                readWriteStatus.setText("");
                for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                    registerTextField[i].setText(readcol[i] + "");
                }
            }

           
        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            // Client path for the same read; the status check below follows the same rule as on
            // the serial path.
            int[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadHoldingRegisters(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()));

            if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i] + "");
            }
            }
        }
      }
    }

    /**
     * read input registers 
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void readInputRegisters() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Input registers are read the same way as holding registers, with the same pause and
            // the same decimal display.
            int[] readcol = modbusRTU.ReadInputRegisters(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()),parent);
          
            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i] + "");
            }
            }

        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            // Client path; the fields change only when the status is null.
            int[] readcol = DeviceinfoController.modbusClientconnectionsList.get(parent).ReadInputRegisters(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(noofRegisterstxt.getText()));

             if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                registerTextField[i].setText(readcol[i] + "");
            }
              }
        }
      }
    }
    
    /**
     * write single coil
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void writeSingleCoil() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            try {
                // Writes use a shorter 10 ms pause before the serial request.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The dropdown locks the count to 1 for this function, so the loop sends one write to
            // the starting address.
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
            // Empty text, or text made only of zeros such as "000", means off; any other digit
            // string, such as "2", means on.
            String value = registerTextField[i].getText().isEmpty() || registerTextField[i].getText().matches("0+") ? "0" : "1";
             if(Integer.parseInt(value) == 0) {
              modbusRTU.WriteSingleCoil(Integer.parseInt(startingAddresstxt.getText()), false,parent);
            } else {
                modbusRTU.WriteSingleCoil(Integer.parseInt(startingAddresstxt.getText()), true,parent);
            }

            // On the serial path the status is checked after each write, so the line shows the
            // outcome of the last one.
            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
                readWriteStatus.setText("");
            }
            }
        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            
                // Client path: the same write, but the status is checked once after the loop.
                for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                String value = registerTextField[i].getText().isEmpty() || registerTextField[i].getText().matches("0+") ? "0" : "1";
                if(Integer.parseInt(value) == 0) {
                    DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleCoil(Integer.parseInt(startingAddresstxt.getText()), false);
                } else {
                    DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleCoil(Integer.parseInt(startingAddresstxt.getText()), true);
                }
            }
         if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            }
        }
      }
    }

    /**
     * write single register 
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void writeSingleRegister() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                // The field text is parsed as the register value; the focus check undoes values
                // over 65535 when the field is left. The count is locked to 1, so one write goes
                // to the starting address.
                modbusRTU.WriteSingleRegister(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(registerTextField[i].getText()),parent);
            }
            
             if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
                readWriteStatus.setText("");
            }
        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            
                for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                    // Client path for the same single write; its status is checked after the loop.
                    DeviceinfoController.modbusClientconnectionsList.get(parent).WriteSingleRegister(Integer.parseInt(startingAddresstxt.getText()), Integer.parseInt(registerTextField[i].getText()));
            }
             if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            }
        }
      }
    }
    
    /**
     * write multiple coils
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void writeMultipleCoils() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Any nonzero number becomes true; an empty field is false, as in the single-coil path.
            boolean[] values = new boolean[Integer.parseInt(noofRegisterstxt.getText())];

            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                // Example: fields "1", "0" and "" become true, false, false for the starting
                // address and the next two coils.
                if(registerTextField[i].getText().isEmpty() || Integer.parseInt(registerTextField[i].getText()) == 0) {
                    values[i] = false;
                } else {
                     values[i] = true;
                }
            }
            // One request writes the whole array, beginning at the starting address.
            modbusRTU.WriteMultipleCoils(Integer.parseInt(startingAddresstxt.getText()), values,parent);
            
            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
                readWriteStatus.setText("");
            }
        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
             // Client path: builds the same array and sends it in one request through the client
             // for parent.
             boolean[] values = new boolean[Integer.parseInt(noofRegisterstxt.getText())];           
                for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                if(registerTextField[i].getText().isEmpty() || Integer.parseInt(registerTextField[i].getText()) == 0) {
                    values[i] = false;
                } else {
                     values[i] = true;
                }
            }
                DeviceinfoController.modbusClientconnectionsList.get(parent).WriteMultipleCoils(Integer.parseInt(startingAddresstxt.getText()), values);
            
          if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            }
        }
      }
    }

    /**
     * write multiple registers 
     * @throws SocketException
     * @throws IOException
     * @throws ModbusException 
     */
    public void writeMultipleRegisters() throws SocketException, IOException, ModbusException {
        if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ? DeviceinfoController.serialPortConnectionsList.get(parent).isConnected() : 
                    DeviceinfoController.modbusClientconnectionsList.get(parent) != null ? DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected() :  
                      DeviceinfoController.connectionsList.get(parent) != null? DeviceinfoController.connectionsList.get(parent).isConnected() : false) {
        if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM")) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Example: with starting address 10 and fields "5", "" and "300", the values 5, 0 and
            // 300 are written to registers 10, 11 and 12.
            int[] values = new int[Integer.parseInt(noofRegisterstxt.getText())];

            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                values[i] = (registerTextField[i].getText().isEmpty()) ? 0 : Integer.parseInt(registerTextField[i].getText());
            }
            // All values go in a single request; the status check below decides what the user
            // sees.
            modbusRTU.WriteMultipleRegisters(Integer.parseInt(startingAddresstxt.getText()), values,parent);

            if(modbusRTU.status!=null)
            {
                readWriteStatus.setText(modbusRTU.status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
              readWriteStatus.setText("");
            }
        } else if (parent != null && (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504") || deviceInfo.getPid().equals("2606") || deviceInfo.getPid().equals("2605") || deviceInfo.getPid().equals("2604")) && deviceInfo.getPort().contains("COM") == false) {
            // Client path: builds the same values and writes them through the client for parent.
            int[] values = new int[Integer.parseInt(noofRegisterstxt.getText())];  
            for (int i = 0; i < Integer.parseInt(noofRegisterstxt.getText()); i++) {
                values[i] = (registerTextField[i].getText().isEmpty()) ? 0 : Integer.parseInt(registerTextField[i].getText());
            }
                
            DeviceinfoController.modbusClientconnectionsList.get(parent).WriteMultipleRegisters(Integer.parseInt(startingAddresstxt.getText()), values);

            // As on the serial path, a non-null client status is shown in red, and a null status
            // clears the line.
            if(DeviceinfoController.modbusClientconnectionsList.get(parent).status!=null)
            {
                readWriteStatus.setText(DeviceinfoController.modbusClientconnectionsList.get(parent).status);
                readWriteStatus.setTextFill(Color.web("#f30058"));
            }
            else
            {
            readWriteStatus.setText("");
            }
        }
      }
    }
}
