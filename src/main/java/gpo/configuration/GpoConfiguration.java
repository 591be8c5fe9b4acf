/*
 * Presents the GPO feature of one device as a feature node in the device list. It keeps the
 * DeviceInfo it was given and builds its settings pane on demand. GetFeatureViewPane loads
 * GpoConfigurationView.fxml from this class's package and hands the DeviceInfo to the view's
 * controller. Only after that does it call InitializeUI with a key for the device.
 */
package gpo.configuration;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

/**
 * GPO Configuration class.
 */
public class GpoConfiguration implements DeviceFeatureInterface, DeviceListNode {

    private final String FeatureName = "GPO";
    private DeviceInfo deviceInfo;

    public GpoConfiguration(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Returns False
     *
     * @return
     */
    @Override
    public boolean IsDevice() {
        return false;
    }

    /**
     * Returns True
     *
     * @return
     */
    @Override
    public boolean IsFeature() {
        return true;
    }

    /**
     * Return referenced DeviceInfo Object
     *
     * @return
     */
    @Override
    public DeviceInfo GetDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Returns GPO
     *
     * @return
     */
    @Override
    public String GetFeatureName() {
        return FeatureName;
    }

    @Override
    public ImageView GetIv() {

        // Each call builds a new ImageView, because one JavaFX node can sit in only one place in
        // the scene graph.
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }

    /**
     * Returns an AnchorPane
     *
     * @return AnchorPane
     * @throws Exception
     */
    @Override
    public Parent GetFeatureViewPane() throws Exception {

        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(getClass().getResource("GpoConfigurationView.fxml"));

        // The controller exists only after load(), so this call must come before getController().
        AnchorPane nesoInfoView = loader.load();

        GpoConfigurationViewController Controller = loader.getController();

        Controller.setDeviceInfo(this.GetDeviceInfo());
        // A non-empty PID such as "2001" is used as the key; an empty PID falls back to the device
        // name. A null PID would throw here.
        Controller.InitializeUI(this.deviceInfo.getPid().isEmpty() ? this.deviceInfo.getDeviceName() : this.deviceInfo.getPid());

        return nesoInfoView;
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
