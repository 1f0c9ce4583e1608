/*
 * STAND-IN. Substitui o binding JCliSiTefI da biblioteca cliente CliSiTef, o servidor SiTef por
 * trás dela e o PIN pad, que não podem ser obtidos aqui. Não abre conexão alguma: valida e guarda a
 * configuração, confere códigos de barras localmente e responde às funções por conta própria.
 * Uma instalação real usa o binding verdadeiro no lugar desta classe.
 */
package br.com.jaldazo.sitef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class JCliSiTefI {

	private static final String VERSAO = "stand-in 1.0";

	// Configuração guardada pelo último configura que retornou CONFIG_OK
	private boolean configurado = false;
	private String enderecoSiTef = "";
	private String idLoja = "";
	private String idTerminal = "";
	private String parametros = "";

	private String versaoCliSiTef = "";
	private String versaoCliSiTefI = "";
	private int tipoCodigoEmBarras = 0;
	private Map<String, String> traducao = new HashMap<String, String>();

	public JCliSiTefI() {
	}

	/*
	 * === Configuração, versão, parâmetros e tradução
	 */
	private static int validaConfiguracao(String endereco, String loja, String terminal) {
		if (endereco == null || !endereco.matches("[A-Za-z0-9.-]+(:\\d{1,5})?(;[A-Za-z0-9.-]+(:\\d{1,5})?)*"))
			return CliSiTef.CONFIG_ERROR_INVALID_SITEF_ADDRESS;
		if (loja == null || !loja.matches("[A-Za-z0-9]{1,8}"))
			return CliSiTef.CONFIG_ERROR_INVALID_STORE_ID;
		if (terminal == null || !terminal.matches("[A-Za-z0-9]{8}"))
			return CliSiTef.CONFIG_ERROR_INVALID_TERMINAL_ID;
		return CliSiTef.CONFIG_OK;
	}

	public int configuraIntSiTefInterativo(String endereco, String loja, String terminal) {
		return configuraIntSiTefInterativoEx(endereco, loja, terminal, "");
	}

	public int configuraIntSiTefInterativoEx(String endereco, String loja, String terminal, String parametrosAdicionais) {
		int nAux = validaConfiguracao(endereco, loja, terminal);
		if (nAux != CliSiTef.CONFIG_OK)
			return nAux;
		if (parametrosAdicionais == null || !(parametrosAdicionais.isEmpty() || parametrosAdicionais.matches("\\[[^\\[\\]]*\\]")))
			return CliSiTef.CONFIG_ERROR_INVALID_FIELD;
		enderecoSiTef = endereco;
		idLoja = loja;
		idTerminal = terminal;
		parametros = parametrosAdicionais;
		configurado = true;
		return CliSiTef.CONFIG_OK;
	}

	public int obtemParametrosSiTef(int parametro, StringBuffer saida) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		String[] valores = { enderecoSiTef, idLoja, idTerminal, parametros };
		if (parametro < 1 || parametro > valores.length)
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		saida.replace(0, saida.length(), valores[parametro - 1]);
		return CliSiTef.STATUS_OK;
	}

	public int obtemVersao() {
		versaoCliSiTef = "CliSiTef " + VERSAO;
		versaoCliSiTefI = "CliSiTefI " + VERSAO;
		return CliSiTef.STATUS_OK;
	}

	public String getVersaoCliSiTef() {
		return versaoCliSiTef;
	}

	public String getVersaoCliSiTefI() {
		return versaoCliSiTefI;
	}

	public int descarregaMensagens() {
		return configurado ? CliSiTef.STATUS_OK : CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
	}

	/**
	 * Cada arquivo tem uma entrada "texto=tradução" por linha; linhas vazias e iniciadas por # são
	 * ignoradas. Se algum arquivo não puder ser lido, nada é carregado.
	 */
	public int carregaArquivosTraducao(String arquivo1, String arquivo2) {
		Map<String, String> nova = new HashMap<String, String>();
		try {
			for (String arquivo : new String[] { arquivo1, arquivo2 }) {
				for (String linha : Files.readAllLines(Paths.get(arquivo), StandardCharsets.UTF_8)) {
					int igual = linha.indexOf('=');
					if (linha.trim().isEmpty() || linha.startsWith("#") || igual < 0)
						continue;
					nova.put(linha.substring(0, igual), linha.substring(igual + 1));
				}
			}
		} catch (IOException | RuntimeException e) {
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		}
		traducao = nova;
		return CliSiTef.STATUS_OK;
	}

	/*
	 * === Código de barras (44 dígitos): título (tipo 1) ou arrecadação (tipo 2, começa com 8)
	 */
	public int validaCampoCodigoEmBarras(String codigo) {
		tipoCodigoEmBarras = 0;
		if (codigo == null || !codigo.matches("\\d{44}"))
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		boolean arrecadacao = codigo.charAt(0) == '8';
		int posicaoDV = arrecadacao ? 3 : 4;
		String semDV = codigo.substring(0, posicaoDV) + codigo.substring(posicaoDV + 1);
		int dv;
		if (!arrecadacao) {
			dv = 11 - modulo11(semDV);
			if (dv == 0 || dv == 10 || dv == 11)
				dv = 1;
		} else if (codigo.charAt(2) == '6' || codigo.charAt(2) == '7') {
			dv = (10 - modulo10(semDV)) % 10;
		} else if (codigo.charAt(2) == '8' || codigo.charAt(2) == '9') {
			int resto = modulo11(semDV);
			dv = resto <= 1 ? 0 : 11 - resto;
		} else {
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		}
		if (codigo.charAt(posicaoDV) - '0' != dv)
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		tipoCodigoEmBarras = arrecadacao ? 2 : 1;
		return CliSiTef.STATUS_OK;
	}

	public int getTipoCodigoEmBarras() {
		return tipoCodigoEmBarras;
	}

	// Pesos 2 e 1 alternados da direita; somam-se os dígitos dos produtos. Retorna soma % 10.
	private static int modulo10(String digitos) {
		int soma = 0;
		for (int i = digitos.length() - 1, peso = 2; i >= 0; i--, peso = 3 - peso) {
			int produto = (digitos.charAt(i) - '0') * peso;
			soma += produto / 10 + produto % 10;
		}
		return soma % 10;
	}

	// Pesos 2 a 9 repetidos da direita. Retorna soma % 11.
	private static int modulo11(String digitos) {
		int soma = 0;
		for (int i = digitos.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1)
			soma += (digitos.charAt(i) - '0') * peso;
		return soma % 11;
	}

	/*
	 * === Funções ainda não disponíveis neste stand-in
	 */
	private static final int NAO_DISPONIVEL = CliSiTef.STATUS_ERROR_FUNCTION_NOT_AVAILABLE;

	public int iniciaFuncaoSiTefInterativo(int funcao, String valor, String cupomFiscal, String dataFiscal, String horaFiscal, String operador,
			String parametrosAdicionais) {
		return NAO_DISPONIVEL;
	}

	public int iniciaFuncaoAASiTefInterativo(int funcao, String valor, String cupomFiscal, String dataFiscal, String horaFiscal, String operador,
			String parametrosAdicionais, String dadosAutoAtendimento) {
		return NAO_DISPONIVEL;
	}

	public int correspondenteBancarioSiTefInterativo(String cupomFiscal, String dataFiscal, String horaFiscal, String codigoEmBarras,
			String parametrosAdicionais) {
		return NAO_DISPONIVEL;
	}

	public int finalizaFuncaoSiTefInterativo(short confirma, String cupomFiscal, String dataFiscal, String horaFiscal, String parametrosAdicionais) {
		return NAO_DISPONIVEL;
	}

	public int continuaFuncaoSiTefInterativo() {
		return NAO_DISPONIVEL;
	}

	public int getProximoComando() {
		return 0;
	}

	public int getTipoCampo() {
		return 0;
	}

	public int getTamanhoMinimo() {
		return 0;
	}

	public int getTamanhoMaximo() {
		return 0;
	}

	public String getBuffer() {
		return "";
	}

	public void setBuffer(String buffer) {
	}

	public void setContinuaNavegacao(int continua) {
	}

	public int obtemQuantidadeTransacoesPendentes(String dataFiscal, String cupomFiscal) {
		return NAO_DISPONIVEL;
	}

	public int verificaPresencaPinPad() {
		return NAO_DISPONIVEL;
	}

	public int abrePinPad() {
		return NAO_DISPONIVEL;
	}

	public int fechaPinPad() {
		return NAO_DISPONIVEL;
	}

	public int obtemInformacoesPinPad() {
		return NAO_DISPONIVEL;
	}

	public String getDadosSaida() {
		return "";
	}

	public int escreveMensagemPinPad(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int escreveMensagemPermanentePinPad(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int leSimNaoPinPad(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int leCartaoSeguro(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int leCartaoDiretoSeguro(String mensagem, short esperaInicial) {
		return NAO_DISPONIVEL;
	}

	public String getTipoTrilha1() {
		return "";
	}

	public String getTrilha1() {
		return "";
	}

	public String getTipoTrilha2() {
		return "";
	}

	public String getTrilha2() {
		return "";
	}

	public int leTrilhaChipInterativo(int modo) {
		return NAO_DISPONIVEL;
	}

	public int leTrilha3(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int leSenhaInterativo(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int leSenhaDiretoEx(String mensagem, String mensagem2, short mostraTamanho) {
		return NAO_DISPONIVEL;
	}

	public String getSenha() {
		return "";
	}

	public int obtemDadoPinPadEx(String mensagem, String tipo, String parametro) {
		return NAO_DISPONIVEL;
	}

	public int obtemDadoPinPadDiretoEx(String mensagem, String tipo, String parametro) {
		return NAO_DISPONIVEL;
	}

	public int leCampoPinPad(String mensagem, short tipo, short reservado) {
		return NAO_DISPONIVEL;
	}

	public String getCampo() {
		return "";
	}

	public int leCampoCriptografadoPinPad(String mensagem, String chaveTrabalho, short minimo, short maximo) {
		return NAO_DISPONIVEL;
	}

	public int leDigitoPinPad(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int leDoisDigitosPinPad(String mensagem) {
		return NAO_DISPONIVEL;
	}

	public int obtemChaveSeguranca(String idChave, String dados) {
		return NAO_DISPONIVEL;
	}

	public String getChaveSeguranca() {
		return "";
	}

	public int obtemStatusLeitoraSPTrans() {
		return NAO_DISPONIVEL;
	}

	public int consultaQtdeDescontoSocioTorcedor(String texto, int quantidade, String dataHora, String loja) {
		return NAO_DISPONIVEL;
	}

	public int registraDescontoSocioTorcedorSequencial(String texto, String trilha2, String tipoTrilha, String dataHora, String loja, String parametro,
			int quantidade) {
		return NAO_DISPONIVEL;
	}

	public int iniciaFuncaoSiTefInterativoConsultaVidalink(String melhorEsforco, String cartao, String coberturaParcial, String dataProcedimento,
			String nsuOriginal, String valorProcedimento) {
		return NAO_DISPONIVEL;
	}

	public int informaProdutoVendaVidalink(short item, String descricao, short quantidade, String valor) {
		return NAO_DISPONIVEL;
	}

	public int iniciaFuncaoSiTefInterativoVendaVidalink(String melhorEsforco, short cpf, String dataProcedimento, String nsuOriginal, String parcial,
			String adicional) {
		return NAO_DISPONIVEL;
	}

	public int informaProdutoCancelamentoVidalink(short item, String cpf, short quantidade) {
		return NAO_DISPONIVEL;
	}

	public int iniciaFuncaoSiTefInterativoCancelamentoVidalink(short codigo, short nsuOriginal, String dataProcedimento, String cpf, String codigoStatus,
			String retornoAnterior, String quantidadeOriginal, String unidadeQuantidadeOriginal, String uuidVidalink, String dadosAdicionais) {
		return NAO_DISPONIVEL;
	}
}
