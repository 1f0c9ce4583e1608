/*
 * Validates a barcode string and returns the last validated type.
 */
package br.com.jaldazo.sitef.modules;

public interface IBarcode {
	public int validate(String barcodeInput);

	public int getBarcodeType();
}
