/*
 * Builds a single DeviceInfo record for an attached unit of this kind and exposes it as a device
 * node. The static GetAttachedDevices merges fixed host, memory, FPGA, VID and PID values with the
 * name, serial, port and IDs from the DeviceName. An instance keeps that record and hands it,
 * unchanged, to the info pane and to the GPO, GPI and ADC views.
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

public class Gpio8ChannelDevice implements DeviceInterface ,DeviceListNode{
   
    private DeviceInfo deviceInfo;
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    /**
     * Evaluated once at class load; making the empty path absolute yields the working directory.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    
    /**
     * Always one entry in the result; a null deviceName throws NullPointerException before any
     * record is filled.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
        // The loop variable hides the static Info field, so the setters fill the new record.
        for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setConfigMem("SPI Flash");
            Info.setFPGA("Xilinx Artix 7");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // Of the fixed values, only this PID differs from the other GPIO channel-count
            // classes.
            Info.setPid("0800");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        } 
        // Past the loop, this assignment targets the static field and empties it on every call.
        Info = new ArrayList<>();    
        return attachedDevices;
    }
     
    public Gpio8ChannelDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    @Override
    public boolean IsDevice() {
        // Combined with IsFeature returning false, this makes the node a device entry.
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
        // Each call wraps the held record in a new DeviceInfo and returns that object's pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // A new list each time, ordered GPO, GPI, ADC.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // The scheme-less path resolves on the classpath, and the image is reloaded per call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
	}

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        // Always throws UnsupportedOperationException, so callers can't map a name to a serial
        // here.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
