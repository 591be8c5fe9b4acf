/*
 * Represents the ADC feature of one device as a node in the device list. It reports itself as a
 * feature rather than a device, and supplies a fixed name and icon. Its view is built by loading
 * AdcConfigurationView.fxml and handing the wrapped DeviceInfo to that view's controller.
 */
package adc.configuration;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class AdcConfiguration implements DeviceFeatureInterface, DeviceListNode {

   private final String FeatureName = "ADC";
   private DeviceInfo deviceInfo;

   public AdcConfiguration(DeviceInfo deviceInfo) {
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
      return deviceInfo;
   }

   @Override
   public String GetFeatureName() {
      return FeatureName;
   }

   /**
    * A new Image and ImageView are built on every call, so callers do not share one view node.
    */
   @Override
   public ImageView GetIv() {

      return new ImageView(new Image("gpio/aicons/feature.png"));
   }

   @Override
   public Parent GetFeatureViewPane() throws Exception {//load the ADC configuration view
      FXMLLoader loader = new FXMLLoader();
      loader.setLocation(getClass().getResource("AdcConfigurationView.fxml"));


      AnchorPane nesoInfoView = loader.load();

      // The FXML must declare AdcConfigurationViewController as its controller, or this cast
      // throws ClassCastException.
      final AdcConfigurationViewController Controller = (AdcConfigurationViewController) loader.getController();
      Controller.setDeviceInfo(deviceInfo);

      // setDeviceInfo runs before InitializeUI, so the controller already holds the device when it
      // initializes. The label passed in is the PID, or the device name when the PID is an empty
      // string.
      Controller.InitializeUI(deviceInfo.getPid().isEmpty() ? deviceInfo.getDeviceName() : deviceInfo.getPid());

      return nesoInfoView;
   }

   @Override
   public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
      // Renaming through this node is not handled: every call throws
      // UnsupportedOperationException.
      throw new UnsupportedOperationException("Not supported yet.");
   }
}
