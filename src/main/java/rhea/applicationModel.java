/*
 * A JAXB root with field access: the two private fields, not the accessors, are what gets written
 * to and read from the XML.
 */
package rhea;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Window settings saved as ApplicationSettings.xml on exit and read back at start.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class applicationModel {

    /**
     * Boxed, so a size missing from the file stays null.
     */
    private Double height;
    private Double width;

    public Double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }
}
