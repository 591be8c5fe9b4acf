/*
 * Describes a 32-channel GPIO board reached over Ethernet and presents it as a device node in the
 * device list. GetAttachedDevices copies the fields of one DeviceName into a new DeviceInfo and
 * returns it in a one-element list. The constructor takes such a DeviceInfo, and later calls build
 * the info pane and the GPO, GPI and ADC feature objects around that same reference.
 */
package wifi.gpio.devices;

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

public class WifiGpio32ChannelDevice implements DeviceInterface,DeviceListNode{
    static List<DeviceInfo> Info = new ArrayList<>();
    static File file = new File("");
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    
    private DeviceInfo deviceInfo;

    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {
        // The list always holds exactly one entry, because only one DeviceInfo is created here; a
        // null deviceName throws NullPointerException on this line.
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));

        // Info here is the local loop variable, not the static list, which it shadows.
        for (DeviceInfo Info : attachedDevices) {
        	Info.setDeviceName(deviceName.getDeviceName());
        	Info.setManufacturer("Example Hardware Inc.");
            Info.setHostInterface("ETHERNET");
            Info.setConfigMem("SPI Flash");
            Info.setFPGA("Xilinx Artix 7");
            // The serial number, friendly name, port and the ID and login fields are copied as-is
            // from deviceName.
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("");
        	Info.setPid("");
        	Info.setFrendlyName(deviceName.getFrendlyName());
        	Info.setPort(deviceName.getPort());
        	Info.setUserID(deviceName.getUserID());
        	Info.setUniqueID(deviceName.getUniqueID());
        	Info.setUserName(deviceName.getUserName());
        	Info.setPassword(deviceName.getPassword());
        	
        }
        // After each call the static Info list is empty, whatever it held before.
        WifiGpio32ChannelDevice.Info = new ArrayList<DeviceInfo>();

        return attachedDevices;
    }
    
    public WifiGpio32ChannelDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }



    /**
     * Fixed answers: this node always reports itself as a device and never as a feature, which is
     * why GetFeatureName returns an empty string.
     */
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
        return this.deviceInfo;
    }

    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        // Wraps deviceInfo in a new DeviceInfo on every call and returns that object's pane, so
        // each call yields a new pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // The list has three entries, GPO, GPI and ADC in that order, and all of them receive this
        // instance's deviceInfo.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<DeviceFeatureInterface>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
