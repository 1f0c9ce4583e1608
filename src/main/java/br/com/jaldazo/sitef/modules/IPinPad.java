/*
 * Declares the PIN-pad operations and the PINPAD_* int codes callers compare results against. Most
 * methods return such an int code. The three-argument readPIN, readField and readEncryptedField
 * return the read text as a String, and isPresent returns a boolean. Many methods also declare a
 * checked Exception, so callers may need to handle both a returned code and a thrown failure.
 */
package br.com.jaldazo.sitef.modules;

public interface IPinPad {

	/**
	 * Zero is success. The codes are not contiguous: no constant is defined for 3, 9, 19 and
	 * several other values, so compare by constant, not by numeric range.
	 */
	public final static int PINPAD_OK = 0;
	public final static int PINPAD_PROCESSING = 1;
	public final static int PINPAD_NOTIFY = 2;
	/**
	 * Codes 4 to 8 are named after keys. They sit between the low codes 1 and 2 and the
	 * error-style codes that start at 10.
	 */
	public final static int PINPAD_F1 = 4;
	public final static int PINPAD_F2 = 5;
	public final static int PINPAD_F3 = 6;
	public final static int PINPAD_F4 = 7;
	public final static int PINPAD_BACKSPACE = 8;
	public final static int PINPAD_INVALID_CALL = 10;
	public final static int PINPAD_INVALID_PARAMETER = 11;
	public final static int PINPAD_TIMEOUT = 12;
	public final static int PINPAD_CANCEL = 13;
	public final static int PINPAD_ALREADY_OPEN = 14;
	public final static int PINPAD_NOT_OPEN = 15;
	public final static int PINPAD_EXEC_ERROR = 16;
	public final static int PINPAD_INVALID_MODEL = 17;
	public final static int PINPAD_NO_FUNCTION = 18;
	public final static int PINPAD_TABLE_EXPIRED = 20;
	public final static int PINPAD_TABLE_ERROR = 21;
	public final static int PINPAD_NO_APPLICATION = 22;
	/**
	 * Named groups follow by tens: 30–32 port and communication, 42–44 PIN and card presence,
	 * 50–52 SAM, 60 onward card and balance conditions.
	 */
	public final static int PINPAD_PORT_ERROR = 30;
	public final static int PINPAD_COMMUNICATION_ERROR = 31;
	public final static int PINPAD_UNKNOWN_STAT = 32;
	public final static int PINPAD_ERROR_PIN = 42;
	public final static int PINPAD_NO_CARD = 43;
	public final static int PINPAD_BUSY = 44;
	public final static int PINPAD_SAM_ERROR = 50;
	public final static int PINPAD_NO_SAM = 51;
	public final static int PINPAD_SAM_INVALID = 52;
	public final static int PINPAD_DUMB_CARD = 60;
	public final static int PINPAD_CARD_INVALID = 62;
	public final static int PINPAD_CARD_BLOCKED = 63;
	public final static int PINPAD_CARD_NOT_AUTHORIZED = 64;
	public final static int PINPAD_CARD_EXPIRED = 65;
	public final static int PINPAD_CARD_PROBLEMS = 68;
	public final static int PINPAD_CARD_INVALID_DATA = 69;
	public final static int PINPAD_NO_BALANCE = 72;
	public final static int PINPAD_LIMIT_EXCEEDED = 73;
	public final static int PINPAD_CARDNOTEFFECT = 74;
	public final static int PINPAD_VCINVCURR = 75;
	public final static int PINPAD_ERROR_FALLBACK = 76;

	/**
	 * Unlike open and close, this declares Exception, so a presence check can fail by throwing
	 * instead of returning a code.
	 */
	public boolean isPresent() throws Exception;

	public int open();

	public int close();

	public int getInformation(StringBuffer output) throws Exception;

	public int setDisplayMessage(String mensagem);

	public int setDisplayMessage(String mensagem, boolean bMantem);

	public int readYesNo(String mensagem);

	/*
	 * === Pinpad functions:
	 */
	public int readCard(final String mensagem) throws Exception;

	/**
	 * Adds an initial wait and StringBuffers for the type and data of tracks 1 and 2 to the
	 * message-only overload.
	 */
	public int readCard(final String mensagem, final short msInitialWait, final StringBuffer arrTrackType1, final StringBuffer arrTrack1,
			final StringBuffer arrTrackType2, final StringBuffer arrTrack2) throws Exception;

	public int readEMVCard(final int modo) throws Exception;

	public int readTrack3(final String mensagem) throws Exception;

	public int readPIN(final String mensagem) throws Exception;

	/**
	 * Unlike readPIN(String), this overload returns a String and takes a second message and a
	 * short showLength.
	 */
	public String readPIN(final String mensagem, final String mensagem2, final short showLength) throws Exception;

	public int getData(final String mensagem, final String tipo, final String parametro) throws Exception;

	/**
	 * Same as the three-argument overload, plus a StringBuffer named output.
	 */
	public int getData(final String mensagem, final String tipo, final String parametro, final StringBuffer output) throws Exception;

	/**
	 * Returns the read text rather than a PINPAD_* code. The encrypted variant bounds input with
	 * short minLength and maxLength.
	 */
	public String readField(final String mensagem, final short tipo) throws Exception;

	public String readEncryptedField(final String mensagem, final String label, final short minLength, final short maxLength) throws Exception;

	/**
	 * readDigit and readTwoDigits declare no checked exception, so callers check only the int they
	 * return.
	 */
	public int readDigit(final String mensagem);

	public int readTwoDigits(final String mensagem);

	/**
	 * output is a StringBuffer alongside the key to obtain and its data.
	 */
	public int getSecurityKey(final String chaveSeguranca, final String dados, final StringBuffer output) throws Exception;
}
