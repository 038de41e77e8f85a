package br.jus.csjt.assinadorjt.exception;

/**
 * Nenhum slot do driver tem token presente.
 */
public class TokenAusenteException extends Exception {

	private static final long serialVersionUID = 1L;

}
