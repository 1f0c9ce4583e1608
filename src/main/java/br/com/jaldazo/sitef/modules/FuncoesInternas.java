/*
 * Relays native transaction steps to the listener. processoIterativo repeats while the status is
 * 10000: each step sends the listener the next command, field limits and buffer bytes, then stores
 * its reply text and return code. The wrapper object and the listener are fixed at construction.
 */
package br.com.jaldazo.sitef.modules;

import br.com.jaldazo.sitef.ICliSiTefListener;
import br.com.jaldazo.sitef.JCliSiTefI;

public class FuncoesInternas {
	private JCliSiTefI jclisitefi;
	private ICliSiTefListener listener;

	public FuncoesInternas(JCliSiTefI jclisitefi, ICliSiTefListener listener) {
		this.jclisitefi = jclisitefi;
		this.listener = listener;
	}

	public boolean verificaListener() {
		if (listener == null)
			return false;

		return true;
	}

	/**
	 * If the input status is not 10000, it is returned unchanged. The parameter is reused to hold
	 * the listener's code. Calling this with 10000 and a null listener throws NullPointerException
	 * at the event call.
	 */
	public synchronized int processoIterativo(int status) {
		int auxStatus = 0;
		StringBuffer buffer = new StringBuffer();

		auxStatus = status;
		while (auxStatus == 10000) {
			auxStatus = jclisitefi.continuaFuncaoSiTefInterativo();
			if (auxStatus == 10000) {
				// The buffer is cleared so the listener starts each field empty, not with the last
				// reply.
				buffer.setLength(0);
				status = listener.clisitefEvent(jclisitefi.getProximoComando(),
						jclisitefi.getTipoCampo(), jclisitefi.getTamanhoMinimo(),
						jclisitefi.getTamanhoMaximo(), jclisitefi.getBuffer()
								.getBytes(), buffer);

				jclisitefi.setBuffer(buffer.toString());
				jclisitefi.setContinuaNavegacao(status);
			}
		}

		return auxStatus;
	}

}
