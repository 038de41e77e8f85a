/*
 * KeyStoreException that records the name of the access mechanism and builds its message from that
 * name rather than from the superclass message.
 */
package br.jus.csjt.assinadorjt.exception;

import java.security.KeyStoreException;

public class KeyStoreFromProviderException extends KeyStoreException {
	
	private final String mecanismo;

	public KeyStoreFromProviderException(String mecanismo) {
		super();
		this.mecanismo = mecanismo;
	}
	
	@Override
	public String getMessage() {
		// The message is rebuilt on each call; a null mechanism prints as "null".
		return "Ocorreu um erro ao acessar o certificado através do mecanismo " + getMecanismo();
	}

	public String getMecanismo() {
		return mecanismo;
	}

}
