/*
 * Checked exception for signer errors, carrying a message and, optionally, the underlying cause.
 */
package br.jus.csjt.assinadorjt.exception;

public class AssinadorException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssinadorException(String mensagem) {
		super(mensagem);
	}

	public AssinadorException(String mensagem, Throwable erro) {
		super(mensagem, erro);
	}

}
