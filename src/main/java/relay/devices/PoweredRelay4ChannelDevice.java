/*
 * Turns a DeviceName into a device record and wraps that record as a node in the device list. The
 * static GetAttachedDevices creates one DeviceInfo, sets fixed manufacturer, host interface, Vid
 * and Pid values on it, and copies in the serial, friendly name, port and IDs from the DeviceName.
 * It returns that record in a new list. An instance built around a record reports itself as a
 * device, not a feature, and hands the record to every feature configuration it creates.
 */
package relay.devices;

import exception.GpioException;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceInterface;
import gpio.deviceinfo.DeviceName;
import gpio.deviceinfo.DeviceNameModel;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class PoweredRelay4ChannelDevice implements DeviceInterface, gpio.deviceinfo.DeviceListNode
{

    static java.util.List<DeviceInfo> Info = new java.util.ArrayList<DeviceInfo>();

    public static java.util.ArrayList<DeviceInfo> GetAttachedDevices(DeviceName deviceName) throws GpioException
    {
        // Because the list holds exactly the one element from the array, the loop runs once. A
        // null deviceName raises a NullPointerException at this line.
        java.util.ArrayList<DeviceInfo> attachedDevices = new java.util.ArrayList<>(java.util.Arrays.asList(new DeviceInfo(deviceName.getDeviceName())));

        for (DeviceInfo Info : attachedDevices)
        {
            Info.setDeviceName(deviceName.getDeviceName());
            Info.setManufacturer("Acme Devices Inc.");
            Info.setHostInterface("USB");
            Info.setSerialNumber(deviceName.getDeviceSerial());
            Info.setVid("2A19");
            // Pid 0C07 is the only value that distinguishes this class's record from those of the
            // other device classes in this package, which all set Vid 2A19.
            Info.setPid("0C07");
            Info.setFrendlyName(deviceName.getFrendlyName());
            Info.setPort(deviceName.getPort());
            Info.setUserID(deviceName.getUserID());
            Info.setUniqueID(deviceName.getUniqueID());
        }

        // The class-wide Info list is replaced with a new empty list on each call and is not the
        // list that is returned.
        PoweredRelay4ChannelDevice.Info = new java.util.ArrayList<DeviceInfo>();

        return attachedDevices;
    }

    static java.io.File file = new java.io.File("");
    static String absolutePath = file.getAbsolutePath();

    static DeviceNameModel deviceNameMapper;
    static java.util.List<String> deviceName;

    private DeviceInfo deviceInfo;

    public PoweredRelay4ChannelDevice(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber)
    {

        throw new UnsupportedOperationException("Not supported yet.");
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
        return this.deviceInfo;
    }

    @Override
    public javafx.scene.Parent GetDeviceInfoViewPane() throws Exception
    {
        return new DeviceInfo(this.deviceInfo).GetFeatureViewPane();
    }

    @Override
    public java.util.List<DeviceFeatureInterface> GetDeviceFeatures()
    {
        // The features are added as GPO, GPI, ADC, then relay, each constructed from the same
        // deviceInfo object.
        java.util.List<DeviceFeatureInterface> deviceFeatureList = new java.util.ArrayList<DeviceFeatureInterface>();

        deviceFeatureList.add(new gpo.configuration.GpoConfiguration(this.deviceInfo));
        deviceFeatureList.add(new gpi.configuration.GpiConfiguration(this.deviceInfo));
        deviceFeatureList.add(new adc.configuration.AdcConfiguration(this.deviceInfo));
        deviceFeatureList.add(new relay.configuration.RelayConfiguration(this.deviceInfo));
        return deviceFeatureList;
    }

    @Override
    public ImageView GetIv()
    {
        // Builds a new Image from the classpath resource and a new ImageView on each call, so
        // every caller receives its own node.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }
}
