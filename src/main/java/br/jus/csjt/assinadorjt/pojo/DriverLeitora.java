package br.jus.csjt.assinadorjt.pojo;

/**
 * Driver PKCS#11 conhecido e os caminhos em que sua biblioteca pode estar.
 */
public class DriverLeitora {

	private final String nome;
	private final SistemaOperacional so;
	private final String[] variantes;

	public DriverLeitora(String nome, SistemaOperacional so, String... variantes) {
		this.nome = nome;
		this.so = so;
		this.variantes = variantes;
	}

	public String getNome() {
		return nome;
	}

	public String[] getVariantes() {
		return variantes;
	}

}
