/*
 * Covers the discount calls and the Vidalink consult, sale and refund calls through CliSiTef, each
 * on a fresh instance from ListenerRoteirizado.configurado. Registered discount counts, prepared
 * sale items and prepared refund items persist in the instance between calls. The tests therefore
 * pair a prepare or register step with a later interactive call, and read the outcome from the
 * listener's result field 0 or receipt field 121.
 */
package br.com.jaldazo.sitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SocioTorcedorVidalinkTest {
	private static final String TRILHA2 = "6062820000000001=3012";

	@Test
	public void verifyDiscountCountsWhatWasRegistered() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado(TRILHA2);
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		// A quantity of 0 (with an empty date) is expected to be refused before anything is
		// counted.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.socioTorcedor.registerDiscount("Desconto", TRILHA2, "2", "", "1", "", 0));
		assertEquals(0, cliSiTef.socioTorcedor.registerDiscount("Desconto", TRILHA2, "2", "20261217120000", "1", "", 2));
		assertEquals("DESCONTOS REGISTRADOS: 2", listener.resultados.get(0));
		// The card is swiped through the listener with TRILHA2. Two of 5 discounts are registered,
		// so 3 remain. Text index 2 is this call's message, after the register call's message and
		// result.
		assertEquals(0, cliSiTef.socioTorcedor.verifyDiscount("Consulta de desconto", 5, "20261217120000", "1"));
		assertEquals("Consulta de desconto", listener.textos.get(2));
		assertEquals("DESCONTOS REGISTRADOS: 2\nDESCONTOS RESTANTES: 3", listener.resultados.get(0));
	}

	@Test
	public void vidalinkSaleTotalsThePreparedItems() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado("0");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		// A dot as decimal separator is refused; amounts use a comma.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.vidalink.prepareSale((short) 3, "DIPIRONA", (short) 1, "12.50"));
		assertEquals(0, cliSiTef.vidalink.prepareSale((short) 1, "DIPIRONA", (short) 2, "12,50"));
		assertEquals(0, cliSiTef.vidalink.prepareSale((short) 2, "VITAMINA C", (short) 1, "30,00"));
		assertEquals(0, cliSiTef.vidalink.sale("0", (short) 0, "20261217", "", "0", ""));
		// 2 × 12,50 = 25,00 plus 1 × 30,00 gives the 55,00 total. The listener's answer 0 confirms
		// it.
		assertEquals("Confirma o total de 55,00?", listener.textos.get(0));
		assertTrue(listener.resultados.get(121),
				listener.resultados.get(121).startsWith("VIDALINK VENDA\nVALOR: 55,00\nITEM 1 DIPIRONA 2 x 12,50 = 25,00\nITEM 2 VITAMINA C 1 x 30,00 = 30,00\nNSU: 000001"));
		// The sale used up the prepared items, so a second sale finds none.
		assertEquals(CliSiTef.STATUS_ERROR_MISSING_PARAMETER, cliSiTef.vidalink.sale("0", (short) 0, "20261217", "", "0", ""));
	}

	@Test
	public void vidalinkRefundNamesTheItemsAndTheOriginalSale() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado();
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		assertEquals(0, cliSiTef.vidalink.prepareRefund((short) 1, "P123", (short) 2));
		assertEquals(0, cliSiTef.vidalink.refund((short) 1, (short) 7, "20261217", "", "0", "0", "2", "UN", "AUT42", ""));
		// The original NSU 7 is printed zero-padded to six digits, followed by the authorization
		// text.
		assertTrue(listener.resultados.get(121),
				listener.resultados.get(121).startsWith("VIDALINK CANCELAMENTO\nITEM 1 ID P123 QTDE 2\nNSU ORIGINAL: 000007\nAUTORIZACAO: AUT42\nNSU: 000001"));
		assertEquals(CliSiTef.STATUS_ERROR_MISSING_PARAMETER, cliSiTef.vidalink.refund((short) 1, (short) 7, "", "", "", "", "", "", "", ""));
	}

	@Test
	public void vidalinkConsultCollectsAMissingCard() throws Exception {
		ListenerRoteirizado listener = new ListenerRoteirizado("123456789");
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(listener);
		// With an empty card number, the card is collected from the listener before the result is
		// given.
		assertEquals(0, cliSiTef.vidalink.verify("0", "", "0", "20261217", "", "45,00"));
		assertEquals("CARTAO: 123456789\nDATA DO PROCEDIMENTO: 20261217\nVALOR: 45,00\nCONSULTA AUTORIZADA", listener.resultados.get(0));
	}

	@Test
	public void interactiveCallsNeedAListenerButPreparingDoesNot() throws Exception {
		CliSiTef cliSiTef = ListenerRoteirizado.configurado(null);
		assertEquals(0, cliSiTef.vidalink.prepareSale((short) 1, "DIPIRONA", (short) 1, "10,00"));
		assertEquals(0, cliSiTef.vidalink.prepareRefund((short) 1, "P123", (short) 1));
		// Each interactive call must throw while no listener is set.
		for (Callable<?> chamada : new Callable<?>[] { () -> cliSiTef.socioTorcedor.registerDiscount("", TRILHA2, "2", "", "1", "", 1),
				() -> cliSiTef.socioTorcedor.verifyDiscount("", 1, "", "1"), () -> cliSiTef.vidalink.verify("0", "1", "0", "", "", "1,00"),
				() -> cliSiTef.vidalink.sale("0", (short) 0, "", "", "0", ""),
				() -> cliSiTef.vidalink.refund((short) 1, (short) 1, "", "", "", "", "", "", "", "") }) {
			try {
				chamada.call();
				fail();
			} catch (Exception esperada) {
			}
		}
		ListenerRoteirizado listener = new ListenerRoteirizado(TRILHA2, "0");
		cliSiTef.setListener(listener);
		// The card swiped here has no registered discounts, so a quantity of 1 leaves 1. The sale
		// and refund below succeed, so the items prepared earlier survived the failed calls.
		cliSiTef.socioTorcedor.verifyDiscount("", 1, "", "1");
		assertEquals("DESCONTOS REGISTRADOS: 0\nDESCONTOS RESTANTES: 1", listener.resultados.get(0));
		assertEquals(0, cliSiTef.vidalink.sale("0", (short) 0, "", "", "0", ""));
		assertEquals(0, cliSiTef.vidalink.refund((short) 1, (short) 1, "", "", "", "", "", "", "", ""));
	}
}
