package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.JCliSiTefI;

/**
 * Implementa métodos para verificação do status da leitora SPTrans.
 */
public class SPTrans implements ISPTrans {

	private JCliSiTefI jclisitefi;
    
    public SPTrans(JCliSiTefI jclisitefi) {
		super();
		this.jclisitefi = jclisitefi;
	}
	
	/**
	 * Verifica o status da leitora SPTrans.
	 * @return Retorna exatamente o mesmo valor que jclisitefi.obtemStatusLeitoraSPTrans()
	 */
	public int readerStatus() {
		// Passes the reader status code through unchanged. This class adds no checks or state.
		return this.jclisitefi.obtemStatusLeitoraSPTrans();
	}
	
}
