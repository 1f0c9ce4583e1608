/*
 * Exercises the PIN pad and SPTrans reader modules of CliSiTef. Direct reads are driven by
 * swapping System.in for scripted keyboard lines, one line per entry, and System.out when the
 * display text matters. The @After method restores both streams, so later tests see the real
 * console again. Interactive reads go through the scripted listener, whose answers are used up in
 * order across all calls of a test: the card tracks, 3333, 1234 and dado. Failures thrown as
 * exceptions are identified by a message ending in the bracketed status code.
 */
package br.com.jaldazo.sitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import br.com.jaldazo.sitef.modules.IPinPad;

public class PinPadTest {
	/**
	 * Track 1 is between % and ?, then track 2 is between ; and ?. Card reads accept a swipe only
	 * when its track 2 has the digits=digits form.
	 */
	private static final String CARTAO = "%B4111111111111111^SILVA/JOAO^2512?;4111111111111111=2512101?";
	private final InputStream entradaOriginal = System.in;
	private final PrintStream saidaOriginal = System.out;
	private final ListenerRoteirizado listener = new ListenerRoteirizado(CARTAO, "3333", "1234", "dado");
	private final CliSiTef cliSiTef = new CliSiTef(listener);

	@After
	public void restaura() {
		System.setIn(entradaOriginal);
		System.setOut(saidaOriginal);
	}

	private IPinPad configurado() {
		assertEquals(CliSiTef.CONFIG_OK, cliSiTef.configure("localhost", "1", "SE000001"));
		return cliSiTef.pinpad;
	}

