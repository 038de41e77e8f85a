/*
 * Turns an AssinadorException that reaches Spark into an HTTP 500 whose body is the exception
 * message, after logging it with the request path and stack trace.
 */
package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.exception.AssinadorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.ExceptionHandler;
import spark.Request;
import spark.Response;

/**
 * Responde a uma AssinadorException com status de erro e a mensagem no corpo.
 */
public class AssinadorExceptionHandler implements ExceptionHandler<AssinadorException> {

	private static final Logger log = LoggerFactory.getLogger(AssinadorExceptionHandler.class);

	@Override
	public void handle(AssinadorException exception, Request request, Response response) {
		log.error("Erro ao atender " + request.pathInfo(), exception);
		// The status never depends on the cause, so missing-input errors thrown as
		// AssinadorException also come back as 500.
		response.status(500);
		response.body(exception.getMessage());
	}

}
