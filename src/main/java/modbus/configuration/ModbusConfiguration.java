/*
 * Presents the MODBUS feature of one device as a feature node in the device list. It keeps the
 * DeviceInfo it was given and loads ModbusConfigurationView.fxml from this class's package when
 * its pane is requested. The loaded controller gets the DeviceInfo first, then InitializeUI with
 * the PID, or with the device name when the PID is empty.
 */
package modbus.configuration;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class ModbusConfiguration implements DeviceFeatureInterface, DeviceListNode
{
    private final String FeatureName = "MODBUS";
    private DeviceInfo deviceInfo;

    /**
     * ModbusConfiguration
     * @param deviceInfo
     */
    public ModbusConfiguration(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public boolean IsDevice() {
        return false;
    }

    @Override
    public boolean IsFeature() {
        return true;
    }

    @Override
    public DeviceInfo GetDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public String GetFeatureName() {
        return FeatureName;
    }

    @Override
    public ImageView GetIv() {
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }

    /**
     * getFeatureViewPane
     * @return
     * @throws Exception
     */
    @Override
    public Parent GetFeatureViewPane() throws Exception {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("ModbusConfigurationView.fxml"));
        // load() creates the controller, so it must run before getController().
        AnchorPane nesoInfoView = loader.load();
        ModbusConfigurationViewController Controller = loader.getController();
        Controller.setDeviceInfo(this.GetDeviceInfo());
        // With PID "2002" the key is "2002". With an empty PID it is the device name, and a null
        // PID throws.
        Controller.InitializeUI(this.deviceInfo.getPid().isEmpty() ? this.deviceInfo.getDeviceName() : this.deviceInfo.getPid());
        return nesoInfoView;
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
