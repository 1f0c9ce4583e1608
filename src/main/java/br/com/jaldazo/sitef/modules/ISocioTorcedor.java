package br.com.jaldazo.sitef.modules;

public interface ISocioTorcedor {
	/**
	 * doc is an int here, unlike the String fiscal documents used in CliSiTef.
	 */
	public int verifyDiscount(String lookFor, int doc, String data, String sreqData) throws Exception;

	public int registerDiscount(String securityPanLookFor, String name, String email, String birthday, String sreqData, String address, int doc)
			throws Exception;
}
