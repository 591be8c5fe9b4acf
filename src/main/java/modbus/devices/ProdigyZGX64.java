/*
 * Represents one ZGX64 board as a device node in the device list and builds its DeviceInfo from a
 * stored DeviceName record. The static GetAttachedDevices copies the record's name, serial,
 * friendly name, port, user and unique IDs, slave ID and baud rate into a new DeviceInfo. It then
 * sets fixed manufacturer, USB host interface, VID and PID values. An instance wraps that
 * DeviceInfo and shares the same object with its four feature nodes.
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

public class ProdigyZGX64 implements DeviceInterface , DeviceListNode {

    /**
     * Reset to a new empty list at the end of each GetAttachedDevices call. Inside that method's
     * loop, the name refers to the loop variable.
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
        
       // A single DeviceInfo seeded with the record's device name is created, so the loop runs
       // once and the result always has size one.
       ArrayList<DeviceInfo> attachedDevices = new ArrayList<DeviceInfo>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
        for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Electronics Co.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // Because this PID is non-empty, this board's GPO and MODBUS panes are keyed by "2604"
            // rather than by the device name.
            Info.setPid("2604");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
            //Information for Modbus
            Info.setSlaveID(deviceName.getSlaveID());
            Info.setBaudRate(deviceName.getBaudRate());
        }
       Info = new ArrayList<>();
        return attachedDevices;
    }
    private DeviceInfo deviceInfo;
    
    /**
     * ProdigyZGX64
     *
     * @param deviceInfo
     */
    public ProdigyZGX64(DeviceInfo deviceInfo) {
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
        // Device nodes carry no feature name, so the empty string is returned rather than null.
        return "";
    }
    
    @Override
    public DeviceInfo GetDeviceInfo() {
        return this.deviceInfo;
    }
    
    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        // The pane comes from a new DeviceInfo built from this.deviceInfo, not from
        // this.deviceInfo itself.
        return new DeviceInfo(this.deviceInfo).GetFeatureViewPane();
    }
    
    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        // A fresh list on each call, in the order GPO, GPI, ADC, MODBUS, with no relay node for
        // this board.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList();

        deviceFeatureList.add(new GpoConfiguration(this.deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(this.deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(this.deviceInfo));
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
