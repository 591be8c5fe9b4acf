/*
 * Describes a device list that can be refreshed and shown as a view.
 */
package gpio.deviceinfo;

import javafx.scene.Parent;

public interface DeviceList
{
	void RefreshDeviceList();
	Parent GetDeviceListView();
}
