package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Implementa métodos para a função Vidalink.
 */
public class Vidalink implements IVidalink {

	private JCliSiTefI jclisitefi;
	/**
	 * Used by verify, sale and refund for the listener check and the iterative loop. prepareSale
	 * and prepareRefund never touch it.
	 */
	private FuncoesInternas funcInternas;
    
    public Vidalink(JCliSiTefI jclisitefi, FuncoesInternas funcInternas) {
		super();
		this.jclisitefi = jclisitefi;
		this.funcInternas = funcInternas;
	}
	
	/**
	 * Consulta Vidalink através do SiTef.
	 * @param melhorEsforco - Melhor esforço
	 * @param cartao - Identificação do paciente
	 * @param coberturaParcial - Cobertura parcial
	 * @param dataProcedimento - Data da realização do procedimento
	 * @param NSUOriginal - Número de seqüência único de uma transação original
	 * @param valorProcedimento - Valor do procedimento
	 * @return Retorna exatamente o mesmo valor que jclisitefi.iniciaFuncaoSiTefInterativoConsultaVidalink() ou FuncoesInternas.processoIterativo()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int verify(String melhorEsforco, String cartao, String coberturaParcial, String dataProcedimento, String NSUOriginal, String valorProcedimento) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	// Checked before the query is started, so a missing listener throws without any jclisitefi
    	// call.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}

    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.iniciaFuncaoSiTefInterativoConsultaVidalink(melhorEsforco, cartao, coberturaParcial, dataProcedimento, NSUOriginal, valorProcedimento);
		// A 10000 return hands control to the iterative loop, whose result is returned. Other
		// codes come back as jclisitefi gave them.
		if (nAux == 10000) nAux = funcInternas.processoIterativo(nAux);
    	return nAux;		
	}

	/**
	 * Método auxiliar para montar um item para a execução da transação "sale".
	 * @param item - Código original do item 
	 * @param descricao - Nome do item
	 * @param quantidade - Quantidade do item
	 * @param valor - Valor unitário do produto
	 * @return Retorna exatamente o mesmo valor que jclisitefi.informaProdutoVendaVidalink()
	 */
	public int prepareSale(short item, String descricao, short quantidade, String valor) {
		// No listener check here. This only passes one item to jclisitefi ahead of sale() and
		// returns its code as is.
		return this.jclisitefi.informaProdutoVendaVidalink(item, descricao, quantidade, valor);
	}

	/**
	 * Realizar o pagamento ou cobrança referente ao produto antes informado através do método "prepareSale()".
	 * @param melhorEsforco - Melhor esforço.
	 * @param CPF - Identificação do paciente
	 * @param dataProcedimento - Data da realização do procedimento
	 * @param NSUOriginal - Número de seqüência único de uma transação original
	 * @param parcial - Cobertura parcial
	 * @param adicional - Dados adicionais
	 * @return Retorna exatamente o mesmo valor que jclisitefi.iniciaFuncaoSiTefInterativoVendaVidalink() ou FuncoesInternas.processoIterativo()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int sale(String melhorEsforco, short CPF, String dataProcedimento, String NSUOriginal, String parcial, String adicional) throws Exception {
		//Instancia a variável de retorno
    	int nAux;

    	// Same listener precondition as verify. The check precedes the sale call.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
    	nAux = this.jclisitefi.iniciaFuncaoSiTefInterativoVendaVidalink(melhorEsforco, CPF, dataProcedimento, NSUOriginal, parcial, adicional);
		// As in verify, only 10000 triggers the iterative loop, and its result replaces the code.
		if (nAux == 10000) nAux = funcInternas.processoIterativo(nAux);
    	return nAux;
	}

	/**
	 * Método auxiliar para montar um item para a execução da transação "refund".
	 * @param item - Código original do item 
	 * @param CPF - Identificador do prontuário
	 * @param quantidade - Quantidade do item
	 * @return Retorna exatamente o mesmo valor que jclisitefi.informaProdutoCancelamentoVidalink()
	 */
	public int prepareRefund(short item, String CPF, short quantidade) {
		// Like prepareSale, this runs without the listener check and returns the code unchanged.
		return this.jclisitefi.informaProdutoCancelamentoVidalink(item, CPF, quantidade);
	}

	/**
	 * Realizar o cancelamento ou estorno referente ao produto antes informado através do método "prepareRefund()"
	 * @param codigo - Código original do item
	 * @param iNSUOriginal - Número de seqüência único de uma transação original
	 * @param dataProc - Data do procedimento original
	 * @param cpfVal - Identificação usada na transação original
	 * @param iCodigoStatus - Código de status da transação original
	 * @param iRetornoAnterior - Código de erro da execução anterior
	 * @param iQuantidadeOriginal - Quantidade da transação original
	 * @param iUnidadeQuantidadeOriginal - Unidade da quantidade do item original
	 * @param iUuidVidaLink - Número de autorização Vidalink da transação original
	 * @param iDadosAdicionais - Dados adicionais
	 * @return Retorna exatamente o mesmo valor que jclisitefi.iniciaFuncaoSiTefInterativoCancelamentoVidalink() ou FuncoesInternas.processoIterativo()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int refund(short codigo, short iNSUOriginal, String dataProc, String cpfVal, String iCodigoStatus, String iRetornoAnterior, String iQuantidadeOriginal, String iUnidadeQuantidadeOriginal, String iUuidVidaLink, String iDadosAdicionais) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	// The listener is checked before the cancellation is started. Without it the call throws
    	// and jclisitefi is not called.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
    	nAux = this.jclisitefi.iniciaFuncaoSiTefInterativoCancelamentoVidalink(codigo, iNSUOriginal, dataProc, cpfVal, iCodigoStatus, iRetornoAnterior, iQuantidadeOriginal, iUnidadeQuantidadeOriginal, iUuidVidaLink, iDadosAdicionais);
		// Only 10000 triggers the iterative loop. Every other code is returned directly.
		if (nAux == 10000) nAux = funcInternas.processoIterativo(nAux);
    	return nAux;
	}
	
}
