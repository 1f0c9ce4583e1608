package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.CliSiTef;
import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Implementa métodos para manipulação do PinPad através de interfaces com o usuário.<br>
 * Aplicação PDV deve implementar tratamento de dados definido para getData(String mensagem, String tipo, String parametro, StringBuffer output);
 */
public class PinPad implements IPinPad {

	/**
	 * Every PIN pad call is delegated to this instance. The class keeps no other state, so results
	 * come only from its return codes and getters.
	 */
	private JCliSiTefI jclisitefi;
	/**
	 * Used only by the interactive methods. They check its listener first and hand a 10000 return
	 * to its iterative loop.
	 */
	private FuncoesInternas funcInternas;
    
    public PinPad(JCliSiTefI jclisitefi, FuncoesInternas funcInternas) {
		super();
		this.jclisitefi = jclisitefi;
		this.funcInternas = funcInternas;
	}

	/**
	 * Verifica a presença de PIN Pad.
	 * @throws Exception Se jclisitefi.verificaPresencaPinPad() retornar valor diferente de 0 ou 1
	 * @return Retorna <b>true</b> caso exista o PIN Pad ou <b>false</b> caso não exista.
	 */
	public boolean isPresent() throws Exception {
		// Only 0 and 1 are mapped to a boolean. Any other code becomes an exception carrying that
		// code, so an error is never read as "no PIN pad".
		int nAux = jclisitefi.verificaPresencaPinPad();
		if (nAux == 0) return false;
		else if (nAux == 1) return true;
		else throw new Exception ("IPinPad.isPresent err ["+nAux+"]");
	}

	/**
	 * Uso Interno. Inicializa o PIN Pad.
	 * @return Retorna exatamente o mesmo valor que jclisitefi.abrePinPad()
	 */
	public int open() {
		return jclisitefi.abrePinPad();
	}

	/**
	 * Uso Interno. Desativa o PIN Pad.
	 * @return Retorna exatamente o mesmo valor que jclisitefi.fechaPinPad()
	 */
	public int close() {
		return jclisitefi.fechaPinPad();
	}

	/**
	 * Uso Interno. Obtêm detalhes do PIN Pad.
	 * @param output Dados de saída
	 * @return Retorna exatamente o mesmo valor que jclisitefi.obtemInformacoesPinPad()
	 * @throws Exception Retorna exceção se os parâmetros de entrada forem nulos
	 */
	public int getInformation(StringBuffer output) throws Exception {
		// Checked before the call, so a null buffer fails without any PIN pad request being made.
		if (output == null) throw new Exception ("Output data sent as null.");
		int nAux = jclisitefi.obtemInformacoesPinPad();
		// The buffer is replaced only on 0. On any other code it keeps whatever the caller had put
		// in it.
		if (nAux == 0) {
			output.delete(0, output.length());
			output.append(this.jclisitefi.getDadosSaida());
		}
		return nAux;
	}

	/**
	 * Exibição de mensagem no PIN pad.<br>
	 * Para sobrescrever as mensagens anteriores, utilizar método <b>setDisplayMessage(String mensagem, boolean bMantem)</b>
	 * @param mensagem - Mensagem a ser exibida
	 * @return Retorna exatamente o mesmo valor que jclisitefi.escreveMensagemPinPad
	 */
	public int setDisplayMessage(String mensagem) {
		// Passes false, so this overload always uses the non-permanent write.
		return setDisplayMessage(mensagem, false);
	}

	/**
	 * Exibição de mensagem no PIN pad.
	 * @param mensagem - Mensagem a ser exibida
	 * @param bMantem - Limpa anteriores por padrão (true = não limpa anteriores e exibe a atual)
	 * @return Retorna exatamente o mesmo valor que jclisitefi.escreveMensagemPermanentePinPad ou jclisitefi.escreveMensagemPinPad
	 */
	public int setDisplayMessage(String mensagem, boolean bMantem) {
		// true selects the permanent write and false the plain one. Either return code is passed
		// through unchanged.
		if (bMantem) {
			return jclisitefi.escreveMensagemPermanentePinPad(mensagem);
		}
		else {
			return jclisitefi.escreveMensagemPinPad(mensagem);
		}
	}
	
