package br.com.jaldazo.sitef.modules;

public interface IVidalink {
	public int verify(String melhorEsforco, String cartao, String coberturaParcial, String dataProcedimento, String NSUOriginal, String valorProcedimento)
			throws Exception;

	/**
	 * item and quantidade are shorts in the prepare methods. Only the prepare methods declare no
	 * checked exception.
	 */
	public int prepareSale(short item, String descricao, short quantidade, String valor);

	public int sale(String melhorEsforco, short CPF, String dataProcedimento, String NSUOriginal, String parcial, String adicional) throws Exception;

	public int prepareRefund(short item, String CPF, short quantidade);

	public int refund(short codigo, short iNSUOriginal, String dataProc, String cpfVal, String iCodigoStatus, String iRetornoAnterior,
			String iQuantidadeOriginal, String iUnidadeQuantidadeOriginal, String iUuidVidaLink, String iDadosAdicionais) throws Exception;
}
