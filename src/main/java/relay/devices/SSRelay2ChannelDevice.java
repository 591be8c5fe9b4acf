/*
 * Models one USB solid-state relay board as a device-list node. The static GetAttachedDevices
 * wraps a DeviceName in a single DeviceInfo and sets this model's constant manufacturer, host
 * interface, VID and PID on it. An instance keeps one DeviceInfo, identifies itself as a device
 * rather than a feature, and supplies GPO, GPI, ADC and relay configuration objects. All four of
 * those objects share that same DeviceInfo.
 */
package relay.devices;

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

public class SSRelay2ChannelDevice implements DeviceInterface, DeviceListNode {
    
    static List<DeviceInfo> Info = new ArrayList<>();
    static File file = new File("");
    /**
     * The working-directory path from new File("") is fixed once, at class initialisation, and
     * shared by all instances.
     */
    static String absolutePath = file.getAbsolutePath();
    
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;

    private DeviceInfo deviceInfo;
        
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException{
        // The list is built around exactly one DeviceInfo, so the following loop body runs once.
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
        // The loop variable shadows the static Info field, so the setters act only on the list
        // element. Per-unit values are copied from deviceName, and manufacturer, host interface,
        // VID and PID are fixed for this model.
        for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Acme Electronics Inc.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            Info.setPid("0C0B");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }
        
        // Swaps the class-wide static list for a fresh empty one on each call; the returned list
        // is a different object.
        Info = new ArrayList<>();
        
        return attachedDevices;
    }

    public SSRelay2ChannelDevice(DeviceInfo deviceInfo){
        this.deviceInfo = deviceInfo;
    }

    @Override
    public boolean IsDevice(){
        return true;
    }
    
    @Override
    public boolean IsFeature(){
        return false;
    }
    
    @Override
    public String GetFeatureName(){
        return "";
    }
    
    @Override
    public DeviceInfo GetDeviceInfo(){ 
        return deviceInfo;
    }

    
    @Override
    public Parent GetDeviceInfoViewPane() throws Exception{
        // Creates a new DeviceInfo from the stored one and delegates pane creation to it;
        // exceptions propagate to the caller.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    
    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures(){
        // A new list is built on each call, holding four features in GPO, GPI, ADC, relay order,
        // all bound to deviceInfo.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    
    @Override
    public ImageView GetIv(){
        // A fresh Image is created each call, and a scheme-less path is resolved against the
        // classpath.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }
    
    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber){
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
