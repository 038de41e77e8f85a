/*
 * Integration tests that drive the tray icon's popup menu by calling its listeners directly, and
 * check what each item does: opening the status and help pages, editing settings in the
 * configuration window, and exiting. iniciar starts the program once for the class, waits for both
 * ports and for the tray icon, and keeps the icon's menu in a static field that every test reads.
 * Before each test, configuracaoPadrao rewrites the settings, so salvarNoFormulario can expect
 * NUNCA, PKCS11 and no A1 certificate as the form's starting values. The A1 tests then send
 * requests through Programa and answer the PIN and confirmation dialogs those requests open.
 */
package br.jus.csjt.assinadorjt;

import static br.jus.csjt.assinadorjt.Programa.HTTP;
import static br.jus.csjt.assinadorjt.Programa.HTTPS;
import static br.jus.csjt.assinadorjt.Programa.PIN_A1;
import static br.jus.csjt.assinadorjt.Programa.bytes;
import static br.jus.csjt.assinadorjt.Programa.certificadoA1;
import static br.jus.csjt.assinadorjt.Programa.componentes;
import static br.jus.csjt.assinadorjt.Programa.digitarPin;
import static br.jus.csjt.assinadorjt.Programa.pedir;
import static br.jus.csjt.assinadorjt.Programa.resposta;
import static br.jus.csjt.assinadorjt.Programa.verificarAssinaturas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import br.jus.csjt.assinadorjt.componente.ConfiguracaoForm;
import br.jus.csjt.assinadorjt.pojo.MecanismoAcesso;
import br.jus.csjt.assinadorjt.pojo.SolicitarPin;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.http.HttpResponse;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The tray icon and its menu, and the configuration window it opens. */
public class BandejaIT {

	private static PopupMenu menu;

