package br.com.jaldazo.sitef.modules;

public interface IVidalink {
	public int verify(String doc, String mccData, String mccVer, String xmlData, String searchData, String sreqData) throws Exception;

	/**
	 * doc and ver are shorts in the prepare methods but Strings or shorts elsewhere. Only the
	 * prepare methods declare no checked exception.
	 */
	public int prepareSale(short doc, String mccData, short ver, String xmlData);

	public int sale(String saleData, short ver, String doc, String mccData, String xmlData, String sreqData) throws Exception;

	public int prepareRefund(short doc, String mccData, short ver);

	public int refund(short doc, short ver, String saleData, String mccData, String xmlData, String searchData, String trn, String nsu,
			String refundData, String sreqData) throws Exception;
}
