package br.com.jaldazo.sitef;

import br.com.jaldazo.sitef.modules.Barcode;
import br.com.jaldazo.sitef.modules.FuncoesInternas;
import br.com.jaldazo.sitef.modules.IBarcode;
import br.com.jaldazo.sitef.modules.IPinPad;
import br.com.jaldazo.sitef.modules.ISPTrans;
import br.com.jaldazo.sitef.modules.ISocioTorcedor;
import br.com.jaldazo.sitef.modules.IVidalink;
import br.com.jaldazo.sitef.modules.PinPad;
import br.com.jaldazo.sitef.modules.SPTrans;
import br.com.jaldazo.sitef.modules.SocioTorcedor;
import br.com.jaldazo.sitef.modules.Vidalink;

/**
 * Wraps one JCliSiTefI and keeps the fiscal document, date and time of the last transaction
 * started successfully on this instance. finishTransaction(boolean) and
 * getQttPendingTransactions() rely on those stored values.
 */
public class CliSiTef {

	/**
	 * Constants to be used with {@link #configure(String, String, String)}
	 * (config method)
	 */
	public final static int CONFIG_OK = 0;
	/**
	 * Codes returned by configure(). Zero is success and every other value is a distinct failure.
	 */
	public final static int CONFIG_ERROR_INVALID_SITEF_ADDRESS = 1;
	public final static int CONFIG_ERROR_INVALID_STORE_ID = 2;
	public final static int CONFIG_ERROR_INVALID_TERMINAL_ID = 3;
	public final static int CONFIG_ERROR_MISSING_COLLECT_FUNCTION = 4;
	public final static int CONFIG_ERROR_MISSING_RECEIVE_FUNCTION = 5;
	public final static int CONFIG_ERROR_TCPIP_SETUP = 6;
	public final static int CONFIG_ERROR_OUT_OF_MEMORY = 7;
	public final static int CONFIG_ERROR_CLISITEF_LIBRARY_NOT_FOUND = 8;
	public final static int CONFIG_ERROR_MAX_SITEF_IP_REACHED = 9;
	public final static int CONFIG_ERROR_INITIALIZING_FILES = 10;
	public final static int CONFIG_ERROR_INVALID_FIELD = 11;
	public final static int CONFIG_ERROR_SECURE_MODE = 12;
	public final static int CONFIG_ERROR_INVALID_PATH = 13;

	/**
	 * Zero is success and failures are negative. 10000 is not listed here: the start methods treat
	 * it as "interactive process continues" and enter the event loop.
	 */
	public final static int STATUS_OK = 0;
	public final static int STATUS_ERROR_MODULE_NOT_INITIALIZED = -1;
	public final static int STATUS_ERROR_ABORTED_BY_OPERATOR = -2;
	public final static int STATUS_ERROR_INVALID_FUNCTION_CODE = -3;
	public final static int STATUS_ERROR_OUT_OF_MEMORY = -4;
	public final static int STATUS_ERROR_SITEF_SERVER_OFFLINE = -5;
	public final static int STATUS_ERROR_ABORTED_BY_CUSTOMER = -6;
	public final static int STATUS_ERROR_TLS = -7;
	public final static int STATUS_ERROR_FUNCTION_NOT_AVAILABLE = -8;
	public final static int STATUS_ERROR_INVALID_FUNCTION_CALL = -9;
	public final static int STATUS_ERROR_MISSING_PARAMETER = -10;
	public final static int STATUS_ERROR_MISSING_AMOUNT = -11;
	public final static int STATUS_ERROR_INTERACTIVE_PROCESS = -12;
	public final static int STATUS_ERROR_ABORTED_BY_APPLICATION = -15;
	public final static int STATUS_ERROR_INVALID_PARAMETER = -20;
	public final static int STATUS_ERROR_PINPAD_FORBIDDEN_WORD = -21;
	public final static int STATUS_ERROR_PINPAD_DEVICE = -43;

