/*
 * Represents one attached device of a fixed model as a node in the device list. The static
 * GetAttachedDevices fills a single DeviceInfo from a DeviceName record and returns it in a list.
 * An instance built around that DeviceInfo then supplies the info, a view pane and five feature
 * nodes that all use the same DeviceInfo.
 */
package modbus.devices;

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

import modbus.configuration.ModbusConfiguration;

import relay.configuration.RelayConfiguration;

public class ProdigyZRX64 implements DeviceInterface, DeviceListNode {

    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    private DeviceInfo deviceInfo;

    /**
     * The result always holds exactly one DeviceInfo, since Arrays.asList wraps one element and
     * the loop runs once. The serial, friendly name, port, user, unique and slave IDs and baud
     * rate come from deviceName. Host interface USB, the VID and PID "2504" are fixed here.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {

        //collect device informations
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
        for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            Info.setPid("2504");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
            Info.setSlaveID(deviceName.getSlaveID());
            Info.setBaudRate(deviceName.getBaudRate());
        }
        // Here Info is the static field again, not the loop variable, and it is replaced by a new
        // empty list; attachedDevices, which is returned, stays as filled.
        Info = new ArrayList<>();
        return attachedDevices;
    }

    public ProdigyZRX64(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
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
        return this.deviceInfo;
    }

    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {

        // A new list with new feature objects is made on each call, ordered GPO, GPI, ADC, relay,
        // Modbus, all tied to the same deviceInfo.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();

        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));
        deviceFeatureList.add(new ModbusConfiguration(deviceInfo));

        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv() {
        // The scheme-less path is resolved on the classpath by JavaFX; every call loads another
        // Image.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
