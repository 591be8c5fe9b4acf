/*
 * JAXB-mappable bean for a device's name, port name and friendly name. JAXB needs the no-argument
 * constructor to create instances. The one-argument constructor fills only the device name and
 * leaves the other two null.
 */
package gpio.gpiomodel;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DeviceModel {

    private String DeviceName;
    private String portName;
    private String FrendlyName;

    public DeviceModel() {
    }

    
    /**
     * The annotation is on the getter, so JAXB binds each property through its accessors.
     */
    @XmlElement
    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    @XmlElement
    public String getFrendlyName() {
        return FrendlyName;
    }

    public void setFrendlyName(String FrendlyName) {
        this.FrendlyName = FrendlyName;
    }

    @XmlElement
    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String DeviceName) {
        this.DeviceName = DeviceName;
    }

    public DeviceModel(String DeviceName) {
        this.DeviceName = DeviceName;
    }
}
