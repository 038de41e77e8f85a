package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaP7S;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Rota da assinatura PKCS#7 para utilização nos arquivos PDF/P7s.
 * 
 */
public class AssinaturaP7sRoute extends AbstractRoute {

    private static final Logger log = LoggerFactory.getLogger(AssinaturaP7sRoute.class);

    /** Classe que representa a assinatura. */
    private final Assinatura assinatura;

    /**
     * @param contentTypeResponse {@link MimeType} da resposta
     */
    public AssinaturaP7sRoute(MimeType contentTypeResponse) {
        super(contentTypeResponse);
        assinatura = new AssinaturaP7S();
    }

    /**
     * Assinatura com algoritmo SHA1 de um arquivo PDF convertido para base64 recebido no Body da requisição.
     */
    @Override
    public Object executar(String pdfBase64, Response response, String pathInfo) throws AssinadorException {
        log.info("Preparando assinatura de PDF Base64");

        if (pdfBase64 == null || pdfBase64.trim().length() == 0) {
            throw new AssinadorException("PDF para assinatura ausente");
        }
        
        try (Certificado certificado = gerenciadorKeystore.obterCertificado(true, false)) {

            //Efetuar a assinatura com SHA1-RSA.
            byte[] assinaturaBytes = assinatura.assinar(Base64.decodeBase64(pdfBase64), AlgoritmoAssinatura.SHA1_RSA, certificado);

            String assinaturaBase64 = Base64.encodeBase64String(assinaturaBytes);

            return assinaturaBase64;

        } catch (ConfiguracaoLeitoraException e) {
            throw new AssinadorException("Ocorreu um erro durante a assinatura: " + e.getMessage(), e);
        }
    }
    
}
