/*
 * Presents one attached relay unit as a device node that carries a single DeviceInfo record.
 * GetAttachedDevices fills that record from the DeviceName and adds fixed host, VID and PID
 * values; unlike the GPIO classes, it sets no config memory or FPGA. An instance holds the record
 * and shares it with four feature views, which are GPO, GPI, ADC and relay.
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

import relay.configuration.RelayConfiguration;

public class Relay16ChannelDevice implements DeviceInterface ,DeviceListNode{
   
    private DeviceInfo deviceInfo;
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    /**
     * Set once, when the class loads, to the process working directory.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    
    /**
     * Always returns exactly one record; a null deviceName throws NullPointerException at its
     * first getter.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
       // The loop variable shadows the static Info field, so these setters write into the new
       // record.
       for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            // Config memory and FPGA are never set here, so they keep whatever DeviceInfo gives
            // them by default.
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            Info.setPid("0C03");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }  
        // Info is the static field again here, reset to a fresh empty list on each call.
        Info = new ArrayList<>();   
        return attachedDevices;
    }
     
    public Relay16ChannelDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    @Override
    public boolean IsDevice() {
        // True here, with IsFeature false, marks this node as a device and not a feature.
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
        // Builds a new DeviceInfo from the held one per call and returns its pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // Each call builds a new list whose fourth entry, the relay view, follows GPO, GPI and
        // ADC.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // Loaded from the classpath, since the path has no scheme; each call creates a new image.
        return new ImageView(new Image("gpio/aicons/feature.png"));
	}

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
