package br.jus.csjt.assinadorjt.provider;

import br.jus.csjt.assinadorjt.assinatura.AssinaturaHash;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * Provider com o MessageDigest nullMD5 e a assinatura ASN1MD5withRSA, que recebe um hash MD5 já
 * calculado e devolve a assinatura PKCS#1 v1.5 equivalente a MD5withRSA sobre o conteúdo original.
 */
public class PJeProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public PJeProvider() {
		super("PJe", "1.0", "Provider do Assinador JT");
		put("MessageDigest.nullMD5", NullMD5MessageDigest.class.getName());
		put("Signature.ASN1MD5withRSA", ASN1MD5withRSA.class.getName());
	}

	/**
	 * Coloca o cabeçalho ASN.1 do MD5 antes do hash e assina com NONEwithRSA, escolhido pela chave:
	 * a chave de um token assina no próprio token.
	 */
	public static class ASN1MD5withRSA extends SignatureSpi {

		private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
		private Signature rsa;

		private void iniciar() throws InvalidKeyException {
			try {
				rsa = Signature.getInstance("NONEwithRSA");
			} catch (NoSuchAlgorithmException e) {
				throw new InvalidKeyException(e);
			}
			hash.reset();
		}

		@Override
		protected void engineInitSign(PrivateKey chave) throws InvalidKeyException {
			iniciar();
			rsa.initSign(chave);
		}

		@Override
		protected void engineInitVerify(PublicKey chave) throws InvalidKeyException {
			iniciar();
			rsa.initVerify(chave);
		}

		@Override
		protected void engineUpdate(byte b) {
			hash.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			hash.write(b, off, len);
		}

		private void atualizar() throws SignatureException {
			rsa.update(AssinaturaHash.CABECALHO_ASN1_MD5);
			rsa.update(hash.toByteArray());
			hash.reset();
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			atualizar();
			return rsa.sign();
		}

		@Override
		protected boolean engineVerify(byte[] assinatura) throws SignatureException {
			atualizar();
			return rsa.verify(assinatura);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException(param);
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException(param);
		}
	}

}
