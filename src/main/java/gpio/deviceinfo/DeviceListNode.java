/*
 * Describes a node in the device tree, which is a device or a feature, and its name-to-serial
 * mapping call.
 */
package gpio.deviceinfo;

import javafx.scene.image.ImageView;

public interface DeviceListNode 
{
	public boolean IsFeature();
	public boolean IsDevice();
	public String GetFeatureName();
	public DeviceInfo GetDeviceInfo();
	public ImageView GetIv();
	public void addDeviceNameSerialMapping(String Name, String Serial);
}
