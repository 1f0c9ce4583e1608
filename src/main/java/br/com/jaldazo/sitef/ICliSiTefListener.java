package br.com.jaldazo.sitef;

import java.util.EventListener;

/**
 * Called synchronously from the event loop, on the thread that called a start or finish method,
 * once for each step that returns 10000.
 */
public interface ICliSiTefListener extends EventListener {

	/**
	 * Command codes are grouped with gaps (5 to 10, 17, 18, 24 to 28 and others), so compare
	 * against the constants rather than ranges.
	 */
	public final static int CMD_RESULT_DATA = 0;
	public final static int CMD_SHOW_MSG_CASHIER = 1;
	public final static int CMD_SHOW_MSG_CUSTOMER = 2;
	public final static int CMD_SHOW_MSG_CASHIER_CUSTOMER = 3;
	public final static int CMD_SHOW_MENU_TITLE = 4;

	public final static int CMD_CLEAR_MSG_CASHIER = 11;
	public final static int CMD_CLEAR_MSG_CUSTOMER = 12;
	public final static int CMD_CLEAR_MSG_CASHIER_CUSTOMER = 13;
	public final static int CMD_CLEAR_MENU_TITLE = 14;
	public final static int CMD_SHOW_HEADER = 15;
	public final static int CMD_CLEAR_HEADER = 16;

	public final static int CMD_CONFIRM_GO_BACK = 19;
	public final static int CMD_CONFIRMATION = 20;
	public final static int CMD_GET_MENU_OPTION = 21;
	public final static int CMD_PRESS_ANY_KEY = 22;
	public final static int CMD_ABORT_REQUEST = 23;
	public final static int CMD_GET_FIELD_INTERNAL = 29;
	/**
	 * The buffer arrives empty on each call. Whatever the listener leaves in it becomes the
	 * library's new buffer, and the return value is passed to setContinuaNavegacao.
	 */
	public final static int CMD_GET_FIELD = 30;
	public final static int CMD_GET_FIELD_CHEQUE = 31;
	public final static int CMD_GET_FIELD_TRACK = 32;
	public final static int CMD_GET_FIELD_PASSWORD = 33;
	public final static int CMD_GET_FIELD_CURRENCY = 34;
	public final static int CMD_GET_FIELD_BARCODE = 35;
	public final static int CMD_GET_PINPAD_CONFIRMATION = 37;
	public final static int CMD_GET_MASKED_FIELD = 41;

	/**
	 * Captures the events sent by CliSiTefI ("events" are all instructions received). Each command behaves differently and needs individual
	 * treatment.<br>
	 * For more information, consult <b>JCliSiTefI documentation</b>.<br>
	 * 
	 * @param command
	 *            Do not use values; use CMD_* constants.
	 * @param fieldId
	 *            field identification
	 * @param minLength
	 *            minimum entry size
	 * @param maxLength
	 *            maximum entry size
	 * @param regraMontagem
	 *            building rule
	 * @param buffer
	 *            the buffer
	 * @return integer constant
	 */
	public int clisitefEvent(final int command, final int fieldId, final int minLength, final int maxLength, final byte[] regraMontagem,
			final StringBuffer buffer);
}
