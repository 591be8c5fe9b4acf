/*
 * Builds the record for one attached relay unit and exposes it as a device node. The static
 * GetAttachedDevices copies the name, serial, port and IDs from the DeviceName and adds fixed
 * host, VID and PID values, leaving out the memory and FPGA fields. The constructor keeps that
 * record, and GetDeviceFeatures hands it to the GPO, GPI, ADC and relay views.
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

public class Relay2ChannelDevice implements DeviceInterface ,DeviceListNode{

    private DeviceInfo deviceInfo;
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    /**
     * Computed once at class load from the empty path, giving the working directory.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    
    /**
     * The list always holds a single DeviceInfo; a null argument throws NullPointerException.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
       // This loop variable hides the static Info field, so the setters fill the freshly made
       // record.
       for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // The PID is the only fixed value that differs from the 16-channel relay class.
            Info.setPid("0C00");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }  
        // Outside the loop this is the static field, which each call replaces with an empty list.
        Info = new ArrayList<>();   
        return attachedDevices;
    }
     
    public Relay2ChannelDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    @Override
    public boolean IsDevice() {
        // Paired with false from IsFeature, this classifies the node as a device.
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
        // Each call builds a new DeviceInfo around the held record and returns its view pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // New per call, with all four views sharing the held record, and the relay view last.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // A scheme-less path, so JavaFX reads it from the classpath, anew on every call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
	}

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        // Always throws, so the name-to-serial mapping can't be changed through this class.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
