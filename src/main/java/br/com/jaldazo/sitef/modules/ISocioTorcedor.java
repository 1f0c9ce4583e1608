package br.com.jaldazo.sitef.modules;

public interface ISocioTorcedor {
	/**
	 * quantidade is an int, the total discount count, in both calls.
	 */
	public int verifyDiscount(String texto, int quantidade, String dataHora, String loja) throws Exception;

	public int registerDiscount(String texto, String trilha2, String tipoTrilha, String dataHora, String loja, String parametro, int quantidade)
			throws Exception;
}
