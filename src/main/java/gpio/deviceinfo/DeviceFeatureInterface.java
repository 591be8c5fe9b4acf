/*
 * Declares the three calls every device feature gives the UI: its view pane, its icon and its
 * display name.
 */
package gpio.deviceinfo;

import javafx.scene.Parent;
import javafx.scene.image.ImageView;

public interface DeviceFeatureInterface 
{
	public Parent GetFeatureViewPane() throws Exception;
	public ImageView GetIv();
	public String GetFeatureName();
}
