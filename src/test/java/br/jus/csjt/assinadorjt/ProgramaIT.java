/*
 * Starts the program once with primeiro.acesso=false and checks replies that need no certificate:
 * the log, the version and help pages, the CORS preflight, and request errors raised before any
 * certificate is read.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.Programa.HTTP;
import static br.jus.csjt.assinadorjt.Programa.HTTPS;
import static br.jus.csjt.assinadorjt.Programa.pedir;
import static br.jus.csjt.assinadorjt.Programa.resposta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shodô started through Main after its first start: both servers, the log, the version, CORS and errors. */
public class ProgramaIT {

	@BeforeClass
	public static void iniciar() throws Exception {
		Programa.iniciar("ProgramaIT", "primeiro.acesso=false");
		Programa.esperarPortas();
	}

	@Test
	public void ambasAsPortasServemOLogEAVersaoSemRepetirOPrimeiroAcesso() throws Exception {
		for (String base : new String[] { HTTP, HTTPS }) {
			// The same log is served on both ports, and it must already hold the startup lines.
			HttpResponse<String> logs = resposta(pedir("GET", base + "/status/logs", null));
			assertEquals(200, logs.statusCode());
			assertTrue(logs.body().contains("Assinador iniciado"));
			assertTrue(logs.body().contains("Iniciando execução do Shodô, versão 1.0.0"));
		}
		assertTrue(Programa.log().contains("Não é primeiro acesso"));
		// With the first start skipped nothing is opened in the browser, so the URL file that
		// iniciar deleted must not reappear.
		assertFalse(Files.exists(Programa.URLS));

		HttpResponse<String> versao = resposta(pedir("GET", HTTPS + "/versao", null));
		// The version is compared as exact JSON text, so field order matters.
		assertEquals("{\"maior\":1,\"menor\":0,\"correcao\":0,\"snapshot\":false}", versao.body());

		HttpResponse<String> ajuda = resposta(pedir("GET", HTTP + "/ajuda.html", null));
		assertTrue(ajuda.body().contains("Assinador JT"));
	}

	@Test
	public void optionsECabecalhosCors() throws Exception {
		// OPTIONS is sent with no body and answered with an empty JSON object plus the CORS
		// headers.
		HttpResponse<String> opcoes = resposta(pedir("OPTIONS", HTTPS + "/assinarTexto", null));
		assertEquals("{}", opcoes.body());
		assertEquals("*", opcoes.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("x-requested-with,content-type", opcoes.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
	}

	@Test
	public void errosAntesDoCertificado() throws Exception {
		// A blank body gives 400 with a bare message, while malformed JSON gives 500 and, like an
		// empty texts list, a message with the generic error prefix.
		HttpResponse<String> vazio = resposta(pedir("POST", HTTP + "/assinarTexto", " "));
		assertEquals(400, vazio.statusCode());
		assertEquals("Parâmetros para assinatura ausentes", vazio.body());

		HttpResponse<String> jsonRuim = resposta(pedir("POST", HTTP + "/assinarHash", "{\"a\":"));
		assertEquals(500, jsonRuim.statusCode());
		assertEquals("Ocorreu um erro inesperado: JSON com formato inválido", jsonRuim.body());

		HttpResponse<String> semTextos = resposta(pedir("POST", HTTP + "/assinarTexto", "{\"textos\":[]}"));
		assertEquals("Ocorreu um erro inesperado: Texto(s) para assinatura ausente(s)", semTextos.body());
	}

}
