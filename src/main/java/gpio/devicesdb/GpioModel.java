/*
 * Keeps four separate lists of GpioName entries, for GPO, GPI, ADC and relay channels, and
 * persists all of them together as one XML file per device. Each channel section follows the same
 * pattern. An add method upserts by integer serial, which the entry stores as its decimal text. A
 * private finder scans that list for the matching text, a getter flattens the match into a string
 * list or returns null, and a remove method deletes by serial text. loadNameMappings and
 * saveNameMappings work on a GpioModel that is passed in or returned rather than on this instance,
 * so loading yields a new object the caller must keep.
 */
package gpio.devicesdb;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement
public class GpioModel {

    /**
     * Each list starts empty, so a model built by the constructor or by load's fallback can be
     * searched and appended to without null checks.
     */
    @XmlElementWrapper
    private List<GpioName> GpoMappingList = new ArrayList<GpioName>();

    @XmlElementWrapper
    private List<GpioName> GpiMappingList = new ArrayList<GpioName>();

    @XmlElementWrapper
    private List<GpioName> AdcMappingList = new ArrayList<GpioName>();

    @XmlElementWrapper
    private List<GpioName> RelayMappingList = new ArrayList<GpioName>();

    public GpioModel() {

    }

    /*GPO Mapping Section*/
    public void addGpoNameSerialMapping(String Name, int Serial, String referenceName, String childInformation, boolean high) {
        // An existing GPO entry with serial 5 is updated in place, so repeated adds for one serial
        // never create a second entry. The update sets Name but leaves GpiName, AdcName and
        // RelayName as they were.
        GpioName mappingEntry = getMappingEntryBySerial(Serial);
        if (mappingEntry != null) {
            mappingEntry.setName(Name);
            mappingEntry.setGpioName(referenceName);
            mappingEntry.setHigh(high);
            mappingEntry.setChildInformation(childInformation);
            return;
        }
        // A new entry gets Name copied into all four name fields by the GpioName constructor, and
        // the integer serial 5 becomes the text "5" used by every later lookup.
        mappingEntry = new GpioName(Name, Serial + "", referenceName, childInformation);
        mappingEntry.setHigh(high);
        GpoMappingList.add(mappingEntry);
    }

    public void updateGpoSerialMapping(String Name, String Serial) {
    }

    /**
     * Matching is by exact text, so the argument must be written the way add stored it: "5"
     * matches serial 5, "05" does not.
     */
    public void removeGpoNameSerialMapping(String Serial) {
        if (this.GpoMappingList.size() > 0) {
            for (int i = 0; i < this.GpoMappingList.size(); i++) {
                if (this.GpoMappingList.get(i).getDeviceSerial().equals(Serial)) {
                    this.GpoMappingList.remove(i);
                }
            }
        }
    }

    private GpioName getMappingEntryBySerial(int Serial) {
        for (GpioName mappingEntry : this.GpoMappingList) {
            // Entries with no serial are skipped. The int is turned into text before comparing
            // because entries hold the serial as a string.
            if (mappingEntry.getDeviceSerial() != null && mappingEntry.getDeviceSerial().equals(Serial + "")) {
                return mappingEntry;
            }
        }
        return null;
    }

    /**
     * Result order is name, serial text, reference name, child information, then the high flag as
     * "true" or "false", for example ["Pump", "5", "ref", "info", "true"]. Null, not an empty
     * list, signals that no entry has this serial.
     */
    public List<String> getGpoNameBySerial(int Serial) {
        GpioName mappingEntry = getMappingEntryBySerial(Serial);
        List<String> deviceDetailList = new ArrayList<>();
        if (mappingEntry != null) {
            deviceDetailList.add(mappingEntry.getName());
            deviceDetailList.add(mappingEntry.getDeviceSerial());
            deviceDetailList.add(mappingEntry.getGpioName());
            deviceDetailList.add(mappingEntry.getChildInformation());
            deviceDetailList.add(mappingEntry.isHigh() + "");
            return deviceDetailList;
        }
        return null;
    }

    /**
     * Returns the backing list itself, so edits by the caller change this model and what gets
     * saved.
     */
    public List<GpioName> getGpoMappingList() {
        return this.GpoMappingList;
    }
    /*GPO Mapping Section*/

