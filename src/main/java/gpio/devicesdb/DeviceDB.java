/*
 * Keeps one shared registry of attached GPIO and relay modules (USB, Ethernet, Wifi and Prodigy
 * models), backed by an XML file of saved name mappings. The constructor loads that file into a
 * DeviceNameModel, and getInstance then runs EnumerateDevices once. EnumerateDevices walks each
 * saved mapping, asks the matching device class for attached units, restores each unit's name
 * through getPersistedName and wraps it in a device object in the observable deviceList.
 * addDeviceNameSerialMapping changes the model and rewrites the file through saveNameMappings.
 * getCount and threadstop are standalone helpers over a key table and the static thread list.
 */
package gpio.devicesdb;

import basedonostypehomepath.OSPath;

import ethernet.gpio.devices.EthernetGpio16ChannelDevice;
import ethernet.gpio.devices.EthernetGpio32ChannelDevice;
import ethernet.relay.devices.EthernetRelay16ChannelDevice;
import ethernet.relay.devices.EthernetRelay32ChannelDevice;
import ethernet.relay.devices.EthernetRelay8ChannelDevice;
import ethernet.solidstate.relay.devices.EthernetSolidStateRelay4ChannelDevice;
import ethernet.solidstate.relay.devices.EthernetSolidStateRelay8ChannelDevice;

import exception.GpioException;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceInterface;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;
import gpio.devices.Gpio16ChannelDevice;
import gpio.devices.Gpio32ChannelDevice;
import gpio.devices.Gpio64ChannelDevice;
import gpio.devices.Gpio8ChannelDevice;
import gpio.devices.nodevice.NoDevice;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import modbus.devices.ProdigyUR08;
import modbus.devices.ProdigyUR16;
import modbus.devices.ProdigyZGX16;
import modbus.devices.ProdigyZGX32;
import modbus.devices.ProdigyZGX64;
import modbus.devices.ProdigyZRX16;
import modbus.devices.ProdigyZRX32;
import modbus.devices.ProdigyZRX64;

import relay.devices.PoweredRelay1ChannelDevice;
import relay.devices.PoweredRelay2ChannelDevice;
import relay.devices.PoweredRelay4ChannelDevice;
import relay.devices.Relay16ChannelDevice;
import relay.devices.Relay2ChannelDevice;
import relay.devices.Relay32ChannelDevice;
import relay.devices.Relay4ChannelDevice;
import relay.devices.Relay64ChannelDevice;
import relay.devices.Relay8ChannelDevice;
import relay.devices.SSRelay1ChannelDevice;
import relay.devices.SSRelay2ChannelDevice;
import relay.devices.SSRelay4ChannelDevice;
import relay.devices.SSRelay8ChannelDevice;

import wifi.gpio.devices.WifiGpio16ChannelDevice;
import wifi.gpio.devices.WifiGpio32ChannelDevice;
import wifi.relay.devices.WifiRelay16ChannelDevice;
import wifi.relay.devices.WifiRelay32ChannelDevice;
import wifi.relay.devices.WifiRelay8ChannelDevice;

/**
 * Used as a single shared object through getInstance, since the constructor is private;
 * deviceNameMapper and deviceList belong to that one instance, while threadList and deviceDB are
 * static.
 */
public class DeviceDB {

	/**
	 * In-memory copy of the saved mappings: filled by the constructor, changed by
	 * addDeviceNameSerialMapping, written out whole by saveNameMappings, and read by
	 * EnumerateDevices and getPersistedName.
	 */
	private DeviceNameModel deviceNameMapper;
	/**
	 * A File built from an empty path resolves to the process working directory, so absolutePath
	 * holds that directory as it was when this instance was built.
	 */
	File file = new File("");
	String absolutePath = file.getAbsolutePath();

	/**
	 * getDeviceList hands out this same object every time, so JavaFX listeners and bound views see
	 * EnumerateDevices clear and refill it in place rather than receiving a new list.
	 */
	private ObservableList<DeviceInterface> deviceList = FXCollections.observableArrayList();

