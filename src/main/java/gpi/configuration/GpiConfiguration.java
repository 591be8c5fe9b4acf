/*
 * Represents the GPI feature of a device as a list node that reports itself as a feature named
 * "GPI" and holds the device's DeviceInfo. Its view pane is loaded from an FXML file beside this
 * class. The controller that file creates is given the DeviceInfo first and is then initialised
 * with either the Pid or, when the Pid is empty, the device name.
 */
package gpi.configuration;

import gpio.deviceinfo.DeviceFeatureInterface;
import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceListNode;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class GpiConfiguration implements DeviceFeatureInterface, DeviceListNode
{     
     private final String FeatureName = "GPI";    
    
    private DeviceInfo deviceInfo;   
    
   
    
    public GpiConfiguration(DeviceInfo deviceInfo)     
    {
        this.deviceInfo = deviceInfo;
    }
    
   @Override
    public boolean IsDevice()
    {
        return false;
    }
    
    @Override
    public boolean IsFeature()
    {
        return true;
    }
    
    @Override
    public DeviceInfo GetDeviceInfo()
    {
        return deviceInfo;
    }
    
    @Override
    public String GetFeatureName()
    {
        return FeatureName;
    }       
    
     @Override
    public ImageView GetIv() { 
        return new ImageView(new Image("gpio/aicons/feature.png"));
    }
    
    @Override
    public Parent GetFeatureViewPane() throws Exception
    {        
        FXMLLoader loader = new FXMLLoader(); 
        // getResource resolves the bare name relative to this class's package, so the FXML file
        // must sit in gpi/configuration on the classpath.
        loader.setLocation(getClass().getResource("GpiConfigurationView.fxml")); 
            AnchorPane nesoInfoView = (AnchorPane) loader.load();
             // The controller exists only after load(), so both calls below must follow it. The
             // cast requires the FXML to declare GpiConfigurationViewController as its controller.
             GpiConfigurationViewController Controller = (GpiConfigurationViewController) loader.getController();
             Controller.setDeviceInfo(deviceInfo);
             // Devices with an empty Pid, such as those built by the relay device classes'
             // GetAttachedDevices, are identified to the UI by their device name.
             Controller.InitializeUI(deviceInfo.getPid().isEmpty()? deviceInfo.getDeviceName() : deviceInfo.getPid());   
            return nesoInfoView;             
    }

    @Override
    public void addDeviceNameSerialMapping(String NewName, String serialNumber) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
       

   
}
