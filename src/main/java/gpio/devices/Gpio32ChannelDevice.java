/*
 * Builds the device record for one attached unit of this kind and serves it as a device node. The
 * static GetAttachedDevices fills fixed host, memory, FPGA, VID and PID values, plus the name,
 * serial, port and IDs taken from the DeviceName. The constructor holds one such record, and every
 * instance method reads from it.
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

public class Gpio32ChannelDevice implements DeviceInterface ,DeviceListNode{
   
    private DeviceInfo deviceInfo;
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    /**
     * Computed once, when the class loads: an empty relative path made absolute gives the working
     * directory.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    
    /**
     * The result always holds exactly one DeviceInfo; a null argument fails with
     * NullPointerException.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices( DeviceName deviceName) throws GpioException {
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
       // This loop variable hides the static Info field, so the setters act on the freshly built
       // record.
       for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setConfigMem("SPI Flash");
            Info.setFPGA("Xilinx Artix 7");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // Only this PID sets this class apart from the other GPIO variants; the rest of the
            // fixed values match.
            Info.setPid("0802");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }  
        // Info here is the static field, replaced by an empty list each time the method runs.
        Info = new ArrayList<>();
        return attachedDevices;
    }
     
    public Gpio32ChannelDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    @Override
    public boolean IsDevice() {
        // Returning true here while IsFeature returns false marks this node as a device.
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
        // Wraps the held record in a new DeviceInfo on every call and returns its view pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // A fresh list per call; the GPO, GPI and ADC views all share the held record.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // A path without a scheme is read as a classpath resource, and a new image is made per
        // call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
	}

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        // Always throws, so renaming by serial number isn't available through this class.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