	/**
	 * Static and shared across the process; threadstop works over whatever threads other code has
	 * added here.
	 */
	public static List<Thread> threadList = new ArrayList<Thread>();

	/**
	 * Set lazily by getInstance; being public, it can also be read or replaced directly without
	 * going through that method.
	 */
	public static DeviceDB deviceDB;

	/**
	 * Creates the settings folder if it is missing and then loads the saved mappings. If the
	 * mappings file does not exist or cannot be read, an empty model is used.
	 */
	private DeviceDB() {
		// mkdirs also creates any missing parent folders; only a SecurityException is caught here,
		// and it is logged through GpioException rather than stopping construction.
		File settingsDir = new File(OSPath.basedOSTypeHomePath());
		if (!settingsDir.exists()) {
			try {
				settingsDir.mkdirs();
			} catch (SecurityException se) {
				GpioException.LogStackTrace(se);
			}
		}

		// The file name is appended straight onto the home path with no separator added;
		// saveNameMappings builds the identical string, so the two must be changed together.
		File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "deviceinformationdata.xml");
		if (DeviceNameMapppingsFile.exists()) {
			try {
				// The JAXBContext is bound to DeviceNameModel, and the parsed root is cast to that
				// type, so the file's root element has to be the one DeviceNameModel maps to.
				JAXBContext context = JAXBContext.newInstance(DeviceNameModel.class);
				Unmarshaller unmarshaller = context.createUnmarshaller();
				deviceNameMapper = (DeviceNameModel) unmarshaller.unmarshal(DeviceNameMapppingsFile);
			} catch (Exception e) {
				e.printStackTrace();
				// A file that exists but fails to parse is left on disk as it is; the next
				// saveNameMappings call replaces it with this empty model plus any mappings added
				// since.
				deviceNameMapper = new DeviceNameModel();
			}
		} else {
			deviceNameMapper = new DeviceNameModel();
		}
	}

	/**
	 * The first call builds the object, which loads the mapping file, and immediately enumerates
	 * devices, so deviceList is already filled when the caller gets it. Later calls return the
	 * same object without scanning again; a caller who needs a fresh scan must call
	 * EnumerateDevices itself.
	 */
	public static DeviceDB getInstance() {
		if (deviceDB == null) {
			deviceDB = new DeviceDB();
			deviceDB.EnumerateDevices();
		}

		return deviceDB;
	}

	/**
	 * Records or updates the saved details for one device and writes them out at once. The values
	 * are first set on a DeviceInfo and then read back from it for the model, so the model stores
	 * what the DeviceInfo getters return; the friendly name is taken as its property's current
	 * value.
	 */
	public void addDeviceNameSerialMapping(DeviceInfo devInfo, String NewName, String pid, String frendlyName,
			String portName, String UserID, int UniqueID, String UserName, String Password, String SlaveID,
			String baudRate) {

		// Looks up any existing entry for this pid and UniqueID; below, position 1 of the returned
		// list is compared with pid and position 3 with portName, and getPersistedName reads
		// position 2 as the saved name.
		List<String> deviceDetailList = deviceNameMapper.getDeviceNameBySerial(pid, UniqueID);

		// With no DeviceInfo supplied, the shared one from DeviceInfo.getInstance is filled in
		// instead.
		if (devInfo == null) {
			devInfo = DeviceInfo.getInstance();
		}

		// Same serial on a different port: start from a fresh DeviceInfo instance
		if (deviceDetailList.size() > 0) {
			// Only an entry whose position 1 equals pid goes on to the port check; otherwise
			// devInfo is used as it is.
			if (deviceDetailList.get(1).equals(pid)) {
				// Same pid and same port, for example an entry saved on port A and a call again on
				// port A, keeps the current devInfo; a call with port B takes the else branch.
				if (deviceDetailList.get(3).equals(portName)) {

				} else {
					DeviceInfo.deviceinfo = null;
					devInfo = DeviceInfo.getInstance();
				}
			}
		}
		// From here the DeviceInfo chosen above, whichever instance it is, takes every new value
		// before anything is passed to the model.
		devInfo.setDeviceName(NewName);
		devInfo.setSerialNumber(pid);
		devInfo.setFrendlyName(frendlyName);
		devInfo.setPort(portName);
		devInfo.setUserID(UserID);
		devInfo.setUniqueID(UniqueID);
		devInfo.setUserName(UserName);
		devInfo.setPassword(Password);
		devInfo.setSlaveID(SlaveID);
		devInfo.setBaudRate(baudRate);
		deviceNameMapper.addDeviceNameSerialMapping(NewName, devInfo.getSerialNumber(),
				devInfo.getFrendlyName().get(), devInfo.getPort(), devInfo.getUserID(), devInfo.getUniqueID(),
				devInfo.getUserName(), devInfo.getPassword(), devInfo.getSlaveID(), devInfo.getBaudRate());
		// Each mapping change reaches disk immediately; since a failed save is only printed, the
		// model can then hold a mapping that the file does not.
		saveNameMappings();
	}

	/**
	 * Serializes the whole model to the settings file as indented XML, replacing the earlier
	 * contents rather than appending. The FileWriter is closed by the try-with-resources block
	 * even when marshalling throws. Any JAXB or I/O failure is printed and swallowed, so callers
	 * get no signal that the write did not happen.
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

	/**
	 * Returns the live list, not a copy; anything a caller adds to it is dropped on the next
	 * EnumerateDevices, which clears it.
	 */
	public ObservableList<DeviceInterface> getDeviceList() {
		return deviceList;
	}

	/**
	 * Rebuilds deviceList from the saved mappings. Each mapping entry's device name is compared,
	 * by exact case-sensitive match, against a fixed set of module names. On a match, that device
	 * class's static GetAttachedDevices is given the entry and returns the attached units as
	 * DeviceInfo objects. Each unit takes its persisted name where one comes back and is wrapped
	 * in the same device class; entries matching none of the names add nothing.
	 */
	public void EnumerateDevices() {
		// Clearing first keeps a rescan from duplicating devices found earlier; observers see the
		// removal before the new entries arrive.
		deviceList.clear();
		try {
			// Only entries from the saved model are scanned, so within this method a module type
			// reaches deviceList only when a mapping for it is stored.
			List<DeviceName> deviceNameList = deviceNameMapper.getMappingEntryBySerialNumber();
			// One result list per module type, each starting empty, so a type with no matching
			// entry counts as zero in the placeholder test after the loop.
			List<DeviceInfo> gpio8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> gpio16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> gpio32Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> gpio64Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> relay8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> relay2Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> relay4Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> relay16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> relay32Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> relay64Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> poweresrelay1Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> poweresrelay2Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> poweresrelay4Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ssrelay1Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ssrelay2Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ssrelay4Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ssrelay8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernet16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernet32Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernetRelay8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernetRelay16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernetRelay32Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernetSSRelay4Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> ethernetSSRelay8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> wifi16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> wifi32Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> wifiRelay8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> wifiRelay16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> wifiRelay32Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> modbusRelay8Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> modbusRelay16Devices = new ArrayList<DeviceInfo>();
			List<DeviceInfo> prodigyZRX16 = new ArrayList<DeviceInfo>();
			List<DeviceInfo> prodigyZRX32 = new ArrayList<DeviceInfo>();
			List<DeviceInfo> prodigyZRX64 = new ArrayList<DeviceInfo>();
			List<DeviceInfo> prodigyZGX16 = new ArrayList<DeviceInfo>();
			List<DeviceInfo> prodigyZGX32 = new ArrayList<DeviceInfo>();
			List<DeviceInfo> prodigyZGX64 = new ArrayList<DeviceInfo>();
			// The name checks are separate if statements rather than else-if, so each entry is
			// tested against every name; since the names all differ, an entry can match at most
			// one.
			for (int i = 0; i < deviceNameList.size(); i++) {
				if (deviceNameList.get(i).getDeviceName().equals("8 Channel USB GPIO Module")) {
					gpio8Devices = Gpio8ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (gpio8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : gpio8Devices) {
							// getPersistedName prefers the name saved for this serial and unique
							// id; the friendly name is only replaced when a non-null name comes
							// back, so otherwise the value GetAttachedDevices left is kept.
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							// Wrapping happens after the name is settled, so the DeviceInfo passed
							// to the constructor already carries the persisted name.
							deviceList.add(new Gpio8ChannelDevice(deviceInfo));
						}

					}

				}
				// Same lookup, rename and wrap steps as the block above; only the module name and
				// the device class differ, and the same holds for each block that follows.
				if (deviceNameList.get(i).getDeviceName().equals("16 Channel USB GPIO Module")) {
					gpio16Devices = Gpio16ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (gpio16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : gpio16Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Gpio16ChannelDevice(deviceInfo));
						}
					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("32 Channel USB GPIO Module")) {
					gpio32Devices = Gpio32ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (gpio32Devices.size() == 0) {

					} else {

						for (DeviceInfo deviceInfo : gpio32Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Gpio32ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("64 Channel USB GPIO Module")) {
					gpio64Devices = Gpio64ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (gpio64Devices.size() == 0) {

					} else {

						for (DeviceInfo deviceInfo : gpio64Devices) {
						
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Gpio64ChannelDevice(deviceInfo));
						}

					}
				}
				// Relay blocks start here; the USB relay names cover 2, 4, 8, 16, 32 and 64
				// channels, each with its own device class, and the order of the blocks has no
				// effect on matching.
				if (deviceNameList.get(i).getDeviceName().equals("8 Channel USB Relay Module")) {
					relay8Devices = Relay8ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (relay8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : relay8Devices) {
						
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Relay8ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("2 Channel USB Relay Module")) {
					relay2Devices = Relay2ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (relay2Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : relay2Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Relay2ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("4 Channel USB Relay Module")) {
					relay4Devices = Relay4ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (relay4Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : relay4Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Relay4ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("16 Channel USB Relay Module")) {
					relay16Devices = Relay16ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (relay16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : relay16Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Relay16ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("32 Channel USB Relay Module")) {
					relay32Devices = Relay32ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (relay32Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : relay32Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Relay32ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("64 Channel USB Relay Module")) {
					relay64Devices = Relay64ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (relay64Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : relay64Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new Relay64ChannelDevice(deviceInfo));
						}

					}
				}
				// Powered relay modules have their own classes for 1, 2 and 4 channels; matching
				// is still by the exact module name.
				if (deviceNameList.get(i).getDeviceName().equals("1 Channel USB Powered Relay Module")) {
					poweresrelay1Devices = PoweredRelay1ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (poweresrelay1Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : poweresrelay1Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new PoweredRelay1ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("2 Channel USB Powered Relay Module")) {
					poweresrelay2Devices = PoweredRelay2ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (poweresrelay2Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : poweresrelay2Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new PoweredRelay2ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("4 Channel USB Powered Relay Module")) {
					poweresrelay4Devices = PoweredRelay4ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (poweresrelay4Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : poweresrelay4Devices) {
					
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new PoweredRelay4ChannelDevice(deviceInfo));
						}

					}
				}
				// The USB solid state relay blocks cover 1, 2, 4 and 8 channels and follow the
				// same steps.
				if (deviceNameList.get(i).getDeviceName().equals("1 Channel USB Solid State Relay Module")) {
					ssrelay1Devices = SSRelay1ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ssrelay1Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ssrelay1Devices) {
							
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new SSRelay1ChannelDevice(deviceInfo));
						}

					}
				}
				
				if (deviceNameList.get(i).getDeviceName().equals("2 Channel USB Solid State Relay Module")) {
					ssrelay2Devices = SSRelay2ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ssrelay2Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ssrelay2Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new SSRelay2ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("4 Channel USB Solid State Relay Module")) {
					ssrelay4Devices = SSRelay4ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ssrelay4Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ssrelay4Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new SSRelay4ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("8 Channel USB Solid State Relay Module")) {
					ssrelay8Devices = SSRelay8ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ssrelay8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ssrelay8Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new SSRelay8ChannelDevice(deviceInfo));
						}

					}
				}
				// From here the names are Ethernet modules; the lookup and naming steps are
				// unchanged, only the class asked for attached units differs.
				if (deviceNameList.get(i).getDeviceName().equals("16 Channel Ethernet GPIO Module")) {
					ethernet16Devices = EthernetGpio16ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ethernet16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernet16Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetGpio16ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("32 Channel Ethernet GPIO Module")) {
					ethernet32Devices = EthernetGpio32ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ethernet32Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernet32Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetGpio32ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("8 Channel Ethernet Relay Module")) {
					ethernetRelay8Devices = EthernetRelay8ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ethernetRelay8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernetRelay8Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetRelay8ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("16 Channel Ethernet Relay Module")) {
					ethernetRelay16Devices = EthernetRelay16ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ethernetRelay16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernetRelay16Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetRelay16ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("32 Channel Ethernet Relay Module")) {
					ethernetRelay32Devices = EthernetRelay32ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (ethernetRelay32Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernetRelay32Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetRelay32ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("4 Channel Ethernet Solid State Relay Module")) {
					// The call is split across two lines only for length; it behaves like the
					// single-line calls in the other blocks.
					ethernetSSRelay4Devices = EthernetSolidStateRelay4ChannelDevice
							.GetAttachedDevices(deviceNameList.get(i));
					if (ethernetSSRelay4Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernetSSRelay4Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetSolidStateRelay4ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("8 Channel Ethernet Solid State Relay Module")) {
					ethernetSSRelay8Devices = EthernetSolidStateRelay8ChannelDevice
							.GetAttachedDevices(deviceNameList.get(i));
					if (ethernetSSRelay8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : ethernetSSRelay8Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new EthernetSolidStateRelay8ChannelDevice(deviceInfo));
						}

					}
				}
				// Wifi modules follow, for 16 and 32 channel GPIO and 8, 16 and 32 channel relays.
				if (deviceNameList.get(i).getDeviceName().equals("16 Channel Wifi GPIO Module")) {
					wifi16Devices = WifiGpio16ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (wifi16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : wifi16Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new WifiGpio16ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("32 Channel Wifi GPIO Module")) {
					wifi32Devices = WifiGpio32ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (wifi32Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : wifi32Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new WifiGpio32ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("8 Channel Wifi Relay Module")) {
					wifiRelay8Devices = WifiRelay8ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (wifiRelay8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : wifiRelay8Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new WifiRelay8ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("16 Channel Wifi Relay Module")) {
					wifiRelay16Devices = WifiRelay16ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (wifiRelay16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : wifiRelay16Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new WifiRelay16ChannelDevice(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("32 Channel Wifi Relay Module")) {
					wifiRelay32Devices = WifiRelay32ChannelDevice.GetAttachedDevices(deviceNameList.get(i));
					if (wifiRelay32Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : wifiRelay32Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new WifiRelay32ChannelDevice(deviceInfo));
						}

					}
				}
				// Prodigy entries are matched by model name rather than by a channel and interface
				// description, and each model has its own device class.
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy UR08")) {
					modbusRelay8Devices = ProdigyUR08.GetAttachedDevices(deviceNameList.get(i));
					if (modbusRelay8Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : modbusRelay8Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyUR08(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy UR16")) {
					modbusRelay16Devices = ProdigyUR16.GetAttachedDevices(deviceNameList.get(i));
					if (modbusRelay16Devices.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : modbusRelay16Devices) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyUR16(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy ZRX16")) {
					prodigyZRX16 = ProdigyZRX16.GetAttachedDevices(deviceNameList.get(i));
					if (prodigyZRX16.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : prodigyZRX16) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyZRX16(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy ZRX32")) {
					prodigyZRX32 = ProdigyZRX32.GetAttachedDevices(deviceNameList.get(i));
					if (prodigyZRX32.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : prodigyZRX32) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyZRX32(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy ZRX64")) {
					prodigyZRX64 = ProdigyZRX64.GetAttachedDevices(deviceNameList.get(i));
					if (prodigyZRX64.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : prodigyZRX64) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyZRX64(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy ZGX16")) {
					prodigyZGX16 = ProdigyZGX16.GetAttachedDevices(deviceNameList.get(i));
					if (prodigyZGX16.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : prodigyZGX16) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyZGX16(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy ZGX32")) {
					prodigyZGX32 = ProdigyZGX32.GetAttachedDevices(deviceNameList.get(i));
					if (prodigyZGX32.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : prodigyZGX32) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyZGX32(deviceInfo));
						}

					}
				}
				if (deviceNameList.get(i).getDeviceName().equals("Prodigy ZGX64")) {
					prodigyZGX64 = ProdigyZGX64.GetAttachedDevices(deviceNameList.get(i));
					if (prodigyZGX64.size() == 0) {

					} else {
						for (DeviceInfo deviceInfo : prodigyZGX64) {
							String persistedName = getPersistedName(deviceInfo);
							if(persistedName!=null) {
								deviceInfo.setFrendlyName(persistedName);
							}
							deviceList.add(new ProdigyZGX64(deviceInfo));
						}

					}
				}
			}
			// Nothing attached: show a placeholder entry
			if (gpio8Devices.size() == 0 && gpio16Devices.size() == 0 && gpio32Devices.size() == 0
					&& gpio64Devices.size() == 0 && relay8Devices.size() == 0 && relay2Devices.size() == 0
					&& relay4Devices.size() == 0 && relay16Devices.size() == 0 && relay32Devices.size() == 0
					&& relay64Devices.size() == 0 && poweresrelay1Devices.size() == 0
					&& poweresrelay2Devices.size() == 0 && poweresrelay4Devices.size() == 0
					&& ssrelay1Devices.size() == 0 && ssrelay2Devices.size() == 0 && ssrelay4Devices.size() == 0
					&& ssrelay8Devices.size() == 0 && ethernet16Devices.size() == 0 && ethernet32Devices.size() == 0
					&& ethernetRelay8Devices.size() == 0 && ethernetRelay16Devices.size() == 0
					&& ethernetRelay32Devices.size() == 0 && ethernetSSRelay4Devices.size() == 0
					&& ethernetSSRelay8Devices.size() == 0 && wifi16Devices.size() == 0 && wifi32Devices.size() == 0
					&& wifiRelay8Devices.size() == 0 && wifiRelay16Devices.size() == 0 && wifiRelay32Devices.size() == 0
					&& modbusRelay8Devices.size() == 0 && modbusRelay16Devices.size() == 0
					&& prodigyZRX16.size() == 0 && prodigyZRX32.size() == 0 && prodigyZRX64.size() == 0
					&& prodigyZGX16.size() == 0 && prodigyZGX32.size() == 0 && prodigyZGX64.size() == 0) {
					

					// The placeholder is a NoDevice around a DeviceInfo built from the text No
					// Device Found; its name comes from getPersistedName, so it picks up a saved
					// name if the model holds an entry for that DeviceInfo's serial and unique id.
					DeviceInfo deviceInfo  = new DeviceInfo("No Device Found");
					String persistedName = getPersistedName(deviceInfo);
					deviceInfo.setFrendlyName(persistedName);
					deviceList.add(new NoDevice(deviceInfo));
					}
			
			} catch (Exception e) {
			// Any exception from a GetAttachedDevices call or a device constructor ends the scan:
			// devices added before it stay in deviceList, later entries are not scanned and the
			// placeholder is not added.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Chooses the name to show for a device. If the model holds an entry for its serial number and
	 * unique id, position 2 of that entry is returned. Otherwise the current friendly name is
	 * used, falling back to the device name when that value is empty. For example, no saved entry
	 * and a friendly name of Bench gives Bench; no saved entry and an empty friendly name gives
	 * getDeviceName().
	 */
	public String getPersistedName(DeviceInfo devInfo) {
		List<String> deviceDetailList = deviceNameMapper.getDeviceNameBySerial(devInfo.getSerialNumber(), devInfo.getUniqueID());		
		if (deviceDetailList == null) {

			// Comparing with "".equals means a null value fails the test and goes to the else
			// branch, which then returns null; the callers in EnumerateDevices keep the existing
			// name in that case.
			if(devInfo.getFrendlyName()!=null && "".equals(devInfo.getFrendlyName().get())) {
				return devInfo.getDeviceName();
			}else {
				return devInfo.getFrendlyName().get();
			}
			
		} else {		
			// A saved entry wins over whatever the device reports, even when the two differ.
			return deviceDetailList.get(2);
		}
	}

	/**
	 * Maps a key to a fixed count by exact, case-sensitive match. Keys are either short codes or
	 * full module names, the same names EnumerateDevices matches on. Any other key returns 0, so
	 * 0c01 in lower case gives 0 while 0C01 gives 6, and a null key throws NullPointerException
	 * because equals is called on it.
	 */
	public int getCount(String pid) {
		int count = 0;
		if (pid.equals("0800")) {
			count = 8;
		} else if (pid.equals("0801")) {
			count = 16;
		} else if (pid.equals("0802")) {
			count = 32;
		} else if (pid.equals("0804")) {
			count = 64;
		} else if (pid.equals("0C00")) {
			count = 8;
		} else if (pid.equals("0C01")) {
			count = 6;
		} else if (pid.equals("0C03")) {
			count = 10;
		} else if (pid.equals("0C04")) {
			count = 8;
		} else if (pid.equals("0C0E")) {
			count = 8;
		} else if (pid.equals("0C05")) {
			count = 4;
		} else if (pid.equals("0C06")) {
			count = 4;
		} else if (pid.equals("0C07")) {
			count = 4;
		} else if (pid.equals("0C0A")) {
			count = 4;
		} else if (pid.equals("0C0B")) {
			count = 4;
		} else if (pid.equals("0C0C")) {
			count = 4;
		} else if (pid.equals("16 Channel Ethernet GPIO Module")) {
			count = 16;
		} else if (pid.equals("32 Channel Ethernet GPIO Module")) {
			count = 32;
		} else if (pid.equals("8 Channel Ethernet Relay Module")) {
			count = 10;
		} else if (pid.equals("16 Channel Ethernet Relay Module")) {
			count = 8;
		} else if (pid.equals("32 Channel Ethernet Relay Module")) {
			count = 8;
		} else if (pid.equals("4 Channel Ethernet Solid State Relay Module")) {
			count = 10;
		} else if (pid.equals("8 Channel Ethernet Solid State Relay Module")) {
			count = 10;
		} else if (pid.equals("16 Channel Wifi GPIO Module")) {
			count = 16;
		} else if (pid.equals("32 Channel Wifi GPIO Module")) {
			count = 32;
		} else if (pid.equals("8 Channel Wifi Relay Module")) {
			count = 10;
		} else if (pid.equals("16 Channel Wifi Relay Module")) {
			count = 8;
		} else if (pid.equals("32 Channel Wifi Relay Module")) {
			count = 8;
		} else if (pid.equals("2001")) {
			count = 8;
		} else if (pid.equals("2002")) {
			count = 8;
		} else if (pid.equals("2506")) {
			count = 8;
		} else if (pid.equals("2505")) {
			count = 8;
		} else if (pid.equals("2504")) {
			count = 8;
		} else if (pid.equals("2606")) {
			count = 16;
		} else if (pid.equals("2605")) {
			count = 32;
		} else if (pid.equals("2604")) {
			count = 64;

		}

		// count stays 0 when nothing matched; no listed key maps to 0, so a 0 result always means
		// the key was not found.
		return count;
	}

	/**
	 * Calls Thread.stop on each thread in the static threadList, in list order; the threads stay
	 * in the list afterwards, so a second call reaches the same threads again.
	 */
	public void threadstop() {
		for (int i = 0; i < threadList.size(); i++) {
			threadList.get(i).stop();
		}
	}

}