	@BeforeClass
	public static void iniciar() throws Exception {
		Programa.iniciar("BandejaIT", "primeiro.acesso=false");
		Programa.esperarPortas();
		// Polls up to 80 times at 250 ms, about 20 seconds, for an icon; if none appears, indexing
		// the empty array below fails the setup with ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 80 && SystemTray.getSystemTray().getTrayIcons().length == 0; i++) {
			Thread.sleep(250);
		}
		TrayIcon icone = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals("Shodô - 1.0.0", icone.getToolTip());
		menu = icone.getPopupMenu();
	}

	@Before
	public void configuracaoPadrao() throws Exception {
		// Runs before each test because salvarNoFormulario saves new values to the file; without
		// this reset, a later test's form would open showing the previous test's choices.
		Programa.configurar("primeiro.acesso=false", "mecanismo.acesso=PKCS11", "quando.solicitar.pin.default=NUNCA");
	}

	/**
	 * Matches the label exactly and returns the first hit; an absent label fails the test with
	 * AssertionError.
	 */
	private static MenuItem item(String rotulo) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (rotulo.equals(menu.getItem(i).getLabel())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("Menu sem " + rotulo);
	}

	/**
	 * Simulates a click by calling every listener of the item on the current thread with an
	 * ACTION_PERFORMED event, so no native tray interaction is needed.
	 */
	private static void escolher(String rotulo) {
		MenuItem item = item(rotulo);
		for (ActionListener ouvinte : item.getActionListeners()) {
			ouvinte.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, rotulo));
		}
	}

	@Test
	public void menuAbreStatusEAjudaNoNavegador() throws Exception {
		List<String> rotulos = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			rotulos.add(menu.getItem(i).getLabel());
		}
		// The "-" entry is the label AWT gives a menu separator.
		assertEquals(Arrays.asList("Status", "Configuração", "Ajuda", "-", "Sair"), rotulos);
		escolher("Status");
		// Opening a page is observed through the URL file that Programa.esperarUrl polls; Status
		// goes to the HTTPS port and Ajuda to the HTTP one.
		Programa.esperarUrl(HTTPS + "/status");
		escolher("Ajuda");
		Programa.esperarUrl(HTTP + "/ajuda.html");
	}

	/** Opens Configuração from the tray, checks it shows the saved values, fills it and saves. */
	private static void salvarNoFormulario(SolicitarPin quando) throws Exception {
		// The menu action runs on the event thread because it builds a Swing window; janela then
		// polls until the form is showing.
		SwingUtilities.invokeAndWait(() -> escolher("Configuração"));
		Window form = Programa.janela(w -> w instanceof ConfiguracaoForm);
		List<JComboBox> combos = componentes(form, JComboBox.class);
		// Indexes follow component order in the form: the PIN prompt choice comes first and the
		// access mechanism second, and both must show the values written by configuracaoPadrao.
		assertEquals(SolicitarPin.NUNCA, combos.get(0).getSelectedItem());
		assertEquals(MecanismoAcesso.PKCS11, combos.get(1).getSelectedItem());
		assertFalse(componentes(form, JCheckBox.class).get(0).isSelected());
		String local = Programa.arquivoA1().toString();
		// Edits run on the event thread, as Swing requires; the combos list read above is reused.
		SwingUtilities.invokeAndWait(() -> {
			componentes(form, JCheckBox.class).get(0).setSelected(true);
			componentes(form, JTextField.class).get(0).setText(local);
			combos.get(0).setSelectedItem(quando);
		});
		// clicar waits up to about 4 seconds for the form to close before the file is read back.
		Programa.clicar(form, "Salvar");
		Properties salvo = Programa.config();
		assertEquals("true", salvo.getProperty("usar.certificado.a1"));
		assertEquals(local, salvo.getProperty("local.certificado.a1"));
		assertEquals(quando.name(), salvo.getProperty("quando.solicitar.pin.default"));
		// The mechanism was not touched in the form, so this checks that it survives a save
		// unchanged.
		assertEquals("PKCS11", salvo.getProperty("mecanismo.acesso"));
	}

	@Test
	public void configuracaoComA1EConfirmacao() throws Exception {
		salvarNoFormulario(SolicitarPin.CONFIRMACAO);
		// Sent asynchronously because the reply only arrives after the PIN dialog is answered.
		CompletableFuture<HttpResponse<String>> certificado = pedir("GET", HTTPS + "/certificado", null);
		digitarPin(PIN_A1);
		assertEquals(certificadoA1(), Programa.primeiroDaCadeia(resposta(certificado).body()));

		CompletableFuture<HttpResponse<String>> confirmado = pedir("POST", HTTP + "/assinarTexto", "[\"confirmado\"]");
		Programa.clicar(Programa.janelaComMensagem("Confirma o uso do certificado"), Programa.OK);
		// A plain array body names no algorithm, so the signature is checked as MD5withRSA.
		verificarAssinaturas(resposta(confirmado), certificadoA1(), "MD5withRSA", bytes("confirmado"));

		CompletableFuture<HttpResponse<String>> fechado = pedir("POST", HTTP + "/assinarTexto", "[\"fechado\"]");
		Window confirmacao = Programa.janelaComMensagem("Confirma o uso do certificado");
		// Closing the confirmation window instead of pressing OK must cancel the request with the
		// message below.
		SwingUtilities.invokeAndWait(() -> confirmacao.dispatchEvent(new WindowEvent(confirmacao, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Ocorreu um erro inesperado: Ação cancelada pelo usuário", resposta(fechado).body());
	}

	@Test
	public void configuracaoComA1ENuncaPedeOPinUmaVez() throws Exception {
		salvarNoFormulario(SolicitarPin.NUNCA);
		// With NUNCA the PIN is typed once; the second request then signs without any dialog, so
		// it is waited on directly.
		CompletableFuture<HttpResponse<String>> primeiro = pedir("POST", HTTP + "/assinarTexto", "[\"primeiro\"]");
		digitarPin(PIN_A1);
		verificarAssinaturas(resposta(primeiro), certificadoA1(), "MD5withRSA", bytes("primeiro"));
		verificarAssinaturas(resposta(pedir("POST", HTTP + "/assinarTexto", "[\"segundo\"]")), certificadoA1(), "MD5withRSA",
				bytes("segundo"));
	}

	@Test
	public void sairEncerraOPrograma() {
		// Allows every permission but refuses exit, which turns System.exit into a
		// SecurityException carrying the status; the JVM survives, and exit code 0 can be checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permissao) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			escolher("Sair");
			// Reached only if Sair returns without calling System.exit.
			fail("Sair não encerrou o programa");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally so that the JVM can exit normally afterwards.
			System.setSecurityManager(null);
		}
	}

}