	/**
	 * Constants to be used with
	 * {@link #startTransaction(int, String, String, String, String, String, String)}
	 * , function code parameter
	 */
	public final static int FUNCTION_NOT_DEFINED = 0; // FUNCAO vinda do TEF
	/**
	 * Codes are sparse. startTransaction takes any int and passes it to the library unchanged, so
	 * unlisted codes can still be used.
	 */
	public final static int FUNCTION_DEBIT = 2;
	public final static int FUNCTION_CREDIT = 3;
	public final static int FUNCTION_CPF_SEARCH = 61; // Consulta CPF.
	public final static int FUNCTION_MANAGEMENT_MENU = 110; // Administrativa
	public final static int FUNCTION_COMMUNICATION_TEST = 111; // Administrativa
	public final static int FUNCTION_REPRINT_MENU = 112; // Administrativa
	public final static int FUNCTION_REPRINT_SPECIFIC_RECEIPT = 113; // Administrativa
	public final static int FUNCTION_REPRINT_LAST_RECEIPT = 114; // Administrativa
	public final static int FUNCTION_REFUND = 200; // Estorno
	public final static int FUNCTION_PINPAD_INFORMATION = 775;

	/**
	 * Created once per CliSiTef and shared with every module object, so all of them act on the
	 * same library state.
	 */
	private JCliSiTefI jclisitefi = null;
	private ICliSiTefListener listener = null;
	private FuncoesInternas funcInternas = null;

	/**
	 * These public fields are replaced on every setListener() call. A reference read before that
	 * call keeps the previous listener's FuncoesInternas.
	 */
	public IPinPad pinpad;
	public IBarcode barcode;
	public ISocioTorcedor socioTorcedor;
	public IVidalink vidalink;
	public ISPTrans sptrans;

	// Variables used in some SiTEF functions
	private String currentFiscalDoc = null; // Document to be sent to SiTEF in next transaction
	private String currentFiscalDate = null; // Date to be sent to SiTEF in next transaction
	private String currentFiscalTime = null; // Time to be sent to SiTEF in next transaction

	/**
	 * FuncoesInternas stores the listener when it is built, so every module that uses it must be
	 * rebuilt whenever the listener changes.
	 */
	private void criaObjetos() {
		funcInternas = new FuncoesInternas(jclisitefi, listener);
		pinpad = new PinPad(jclisitefi, funcInternas);
		barcode = new Barcode(jclisitefi);
		socioTorcedor = new SocioTorcedor(jclisitefi, funcInternas);
		sptrans = new SPTrans(jclisitefi);
		vidalink = new Vidalink(jclisitefi, funcInternas);
	}

	public CliSiTef() {
		// With no listener, the start methods throw until setListener() is called.
		this(null);
	}

	/**
	 * Build a new CliSiTef object with a listener.
	 * 
	 * @param listener
	 *            object that implements br.com.jaldazo.sitef.ICliSiTefListener
	 */
	public CliSiTef(ICliSiTefListener listener) {
		jclisitefi = new JCliSiTefI();
		this.listener = listener;
		criaObjetos();
	}

	public void setListener(ICliSiTefListener listener) {
		this.listener = listener;
		// Rebuilding is required: without it, the existing FuncoesInternas would keep the old
		// listener.
		criaObjetos();
	}

	/**
	 * Configure CliSiTef using this method.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.
	 * 
	 * @param sitefAddress
	 *            Server IP and port to be used (e.g.: 192.168.0.1:20003).
	 * @param storeId
	 *            Store code (CNPJ)
	 * @param terminalId
	 *            POS code to be used in the POS (code that identifies it uniquelly)
	 * @return integer constant
	 */
	public int configure(String sitefAddress, String storeId, String terminalId) {
		return jclisitefi.configuraIntSiTefInterativo(sitefAddress, storeId, terminalId);
	}

	/**
	 * Extended configuration method.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.
	 * 
	 * @param sitefAddress
	 *            Server IP and port to be used (e.g.: 192.168.0.1:20003).
	 * @param storeId
	 *            Store code (CNPJ)
	 * @param terminalId
	 *            POS code to be used in the POS (code that identifies it uniquelly)
	 * @param parameters
	 *            For complete list, consult enclosed CliSiTef documentation CliSiTef.txt.
	 * @return integer constant
	 */
	public int configure(String sitefAddress, String storeId, String terminalId, String parameters) {
		// A null parameters string is passed as an empty string.
		return jclisitefi.configuraIntSiTefInterativoEx(sitefAddress, storeId, terminalId, parameters == null ? "" : parameters);
	}

