/*
 * Describes a device for the UI: its info pane, its feature list, its icon and its DeviceInfo.
 */
package gpio.deviceinfo;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.image.ImageView;

public interface DeviceInterface {

	public Parent GetDeviceInfoViewPane() throws Exception;
	public List<DeviceFeatureInterface> GetDeviceFeatures();
    public ImageView  GetIv();
    public DeviceInfo  GetDeviceInfo();  
}
