package br.jus.csjt.assinadorjt.pojo;

/**
 * Guarda a versão da aplicação, com a versão maior, menor, correção e se é
 * snapshot.
 * 
 */
public class VersaoAplicacao {
	
	/**
	 * A versão maior da aplicação.
	 */
	private final Integer maior;
	
	/**
	 * A versão menor da aplicação.
	 */
	private final Integer menor;
	
	/**
	 * A versão de correção da aplicação.
	 */
	private final Integer correcao;
	
	/**
	 * A versão beta da aplicação, quando houver.
	 */
	private final Integer beta;
	
	/**
	 * O identificador se a versão é snapshot ou não.
	 */
	private final boolean snapshot;
	
	/**
	 * Método construtor padrão.
	 * 
	 * @param maior a versão maior da aplicação.
	 * @param menor a versão menor da aplicação.
	 * @param correcao a versão de correção da aplicação.
	 * @param snapshot o identificador se a versão é snapshot ou não.
	 */
	public VersaoAplicacao(Integer maior, Integer menor, Integer correcao, boolean snapshot) {
		this(maior, menor, correcao, null, snapshot);
	}
	
	public VersaoAplicacao(Integer maior, Integer menor, Integer correcao, Integer beta, boolean snapshot) {
		this.maior = maior;
		this.menor = menor;
		this.correcao = correcao;
		this.beta = beta;
		this.snapshot = snapshot;
	}
	
	/**
	 * Retorna o valor da versão maior.
	 *
	 * @return o valor da versão maior.
	 */
	public Integer getMaior() {
		return this.maior;
	}
	
	/**
	 * Retorna o valor da versão menor.
	 *
	 * @return o valor da versão menor.
	 */
	public Integer getMenor() {
		return this.menor;
	}
	
	/**
	 * Retorna o valor da versão de correção.
	 *
	 * @return o valor da versão de correção.
	 */
	public Integer getCorrecao() {
		return this.correcao;
	}
	
	public Integer getBeta() {
		return this.beta;
	}
	
	/**
	 * Retorna se a versão é snapshot.
	 *
	 * @return o identificador se a versão é snapshot ou não.
	 */
	public boolean isSnapshot() {
		return this.snapshot;
	}

}
