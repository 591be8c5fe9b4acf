/*
 * Handles focus changes on a row's name text field. When the field loses focus after no ESC, the
 * row goes back to display mode and its name is saved through the owning controller.
 */
package adc.configuration;

import gpio.devicesdb.GpioName;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Saves a row's edited name when its text field loses focus, unless ESC just cancelled the edit,
 * in which case owner.editCounter is nonzero.
 */
class AdcCellFocusListener  implements  ChangeListener<Boolean> {
    final HBox hBox;
    final GpioName item;
    final ImageView imageView;
    final AdcListCell cell;
    
    AdcCellFocusListener(AdcListCell cell, HBox hBox, GpioName item, ImageView imageView) {
        
    	this.cell=cell;
    	this.hBox=hBox;
    	this.item=item;
    	this.imageView=imageView;
    }


	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue) {
				if (!newPropertyValue ){
            	if(cell.factory.owner.editCounter==0)
            	{
	    // A new label takes the row's place in the factory's array, and getIndex() gives the
	    // cell's current row.
	    cell.factory.labeledit[cell.getIndex()] = new Label();
	    cell.factory.labeledit[cell.getIndex()].setMaxWidth(400);
	    cell.factory.labeledit[cell.getIndex()].setMinWidth(400);
	    cell.factory.labeledit[cell.getIndex()].setVisible(true);
	    cell.factory.labeledit[cell.getIndex()].getStyleClass().add("common-label-header4-black");
	    // Slot 0 of the row box holds the name control, so removing and re-adding at 0 swaps field
	    // for label while the icon and reading stay in place.
	    hBox.getChildren().remove(0);
	    hBox.getChildren().add(0, cell.factory.labeledit[cell.getIndex()]);
	    cell.factory.labeledit[cell.getIndex()].textProperty().bindBidirectional(item.AdcNameProperty());
	    
	    // Persists this row's name, serial and GPIO name, then resets the icon, id and tooltip to
	    // the edit state.
	    cell.factory.owner.addDeviceNameSerialMapping(AdcConfigurationViewController.adclistView.getItems().get(cell.getIndex()));
	    imageView.setImage(new Image(getClass().getResourceAsStream("/gpio/aicons/edit.png")));
	    cell.factory.owner.tooltipAdcName = "Click to edit ADC name";
	    imageView.setId(cell.factory.owner.tooltipAdcName);	
		Tooltip.install(imageView, new Tooltip(cell.factory.owner.tooltipAdcName));
		
		}
          }
            	// This is reset on every focus change, gain or loss, so one ESC suppresses only
            	// the next save.
            	cell.factory.owner.editCounter=0;
	}
}
