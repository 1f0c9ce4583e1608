/*
 * Exposes one call that returns the reader status as an int.
 */
package br.com.jaldazo.sitef.modules;

public interface ISPTrans {
	public int readerStatus();
}
