/*
 * Holds one saved record of a device's name, serial, friendly name, port, user IDs, credentials,
 * slave ID and baud rate for XML storage through JAXB. JAXB names each XML element after the
 * annotated getter's property, so the Serial field is written as deviceSerial and Name as
 * deviceName. The empty constructor is what JAXB uses when reading records back. The full
 * constructor and setDeviceNameSerialMapping set the same ten fields.
 */
package gpio.deviceinfo;

import javax.xml.bind.annotation.XmlElement;

public class DeviceName
{
	private String Serial;
	private String Name;
	private String FrendlyName;
	private String Port;
	private String UserID;
	private String UserID8051;
	private int UniqueID;
	private String UserName;
	private String Password;
	private String SlaveID;
	private String BaudRate;
	
	/**
	 * Needed by JAXB to create records while unmarshalling; all fields start null and UniqueID
	 * starts at 0.
	 */
	public DeviceName()
	{
		
	}
	
	/**
	 * Sets ten fields; UserID8051 is not among them and stays null.
	 */
	public DeviceName(String DeviceName, String DeviceSerial, String FrendlyName, String Port, String UserID, int UniqueID, String UserName, String Password, String SlaveID, String BaudRate)
	{
		this.Serial = DeviceSerial;
		this.Name = DeviceName;
		this.FrendlyName = FrendlyName;
		this.Port = Port;
		this.UserID = UserID;
		this.UniqueID = UniqueID;
		this.UserName = UserName;
		this.Password = Password;
		this.SlaveID = SlaveID;
		this.BaudRate = BaudRate;
	}
	
	/**
	 * The element is named after the getter, deviceSerial, not after the field.
	 */
	@XmlElement
	public String getDeviceSerial()
	{
		return this.Serial;
	}
	
	public void setDeviceSerial(String DeviceSerial)
	{
		this.Serial = DeviceSerial;
	}
	
	@XmlElement
	public String getDeviceName()
	{
		return Name;
	}
	
	public void setDeviceName(String DeviceName)
	{ 
		this.Name = DeviceName;
	}
	
	@XmlElement
	public String getFrendlyName() {
		return FrendlyName;
	}

	public void setFrendlyName(String frendlyName) {
		this.FrendlyName = frendlyName;
	}

	@XmlElement
	public String getPort() {
		return Port;
	}

	public void setPort(String Port) {
		this.Port = Port;
	}
	
	@XmlElement
	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	@XmlElement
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
	
	@XmlElement
	public String getPassword() {
		return Password;
	}

	public void setPassword(String Password) {
		this.Password = Password;
	}
	
	@XmlElement
	public String getSlaveID() {
		return SlaveID;
	}

	public void setSlaveID(String SlaveID) {
		this.SlaveID = SlaveID;
	}
	
	@XmlElement
	public String getBaudRate() {
		return BaudRate;
	}

	public void setBaudRate(String BaudRate) {
		this.BaudRate = BaudRate;
	}
	
	@XmlElement
	public String getUserName() {
		return UserName;
	}

	public void setUserName(String UserName) {
		this.UserName = UserName;
	}

	/**
	 * Overwrites the same ten fields the full constructor sets, leaving UserID8051 as it was.
	 */
	public void setDeviceNameSerialMapping(String DeviceName, String DeviceSerial, String FrendlyName, String Port, String UserID, int UniqueID, String UserName, String Password, String SlaveID, String BaudRate) 
	{ 
		this.Name = DeviceName;
		this.Serial = DeviceSerial;
		this.FrendlyName = FrendlyName;
		this.Port = Port;
		this.UserID = UserID;
		this.UniqueID = UniqueID;
		this.UserName = UserName;
		this.Password = Password;
		this.SlaveID = SlaveID;
		this.BaudRate = BaudRate;
	}

	
}
