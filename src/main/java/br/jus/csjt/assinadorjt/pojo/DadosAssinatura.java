/*
 * Collects the certificate chain once and one pair per signed content, added in call order, so a
 * route can return the whole batch as its response. Each pair keeps the submitted input next to
 * its Base64 signature.
 */
package br.jus.csjt.assinadorjt.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Resposta JSON das rotas de assinatura: a cadeia do certificado e uma assinatura por conteúdo.
 */
public class DadosAssinatura {

	private final String cadeiaCertificadoBase64;
	/**
	 * Starts empty, and getAssinaturas hands out this same list, so its size after signing equals
	 * the number of adicionar calls.
	 */
	private final List<ConteudoAssinado> assinaturas = new ArrayList<>();

	public DadosAssinatura(String cadeiaCertificadoBase64) {
		this.cadeiaCertificadoBase64 = cadeiaCertificadoBase64;
	}

	public void adicionar(String conteudo, String assinaturaBase64) {
		assinaturas.add(new ConteudoAssinado(conteudo, assinaturaBase64));
	}

	public List<ConteudoAssinado> getAssinaturas() {
		return assinaturas;
	}

	public static class ConteudoAssinado {
		private final String conteudo;
		private final String assinaturaBase64;

		ConteudoAssinado(String conteudo, String assinaturaBase64) {
			this.conteudo = conteudo;
			this.assinaturaBase64 = assinaturaBase64;
		}
	}

}
