/*
 * Shows a modal, undecorated JavaFX dialog that lists name entries with checkboxes and, once the
 * user confirms, deletes the checked entries' name mappings and saves them through GpioModel. The
 * field name picks the mapping kind (GPO, GPI, ADC or RELAY) for both the column heading and the
 * remove and add calls. A second path keeps its own copy of the mappings in deviceNameMapper:
 * loadNameMappings reads a per-device XML file with JAXB, addDeviceNameSerialMapping adds one
 * mapping, and saveNameMappings writes the file back. The add path needs loadNameMappings first,
 * since deviceNameMapper stays null until then. The flag lastCancelled is shared by the table's
 * key handler and EditingCell.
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
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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

public class RemoveAllIOIndexs {

    public String devicename;
    private DeviceInfo deviceInfo;
    public static RemoveAllIOIndexs removeAllIOIndexs;
    /**
     * Set on every key press in the table to whether that key was ESCAPE; EditingCell.cancelEdit
     * reads it to decide whether typed text is kept.
     */
    private boolean lastCancelled = false;
    /**
     * Null until loadNameMappings runs; the REMOVE handler also replaces it with a fresh load for
     * each checked row.
     */
    GpioModel deviceNameMapper;
    public int count;
    /**
     * Compared against "GPO", "GPI", "ADC" and "RELAY"; any other value matches no branch, so no
     * mapping is added or removed for it.
     */
    public String name;
    public String pid;
    String referenceName;
    /**
     * Passed unchanged into every add call in addDeviceNameSerialMapping.
     */
    public String childInformation;
    List<String> mainList = new ArrayList<>();
    /**
     * True while a drag that began at the bottom-right corner is in progress, so the drag resizes
     * the window instead of moving it.
     */
    private Boolean resizebottom = false;
    /**
     * Distance from the press point to the window's right edge (dx) and bottom edge (dy), kept so
     * the corner stays under the cursor while resizing.
     */
    private double dx;
    private double dy;
    /**
     * Press point in scene coordinates, kept so the grabbed spot stays under the cursor while
     * moving.
     */
    private double xOffset;
    private double yOffset;
    TableColumn checkColumn;
    TableView removeListTable;
    TableColumn<GpioName, String> itemColumn;
    TableColumn<GpioName, String> nameColumn;

    private RemoveAllIOIndexs() {
        // constructor is private, so this class cannot be instantiated by other objects
    }

    /**
     * Returns removeAllIOIndexs only when it is non-null; otherwise each call builds a new
     * instance with empty fields, so name and deviceInfo must be set on the object returned.
     */
    public static RemoveAllIOIndexs getInstance() {
        if (removeAllIOIndexs != null) {
            return removeAllIOIndexs;
        }
        return new RemoveAllIOIndexs();
    }

    /**
     * Opens a modal dialog listing removeList and removes the checked entries from the saved name
     * mappings. Callers must set name and deviceInfo first: name.equals throws on null, and name
     * picks both the column heading and which mapping kind is removed.
     */
    public void removeAllIOIndexs(List<GpioName> removeList) {
        Stage stage = new Stage();
        BorderPane borderPane = new BorderPane();       //Border Pane Layout is divided into 5 regions - center, top, right, bottom, and left. 
        GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10));
        gridPane.setHgap(20);
        gridPane.setVgap(20);
        gridPane.setStyle("-fx-background-color:#35607e;");
        ComboBox indexBox = new ComboBox();
        GridPane.setHalignment(indexBox, HPos.LEFT);
        GridPane.setHgrow(indexBox, Priority.ALWAYS);
        indexBox.setMaxSize(java.lang.Double.MAX_VALUE, 5);
        Label nameLabel = new Label("Name");
        nameLabel.setFont(new Font(17));
        TextField nameText = new TextField(name);
        GridPane.setHalignment(nameText, HPos.RIGHT);
        GridPane.setHgrow(nameText, Priority.ALWAYS);

        final CheckBox selectAllButton = new CheckBox();
        selectAllButton.setText("Select All");
        selectAllButton.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-family: Segoe UI;");
        gridPane.add(selectAllButton, 1, 0);
        selectAllButton.setAlignment(Pos.BOTTOM_LEFT);
        // Both branches make the same call, which copies this checkbox's current state to every
        // row.
        selectAllButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                if (selectAllButton.isSelected()) {
                    selectAllBoxes(e);
                } else {
                    selectAllBoxes(e);
                }
            }
        });

        StackPane cetnerstackpane = new StackPane();

        removeListTable = new TableView();
        removeListTable.setEditable(true);
        removeListTable.autosize();
        removeListTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        removeListTable.getSelectionModel().setCellSelectionEnabled(true);//enable cell selection

        // TAB and ENTER move the selection down; letters and digits start editing the focused cell
        removeListTable.getSelectionModel().selectFirst();
        // An event filter runs before the table's own key handling, so consuming TAB and ENTER
        // here keeps them from their default focus and selection behaviour.
        removeListTable.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent e) {
                if (e.getCode() == KeyCode.TAB) {
                    int focusIndex = removeListTable.getSelectionModel().getFocusedIndex();
                    if (focusIndex == -1) {
                        return;
                    }
                    TablePosition tp = removeListTable.getFocusModel().getFocusedCell();
                    String colid = tp.getTableColumn().getId();
                    // On the last row of the name column TAB selects the same cell again, so focus
                    // stays in the table; anywhere else it moves one row down.
                    if (colid != null && focusIndex == removeListTable.getItems().size() - 1 && colid.equals("name")) {
                        removeListTable.getSelectionModel().select(focusIndex, nameColumn);
                    } else {
                        removeListTable.getSelectionModel().selectBelowCell();
                        removeListTable.scrollTo(focusIndex);
                    }
                    e.consume();
                    return;
                }

                if (e.getCode() == KeyCode.ENTER) {
                    int focusIndex = removeListTable.getSelectionModel().getFocusedIndex();
                    if (focusIndex == -1) {
                        return;
                    }
                    TablePosition tp = removeListTable.getFocusModel().getFocusedCell();
                    String colid = tp.getTableColumn().getId();
                    // ENTER moves down only from the name column; in other columns it is consumed
                    // and does nothing.
                    if (colid != null && focusIndex < removeListTable.getItems().size() && colid.equals("name")) {
                        removeListTable.getSelectionModel().selectBelowCell();
                        removeListTable.scrollTo(focusIndex);
                    }
                    e.consume();
                    return;
                }

                // Typing starts an edit only when no cell is already being edited, so later
                // keystrokes go to the open text field.
                if (removeListTable.getEditingCell() == null) {
                    if (e.getCode().isLetterKey() || e.getCode().isDigitKey()) {
                        TablePosition focusedCellPosition = removeListTable.getFocusModel().getFocusedCell();
                        removeListTable.edit(focusedCellPosition.getRow(), focusedCellPosition.getTableColumn());
                    }
                }
            }
        });
        //Set to escape to cancel edit
        removeListTable.setOnKeyPressed(e -> lastCancelled = (e.getCode() == KeyCode.ESCAPE));

        // Builds a new EditingCell for each cell of the column it is set on.
        Callback<TableColumn<GpioName, String>, TableCell<GpioName, String>> cellFactory = (TableColumn<GpioName, String> p) -> new EditingCell();

        checkColumn = new TableColumn(" ");
        checkColumn.setMinWidth(50);
        checkColumn.setMaxWidth(50);
        checkColumn.setPrefWidth(50);
        checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));
        checkColumn.setCellValueFactory(new PropertyValueFactory<>("selected"));
        checkColumn.setEditable(true);
        itemColumn = new TableColumn("IO Index");
        itemColumn.setCellValueFactory(
                new PropertyValueFactory<>("IOIndex"));
        itemColumn.setPrefWidth(180);
        itemColumn.setId("IOIndex");

        // Any other name keeps the default "IO Index" heading.
        if (name.equals("ADC")) {
            itemColumn.setText("ADC Index");
        } else if (name.equals("RELAY")) {
            itemColumn.setText("Relay Index");
        }

        nameColumn = new TableColumn("Name");
        nameColumn.setCellValueFactory(
                new PropertyValueFactory<>("name"));
        nameColumn.setCellFactory(cellFactory);
        nameColumn.setPrefWidth(180);
        nameColumn.setId("name");
        removeListTable.getColumns().addAll(checkColumn, itemColumn, nameColumn);

        // The observable list is a new list, but it holds the caller's GpioName objects, so
        // checking or renaming rows changes those objects.
        removeListTable.setItems(FXCollections.observableArrayList(removeList));
        
        cetnerstackpane.getChildren().add(removeListTable);
        cetnerstackpane.setPadding(new Insets(10));
        cetnerstackpane.setStyle("-fx-background-color:#35607e;");

        HBox hBox = new HBox();
        hBox.setStyle("-fx-background-color:#35607e;");
        final Button removeButton = new Button("REMOVE");
        removeButton.setDefaultButton(true);
        // An empty list still opens the dialog; only REMOVE is disabled.
        if(removeList.size()==0){
            removeButton.setDisable(true);
        }
        removeButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                int selectedCount = 0;
                List<GpioName> selectedList = removeListTable.getItems();
                // Counts checked rows first so the warning and confirmation branches below exclude
                // each other.
                for (int i = 0; i < selectedList.size(); i++) {
                    if (selectedList.get(i).isSelected()) {
                        ++selectedCount;
                    }
                }
                // With nothing checked, the warning is shown and the dialog stays open.
                if (selectedCount == 0) {
                    Alert alert = new Alert(Alert.AlertType.WARNING, "Please select which one you have to delete", ButtonType.OK);
                    alert.showAndWait();
                }
                if (selectedCount > 0) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure to remove all selected objects?", ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();

                    // Answering NO or closing the confirmation leaves the dialog open with nothing
                    // removed.
                    if (alert.getResult() == ButtonType.YES) {

                        GpioModel gpiomodel = new GpioModel();
                        for (int i = 0; i < selectedList.size(); i++) {
                            if (selectedList.get(i).isSelected()) {
                                // Mappings are loaded again for each checked row, then saved at
                                // the end of that row, so each row is one load-remove-save cycle.
                                deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
                                if (name.equals("GPO")) {
                                    deviceNameMapper.removeGpoNameSerialMapping(selectedList.get(i).getIOIndex());
                                }
                                 if (name.equals("GPI")) {
                                     deviceNameMapper.removeGpiNameSerialMapping(selectedList.get(i).getIOIndex());
                                 }
                                 if (name.equals("ADC")) {
                                    deviceNameMapper.removeAdcNameSerialMapping(selectedList.get(i).getIOIndex());
                                 }
                                 if (name.equals("RELAY")) {                  
                                    String serialNumber = selectedList.get(i).getIOIndex();
                                    // For these pids relay numbers are shifted by 64: IO index "3"
                                    // gives 64 + 3 = 67, then concatenation gives "67". A
                                    // non-numeric index throws NumberFormatException here.
                                    if (deviceInfo.getPid().equals("2001") || deviceInfo.getPid().equals("2002") || deviceInfo.getPid().equals("2506") || deviceInfo.getPid().equals("2505") || deviceInfo.getPid().equals("2504")) {
                                        serialNumber = 64 + Integer.parseInt(serialNumber) + "";
                                    }
                                    deviceNameMapper.removeRelayNameSerialMapping(serialNumber);
                                }
                                 gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
                            }
                        }
                        // The dialog closes only after every checked row has been handled.
                        stage.close();
                    }
                }
            }
        });
        final Button cancelButton = new Button("CANCEL");
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
               stage.close();
            }
        });
        Label label = new Label();
        hBox.setSpacing(10);
        hBox.setAlignment(Pos.BOTTOM_RIGHT);
        hBox.setPadding(new Insets(15, 12, 15, 12));
        hBox.getChildren().addAll(removeButton, cancelButton, label);

        borderPane.setTop(gridPane);
        borderPane.setCenter(cetnerstackpane);
        borderPane.setBottom(hBox);
        // ESCAPE anywhere in the dialog closes it without removing anything.
        borderPane.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                KeyCode key = t.getCode();
                if (key == KeyCode.ESCAPE) {
                    stage.close();
                }
            }
        });

        borderPane.setOnMousePressed((event) -> {
            // Presses within 10 pixels of the bottom-right corner start a resize: in a 550 by 400
            // window a press at (545, 395) qualifies and sets dx = 5, dy = 5.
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
        borderPane.setOnMouseDragged((event) -> {
            if (!resizebottom) {
                // Keeps the grabbed point under the cursor: pressed at scene (100, 20) and dragged
                // to screen (600, 300), the window moves to (500, 280).
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            } else {
                // Width and height follow the cursor plus the gap recorded at the press, so a
                // corner grabbed 5 pixels inside stays 5 pixels inside.
                stage.setWidth(event.getX() + dx);
                stage.setHeight(event.getY() + dy);
            }
        });

        // Application-modal blocks input to the program's other windows while this dialog is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.toFront();
        stage.setTitle("Add Child Device");

        Scene scene = new Scene(borderPane, 550, 400);
        stage.setScene(scene);
        stage.initStyle(StageStyle.UNDECORATED);
        // The later initStyle call is the one in effect; TRANSPARENT, like UNDECORATED, gives no
        // system title bar or border, which is why the mouse handlers above move and resize the
        // window.
        stage.initStyle(StageStyle.TRANSPARENT);
        // The stylesheet is looked up next to this class; if it is absent getResource returns null
        // and toExternalForm throws.
        scene.getStylesheets().add(getClass().getResource("AddChildDevice.css").toExternalForm());
        // Blocks until the dialog closes, so removeAllIOIndexs returns only after the user has
        // removed entries or cancelled.
        stage.showAndWait();

    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void addDevice() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void loadNameMappings() {
        // The file name is the OS home path followed by uniqueID, a dot, pid and ".xml"; for
        // uniqueID "7" and pid "2001" it ends in "7.2001.xml".
        File DeviceNameMapppingsFile = new File(OSPath.basedOSTypeHomePath() + "" + deviceInfo.getUniqueID() + "." + deviceInfo.getPid() + ".xml");
        if (DeviceNameMapppingsFile.exists()) {
            try {
                // A missing file leaves an empty GpioModel, so a first add starts from no
                // mappings.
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

    public void addDeviceNameSerialMapping(String ioName, String index, String referenceName) {
        // Throws NumberFormatException for a non-numeric index, before any mapping is added.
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
        // The whole model is rewritten after every single add.
        saveNameMappings();
    }

    /**
     * Writes deviceNameMapper to the same per-device file that loadNameMappings
     * reads. Write errors are only printed, so callers cannot tell whether the save succeeded.
     */
    public void saveNameMappings() {
        try {
            JAXBContext context = JAXBContext.newInstance(GpioModel.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // Try-with-resources closes the writer even if marshalling fails; FileWriter replaces
            // any existing file content.
            try (FileWriter writer = new FileWriter(OSPath.basedOSTypeHomePath() + "" + deviceInfo.getUniqueID() + "." + deviceInfo.getPid() + ".xml")) {
                marshaller.marshal(deviceNameMapper, writer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a CheckBox as the event source, else it throws ClassCastException, and needs
     * removeListTable, which only exists once the dialog has been built.
     */
    public void selectAllBoxes(ActionEvent e) {
        List<GpioName> itemsearchlist = removeListTable.getItems();
        for (GpioName item : itemsearchlist) {
            item.setSelected(((CheckBox) e.getSource()).isSelected());
        }

    }

    /**
     * Shows a text field while editing and writes the typed text straight into the row's property
     * when the edit ends, instead of going through commitEdit.
     */
    private class EditingCell extends TableCell<GpioName, String> {

        private TextField textField;
        private SimpleStringProperty modelValue;

        public EditingCell() {
        }

        @Override
        public void startEdit() {
            // Empty rows at the bottom of the table never enter edit mode.
            if (!isEmpty()) {
                super.startEdit();
                createTextField();
                setText(null);
                setGraphic(textField);
                textField.requestFocus();
                textField.selectAll();

                // Kept so cancelEdit can write the typed text into the row's property.
                modelValue = (SimpleStringProperty) getTableColumn().getCellObservableValue(getIndex());
            }
        }

        @Override
        public void cancelEdit() {
            // Any end of editing, such as losing focus, comes here; only when the last key was
            // ESCAPE is the text dropped.
            super.cancelEdit();

            setText(getItem());
            setGraphic(null);
            // losing focus commits the typed text; only ESC discards it
            if (!lastCancelled) {
                modelValue.set(textField.getText());
            }

        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A cell reused while editing keeps its text field but refreshes its text from the
                // new item.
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
            // Subtracts the graphic-text gap on both sides so the field fits inside the cell: a
            // 180 wide cell with a gap of 4 gives 172.
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        }

        private String getString() {
            // A null item shows as an empty string, so cells and the text field never display
            // "null".
            return getItem() == null ? "" : getItem().toString();
        }
    }
}
