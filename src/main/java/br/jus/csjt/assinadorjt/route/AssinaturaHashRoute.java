/*
 * Signs a JSON array of hexadecimal hashes with the user's certificate and returns the chain plus
 * one Base64 signature per hash. The certificate is opened once for the whole batch and closed by
 * try-with-resources. The algorithm depends on the certificate's provider.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaHash;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DadosAssinatura;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Rota da assinatura de hash.
 *
 */
public class AssinaturaHashRoute extends AbstractRoute {

    private static final Logger log = LoggerFactory.getLogger(AssinaturaHashRoute.class);

    /** Classe que representa a assinatura. */
    private final Assinatura assinatura;

    /**
     * @param contentTypeResponse {@link MimeType} da resposta
     */
    public AssinaturaHashRoute(MimeType contentTypeResponse) {
        super(contentTypeResponse);
        assinatura = new AssinaturaHash();
    }

    /**
     * Assinatura um array de hashes em hexadecimal
     */
    @Override
    public Object executar(String conteudo, Response response, String pathInfo) throws AssinadorException {

        log.info("Preparando assinatura de hash");

        // Malformed JSON makes converter throw AssinadorException; a body such as ["0aff"] gives a
        // one-element array.
        String[] hashes = converter(conteudo, String[].class);
        log.info("Hashes recebido: {}", Arrays.toString(hashes));

        // Only the first element is tested for blank text.
        if (hashes == null || hashes.length == 0 || hashes[0].trim().isEmpty()) {
            throw new AssinadorException("Hash(es) para assinatura ausente(s)");
        }

        // Closing the certificate at the end of the block releases it after every hash is signed;
        // a ConfiguracaoLeitoraException raised inside is rewrapped below.
        try (Certificado certificado = gerenciadorKeystore.obterCertificado(true, false)) {

            DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado.getCadeiaCertificadoBase64());

            log.debug("Selecionar um algoritmo de hash");
            // A missing provider or any provider other than SunMSCAPI, the Windows CryptoAPI
            // provider, keeps RSA_ONLY. The name comparison ignores case.
            AlgoritmoAssinatura algoritmo = AlgoritmoAssinatura.RSA_ONLY;
            if (null != certificado.getProvider() && certificado.getProvider().getName().equalsIgnoreCase("SunMSCAPI")) {
                algoritmo = AlgoritmoAssinatura.ASN1MD5_RSA;
            }
            log.trace("algoritmo: " + algoritmo);

            // Each hex string is decoded to raw bytes before signing, so "0aff" becomes the two
            // bytes 0x0A and 0xFF. Odd-length or non-hex input makes parseHexBinary throw
            // IllegalArgumentException, which this method does not catch.
            for (String hash : hashes) {
                //Efetuar a assinatura
                byte[] assinaturaBytes = assinatura.assinar(DatatypeConverter.parseHexBinary(hash), algoritmo, certificado);

                String assinaturaBase64 = Base64.encodeBase64String(assinaturaBytes);

                // The hex text as received, not the decoded bytes, is stored with its signature.
                dadosAssinatura.adicionar(hash, assinaturaBase64);
            }

            return dadosAssinatura;

        } catch (ConfiguracaoLeitoraException e) {
            throw new AssinadorException("Ocorreu um erro durante a assinatura: " + e.getMessage(), e);
        }
    }
}
