/*
 * Maps each signature option to the standard name that Signature.getInstance expects.
 */
package br.jus.csjt.assinadorjt.assinatura;

public enum AlgoritmoAssinatura {

	SHA1_RSA("SHA1withRSA"),
	SHA256_RSA("SHA256withRSA"),
	SHA512_RSA("SHA512withRSA"),
	MD5_RSA("MD5withRSA"),
	ASN1MD5_RSA("ASN1MD5withRSA"),
	/**
	 * NONEwithRSA signs the input as given, without hashing it first.
	 */
	RSA_ONLY("NONEwithRSA");

	private String nome;

	private AlgoritmoAssinatura(String nome) {
		this.nome = nome;
	}

	public String getNome() {
		return nome;
	}

}