    /*GPI Mapping Section*/
    public void addGpiNameSerialMapping(String Name, int Serial, String referenceName, String childInformation) {
        // GPI entries carry no high flag. An update rewrites GpiName, the field the GPI getter
        // reads, rather than Name.
        GpioName mappingEntry = getGpiMappingEntryBySerial(Serial);
        if (mappingEntry != null) {
            mappingEntry.setGpiName(Name);
            mappingEntry.setGpioName(referenceName);
            mappingEntry.setChildInformation(childInformation);
            return;
        }
        GpiMappingList.add(new GpioName(Name, Serial + "", referenceName, childInformation));
    }

    private GpioName getGpiMappingEntryBySerial(int Serial) {
        for (GpioName mappingEntry : this.GpiMappingList) {
            if (mappingEntry.getDeviceSerial() != null && mappingEntry.getDeviceSerial().equals(Serial + "")) {
                return mappingEntry;
            }
        }
        return null;
    }

    /**
     * Same shape as the GPO result minus the high flag: four elements, starting with GpiName.
     */
    public List<String> getGpiNameBySerial(int Serial) {
        GpioName mappingEntry = getGpiMappingEntryBySerial(Serial);
        List<String> deviceDetailList = new ArrayList<>();
        if (mappingEntry != null) {
            deviceDetailList.add(mappingEntry.getGpiName());
            deviceDetailList.add(mappingEntry.getDeviceSerial());
            deviceDetailList.add(mappingEntry.getGpioName());
            deviceDetailList.add(mappingEntry.getChildInformation());
            return deviceDetailList;
        }
        return null;
    }

    public void removeGpiNameSerialMapping(String Serial) {
        if (this.GpiMappingList.size() > 0) {
            for (int i = 0; i < this.GpiMappingList.size(); i++) {
                // Serial text is compared exactly, as in the GPO removal.
                if (this.GpiMappingList.get(i).getDeviceSerial().equals(Serial)) {
                    this.GpiMappingList.remove(i);
                }
            }
        }
    }

    /**
     * Live backing list, as with the GPO list.
     */
    public List<GpioName> getGpiMappingList() {
        return this.GpiMappingList;
    }
    /*GPI Mapping Section*/

    /*ADC Mapping Section*/
    public void addAdcNameSerialMapping(String Name, int Serial, String referenceName, String childInformation) {
        GpioName mappingEntry = getAdcMappingEntryBySerial(Serial);
        if (mappingEntry != null) {
            // An update writes AdcName, which is the first element getAdcNameBySerial returns.
            mappingEntry.setAdcName(Name);
            mappingEntry.setGpioName(referenceName);
            mappingEntry.setChildInformation(childInformation);
            return;
        }
        AdcMappingList.add(new GpioName(Name, Serial + "", referenceName, childInformation));
    }

    private GpioName getAdcMappingEntryBySerial(int Serial) {
        for (GpioName mappingEntry : this.AdcMappingList) {
            if (mappingEntry.getDeviceSerial() != null && mappingEntry.getDeviceSerial().equals(Serial + "")) {
                return mappingEntry;
            }
        }
        return null;
    }

    /**
     * Returns four elements, ADC name, serial text, reference name and child information, or null
     * when no entry has this serial.
     */
    public List<String> getAdcNameBySerial(int Serial) {
        GpioName mappingEntry = getAdcMappingEntryBySerial(Serial);
        List<String> deviceDetailList = new ArrayList<>();
        if (mappingEntry != null) {
            deviceDetailList.add(mappingEntry.getAdcName());
            deviceDetailList.add(mappingEntry.getDeviceSerial());
            deviceDetailList.add(mappingEntry.getGpioName());
            deviceDetailList.add(mappingEntry.getChildInformation());
            return deviceDetailList;
        }
        return null;
    }

    public void removeAdcNameSerialMapping(String Serial) {
        if (this.AdcMappingList.size() > 0) {
            for (int i = 0; i < this.AdcMappingList.size(); i++) {
                if (this.AdcMappingList.get(i).getDeviceSerial().equals(Serial)) {
                    this.AdcMappingList.remove(i);
                }
            }
        }
    }

    public List<GpioName> getAdcMappingList() {
        return this.AdcMappingList;
    }
    /*ADC Mapping Section*/

    /*Relay Name Mapping Section*/
    public void addRelayNameSerialMapping(String Name, int Serial, String referenceName, String childInformation, boolean high) {
        // Relay entries, like GPO ones, keep a high flag, which is set on creation and rewritten
        // on every update.
        GpioName mappingEntry = getRelayMappingEntryBySerial(Serial);
        if (mappingEntry != null) {
            // Only RelayName changes among the name fields; the others keep the values the
            // constructor first copied in.
            mappingEntry.setRelayName(Name);
            mappingEntry.setGpioName(referenceName);
            mappingEntry.setChildInformation(childInformation);
            mappingEntry.setHigh(high);
            return;
        }
        mappingEntry = new GpioName(Name, Serial + "", referenceName, childInformation);
        mappingEntry.setHigh(high);
        RelayMappingList.add(mappingEntry);
    }

