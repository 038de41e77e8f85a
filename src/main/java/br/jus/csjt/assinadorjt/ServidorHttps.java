/*
 * Runs the same server over TLS on the HTTPS port, using a keystore loaded from the classpath.
 */
package br.jus.csjt.assinadorjt;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServidorHttps extends ServidorHttp {

	private static final Logger log = LoggerFactory.getLogger(ServidorHttps.class);

	@Override
	protected void iniciarServidor() {
		var caminhoKeystore = AssinadorProperties.SERVIDOR_SSL_KEYSTORE;
		var keystorePassword = AssinadorProperties.SERVIDOR_SSL_KEYSTORE_PASSWORD;
		// getResource returns null when the keystore is missing, which fails here with a
		// NullPointerException.
		var pathCertificado = ServidorHttp.class.getResource(caminhoKeystore).toExternalForm();
		log.debug("Ativar configuração HTTPS");
		// Null truststore arguments leave client certificates unchecked.
		this.service.secure(pathCertificado, keystorePassword, null, null);
	}

	@Override
	public int getPort() {
		return AssinadorProperties.SERVIDOR_PORTA_HTTPS;
	}

}
