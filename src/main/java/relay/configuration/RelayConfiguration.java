/*
 * Provides the relay feature node for a device. It reports itself as a feature named RELAY and, on
 * request, loads its FXML view and hands the shared DeviceInfo to that view's controller.
 */
package relay.configuration;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class RelayConfiguration implements DeviceFeatureInterface, DeviceListNode {

    private final String FeatureName = "RELAY";
    private DeviceInfo deviceInfo;

    public RelayConfiguration(DeviceInfo deviceInfo) {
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

    @Override
    public Parent GetFeatureViewPane() throws Exception {

        FXMLLoader loader = new FXMLLoader();
        // getResource resolves the FXML name relative to this class's package,
        // relay/configuration.
        loader.setLocation(getClass().getResource("RelayConfigurationView.fxml"));
        AnchorPane nesoInfoView = loader.load();
        RelayConfigurationViewController Controller = loader.getController();
        Controller.setDeviceInfo(deviceInfo);
        // The controller gets the device info before InitializeUI runs, which receives the PID, or
        // the device name when the PID is empty; a DeviceInfo made by
        // ProdigyZRX16.GetAttachedDevices passes "2506".
        Controller.InitializeUI(deviceInfo.getPid().isEmpty() ? deviceInfo.getDeviceName() : deviceInfo.getPid());
        return nesoInfoView;
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
