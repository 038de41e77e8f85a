package br.jus.csjt.assinadorjt.pojo;

/**
 * Holds the version parts and cannot be changed after construction. The Integer parts are stored
 * unchecked, so any of them may be null.
 */
public class VersaoAplicacao {

    private final Integer maior;
    private final Integer menor;
    private final Integer correcao;
    private final Integer beta;
    private final boolean snapshot;

    public VersaoAplicacao(Integer maior, Integer menor, Integer correcao, Integer beta, boolean snapshot) {
        this.maior = maior;
        this.menor = menor;
        this.correcao = correcao;
        this.beta = beta;
        this.snapshot = snapshot;
    }

    public Integer getMaior() {
        return this.maior;
    }

    public Integer getMenor() {
        return this.menor;
    }

    public Integer getCorrecao() {
        return this.correcao;
    }

    public Integer getBeta() {
        return this.beta;
    }

    public boolean isSnapshot() {
        return this.snapshot;
    }
}
