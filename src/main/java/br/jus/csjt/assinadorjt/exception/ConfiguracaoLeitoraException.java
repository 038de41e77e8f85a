package br.jus.csjt.assinadorjt.exception;

/**
 * Erro na configuração ou no acesso à leitora (driver PKCS#11).
 */
public class ConfiguracaoLeitoraException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfiguracaoLeitoraException(String mensagem) {
		super(mensagem);
	}

	public ConfiguracaoLeitoraException(String mensagem, Throwable erro) {
		super(mensagem, erro);
	}

}
