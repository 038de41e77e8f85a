/*
 * Integration tests that drive every signing and query route of the running program through an A3
 * token reached as a user-configured driver, checking each HTTP answer against the token's
 * certificate. The program starts once for the class, and each test first restores a saved driver.
 * A test sends its request asynchronously with pedir, then works the Swing dialogs the request
 * opens, such as the driver prompt, the certificate and PIN prompt or the invalid-PIN notice. Only
 * then does it block on the response.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.Programa.CANCELAR;
import static br.jus.csjt.assinadorjt.Programa.HTTP;
import static br.jus.csjt.assinadorjt.Programa.HTTPS;
import static br.jus.csjt.assinadorjt.Programa.OK;
import static br.jus.csjt.assinadorjt.Programa.PIN_TOKEN;
import static br.jus.csjt.assinadorjt.Programa.bytes;
import static br.jus.csjt.assinadorjt.Programa.certificadoToken;
import static br.jus.csjt.assinadorjt.Programa.componentes;
import static br.jus.csjt.assinadorjt.Programa.digitarPin;
import static br.jus.csjt.assinadorjt.Programa.pedir;
import static br.jus.csjt.assinadorjt.Programa.resposta;
import static br.jus.csjt.assinadorjt.Programa.verificarAssinaturas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.jus.csjt.assinadorjt.componente.SolicitarDriverDialog;
import br.jus.csjt.assinadorjt.componente.SolicitarPinDialog;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;
import br.jus.csjt.assinadorjt.provider.PJeProvider;

import java.awt.Window;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import sun.security.pkcs.PKCS7;

/** Each route with an A3 token (the SoftHSM2 stand-in), reached as a user's unlisted driver. */
public class RotasTokenIT {

	/**
	 * Runs once per class: first access is turned off and the test waits for the ports, so no
	 * request is sent before the server listens.
	 */
	@BeforeClass
	public static void iniciar() throws Exception {
		Programa.driverToken();
		Programa.iniciar("RotasTokenIT", "primeiro.acesso=false");
		Programa.esperarPortas();
	}

	/**
	 * Runs before each test and stores a driver named usuario at the token's path, so a test that
	 * drops it, like the next one, leaves no trace for the others.
	 */
	@Before
	public void driverSalvo() throws Exception {
		Programa.configurar("primeiro.acesso=false", "nome.driver=usuario", "caminho.driver=" + Programa.driverToken());
	}

	@Test
	public void driverAusentePedeOCaminhoOuCancela() throws Exception {
		// Configuring only the first-access flag removes the saved driver, so /certificado has to
		// open the driver prompt.
		Programa.configurar("primeiro.acesso=false");
		// pedir returns a future, leaving this thread free to find and click the dialog while the
		// request waits on it.
		CompletableFuture<HttpResponse<String>> cancelado = pedir("GET", HTTPS + "/certificado", null);
		Programa.clicar(Programa.janela(w -> !componentes(w, SolicitarDriverDialog.class).isEmpty()), CANCELAR);
		assertEquals("Ocorreu um erro inesperado: Ação cancelada pelo usuário", resposta(cancelado).body());

		CompletableFuture<HttpResponse<String>> certificado = pedir("GET", HTTPS + "/certificado", null);
		Window dialogo = Programa.janela(w -> !componentes(w, SolicitarDriverDialog.class).isEmpty());
		String driver = Programa.driverToken().toString();
		// The path is typed on the event thread with invokeAndWait, so the field holds it before
		// OK is clicked.
		SwingUtilities.invokeAndWait(() -> componentes(dialogo, JTextField.class).get(0).setText(driver));
		Programa.clicar(dialogo, OK);
		assertEquals(certificadoToken(), Programa.primeiroDaCadeia(resposta(certificado).body()));
	}

	@Test
	public void certificadoUnicoSemPedirPin() throws Exception {
		// No dialog is handled here, so the route must answer over plain HTTP without asking for a
		// PIN.
		HttpResponse<String> cadeia = resposta(pedir("GET", HTTP + "/certificado", null));
		assertEquals(certificadoToken(), Programa.primeiroDaCadeia(cadeia.body()));
	}

