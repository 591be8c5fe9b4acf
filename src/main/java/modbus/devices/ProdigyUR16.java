/*
 * Represents one UR16 board as a device node in the device list and builds its DeviceInfo from a
 * stored DeviceName record. The static GetAttachedDevices fills a new DeviceInfo from the record's
 * name, serial, friendly name, port, user and unique IDs, Modbus slave ID and baud rate. It then
 * adds fixed manufacturer, USB host interface, VID and PID values. An instance wraps such a
 * DeviceInfo and gives the same object to its five feature nodes, so they all hold one shared
 * reference.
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

public class ProdigyUR16 implements DeviceInterface , DeviceListNode {

    /**
     * Replaced by a new empty list at the end of each GetAttachedDevices call. Within that
     * method's loop, the name means the loop variable instead.
     */
    static List <DeviceInfo> Info = new ArrayList<>();
    static File file = new File("");
    static String absolutePath = file.getAbsolutePath();
    
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName ;
    
    /**
     * getAttachedDevices
     *
     * @param deviceName
     * @return
     * @throws exception.GpioException
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException {
        
       // The list is seeded with one DeviceInfo named after the record, so the loop runs once and
       // the method always returns a single entry.
       ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
        for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Electronics Co.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // Because this PID is non-empty, the GPO and MODBUS panes for this board use "2002" as
            // their key instead of the device name.
            Info.setPid("2002");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
            //Information For Modbus Device
            Info.setSlaveID(deviceName.getSlaveID());
            Info.setBaudRate(deviceName.getBaudRate());
        }
       Info = new ArrayList<>();
        return attachedDevices;
    }
    private DeviceInfo deviceInfo;
    
    /**
     * ProdigyUR16
     *
     * @param deviceInfo
     */
    public ProdigyUR16(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
    
    /**
     * isDevice
     *
     * @return
     */
    @Override
    public boolean IsDevice() {
        return true;
    }
    
    /**
     * isFeature
     *
     * @return
     */
    @Override
    public boolean IsFeature() {
        return false;
    }
    
    /**
     * getFeatureName
     *
     * @return
     */
    @Override
    public String GetFeatureName() {
        // A device node has no feature name, so the empty string is returned instead of null.
        return "";
    }
    
    @Override
    public DeviceInfo GetDeviceInfo() {
        return this.deviceInfo;
    }
    
    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        // The view pane is taken from a new DeviceInfo constructed from this.deviceInfo, not from
        // this.deviceInfo directly.
        return new DeviceInfo(this.deviceInfo).GetFeatureViewPane();
    }
    
    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // A new list is built on every call, always ordered GPO, GPI, ADC, relay, MODBUS.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList();

        deviceFeatureList.add(new GpoConfiguration(this.deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(this.deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(this.deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(this.deviceInfo));
        deviceFeatureList.add(new ModbusConfiguration(this.deviceInfo)); 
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
