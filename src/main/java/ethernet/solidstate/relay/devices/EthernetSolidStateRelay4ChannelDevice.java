/*
 * Describes an Ethernet-hosted relay device as a node in the device list. The static
 * GetAttachedDevices turns one DeviceName into a one-entry list of DeviceInfo: it fills in fixed
 * hardware descriptors and copies across the name, serial, port and login fields. An instance
 * wraps one such DeviceInfo and reports itself as a device, not a feature. It offers GPO, GPI, ADC
 * and relay features, and each of them is built around that same DeviceInfo, which is also the
 * source of its info pane.
 */
package ethernet.solidstate.relay.devices;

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

public class EthernetSolidStateRelay4ChannelDevice implements DeviceInterface, DeviceListNode{ 
    
    static List<DeviceInfo> Info = new ArrayList<DeviceInfo>();
    static File file = new File("");  
    static String absolutePath = file.getAbsolutePath();
    static  DeviceNameModel deviceNameMapper;
    static  List<String> deviceName;
  
    /**
     * The result always holds exactly one entry, because the list is seeded with a single
     * DeviceInfo that the loop then fills in. Vid and Pid are set to empty strings. An empty Pid
     * is the case GpiConfiguration.GetFeatureViewPane handles by passing the device name to its UI
     * instead.
     */
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException
    {   
          ArrayList<DeviceInfo> attachedDevices = new ArrayList<>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
         
           // The loop variable shadows the static Info field, so inside the loop Info is the new
           // DeviceInfo, not the list.
           for(DeviceInfo Info : attachedDevices)
            { 
                
                Info.setDeviceName(deviceName.getDeviceName());
                Info.setManufacturer("Pelnobex Systems Pvt. Ltd.");
                Info.setHostInterface("ETHERNET");
                Info.setConfigMem("SPI Flash");
                Info.setFPGA("Xilinx Artix 7");
                Info.setSerialNumber(deviceName.getDeviceSerial());
                Info.setVid("");
                Info.setPid("");
                Info.setFrendlyName(deviceName.getFrendlyName());
                Info.setPort(deviceName.getPort());
                Info.setUserID(deviceName.getUserID());
                Info.setUniqueID(deviceName.getUniqueID());
                Info.setUserName(deviceName.getUserName());
                Info.setPassword(deviceName.getPassword());
            }
        
           Info = new ArrayList<>();
          return attachedDevices;
    }
    
    
    private DeviceInfo deviceInfo;       
    
    public EthernetSolidStateRelay4ChannelDevice(DeviceInfo deviceInfo)         
    {
        this.deviceInfo = deviceInfo;
    }   
    
    @Override
    public boolean IsDevice()
    {
        return true;
    }
    
    @Override
    public boolean IsFeature()
    {
        return false;
    }

    @Override
    public String GetFeatureName()
    {
        return "";
    }
    
    @Override
    public DeviceInfo GetDeviceInfo()
    {
        return deviceInfo;
    }
    
    @Override
    public Parent GetDeviceInfoViewPane() throws Exception
    {
        // Builds a fresh DeviceInfo from the stored one and asks that object for its view pane.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }
    
    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() 
    {      
           // A new list and new feature objects are created on every call. The order is GPO, GPI,
           // ADC, relay, and every feature receives this node's DeviceInfo.
           List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();  
           deviceFeatureList.add(new GpoConfiguration(deviceInfo));
           deviceFeatureList.add(new GpiConfiguration(deviceInfo));
           deviceFeatureList.add(new AdcConfiguration(deviceInfo));
           deviceFeatureList.add(new RelayConfiguration(deviceInfo));
           return deviceFeatureList;
    }
    
    @Override
    public ImageView GetIv() {
        // JavaFX resolves a scheme-less image path against the classpath, and each call loads a
        // new Image.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
