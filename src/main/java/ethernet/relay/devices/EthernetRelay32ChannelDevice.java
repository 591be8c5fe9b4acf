/*
 * Represents one Ethernet-attached 32-channel relay board as a device node and fills in its device
 * info from a configured name entry. GetAttachedDevices is static and maps a DeviceName to a
 * single-entry list of DeviceInfo. Each instance holds one DeviceInfo and shares it with the four
 * features it returns: output, input, ADC and relay configuration. The node always answers as a
 * device, not as a feature.
 */
package ethernet.relay.devices;

import adc.configuration.AdcConfiguration;

import exception.GpioException;

import gpi.configuration.GpiConfiguration;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceInterface;
import gpio.deviceinfo.DeviceListNode;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;

import gpo.configuration.GpoConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import relay.configuration.RelayConfiguration;

public class EthernetRelay32ChannelDevice implements DeviceInterface , DeviceListNode {

    static List<DeviceInfo> Info = new ArrayList<>();
    static File file = new File("");
    /**
     * Captures the working directory at class load, because the empty path resolves against it.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;

    //Builds the device info of a single Ethernet device from its configured name entry
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName)
        throws GpioException{

        // The list is created with one entry from the configured name, so the loop below has a
        // single pass.
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));

        for (DeviceInfo Info : attachedDevices)
        {
            // Constant description fields are set, and board-specific values and login credentials
            // are taken from the name entry.
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Pelnobex Systems Pvt. Ltd.");
            Info.setHostInterface("ETHERNET");
            Info.setConfigMem("SPI Flash");
            Info.setFPGA("Xilinx Artix 7");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            // No vendor or product ID is stored for this board.
            Info.setVid("");
            Info.setPid("");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
            Info.setUserName(deviceName.getUserName());
            Info.setPassword(deviceName.getPassword());
        }
        // Writes the static field hidden by the loop variable, replacing it with an empty list;
        // the returned list stays as built.
        Info = new ArrayList<>();

        return attachedDevices;
    }

    private DeviceInfo deviceInfo;

    public EthernetRelay32ChannelDevice(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean IsDevice() {
        return true;
    }

    @Override
    public boolean IsFeature() {
        return false;
    }

    @Override
    public String GetFeatureName() {
        return "";
    }

    @Override
    public DeviceInfo GetDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        // The stored info is wrapped in a new DeviceInfo whose pane is returned, a new pane each
        // call.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // Rebuilt on each call with GPO, GPI, ADC and then relay configuration, each bound to the
        // stored DeviceInfo.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();

        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));

        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // A new image view is built from the classpath icon on every call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }
}
