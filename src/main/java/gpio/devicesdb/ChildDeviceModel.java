/*
 * Holds three XML-wrapped lists of ChildDeviceName entries under one JAXB root element, though the
 * methods here only read or write the GPO list. Adding a mapping updates the GPO entry with the
 * same index in place or appends a new one, and lookup by index returns that entry as a
 * two-element string list.
 */
package gpio.devicesdb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChildDeviceModel {

    @XmlElementWrapper
    private List<ChildDeviceName> GpoMappingList = new ArrayList<>();

    @XmlElementWrapper
    private List<ChildDeviceName> GpiMappingList = new ArrayList<>();

    @XmlElementWrapper
    private List<ChildDeviceName> AdcMappingList = new ArrayList<>();

    public ChildDeviceModel() {
    }

    public void addGpoNameSerialMapping(String Name, int IOIndex) {
        ChildDeviceName mappingEntry = getMappingEntryBySerial(IOIndex);
        if (mappingEntry != null) {
            mappingEntry.setGpioName(Name);
            mappingEntry.setIOIndex(IOIndex);
            return;
        }
        GpoMappingList.add(new ChildDeviceName(Name, IOIndex));
    }

    public void updateGpoSerialMapping(String Name, String Serial) {
    }

    public void removeGpoNameSerialMapping(String Serial) {
    }

    private ChildDeviceName getMappingEntryBySerial(int Serial) {
        for (ChildDeviceName mappingEntry : this.GpoMappingList) {
            // Entries with a null name are passed over, so adding index 3 when the only index-3
            // entry has no name appends a second index-3 entry.
            if (mappingEntry.getGpioName() != null && mappingEntry.getIOIndex() == Serial) {
                return mappingEntry;
            }
        }
        return null;
    }

    public List<String> getGpoNameBySerial(int Serial) {
        ChildDeviceName mappingEntry = getMappingEntryBySerial(Serial);
        List<String> deviceDetailList = new ArrayList<>();
        // Callers get null, not an empty list, when nothing matches; a hit on name "Pump" with
        // index 3 gives ["Pump", "3"].
        if (mappingEntry != null) {
            deviceDetailList.add(mappingEntry.getGpioName());
            deviceDetailList.add(mappingEntry.getIOIndex() + "");
            return deviceDetailList;
        }
        return null;
    }

}
