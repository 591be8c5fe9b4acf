/*
 * Fills one device-list entry with fixed values: it counts as a device, not a feature, is named
 * "No Device Found", has no features, an empty image and no view pane, and returns only the
 * DeviceInfo passed to its constructor.
 */
package gpio.devices.nodevice;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceInterface;
import gpio.deviceinfo.DeviceListNode;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.image.ImageView;

public class NoDevice implements DeviceListNode, DeviceInterface {

    private DeviceInfo deviceInfo;

    public NoDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public DeviceInfo GetDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public Parent GetDeviceInfoViewPane() throws Exception {
        // Callers get null instead of a pane, so code that shows this view must handle a missing
        // node.
        return null;
    }

    @Override
    public List<DeviceFeatureInterface> GetDeviceFeatures() {
        return new ArrayList<>();
    }

    @Override
    public ImageView GetIv() {
        return new ImageView();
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
        return "No Device Found";
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        // Renaming is refused with an exception, so no name mapping can be stored through this
        // type.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
