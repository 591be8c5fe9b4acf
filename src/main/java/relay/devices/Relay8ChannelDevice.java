/*
 * Represents one USB relay board model in the device list, and this model offers relay control
 * only. The static GetAttachedDevices turns a DeviceName into a single DeviceInfo carrying this
 * model's constant manufacturer, host interface, VID and PID. Each instance wraps one DeviceInfo,
 * reports itself as a device, and exposes a single relay configuration bound to it.
 */
package relay.devices;

import exception.GpioException;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceInterface;
import gpio.deviceinfo.DeviceListNode;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import relay.configuration.RelayConfiguration;

public class Relay8ChannelDevice implements DeviceInterface,DeviceListNode{
    static List<DeviceInfo> Info = new ArrayList<>();
    static File file = new File("");
    /**
     * The path is that of the JVM working directory, since new File("") is relative to it; it is
     * read once, at class load.
     */
    static String absolutePath = file.getAbsolutePath();
    
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;

    private DeviceInfo deviceInfo;
        
    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException{
        // Exactly one DeviceInfo goes into the list, so the loop body executes a single time.
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));
        // The loop variable shadows the static Info field, so only the new list element is
        // modified. The identity values come from deviceName, and the fixed values are specific to
        // this model.
        for (DeviceInfo Info : attachedDevices) {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Acme Electronics Inc.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            Info.setPid("0C02");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }
        
        // Every call swaps the static Info list for a new empty one, independent of the list being
        // returned.
        Info = new ArrayList<>();
        
        return attachedDevices;
    }

    public Relay8ChannelDevice(DeviceInfo deviceInfo){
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
        // Delegates to a new DeviceInfo built from the stored one; any exception it raises reaches
        // the caller unchanged.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures(){
        // Unlike the four-feature models, this list holds only the relay configuration, and a new
        // list is built on each call.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv(){
        // A fresh Image is created per call from a classpath-relative path.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }
    
    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber){
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
