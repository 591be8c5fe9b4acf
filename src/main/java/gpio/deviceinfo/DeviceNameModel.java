/*
 * Keeps the list of saved device records and looks them up by serial alone or by serial plus
 * unique ID. addDeviceNameSerialMapping updates the records that match the serial and ID and
 * appends a new one when none match. The lookups flatten each match into ten strings in a fixed
 * field order. Removal by unique ID drops matching records and deletes the per-device XML file in
 * the OS home path. The getter hands out the list itself, which the removal loop relies on.
 */
package gpio.deviceinfo;

import basedonostypehomepath.OSPath;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceNameModel
{
	/**
	 * When JAXB writes the model, the records are placed inside one enclosing element named after
	 * the list.
	 */
	@XmlElementWrapper
	private List<DeviceName> MappingList = new ArrayList<>();
	
	/**
	 * Updates every record with this serial and unique ID, or adds one when none match, as for a
	 * null serial, which the lookup answers with null.
	 */
	public void addDeviceNameSerialMapping(String DeviceName, String DeviceSerial, String FrendlyName, String Port, String UserID, int UniqueID, String UserName, String Password, String SlaveID, String BaudRate)
	{
		// The lookup returns null for a null serial and an empty list when nothing matches; both
		// cases reach the add branch below.
		List<DeviceName> mappingEntryList = getMappingEntryBySerial(DeviceSerial, UniqueID);
		
		if(mappingEntryList != null && mappingEntryList.size() > 0)
		{
			// Holds for any record returned here, since the lookup already filtered on this unique
			// ID.
			if(mappingEntryList.get(0).getUniqueID() == UniqueID)
			{
				for(DeviceName mappingEntry : mappingEntryList )
				{
					mappingEntry.setDeviceName(DeviceName);
					mappingEntry.setDeviceSerial(DeviceSerial);
					mappingEntry.setFrendlyName(FrendlyName);
					mappingEntry.setPort(Port);
					mappingEntry.setUserID(UserID);
					mappingEntry.setUniqueID(UniqueID);
					mappingEntry.setUserName(UserName);
					mappingEntry.setPassword(Password);
					mappingEntry.setSlaveID(SlaveID);
					mappingEntry.setBaudRate(BaudRate);
				}
			}
		}
		else
		{
			MappingList.add(new DeviceName(DeviceName,DeviceSerial,FrendlyName,Port,UserID, UniqueID, UserName, Password, SlaveID, BaudRate));
		}
	}
	
	public void updateDeviceNameSerialMapping(String DeviceName, String DeviceSerial)
	{
		
	}
	
	public void removeDeviceNameSerialMapping(String DeviceSerial)
	{
				
	}
	
	/**
	 * Matches on serial and unique ID together, skipping records whose serial is null; returns
	 * null rather than an empty list when Serial itself is null.
	 */
	private List<DeviceName> getMappingEntryBySerial(String Serial, int UniqueID)
	{
		List <DeviceName> deviceNameList= new ArrayList<DeviceName>();
		
		if(Serial != null)
		{
			for ( DeviceName deviceName : MappingList )
			{
				if(deviceName.getDeviceSerial() != null)
				{
					if (deviceName.getDeviceSerial().equals(Serial) && deviceName.getUniqueID() == UniqueID)
					{
						deviceNameList.add(deviceName);
					}
				}
			}
			
			return deviceNameList;
		}
		
		return null;
	}
	
	/**
	 * Each match adds ten strings in this order: name, serial, friendly name, port, user ID,
	 * unique ID, user name, password, slave ID and baud rate. With two matches, the second
	 * record's port is at index 13.
	 */
	public List<String> getDeviceNameBySerial(String Serial, int UniqueID)
	{
		List<DeviceName> mappingEntryList = getMappingEntryBySerial(Serial, UniqueID);
		List<String> deviceDetailList =  new ArrayList<String>();

		if(mappingEntryList != null)
		{
			for(DeviceName mappingEntry : mappingEntryList )
			{
				deviceDetailList.add(mappingEntry.getDeviceName());
				deviceDetailList.add(mappingEntry.getDeviceSerial());
				deviceDetailList.add(mappingEntry.getFrendlyName());
				deviceDetailList.add(mappingEntry.getPort());
				deviceDetailList.add(mappingEntry.getUserID());
				// The int becomes text by concatenation, so 3 becomes "3".
				deviceDetailList.add(mappingEntry.getUniqueID()+"");
				deviceDetailList.add(mappingEntry.getUserName());
				deviceDetailList.add(mappingEntry.getPassword());
				deviceDetailList.add(mappingEntry.getSlaveID());
				deviceDetailList.add(mappingEntry.getBaudRate());
			}
			
			return deviceDetailList;
		}
		
		return null;
	}
	
	/**
	 * Serial-only variant of the lookup above; records with any unique ID can match.
	 */
	private List<DeviceName> getMappingEntryBySerial(String Serial)
	{
		List <DeviceName> deviceNameList= new ArrayList<DeviceName>();
		if(Serial != null)
		{
			for ( DeviceName deviceName : MappingList )
			{
				if(deviceName.getDeviceSerial() != null)
				{
					if (deviceName.getDeviceSerial().equals(Serial))
					{
						deviceNameList.add(deviceName);
					}
				}
			}
		
			return deviceNameList;
		}
		return null;
	}
	
	/**
	 * Same ten-string layout per match as the two-argument version; returns null only for a null
	 * serial.
	 */
	public List<String> getDeviceNameBySerial(String Serial)
	{
		List<DeviceName> mappingEntryList = getMappingEntryBySerial(Serial);
		List<String> deviceDetailList =  new ArrayList<String>();

		if(mappingEntryList != null)
		{
			for(DeviceName mappingEntry : mappingEntryList )
			{
				deviceDetailList.add(mappingEntry.getDeviceName());
				deviceDetailList.add(mappingEntry.getDeviceSerial());
				deviceDetailList.add(mappingEntry.getFrendlyName());
				deviceDetailList.add(mappingEntry.getPort());
				deviceDetailList.add(mappingEntry.getUserID());
				deviceDetailList.add(mappingEntry.getUniqueID()+"");
				deviceDetailList.add(mappingEntry.getUserName());
				deviceDetailList.add(mappingEntry.getPassword());
				deviceDetailList.add(mappingEntry.getSlaveID());
				deviceDetailList.add(mappingEntry.getBaudRate());
			}
					
			return deviceDetailList;
		}
		return null;
	}
	
	/**
	 * Selects records by uniqueID only; pid is used just to build the file name.
	 */
	public void removeDeviceNameSerialMapping(String pid, int uniqueID)
	{
		// This is MappingList itself, so removing from MappingList also shortens this list and the
		// loop bound follows it.
		List<DeviceName> mappingEntryList = getMappingEntryBySerialNumber();
		
			if(mappingEntryList.size() > 0)
			{
				for(int i=0;i<mappingEntryList.size();i++)
				{
					if(mappingEntryList.get(i).getUniqueID() == uniqueID)
					{
						MappingList.remove(i);
						// the list shifted left, so look at this index again
						i--;
						
						// The path is the home path plus uniqueID, a dot, pid and ".xml"; for
						// uniqueID 2 and pid "p" it ends in "2.p.xml". It is checked again for
						// each matching record, and later checks find it already deleted.
						File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath()+""+uniqueID+"."+pid+".xml");
						
						if(DeviceNameMapppingsFile.exists())
						{
							DeviceNameMapppingsFile.delete();
						}
					}
				}
			}
	}
	
	/**
	 * Returns the live field, not a copy, so a caller's changes alter the model.
	 */
	public List<DeviceName> getMappingEntryBySerialNumber()
	{
		return MappingList;
	}
	
}
