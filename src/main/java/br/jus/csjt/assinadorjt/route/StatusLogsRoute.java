/*
 * Answers a route call with the whole log file, read from the path in
 * AssinadorProperties.ASSINADOR_LOG and decoded as UTF-8.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import spark.Response;

/**
 * Rota que devolve o texto do arquivo de log do assinador.
 */
public class StatusLogsRoute extends AbstractRoute {

	public StatusLogsRoute(MimeType contentTypeResponse) {
		super(contentTypeResponse, true);
	}

	@Override
	public Object executar(String body, Response response, String pathInfo) throws AssinadorException {
		try {
			return new String(Files.readAllBytes(Paths.get(AssinadorProperties.ASSINADOR_LOG)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Any read failure, such as a missing or unreadable file, reaches the caller as
			// AssinadorException carrying the I/O message and its cause.
			throw new AssinadorException("Erro ao ler o log: " + e.getMessage(), e);
		}
	}

}