    public void updateRelaySerialMapping(String Name, String Serial) {
    }

    public void removeRelayNameSerialMapping(String Serial) {
        if (this.RelayMappingList.size() > 0) {
            for (int i = 0; i < this.RelayMappingList.size(); i++) {
                if (this.RelayMappingList.get(i).getDeviceSerial().equals(Serial)) {
                    this.RelayMappingList.remove(i);
                }
            }
        }
    }

    private GpioName getRelayMappingEntryBySerial(int Serial) {
        for (GpioName mappingEntry : this.RelayMappingList) {
            if (mappingEntry.getDeviceSerial() != null && mappingEntry.getDeviceSerial().equals(Serial + "")) {
                return mappingEntry;
            }
        }
        return null;
    }

    /**
     * Five elements like the GPO result, but led by RelayName and ending in the high flag text.
     */
    public List<String> getRelayNameBySerial(int Serial) {
        GpioName mappingEntry = getRelayMappingEntryBySerial(Serial);
        List<String> deviceDetailList = new ArrayList<>();
        if (mappingEntry != null) {
            deviceDetailList.add(mappingEntry.getRelayName());
            deviceDetailList.add(mappingEntry.getDeviceSerial());
            deviceDetailList.add(mappingEntry.getGpioName());
            deviceDetailList.add(mappingEntry.getChildInformation());
            deviceDetailList.add(mappingEntry.isHigh() + "");
            return deviceDetailList;
        }
        return null;
    }

    /**
     * Live backing list, as with the other channels.
     */
    public List<GpioName> getRelayMappingList() {
        return this.RelayMappingList;
    }
    /*Relay Name Mapping Section*/

    /*Common Configuration Setting*/
    public GpioModel loadNameMappings(DeviceInfo deviceInfo) {
        File DeviceNameMapppingsFile;
        GpioModel deviceNameMapper = null;
        // The file name is the home path with the unique ID, a dot, the PID and ".xml" appended
        // directly, with no separator added after the home path; ID "A1" and PID "7" give the home
        // path followed by "A1.7.xml". saveNameMappings builds the same name, so a saved model is
        // found again here.
        DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "" + deviceInfo.getUniqueID() + "." + deviceInfo.getPid() + ".xml");
        // A missing file is not an error; the caller gets an empty model.
        if (DeviceNameMapppingsFile.exists()) {
            try {
                JAXBContext context = JAXBContext.newInstance(GpioModel.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // parse without DTDs or external entities
                XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                // try-with-resources closes the input stream whether or not unmarshalling
                // succeeds.
                try (FileInputStream inputStream = new FileInputStream(DeviceNameMapppingsFile)) {
                    // Unmarshalling from a stream reader built by this factory, rather than from
                    // the raw stream, is what makes the two settings above take effect.
                    XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(inputStream);
                    deviceNameMapper = (GpioModel) unmarshaller.unmarshal(xmlReader);
                }
            } catch (Exception ex) {
                // An unreadable file starts an empty model, as a missing one does.
                ex.printStackTrace();
                deviceNameMapper = new GpioModel();
            }
        } else {
            deviceNameMapper = new GpioModel();
        }
        // The loaded or fresh model is returned and this instance's own lists are left untouched,
        // so callers must use the return value.
        return deviceNameMapper;
    }

    public void saveNameMappings(GpioModel deviceNameMapper, DeviceInfo deviceInfo) {
        // FileWriter opens and truncates the target before marshalling starts, replacing any
        // earlier mappings file for this device. The writer is closed by try-with-resources.
        try (FileWriter fileWriter = new FileWriter(OSPath.basedOSTypeHomePath() + "" + deviceInfo.getUniqueID() + "." + deviceInfo.getPid() + ".xml")) {
            // A new JAXB context is built on each save, as in load.
            JAXBContext context = JAXBContext.newInstance(GpioModel.class);
            Marshaller marshaller = context.createMarshaller();
            // Indented output keeps the saved mappings file readable by hand.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(deviceNameMapper, fileWriter);
        } catch (Exception ex) {
            // Failures are printed and swallowed, so the caller is not told when the mappings were
            // not written.
            ex.printStackTrace();
        }
    }
    /*Common Configuration Setting*/

}
