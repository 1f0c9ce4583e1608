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
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import br.com.jaldazo.sitef.modules.IPinPad;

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

	/**
	 * Fixed version texts are filled here in this stub, whereas the real library reports the
	 * versions of the modules actually installed.
	 */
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

	/**
	 * In this stub only the configured flag is checked and nothing is sent. The real call delivers
	 * stored pending messages to the SiTef server.
	 */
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
	 * === Troca interativa: o início de uma função monta uma fila de passos, que
	 * continuaFuncaoSiTefInterativo entrega um a um, lendo antes a resposta ao passo anterior.
	 */
	private static final int CONTINUA = 10000;
	private static final int CAMPO_COMPROVANTE = 121;
	private static final int CAMPO_NSU = 133;
	private static final String VALOR = "\\d+(,\\d\\d)?";
	private static final String DIGITOS = "\\d+";

	private static class Passo {
		final int comando, campo, minimo, maximo;
		final String texto;
		final Predicate<String> valida; // null: o passo não coleta resposta
		final Consumer<String> acao; // recebe a resposta aceita

		Passo(int comando, int campo, int minimo, int maximo, String texto, Predicate<String> valida, Consumer<String> acao) {
			this.comando = comando;
			this.campo = campo;
			this.minimo = minimo;
			this.maximo = maximo;
			this.texto = texto;
			this.valida = valida;
			this.acao = acao;
		}
	}

	// Dados de início da função em andamento
	private static class Pedido {
		final String valor, cupom, data, hora, operador, dadosAutoAtendimento;

		Pedido(String valor, String cupom, String data, String hora, String operador, String dadosAutoAtendimento) {
			this.valor = valor;
			this.cupom = cupom;
			this.data = data;
			this.hora = hora;
			this.operador = operador;
			this.dadosAutoAtendimento = dadosAutoAtendimento;
		}
	}

	// Transação aprovada, guardada para reimpressão, estorno e pendências
	private static class Aprovacao {
		String nsu, valor, detalhe, cupom, data, comprovante;
		boolean pendente = true;
	}

	private final LinkedList<Passo> passos = new LinkedList<Passo>();
	private final List<Aprovacao> aprovacoes = new ArrayList<Aprovacao>();
	private boolean emAndamento = false;
	private Passo passoAtual = null;
	private int statusFinal = 0;
	private int ultimoNsu = 0;
	private String buffer = "";
	private String resposta = "";
	private int continuaNavegacao = 0;

	private static Passo mensagem(int comando, String texto) {
		return new Passo(comando, 0, 0, 0, texto, null, null);
	}

	private static Passo resultado(int campo, String dados) {
		return new Passo(ICliSiTefListener.CMD_RESULT_DATA, campo, 0, 0, dados, null, null);
	}

	private static Passo coleta(int comando, int minimo, int maximo, String texto, String formato, Consumer<String> acao) {
		return new Passo(comando, 0, minimo, maximo, texto, r -> r.matches(formato), acao);
	}

	// As opções são numeradas a partir de 1; a resposta é o número escolhido
	private static Passo menu(Consumer<Integer> acao, String... opcoes) {
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < opcoes.length; i++)
			texto.append(i + 1).append(':').append(opcoes[i]).append(';');
		return new Passo(ICliSiTefListener.CMD_GET_MENU_OPTION, 0, 1, 1, texto.toString(), r -> r.matches("[1-" + opcoes.length + "]"),
				r -> acao.accept(Integer.parseInt(r)));
	}

	private static Passo confirmacao(String texto, Consumer<String> acao) {
		return new Passo(ICliSiTefListener.CMD_CONFIRMATION, 0, 1, 1, texto, r -> r.matches("[01]"), acao);
	}

	// Descarta o que estava em andamento; os passos da função nova vêm em seguida
	private void limpa() {
		passos.clear();
		passoAtual = null;
		statusFinal = CliSiTef.STATUS_OK;
		emAndamento = false;
	}

	private int inicia() {
		emAndamento = true;
		return CONTINUA;
	}

	private int encerra(int status) {
		limpa();
		return status;
	}

	/**
	 * Steps come from a local queue, so every answer that fits its prompt is approved without any
	 * server. In the real library the SiTef server drives the exchange and decides approval.
	 */
	public int continuaFuncaoSiTefInterativo() {
		if (!emAndamento)
			return CliSiTef.STATUS_ERROR_INVALID_FUNCTION_CALL;
		Passo anterior = passoAtual;
		passoAtual = null;
		if (anterior != null && continuaNavegacao == -1)
			return encerra(CliSiTef.STATUS_ERROR_ABORTED_BY_OPERATOR);
		if (anterior != null && anterior.valida != null) {
			if (resposta.length() < anterior.minimo || resposta.length() > anterior.maximo || !anterior.valida.test(resposta))
				passos.addFirst(anterior);
			else if (anterior.comando == ICliSiTefListener.CMD_CONFIRMATION && resposta.equals("1"))
				return encerra(CliSiTef.STATUS_ERROR_ABORTED_BY_OPERATOR);
			else if (anterior.acao != null)
				anterior.acao.accept(resposta);
		}
		if (passos.isEmpty())
			return encerra(statusFinal);
		passoAtual = passos.removeFirst();
		buffer = passoAtual.comando == ICliSiTefListener.CMD_RESULT_DATA ? passoAtual.texto : traduz(passoAtual.texto);
		resposta = "";
		continuaNavegacao = 0;
		return CONTINUA;
	}

	// Mensagens inteiras e opções de menu ("1:Texto;") passam pela tabela de tradução
	private String traduz(String texto) {
		if (traducao.containsKey(texto))
			return traducao.get(texto);
		if (!texto.matches("(\\d+:[^;]*;)+"))
			return texto;
		StringBuilder menu = new StringBuilder();
		for (String opcao : texto.split(";")) {
			int doisPontos = opcao.indexOf(':');
			menu.append(opcao, 0, doisPontos + 1).append(traduz(opcao.substring(doisPontos + 1))).append(';');
		}
		return menu.toString();
	}

	public int getProximoComando() {
		return passoAtual == null ? 0 : passoAtual.comando;
	}

	public int getTipoCampo() {
		return passoAtual == null ? 0 : passoAtual.campo;
	}

	public int getTamanhoMinimo() {
		return passoAtual == null ? 0 : passoAtual.minimo;
	}

	public int getTamanhoMaximo() {
		return passoAtual == null ? 0 : passoAtual.maximo;
	}

	public String getBuffer() {
		return buffer;
	}

	public void setBuffer(String buffer) {
		resposta = buffer == null ? "" : buffer;
	}

	public void setContinuaNavegacao(int continua) {
		continuaNavegacao = continua;
	}

	/*
	 * === Funções de pagamento e administrativas
	 */
	public int iniciaFuncaoSiTefInterativo(int funcao, String valor, String cupomFiscal, String dataFiscal, String horaFiscal, String operador,
			String parametrosAdicionais) {
		return iniciaFuncaoAASiTefInterativo(funcao, valor, cupomFiscal, dataFiscal, horaFiscal, operador, parametrosAdicionais, "");
	}

	public int iniciaFuncaoAASiTefInterativo(int funcao, String valor, String cupomFiscal, String dataFiscal, String horaFiscal, String operador,
			String parametrosAdicionais, String dadosAutoAtendimento) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		limpa();
		int nAux = montaFuncao(funcao, new Pedido(valor, cupomFiscal, dataFiscal, horaFiscal, operador, dadosAutoAtendimento));
		return nAux == CliSiTef.STATUS_OK ? inicia() : encerra(nAux);
	}

	// Coloca na fila os passos da função; um status diferente de 0 recusa a função sem passos
	private int montaFuncao(int funcao, Pedido pedido) {
		switch (funcao) {
		case CliSiTef.FUNCTION_NOT_DEFINED:
			passos.add(menu(opcao -> segue(opcao == 1 ? CliSiTef.FUNCTION_DEBIT : CliSiTef.FUNCTION_CREDIT, pedido), "Debito", "Credito"));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_DEBIT:
		case CliSiTef.FUNCTION_CREDIT:
			if (isEmpty(pedido.valor))
				return CliSiTef.STATUS_ERROR_MISSING_AMOUNT;
			if (!pedido.valor.matches(VALOR))
				return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
			String nome = funcao == CliSiTef.FUNCTION_DEBIT ? "DEBITO" : "CREDITO";
			passos.add(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CASHIER_CUSTOMER, "Insira ou passe o cartao"));
			passos.add(coleta(ICliSiTefListener.CMD_GET_FIELD, 13, 19, "Digite o numero do cartao", DIGITOS,
					cartao -> aprova(nome, pedido.valor, "CARTAO: " + cartao.replaceAll("\\d(?=\\d{4})", "*"), pedido)));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_MANAGEMENT_MENU:
			int[] administrativas = { CliSiTef.FUNCTION_COMMUNICATION_TEST, CliSiTef.FUNCTION_REPRINT_MENU, CliSiTef.FUNCTION_REFUND };
			passos.add(menu(opcao -> segue(administrativas[opcao - 1], pedido), "Teste de comunicacao", "Reimpressao", "Estorno"));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_COMMUNICATION_TEST:
			passos.add(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CASHIER, "SiTef " + enderecoSiTef + " respondeu"));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_REPRINT_MENU:
			passos.add(menu(opcao -> segue(opcao == 1 ? CliSiTef.FUNCTION_REPRINT_LAST_RECEIPT : CliSiTef.FUNCTION_REPRINT_SPECIFIC_RECEIPT, pedido),
					"Ultimo comprovante", "Comprovante especifico"));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_REPRINT_LAST_RECEIPT:
			reimprime(aprovacoes.isEmpty() ? null : aprovacoes.get(aprovacoes.size() - 1));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_REPRINT_SPECIFIC_RECEIPT:
			passos.add(coleta(ICliSiTefListener.CMD_GET_FIELD, 1, 6, "Digite o NSU", DIGITOS, nsu -> reimprime(busca(nsu))));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_REFUND:
			passos.add(coleta(ICliSiTefListener.CMD_GET_FIELD, 1, 6, "Digite o NSU da transacao original", DIGITOS, nsu -> {
				Aprovacao original = busca(nsu);
				if (original == null)
					naoEncontrada();
				else
					passos.add(confirmacao("Estornar " + original.valor + "?",
							r -> aprova("ESTORNO", original.valor, original.detalhe + "\nNSU ORIGINAL: " + original.nsu, pedido)));
			}));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_CPF_SEARCH:
			passos.add(coleta(ICliSiTefListener.CMD_GET_FIELD, 11, 11, "Digite o CPF", DIGITOS,
					cpf -> passos.add(resultado(0, "CPF: " + cpf + "\n" + (cpfValido(cpf) ? "CPF REGULAR" : "CPF INVALIDO")))));
			return CliSiTef.STATUS_OK;
		case CliSiTef.FUNCTION_PINPAD_INFORMATION:
			passos.add(resultado(0, informacoesPinPad()));
			return CliSiTef.STATUS_OK;
		default:
			return CliSiTef.STATUS_ERROR_INVALID_FUNCTION_CODE;
		}
	}

	// Função escolhida num menu: recusada, encerra com o seu status
	private void segue(int funcao, Pedido pedido) {
		int nAux = montaFuncao(funcao, pedido);
		if (nAux != CliSiTef.STATUS_OK)
			statusFinal = nAux;
	}

	private void aprova(String titulo, String valor, String detalhe, Pedido pedido) {
		Aprovacao aprovacao = new Aprovacao();
		// The NSU is a per-instance counter starting at 1. With the real library the NSU is
		// assigned by the host that authorizes the transaction.
		aprovacao.nsu = String.format("%06d", ++ultimoNsu);
		aprovacao.valor = valor;
		aprovacao.detalhe = detalhe;
		aprovacao.cupom = pedido.cupom;
		aprovacao.data = pedido.data;
		aprovacao.comprovante = titulo + (valor.isEmpty() ? "" : "\nVALOR: " + valor) + "\n" + detalhe + "\nNSU: " + aprovacao.nsu + "\nDOC: " + pedido.cupom + " DATA: "
				+ pedido.data + " HORA: " + pedido.hora + (isEmpty(pedido.operador) ? "" : "\nOPERADOR: " + pedido.operador)
				+ (isEmpty(pedido.dadosAutoAtendimento) ? "" : "\nAUTOATENDIMENTO: " + pedido.dadosAutoAtendimento);
		aprovacoes.add(aprovacao);
		passos.add(resultado(CAMPO_COMPROVANTE, aprovacao.comprovante));
		passos.add(resultado(CAMPO_NSU, aprovacao.nsu));
	}

	private static boolean isEmpty(String texto) {
		return texto == null || texto.isEmpty();
	}

	private Aprovacao busca(String nsu) {
		String procurado = String.format("%06d", Integer.parseInt(nsu));
		for (Aprovacao aprovacao : aprovacoes)
			if (aprovacao.nsu.equals(procurado))
				return aprovacao;
		return null;
	}

	private void reimprime(Aprovacao aprovacao) {
		if (aprovacao == null)
			naoEncontrada();
		else
			passos.add(resultado(CAMPO_COMPROVANTE, aprovacao.comprovante));
	}

	private void naoEncontrada() {
		passos.add(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CASHIER, "Transacao nao encontrada"));
		statusFinal = CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
	}

	// Dígitos verificadores do CPF (módulo 11 com pesos decrescentes)
	private static boolean cpfValido(String cpf) {
		if (cpf.matches("(\\d)\\1{10}"))
			return false;
		for (int tamanho = 9; tamanho <= 10; tamanho++) {
			int soma = 0;
			for (int i = 0; i < tamanho; i++)
				soma += (cpf.charAt(i) - '0') * (tamanho + 1 - i);
			if ((soma * 10 % 11) % 10 != cpf.charAt(tamanho) - '0')
				return false;
		}
		return true;
	}

	private String informacoesPinPad() {
		return "PIN pad stand-in, terminal " + idTerminal;
	}

	public int correspondenteBancarioSiTefInterativo(String cupomFiscal, String dataFiscal, String horaFiscal, String codigoEmBarras,
			String parametrosAdicionais) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		Pedido pedido = new Pedido("", cupomFiscal, dataFiscal, horaFiscal, "", "");
		limpa();
		if (isEmpty(codigoEmBarras))
			passos.add(new Passo(ICliSiTefListener.CMD_GET_FIELD_BARCODE, 0, 44, 44, "Digite o codigo de barras",
					codigo -> validaCampoCodigoEmBarras(codigo) == CliSiTef.STATUS_OK, codigo -> pedeValorConta(codigo, pedido)));
		else if (validaCampoCodigoEmBarras(codigoEmBarras) == CliSiTef.STATUS_OK)
			pedeValorConta(codigoEmBarras, pedido);
		else
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		return inicia();
	}

	private void pedeValorConta(String codigo, Pedido pedido) {
		String tipo = getTipoCodigoEmBarras() == 2 ? "ARRECADACAO" : "TITULO";
		passos.add(coleta(ICliSiTefListener.CMD_GET_FIELD_CURRENCY, 1, 12, "Digite o valor", VALOR,
				valor -> aprova("PAGAMENTO DE CONTA", valor, "CODIGO DE BARRAS: " + codigo + "\nTIPO: " + tipo, pedido)));
	}

	/*
	 * === Confirmação, desfazimento e pendências
	 */
	public int finalizaFuncaoSiTefInterativo(short confirma, String cupomFiscal, String dataFiscal, String horaFiscal, String parametrosAdicionais) {
		boolean desfeita = false;
		for (Iterator<Aprovacao> i = aprovacoes.iterator(); i.hasNext();) {
			Aprovacao aprovacao = i.next();
			if (!pendente(aprovacao, cupomFiscal, dataFiscal))
				continue;
			aprovacao.pendente = false;
			if (confirma != 1) {
				i.remove();
				desfeita = true;
			}
		}
		if (!desfeita)
			return CliSiTef.STATUS_OK;
		return interativa(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CASHIER, "Transacao desfeita"));
	}

	public int obtemQuantidadeTransacoesPendentes(String dataFiscal, String cupomFiscal) {
		int quantidade = 0;
		for (Aprovacao aprovacao : aprovacoes)
			if (pendente(aprovacao, cupomFiscal, dataFiscal))
				quantidade++;
		return quantidade;
	}

	private static boolean pendente(Aprovacao aprovacao, String cupomFiscal, String dataFiscal) {
		return aprovacao.pendente && aprovacao.cupom.equals(cupomFiscal) && aprovacao.data.equals(dataFiscal);
	}

	/*
	 * === PIN pad: o visor é a saída padrão e o teclado a entrada padrão, uma linha por entrada
	 */
	private static final Pattern CARTAO = Pattern.compile("(?:%([^?]*)\\?)?(?:;(\\d+=\\d+)\\?)?");

	private boolean pinPadAberto = false;
	private String mensagemPermanente = null;
	private String dadosSaida = "";
	private String campo = "";
	private String senha = "";
	private String chaveSeguranca = "";
	private String[] trilhas = { "", "", "", "" };
	private String entrada = "";

	private static void mostra(String texto) {
		System.out.println("[PIN pad] " + texto);
	}

	// Lê uma linha de System.in, byte a byte; null no fim da entrada sem nada lido
	private static String linhaTeclado() {
		StringBuilder linha = new StringBuilder();
		try {
			for (int c = System.in.read(); c != '\n'; c = System.in.read()) {
				if (c < 0)
					return linha.length() == 0 ? null : linha.toString();
				if (c != '\r')
					linha.append((char) c);
			}
		} catch (IOException e) {
			return null;
		}
		return linha.toString();
	}

	// Mostra os textos e lê até que a entrada seja aceita (guardada em "entrada"). Linha vazia é a
	// tecla anula; fim da entrada, falha do PIN pad.
	private int leTeclado(Predicate<String> aceita, String... textos) {
		while (true) {
			for (String texto : textos)
				mostra(texto);
			String linha = linhaTeclado();
			if (mensagemPermanente != null)
				mostra(mensagemPermanente);
			if (linha == null)
				return CliSiTef.STATUS_ERROR_PINPAD_DEVICE;
			if (linha.isEmpty())
				return CliSiTef.STATUS_ERROR_ABORTED_BY_CUSTOMER;
			if (aceita.test(linha)) {
				entrada = linha;
				return CliSiTef.STATUS_OK;
			}
		}
	}

	// Cartão como a leitora magnética o digita, "%trilha1?;trilha2?": grupo 1 a trilha 1, grupo 2 a
	// trilha 2; null sem trilha 2 "dígitos=dígitos"
	private static Matcher leCartao(String cartao) {
		Matcher m = CARTAO.matcher(cartao);
		return m.matches() && m.group(2) != null ? m : null;
	}

	// Número do cartão mascarado, menos os seis primeiros e os quatro últimos dígitos
	private static String mascaraPan(String trilha) {
		Matcher m = Pattern.compile("\\d{10,}").matcher(trilha);
		if (!m.find())
			return trilha;
		return trilha.substring(0, m.start()) + m.group().replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*") + trilha.substring(m.end());
	}

	private static String hex(byte[] dados) {
		StringBuilder texto = new StringBuilder();
		for (byte b : dados)
			texto.append(String.format("%02X", b));
		return texto.toString();
	}

	// AES com chave derivada (SHA-256) do texto da chave; resultado em hexadecimal
	private static String cifra(String chave, String texto) {
		try {
			byte[] chaveAes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(chave.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(chaveAes, "AES"));
			return hex(aes.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// Bloco de senha no formato ISO 0 (sem PAN), cifrado com a chave do terminal
	private String blocoSenha(String pin) {
		// The PIN block is encrypted in software with AES under a key derived from the terminal
		// id. A real PIN pad encrypts the PIN inside the device with keys loaded into it.
		return cifra(idTerminal, ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
	}

	/**
	 * Reports 1 whenever configured without looking for any device. The real call answers whether
	 * a PIN pad is actually connected.
	 */
	public int verificaPresencaPinPad() {
		return configurado ? 1 : CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
	}

	/**
	 * Only a flag is toggled here, with no device communication being opened as the real call
	 * does.
	 */
	public int abrePinPad() {
		if (pinPadAberto)
			return IPinPad.PINPAD_ALREADY_OPEN;
		pinPadAberto = true;
		return IPinPad.PINPAD_OK;
	}

	public int fechaPinPad() {
		if (!pinPadAberto)
			return IPinPad.PINPAD_NOT_OPEN;
		pinPadAberto = false;
		return IPinPad.PINPAD_OK;
	}

	public int obtemInformacoesPinPad() {
		dadosSaida = informacoesPinPad();
		return IPinPad.PINPAD_OK;
	}

	public String getDadosSaida() {
		return dadosSaida;
	}

	public int escreveMensagemPinPad(String mensagem) {
		if (mensagem == null || mensagem.length() > 32)
			return IPinPad.PINPAD_INVALID_PARAMETER;
		mostra(mensagem);
		return IPinPad.PINPAD_OK;
	}

	public int escreveMensagemPermanentePinPad(String mensagem) {
		int nAux = escreveMensagemPinPad(mensagem);
		if (nAux == IPinPad.PINPAD_OK)
			mensagemPermanente = mensagem;
		return nAux;
	}

	// Retorna o número digitado, ou o status da leitura que falhou
	private int leNumero(String formato, String mensagem) {
		int nAux = leTeclado(r -> r.matches(formato), mensagem);
		return nAux == CliSiTef.STATUS_OK ? Integer.parseInt(entrada) : nAux;
	}

	public int leSimNaoPinPad(String mensagem) {
		return leNumero("[01]", mensagem);
	}

	public int leDigitoPinPad(String mensagem) {
		return leNumero("\\d", mensagem);
	}

	public int leDoisDigitosPinPad(String mensagem) {
		return leNumero("\\d{1,2}", mensagem);
	}

	public int leCampoPinPad(String mensagem, short tipo, short reservado) {
		int nAux = leTeclado(r -> true, mensagem);
		if (nAux == CliSiTef.STATUS_OK)
			campo = entrada;
		return nAux;
	}

	public int leCampoCriptografadoPinPad(String mensagem, String chaveTrabalho, short minimo, short maximo) {
		int nAux = leTeclado(r -> r.length() >= minimo && r.length() <= maximo, mensagem);
		if (nAux == CliSiTef.STATUS_OK)
			campo = cifra(chaveTrabalho, entrada);
		return nAux;
	}

	public String getCampo() {
		return campo;
	}

	public int leSenhaDiretoEx(String mensagem, String mensagem2, short mostraTamanho) {
		int nAux = leTeclado(r -> r.matches("\\d{4,12}"), mensagem, mensagem2);
		if (nAux == CliSiTef.STATUS_OK)
			senha = blocoSenha(entrada);
		return nAux;
	}

	public String getSenha() {
		return senha;
	}

	public int obtemDadoPinPadDiretoEx(String mensagem, String tipo, String parametro) {
		int nAux = leTeclado(r -> true, mensagem);
		if (nAux == CliSiTef.STATUS_OK)
			dadosSaida = entrada;
		return nAux;
	}

	public int leCartaoDiretoSeguro(String mensagem, short esperaInicial) {
		int nAux = leTeclado(r -> true, mensagem);
		if (nAux != CliSiTef.STATUS_OK)
			return nAux;
		Matcher m = leCartao(entrada);
		if (m == null)
			return IPinPad.PINPAD_CARD_INVALID;
		trilhas = new String[] { m.group(1) == null ? "0" : "1", m.group(1) == null ? "" : mascaraPan(m.group(1)), "1", mascaraPan(m.group(2)) };
		return IPinPad.PINPAD_OK;
	}

	public String getTipoTrilha1() {
		return trilhas[0];
	}

	public String getTrilha1() {
		return trilhas[1];
	}

	public String getTipoTrilha2() {
		return trilhas[2];
	}

	public String getTrilha2() {
		return trilhas[3];
	}

	public int obtemChaveSeguranca(String idChave, String dados) {
		if (isEmpty(idChave))
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		chaveSeguranca = cifra(idChave + ":" + idTerminal, dados == null ? "" : dados);
		return CliSiTef.STATUS_OK;
	}

	public String getChaveSeguranca() {
		return chaveSeguranca;
	}

	// Leituras interativas: passam pela troca com o listener
	private int interativa(Passo... primeiros) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		limpa();
		passos.addAll(Arrays.asList(primeiros));
		return inicia();
	}

	// Coleta o cartão e devolve o seu número mascarado
	private Passo coletaCartao(String mensagem) {
		return new Passo(ICliSiTefListener.CMD_GET_FIELD_TRACK, 0, 1, 128, mensagem, cartao -> leCartao(cartao) != null,
				cartao -> passos.add(resultado(0, mascaraPan(leCartao(cartao).group(2).split("=")[0]))));
	}

	// Coleta com CMD_GET_FIELD e devolve a entrada como resultado
	private Passo coletaEDevolve(String mensagem) {
		return coleta(ICliSiTefListener.CMD_GET_FIELD, 1, 128, mensagem, ".*", dado -> passos.add(resultado(0, dado)));
	}

	public int leCartaoSeguro(String mensagem) {
		return interativa(coletaCartao(mensagem));
	}

	public int leTrilhaChipInterativo(int modo) {
		if (modo == 50)
			return interativa(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CUSTOMER, "Insira o cartao"), coletaCartao("Passe o cartao"));
		if (modo == 51)
			return interativa(coletaEDevolve("Digite a trilha 3"));
		return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
	}

	public int leTrilha3(String mensagem) {
		return interativa(coletaEDevolve(mensagem));
	}

	public int leSenhaInterativo(String mensagem) {
		return interativa(coleta(ICliSiTefListener.CMD_GET_FIELD_PASSWORD, 4, 12, mensagem, DIGITOS, pin -> passos.add(resultado(0, blocoSenha(pin)))));
	}

	public int obtemDadoPinPadEx(String mensagem, String tipo, String parametro) {
		return interativa(coletaEDevolve(mensagem));
	}

	/**
	 * Reports OK as soon as configure has succeeded, with no reader behind it, unlike the real
	 * call, which queries the attached reader.
	 */
	public int obtemStatusLeitoraSPTrans() {
		return configurado ? CliSiTef.STATUS_OK : CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
	}

	/*
	 * === Sócio Torcedor e Vidalink: o stand-in responde com o que guardou nesta instância
	 */
	private final Map<String, Integer> descontosSocio = new HashMap<String, Integer>();
	private final List<String> itensVenda = new ArrayList<String>();
	private long totalVendaCentavos = 0;
	private final List<String> itensCancelamento = new ArrayList<String>();

	// Os descontos são contados pelo número do cartão, antes do "=" da trilha 2
	private static String numeroCartao(String trilha2) {
		return trilha2.split("=")[0];
	}

	public int consultaQtdeDescontoSocioTorcedor(String texto, int quantidade, String dataHora, String loja) {
		return interativa(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CASHIER, texto),
				coleta(ICliSiTefListener.CMD_GET_FIELD_TRACK, 3, 128, "Passe o cartao do socio", "\\d+=\\d+", trilha2 -> {
					int registrados = descontosSocio.getOrDefault(numeroCartao(trilha2), 0);
					passos.add(resultado(0, "DESCONTOS REGISTRADOS: " + registrados + "\nDESCONTOS RESTANTES: " + Math.max(quantidade - registrados, 0)));
				}));
	}

	public int registraDescontoSocioTorcedorSequencial(String texto, String trilha2, String tipoTrilha, String dataHora, String loja, String parametro,
			int quantidade) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		if (isEmpty(trilha2) || quantidade < 1)
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		int total = descontosSocio.merge(numeroCartao(trilha2), quantidade, Integer::sum);
		return interativa(mensagem(ICliSiTefListener.CMD_SHOW_MSG_CASHIER, texto), resultado(0, "DESCONTOS REGISTRADOS: " + total));
	}

	private static long centavos(String valor) {
		String[] partes = valor.split(",");
		return Long.parseLong(partes[0]) * 100 + (partes.length > 1 ? Long.parseLong(partes[1]) : 0);
	}

	private static String reais(long centavos) {
		return String.format("%d,%02d", centavos / 100, centavos % 100);
	}

	public int iniciaFuncaoSiTefInterativoConsultaVidalink(String melhorEsforco, String cartao, String coberturaParcial, String dataProcedimento,
			String nsuOriginal, String valorProcedimento) {
		Function<String, Passo> resposta = numero -> resultado(0, "CARTAO: " + numero + "\nDATA DO PROCEDIMENTO: " + dataProcedimento + "\nVALOR: "
				+ valorProcedimento + "\n" + (valorProcedimento != null && valorProcedimento.matches(VALOR) ? "CONSULTA AUTORIZADA" : "VALOR INVALIDO"));
		if (!isEmpty(cartao))
			return interativa(resposta.apply(cartao));
		return interativa(coleta(ICliSiTefListener.CMD_GET_FIELD, 1, 19, "Digite o cartao Vidalink", DIGITOS, numero -> passos.add(resposta.apply(numero))));
	}

	public int informaProdutoVendaVidalink(short item, String descricao, short quantidade, String valor) {
		if (quantidade < 1 || isEmpty(descricao) || valor == null || !valor.matches(VALOR))
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		long subtotal = quantidade * centavos(valor);
		itensVenda.add("ITEM " + item + " " + descricao + " " + quantidade + " x " + valor + " = " + reais(subtotal));
		totalVendaCentavos += subtotal;
		return CliSiTef.STATUS_OK;
	}

	public int iniciaFuncaoSiTefInterativoVendaVidalink(String melhorEsforco, short cpf, String dataProcedimento, String nsuOriginal, String parcial,
			String adicional) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		if (itensVenda.isEmpty())
			return CliSiTef.STATUS_ERROR_MISSING_PARAMETER;
		String total = reais(totalVendaCentavos);
		String itens = String.join("\n", itensVenda);
		itensVenda.clear();
		totalVendaCentavos = 0;
		Pedido pedido = new Pedido(total, "", dataProcedimento, "", "", "");
		return interativa(confirmacao("Confirma o total de " + total + "?", r -> aprova("VIDALINK VENDA", total, itens, pedido)));
	}

	public int informaProdutoCancelamentoVidalink(short item, String id, short quantidade) {
		if (quantidade < 1)
			return CliSiTef.STATUS_ERROR_INVALID_PARAMETER;
		itensCancelamento.add("ITEM " + item + " ID " + id + " QTDE " + quantidade);
		return CliSiTef.STATUS_OK;
	}

	public int iniciaFuncaoSiTefInterativoCancelamentoVidalink(short codigo, short nsuOriginal, String dataProcedimento, String cpf, String codigoStatus,
			String retornoAnterior, String quantidadeOriginal, String unidadeQuantidadeOriginal, String uuidVidalink, String dadosAdicionais) {
		if (!configurado)
			return CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED;
		if (itensCancelamento.isEmpty())
			return CliSiTef.STATUS_ERROR_MISSING_PARAMETER;
		String detalhe = String.join("\n", itensCancelamento) + String.format("\nNSU ORIGINAL: %06d\nAUTORIZACAO: ", nsuOriginal) + uuidVidalink;
		itensCancelamento.clear();
		limpa();
		aprova("VIDALINK CANCELAMENTO", "", detalhe, new Pedido("", "", dataProcedimento, "", "", ""));
		return inicia();
	}
}
