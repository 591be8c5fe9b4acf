/*
 * Drives the ADC configuration screen for one device: loads the stored name mapping, builds a list
 * of ADC channels from it, lets the user rename the module and each channel, and adds or removes
 * channel mappings. Each edit or removal is written back through GpioModel, followed by a reload
 * and rebuild so the list matches stored data. While a connection to the device's parent is open,
 * a polling thread reports readings back through isPolling. Rows are drawn by AdcListCell, which
 * reaches back into this controller for shared edit state and saving.
 */
package adc.configuration;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceinfoController;
import gpio.devicesdb.AddChildDevice;
import gpio.devicesdb.DeviceDB;
import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;
import gpio.devicesdb.RemoveAllIOIndexs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import rhea.RheaController;

public class AdcConfigurationViewController implements AdcPollingThread.Callback {

	public DeviceInfo deviceInfo;
	/**
	 * Channel count from getCount for the current pid; static, and copied into serial and Modbus
	 * polling threads.
	 */
	static int adccount;
	@FXML
	private StackPane adcStackPane; // Value injected by FXMLLoader

	@FXML	
	public static ListView<GpioName> adclistView;
	private GpioModel deviceNameMapper;
	/**
	 * The count last passed to createTabs, forwarded to AddChildDevice when a channel is added.
	 */
	private int childcount = 0;
	
	public static Thread configThread = null;
	/**
	 * A row's name from before its edit began, used to restore it on ESC and cleared after save or
	 * cancel.
	 */
	String labelText;
	String pids;
	AdcPollingThread infiniteLoop;
	private OutputStream outstr;
	private InputStream intstr;
	String parent;
	@FXML
	private TextField txtAdcName;
	@FXML
	private ImageView imgEditAdcName;
	DropShadow dropShadow;
	/**
	 * Doubles as the module-name edit state: the "Click to edit" text means display mode, and any
	 * other text means the field is open.
	 */
	String editAdcName = "Click to edit ADC name";
	String tooltipAdcName = "Click to edit ADC name";
	@FXML
	private Label adcName;
	/**
	 * Nonzero right after ESC cancels an edit, so the focus loss that follows skips saving. The
	 * focus listeners here and in the cells reset it.
	 */
	public int editCounter = 0;
	public int privouse=0;

	@FXML
	void addDeviceChildMouseClick(MouseEvent e) {

		// AddChildDevice is a shared singleton, so its fields are overwritten with this screen's
		// values before addChildDevice runs.
		AddChildDevice addChildDevice = AddChildDevice.getInstance();
	    addChildDevice.count=childcount;
		addChildDevice.setDeviceInfo(deviceInfo);
		addChildDevice.name="ADC";
		addChildDevice.pid=pids;
		addChildDevice.childInformation=adcName.getText();
		addChildDevice.loadNameMappings();
		addChildDevice.addChildDevice();
		
        // This reloads deviceNameMapper, and createTabs needs that fresh mapping.
        loadNameMappings();
        createTabs(childcount);
		
	}

