/*
 * A JavaFX controller for a GPI configuration view. It shows the GPI channel name mappings of the
 * current DeviceInfo in a list, lets the user rename the header and each channel, add or remove
 * channels, and shows each channel's live HIGH/LOW state. InitializeUI loads the mappings into
 * deviceNameMapper, then createTabs builds a new ListView. listViewEditing installs the cells and
 * starts a GpiPollingThread on whichever connection of the selected tree node's parent is
 * connected. That thread reports back through isPolling, which updates the list items on the FX
 * thread. Every rename goes through addDeviceNameSerialMapping, which writes the whole
 * deviceNameMapper back through GpioModel.
 */
package gpi.configuration;

import gpio.deviceinfo.DeviceInfo;
import gpio.deviceinfo.DeviceinfoController;
import gpio.devicesdb.AddChildDevice;
import gpio.devicesdb.DeviceDB;
import gpio.devicesdb.GpioModel;
import gpio.devicesdb.GpioName;
import gpio.devicesdb.RemoveAllIOIndexs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import rhea.RheaController;

/**
 * Acts as the polling thread's callback, so channel states arrive through isPolling.
 */
public class GpiConfigurationViewController implements GpiPollingThread.Callback{
	public DeviceInfo deviceInfo;
	/**
	 * Set to the device count for the pid in InitializeUI.
	 */
	static int gpicount;
	@FXML
	private StackPane gpiStackPane;
	/**
	 * Static, so it always refers to the ListView built by the most recent createTabs call on any
	 * instance.
	 */
	public static ListView<GpioName> gpilistView;
	/**
	 * Null until loadNameMappings runs; createTabs, onImgEditGpiNameClick and
	 * addDeviceNameSerialMapping dereference it.
	 */
	private GpioModel deviceNameMapper;
	File file = new File("");
	/**
	 * An empty-path File resolves against the process working directory, so this holds that
	 * directory.
	 */
	String absolutePath = file.getAbsolutePath();
	/**
	 * The size last passed to createTabs; add and remove reuse it when they rebuild the list.
	 */
	private int childcount = 0;
	long sleep = 500;
	List<Boolean> inputList = new ArrayList<Boolean>();
	public static Thread configThread = null;

	/**
	 * Name a cell held before its editor opened, restored when ESCAPE cancels the edit.
	 */
	String labelText;
	/**
	 * The runnable most recently started by listViewEditing; configThread is the Thread running
	 * it.
	 */
	public static GpiPollingThread infiniteLoop = null;
	ToggleButton[] lowTB;
	ToggleButton[] highTB;

	ToggleGroup[] group;
	String pids;
	private OutputStream outstr;
	private InputStream intstr;
	String parent;
	@FXML
	private TextField txtGpiName;

	@FXML
	private ImageView imgEditGpiName;
	DropShadow dropShadow;
	/**
	 * Doubles as the header editor's mode: onImgEditGpiNameClick compares it to decide between
	 * opening the editor and saving. Cells also overwrite it.
	 */
	String editGpiName = "Click to edit GPI name";
	@FXML
    private Label gpiName;
	
