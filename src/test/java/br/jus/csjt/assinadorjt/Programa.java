/*
 * Test helper shared by every IT class. iniciar gives the program a fresh home under target and
 * runs Main on a daemon thread, and pedir sends HTTP or HTTPS requests asynchronously through a
 * client that trusts the bundled server keystore. janela, clicar and digitarPin find and operate
 * Swing windows by polling Window.getWindows. The static fields are set by the first iniciar and
 * pedir calls, so iniciar must run before configurar, config or log. Waits are bounded polls that
 * end with AssertionError or fail, and the A1 and token certificates are made once with external
 * tools and reused.
 */
package br.jus.csjt.assinadorjt;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.jus.csjt.assinadorjt.componente.GerenciadorKeystore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Starts Shodô through Main in the test's JVM, with a home folder of its own, and drives the
 * windows it opens as a user would. Each test class runs in a JVM of its own (failsafe).
 */
final class Programa {

	static final Path ALVO = Paths.get("target").toAbsolutePath();
	static final Path URLS = ALVO.resolve("urls.txt");
	static final String HTTP = "http://127.0.0.1:9381";
	static final String HTTPS = "https://127.0.0.1:9481";
	static final String PIN_A1 = "a1-4321";
	static final String PIN_TOKEN = "1234";
	/**
	 * Button texts come from the current look and feel, so tests match whatever labels JOptionPane
	 * shows.
	 */
	static final String OK = UIManager.getString("OptionPane.okButtonText");
	static final String CANCELAR = UIManager.getString("OptionPane.cancelButtonText");

	/**
	 * Set by iniciar; the settings and log helpers resolve their paths from it.
	 */
	private static Path home;
	/**
	 * Built lazily by the first pedir and reused for the rest of the JVM's life.
	 */
	private static HttpClient cliente;

	private Programa() {
	}