	private static void teclado(String linhas) {
		System.setIn(new ByteArrayInputStream(linhas.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Fails if the call returns normally; otherwise the message must end with "[code]", which ties
	 * the exception to that particular status.
	 */
	private static void falhaCom(int codigo, Callable<?> leitura) {
		try {
			leitura.call();
			fail();
		} catch (Exception esperada) {
			assertTrue(esperada.getMessage(), esperada.getMessage().endsWith("[" + codigo + "]"));
		}
	}

	@Test
	public void isPresentThrowsUntilConfigured() throws Exception {
		falhaCom(CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED, () -> cliSiTef.pinpad.isPresent());
		assertTrue(configurado().isPresent());
	}

	@Test
	public void openAndCloseFollowTheDeviceState() {
		IPinPad pinpad = configurado();
		assertEquals(IPinPad.PINPAD_OK, pinpad.open());
		assertEquals(IPinPad.PINPAD_ALREADY_OPEN, pinpad.open());
		assertEquals(IPinPad.PINPAD_OK, pinpad.close());
		assertEquals(IPinPad.PINPAD_NOT_OPEN, pinpad.close());
	}

	@Test
	public void getInformationNamesTheTerminal() throws Exception {
		StringBuffer informacao = new StringBuffer("antes");
		assertEquals(IPinPad.PINPAD_OK, configurado().getInformation(informacao));
		assertTrue(informacao.toString(), informacao.toString().endsWith("SE000001"));
	}

	@Test
	public void permanentMessageIsShownAgainAfterARead() {
		IPinPad pinpad = configurado();
		ByteArrayOutputStream visor = new ByteArrayOutputStream();
		System.setOut(new PrintStream(visor, true));
		teclado("1\n");
		// This text has 33 characters, one more than the display accepts.
		assertEquals(IPinPad.PINPAD_INVALID_PARAMETER, pinpad.setDisplayMessage("123456789012345678901234567890123"));
		assertEquals(IPinPad.PINPAD_OK, pinpad.setDisplayMessage("CAIXA LIVRE", true));
		assertEquals(IPinPad.PINPAD_OK, pinpad.setDisplayMessage("OLA"));
		pinpad.readDigit("DIGITO?");
		// The permanent message is shown again after the keyboard read, not after the plain OLA
		// message.
		assertEquals(String.format("[PIN pad] CAIXA LIVRE%n[PIN pad] OLA%n[PIN pad] DIGITO?%n[PIN pad] CAIXA LIVRE%n"), visor.toString());
	}

	@Test
	public void keypadReadsAskAgainUntilTheEntryFits() {
		IPinPad pinpad = configurado();
		// 7 is neither 0 nor 1, so the prompt repeats and 1 is taken. Likewise 12 is refused for
		// one digit and 123 for two.
		teclado("7\n1\n");
		assertEquals(1, pinpad.readYesNo("CONFIRMA?"));
		teclado("0\n");
		assertEquals(0, pinpad.readYesNo("CONFIRMA?"));
		teclado("12\n5\n");
		assertEquals(5, pinpad.readDigit("DIGITO?"));
		teclado("123\n42\n");
		assertEquals(42, pinpad.readTwoDigits("PARCELAS?"));
	}

	@Test
	public void readFieldsGiveTheEntryAndThrowOnCancel() throws Exception {
		IPinPad pinpad = configurado();
		teclado("abc\n");
		assertEquals("abc", pinpad.readField("CAMPO", (short) 1));
		// 12 is shorter than the minimum of 4, so a second line is read. The result must be hex
		// and must not reveal the typed digits.
		teclado("12\n123456\n");
		String cifrado = pinpad.readEncryptedField("CODIGO", "CHAVE01", (short) 4, (short) 6);
		assertTrue(cifrado, cifrado.matches("[0-9A-F]+") && !cifrado.contains("123456"));
		// An empty line stands for the cancel key, which is reported as aborted by the customer.
		teclado("\n");
		falhaCom(CliSiTef.STATUS_ERROR_ABORTED_BY_CUSTOMER, () -> pinpad.readField("CAMPO", (short) 1));
		teclado("\n");
		falhaCom(CliSiTef.STATUS_ERROR_ABORTED_BY_CUSTOMER, () -> pinpad.readEncryptedField("CODIGO", "CHAVE01", (short) 4, (short) 6));
	}

	@Test
	public void directPinGivesABlockAndThrowsOnCancelOrDeviceFault() throws Exception {
		IPinPad pinpad = configurado();
		teclado("12\n1234\n");
		String bloco = pinpad.readPIN("SENHA", "", (short) 0);
		assertTrue(bloco, bloco.matches("[0-9A-F]+") && !bloco.contains("1234"));
		teclado("\n");
		falhaCom(CliSiTef.STATUS_ERROR_ABORTED_BY_CUSTOMER, () -> pinpad.readPIN("SENHA", "", (short) 0));
		// No input at all is end of stream, which is reported as a device fault rather than a
		// cancel.
		teclado("");
		falhaCom(CliSiTef.STATUS_ERROR_PINPAD_DEVICE, () -> pinpad.readPIN("SENHA", "", (short) 0));
	}

	@Test
	public void directGetDataGivesTheEntry() throws Exception {
		StringBuffer dado = new StringBuffer();
		teclado("99887766\n");
		assertEquals(0, configurado().getData("TELEFONE", "1", "", dado));
		assertEquals("99887766", dado.toString());
	}

	@Test
	public void directCardReadMasksTheTracksAndKeepsBuffersOnFailure() throws Exception {
		IPinPad pinpad = configurado();
		StringBuffer tipo1 = new StringBuffer(), trilha1 = new StringBuffer(), tipo2 = new StringBuffer(), trilha2 = new StringBuffer();
		// Without a digits=digits track 2 the read is refused, and the four buffers stay empty.
		teclado(";4111111111111111?\n");
		assertEquals(IPinPad.PINPAD_CARD_INVALID, pinpad.readCard("PASSE O CARTAO", (short) 0, tipo1, trilha1, tipo2, trilha2));
		assertEquals("", tipo1.toString() + trilha1 + tipo2 + trilha2);
		teclado(CARTAO + "\n");
		assertEquals(IPinPad.PINPAD_OK, pinpad.readCard("PASSE O CARTAO", (short) 0, tipo1, trilha1, tipo2, trilha2));
		// The card numbers keep their first six and last four digits: 4111111111111111 becomes
		// 411111******1111. The sentinels are dropped and both track types are 1.
		assertEquals("1|B411111******1111^SILVA/JOAO^2512|1|411111******1111=2512101", tipo1 + "|" + trilha1 + "|" + tipo2 + "|" + trilha2);
		teclado(";5555444433332222=2612?\n");
		assertEquals(IPinPad.PINPAD_OK, pinpad.readCard("PASSE O CARTAO", (short) 0, tipo1, trilha1, tipo2, trilha2));
		// With track 2 only, track 1 has type 0 and is empty. The previous read's track 1 content
		// is replaced, not kept.
		assertEquals("0||1|555544******2222=2612", tipo1 + "|" + trilha1 + "|" + tipo2 + "|" + trilha2);
	}

	@Test
	public void securityKeyDependsOnItsInputAndNeedsAKeyId() throws Exception {
		IPinPad pinpad = configurado();
		StringBuffer chave = new StringBuffer(), outra = new StringBuffer();
		assertEquals(0, pinpad.getSecurityKey("K1", "dados", chave));
		assertEquals(0, pinpad.getSecurityKey("K2", "dados", outra));
		// Different key ids over the same data must give different hex keys.
		assertTrue(chave.toString().matches("[0-9A-F]+") && !chave.toString().equals(outra.toString()));
		String antes = outra.toString();
		// An empty key id is refused and leaves the buffer as the previous call set it.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, pinpad.getSecurityKey("", "dados", outra));
		assertEquals(antes, outra.toString());
	}

	@Test
	public void interactiveReadsGoThroughTheListener() throws Exception {
		IPinPad pinpad = configurado();
		assertEquals(0, pinpad.readCard("PASSE O CARTAO"));
		assertEquals("411111******1111", listener.resultados.get(0));
		assertEquals(0, pinpad.readTrack3("TRILHA 3"));
		assertEquals("3333", listener.resultados.get(0));
		assertEquals(0, pinpad.readPIN("SENHA"));
		assertTrue(listener.resultados.get(0).matches("[0-9A-F]+"));
		assertEquals(0, pinpad.getData("DADO", "1", ""));
		assertEquals("dado", listener.resultados.get(0));
		// Each of the first three reads adds one collecting command and one result. Index 0 is
		// therefore the card read's track command, and index 4 the PIN read's password command.
		assertEquals(ICliSiTefListener.CMD_GET_FIELD_TRACK, (int) listener.comandos.get(0));
		assertEquals(ICliSiTefListener.CMD_GET_FIELD_PASSWORD, (int) listener.comandos.get(4));
	}

	@Test
	public void emvReadShowsInsertCardOrCollectsTrack3() throws Exception {
		// The listener is switched before configuring. Its answers are the card for mode 50 and
		// 3333 for mode 51.
		ListenerRoteirizado chip = new ListenerRoteirizado(CARTAO, "3333");
		cliSiTef.setListener(chip);
		IPinPad pinpad = configurado();
		assertEquals(0, pinpad.readEMVCard(50));
		// Mode 50 first shows the customer an insert-card message, then collects a swiped card
		// whose masked number is the result.
		assertEquals(ICliSiTefListener.CMD_SHOW_MSG_CUSTOMER, (int) chip.comandos.get(0));
		assertEquals("411111******1111", chip.resultados.get(0));
		assertEquals(0, pinpad.readEMVCard(51));
		assertEquals("3333", chip.resultados.get(0));
		// Only modes 50 and 51 are accepted.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, pinpad.readEMVCard(52));
	}

	@Test
	public void listenerAndBufferChecksComeBeforeTheDevice() throws Exception {
		CliSiTef semListener = new CliSiTef();
		semListener.configure("localhost", "1", "SE000001");
		// Each call must throw with no bracketed code in its message. This shows that the missing
		// listener or null buffer is caught before any device read returns a status.
		for (Callable<?> leitura : new Callable<?>[] { () -> semListener.pinpad.readEMVCard(52), () -> semListener.pinpad.readCard("X"),
				() -> configurado().getInformation(null), () -> configurado().getData("X", "", "", null),
				() -> configurado().getSecurityKey("K1", "", null), () -> configurado().readCard("X", (short) 0, null, null, null, null) }) {
			try {
				leitura.call();
				fail();
			} catch (Exception esperada) {
				assertFalse(esperada.getMessage().contains("["));
			}
		}
	}

	@Test
	public void spTransReaderIsReadyOnceConfigured() {
		// The reader reports an error until configure succeeds, then reports OK.
		assertEquals(CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED, cliSiTef.sptrans.readerStatus());
		configurado();
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.sptrans.readerStatus());
	}
}