    @FXML
    void addDeviceChildMouseClick(MouseEvent e) {
 	
    		// AddChildDevice is handed the current count, pid and header text before it adds the
    		// child. Mappings are then reloaded before createTabs, because createTabs reads
    		// deviceNameMapper.
    		AddChildDevice addChildDevice = AddChildDevice.getInstance();
 		addChildDevice.count = childcount;
 		addChildDevice.setDeviceInfo(deviceInfo);
 		addChildDevice.name = "GPI";
 		addChildDevice.pid = pids;
 		addChildDevice.childInformation = gpiName.getText();
 		addChildDevice.loadNameMappings();
 		addChildDevice.addChildDevice();
 		loadNameMappings();
 		createTabs(childcount);	
    }
    @FXML
    void removeDeviceChildMouseClick(MouseEvent ex) {
    	// A negative selected index means nothing is selected; in that case every listed channel
    	// is removed in one call.
    	if (gpilistView.getSelectionModel().getSelectedIndex() < 0) {
    		List<GpioName> gpiLists = gpilistView.getItems();
    		List<GpioName> removeLists = new ArrayList<>();
    		if (gpiLists.size() > 0) {
    			for (int i = 0; i < gpiLists.size(); i++) {
    				GpioName gpioName = new GpioName();
    				// Each removal entry carries the channel's serial as its IO index and its GPI
    				// name.
    				gpioName.setIOIndex(gpiLists.get(i).getDeviceSerial());
    				gpioName.setName(gpiLists.get(i).getGpiName());
    				removeLists.add(gpioName);
    			}
    		}
    		RemoveAllIOIndexs removeIOIndex = RemoveAllIOIndexs.getInstance();
    		removeIOIndex.setDeviceInfo(deviceInfo);
    		removeIOIndex.name = "GPI";
    		removeIOIndex.removeAllIOIndexs(removeLists);
    		loadNameMappings();
    		createTabs(childcount);
    	} else {
    		// With a selection, only that channel is removed, and only after the user confirms.
    		Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
				"Are you sure want to delete "+ gpilistView.getSelectionModel().getSelectedItem().getGpiName() +" ?", ButtonType.YES, ButtonType.NO);
			alert.showAndWait();
			if (alert.getResult() == ButtonType.YES) {
				// A fresh mapper is loaded so the removal is applied to the stored state, then
				// saved; loadNameMappings then refreshes the field this controller uses.
				GpioModel gpiomodel = new GpioModel();
				deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
				deviceNameMapper.removeGpiNameSerialMapping(gpilistView.getSelectionModel().getSelectedItem().getDeviceSerial());
				gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
				loadNameMappings();
	    		createTabs(childcount);
			}
    	}
    }
    // Raised by ESCAPE so that the following focus loss does not save the name
    int editCounter = 0;
	@FXML
    private void initialize() {
		// Starts with no pending ESCAPE, so the first focus loss commits.
		editCounter=0;
		txtGpiName.setOnKeyPressed(new EventHandler<KeyEvent>() {
			 
	        @Override
	        public void handle(KeyEvent ke) {
	        	// ESCAPE closes the header editor without saving and raises editCounter so the
	        	// focus loss that follows is ignored.
	        	if (ke.getCode().equals(KeyCode.ESCAPE)) {
	        		txtGpiName.setVisible(false);
	    			gpiName.setVisible(true);
	    			imgEditGpiName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
					editGpiName = "Click to edit GPI name";
					editCounter++;
	        	}
	        }   
		});
		txtGpiName.focusedProperty().addListener(new ChangeListener<Boolean>() {
			
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
					Boolean newPropertyValue) {
				// Only losing focus commits; gaining focus does nothing but the reset below.
				if (!newPropertyValue) {
					if(editCounter==0) {
						gpiName.setText(txtGpiName.getText());
						txtGpiName.setVisible(false);
						gpiName.setVisible(true);
						// An empty GpioName has no serial, so addDeviceNameSerialMapping stores
						// the header under serial 100.
						addDeviceNameSerialMapping(new GpioName());
						imgEditGpiName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
						editGpiName = "Click to edit GPI name";
					}
					
				}
				// Reset on every focus change, so one ESCAPE suppresses exactly one commit.
				editCounter=0;
			}
		});
    }
	
	@FXML
	void onImgEditGpiNameMouseEntered(MouseEvent event) {
		imgEditGpiName.setEffect(dropShadow);
		// The tooltip follows the current mode text, either the edit prompt or the Enter prompt.
		Tooltip.install(imgEditGpiName, new Tooltip(editGpiName));
	}

	@FXML
	void onImgEditGpiNameMouseExited(MouseEvent event) {
		imgEditGpiName.setEffect(null);
	}

	@FXML
	void onImgEditGpiNameClick(MouseEvent event) {
		if (editGpiName.equals("Click to edit GPI name")) {
			txtGpiName.setVisible(true);
			gpiName.setVisible(false);
			// Element 3 of the serial 100 entry holds the stored header name. Without that entry,
			// the editor starts from the label's text.
			List<String> gpiList = deviceNameMapper.getGpiNameBySerial(100);
			txtGpiName.setText(gpiList != null ? gpiList.get(3):gpiName.getText());
			imgEditGpiName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
			editGpiName = "Press Enter to save this field";
			txtGpiName.requestFocus();
		} else {
			// Second click while editing: commit the typed header name the same way focus loss
			// does.
			gpiName.setText(txtGpiName.getText());
			txtGpiName.setVisible(false);
			gpiName.setVisible(true);
			addDeviceNameSerialMapping(new GpioName());
			imgEditGpiName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
			editGpiName = "Click to edit GPI name";
		}
	}
	
	@FXML
	void onGpiNameKeyPressed(KeyEvent e) {
		// ESCAPE here only switches back to the label; nothing is written to the mappings.
		if (e.getCode().toString()=="ESCAPE") {
			txtGpiName.setVisible(false);
			gpiName.setVisible(true);
			imgEditGpiName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
			editGpiName = "Click to edit GPI name";
		}
	}
	@FXML
	void OntxtGpiNameAction(ActionEvent event) {
		gpiName.setText(txtGpiName.getText());
		txtGpiName.setVisible(false);
		gpiName.setVisible(true);
		addDeviceNameSerialMapping(new GpioName());
		imgEditGpiName.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
		editGpiName = "Click to edit GPI name";
	}
    /**
     * Reloads deviceNameMapper from deviceInfo. It must run before createTabs, listViewEditing or
     * any save, because those read deviceNameMapper.
     */
    public void loadNameMappings() {	
		GpioModel gpiomodel = new GpioModel();
		deviceNameMapper = gpiomodel.loadNameMappings(deviceInfo);
    }

    public void setDeviceInfo(DeviceInfo deviceInfo){
		this.deviceInfo = deviceInfo;
	}
    public void InitializeUI(String pid) {
    		// The pid is kept in pids so addDeviceChildMouseClick can pass it on. Mappings must be
    		// loaded before createTabs reads them.
    		int count =  DeviceDB.getInstance().getCount(pid);
    		pids = pid;
    		gpicount = count;
    		loadNameMappings();
    		createTabs(count);
    }
    public void createTabs(int sizes) {
    		childcount = sizes;
    		// Each call builds a fresh ListView in place of the one in the stack pane. The static
    		// field always points to the newest one, and isPolling writes to that one.
    		gpilistView = new ListView<GpioName>();
    		// Each mapping's serial string is parsed as an int to look up its name list; a
    		// non-numeric serial throws NumberFormatException here.
    		List<GpioName> gpiLists = deviceNameMapper.getGpiMappingList();
    		for(int i=0; i < gpiLists.size(); i++) {
    			GpioName channel = new GpioName();
    			// Example: serial "3" gives getGpiNameBySerial(3), whose list is read as [GPI
    			// name, serial, GPIO name, header name].
    			List<String> gpiList = deviceNameMapper.getGpiNameBySerial(Integer.parseInt(gpiLists.get(i).getDeviceSerial()));
    			if (gpiList != null) {
    				// The entry with serial "100" is not listed as a channel; its element 3
    				// becomes the header label's text.
    				if (!gpiList.get(1).equals("100")) {
    	    				channel.setGpiName(gpiList.get(0));
	   	    				channel.setDeviceSerial(gpiList.get(1));
	   	 				channel.setGpioName(gpiList.get(2));
	   	    				gpilistView.getItems().add(channel);
	   	    				// The list becomes editable only once at least one channel is added.
	   	    				gpilistView.setEditable(true);
	   				} else {
	   					gpiName.setText(gpiList.get(3));
	   				}
    			}
    			
    		}
    		listViewEditing();
    		gpilistView.refresh();
		// Clearing first leaves only the newly built ListView in the stack pane.
		gpiStackPane.getChildren().clear();
		gpiStackPane.getChildren().add(gpilistView);
		// The header editor always starts hidden after a rebuild.
		txtGpiName.setVisible(false);

    }
    /**
     * Installs the cell factory on the current gpilistView and then starts polling for the
     * selected device's parent.
     */
    public void listViewEditing() {
    		gpilistView.setCellFactory(new Callback<ListView<GpioName>, ListCell<GpioName>>() {
    			// These arrays belong to the factory, so all of its cells share them, and each
    			// updateItem call replaces them with arrays sized to the item count.
    			private TextField[] textField;
    			private Label[] labeledit;

    			@Override
    			public ListCell<GpioName> call(ListView<GpioName> listView) {
    				return new ListCell<GpioName>() {
    					@Override
    					protected void updateItem(GpioName item, boolean empty) 
    					{
    						super.updateItem(item, empty);
    						if (!empty && item != null)
    						{
    							HBox hBox = new HBox();
    							textField = new TextField[gpilistView.getItems().size()];
    							labeledit = new Label[gpilistView.getItems().size()];
    							// Every label in the array is bound to this cell's item. Only the
    							// one at this cell's index is placed in the row below.
    							for (int i = 0; i < gpilistView.getItems().size(); i++) {
    								labeledit[i] = new Label();
	   							labeledit[i].setMaxWidth(400);
					        		labeledit[i].setMinWidth(400);
					        		labeledit[i].textProperty().bindBidirectional(item.GpiNameProperty());
					        		labeledit[i].getStyleClass().add("common-label-header4-black");
    							}
    								Label label = new Label();
                        label.setMaxWidth(Double.MAX_VALUE);
                        HBox.setHgrow(label, Priority.ALWAYS);
                        label.setAlignment(Pos.BOTTOM_RIGHT);
                        	ImageView imageview = new ImageView();
					imageview.setFitHeight(20);
					imageview.setFitWidth(20);
					imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
					Tooltip.install(imageview, new Tooltip("Click to edit GPI name"));
					imageview.setId("Click to edit GPI name");
					imageview.setOnMouseClicked(event -> {
			        		// The cell's index at click time selects both the array slots and the
			        		// list item that gets saved.
			        		int selectedIndex = this.getIndex();
			        		// The icon's id works as the mode: the edit prompt opens the editor,
			        		// and any other id saves.
			        		if (imageview.getId().equals("Click to edit GPI name") ) {
				        		textField[selectedIndex] = new TextField();
				        		textField[selectedIndex].setMaxWidth(400);
				        		textField[selectedIndex].setMinWidth(400);
				        		textField[selectedIndex].textProperty().bindBidirectional(item.GpiNameProperty());
				        		textField[selectedIndex].setVisible(true);
				        		textField[selectedIndex].getStyleClass().add("common-label-header4-black");
						    // Keeps the pre-edit name so ESCAPE can put it back, because the
						    // bidirectional binding writes each keystroke into the item.
						    labelText = item.GpiNameProperty().get();
						    // Child 0 of hBox is always the name widget; editing swaps the label
						    // there for the text field.
						    hBox.getChildren().remove(0);
						    hBox.getChildren().add(0, textField[selectedIndex]);
						    textField[selectedIndex].requestFocus();
						    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
						    editGpiName = "Press Enter to save this field";
						    imageview.setId(editGpiName);
						    Tooltip.install(imageview, new Tooltip(editGpiName));
					    } else {
					    		// Save click: a new label bound to the item replaces the field,
					    		// and the item at this index is persisted.
					    		labeledit[selectedIndex] = new Label();
					    		labeledit[selectedIndex].setMaxWidth(400);
					    		labeledit[selectedIndex].setMinWidth(400);
					    		labeledit[selectedIndex].setVisible(true);
					    		labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
					    		hBox.getChildren().remove(0);
							hBox.getChildren().add(0, labeledit[selectedIndex]);
							labeledit[selectedIndex].textProperty().bindBidirectional(item.GpiNameProperty());
							addDeviceNameSerialMapping(gpilistView.getItems().get(selectedIndex));
						    labelText = "";
						    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
						    editGpiName = "Click to edit GPI name";
						    imageview.setId(editGpiName);
						    Tooltip.install(imageview, new Tooltip(editGpiName));
					    }
						// Key and focus handlers are attached only once a text field exists at
						// this index.
						if (textField[selectedIndex] != null) {
							textField[selectedIndex].setOnKeyPressed(ke -> {
									// ENTER and ESCAPE both put a label back at child 0; only
									// ENTER saves.
									if((ke.getCode().toString().equals("ENTER")) || ke.getCode().toString().equals("ESCAPE")) {
										labeledit[selectedIndex] = new Label();
										labeledit[selectedIndex].setMaxWidth(400);
										labeledit[selectedIndex].setMinWidth(400);
										labeledit[selectedIndex].setVisible(true);
										labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
										hBox.getChildren().remove(0);
										hBox.getChildren().add(0, labeledit[selectedIndex]);
										if (ke.getCode().toString().equals("ENTER")) {
											labeledit[selectedIndex].textProperty().bindBidirectional(item.GpiNameProperty());
											addDeviceNameSerialMapping(gpilistView.getItems().get(selectedIndex));
										} else {
											// The typed text already reached the item through the
											// binding, so both the label and the item are set back
											// to labelText.
											labeledit[selectedIndex].setText(labelText);
											item.setGpiName(labelText);
											// This is the controller's field editCounter, the same
											// flag used by the header editor. It stops the
											// focus-loss listener below from saving the name that
											// was just restored.
											editCounter++;
										}
										labelText = "";
									    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
									    editGpiName = "Click to edit GPI name";
									    imageview.setId(editGpiName);
									    Tooltip.install(imageview, new Tooltip(editGpiName));
									}	
							});
						}
						if (textField[selectedIndex] != null) {
							textField[selectedIndex].focusedProperty().addListener(new ChangeListener<Boolean>() {
								
								@Override
								public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
										Boolean newPropertyValue) {
									// Losing focus with no ESCAPE just before acts like ENTER: it
									// binds a new label and persists the item.
									if (!newPropertyValue) {//focus Lost
										if(editCounter==0) {
									    		labeledit[selectedIndex] = new Label();
											labeledit[selectedIndex].setMaxWidth(400);
											labeledit[selectedIndex].setMinWidth(400);
											labeledit[selectedIndex].setVisible(true);
											labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
											hBox.getChildren().remove(0);
											hBox.getChildren().add(0, labeledit[selectedIndex]);
											labeledit[selectedIndex].textProperty().bindBidirectional(item.GpiNameProperty());
											addDeviceNameSerialMapping(gpilistView.getItems().get(selectedIndex));
											imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
											editGpiName = "Click to edit GPI name";
											Tooltip.install(imageview, new Tooltip(editGpiName));
											// The id follows the icon, so the next click opens
											// the editor again.
											imageview.setId(editGpiName);
										}
									}
									// Cleared on every focus change, matching the header editor's
									// handling.
									editCounter=0;
								}
							});
						}
				    });
					// The leading space separates the GPIO name from the icon before it.
					Label ioNamelabel = new Label(" "+item.GpioNameProperty().get());
					ioNamelabel.setAlignment(Pos.BOTTOM_LEFT);
					ioNamelabel.setMaxWidth(Double.MAX_VALUE);
					HBox.setHgrow(ioNamelabel, Priority.ALWAYS);
	    				ioNamelabel.getStyleClass().add("common-label-header4-black");

	    				// A new ToggleGroup per cell makes the LOW and HIGH buttons mutually
	    				// exclusive.
	    				ToggleGroup group = new ToggleGroup();
					ToggleButton lowTB = new ToggleButton("LOW");
					lowTB.setToggleGroup(group);
    					// Selection and style are bound both ways, so isPolling's setLow and
    					// setHigh calls move the buttons.
    					lowTB.selectedProperty().bindBidirectional(item.getLowProperty());
    					lowTB.styleProperty().bindBidirectional(item.getLowStyleProperty());
					
    					
					ToggleButton highTB = new ToggleButton();
					highTB.setToggleGroup(group);
					highTB.setMinWidth(60);
					highTB.setMaxWidth(60);
					highTB.getStyleClass().add("common-label-header4-black");
					highTB.selectedProperty().bindBidirectional(item.getHighProperty());
					highTB.styleProperty().bindBidirectional(item.getHighStyleProperty());
					// Each cell update resets the shown text to LOW until the next poll writes
					// HIGH or LOW.
					item.HighNameProperty().set("LOW");
    					highTB.textProperty().bindBidirectional(item.HighNameProperty());
    					
    					// The order is fixed: name widget, edit icon, GPIO name, state button. The
    					// edit handlers depend on the name widget staying at child 0.
    					hBox.getChildren().addAll(labeledit[getIndex()],imageview,ioNamelabel,highTB);
					hBox.setAlignment(Pos.CENTER);
	    				setGraphic(hBox);
	    			} else {
	    				setText(null);
					setGraphic(null);
				}
					}
    				};
    			}
    		});
		 // The text of the selected tree node's parent is the key for every DeviceinfoController
		 // connection map below.
		 parent = RheaController.treeViewDevices.getSelectionModel().getSelectedItem().getParent().getValue().toString();

		// Each of the three connection maps is checked in turn. Every connected one stops
		// DeviceDB's threads and starts a new polling thread, so the last match ends up in
		// infiniteLoop and configThread.
		if (DeviceinfoController.serialPortConnectionsList.get(parent) != null ) {
			if (DeviceinfoController.serialPortConnectionsList.get(parent).isConnected()) {
				try {
					DeviceDB.getInstance().threadstop();
					infiniteLoop = new GpiPollingThread(true);
					infiniteLoop.setProgressCallback(this);
					// This branch gives the poller deviceInfo but no streams.
					infiniteLoop.deviceInfo =  deviceInfo;
					infiniteLoop.parent =  parent;
					
					configThread = new Thread(infiniteLoop);
					// A Thread that was just constructed is never alive, so start always runs
					// here.
					if (!configThread.isAlive()) {
						configThread.start();
					}
					DeviceDB.getInstance();
					// The thread is recorded in DeviceDB.threadList next to the other threads
					// there.
					DeviceDB.threadList.add(configThread);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (DeviceinfoController.connectionsList.get(parent) != null) {
			if (DeviceinfoController.connectionsList.get(parent).isConnected()) {
				try {
					DeviceDB.getInstance().threadstop();
					// This branch starts polling only when imgList has an entry for the
					// connection, and passes streams but not deviceInfo.
					if (DeviceinfoController.imgList.get(DeviceinfoController.connectionsList.get(parent)) != null) {
						outstr = DeviceinfoController.outstrList.get(parent);
						intstr = DeviceinfoController.intstrList.get(parent);
						infiniteLoop = new GpiPollingThread(true);
						infiniteLoop.setProgressCallback(this);
						infiniteLoop.outstr = outstr;
						infiniteLoop.intstr = intstr;
						infiniteLoop.parent =  parent;
						configThread = new Thread(infiniteLoop);
						if (!configThread.isAlive()) {
							configThread.start();
						}
						DeviceDB.getInstance();
						DeviceDB.threadList.add(configThread);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (DeviceinfoController.modbusClientconnectionsList.get(parent) != null) {
			if (DeviceinfoController.modbusClientconnectionsList.get(parent).isConnected()) {
				try {
					DeviceDB.getInstance().threadstop();
					// This branch passes both the streams and deviceInfo.
					outstr = DeviceinfoController.outstrList.get(parent);
					intstr = DeviceinfoController.intstrList.get(parent);
					infiniteLoop = new GpiPollingThread(true);
					infiniteLoop.setProgressCallback(this);
					infiniteLoop.outstr = outstr;
					infiniteLoop.intstr = intstr;
					infiniteLoop.deviceInfo =  deviceInfo;
					infiniteLoop.parent =  parent;
					configThread = new Thread(infiniteLoop);
					if (!configThread.isAlive()) {
						configThread.start();
					}
					DeviceDB.getInstance();
					DeviceDB.threadList.add(configThread);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public void addDeviceNameSerialMapping(GpioName gpiNames) {
    		GpioModel gpiomodel = new GpioModel();
    		// A null serial becomes 100. Example: a channel with serial "5" is stored under 5,
    		// while new GpioName() is stored under 100, the header entry.
    		String intvalue = ( gpiNames.getDeviceSerial() != null ? gpiNames.getDeviceSerial():100) + "";
    		// Every save also stores the current header label text with the entry.
    		deviceNameMapper.addGpiNameSerialMapping(gpiNames.getGpiName(),Integer.parseInt(intvalue),gpiNames.getGpioName(),gpiName.getText());
    		// The whole mapper is written back, not just the changed entry.
    		gpiomodel.saveNameMappings(deviceNameMapper, deviceInfo);
    }
	@Override
	public void isPolling(String responseData, int i) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// An index beyond the current list size is ignored, for example after a rebuild
				// left fewer channels.
				if (i<gpilistView.getItems().size()) {
					// Both branches apply the same update, so the connection check does not change
					// what is shown.
					if (DeviceinfoController.connectionsList.get(parent) != null 
							&& DeviceinfoController.connectionsList.get(parent).isConnected()) {
						// "1" selects HIGH and "0" selects LOW. Any other string clears HIGH and
						// sets LOW but leaves the style and text unchanged.
						gpilistView.getItems().get(i).setHigh(responseData.equals("1"));
						gpilistView.getItems().get(i).setLow(!responseData.equals("1"));
						if (responseData.equals("0")) {
							// Example: "0" gives the orange style with the text LOW, and "1" gives
							// the green style with the text HIGH.
							gpilistView.getItems().get(i).setHighStyle("-fx-background-color: #fc972c; -fx-background-radius: 4;");
							gpilistView.getItems().get(i).setHighName("LOW");
						} else if (responseData.equals("1")) {
							gpilistView.getItems().get(i).setHighStyle("-fx-background-color: #5fbf62; -fx-background-radius: 4;");
							gpilistView.getItems().get(i).setHighName("HIGH");
						}	
					} else {
						gpilistView.getItems().get(i).setHigh(responseData.equals("1"));
						gpilistView.getItems().get(i).setLow(!responseData.equals("1"));
						if (responseData.equals("0")) {
							gpilistView.getItems().get(i).setHighStyle("-fx-background-color: #fc972c; -fx-background-radius: 4;");
							gpilistView.getItems().get(i).setHighName("LOW");
						} else if (responseData.equals("1")) {
							gpilistView.getItems().get(i).setHighStyle("-fx-background-color: #5fbf62; -fx-background-radius: 4;");
							gpilistView.getItems().get(i).setHighName("HIGH");
						}
					}
				}
			}
		});
	}
}