	/**
	 * Starts a SiTEF transaction.
	 * 
	 * @param function
	 *            function code. Use FUNCTION_* constants to identify function to be performed (debit, credit, etc).
	 * @param amount
	 *            SiTEF information to be used
	 * @param fiscalDoc
	 *            SiTEF information to be used
	 * @param fiscalDate
	 *            SiTEF information to be used
	 * @param fiscalTime
	 *            SiTEF information to be used
	 * @param operator
	 *            SiTEF information to be used
	 * @param additionalParameters
	 *            For complete list, consult enclosed CliSiTef documentation CliSiTef.txt.
	 * @return integer constant
	 * @throws Exception
	 */
	public synchronized int startTransaction(int function, String amount, String fiscalDoc, String fiscalDate, String fiscalTime, String operator,
			String additionalParameters) throws Exception {
		int status = 0;

		// processoIterativo calls the listener directly, so a null listener is rejected before the
		// library is touched.
		if (listener == null)
			throw new Exception("Listener not set through addCliSiTefListener().");

		status = jclisitefi.iniciaFuncaoSiTefInterativo(function, amount, fiscalDoc, fiscalDate, fiscalTime, operator, additionalParameters == null ? ""
				: additionalParameters);

		// The fiscal values are stored only when the start returns 10000. Any other status is
		// returned as is, with no event loop, and the previous transaction's values stay in place.
		if (status == 10000) {
			currentFiscalDoc = fiscalDoc;
			currentFiscalDate = fiscalDate;
			currentFiscalTime = fiscalTime;
			// Returns the first status other than 10000 produced while continuing.
			status = funcInternas.processoIterativo(status);
		}

		return status;
	}

	/**
	 * Starts a bill payment (telephone, energy, etc.)
	 * 
	 * @param fiscalDoc
	 *            SiTEF information to be used
	 * @param fiscalDate
	 *            SiTEF information to be used
	 * @param fiscalTime
	 *            SiTEF information to be used
	 * @param billInformation
	 *            bill information (barcode, etc).
	 * @param additionalParameters
	 *            For complete list, consult enclosed CliSiTef documentation CliSiTef.txt.
	 * @return integer constant
	 * @throws Exception
	 */
	public synchronized int startBillPayment(String fiscalDoc, String fiscalDate, String fiscalTime, String billInformation, String additionalParameters)
			throws Exception {
		int status = 0;

		if (listener == null)
			throw new Exception("Listener not set through addCliSiTefListener().");

		// If the function is not success, ProcessoIterativo doesn't happen!
		status = jclisitefi.correspondenteBancarioSiTefInterativo(fiscalDoc, fiscalDate, fiscalTime, billInformation, additionalParameters == null ? ""
				: additionalParameters);
		if (status == 10000) {
			currentFiscalDoc = fiscalDoc;
			currentFiscalDate = fiscalDate;
			currentFiscalTime = fiscalTime;
			status = funcInternas.processoIterativo(status);
		}

		return status;
	}

	/**
	 * Starts a self-service SiTEF transaction.<br>
	 * See {@link #startTransaction(int, String, String, String, String, String, String)} for more details.
	 * 
	 * @deprecated
	 * @throws Exception
	 */
	@Deprecated
	public synchronized int startSelfServiceTransaction(int function, String amount, String fiscalDoc, String fiscalDate, String fiscalTime, String operator,
			String additionalParameters, String selfServiceData) throws Exception {
		int status = 0;

		if (listener == null)
			throw new Exception("Listener not set through addCliSiTefListener().");

		status = jclisitefi.iniciaFuncaoAASiTefInterativo(function, amount, fiscalDoc, fiscalDate, fiscalTime, operator, additionalParameters == null ? ""
				: additionalParameters, selfServiceData);
		if (status == 10000) {
			currentFiscalDoc = fiscalDoc;
			currentFiscalDate = fiscalDate;
			currentFiscalTime = fiscalTime;
			status = funcInternas.processoIterativo(status);
		}

		return status;
	}