	@FXML
	void removeDeviceChildMouseClick(MouseEvent ex){

		// A negative selected index means no row is selected. In that case all listed channels are
		// removed at once; otherwise only the selected one is removed, after confirmation.
		if(adclistView.getSelectionModel().getSelectedIndex()<0){
				
			List<GpioName> adcLists = adclistView.getItems();
			List<GpioName> removeLists = new ArrayList<GpioName> ();

		    if(adcLists.size()>0){            	
		    	for (int i= 0; i < adcLists.size();i++) {
		    		// Each channel is copied into a new GpioName whose IOIndex carries the serial
		    		// and whose name carries the ADC name; that list is what RemoveAllIOIndexs
		    		// receives.
		    		GpioName gpioName = new GpioName ();
		    		gpioName.setIOIndex(adcLists.get(i).getDeviceSerial());
		    		gpioName.setName(adcLists.get(i).getAdcName());
		    		removeLists.add(gpioName);
		    	}
		    }
	          
			RemoveAllIOIndexs removeIOIndex = RemoveAllIOIndexs.getInstance();
			
			removeIOIndex.setDeviceInfo(deviceInfo);	
			removeIOIndex.name="ADC";	
			removeIOIndex.removeAllIOIndexs(removeLists);

			loadNameMappings ();
			createTabs(childcount);
		}else{
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION,"Are you sure want to delete "+adclistView.getSelectionModel().getSelectedItem().getAdcName()+ " ?", ButtonType.YES, ButtonType.NO);
			alert.showAndWait();
			if(alert.getResult()==ButtonType.YES){
				// The mapping is reloaded from storage before the selected serial is removed and
				// saved, so the removal applies to the stored state.
				GpioModel gpiomodel = new GpioModel ();
				deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
				deviceNameMapper.removeAdcNameSerialMapping(adclistView.getSelectionModel().getSelectedItem().getDeviceSerial());

				gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);

				loadNameMappings ();
				createTabs(childcount);;
			}	
			
		}  			  
	}

	@FXML
	private void initialize() {
		editCounter = 0;
		// ESC hides the field without copying the typed text, so the label keeps the previous
		// module name.
		txtAdcName.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ESCAPE)) {
					txtAdcName.setVisible(false);
					adcName.setVisible(true);				
					imgEditAdcName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
					editAdcName = "Click to edit ADC name";
					// keeps the following focus loss from saving the cancelled edit
                    editCounter++;
				}
			}
		});

		txtAdcName.focusedProperty().addListener(
				new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
						if (!newPropertyValue) {
							// Saving happens only when focus is lost without an ESC first;
							// editCounter is reset afterwards either way, so exactly one focus
							// loss is suppressed.
							if (editCounter == 0) {
								adcName.setText(txtAdcName.getText());
								txtAdcName.setVisible(false);
								adcName.setVisible(true);	
								// An empty GpioName has a null serial, so
								// addDeviceNameSerialMapping stores the module name under serial
								// 100.
								addDeviceNameSerialMapping(new GpioName ());
								imgEditAdcName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
								editAdcName = "Click to edit ADC name";

							}
						}
						editCounter = 0;
					}
				});
	}

	@FXML
	void onImgEditAdcNameMouseEntered(MouseEvent event) {   
		imgEditAdcName.setEffect(dropShadow);
		// The tooltip is reinstalled on each hover so it shows the current editAdcName text.
		Tooltip.install(imgEditAdcName,	new Tooltip(editAdcName));
	}

	@FXML
	void onImgEditAdcNameMouseExited(MouseEvent event) {
		imgEditAdcName.setEffect(null);
	}

    @FXML
	void onImgEditAdcNameClick(MouseEvent event) {  	
		// In display mode, a click opens the field filled from the stored module name: element 3
		// of the serial-100 entry, or the label text if none exists. Any other state saves, as
		// Enter does.
		if (editAdcName.equals("Click to edit ADC name")) {
			txtAdcName.setVisible(true);
			adcName.setVisible(false);		
		    List<String> adcList = deviceNameMapper.getAdcNameBySerial(100);
		    txtAdcName.setText(adcList!=null?adcList.get(3):adcName.getText());

			imgEditAdcName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
			editAdcName = "Press Enter to save this field";
			txtAdcName.requestFocus();

		} else {
			adcName.setText(txtAdcName.getText());
			txtAdcName.setVisible(false);
			adcName.setVisible(true);
			addDeviceNameSerialMapping(new GpioName ());
			imgEditAdcName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
			editAdcName = "Click to edit ADC name";

		}
	}

	@FXML
	void onAdcNameKeyPressed(KeyEvent e) {
		if(e.getCode().toString()=="ESCAPE"){
			txtAdcName.setVisible(false);
			adcName.setVisible(true);	
			imgEditAdcName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
			editAdcName = "Click to edit ADC name";

		}
	}

	@FXML
	void OntxtAdcNameAction(ActionEvent event) {
		// Enter saves: the label takes the typed text, which addDeviceNameSerialMapping stores
		// under serial 100.
		adcName.setText(txtAdcName.getText());
		txtAdcName.setVisible(false);
		adcName.setVisible(true);
		addDeviceNameSerialMapping(new GpioName ());
		imgEditAdcName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
		editAdcName = "Click to edit ADC name";

	}
	
	/**
	 * Replaces deviceNameMapper with a freshly loaded mapping for deviceInfo.
	 */
	public void loadNameMappings () {
		GpioModel gpiomodel = new GpioModel ();
		deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
	}
			
	
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		
	}

	public void InitializeUI(String pid) {
		 // Order matters here: the count and the mapping must be set before createTabs reads
		 // deviceNameMapper and listViewEditing copies adccount to the polling thread.
		 int count = this.getCount(pid);
		 pids = pid;
		 adccount=count;
		 loadNameMappings ();
		 createTabs(count);
		
	}

	/**
	 * Each mapping entry's serial is looked up, and its list gives the ADC name, serial and GPIO
	 * name at indices 0 to 2. A new ListView is built, swapped into the stack pane, and polling is
	 * restarted.
	 */
	public void createTabs(int sizes){
		
	    	childcount=sizes;
		adclistView = new ListView();
		adclistView.setMaxWidth(Double.MAX_VALUE);
		GpioName channel =null;
		List<GpioName> adcLists =deviceNameMapper.getAdcMappingList();
		// Example: entries with serials 100, 1 and 2 give two rows, and the module-name label is
		// set from the serial-100 entry. Serials with no stored list are skipped.
		for(int i = 0; i <adcLists.size() ; i++){
			 channel = new GpioName ();   
			List<String> adcList = deviceNameMapper.getAdcNameBySerial(Integer.parseInt(adcLists.get(i).getDeviceSerial()));
			if(adcList!=null){
			// serial 100 holds the module's own ADC name, not a channel
			if(!adcList.get(1).equals("100")){
			channel.setAdcName(adcList.get(0));
			channel.setDeviceSerial(adcList.get(1));
			channel.setGpioName(adcList.get(2));		
			adclistView.getItems().add(channel);
			adclistView.setEditable(true);	
			
			}else{
				adcName.setText(adcList.get(3));
			}
		}			
	 }	
		
		listViewEditing();
		adcStackPane.getChildren().clear();
		adcStackPane.getChildren().add(adclistView);
		adcStackPane.setMaxWidth(Double.MAX_VALUE);
		txtAdcName.setVisible(false);
}	
	
	
	/**
	 * The parent node of the selected device names the connection. Each of three tables (serial
	 * port, network, Modbus client) that holds a connected entry for it stops DeviceDB's threads
	 * and starts a new AdcPollingThread with this controller as callback.
	 */
	public void listViewEditing(){
		adclistView.setCellFactory(new AdcCellFactory(this));
		parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();
		if(DeviceinfoController.serialPortConnectionsList.get(parent)!=null && DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()){
			try
			{
				DeviceDB.getInstance().threadstop();
				// Serial and Modbus polling get deviceInfo and the channel count; the network
				// branch below passes the connection's streams instead.
				infiniteLoop = new AdcPollingThread(true);
				infiniteLoop.setProgressCallback(this);
				infiniteLoop.deviceInfo= deviceInfo;
				infiniteLoop.parent=parent;
				infiniteLoop.adccount= adccount;
				configThread = new Thread(infiniteLoop);
				if (!configThread.isAlive())
					configThread.start ();
				DeviceDB.getInstance();
				DeviceDB.threadList.add(configThread);
			}
			catch(Exception e)
			{

			}
		}  
		
		if (DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {
			try
			{
				

				DeviceDB.getInstance().threadstop();
				// The network branch starts polling only when imgList has an entry for the
				// connection.
				if(DeviceinfoController.imgList.get(DeviceinfoController.connectionsList.get(parent))!=null)
				{
					outstr = DeviceinfoController.outstrList.get(parent);
					intstr = DeviceinfoController.intstrList.get(parent);
					infiniteLoop = new AdcPollingThread(true);
					infiniteLoop.setProgressCallback(this);
					infiniteLoop.outstr = outstr;
					infiniteLoop.intstr = intstr;
					infiniteLoop.parent=parent;
					configThread = new Thread(infiniteLoop);
					if (!configThread.isAlive())
						configThread.start ();

					DeviceDB.getInstance();
					DeviceDB.threadList.add(configThread);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	
		if(DeviceinfoController.modbusClientconnectionsList.get(parent)!=null && DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()){
			try
			{
				

				DeviceDB.getInstance().threadstop();
				infiniteLoop = new AdcPollingThread(true);
				infiniteLoop.setProgressCallback(this);
				infiniteLoop.deviceInfo= deviceInfo;
				infiniteLoop.parent=parent;
				infiniteLoop.adccount= adccount;
				configThread = new Thread(infiniteLoop);
				if (!configThread.isAlive())
					configThread.start ();
				DeviceDB.getInstance();
				DeviceDB.threadList.add(configThread);
			}
			catch(Exception e)
			{

			}
		}  
		
	}
	
	
	 /**
	  * Saves one entry, made of a channel's ADC name, serial and GPIO name plus the current
	  * module-name label text, then writes the whole mapping. A null serial becomes 100: new
	  * GpioName() gives "100". A serial that is not a decimal integer makes parseInt throw
	  * NumberFormatException.
	  */
	 public void addDeviceNameSerialMapping (GpioName  adcNames) {
		 	
			GpioModel gpiomodel = new GpioModel ();
			String intvalue = (adcNames.getDeviceSerial() != null ? adcNames.getDeviceSerial() : 100) + "";
			deviceNameMapper.addAdcNameSerialMapping(adcNames.getAdcName(), Integer.parseInt(intvalue), adcNames.getGpioName(),adcName.getText());		
			gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
		
		 }



	@Override
	public void isPolling(String responseData, int i) {
		
		 if(i <adclistView.getItems().size()){
		   if (DeviceinfoController.connectionsList.get(parent) != null && DeviceinfoController.connectionsList.get(parent).isConnected()) {
		    	    
		    	adclistView.getItems().get(i).setReadAdc(responseData);
		    }else{
		    	adclistView.getItems().get(i).setReadAdc(responseData);
		    }
		 }
		
	}

    /**
     * Maps a product id or module description to an ADC channel count; for example "0804" gives
     * 24, and any value not listed gives 0.
     */
    public int getCount(String pid){
    	return pid.equals("0800")? 6:
    		  pid.equals("0801")? 7:
    		  pid.equals("0802")? 7:
    		  pid.equals("0804")? 24:
    		  pid.equals("0C00")? 5:
    		  pid.equals("0C01")? 5:
    		  pid.equals("0C03")? 5:
    		  pid.equals("0C04")? 5:
    		  pid.equals("0C0E")? 6:
    		  pid.equals("0C05")? 4:
    		  pid.equals("0C06")? 4:
    		  pid.equals("0C07")? 4:
    		  pid.equals("0C0A")? 4:
    		  pid.equals("0C0B")? 4:
    		  pid.equals("0C0C")? 4:
   		       
    		  pid.equals("16 Channel Ethernet GPIO Module")? 10:
      		  pid.equals("32 Channel Ethernet GPIO Module")? 14:
      		  pid.equals("8 Channel Ethernet Relay Module") ? 10:
      		  pid.equals("16 Channel Ethernet Relay Module") ? 8:
      		  pid.equals("32 Channel Ethernet Relay Module") ? 8:
      		  pid.equals("4 Channel Ethernet Solid State Relay Module") ? 10:
      		  pid.equals("8 Channel Ethernet Solid State Relay Module") ? 10:
      		  pid.equals("16 Channel Wifi GPIO Module")? 14:
      		  pid.equals("32 Channel Wifi GPIO Module")? 14:
      		  pid.equals("8 Channel Wifi Relay Module") ? 10:
      		  pid.equals("16 Channel Wifi Relay Module") ? 8:
      		  pid.equals("32 Channel Wifi Relay Module") ? 8:
      		  pid.equals("2001") ? 8:
      		  pid.equals("2002") ? 8:
      		  pid.equals("2506") ? 8:
      		  pid.equals("2505") ? 8:
      		  pid.equals("2504") ? 6:
      		  pid.equals("2606") ? 8:
      		  pid.equals("2605") ? 14:
      		  pid.equals("2604") ? 33:
  		       0;
		
    	
    }

	
}
