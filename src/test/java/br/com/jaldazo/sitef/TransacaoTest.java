/*
 * Runs whole interactive transactions through CliSiTef with scripted listeners. Answers are
 * consumed in order by every collecting prompt, menu and confirmation, and answer 0 confirms.
 * Approvals are numbered from 000001 in each fresh instance, put the receipt in result field 121
 * and the NSU in field 133, and stay pending until finished. The tests cover menus, translation,
 * refund and reprint by NSU, bill payment, CPF checks, confirming or undoing, and refused or
 * aborted starts.
 */
package br.com.jaldazo.sitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class TransacaoTest {
	private static final String CARTAO = "4111111111111111";

	@Test
	public void creditSaleStaysPendingUntilConfirmed() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado(CARTAO);
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "10,00", "123", "20261217", "120000", "ana", ""));
		String comprovante = listener.resultados.get(121);
		// The card number is masked down to its last four digits, and the full number must not
		// appear anywhere in the receipt.
		assertTrue(comprovante, comprovante.startsWith("CREDITO\nVALOR: 10,00\nCARTAO: ************1111\nNSU: 000001"));
		assertFalse(comprovante.contains(CARTAO));
		assertEquals("000001", listener.resultados.get(133));
		// The approved sale stays pending until finishTransaction(true) confirms it.
		assertEquals(1, cliSiTef.getQttPendingTransactions());
		assertEquals(0, cliSiTef.finishTransaction(true));
		assertEquals(0, cliSiTef.getQttPendingTransactions());
	}

	@Test
	public void menusLeadToTheChosenFunctionAndAreTranslated() throws Exception {
		File arquivo = File.createTempFile("traducao", ".txt");
		arquivo.deleteOnExit();
		Files.write(arquivo.toPath(), "Debito=Debit\nInsira ou passe o cartao=Insert or swipe the card\n".getBytes(StandardCharsets.UTF_8));
		// The answers are option 1 of the function menu, the card, and option 1 of the management
		// menu.
		ListenerRoteirizado listener = new ListenerRoteirizado("1", CARTAO, "1");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		assertEquals(0, cliSiTef.loadTranslationFile(arquivo.getPath()));
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_NOT_DEFINED, "7,50", "1", "20261217", "120000", "", ""));
		// Only Debito has a translation, so Credito stays as it is inside the menu. The card
		// message is replaced as a whole text.
		assertEquals(Arrays.asList("1:Debit;2:Credito;", "Insert or swipe the card"), listener.textos.subList(0, 2));
		assertTrue(listener.resultados.get(121).startsWith("DEBITO\nVALOR: 7,50"));
		// Option 1 of the management menu is the communication test, whose message names the
		// configured address.
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_MANAGEMENT_MENU, "", "1", "20261217", "120000", "", ""));
		assertEquals("SiTef localhost:4096 respondeu", listener.textos.get(listener.textos.size() - 1));
	}

	@Test
	public void refundAndReprintFindTheSaleByItsNsu() throws Exception {
		// The answers are the card for the debit sale, NSU 1 to refund, 0 to confirm, NSU 1 to
		// reprint, and 99 for the failing refund.
		ListenerRoteirizado listener = new ListenerRoteirizado(CARTAO, "1", "0", "1", "99");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		cliSiTef.startTransaction(CliSiTef.FUNCTION_DEBIT, "30,00", "1", "20261217", "120000", "", "");
		String venda = listener.resultados.get(121);
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_REFUND, "", "2", "20261217", "121000", "", ""));
		String estorno = listener.resultados.get(121);
		// The refund reuses the sale's amount and masked card, cites its NSU 000001, and gets the
		// next NSU, 000002.
		assertTrue(estorno, estorno.startsWith("ESTORNO\nVALOR: 30,00\nCARTAO: ************1111\nNSU ORIGINAL: 000001\nNSU: 000002"));
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_REPRINT_SPECIFIC_RECEIPT, "", "3", "20261217", "122000", "", ""));
		// Reprinting by NSU 1 gives back the sale's receipt unchanged, while reprinting the last
		// receipt gives the refund's.
		assertEquals(venda, listener.resultados.get(121));
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_REPRINT_LAST_RECEIPT, "", "3", "20261217", "122000", "", ""));
		assertEquals(estorno, listener.resultados.get(121));
		// NSU 99 matches no approval, so the refund ends with invalid parameter after a not-found
		// message.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER,
				cliSiTef.startTransaction(CliSiTef.FUNCTION_REFUND, "", "4", "20261217", "123000", "", ""));
		assertEquals("Transacao nao encontrada", listener.textos.get(listener.textos.size() - 1));
	}

	@Test
	public void billPaymentAsksTheBarcodeUntilItsCheckDigitIsRight() throws Exception {
		// The first barcode has check digit 3. The weighted digit sum of the other 43 is 18, so
		// the expected digit is (10 − 8) mod 10 = 2, and the barcode is asked for again. The
		// second barcode carries the 2 and is accepted.
		ListenerRoteirizado listener = new ListenerRoteirizado("83630000000100001100000000000000000000000000",
				"83620000000100001100000000000000000000000000", "25,90");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		// A barcode given up front that is not 44 digits is refused before any prompt.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.startBillPayment("9", "20261217", "130000", "836300", ""));
		assertEquals(0, cliSiTef.startBillPayment("9", "20261217", "130000", "", ""));
		assertEquals(Arrays.asList(ICliSiTefListener.CMD_GET_FIELD_BARCODE, ICliSiTefListener.CMD_GET_FIELD_BARCODE), listener.comandos.subList(0, 2));
		assertTrue(listener.resultados.get(121).startsWith(
				"PAGAMENTO DE CONTA\nVALOR: 25,90\nCODIGO DE BARRAS: 83620000000100001100000000000000000000000000\nTIPO: ARRECADACAO"));
		assertEquals(1, cliSiTef.getQttPendingTransactions());
	}

	@Test
	public void cpfSearchChecksTheDigitsAndPinPadInformationNamesTheTerminal() throws Exception {
		// For 52998224725, the first nine digits weighted 10 down to 2 sum to 295, and 2950 mod 11
		// = 2, the tenth digit. With weights 11 down to 2 over ten digits the sum is 347, and 3470
		// mod 11 = 5, so a final 6 is invalid.
		ListenerRoteirizado listener = new ListenerRoteirizado("52998224725", "52998224726");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		cliSiTef.startTransaction(CliSiTef.FUNCTION_CPF_SEARCH, "", "1", "20261217", "120000", "", "");
		assertEquals("CPF: 52998224725\nCPF REGULAR", listener.resultados.get(0));
		cliSiTef.startTransaction(CliSiTef.FUNCTION_CPF_SEARCH, "", "1", "20261217", "120000", "", "");
		assertEquals("CPF: 52998224726\nCPF INVALIDO", listener.resultados.get(0));
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_PINPAD_INFORMATION, "", "1", "20261217", "120000", "", ""));
		assertTrue(listener.resultados.get(0).endsWith("SE000001"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void selfServiceReceiptCarriesItsData() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado(CARTAO);
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		// The self-service text is expected at the end of the receipt.
		assertEquals(0, cliSiTef.startSelfServiceTransaction(CliSiTef.FUNCTION_DEBIT, "5,00", "1", "20261217", "140000", "", "", "TOTEM 7"));
		assertTrue(listener.resultados.get(121).endsWith("\nAUTOATENDIMENTO: TOTEM 7"));
	}

	@Test
	public void finishWithoutConfirmingUndoesThePendingSale() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado(CARTAO);
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "10,00", "5", "20261217", "150000", "", "");
		// Finishing with false for the sale's fiscal document and date undoes it. A message is
		// shown and nothing remains pending.
		assertEquals(0, cliSiTef.finishTransaction(false, "5", "20261217", "150000"));
		assertEquals("Transacao desfeita", listener.textos.get(listener.textos.size() - 1));
		assertEquals(0, cliSiTef.getQttPendingTransactions());
	}

	@Test
	public void setListenerSendsLaterEventsToTheNewListener() throws Exception {
		ListenerRoteirizado antigo = new ListenerRoteirizado();
		ListenerRoteirizado novo = new ListenerRoteirizado(CARTAO, "3333");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(antigo);
		// After the switch, every event, including the PIN pad read, goes to the new listener and
		// none to the old one.
		cliSiTef.setListener(novo);
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "1", "20261217", "160000", "", ""));
		assertEquals(0, cliSiTef.pinpad.readTrack3("TRILHA 3"));
		assertTrue(antigo.comandos.isEmpty());
		assertEquals("000001", novo.resultados.get(133));
		assertEquals("3333", novo.resultados.get(0));
	}

	@Test
	public void startWithoutListenerThrows() throws Exception {
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(null);
		try {
			cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "1", "20261217", "160000", "", "");
			fail();
		} catch (Exception esperada) {
		}
	}

	@Test
	public void refusedStartKeepsThePreviousFiscalValues() throws Exception {
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(new ListenerRoteirizado(CARTAO));
		// A start with no amount is refused. The finishTransaction that follows must throw, so the
		// refused start left no fiscal document to finish.
		assertEquals(CliSiTef.STATUS_ERROR_MISSING_AMOUNT, cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "", "1", "20261217", "160000", "", ""));
		try {
			cliSiTef.finishTransaction(true);
			fail();
		} catch (Exception esperada) {
		}
		cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "1", "20261217", "160000", "", "");
		// An amount with a dot is refused, and the earlier approved sale remains the one pending
		// transaction.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "1.0", "2", "20261217", "161000", "", ""));
		assertEquals(1, cliSiTef.getQttPendingTransactions());
	}

	@Test
	public void listenerAbortEndsWithAbortedByOperator() throws Exception {
		// With no scripted answers the listener returns -1 at the card prompt, which ends the
		// transaction as aborted by the operator without an approval.
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(new ListenerRoteirizado());
		assertEquals(CliSiTef.STATUS_ERROR_ABORTED_BY_OPERATOR,
				cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "1", "20261217", "160000", "", ""));
		assertEquals(0, cliSiTef.getQttPendingTransactions());
	}

	@Test
	public void badAnswerBringsTheSameCommandAgain() throws Exception {
		// 4111 is shorter than the 13-digit minimum and the next answer contains a letter. Each
		// makes the same card prompt come back before the valid number is taken.
		ListenerRoteirizado listener = new ListenerRoteirizado("4111", "4111x11111111111", CARTAO);
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		assertEquals(0, cliSiTef.startTransaction(CliSiTef.FUNCTION_CREDIT, "1,00", "1", "20261217", "160000", "", ""));
		assertEquals(Arrays.asList(ICliSiTefListener.CMD_SHOW_MSG_CASHIER_CUSTOMER, ICliSiTefListener.CMD_GET_FIELD, ICliSiTefListener.CMD_GET_FIELD,
				ICliSiTefListener.CMD_GET_FIELD, ICliSiTefListener.CMD_RESULT_DATA, ICliSiTefListener.CMD_RESULT_DATA), listener.comandos);
	}
}