	/**
	 * Finishes a SiTEF transaction.<br>
	 * <span style="color:#FF0000;font-weight:bold;">This function cannot be called if a startTransaction was not performed previously.</span>
	 * 
	 * @param confirmTransaction
	 *            true to confirm, false to undo the transaction.
	 * @return integer constant
	 * @throws Exception
	 */
	public synchronized int finishTransaction(boolean confirmTransaction) throws Exception {
		int status = 0;

		// Needs a start on this instance that returned 10000. The stored values are never cleared,
		// so a second call reuses the same document.
		if (currentFiscalDoc == null || currentFiscalDate == null || currentFiscalTime == null)
			throw new Exception("Last transaction made not found.");

		// The confirm flag is sent as a short, 1 to confirm and 0 to undo. The last argument is
		// always empty.
		status = jclisitefi.finalizaFuncaoSiTefInterativo((short) (confirmTransaction ? 1 : 0), currentFiscalDoc, currentFiscalDate, currentFiscalTime, "");

		// If the finish status is not 10000, processoIterativo returns it unchanged without
		// calling the library or the listener.
		status = funcInternas.processoIterativo(status);

		return status;
	}

	/**
	 * Finishes a SiTEF transaction.<br>
	 * 
	 * @param confirmTransaction
	 *            true to confirm, false to undo the transaction.
	 * @param fiscalDoc
	 *            number used in STARTTRANSACTION
	 * @param fiscalDate
	 *            number used in STARTTRANSACTION
	 * @param fiscalTime
	 *            number used in STARTTRANSACTION
	 * @return integer constant
	 */
	public synchronized int finishTransaction(boolean confirmTransaction, String fiscalDoc, String fiscalDate, String fiscalTime) {
		// Uses only the given values and neither reads nor updates the stored fiscal fields.
		int status = 0;

		status = jclisitefi.finalizaFuncaoSiTefInterativo((short) (confirmTransaction ? 1 : 0), fiscalDoc, fiscalDate, fiscalTime, "");

		status = funcInternas.processoIterativo(status);

		return status;
	}

	/**
	 * Gets number of pending transactions on the CliSiTef database.
	 * 
	 * @return number of transactions.
	 * @throws Exception
	 */
	public int getQttPendingTransactions() throws Exception {
		// The fiscal time is not needed here. Note that the library receives the date before the
		// document.
		if (currentFiscalDoc == null || currentFiscalDate == null)
			throw new Exception("No transaction done previously.");
		return jclisitefi.obtemQuantidadeTransacoesPendentes(currentFiscalDate, currentFiscalDoc);
	}

	/**
	 * Gets CliSiTef and CliSiTefI version.
	 * 
	 * @return the CliSiTef and CliSiTefI versions separated by "/".
	 * @throws Exception
	 */
	public String getVersion() throws Exception {
		int status = 0;

		// obtemVersao must return 0 before the version getters are read.
		status = jclisitefi.obtemVersao();
		if (status != 0)
			throw new Exception("getVersion returned [" + status + "].");

		return jclisitefi.getVersaoCliSiTef() + "/" + jclisitefi.getVersaoCliSiTefI();
	}

	/**
	 * Sends back to SiTEF the pending transactions done locally on this POS.
	 * 
	 * @return integer constant
	 */
	public int submitPendingMessages() {
		return jclisitefi.descarregaMensagens();
	}

	/**
	 * Gets CliSiTef parameters from the local machine.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.<br>
	 * 
	 * @param parameter
	 *            the parameter
	 * @param dst
	 *            buffer to receive the read value
	 * @return integer constant
	 */
	public int getSettings(int parameter, StringBuffer dst) {
		return jclisitefi.obtemParametrosSiTef(parameter, dst);
	}

	/**
	 * Loads translation file for languages different than Portuguese.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.
	 * 
	 * @param fileName
	 *            the file name
	 * @return integer constant
	 * @throws UnsatisfiedLinkError
	 */
	public int loadTranslationFile(String fileName) throws UnsatisfiedLinkError {
		// The same file name is passed for both arguments.
		return jclisitefi.carregaArquivosTraducao(fileName, fileName);
	}

}
