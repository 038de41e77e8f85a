/*
 * Serves two paths with one handler: /assinarTexto signs UTF-8 text and /assinarBase64 signs
 * decoded Base64 bytes. The body is read first as an object carrying the texts and an algorithm
 * name, and failing that as a plain string array. The certificate is opened once, each item is
 * signed in order, and the chain with all signatures is returned.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaTextoOuBase64;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DadosAssinatura;
import br.jus.csjt.assinadorjt.route.param.ParamAssinaturaTextoAlgoritmo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Classe responsável por efetuar a assinatura de textos ou base64 recebidos.
 * 
 */
public class AssinaturaTextoOuBase64Route extends AbstractRoute {

	/**
	 * Logger da classe.
	 */
	private static final Logger log = LoggerFactory.getLogger(AssinaturaTextoOuBase64Route.class);

	/**
	 * A assinatura para o texto ou base64.
	 */
	private final Assinatura assinatura = new AssinaturaTextoOuBase64();

	/**
	 * Método construtor padrão.
	 * 
	 * @param contentTypeResponse o tipo de conteúdo que a rota receberá como
	 *                            resposta.
	 */
	public AssinaturaTextoOuBase64Route(MimeType contentTypeResponse) {
		super(contentTypeResponse);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object executar(String conteudo, Response response, String pathInfo) throws AssinadorException {
		log.info("Preparando assinatura de texto com algoritmo");
		ParamAssinaturaTextoAlgoritmo param = null;
		String[] textos = null;
		try {
			log.debug("Converter o conteúdo no parâmetro com algoritmo");
			param = converter(conteudo, ParamAssinaturaTextoAlgoritmo.class);
		} catch (AssinadorException e) {
			log.debug("Parâmetro com algoritmo não encontrado. Tentar lista de strings");
			// A body that fits neither form throws from this second converter call and leaves the
			// method.
			textos = converter(conteudo, String[].class);
		}
		// A plain array leaves param null, so the default algorithm applies to every item.
		if (textos == null && param != null) {
			textos = param.getTextos();
		}
		log.info("Textos recebidos: {}", Arrays.toString(textos));
		if (textos == null || textos.length == 0 || textos[0].trim().isEmpty()) {
			throw new AssinadorException("Texto(s) para assinatura ausente(s)");
		}
		log.debug("Obter certificado");
		boolean usarPinTemporario = false;
		// Only the Base64 path asks for the certificate with the second flag true; every other
		// path passes false.
		if (pathInfo.equals("/assinarBase64")) {
			usarPinTemporario = true;
		}
		try (Certificado certificado = gerenciadorKeystore.obterCertificado(true, usarPinTemporario)) {
			log.debug("Criar objeto para armazenar assinatura");
			DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado.getCadeiaCertificadoBase64());
			for (String texto : textos) {
				// The choice is repeated for each text but depends only on param, so all items
				// share one algorithm. A missing or unmatched name such as "MD5" keeps
				// ASN1MD5_RSA.
				AlgoritmoAssinatura algoritmo = AlgoritmoAssinatura.ASN1MD5_RSA;
				if (param != null && param.getNomeAlgoritmo() != null) {
					log.debug("Parâmetro do algoritmo encontrado");
					switch (param.getNomeAlgoritmo()) {
					case "SHA1":
						algoritmo = AlgoritmoAssinatura.SHA1_RSA;
						break;
					case "SHA256":
						algoritmo = AlgoritmoAssinatura.SHA256_RSA;
						break;
					case "SHA512":
						algoritmo = AlgoritmoAssinatura.SHA512_RSA;
						break;
					default:
						break;
					}
				}
				log.trace("Algoritmo: " + algoritmo.toString());
				log.debug("Efetuar a assinatura");
				byte[] bytesParaAssinar;
				// For text with the default algorithm, the MD5 digest is computed here and the
				// signer receives the 16-byte hash. With a SHA name, the raw UTF-8 bytes are
				// passed on unchanged.
				if (pathInfo.equals("/assinarTexto")) {
					bytesParaAssinar = texto.getBytes(StandardCharsets.UTF_8);
					if (AlgoritmoAssinatura.ASN1MD5_RSA.equals(algoritmo)) {
						MessageDigest md = MessageDigest.getInstance("MD5");
						bytesParaAssinar = md.digest(bytesParaAssinar);
					}
				} else if (pathInfo.equals("/assinarBase64")) {
					// On the Base64 path nothing is hashed here for any algorithm; the decoded
					// bytes go to the signer as they are.
					bytesParaAssinar = Base64.decodeBase64(texto);
				} else {
					// Any other path fails on the first item after the certificate was already
					// opened, and the try block still closes it.
					throw new AssinadorException("Rota inexistente: " + pathInfo);
				}
				byte[] assinaturaBytes = assinatura.assinar(bytesParaAssinar, algoritmo, certificado);
				log.trace("Tamanho da assinatura: " + assinaturaBytes.length);
				log.debug("Converter assinatura em string base64");
				String assinaturaBase64 = Base64.encodeBase64String(assinaturaBytes);
				log.debug("Adicionar a assinatura ao resultado");
				// The response keeps the submitted string, not the bytes that were actually
				// signed.
				dadosAssinatura.adicionar(texto, assinaturaBase64);
			}
			log.debug("Retornar o resultado");
			log.trace("Tamanho do resultado: " + dadosAssinatura.getAssinaturas().size());
			return dadosAssinatura;
		} catch (ConfiguracaoLeitoraException | NoSuchAlgorithmException e) {
			// A failed MD5 lookup is wrapped the same way as a reader configuration error.
			throw new AssinadorException("Ocorreu um erro durante a assinatura: " + e.getMessage(), e);
		}
	}

}
