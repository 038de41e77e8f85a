/*
 * Signs a hash that the caller has already computed, using the certificate's private key and the
 * algorithm named by AlgoritmoAssinatura. For RSA_ONLY, a fixed header chosen by hash length is
 * first put in front of the hash, so the signature covers header plus hash. Every other algorithm
 * signs the given bytes unchanged. Checked JCA failures are rethrown as AssinadorException.
 */
package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinaturaHash implements Assinatura {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaHash.class);

	/**
	 * Header put before 20-byte hashes; it is 15 bytes long, so a 20-byte hash becomes a 35-byte
	 * envelope.
	 */
	public static final byte[] CABECALHO_ASN1_SHA1 = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
			0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	/**
	 * Header put before any hash whose length is not 20; it is 18 bytes long, so a 16-byte hash
	 * becomes a 34-byte envelope.
	 */
	public static final byte[] CABECALHO_ASN1_MD5 = new byte[] { 0x30, 0x20, 0x30, 0xc, 0x6, 0x8, 0x2a, -0x7a, 0x48,
			-0x7a, -0x9, 0xd, 0x2, 0x5, 0x5, 0x0, 0x4, 0x10 };

	@Override
	public byte[] assinar(byte[] hashDoConteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException {

		log.trace("Entrou em assinar");
		log.trace("Hash: " + Hex.encodeHexString(hashDoConteudo));
		log.trace("Algoritmo: " + algoritmo.toString());
		log.trace("Certificado: " + certificado.getEmitidoPara());

		try {

			byte[] asn1 = hashDoConteudo;

			// Only RSA_ONLY gets the header; with any other algorithm, hashDoConteudo goes to
			// Signature.update as it is.
			if (algoritmo.equals(AlgoritmoAssinatura.RSA_ONLY)) {
				log.debug("Adicionar preambulo ASN1");
				asn1 = montarEnvelopeASN1(hashDoConteudo);
			}

			log.debug("Obter instãncia de assinatura");

			log.debug("Obter instância da assinatura para o provider fornecido");
			// The name must be one an installed JCA provider recognises; otherwise the
			// NoSuchAlgorithmException branch reports "Algoritmo não encontrado".
			Signature assinatura = Signature.getInstance(algoritmo.getNome());
			
			log.debug("Inicializar assinatura");
			// initSign must run before update and sign; a key the algorithm rejects goes to the
			// InvalidKeyException branch.
			assinatura.initSign(certificado.getChaveSecreta());

			log.debug("Atualizar conteúdo a ser assinado");
			assinatura.update(asn1);

			log.debug("Efetuar assinatura");
			return assinatura.sign();

		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Algoritmo não encontrado", e);
		} catch (InvalidKeyException e) {
			throw new AssinadorException("Chave secreta inválida", e);
		} catch (SignatureException e) {
			throw new AssinadorException("Falha ao assinar", e);
		}

	}

	private byte[] montarEnvelopeASN1(byte[] hash) throws AssinadorException {

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// The header is chosen by length alone: 20 bytes gets the SHA1 header, and any other
			// length, such as 16 or 32, gets the MD5 header.
			outputStream.write(hash.length == 20 ? CABECALHO_ASN1_SHA1 : CABECALHO_ASN1_MD5);
			outputStream.write(hash);
			return outputStream.toByteArray();
		} catch (IOException e) {
			// The IOException is one the stream's write and close calls declare; it is wrapped
			// together with its message.
			throw new AssinadorException("Falha ao criar pacote ASN1: " + e.getMessage(), e);
		}

	}

}
