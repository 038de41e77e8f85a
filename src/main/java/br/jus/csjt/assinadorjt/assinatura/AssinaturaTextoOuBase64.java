/*
 * Signs raw bytes with the certificate's private key using the algorithm's standard name, and
 * turns each checked JCA failure into an AssinadorException.
 */
package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinaturaTextoOuBase64 implements Assinatura {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaTextoOuBase64.class);

	@Override
	public byte[] assinar(byte[] conteudo, AlgoritmoAssinatura algoritmo, Certificado certificado)
			throws AssinadorException {

		try {
			log.debug("Obter instãncia de assinatura");
			log.debug("Obter instância da assinatura para o provider fornecido");
			// No provider is named, so the first installed provider that supports the algorithm is
			// used.
			Signature assinatura = Signature.getInstance(algoritmo.getNome());
			log.debug("Iniciar assinatura");
			assinatura.initSign(certificado.getChaveSecreta());
			log.debug("Atualizar conteúdo");
			assinatura.update(conteudo);
			log.debug("Retornar assinatura");
			return assinatura.sign();

		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Algoritmo não encontrado", e);
		} catch (InvalidKeyException e) {
			// A key that the provider rejects is reported as a missing token.
			throw new AssinadorException("Token não encontrado", e);
		} catch (SignatureException e) {
			// The provider's own message is passed on unchanged.
			throw new AssinadorException(e.getLocalizedMessage(), e);
		}

	}

}
