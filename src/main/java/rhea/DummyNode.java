package rhea;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * This class represents a dummy node object that is added as the root node of
 * the TreeView so that the TreeView looks like a list of devices connected
 */
class DummyNode implements DeviceListNode {

    /**
     * Reports itself as a device so tree cells take the device branch for the root.
     */
    @Override
    public boolean IsDevice() {
        return true;
    }

    @Override
    public boolean IsFeature() {
        return false;
    }

    @Override
    public DeviceInfo GetDeviceInfo() {
        return new DeviceInfo("Dummy Node");
    }

    @Override
    public String GetFeatureName() {
        return "Dummy Node";
    }
    
    

    /**
     * A new ImageView per call, since one ImageView node can only sit in one parent.
     */
    @Override
    public ImageView GetIv() {
        return new ImageView(new Image("devices/graphics/device.png"));
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
