/*
 * Answers a request by asking the inherited keystore manager for the signer's certificate and
 * returning its chain encoded as Base64. The Certificado is closed by try-with-resources after
 * that value has been read. Reader configuration failures are rethrown as AssinadorException,
 * keeping their message and cause.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

public class CertificadoRoute extends AbstractRoute {

    private static final Logger log = LoggerFactory.getLogger(CertificadoRoute.class);

    public CertificadoRoute(MimeType contentTypeResponse) {
        super(contentTypeResponse, true);
    }

    @Override
    public Object executar(String conteudo, Response response, String pathInfo) throws AssinadorException {
        log.info("Obter certificado");

        try (Certificado certificado = gerenciadorKeystore.obterCertificado(false, false)) {

            log.info("Criar objeto para armazenar assinatura");

            // The Base64 string is computed before the resource closes, so the returned value does
            // not depend on the open Certificado.
            return certificado.getCadeiaCertificadoBase64();

        } catch (ConfiguracaoLeitoraException e) {
            throw new AssinadorException("Ocorreu um erro durante a obtenção do certificado: " + e.getMessage(), e);
        }
    }

}
