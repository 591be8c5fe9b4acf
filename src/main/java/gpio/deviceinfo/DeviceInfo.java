/*
 * Holds one device's identity and connection settings, such as USB location, VID and PID, serial,
 * handle, port, credentials and timeout, and also acts as the device-information feature. The
 * device name is kept both as a plain String and in a JavaFX property, so bound UI controls follow
 * renames. GetFeatureViewPane loads the FXML view and gives the wrapped deviceInfo to the view's
 * controller and to the AddDevice singleton before the controller refreshes. A shared instance is
 * created on the first getInstance call through a private constructor.
 */
package gpio.deviceinfo;

import gpio.devices.AddDevice;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class DeviceInfo implements DeviceFeatureInterface{
	private final String FeatureName = "Device Information";
	/**
	 * Holds the shared instance; it stays null until the first getInstance call.
	 */
	public static DeviceInfo deviceinfo;
	public static final int HOST_INTERFACE_USB = 1;
    public static final int USB_PHY_FT2232H = 1;
	
	private int LocationID;
	private String Vid;
	private String Pid;
	private String SerialNumber;
	private String DeviceName;
	private long FTHandle;
	private String HostInterface;
	private int UsbPhyType;
	private String Manufacturer;
	private String FPGA;
	private String ConfigMem;
	/**
	 * The friendly name exists only as a property; setFrendlyName writes into it and nothing keeps
	 * it in step with later device-name changes.
	 */
	private StringProperty FrendlyName = new SimpleStringProperty();
	private String Port;
	/**
	 * Mirrors DeviceName for bindings; setDeviceName and the two name-taking constructors write
	 * both copies.
	 */
	private StringProperty DeviceNameP = new SimpleStringProperty();
	private int TimeOut;
	private String UserID;
	private String UserID8051;
	private int UniqueID;
	/**
	 * The device the view pane is built for; only the DeviceInfo(DeviceInfo) constructor sets it,
	 * so for any other instance GetFeatureViewPane passes null onward.
	 */
	private DeviceInfo deviceInfo;
	private String UserName;
	private String Password;
	private String SlaveID;
	private String BaudRate;

	
	/**
	 * Leaves every other field at its default, so TimeOut is 0 and both name properties are empty.
	 */
	public DeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public StringProperty getDeviceNameP() {
		return DeviceNameP;
	}

	public String getConfigMem() {
		return ConfigMem;
	}

	public void setConfigMem(String configMem) {
		ConfigMem = configMem;
	}

	public String getFPGA() {
		return FPGA;
	}

	public void setFPGA(String fPGA) {
		FPGA = fPGA;
	}

	public String getManufacturer() {
		return Manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		Manufacturer = manufacturer;
	}

	public void setLocationID(int LocationID)
	{
		this.LocationID = LocationID;
	}
	
	public void setVid(String Vid)
	{
		this.Vid = Vid;
	}
	
	public void setPid(String Pid){
		this.Pid = Pid;
	}
	
	public void setSerialNumber(String SerialNumber)
	{
		this.SerialNumber = SerialNumber;
	}
	
	
	public int getLocationID()
	{
		return this.LocationID;
	}

	
	public String getVid()
	{
		
		return this.Vid;
	}
	
	public String getPid(){
		return this.Pid;
	}
	
	public String getSerialNumber()
	{
		return this.SerialNumber;
	}

	public String getDeviceName() {
		return DeviceName;
	}
	
	/*
	 * FTDI Handle for devices used for host Interface USB
	 */
	public long getFTHandle() {
		return FTHandle;
	}

	public void setFTHandle(long fTHandle) {
		FTHandle = fTHandle;
	}

	/**
	 * Writes both the String and the property, so listeners on getDeviceNameP see the change.
	 */
	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
		this.DeviceNameP.setValue(deviceName);
	}
	
	public String getHostInterface() {
	    return HostInterface;
	}
	
	public void setHostInterface(String HostInterface){
	    this.HostInterface = HostInterface;
	}
	
	public int getUsbPhyType(){
	    return UsbPhyType;
	}
	
	public void setUsbPhyType(int UsbPhyType){
	    this.UsbPhyType = UsbPhyType;
	}

	public int getTimeOut() {
		return TimeOut;
	}

	public void setTimeOut(int timeOut) {
		TimeOut = timeOut;
	}

	public StringProperty getFrendlyName() {
		return FrendlyName;
	}
	
	public void setFrendlyName(String FrendlyName)
	{
		this.FrendlyName.setValue(FrendlyName);
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getUserID8051() {
		return UserID8051;
	}

	public void setUserID8051(String userID8051) {
		UserID8051 = userID8051;
	}
	
	public int getUniqueID() {
		return UniqueID;
	}

	public void setUniqueID(int UniqueID) {
		this.UniqueID = UniqueID;
	}
	
	public String getPort() {
		return Port;
	}

	public void setPort(String Port) {
		this.Port = Port;
	}
	
	public String getSlaveID() {
		return SlaveID;
	}

	public void setSlaveID(String SlaveID) {
		this.SlaveID = SlaveID;
	}
	
	public String getBaudRate() {
		return BaudRate;
	}

	public void setBaudRate(String BaudRate) {
		this.BaudRate = BaudRate;
	}
	
	public String getUserName() {
		return UserName;
	}
	
	public void setUserName(String UserName){
		this.UserName = UserName;
	}
	
	public String getPassword(){
		return Password;
	}
	
	public void setPassword(String Password){
		this.Password = Password;
	}
	/**
	 * Starts the friendly name and both device-name copies from the same value; the timeout
	 * defaults to 1000 rather than 0.
	 */
	public DeviceInfo(String deviceName)
	{
		this.DeviceName = deviceName;
		this.FrendlyName.setValue(deviceName); 
		this.DeviceNameP.setValue(deviceName);
		TimeOut = 1000;
	}
	
	/**
	 * Same defaults as the name-only constructor, plus the USB identity fields.
	 */
	public DeviceInfo(int locationID, String Vid, String Pid, String SerialNumber, String deviceName)
	{
		this.LocationID = locationID;
		this.Vid=Vid;
		this.Pid = Pid;
		this.SerialNumber = SerialNumber;
		this.DeviceName = deviceName;
		this.FrendlyName.setValue(deviceName);
		this.DeviceNameP.setValue(deviceName);
		TimeOut = 1000;
	}
	
	  @Override
	   public Parent GetFeatureViewPane() throws Exception
	   {
	       FXMLLoader loader = new FXMLLoader();     
	       // The FXML file is found relative to this class's package on the classpath.
	       loader.setLocation( this.getClass().getResource("Deviceinfo.fxml"));
	       AnchorPane nesoInfoView = (AnchorPane) loader.load();
	       // The controller exists only after load, so the order of these two calls matters; the
	       // cast above throws if the FXML root is not an AnchorPane.
	       DeviceinfoController Controller = loader.<DeviceinfoController>getController();
	       // Both receivers are given the device before UpdateDeviceDetails, so the refresh reads
	       // the device this view is for.
	       Controller.setDeviceInfo(deviceInfo);
	       AddDevice.getInstance().setDeviceInfo(deviceInfo);
	       Controller.UpdateDeviceDetails();
	       return nesoInfoView;
	   }

	   @Override
	   public String GetFeatureName()
	   {
	       return FeatureName;   
	   }

	   @Override
	   public ImageView GetIv() 
	   {
	        // Builds a new ImageView on each call; the Image path has no scheme, so JavaFX
	        // resolves it on the classpath.
	        return new ImageView(new Image("gpio/aicons/device.png"));
	   }
	   
	   //Application constructor
	   private DeviceInfo(){}
	   //creates instance for myapp
	   public static DeviceInfo getInstance(){
			
			// Lazy creation: the first call builds the instance with the private constructor,
			// which leaves every field at its default, including a timeout of 0.
			if(deviceinfo != null)
				   return deviceinfo;
			   else
			   {
				   deviceinfo = new DeviceInfo();
				   return deviceinfo;
			   }
	   }
}
