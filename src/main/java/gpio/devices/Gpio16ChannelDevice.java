/*
 * Turns one DeviceName into a filled DeviceInfo record and presents that record as a device node.
 * GetAttachedDevices combines fixed hardware values with the name, serial, port and IDs read from
 * the DeviceName. An instance wraps one such record, and GetDeviceFeatures passes that same record
 * to the GPO, GPI and ADC views.
 */
package gpio.devices;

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

public class Gpio16ChannelDevice implements DeviceInterface ,DeviceListNode{
   
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    /**
     * Resolved once, at class load, to the process working directory.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    private DeviceInfo deviceInfo;
    
    /**
     * Always returns exactly one record, because the list starts from a single element; a null
     * deviceName throws NullPointerException at the first getter.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
       // The loop variable shadows the static Info field, so these setters fill the new record
       // rather than the shared list.
       for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setConfigMem("SPI Flash");
            Info.setFPGA("Xilinx Artix 7");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // The PID is the only fixed value here that differs from the other GPIO channel-count
            // classes.
            Info.setPid("0801");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }
        // Outside the loop, Info names the static field again, so every call resets it to an empty
        // list.
        Info = new ArrayList<>();
        return attachedDevices;
    }
    
    public Gpio16ChannelDevice(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }
    @Override
    public boolean IsDevice() {
        // Together with IsFeature returning false, this marks the node as a device and not a
        // feature.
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
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        // Builds a new DeviceInfo from the held one on each call and returns that new object's
        // pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // Builds a new list on each call, ordered GPO, GPI, ADC.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // The path has no URL scheme, so JavaFX loads it from the classpath, and it does so anew
        // on every call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
	}
    
}
