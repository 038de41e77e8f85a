package br.jus.csjt.assinadorjt.exception;

import java.io.IOException;

/**
 * O usuário cancelou a digitação do PIN. É uma IOException para poder ser lançada por
 * CallbackHandler.handle.
 */
public class AcaoCanceladaUsuarioException extends IOException {

	private static final long serialVersionUID = 1L;

}
