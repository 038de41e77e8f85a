/*
 * Tests each signing route and the status route with the A1 file from Programa.arquivoA1. Before
 * each test, usarA1 rewrites the settings and clears the keystore manager's state, so the first
 * request in each test opens a PIN dialog. Every request is sent asynchronously, the PIN is typed
 * through digitarPin, and each answer is checked against the certificate read from the same file.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.Programa.CANCELAR;
import static br.jus.csjt.assinadorjt.Programa.HTTP;
import static br.jus.csjt.assinadorjt.Programa.HTTPS;
import static br.jus.csjt.assinadorjt.Programa.OK;
import static br.jus.csjt.assinadorjt.Programa.PIN_A1;
import static br.jus.csjt.assinadorjt.Programa.bytes;
import static br.jus.csjt.assinadorjt.Programa.certificadoA1;
import static br.jus.csjt.assinadorjt.Programa.digitarPin;
import static br.jus.csjt.assinadorjt.Programa.pedir;
import static br.jus.csjt.assinadorjt.Programa.resposta;
import static br.jus.csjt.assinadorjt.Programa.verificarAssinaturas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.swing.JDialog;

import org.apache.commons.codec.binary.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

/** Each route with an A1 certificate: a PKCS#12 file whose PIN is typed in the PIN dialog. */
public class RotasA1IT {

	@BeforeClass
	public static void iniciar() throws Exception {
		Programa.iniciar("RotasA1IT", "primeiro.acesso=false");
		Programa.esperarPortas();
	}

	@Before
	public void usarA1() throws Exception {
		Programa.configurar("primeiro.acesso=false", "usar.certificado.a1=true",
				"local.certificado.a1=" + Programa.arquivoA1());
	}

	@Test
	public void certificadoGuardaOPinParaUmaAssinaturaBase64() throws Exception {
		// The PIN typed for /certificado is kept, so the /assinarBase64 call right after opens no
		// dialog and is waited on directly.
		CompletableFuture<HttpResponse<String>> certificado = pedir("GET", HTTPS + "/certificado", null);
		digitarPin(PIN_A1);
		HttpResponse<String> cadeia = resposta(certificado);
		assertEquals(certificadoA1(), Programa.primeiroDaCadeia(cadeia.body()));

		String conteudo = Base64.getEncoder().encodeToString("conteudo do arquivo".getBytes());
		HttpResponse<String> assinado = resposta(pedir("POST", HTTPS + "/assinarBase64",
				"{\"nomeAlgoritmo\":\"SHA256\",\"textos\":[\"" + conteudo + "\"]}"));
		// The signature verifies over the decoded bytes, not over the base64 text that was sent.
		verificarAssinaturas(assinado, certificadoA1(), "SHA256withRSA", bytes("conteudo do arquivo"));
	}

	/** This class runs with ISO-8859-1 as the JVM's default charset (pom.xml): texts are signed as UTF-8. */
	@Test
	public void textosComMd5PadraoOuOAlgoritmoPedido() throws Exception {
		// An array body names no algorithm, so MD5withRSA applies; "ação" checks that texts are
		// signed as UTF-8 despite the ISO-8859-1 default.
		CompletableFuture<HttpResponse<String>> padrao = pedir("POST", HTTP + "/assinarTexto", "[\"texto um\",\"texto dois\",\"ação\"]");
		digitarPin(PIN_A1);
		verificarAssinaturas(resposta(padrao), certificadoA1(), "MD5withRSA", bytes("texto um", "texto dois", "ação"));

		CompletableFuture<HttpResponse<String>> sha512 = pedir("POST", HTTP + "/assinarTexto",
				"{\"nomeAlgoritmo\":\"SHA512\",\"textos\":[\"texto tres\"]}");
		// The PIN dialog appears again for this second request.
		digitarPin(PIN_A1);
		verificarAssinaturas(resposta(sha512), certificadoA1(), "SHA512withRSA", bytes("texto tres"));
	}

	@Test
	public void hashMd5OuSha1AssinadoComRsaDoConteudo() throws Exception {
		// The route receives only a hex MD5 digest, yet the result must verify as MD5withRSA over
		// the original content.
		String hash = Hex.encodeHexString(MessageDigest.getInstance("MD5").digest("conteudo original".getBytes()));
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTPS + "/assinarHash", "[\"" + hash + "\"]");
		digitarPin(PIN_A1);
		verificarAssinaturas(resposta(futuro), certificadoA1(), "MD5withRSA", bytes("conteudo original"));

		// A 40-digit hex SHA-1 digest verifies as SHA1withRSA although no algorithm name is sent,
		// so the algorithm follows from the digest itself.
		String sha1 = Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest("conteudo original".getBytes()));
		CompletableFuture<HttpResponse<String>> futuroSha1 = pedir("POST", HTTPS + "/assinarHash", "[\"" + sha1 + "\"]");
		digitarPin(PIN_A1);
		verificarAssinaturas(resposta(futuroSha1), certificadoA1(), "SHA1withRSA", bytes("conteudo original"));
	}

	@Test
	public void p7sComAssinanteVerificavel() throws Exception {
		byte[] pdf = "%PDF-1.4 documento".getBytes();
		// The raw body is the base64 document, not JSON, and the answer is a base64 PKCS#7
		// structure.
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTPS + "/assinarP7s", Base64.getEncoder().encodeToString(pdf));
		digitarPin(PIN_A1);
		PKCS7 p7 = new PKCS7(Base64.getDecoder().decode(resposta(futuro).body()));
		SignerInfo[] assinantes = p7.verify();
		assertNotNull(assinantes);
		// The first signer's certificate must be the A1 one.
		assertEquals(certificadoA1(), assinantes[0].getCertificate(p7));
	}

	@Test
	public void statusComOCertificado() throws Exception {
		CompletableFuture<HttpResponse<String>> futuro = pedir("GET", HTTP + "/status", null);
		digitarPin(PIN_A1);
		JsonObject status = JsonParser.parseString(resposta(futuro).body()).getAsJsonObject();
		assertEquals("1.0.0", status.get("versao").getAsString());
		// Assumes the tests run on a Linux host.
		assertTrue(status.get("sistemaOperacional").getAsString().startsWith("Linux"));
		// The key pair is self-signed with CN Usuario A1 under alias a1, so these fields carry the
		// CN and the alias.
		assertEquals("Usuario A1", status.get("certificadoEmitidoPor").getAsString());
		assertEquals("a1", status.get("certificadoEmitidoPara").getAsString());
		assertNotNull(status.get("certificadoValidoAte"));
	}

	@Test
	public void pinErradoPedeDeNovoECancelarEncerra() throws Exception {
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTP + "/assinarTexto", "[\"texto\"]");
		// A wrong PIN opens a "PIN Inválido" dialog; after OK, the PIN dialog returns and is found
		// by its message prefix, and Cancel ends the request with 500.
		digitarPin("errado");
		Window invalido = Programa.janela(w -> w instanceof JDialog && "PIN Inválido".equals(((JDialog) w).getTitle()));
		Programa.clicar(invalido, OK);
		Window pin = Programa.janela(w -> Programa.mensagem(w).startsWith("br.jus.csjt.assinadorjt.componente.SolicitarPinDialog"));
		Programa.clicar(pin, CANCELAR);
		HttpResponse<String> cancelado = resposta(futuro);
		assertEquals(500, cancelado.statusCode());
		assertEquals("Ocorreu um erro inesperado: Ação cancelada pelo usuário", cancelado.body());
	}

}
