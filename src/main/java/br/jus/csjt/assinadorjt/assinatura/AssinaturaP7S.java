/*
 * Builds an attached PKCS#7 SignedData blob. The content is SHA1-digested, and the digest is
 * placed in authenticated attributes with content type Data and the current signing time. The DER
 * encoding of those attributes is signed with the certificate's private key. One certificate taken
 * from the chain supplies issuer and serial for the SignerInfo and is the only certificate
 * embedded. Every exception is wrapped in AssinadorException.
 */
package br.jus.csjt.assinadorjt.assinatura;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class AssinaturaP7S implements Assinatura {

	/**
	 * The same constant drives the messageDigest attribute and the digest algorithm declared in
	 * SignerInfo and PKCS7, which keeps the two in agreement.
	 */
	private static final String ALGORITMO_DIGEST = "SHA1";

	@Override
	public byte[] assinar(byte[] conteudo, AlgoritmoAssinatura algoritmo, Certificado certificado) throws AssinadorException {

		try {

			// resumo do conteúdo
			MessageDigest md = MessageDigest.getInstance(ALGORITMO_DIGEST);
			md.update(conteudo);
			byte[] conteudoAssinadoBytes = md.digest();

			// atributos autenticados
			PKCS9Attributes atributosAutenticacao = new PKCS9Attributes(new PKCS9Attribute[] {
					// o tipo de conteudo é sempre Data
					new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
					new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, new Date()),
					new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, conteudoAssinadoBytes) });

			// assinar atributos autenticados
			Signature assinatura = Signature.getInstance(algoritmo.getNome());
			assinatura.initSign(certificado.getChaveSecreta());
			// The signature covers the DER-encoded attribute set, not the content; the content is
			// bound only through the messageDigest attribute.
			assinatura.update(atributosAutenticacao.getDerEncoding());
			byte[] signedAttributes = assinatura.sign();

			Certificate[] certificados = certificado.getCadeiaCertificados();

			X509Certificate x509 = null;

			// dependendo de onde foi carregado, pode vir em ordens diferentes
			if (certificados[0] instanceof X509Certificate) {
				x509 = (X509Certificate) certificados[0];
			} else {
				// ordem diferente da esperada
				x509 = (X509Certificate) certificados[certificados.length - 1];
			}

			AlgorithmId algoritmoSHA1 = AlgorithmId.get(ALGORITMO_DIGEST);

			// The signer is identified by issuer name and serial number, declared as
			// RSAEncryption, and given null unauthenticated attributes.
			SignerInfo signerInfo = new SignerInfo(new X500Name(x509.getIssuerDN().getName()), x509.getSerialNumber(), algoritmoSHA1,
					atributosAutenticacao, new AlgorithmId(AlgorithmId.RSAEncryption_oid), signedAttributes, null);

			// The content is embedded as an OCTET STRING in a Data ContentInfo, which makes the
			// result attached; only x509 is included, not the rest of the chain.
			PKCS7 p7 = new PKCS7(new AlgorithmId[] { algoritmoSHA1 }, new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, conteudo)),
					new X509Certificate[] { x509 }, new SignerInfo[] { signerInfo });

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			p7.encodeSignedData(outputStream);
			outputStream.close();

			return outputStream.toByteArray();

		} catch (SecurityException se) {
			throw new AssinadorException("Falha de violação de segurança: " + se.getMessage(), se);
		} catch (NoSuchAlgorithmException e) {
			throw new AssinadorException("Algoritmo não encontrado", e);
		} catch (InvalidKeyException e) {
			throw new AssinadorException("Chave secreta inválida", e);
		} catch (SignatureException e) {
			throw new AssinadorException("Falha ao assinar", e);
		} catch (Exception e) {
			throw new AssinadorException("Falha ao gerar conteúdo P7S: " + e.getMessage(), e);
		}

	}

}
