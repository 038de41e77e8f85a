package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

/**
 * Assina um conteúdo com a chave privada do certificado.
 */
public interface Assinatura {

	byte[] assinar(byte[] conteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException;

}
