package br.jus.csjt.assinadorjt.provider;

/**
 * MessageDigest MD5 nulo.<br>
 * 
 * Usar este message digest é equivalente a não especificar um. Intencionalmente utilizado em mecanimos que seja
 * necessário suprimir o algoritmo de hash como parâmetro.
 *
 */
public class NullMD5MessageDigest extends NullMessageDigest {

	public NullMD5MessageDigest() {
		super("nullMD5", "MD5");
	}

}
