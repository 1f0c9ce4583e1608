package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Thin wrapper over the JCliSiTefI shared with CliSiTef.
 */
public class Barcode implements IBarcode {
	private JCliSiTefI jclisitefi;

	public Barcode(JCliSiTefI jclisitefi) {
		this.jclisitefi = jclisitefi;
	}

	/**
	 * Validates a barcode.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.<br>
	 * 
	 * @param barcodeInput
	 *            the barcode
	 * @return integer constant
	 */
	@Override
	public int validate(String barcodeInput) {
		return jclisitefi.validaCampoCodigoEmBarras(barcodeInput);
	}

	/**
	 * Gets the last barcode type validated. This information is set by
	 * {@link #validate(String)} function.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.<br>
	 * 
	 * @return integer constant
	 */
	@Override
	public int getBarcodeType() {
		// Reflects the last validation made on the shared JCliSiTefI, including one made through
		// another reference.
		return jclisitefi.getTipoCodigoEmBarras();
	}

}
