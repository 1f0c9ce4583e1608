/*
 * Checks the configuration-level calls of CliSiTef on an instance created without a listener:
 * which malformed address, store or terminal each configure call refuses, how getSettings copies
 * one stored value into the caller's buffer, the joined version text, pending-message submission,
 * translation file loading and barcode check-digit validation. Each test starts from the
 * unconfigured cliSiTef field, so calls that need configuration fail until that test configures
 * it.
 */
package br.com.jaldazo.sitef;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class CliSiTefConfiguracaoTest {

	private final CliSiTef cliSiTef = new CliSiTef();

	@Test
	public void configureChecksEachField() {
		assertEquals(CliSiTef.CONFIG_OK, cliSiTef.configure("localhost:4096;127.0.0.1", "00000000", "SE000001"));
		// A port that is not numeric makes the address invalid, while the semicolon-separated list
		// of host and host:port above is accepted.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_SITEF_ADDRESS, cliSiTef.configure("localhost:porta", "00000000", "SE000001"));
		// Nine characters are one too many for a store id; the single character "1" is accepted
		// further down.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_STORE_ID, cliSiTef.configure("localhost", "123456789", "SE000001"));
		// The terminal id is expected to have eight characters, so the four of SE01 are refused.
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_TERMINAL_ID, cliSiTef.configure("localhost", "1", "SE01"));
	}

	@Test
	public void extendedConfigureKeepsParametersAndRejectsMalformedOnes() {
		StringBuffer valor = new StringBuffer();
		// The extra parameters are accepted only wrapped in square brackets; the same text without
		// brackets is refused below.
		assertEquals(CliSiTef.CONFIG_OK, cliSiTef.configure("localhost", "1", "SE000001", "[ParmsClient=1;TipoPinPad=2]"));
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.getSettings(4, valor));
		assertEquals("[ParmsClient=1;TipoPinPad=2]", valor.toString());
		assertEquals(CliSiTef.CONFIG_ERROR_INVALID_FIELD, cliSiTef.configure("localhost", "1", "SE000001", "ParmsClient=1"));
	}

	@Test
	public void getSettingsReplacesTheBufferWithTheConfiguredValue() {
		StringBuffer valor = new StringBuffer("antes");
		assertEquals(CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED, cliSiTef.getSettings(1, valor));
		cliSiTef.configure("localhost:4096", "42", "SE000042");
		// Index 3 yields the terminal id, and the earlier "antes" content is replaced, not
		// appended to.
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.getSettings(3, valor));
		assertEquals("SE000042", valor.toString());
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.getSettings(9, valor));
	}

	@Test
	public void getVersionJoinsBothVersions() throws Exception {
		assertEquals("CliSiTef stand-in 1.0/CliSiTefI stand-in 1.0", cliSiTef.getVersion());
	}

	@Test
	public void submitPendingMessagesNeedsConfiguration() {
		assertEquals(CliSiTef.STATUS_ERROR_MODULE_NOT_INITIALIZED, cliSiTef.submitPendingMessages());
		cliSiTef.configure("localhost", "1", "SE000001");
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.submitPendingMessages());
	}

	@Test
	public void loadTranslationFileReadsAFileAndRefusesAMissingOne() throws Exception {
		File arquivo = File.createTempFile("traducao", ".txt");
		arquivo.deleteOnExit();
		Files.write(arquivo.toPath(), "# teste\nInsira ou passe o cartao=Insert or swipe the card\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.loadTranslationFile(arquivo.getPath()));
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.loadTranslationFile(arquivo.getPath() + ".nao-existe"));
	}

	@Test
	public void barcodeValidatesSlipsAndCollectionsByTheirCheckDigit() {
		// The fifth digit, 6, is the modulo-11 check digit of the other 43: weights 2 to 9
		// repeated from the right give 357, 357 mod 11 is 5 and 11 − 5 = 6. A first digit other
		// than 8 makes it type 1.
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.barcode.validate("00196937370000010000000000296000010001000000"));
		assertEquals(1, cliSiTef.barcode.getBarcodeType());
		// A leading 8 makes it type 2. A third digit 6 selects modulo 10: the weighted digit sum
		// of the other 43 is 18, and (10 − 8) mod 10 = 2 matches the fourth digit. The next code,
		// with third digit 8, checks by modulo 11: 74 mod 11 is 8 and 11 − 8 = 3.
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.barcode.validate("83620000000100001100000000000000000000000000"));
		assertEquals(2, cliSiTef.barcode.getBarcodeType());
		assertEquals(CliSiTef.STATUS_OK, cliSiTef.barcode.validate("85830000000100001100000000000000000000000000"));
		assertEquals(2, cliSiTef.barcode.getBarcodeType());
		// Changing the check digit to 7 makes validation fail and resets the type to 0.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.barcode.validate("00197937370000010000000000296000010001000000"));
		assertEquals(0, cliSiTef.barcode.getBarcodeType());
		// Only 43 digits, so the code is refused by its length alone.
		assertEquals(CliSiTef.STATUS_ERROR_INVALID_PARAMETER, cliSiTef.barcode.validate("8362000000010000110000000000000000000000000"));
	}
}
