package br.jus.csjt.assinadorjt.route.param;

/**
 * Corpo de /assinarTexto e /assinarBase64 na forma de objeto: o algoritmo (SHA1, SHA256, SHA512;
 * ausente usa o padrão) e os textos.
 */
public class ParamAssinaturaTextoAlgoritmo {

	private String nomeAlgoritmo;
	private String[] textos;

	public String getNomeAlgoritmo() {
		return nomeAlgoritmo;
	}

	public String[] getTextos() {
		return textos;
	}

}