	/**
	 * Uso Interno. Solicita um "Sim" ou "Não" no PIN pad.
	 * @param mensagem - Mensagem para solicitar "Sim" ou "Não"
	 * @return Retorna exatamente o mesmo valor que jclisitefi.leSimNaoPinPad()
	 */
	public int readYesNo(String mensagem) {
		return this.jclisitefi.leSimNaoPinPad(mensagem);
	}
	
	/**
	 * Leitura segura de cartão através do SiTef.<br>
	 * Os dados são armazenados através de FuncoesInternas.processoIterativo().<br>
	 * Ver descrição completa em jclisitefi.leCartaoSeguro
	 * @param mensagem - Mensagem para leitura de cartão
	 * @return Ver descrição completa em jclisitefi.leCartaoSeguro()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int readCard(String mensagem) throws Exception {
    	//Instancia a variável de retorno
    	int nAux;

    	// Checked before the read starts, so without a listener no read is begun and this
    	// exception is thrown instead.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leCartaoSeguro(mensagem);

		// SE o retorno foi houve send intent (10000) vai fazer o processo iterativo
    	if ( nAux == 10000) nAux = funcInternas.processoIterativo(nAux);

    	// Only 10000 goes through processoIterativo, whose result replaces it. Any other code,
    	// success or error, is returned as jclisitefi gave it.
    	return nAux;
	}

	/**
	 * Leitura segura de cartão direto através do SiTef.<br>
	 * Os dados são armazenado diretamente no arguments.<br>
	 * Ver descrição completa em jclisitefi.leCartaoDiretoSeguro
	 * @param mensagem - Mensagem para leitura de cartão
	 * @param msInitialWait - Vide jclisitefi.leCartaoDiretoSeguro
	 * @param arrTrackType1 - Tipo de trilha 1
	 * @param arrTrack1 - Trilha 1
	 * @param arrTrackType2 - Tipo de trilha 2
	 * @param arrTrack2 - Trilha 2
	 * @return Ver descrição completa em jclisitefi.leCartaoDiretoSeguro()
	 * @throws Exception Se os parâmetros de saída forem nulos
	 */
	public int readCard(String mensagem, short msInitialWait, StringBuffer arrTrackType1, StringBuffer arrTrack1, StringBuffer arrTrackType2, StringBuffer arrTrack2) throws Exception {
    	//Instancia a variável de retorno
    	int nAux;

    	// All four buffers are checked before the read, so a single null buffer stops the call
    	// before the card is read.
    	if (arrTrackType1 == null || arrTrack1 == null || arrTrackType2 == null || arrTrack2 == null)  throw new Exception("Output data sent as null.");
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leCartaoDiretoSeguro(mensagem, msInitialWait);
		// On any nonzero code the four buffers are left as the caller passed them.
		if (nAux == 0) {
			//zera as variáveis
			arrTrackType1.delete(0, arrTrackType1.length());
			arrTrack1.delete(0, arrTrack1.length());
			arrTrackType2.delete(0, arrTrackType2.length());
			arrTrack2.delete(0, arrTrack2.length());
			
			// Each buffer is cleared before it is filled, so after a 0 return it holds only this
			// read's value and no leftover text.
			arrTrackType1.append(this.jclisitefi.getTipoTrilha1());
			arrTrack1.append(this.jclisitefi.getTrilha1());
			arrTrackType2.append(this.jclisitefi.getTipoTrilha2());
			arrTrack2.append(this.jclisitefi.getTrilha2());
		}

    	return nAux;
	}
	
