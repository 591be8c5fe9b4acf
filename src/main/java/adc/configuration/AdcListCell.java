/*
 * Renders one channel row as a box holding the ADC name, an edit icon, the GPIO name and a live
 * reading. Clicking the icon toggles the name between a bound label and a bound text field and
 * saves through the factory's owner. In the field, Enter saves and ESC restores the old name, and
 * AdcCellFocusListener saves on focus loss.
 */
package adc.configuration;

import gpio.devicesdb.GpioName;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

class AdcListCell extends ListCell<GpioName> {
	final AdcCellFactory factory;

	AdcListCell(AdcCellFactory factory) {
		this.factory = factory;
	}

	@Override
	protected void updateItem(GpioName item, boolean empty) {
		super.updateItem(item, empty);

		if (!empty && item != null) {
			HBox hBox = new HBox();
	        // The text-field and label arrays live on the factory and are shared by every cell.
	        // Each call replaces them with arrays sized to the current item count, indexed by row.
	        factory.textField = new TextField[AdcConfigurationViewController.adclistView.getItems().size()];
	        factory.labeledit = new Label[AdcConfigurationViewController.adclistView.getItems().size()];
	        for(int j = 0; j <AdcConfigurationViewController.adclistView.getItems().size() ; j++){
	        	factory.labeledit[j] = new Label();
	        	factory.labeledit[j].setMaxWidth(400);
	        	factory.labeledit[j].setMinWidth(400);
	        	// Each label is bound both ways to this cell's item name, so a change to either
	        	// updates the other.
	        	factory.labeledit[j].textProperty().bindBidirectional(item.AdcNameProperty());
	        	factory.labeledit[j].getStyleClass().add("common-label-header4-black");
	       }	
			Label label = new Label();
			label.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(label, Priority.ALWAYS);
			label.setAlignment(Pos.BOTTOM_LEFT);
			 
		
			ImageView imageview = new ImageView();
			imageview.setFitHeight(20);
			imageview.setFitWidth(20);		
			imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
			Tooltip.install(imageview, new Tooltip("Click to edit ADC name"));
			// the id doubles as the edit/save state of the row
			imageview.setId("Click to edit ADC name");
			


		
			imageview.setOnMouseClicked((event) ->{
				// getIndex() is read at click time, giving the row this cell shows now.
				int selectedIndex = getIndex();					
	    		if (imageview.getId().equals("Click to edit ADC name")) {
	    		
	    			factory.textField[selectedIndex] = new TextField();
	    			factory.textField[selectedIndex].setMaxWidth(400);
	    			factory.textField[selectedIndex].setMinWidth(400);
	    			factory.textField[selectedIndex].textProperty().bindBidirectional(item.AdcNameProperty());
	    			factory.textField[selectedIndex].setVisible(true);
	    			factory.textField[selectedIndex].getStyleClass().add("common-label-header4-black");
	    			// The name from before editing is kept on the owner so ESC can restore it.
	    			factory.owner.labelText=item.AdcNameProperty().get();
	    			// Slot 0 of the box holds the name control; swapping there replaces the label
	    			// with the field while the icon and reading stay in place.
	    			hBox.getChildren().remove(0);
	    			hBox.getChildren().add(0,factory.textField[selectedIndex]);
	    			factory.textField[selectedIndex].requestFocus();
	    			imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/enter.png")));
	    			factory.owner.tooltipAdcName ="Press Enter to save this field";
	    			imageview.setId(factory.owner.tooltipAdcName);
	    			Tooltip.install(imageview, new Tooltip(factory.owner.tooltipAdcName));
	    											
			  }else{
		    		// In edit mode a click saves: a new label bound to the name replaces the
		    		// field, and the row's mapping is persisted.
		    		factory.labeledit[selectedIndex] = new Label();
		    		factory.labeledit[selectedIndex].setMaxWidth(400);
		    		factory.labeledit[selectedIndex].setMinWidth(400);
		    		factory.labeledit[selectedIndex].setVisible(true);
		    		factory.labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
		         	hBox.getChildren().remove(0);
		      	    hBox.getChildren().add(0, factory.labeledit[selectedIndex]);
		            factory.labeledit[selectedIndex].textProperty().bindBidirectional(item.AdcNameProperty());
		         
		            factory.owner.addDeviceNameSerialMapping(AdcConfigurationViewController.adclistView.getItems().get(selectedIndex));
		            factory.owner.labelText="";
		            imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
		            factory.owner.tooltipAdcName = "Click to edit ADC name";
					imageview.setId(factory.owner.tooltipAdcName);
					Tooltip.install(imageview, new Tooltip(factory.owner.tooltipAdcName));

		            
		            
	    		}
				// Key handling is attached only once a field exists for this row; both Enter and
				// ESC return the row to a label.
				if (factory.textField[selectedIndex] != null) {
					factory.textField[selectedIndex].setOnKeyPressed(new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent ke) {
							if (ke.getCode().toString().equals("ENTER") || ke.getCode().toString().equals("ESCAPE")) {
								factory.labeledit[selectedIndex] = new Label();
					    		factory.labeledit[selectedIndex].setMaxWidth(400);
					    		factory.labeledit[selectedIndex].setMinWidth(400);
					    		factory.labeledit[selectedIndex].setVisible(true);
					    		factory.labeledit[selectedIndex].getStyleClass().add("common-label-header4-black");
					         	hBox.getChildren().remove(0);
					      	    hBox.getChildren().add(0, factory.labeledit[selectedIndex]);
					      	    if(ke.getCode().toString().equals("ENTER")){
					      	    // Binding to the item keeps the typed name; ESC instead writes the
					      	    // saved name back into both the label and the item.
					      	    factory.labeledit[selectedIndex].textProperty().bindBidirectional(item.AdcNameProperty());
					      	    factory.owner.addDeviceNameSerialMapping(AdcConfigurationViewController.adclistView.getItems().get(selectedIndex));
					       }else{
					    	   factory.labeledit[selectedIndex].setText(factory.owner.labelText);
					    	   item.setAdcName(factory.owner.labelText);
					    	   // Incrementing editCounter makes the next focus loss skip saving.
					    	   factory.owner.editCounter++;

					       }
					      	    factory.owner.labelText="";
					      	    imageview.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
								 factory.owner.tooltipAdcName = "Click to edit ADC name";
								imageview.setId(factory.owner.tooltipAdcName);
								Tooltip.install(imageview, new Tooltip(factory.owner.tooltipAdcName));
							}
						}
					});
				}
				if (factory.textField[getIndex()] != null) {
					factory.textField[getIndex()].focusedProperty().addListener(
							new AdcCellFocusListener(this,hBox,item,imageview)
							);
		           
				}
			});
			
			Label ioNamelabel = new Label(item.GpioNameProperty().get());
			ioNamelabel.setAlignment(Pos.BOTTOM_LEFT);
			ioNamelabel.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(ioNamelabel, Priority.ALWAYS);
			ioNamelabel.getStyleClass().add("common-label-header4-black");

			Label readLabel = new Label();
			readLabel.setMaxWidth(80);
			readLabel.setMinWidth(80);
			readLabel.setAlignment(Pos.BOTTOM_RIGHT);
			// The reading label is bound to ReadAdc, so values set by isPolling show here without
			// rebuilding the cell.
			readLabel.textProperty().bindBidirectional(item.ReadAdcProperty());
			readLabel.getStyleClass().add("common-label-header4-black");
		
            // The name control placed at slot 0 is this row's label from the arrays just
            // allocated, so getIndex() must fall within their length.
            hBox.getChildren().addAll(factory.labeledit[getIndex()],imageview,ioNamelabel,readLabel);
			hBox.setAlignment(Pos.CENTER);
			hBox.setSpacing(5);
			
			setGraphic(hBox);
		} else {
			// Empty or recycled cells clear their text and graphic so no earlier row's box
			// remains.
			setText(null);
			setGraphic(null);
		}
	}            
}