	/** Starts Main with ~/.shodo/shodo.config holding the given lines (none: a first start). */
	static Path iniciar(String nome, String... config) throws Exception {
		home = ALVO.resolve("home-" + nome);
		// Deletes the previous run's home in reverse path order, so each file is removed before
		// its parent folder.
		if (Files.exists(home)) {
			try (var arquivos = Files.walk(home)) {
				arquivos.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(home.resolve(".shodo"));
		// Removing the URL list lets esperarUrl, and ProgramaIT's absence check, see only this
		// run's openings.
		Files.deleteIfExists(URLS);
		if (config.length > 0) {
			configurar(config);
		}
		// user.home is set before Main starts, so the program reads its settings from this folder.
		System.setProperty("user.home", home.toString());
		Thread principal = new Thread(() -> Main.main(new String[0]), "main");
		// Daemon thread, so the JVM can end when the tests finish even though Main keeps running.
		principal.setDaemon(true);
		principal.start();
		return home;
	}

	/** Rewrites the user's settings and makes the program forget its choice, as ConfiguracaoForm does. */
	static void configurar(String... linhas) throws Exception {
		// ISO-8859-1 matches the encoding Properties.load uses for byte streams, which is how
		// config reads the file back.
		Files.write(home.resolve(".shodo/shodo.config"), Arrays.asList(linhas), StandardCharsets.ISO_8859_1);
		// Clears the keystore manager's state so the next request reads the new settings rather
		// than a certificate already chosen.
		GerenciadorKeystore.getInstance().limparEstadoAtual();
	}

	static Properties config() throws Exception {
		Properties props = new Properties();
		try (InputStream entrada = Files.newInputStream(home.resolve(".shodo/shodo.config"))) {
			props.load(entrada);
		}
		return props;
	}

	static String log() throws Exception {
		return new String(Files.readAllBytes(home.resolve(".shodo/shodo.log")), StandardCharsets.UTF_8);
	}

	static void esperarPortas() throws Exception {
		// Up to 120 tries at 250 ms, about 30 seconds; both ports must answer /status/logs with
		// 200 in the same try.
		for (int i = 0; i < 120; i++) {
			try {
				if (pedir("GET", HTTP + "/status/logs", null).get().statusCode() == 200
						&& pedir("GET", HTTPS + "/status/logs", null).get().statusCode() == 200) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(250);
		}
		fail("Shodô não abriu as portas");
	}

	/** Sends a request without waiting, since the answer may wait for a dialog. */
	static CompletableFuture<HttpResponse<String>> pedir(String metodo, String url, String corpo) throws Exception {
		// Trust comes only from the certificates in servidor.jks, which lets the client accept the
		// HTTPS server on 127.0.0.1.
		if (cliente == null) {
			KeyStore confiaveis = KeyStore.getInstance("JKS");
			try (InputStream entrada = Programa.class.getResourceAsStream("/certificado/servidor.jks")) {
				confiaveis.load(entrada, "shodo-local".toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(confiaveis);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			cliente = HttpClient.newBuilder().sslContext(ssl).build();
		}
		// A null body becomes an empty one, as used for GET and OPTIONS.
		HttpRequest.BodyPublisher publicador = corpo == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(corpo);
		HttpRequest pedido = HttpRequest.newBuilder(URI.create(url)).method(metodo, publicador)
				.header("Content-Type", "application/json; charset=UTF-8").build();
		return cliente.sendAsync(pedido, HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> resposta(CompletableFuture<HttpResponse<String>> futuro) throws Exception {
		// Waits at most 60 seconds, then throws TimeoutException.
		return futuro.get(60, TimeUnit.SECONDS);
	}

	static Window janela(Predicate<Window> filtro) throws Exception {
		// Up to 240 tries at 250 ms, about a minute; returns the first showing window that
		// matches.
		for (int i = 0; i < 240; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && filtro.test(w)) {
					return w;
				}
			}
			Thread.sleep(250);
		}
		throw new AssertionError("Janela esperada não apareceu");
	}

	/** A dialog whose JOptionPane message starts with the given text. */
	static Window janelaComMensagem(String inicio) throws Exception {
		return janela(w -> mensagem(w).startsWith(inicio));
	}

	static String mensagem(Window w) {
		List<JOptionPane> paineis = componentes(w, JOptionPane.class);
		// Windows without a JOptionPane give the empty string, which startsWith matches only for
		// an empty prefix.
		return paineis.isEmpty() ? "" : String.valueOf(paineis.get(0).getMessage());
	}

	/**
	 * Depth-first search into nested containers; a match that is itself a container is added
	 * before its children.
	 */
	static <T> List<T> componentes(Container raiz, Class<T> tipo) {
		List<T> encontrados = new ArrayList<>();
		for (Component c : raiz.getComponents()) {
			if (tipo.isInstance(c)) {
				encontrados.add(tipo.cast(c));
			}
			if (c instanceof Container) {
				encontrados.addAll(componentes((Container) c, tipo));
			}
		}
		return encontrados;
	}

	/** Presses the button with that text and waits for the window to close. */
	static void clicar(Window w, String texto) throws Exception {
		// Takes the first button with exactly that text; if none has it, orElseThrow throws
		// NoSuchElementException.
		AbstractButton botao = componentes(w, AbstractButton.class).stream()
				.filter(b -> texto.equals(b.getText())).findFirst().orElseThrow();
		SwingUtilities.invokeAndWait(botao::doClick);
		// Waits up to 40 × 100 ms, about 4 seconds, but does not fail if the window stays open.
		for (int i = 0; i < 40 && w.isShowing(); i++) {
			Thread.sleep(100);
		}
	}

	/** The PIN dialog: types the PIN and presses OK. Returns the dialog. */
	static Window digitarPin(String pin) throws Exception {
		// A PIN dialog is recognised as a showing window with a password field and a non-empty
		// JOptionPane message.
		Window dialogo = janela(w -> !componentes(w, JPasswordField.class).isEmpty() && !mensagem(w).isEmpty());
		SwingUtilities.invokeAndWait(() -> componentes(dialogo, JPasswordField.class).get(0).setText(pin));
		clicar(dialogo, OK);
		return dialogo;
	}

	static String esperarUrl(String url) throws Exception {
		for (int i = 0; i < 80; i++) {
			// Each line of the file is one opened URL, and matching is exact.
			if (Files.exists(URLS) && Files.readAllLines(URLS).contains(url)) {
				return url;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("O navegador não recebeu " + url + "; recebeu "
				+ (Files.exists(URLS) ? Files.readAllLines(URLS) : "nada"));
	}

	/** An A1 certificate: a PKCS#12 file made with keytool, with PIN_A1 as its password. */
	static Path arquivoA1() throws Exception {
		Path arquivo = ALVO.resolve("a1.p12");
		// Created only when missing, so all classes in the build share one key pair stored under
		// alias a1.
		if (!Files.exists(arquivo)) {
			executar("keytool", "-genkeypair", "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
					"-dname", "CN=Usuario A1, O=Teste", "-storetype", "PKCS12", "-keystore", arquivo.toString(),
					"-storepass", PIN_A1);
		}
		return arquivo;
	}

	static X509Certificate certificadoA1() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(arquivoA1().toFile())) {
			ks.load(entrada, PIN_A1.toCharArray());
		}
		return (X509Certificate) ks.getCertificate("a1");
	}

	/** The token's driver (the SoftHSM2 stand-in in stubs/), made once for all test classes. */
	static Path driverToken() throws Exception {
		Path pasta = ALVO.resolve("token");
		// The conf file marks the token as already made; the script receives the folder and
		// PIN_TOKEN.
		if (!Files.exists(pasta.resolve("softhsm2.conf"))) {
			executar("bash", "stubs/criar-token-softhsm.sh", pasta.toString(), PIN_TOKEN);
		}
		return pasta.resolve("token-um-slot.so");
	}

	static X509Certificate certificadoToken() throws Exception {
		driverToken();
		try (InputStream entrada = Files.newInputStream(ALVO.resolve("token/token-cert.pem"))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(entrada);
		}
	}

	private static void executar(String... comando) throws Exception {
		Process processo = new ProcessBuilder(comando).inheritIO().start();
		// Fails if the command runs past 60 seconds or exits non-zero, with the command line as
		// the message.
		assertTrue(String.join(" ", comando), processo.waitFor(60, TimeUnit.SECONDS) && processo.exitValue() == 0);
	}

	/**
	 * Decodes a base64 PkiPath chain and returns its first certificate, which the assertions
	 * compare with the signer's.
	 */
	static X509Certificate primeiroDaCadeia(String cadeiaBase64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertPath(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(cadeiaBase64)), "PkiPath")
				.getCertificates().get(0);
	}

	/** Checks the answer of a signing route: the chain and one signature per content. */
	static void verificarAssinaturas(HttpResponse<String> resposta, X509Certificate certificado, String algoritmo,
			List<byte[]> assinados) throws Exception {
		// A non-200 reply fails with the body as the message, so the server's error text shows.
		assertTrue(resposta.body(), resposta.statusCode() == 200);
		JsonObject dados = JsonParser.parseString(resposta.body()).getAsJsonObject();
		assertTrue(primeiroDaCadeia(dados.get("cadeiaCertificadoBase64").getAsString()).equals(certificado));
		List<String> assinaturas = new ArrayList<>();
		dados.getAsJsonArray("assinaturas").forEach(a -> assinaturas.add(a.getAsJsonObject().get("assinaturaBase64").getAsString()));
		// Signatures must come in the same order as the contents; each is verified with a fresh
		// Signature for the given algorithm.
		assertTrue(assinaturas.size() == assinados.size());
		for (int i = 0; i < assinados.size(); i++) {
			Signature verificador = Signature.getInstance(algoritmo);
			verificador.initVerify(certificado);
			verificador.update(assinados.get(i));
			assertTrue(algoritmo + " " + i, verificador.verify(Base64.getDecoder().decode(assinaturas.get(i))));
		}
	}

	static List<byte[]> bytes(String... textos) {
		// Encodes as UTF-8 explicitly, so the expected bytes do not depend on the JVM's default
		// charset.
		return Arrays.stream(textos).map(t -> t.getBytes(StandardCharsets.UTF_8)).collect(Collectors.toList());
	}

}
