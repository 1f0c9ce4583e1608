package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Implementa métodos para cartões de Sócio Torcedor.
 */
public class SocioTorcedor implements ISocioTorcedor {

	private JCliSiTefI jclisitefi;
	/**
	 * Needed so both discount calls can check the listener and run the iterative loop when a call
	 * returns 10000.
	 */
	private FuncoesInternas funcInternas;
    
    public SocioTorcedor(JCliSiTefI jclisitefi, FuncoesInternas funcInternas) {
		super();
		this.jclisitefi = jclisitefi;
		this.funcInternas = funcInternas;
	}
	
	/**
	 * Verificar a quantidade de desconto do sócio torcedor.
	 * @param texto - Mensagem a ser exibida ao operador
	 * @param quantidade - Quantidade total de desconto
	 * @param dataHora - Data e hora
	 * @param loja - Identificação da loja
	 * @return Retorna exatamente o mesmo valor que jclisitefi.consultaQtdeDescontoSocioTorcedor()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int verifyDiscount(String texto, int quantidade, String dataHora,String loja) throws Exception {
		//Instancia a variável de retorno
    	int nAux;

    	// Checked before the query, so no discount query starts without a listener. The exception
    	// is thrown instead.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.consultaQtdeDescontoSocioTorcedor(texto, quantidade, dataHora, loja);
		// Only 10000 enters the iterative loop, and its result replaces the code. Any other code
		// is returned unchanged.
		if (nAux == 10000) nAux = funcInternas.processoIterativo(nAux);
    	return nAux;
	}

	/**
	 * Registrar a quantidade de desconto do Sócio Torcedor.
	 * @param texto - Mensagem a ser exibida ao operador
	 * @param trilha2 - Informação da Trilha 2
	 * @param tipoTrilha - Tipo da trilha
	 * @param dataHora - Data e hora
	 * @param loja -  Identificação da loja
	 * @param parametro - Parâmetro com a identificação da transação anterior
	 * @param quantidade - Quantidade total de desconto
	 * @return Retorna exatamente o mesmo valor que jclisitefi.registraDescontoSocioTorcedorSequencial
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int registerDiscount(String texto, String trilha2, String tipoTrilha, String dataHora, String loja, String parametro, int quantidade) throws Exception {
		//Instancia a variável de retorno
    	int nAux;

    	// Same precondition as verifyDiscount: the registration is not sent until a listener is
    	// set.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.registraDescontoSocioTorcedorSequencial(texto, trilha2, tipoTrilha, dataHora, loja, parametro, quantidade);
		// As in verifyDiscount, only 10000 is handed to the iterative loop.
		if (nAux == 10000) nAux = funcInternas.processoIterativo(nAux);
    	return nAux;		
	}
}