	@Test
	public void textoComOsCertificadosDoTokenEPinErradoPedidoDeNovo() throws Exception {
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTPS + "/assinarTexto", "[\"texto no token\"]");
		// The certificate prompt is the window holding both a combo box and a password field.
		Window dialogo = Programa.janela(w -> !componentes(w, JComboBox.class).isEmpty() && !componentes(w, JPasswordField.class).isEmpty());
		@SuppressWarnings("unchecked")
		JComboBox<Object> combo = componentes(dialogo, JComboBox.class).get(0);
		// The selected item goes through the combo's own renderer to read the text the user
		// actually sees.
		JLabel exibido = (JLabel) combo.getRenderer().getListCellRendererComponent(new JList<>(), combo.getSelectedItem(), 0, false, false);
		// The expiry shows as dd/MM/yyyy HH:mm:ss in the default time zone.
		assertEquals("Usuario Token Shodo, valido até "
				+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(certificadoToken().getNotAfter()), exibido.getText());
		// A wrong PIN opens the PIN Inválido notice; once it is dismissed, the prompt returns and
		// the right PIN finishes the request.
		digitarPin("0000");
		Programa.clicar(Programa.janela(w -> w instanceof JDialog && "PIN Inválido".equals(((JDialog) w).getTitle())), OK);
		digitarPin(PIN_TOKEN);
		verificarAssinaturas(resposta(futuro), certificadoToken(), "MD5withRSA", bytes("texto no token"));
	}

	@Test
	public void base64DeHashMd5NoToken() throws Exception {
		// The MD5 digest is sent, but the check runs over the original text, so the signature must
		// cover that digest as the hash of the content.
		byte[] hash = MessageDigest.getInstance("MD5").digest("arquivo".getBytes());
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTP + "/assinarBase64",
				"[\"" + Base64.getEncoder().encodeToString(hash) + "\"]");
		digitarPin(PIN_TOKEN);
		verificarAssinaturas(resposta(futuro), certificadoToken(), "MD5withRSA", bytes("arquivo"));
	}

	@Test
	public void hashNoToken() throws Exception {
		// The same kind of digest as the Base64 route, sent here as hex text.
		String hash = Hex.encodeHexString(MessageDigest.getInstance("MD5").digest("conteudo".getBytes()));
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTP + "/assinarHash", "[\"" + hash + "\"]");
		digitarPin(PIN_TOKEN);
		verificarAssinaturas(resposta(futuro), certificadoToken(), "MD5withRSA", bytes("conteudo"));
	}

	@Test
	public void p7sNoToken() throws Exception {
		// The body is a bare Base64 string, not a JSON array like the other signing routes.
		CompletableFuture<HttpResponse<String>> futuro = pedir("POST", HTTPS + "/assinarP7s",
				Base64.getEncoder().encodeToString("%PDF-1.4".getBytes()));
		digitarPin(PIN_TOKEN);
		// The answer decodes as PKCS#7; verify() returns the signer infos, and the first signer's
		// certificate must be the token's.
		PKCS7 p7 = new PKCS7(Base64.getDecoder().decode(resposta(futuro).body()));
		assertEquals(certificadoToken(), p7.verify()[0].getCertificate(p7));
	}

	@Test
	public void statusComALeitora() throws Exception {
		CompletableFuture<HttpResponse<String>> futuro = pedir("GET", HTTPS + "/status", null);
		digitarPin(PIN_TOKEN);
		JsonObject status = JsonParser.parseString(resposta(futuro).body()).getAsJsonObject();
		assertEquals("Usuario Token Shodo", status.get("certificadoEmitidoPara").getAsString());
		// Only the prefix of the reader name is fixed.
		assertTrue(status.getAsJsonObject("informacaoLeitora").get("nome").getAsString().startsWith("Token Shodo"));
	}

	@Test
	public void avisosDoPinLidosDasFlagsDoToken() throws Exception {
		// Each case pairs a flag value with the warning the PIN dialog should show for it.
		String[][] casos = { { "262144", "O dispositivo está bloqueado" }, { "131072", "Só resta UMA tentativa" },
				{ "65536", "O PIN foi digitado errado" } };
		for (String[] caso : casos) {
			long flag = Long.parseLong(caso[0]);
			Certificado certificado = new Certificado("token", certificadoToken(), null, new Certificate[] { certificadoToken() });
			certificado.setProvider(new PJeProvider());
			// The overrides make exactly one of locked, final try or low count true for each flag,
			// and no device is read.
			certificado.setLeitora(new InformacaoLeitora(null, 0) {
				@Override
				public boolean isPinLocked() {
					return flag == 262144L;
				}

				@Override
				public boolean isPinFinalTry() {
					return flag == 131072L;
				}

				@Override
				public boolean isPinCountLow() {
					return flag == 65536L;
				}
			});
			SolicitarPinDialog dialogo = new SolicitarPinDialog(Map.of("token", certificado), "token");
			// The expected text doubles as the failure message, so a failing case names the
			// missing warning.
			assertTrue(caso[1], componentes(dialogo, JLabel.class).stream().anyMatch(l -> l.getText().contains(caso[1])));
			// The PIN field stays enabled except for 262144, the flag that makes isPinLocked true.
			assertEquals(flag != 262144L, componentes(dialogo, JPasswordField.class).get(0).isEnabled());
		}
	}

}
