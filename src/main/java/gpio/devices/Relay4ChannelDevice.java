/*
 * Builds device records for one attached USB device and wraps a record as a device-list node. The
 * static GetAttachedDevices turns a DeviceName into a one-element list of DeviceInfo. That record
 * gets fixed manufacturer, host interface, vendor and product IDs, plus the name's serial, port
 * and IDs. An instance keeps that DeviceInfo and builds its info pane and its GPO, GPI, ADC and
 * relay features from it whenever asked. Static state is shared across instances and set at class
 * load, except the info list, which each factory call replaces.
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

public class Relay4ChannelDevice implements DeviceInterface,DeviceListNode
{

    /**
     * Shared by all instances; the static block creates it empty and every GetAttachedDevices call
     * replaces it with a new empty list.
     */
    static List<DeviceInfo> Info;
    static File file = new File("");
    /**
     * Computed once when the class loads: an empty-path File made absolute yields the current
     * working directory.
     */
    static String absolutePath = file.getAbsolutePath();
    static DeviceNameModel deviceNameMapper;
    static List<String> deviceName;
    private DeviceInfo deviceInfo;

    static
    {
        Info = new ArrayList<DeviceInfo>();
    }

    public static ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException
    {
        // Exactly one DeviceInfo is created, so the loop body runs once; the loop variable Info
        // shadows the static field only inside the loop.
        ArrayList<DeviceInfo> attachedDevices = new ArrayList<>(Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));

        for (DeviceInfo Info : attachedDevices)
        {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Sample Hardware Co.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            // Fixed vendor and product ID strings; the product ID is the only value here that
            // differs from the sibling channel-count classes.
            Info.setVid("2A19");
            Info.setPid("0C01");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }
        // After the loop Info again refers to the static field, so the shared list becomes a new
        // empty list while the returned list keeps its one entry.
        Info = new ArrayList<>();
        return attachedDevices;
    }

    public Relay4ChannelDevice(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public boolean IsDevice()
    {
        // Reports this node as a device, not a feature; that is why GetFeatureName returns an
        // empty string.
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
        // Each call wraps the stored record in a fresh DeviceInfo and returns that object's view
        // pane, never a cached one.
        return new DeviceInfo(deviceInfo).GetFeatureViewPane();
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures()
    {
        // A new list every call, ordered GPO, GPI, ADC, relay, where all four features read the
        // same DeviceInfo held by this instance.
        List<DeviceFeatureInterface> deviceFeatureList = new ArrayList<>();
        deviceFeatureList.add(new GpoConfiguration(deviceInfo));
        deviceFeatureList.add(new GpiConfiguration(deviceInfo));
        deviceFeatureList.add(new AdcConfiguration(deviceInfo));
        deviceFeatureList.add(new RelayConfiguration(deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv()
    {
        // JavaFX treats a scheme-less path as a classpath resource; a new Image and ImageView are
        // created per call.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
