/*
 * Supplies the ADC list view with AdcListCell rows, and holds the owning controller plus the
 * per-row text-field and label arrays that those cells and their listeners share.
 */
package adc.configuration;

import gpio.devicesdb.GpioName;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

class AdcCellFactory implements Callback<ListView<GpioName>, ListCell<GpioName>> {

    TextField[] textField;
    Label[] labeledit;
    
    final AdcConfigurationViewController owner;
    
    
    AdcCellFactory(AdcConfigurationViewController owner) {
        
    	this.owner=owner;
    }
	@Override
	public ListCell<GpioName> call(ListView<GpioName> listView) {
		return new AdcListCell(this);
	}



}
