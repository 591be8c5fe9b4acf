/*
 * Shows a modal, borderless window listing the indexes of one IO kind (GPO, GPI, ADC or RELAY,
 * picked by name) that have no name in the saved mapping model, and lets the user tick, rename and
 * add them. Callers set deviceInfo, run loadNameMappings, set name, count and pid, then call
 * addChildDevice, which blocks until the window closes. An index counts as taken when its decimal
 * string equals element 1 of a stored mapping. On ADD, each ticked row goes through
 * addDeviceNameSerialMapping, which stores it and rewrites the whole XML file. EditingCell reads
 * lastCancelled, set by the table's key handler, to drop edits ended with ESC.
 */
package gpio.devicesdb;

import basedonostypehomepath.OSPath;

import gpio.deviceinfo.DeviceInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class AddChildDevice {

    public String devicename;
    /**
     * Supplies the unique ID and pid that name the XML mapping file, so it must be set before
     * loadNameMappings or saveNameMappings runs.
     */
    private DeviceInfo deviceInfo;
    /**
     * getInstance hands this out whenever it is non-null.
     */
    public static AddChildDevice addChildDevice;
    /**
     * The table's key handler rewrites this on every key press, making it true only when that key
     * was ESC; EditingCell.cancelEdit reads it.
     */
    private boolean lastCancelled = false;
    /**
     * Holds the saved names for every IO kind; loadNameMappings fills it and saveNameMappings
     * writes it back whole.
     */
    GpioModel deviceNameMapper;
    /**
     * Number of indexes of the chosen kind; lists cover 0..count-1, or serials 64..63+count for
     * the five offset relay pids.
     */
    public int count;
    /**
     * IO kind, one of "GPO", "GPI", "ADC" or "RELAY"; it picks the labels, the index list, the
     * model method that stores a mapping, and the prefix of default names.
     */
    public String name;
    /**
     * Product id that selects 1-based ADC indexes for "0802" and offset-64 relay numbering for
     * 2001, 2002, 2504, 2505 and 2506.
     */
    public String pid;
    String referenceName;
    /**
     * Passed unchanged to every add*NameSerialMapping call on the model.
     */
    public String childInformation;
    /**
     * Names already in use; an index whose decimal string appears here is not offered. Only the
     * RELAY branch clears it, so it is an instance field whose entries otherwise carry over
     * between calls.
     */
    List<String> mainList = new ArrayList<>();
    /**
     * Window drag state: resizebottom marks a press that began a resize, dx and dy hold the gap
     * from the pointer to the bottom-right corner, and xOffset and yOffset hold the press point in
     * the scene.
     */
    private Boolean resizebottom = false;
    private double dx;
    private double dy;
    private double xOffset;
    private double yOffset;
    TableColumn checkColumn;
    /**
     * Built in addChildDevice; selectAllBoxes and the key filter work on it, so neither can run
     * before the window is built.
     */
    TableView addchildListTable;
    TableColumn<GpioName, String> itemColumn;
    TableColumn<GpioName, String> nameColumn;

    /**
     * Private, so instances come only from getInstance.
     */
    private AddChildDevice() {
    }

    /**
     * Returns the static instance if one is set, otherwise a new instance on each call, so state
     * such as name and count is not shared between those calls.
     */
    public static AddChildDevice getInstance() {
        if (addChildDevice != null) {
            return addChildDevice;
        } else {
            return new AddChildDevice();
        }
    }

    /**
     * Preconditions: name, count, pid and the mapper (via loadNameMappings) must be
     * set first; name and the mapper are dereferenced without null checks.
     */
    public void addChildDevice() {
        final Stage stage = new Stage();
        BorderPane borderPane = new BorderPane();
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10, 10, 10, 10));
        gridPane.setHgap(20);
        gridPane.setVgap(20);
        gridPane.setStyle("-fx-background-color:#35607e;");

        Label indexLabel = new Label("IO Index");
        indexLabel.setFont(new Font(17));
        // Any name other than ADC or RELAY, including GPO and GPI, keeps the "IO Index" label.
        if (name.equals("ADC")) {
            indexLabel.setText("ADC Index");
        } else if (name.equals("RELAY")) {
            indexLabel.setText("Relay Index");
        }
        ComboBox indexBox = new ComboBox();
        GridPane.setHalignment(indexBox, HPos.LEFT);
        GridPane.setHgrow(indexBox, Priority.ALWAYS);
        indexBox.setMaxSize(Double.MAX_VALUE, 5);
        List<String> ioList = new ArrayList<>();
        List<String> gpoList = new ArrayList<>();
        List<String> gpiList = new ArrayList<>();
        List<String> adcList = new ArrayList<>();
        List<String> relayList = new ArrayList<>();
        // Collects element 1 of each stored GPO, GPI and ADC mapping at serials 0..count-1, with
        // "" where there is none.
        for (int i = 0; i < count; i++) {
            gpoList.add(deviceNameMapper.getGpoNameBySerial(i) != null ? deviceNameMapper.getGpoNameBySerial(i).get(1) : "");
            gpiList.add(deviceNameMapper.getGpiNameBySerial(i) != null ? deviceNameMapper.getGpiNameBySerial(i).get(1) : "");
            adcList.add(deviceNameMapper.getAdcNameBySerial(i) != null ? deviceNameMapper.getAdcNameBySerial(i).get(1) : "");
        }
        int i;
        int j;
        for (j = 0; j < gpoList.size(); j++) {
            mainList.add(gpoList.get(j));
        }
        for (j = 0; j < gpiList.size(); j++) {
            mainList.add(gpiList.get(j));
        }
        for (j = 0; j < adcList.size(); j++) {
            mainList.add(adcList.get(j));
        }
        // The three kinds are pooled, and only an exact match with the index string counts; for
        // example, with count 3 and the stored names "1" and "GPO 0", the indexes "0" and "2" are
        // offered.
        for (i = 0; i < count; i++) {
            if (!mainList.contains(i + "")) {
                ioList.add(i + "");
            }
        }

        // ADC rebuilds the offer list. For pid "0802" both lookups and free indexes run 1..count,
        // so indexes are 1-based.
        if (name.equals("ADC")) {
            ioList.clear();
            j = 0;
            if (pid != null && pid.equals("0802")) {
                for ( i = 1; i <= count; i++) {
            gpoList.add(deviceNameMapper.getGpoNameBySerial(i) != null ? deviceNameMapper.getGpoNameBySerial(i).get(1) : "");
            gpiList.add(deviceNameMapper.getGpiNameBySerial(i) != null ? deviceNameMapper.getGpiNameBySerial(i).get(1) : "");
            adcList.add(deviceNameMapper.getAdcNameBySerial(i) != null ? deviceNameMapper.getAdcNameBySerial(i).get(1) : "");
        }
                for (j = 0; j < gpoList.size(); j++) {
                    mainList.add(gpoList.get(j));
                }
                
                for (j = 0; j < gpiList.size(); j++) {
                    mainList.add(gpiList.get(j));
                }
                
                for (j = 0; j < adcList.size(); j++) {
                    mainList.add(adcList.get(j));
                }
                
                for (i = 1; i <= count; i++) {
                    if (!mainList.contains(i + "")) {
                        ioList.add(i + "");
                    }
                }
            }
            // For other non-null pids, j is still 0 from the reset above, so i covers 0..count-1.
            // After the 0802 block, j equals the ADC list size (2×count), so with count above zero
            // this loop adds nothing. A null pid leaves the ADC list empty.
            if (pid != null) {
                            if (pid.equals("0802")) {
                                for (i = j; i <= count; i++) {
                if (!mainList.contains(i + "")) {
                    ioList.add(i + "");
                }
            }
                            }else{
                                for (i = j; i < count; i++) {
                        if (!mainList.contains(i + "")) {
                            ioList.add(i + "");
                        }
                       }
                            }
            
            }
        }
        if (name.equals("RELAY")) {
            // These five pids store relays at serials 64..63+count but show them from 0. For
            // example, count 2 looks up 64 and 65 and, if neither is taken, offers "0" and "1".
            if (pid.equals("2001") || pid.equals("2002") || pid.equals("2506") || pid.equals("2505") || pid.equals("2504")) {
                mainList.clear();
                ioList.clear();
                relayList.clear();
                // these devices number their relays from 64
                for (i = 64; i < 64 + count; i++) {
                    relayList.add(deviceNameMapper.getRelayNameBySerial(i) != null ? deviceNameMapper.getRelayNameBySerial(i).get(1) : "");
                }
                for (j = 0; j < relayList.size(); j++) {
                    mainList.add(relayList.get(j));
                }
                for (i = 64; i < 64 + count; i++) {
                    if (!mainList.contains(i + "")) {
                        ioList.add(i + "");
                    }
                }
                relayList.clear();
                for (i = 0; i < ioList.size(); i++) {
                    relayList.add(Integer.parseInt(ioList.get(i)) - 64 + "");
                }
                ioList.clear();
                // From here ioList is the list of 0-based numbers as shown.
                ioList = relayList;
            } else {
                // Other pids use serials 0..count-1 as shown. Only relay names count as taken,
                // because mainList was just cleared.
                mainList.clear();
                ioList.clear();
                for (i = 0; i < count; i++) {
                    relayList.add(deviceNameMapper.getRelayNameBySerial(i) != null ? deviceNameMapper.getRelayNameBySerial(i).get(1) : "");
                }
                for (j = 0; j < relayList.size(); j++) {
                    mainList.add(relayList.get(j));
                }
                for (i = 0; i < count; i++) {
                    if (!mainList.contains(i + "")) {
                        ioList.add(i + "");
                    }
                }
            }
        }
        indexBox.setItems(FXCollections.observableArrayList(ioList));
        Label nameLabel = new Label("Name");
        nameLabel.setFont(new Font(17));
        final TextField nameText = new TextField(name);
        GridPane.setHalignment(nameText, HPos.RIGHT);
        GridPane.setHgrow(nameText, Priority.ALWAYS);
        // Picking an index fills the name field with kind, a space and the index, for example "GPO
        // 3", and copies it to referenceName; the table rows do not change.
        indexBox.setOnAction(new EventHandler() {
            public void handle(Event event) {
                nameText.setText(name + " " + indexBox.getValue().toString());
                referenceName = nameText.getText();
            }
        });

        final CheckBox selectAllButton = new CheckBox();
        selectAllButton.setText("Select All");
        selectAllButton.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: Segoe UI;");
        gridPane.add(selectAllButton, 1, 0);
        selectAllButton.setAlignment(Pos.BOTTOM_LEFT);
        // Both branches call selectAllBoxes, which copies the box's current state to every row, so
        // ticking selects all rows and unticking clears them.
        selectAllButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                if (selectAllButton.isSelected()) {
                    selectAllBoxes(e);
                } else {
                    selectAllBoxes(e);
                }
            }
        });

        StackPane cetnerstackpane = new StackPane();
        addchildListTable = new TableView();

        addchildListTable.setEditable(true);

        addchildListTable.autosize();
        addchildListTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        addchildListTable.getSelectionModel().setCellSelectionEnabled(true);
        addchildListTable.getSelectionModel().selectFirst();

        // Runs before the table's own key handling. TAB moves down a row but stays on the last
        // row's name cell, ENTER moves down only from the name column, and a letter or digit
        // starts editing the focused cell. TAB and ENTER are consumed.
        addchildListTable.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                if (e.getCode() == KeyCode.TAB) {
                    int focusIndex = addchildListTable.getSelectionModel().getFocusedIndex();
                    // With no focused row, the key goes on unconsumed to the table.
                    if (focusIndex == -1) {
                        return;
                    }
                    TablePosition tp = addchildListTable.getFocusModel().getFocusedCell();
                    String colid = tp.getTableColumn().getId();
                    if (colid != null && focusIndex == addchildListTable.getItems().size() - 1 && colid.equals("name")) {
                        addchildListTable.getSelectionModel().select(focusIndex, nameColumn);
                    } else {
                        addchildListTable.getSelectionModel().selectBelowCell();
                        addchildListTable.scrollTo(focusIndex);
                    }

                    e.consume();
                    return;
                }
                if (e.getCode() == KeyCode.ENTER) {
                    int focusIndex = addchildListTable.getSelectionModel().getFocusedIndex();
                    if (focusIndex == -1) {
                        return;
                    }
                    TablePosition tp = addchildListTable.getFocusModel().getFocusedCell();
                    String colid = tp.getTableColumn().getId();
                    if (colid != null && focusIndex < addchildListTable.getItems().size() && colid.equals("name")) {

                        addchildListTable.getSelectionModel().selectBelowCell();
                        addchildListTable.scrollTo(focusIndex);
                    }

                    e.consume();
                    return;
                }

                if (addchildListTable.getEditingCell() == null) {
                    if (e.getCode().isLetterKey() || e.getCode().isDigitKey()) {
                        TablePosition focusedCellPosition = addchildListTable.getFocusModel().getFocusedCell();
                        addchildListTable.edit(focusedCellPosition.getRow(), focusedCellPosition.getTableColumn());
                    }

                }

            }
        });

        // Records on each key press whether ESC was the key, so cancelEdit can tell an ESC exit
        // from an edit whose text should be kept.
        addchildListTable.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                lastCancelled = event.getCode() == KeyCode.ESCAPE;
            }
        });
        checkColumn = new TableColumn(" ");

        checkColumn.setMinWidth(50);
        checkColumn.setMaxWidth(50);
        checkColumn.setPrefWidth(50);
        checkColumn.setCellFactory(
                CheckBoxTableCell.forTableColumn(checkColumn));
        // Binds the check boxes to each GpioName's "selected" property; the ADD handler later
        // reads isSelected.
        checkColumn.setCellValueFactory(
                new PropertyValueFactory<GpioName, String>("selected"));
        checkColumn.setEditable(true);

        itemColumn = new TableColumn("IO Index");

        itemColumn.setCellValueFactory(
                new PropertyValueFactory<GpioName, String>("IOIndex"));
        itemColumn.setPrefWidth(180);

        itemColumn.setId("IOIndex");
        
        if (name.equals("ADC")) {
            itemColumn.setText("ADC Index");
        } else if (name.equals("RELAY")) {
            itemColumn.setText("Relay Index");
        }
        nameColumn = new TableColumn("Name");

        nameColumn.setCellValueFactory(
                new PropertyValueFactory<GpioName, String>("name"));
        // Name cells use EditingCell, so typed text reaches the row when editing ends.
        nameColumn.setCellFactory(column -> {
            return
                    new EditingCell();
        });
        nameColumn.setPrefWidth(180);
        // The key filter reads column ids, and only "name" is tested.
        nameColumn.setId("name");
        addchildListTable.getColumns().addAll(checkColumn, itemColumn, nameColumn);

        // One row per offered index: a serial number from 1, the index as shown, and a default
        // name of kind, space and index, for example "RELAY 0".
        List<GpioName> gpioNameList = new ArrayList<>();
        for (i = 0; i < ioList.size(); i++) {
            GpioName gpioName = new GpioName();
            gpioName.setSNO((i + 1) + "");
            gpioName.setIOIndex(ioList.get(i));
            gpioName.setName(name + " " + ioList.get(i));
            gpioNameList.add(gpioName);
        }
        addchildListTable.setItems(FXCollections.observableArrayList(gpioNameList));
        cetnerstackpane.getChildren().add(addchildListTable);
        cetnerstackpane.setPadding(
                new Insets(10, 10, 10, 10));
        cetnerstackpane.setStyle(
                "-fx-background-color:#35607e;");

        // Setting button panel
        HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color:#35607e;");
        final Button addButton = new Button("ADD");
        addButton.setDefaultButton(true);
        // With nothing to offer, ADD is disabled and only CANCEL or ESC closes the window.
        if (gpioNameList.size() == 0) {
            addButton.setDisable(true);
        }
        // For each ticked row, stores the row's name under its index, with the reference name set
        // to kind, space and shown index. For the five offset relay pids the stored index gets 64
        // added, so a shown "1" is stored at 65. Each mapping saves the file at once, then the
        // window closes.
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                List<GpioName> selectedList = addchildListTable.getItems();
                String index = null;
                for (int i = 0; i < selectedList.size(); i++) {
                    if (selectedList.get(i).isSelected()) {
                        String ioIndex = selectedList.get(i).getIOIndex();
                        index = ioIndex;
                        if ((pid.equals("2001") || pid.equals("2002") || pid.equals("2506") || pid.equals("2505") || pid.equals("2504")) && name.equals("RELAY")) {
                            ioIndex = 64 + Integer.parseInt(ioIndex) + "";
                        }

                        String ioname = selectedList.get(i).getName();
                        addDeviceNameSerialMapping(ioname, ioIndex + "", name + " " + index);
                    }
                }

                stage.close();
            }
        });
        Button cancelButton = new Button("CANCEL");
        cancelButton.setOnAction(
                new EventHandler<ActionEvent>() {
                    public void handle(ActionEvent event) {
                        stage.close();
                    }
                });

        Label label = new Label();
     hBox.setSpacing(10);

        hBox.setAlignment(Pos.BOTTOM_RIGHT);

        hBox.setPadding(
                new Insets(15, 12, 15, 12));

        hBox.getChildren().addAll(addButton, cancelButton, label);

        borderPane.setTop(gridPane);
        borderPane.setCenter(cetnerstackpane);
        borderPane.setBottom(hBox);
        borderPane.setOnKeyPressed(
                new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        // ESC closes the window without saving; nothing is written unless ADD was
                        // pressed.
                        if (key == KeyCode.ESCAPE) {
                            stage.close();

                        }
                    }
                });

        // pressing near the bottom-right corner resizes, elsewhere drags the window
        borderPane.setOnMousePressed(
                event -> {
                    // A press counts as a resize only within 10 px of the bottom-right corner; dx
                    // and dy keep the gap so the corner does not jump to the pointer.
                    if (event.getX() > stage.getWidth() - 10 && event.getX() < stage.getWidth() + 10 && event.getY() > stage.getHeight() - 10 && event.getY() < stage.getHeight() + 10) {
                        resizebottom = true;
                        dx = stage.getWidth() - event.getX();
                        dy = stage.getHeight() - event.getY();
                    } else {
                        resizebottom = false;
                        xOffset = event.getSceneX();
                        yOffset = event.getSceneY();
                    }
                });

        borderPane.setOnMouseDragged(
                event -> {
                    // A move keeps the press point under the pointer (stage position = screen
                    // position − scene offset); a resize sets the size to the pointer position
                    // plus the saved gap.
                    if (!resizebottom) {
                        stage.setX(event.getScreenX() - xOffset);
                        stage.setY(event.getScreenY() - yOffset);
                    } else {
                        stage.setWidth(event.getX() + dx);
                        stage.setHeight(event.getY() + dy);
                    }
                });
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.toFront();
        stage.setTitle("Add Child Device");
        Scene scene = new Scene(borderPane, 550, 400);

        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.initStyle(StageStyle.TRANSPARENT);
        // The stylesheet is looked up beside this class on the classpath; if it is absent,
        // getResource returns null and toExternalForm throws.
        scene.getStylesheets().add(getClass().getResource("AddChildDevice.css").toExternalForm());
        // Blocks until the window closes, so the caller resumes after any ADD has already saved.
        stage.showAndWait();
    }

    /**
     * Must come before loadNameMappings and saveNameMappings, which build the file path from this
     * value.
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void addDevice() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reads the model from the OSPath home path with uniqueID.pid.xml appended directly; for
     * example, ID "A1" and pid "0802" give a name ending in "A1.0802.xml". A missing file starts
     * an empty model. This must run before addChildDevice, which reads the model without null
     * checks.
     */
    public void loadNameMappings() {
        File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + deviceInfo.getUniqueID() + "." + deviceInfo.getPid() + ".xml");
        if (DeviceNameMapppingsFile.exists()) {
            try {
                JAXBContext context = JAXBContext.newInstance(GpioModel.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                deviceNameMapper = (GpioModel) unmarshaller.unmarshal(DeviceNameMapppingsFile);
            } catch (Exception e) {
                // An unreadable file starts an empty model, as a missing one does.
                e.printStackTrace();
                deviceNameMapper = new GpioModel();
            }
        } else {
            deviceNameMapper = new GpioModel();
        }
    }

    /**
     * Sends one mapping to the model method for the current kind, then saves the whole model. The
     * index must parse as an int, or NumberFormatException is thrown before anything changes; a
     * name outside the four kinds stores nothing but still saves.
     */
    public void addDeviceNameSerialMapping(String ioName, String index, String referenceName) {
        int indexs = Integer.parseInt(index);
        if (name.equals("GPO")) {
            deviceNameMapper.addGpoNameSerialMapping(ioName, indexs, referenceName, childInformation, false);
        }
        if (name.equals("GPI")) {
            deviceNameMapper.addGpiNameSerialMapping(ioName, indexs, referenceName, childInformation);
        }
        if (name.equals("ADC")) {
            deviceNameMapper.addAdcNameSerialMapping(ioName, indexs, referenceName, childInformation);
        }
        if (name.equals("RELAY")) {
            deviceNameMapper.addRelayNameSerialMapping(ioName, indexs, referenceName, childInformation, false);
        }
        saveNameMappings();
    }

    /**
     * Rewrites the whole file as formatted XML. FileWriter truncates the file first,
     * try-with-resources closes it, and any error is printed rather than thrown.
     */
    public void saveNameMappings() {
        try {
            JAXBContext context = JAXBContext.newInstance(GpioModel.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            try (FileWriter writer = new FileWriter(OSPath.basedOSTypeHomePath() + deviceInfo.getUniqueID() + "." + deviceInfo.getPid() + ".xml")) {
                marshaller.marshal(deviceNameMapper, writer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event source must be a CheckBox; every row's selected flag is set to its state.
     */
    public void selectAllBoxes(ActionEvent e) {
        List<GpioName> itemsearchlist = addchildListTable.getItems();
        for (GpioName item : itemsearchlist) {

            item.setSelected(((CheckBox) e.getSource()).isSelected());

        }
    }

    /**
     * Name-column cell that shows the value as text, swaps in a TextField while editing, and on
     * cancel writes the typed text straight into the row's property.
     */
    private class EditingCell
            extends TableCell<GpioName, String> {

        private TextField textField;
        private SimpleStringProperty modelValue;

        public EditingCell() {
        }

        @Override
        public void startEdit() {
            // Empty rows never enter editing.
            if (!isEmpty()) {
                super.startEdit();
                createTextField();
                setText(null);
                setGraphic(textField);
                textField.requestFocus();
                textField.selectAll();
                // The cast requires the column's cell value to be a SimpleStringProperty; the
                // property is kept so cancelEdit can write to it.
                modelValue = (SimpleStringProperty) getTableColumn().getCellObservableValue(getIndex());
            }
        }

        @Override
        public void cancelEdit() {
            // Edits are committed here rather than through commitEdit: unless ESC was the last
            // key, the field's text is set on the property saved in startEdit.
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
            // keep the typed text unless the edit was left with ESC
            if (!lastCancelled) {
                modelValue.set(textField.getText());
            }
        }

        @Override
        public void updateItem(String item,
                boolean empty
        ) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A row being edited keeps showing the text field, refreshed from the item; other
                // rows show plain text.
                if (isEditing()) {
                    if (textField != null) {
                        textField.setText(getString());
                    }
                    setText(null);
                    setGraphic(textField);
                } else {
                    setText(getString());
                    setGraphic(null);
                }
            }
        }

        private void createTextField() {
            textField = new TextField(getString());
            // The field fills the cell width minus the graphic gap on both sides.
            textField.setMinWidth(getWidth() - getGraphicTextGap() * 2);
        }

        private String getString() {
            // A null item shows as an empty string.
            return getItem() == null ? "" : getItem().toString();
        }
    }
}
