/*
 * Represents one named I/O channel row as JavaFX observable properties, so table cells and buttons
 * can bind to its fields, while the annotated getters give JAXB the values to write and read back.
 * The four-argument constructor copies one name into the general, GPI, ADC and relay name fields.
 * This lets GpioModel keep any channel kind in the same type and read only the field for its
 * section. The remaining properties hold display state such as selection, high and low flags,
 * button styles and the ADC reading.
 */
package gpio.devicesdb;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class GpioName {

    /**
     * Holds the reference name passed to GpioModel's add methods as referenceName.
     */
    private final StringProperty GpioName = new SimpleStringProperty();// for saved reference
    private final StringProperty SNO = new SimpleStringProperty(); // SNO
    /**
     * The serial text is the key GpioModel searches on; it holds the decimal form of an int
     * serial, such as "5".
     */
    private final StringProperty Serial = new SimpleStringProperty(); //serial
    private final StringProperty Name = new SimpleStringProperty(); //Name
    private final StringProperty GpiName = new SimpleStringProperty(); // GPI  Name
    private final StringProperty AdcName = new SimpleStringProperty(); // ADC Name
    private final StringProperty RelayName = new SimpleStringProperty(); // Relay Name
    /**
     * High and Low are separate properties. Setting one here never changes the other, so keeping
     * them opposite falls to the code that calls these setters.
     */
    private final SimpleBooleanProperty High = new SimpleBooleanProperty(false); // Button set at high
    private final SimpleBooleanProperty Low = new SimpleBooleanProperty(true); // Button set at low
    private final StringProperty HighStyle = new SimpleStringProperty("-fx-background-color: #fc972c; -fx-background-radius: 4;"); // button style for when high set
    private final StringProperty lowStyle = new SimpleStringProperty("-fx-background-color: #fc972c; -fx-text-fill: black; -fx-background-radius: 4;");// button style for when low set
    private final StringProperty ReadAdc = new SimpleStringProperty(); // ADC reading
    /**
     * Label for the high state, starting as "OFF" until a caller sets it.
     */
    private final StringProperty HighName = new SimpleStringProperty("OFF"); // high state label
    /**
     * A plain String rather than a property, so bound UI controls cannot observe changes to it.
     */
    private String childInformation;
    private final SimpleBooleanProperty Selected = new SimpleBooleanProperty(false); // button selected or not
    private final StringProperty IOIndex = new SimpleStringProperty(); //Index

    public final StringProperty IOIndexProperty() {
        return this.IOIndex;
    }

    @XmlElement
    public final String getIOIndex() {
        // IOIndex is kept as text here, unlike the int index in ChildDeviceName.
        return this.IOIndexProperty().get();
    }

    public final void setIOIndex(String IOIndex) {
        this.IOIndexProperty().set(IOIndex);
    }

    public BooleanProperty selectedProperty() {
        return Selected;
    }

    public void setSelected(boolean Selected) {
        this.Selected.set(Selected);
    }

    public boolean isSelected() {
        return Selected.get();
    }

    /**
     * XmlTransient keeps the JavaFX property object itself out of the XML.
     */
    @XmlTransient
    public final BooleanProperty getHighProperty() {
        return High;
    }

    public final boolean isHigh() {
        return High.get();
    }

    public final void setHigh(boolean High) {
        this.High.set(High);
    }

    public BooleanProperty getLowProperty() {
        return Low;
    }

    public boolean isLow() {
        return Low.get();
    }

    public void setLow(boolean low) {
        this.Low.set(low);
    }

    public StringProperty getHighStyleProperty() {
        return HighStyle;
    }

    /**
     * Returns the current CSS text, not a boolean.
     */
    public String isHighStyle() {
        return HighStyle.get();
    }

    public void setHighStyle(String HighStyle) {
        this.HighStyle.set(HighStyle);
    }

    public StringProperty getLowStyleProperty() {
        return lowStyle;
    }

    public String isLowStyle() {
        return lowStyle.get();
    }

    public void setlowStyle(String lowStyle) {
        this.lowStyle.set(lowStyle);
    }

    public final StringProperty nameProperty() {
        return Name;
    }

    @XmlElement
    public String getDeviceSerial() {
        return this.Serial.get();
    }

    public void setDeviceSerial(String Serial) {
        this.Serial.set(Serial);
    }

    public final StringProperty deviceSerialProperty() {
        return Serial;
    }

    @XmlElement
    public String getChildInformation() {
        return childInformation;
    }

    public void setChildInformation(String childInformation) {
        this.childInformation = childInformation;
    }

    @XmlElement
    public final String getName() {
        return nameProperty().get();
    }

    public final void setName(String name) {
        nameProperty().set(name);
    }

    public final StringProperty GpiNameProperty() {
        return GpiName;
    }

    @XmlElement
    public final String getGpiName() {
        return this.GpiNameProperty().get();
    }

    public final void setGpiName(String name) {
        this.GpiNameProperty().set(name);
    }

    public final StringProperty GpioNameProperty() {
        return GpioName;
    }

    @XmlElement
    public final String getGpioName() {
        return this.GpioNameProperty().get();
    }

    public final void setGpioName(String name) {
        this.GpioNameProperty().set(name);
    }

    public final StringProperty AdcNameProperty() {
        return AdcName;
    }

    @XmlElement
    public final String getAdcName() {
        return this.AdcNameProperty().get();
    }

    public final void setAdcName(String AdcName) {
        this.AdcNameProperty().set(AdcName);
    }

    public final StringProperty SNOProperty() {
        return SNO;
    }

    @XmlElement
    public final String getSNO() {
        return this.SNOProperty().get();
    }

    public final void setSNO(String SNO) {
        this.SNOProperty().set(SNO);
    }

    public final StringProperty RelayNameProperty() {
        return RelayName;
    }

    @XmlElement
    public final String getRelayName() {
        return this.RelayNameProperty().get();
    }

    public final void setRelayName(String RelayName) {
        this.RelayNameProperty().set(RelayName);
    }

    public final StringProperty ReadAdcProperty() {
        return ReadAdc;
    }

    @XmlElement
    public final String getReadAdc() {
        return this.ReadAdcProperty().get();
    }

    public final void setReadAdc(String ReadAdc) {
        this.ReadAdcProperty().set(ReadAdc);
    }

    public final StringProperty HighNameProperty() {
        return HighName;
    }

    @XmlElement
    public final String getHighName() {
        return this.HighNameProperty().get();
    }

    public final void setHighName(String HighName) {
        this.HighNameProperty().set(HighName);
    }

    /**
     * The no-argument constructor lets JAXB create instances while unmarshalling; all names and
     * the serial start null.
     */
    public GpioName() {

    }

    /**
     * For example, ("Pump", "5", "ref", "info") makes getName, getGpiName, getAdcName and
     * getRelayName all return "Pump", getDeviceSerial return "5" and getGpioName return "ref",
     * while SNO, IOIndex and ReadAdc stay null.
     */
    public GpioName(String Name, String Serial, String referenceName, String childInformation) {
        this.GpioNameProperty().set(referenceName);
        this.Serial.set(Serial);
        this.childInformation = childInformation;
        this.nameProperty().set(Name);
        this.GpiNameProperty().set(Name);
        this.AdcNameProperty().set(Name);
        this.RelayNameProperty().set(Name);

    }

    /**
     * Unlike the constructor, this also stores Name in the reference field GpioName, so afterwards
     * getGpioName equals getName.
     */
    public void setGpioNameSerialMapping(String Name, String Serial, String childInformation) {
        this.GpioNameProperty().set(Name);
        this.Serial.set(Serial);
        this.childInformation = childInformation;
        this.nameProperty().set(Name);
        this.GpiNameProperty().set(Name);
        this.AdcNameProperty().set(Name);
        this.RelayNameProperty().set(Name);
    }

}