	/**
	 * Uso Interno (cartão com chip). Lê mensagem no PIN pad.<br>
	 * Os dados são armazenados através de FuncoesInternas.processoIterativo()
	 * @param modo Indica a operação a ser realizada<br>
	 * 50: Aguarda a apresentação do Cartão (com leitura de chip), para sequência da operação<br>
	 * 51: Solicita a digitação da Trilha3
	 * @return Retorna -20 se o modo for inválido; caso contrário, o retorno de jclisitefi.leTrilhaChipInterativo() ou de FuncoesInternas.processoIterativo()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int readEMVCard(int modo) throws Exception {
		//Instancia a variável de retorno
    	int nAux;

    	// The listener check comes before the mode check, so an invalid mode with no listener
    	// throws instead of returning -20.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	// Only modes 50 and 51 reach jclisitefi. Every other value returns -20 without calling it.
    	if ( ! (modo == 50 || modo == 51)) return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
	   	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leTrilhaChipInterativo(modo);
		
		//Se for a primeira rodada, deve-se iniciar o loop de Mensagens pendentes
    	if ( nAux == 10000) nAux = funcInternas.processoIterativo(nAux);

    	// A 10000 return starts the iterative loop, and the loop's result is returned instead.
    	// Other codes come back unchanged.
    	return nAux;
	}

	/**
	 * Captura dados da trilha 3.
	 * @param mensagem - Mensagem para leitura de trilha
	 * @return Retorna exatamente o mesmo valor que jclisitefi.leTrilha3()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int readTrack3(String mensagem) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	// Same precondition as the other interactive reads: no track 3 request is made until a
    	// listener is set.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leTrilha3(mensagem);
		
		//Se for a primeira rodada, deve-se iniciar o loop de Mensagens pendentes
    	if ( nAux == 10000) nAux = funcInternas.processoIterativo(nAux);

    	return nAux;
	}

	/**
	 * Lê o código ou senha do cartão.<br>
	 * Os dados são armazenados através de FuncoesInternas.processoIterativo()<br>
	 * Ver descrição completa em jclisitefi.leSenhaInterativo
	 * @param mensagem - Mensagem para leitura do código
	 * @return Ver descrição completa em jclisitefi.leSenhaInterativo
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int readPIN(String mensagem) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	// Checked before the PIN request, so a missing listener throws rather than starting a
    	// read.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leSenhaInterativo(mensagem);
		
		//Se for a primeira rodada, deve-se iniciar o loop de Mensagens pendentes
    	if ( nAux == 10000) nAux = funcInternas.processoIterativo(nAux);

    	return nAux;
	}

	/**
	 * Lê o código ou senha do cartão. Retorna o valor capturado.
	 * @param mensagem - Mensagem para leitura do código
	 * @param mensagem2 - Mensagem secundária
	 * @param showLength Mostrar em tamanho
	 * @return Retorna exatamente o mesmo valor que jclisitefi.getSenha()
	 * @throws Exception Se jclisitefi.leSenhaDiretoEx() retornar valor diferente de 0
	 */
	public String readPIN(String mensagem, String mensagem2, short showLength) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leSenhaDiretoEx(mensagem, mensagem2, showLength);
		// Only 0 yields the captured value. Every other code becomes an exception with the code in
		// its message, so no value from a failed read is returned. This overload has no listener
		// check because it never enters the iterative loop.
		if (nAux == 0) {
			return this.jclisitefi.getSenha();
		}
		throw new Exception ("IPinPad.readPIN err ["+nAux+"]");
	}

	/**
	 * Solicita um dado para o cliente interagir com o caixa através do PIN pad.
	 * @param mensagem - Mensagem para leitura do dado
	 * @param tipo - Tipo de dado
	 * @param parametro - Parâmetro adicional
	 * @return Retorna exatamente o mesmo valor que jclisitefi.obtemDadoPinPadEx()
	 * @throws Exception Se os listeners não estiverem preparados através do método "addCliSiTefListener()"
	 */
	public int getData(String mensagem, String tipo, String parametro) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	// Checked before obtemDadoPinPadEx, since a 10000 return from it is handed to the
    	// iterative loop.
    	if (! funcInternas.verificaListener()) {
			throw new Exception ("Listener not set through addCliSiTefListener().");
		}

    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.obtemDadoPinPadEx(mensagem, tipo, parametro);
		
		//SE o retorno foi houve send intent (10000) vai fazer o processo iterativo
    	if ( nAux == 10000) nAux = funcInternas.processoIterativo(nAux);

    	return nAux;
	}

	/**
	 * Solicita um dado para o cliente interagir com o caixa através do PIN pad.
	 * @param mensagem - Mensagem para leitura do dado
	 * @param tipo - Tipo de dado
	 * @param parametro - Parâmetro adicional
	 * @param output Dados de saída
	 * @return Retorna exatamente o mesmo valor que jclisitefi.obtemDadoPinPadDiretoEx()
	 * @throws Exception Se os parâmetros de entrada forem nulos
	 */
	public int getData(String mensagem, String tipo, String parametro, StringBuffer output) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	// This direct variant needs no listener because it has no 10000 handling. It only rejects
    	// a null buffer before the call.
    	if (output == null) throw new Exception("Output data sent as null.");

    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.obtemDadoPinPadDiretoEx(mensagem, tipo, parametro);
		// The output is replaced only on 0. Otherwise the caller's buffer content is kept.
		if (nAux == 0) {
			output.delete(0, output.length());
			output.append(this.jclisitefi.getDadosSaida());
		}
		
    	return nAux;
	}

	/**
	 * Lê um campo através do PIN pad.
	 * @param mensagem - Mensagem para leitura do código
	 * @param tipo - Tipo do campo
	 * @return Retorna exatamente o mesmo valor que jclisitefi.getCampo()
	 * @throws Exception Se jclisitefi.leCampoPinPad() retornar valor diferente de 0
	 */
	public String readField(String mensagem, short tipo) throws Exception {
		//Instancia a variável de retorno
    	int nAux;
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leCampoPinPad(mensagem, tipo, (short) 0);
		// Only 0 returns the field. Any other code is thrown with the code in the message.
		if (nAux == 0) {
			return this.jclisitefi.getCampo();
		}
		
		throw new Exception ("IPinPad.readField err ["+nAux+"]");
	}

	/**
	 * Solicita a digitação de uma senha ou código através do PIN pad e já as retorna criptografadas.
	 * @param mensagem - Mensagem para leitura do código
	 * @param label - Rótulo do campo
	 * @param minLength Quantidade mínima que deve ser inserida
	 * @param maxLength Quantidade máxima que pode ser inserida
	 * @return Retorna exatamente o mesmo valor que jclisitefi.getCampo()
	 * @throws Exception Se jclisitefi.leCampoCriptografadoPinPad() retornar valor diferente de 0
	 */
	public String readEncryptedField(String mensagem, String label, short minLength, short maxLength) throws Exception  {
		//Instancia a variável de retorno
    	int nAux;
    	
    	//Tenta rodar a transação no CliSiTef
		nAux = this.jclisitefi.leCampoCriptografadoPinPad(mensagem, label, minLength, maxLength);
		// As in readField, only 0 returns the value read. Other codes become an exception.
		if (nAux == 0) {
			return this.jclisitefi.getCampo();
		}
		throw new Exception ("IPinPad.readField err ["+nAux+"]");
	}

	/**
	 * Uso Interno. Solicita um único dígito.
	 * @param mensagem - Mensagem para leitura do dado
	 * @return Retorna exatamente o mesmo valor que jclisitefi.leDigitoPinPad()
	 */
	public int readDigit(String mensagem) {
		return this.jclisitefi.leDigitoPinPad(mensagem);
	}

	/**
	 * Uso Interno. Solicita dois dígitos.
	 * @param mensagem - Mensagem para leitura do dado
	 * @return Retorna exatamente o mesmo valor que jclisitefi.leDoisDigitosPinPad()
	 */
	public int readTwoDigits(String mensagem) {
		return this.jclisitefi.leDoisDigitosPinPad(mensagem);
	}

	/**
	 * Uso Interno. Obtêm a chave de segurança solicitada.
	 * @param chaveSeguranca - Chave de segurança a ser obtida.
	 * @param dados - Dados adicionais para a obtenção da chave
	 * @param output Dados de saída, preenchidos com jclisitefi.getChaveSeguranca()
	 * @return Retorna exatamente o mesmo valor que jclisitefi.obtemChaveSeguranca()
	 * @throws Exception Se os parâmetros de entrada forem nulos
	 */
	public int getSecurityKey(String chaveSeguranca, String dados, StringBuffer output) throws Exception {
		// Rejects a null buffer before the key is requested.
		if (output == null) throw new Exception ("Output data sent as null.");
		int nAux = this.jclisitefi.obtemChaveSeguranca(chaveSeguranca, dados);
		// The key is copied only on 0. On failure the output keeps its previous content.
		if (nAux == 0) {
			output.delete(0, output.length());
			output.append(this.jclisitefi.getChaveSeguranca());
		}
		return nAux;
	}
}
