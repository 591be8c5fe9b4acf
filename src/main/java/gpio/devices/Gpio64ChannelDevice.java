/*
 * Presents one attached unit of this kind as a device node built around a single DeviceInfo.
 * GetAttachedDevices copies the name, serial, port and IDs out of the DeviceName and adds fixed
 * host, memory, FPGA, VID and PID values. The resulting record goes to the constructor, and from
 * there to the info pane and to the GPO, GPI and ADC feature views.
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

public class Gpio64ChannelDevice implements DeviceInterface ,DeviceListNode{
   
    private DeviceInfo deviceInfo;
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    /**
     * Fixed once, when the class loads, as the working directory of the process.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    
    /**
     * Produces a list of exactly one record; passing null throws NullPointerException at the first
     * getter.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices( DeviceName deviceName) throws GpioException {
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
       // Shadows the static Info field, so each setter in the loop writes to the new record.
       for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setConfigMem("SPI Flash");
            Info.setFPGA("Xilinx Artix 7");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // The PID is the only hardware constant that differs from the other GPIO channel-count
            // classes.
            Info.setPid("0804");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }  
        // With the loop closed, Info refers to the static field, which each call resets to empty.
        Info = new ArrayList<>();   
        return attachedDevices;
    }
     
    public Gpio64ChannelDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    @Override
    public boolean IsDevice() {
        // True, paired with false from IsFeature, so this node counts as a device.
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
        // A new DeviceInfo is made from the held one on each call, and its pane is returned.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // New on each call, in GPO, GPI, ADC order, with all three views sharing one record.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // JavaFX treats this scheme-less path as a classpath resource and loads it again on every
        // call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
	}

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
