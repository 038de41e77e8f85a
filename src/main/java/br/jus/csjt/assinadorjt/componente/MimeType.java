/*
 * Maps each response kind to the Content-Type string that getNome returns; only TEXTO names a
 * charset.
 */
package br.jus.csjt.assinadorjt.componente;

/**
 * Content-Type das respostas das rotas.
 */
public enum MimeType {

	JSON("application/json"),
	TEXTO("text/plain; charset=UTF-8");

	private final String nome;

	MimeType(String nome) {
		this.nome = nome;
	}

	public String getNome() {
		return nome;
	}

}
