package br.jus.csjt.assinadorjt.assinatura;

public enum AlgoritmoAssinatura {

    SHA1_RSA("SHA1withRSA"),
    
    MD5_RSA("MD5withRSA"),
    
    ASN1MD5_RSA("ASN1MD5withRSA"),
    
    RSA_ONLY("NONEwithRSA");

    private String nome;

    AlgoritmoAssinatura(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }

}
