/*
 * Carries one name and an integer I/O index, exposed to JAXB through the annotated getters.
 */
package gpio.devicesdb;

import javax.xml.bind.annotation.XmlElement;

public class ChildDeviceName {

    private String GpioName;
    private int IOIndex;

    @XmlElement
    public String getGpioName() {
        return this.GpioName;
    }

    public void setGpioName(String GpioName) {
        this.GpioName = GpioName;
    }

    @XmlElement
    public int getIOIndex() {
        return this.IOIndex;
    }

    public void setIOIndex(int IOIndex) {
        this.IOIndex = IOIndex;
    }

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public ChildDeviceName() {
    }

    public ChildDeviceName(String Name, int IOIndex) {
        this.GpioName = Name;
        this.IOIndex = IOIndex;
    }

}
