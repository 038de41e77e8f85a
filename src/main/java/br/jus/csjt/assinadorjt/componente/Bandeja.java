/*
 * Places the application's icon in the desktop system tray with a popup menu for status,
 * configuration, help and exit. exibir is the entry point: it calls configurarSystemTray, which
 * builds each menu item in its own factory method with its click action, then registers the icon
 * and shows a version balloon. An IOException from reading the icon image becomes an error dialog,
 * while a missing tray or a failed registration is only logged. The exit item stops the embedded
 * Spark server before ending the JVM.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Spark;

public class Bandeja {

	private static final Logger log = LoggerFactory.getLogger(Bandeja.class);

	private static final String LABEL_ICONE = AssinadorProperties.ASSINADOR_NOME_SHORT + " - " + AssinadorProperties.ASSINADOR_VERSAO;
	private ConfiguracaoForm configForm;

	/**
	 * Configura o ícone e menus de contexto do system tray (bandeja de sistema).
	 *
	 * @throws IOException
	 */
	private void configurarSystemTray() throws IOException {
		// Without tray support nothing is shown, so none of the menu actions can be reached.
		if (!SystemTray.isSupported()) {
			log.error("Suporte a icone da bandeja de sistema inexistente");

			return;
		}

		final PopupMenu popup = new PopupMenu();

		popup.add(criarMenuStatus());
		popup.add(criarMenuConfiguracao());
		popup.add(criarMenuAjuda());
		popup.addSeparator();
		popup.add(criarMenuSair());

		// If reading the bundled image fails, ImageIO.read throws IOException, which propagates up
		// to exibir.
		final TrayIcon trayIcon = new TrayIcon(ImageIO.read(Bandeja.class.getResourceAsStream("/images/icone_16px.jpg")), LABEL_ICONE, popup);

		trayIcon.setImageAutoSize(true);

		try {
			SystemTray.getSystemTray().add(trayIcon);

			trayIcon.displayMessage(LABEL_ICONE, "Versão: " + AssinadorProperties.ASSINADOR_VERSAO, TrayIcon.MessageType.INFO);
		} catch (final AWTException e) {
			log.error("Erro ao carregar icone da bandeja", e);
		}
	}

	private MenuItem criarMenuSair() {
		final MenuItem menuSair = new MenuItem("Sair");

		menuSair.addActionListener(e -> {
			log.info("Encerrando Assinador...");

			// Stops the HTTP server first so its ports are released before System.exit ends the
			// process.
			Spark.stop();

			System.exit(0);
		});

		return menuSair;
	}

	private MenuItem criarMenuStatus() {
		final MenuItem menuStatus = new MenuItem("Status");
		final String url = AssinadorProperties.STATUS_URL_HTTPS;

		menuStatus.addActionListener(e -> SistemaOperacional.abrirUrl(url));

		return menuStatus;
	}

	private MenuItem criarMenuConfiguracao() {
		final MenuItem menuConfiguracao = new MenuItem("Configuração");

		menuConfiguracao.addActionListener(e -> {
			// A new form is built on every click; the field keeps only the latest one.
			configForm = new ConfiguracaoForm();
			configForm.setVisible(true);
		});

		return menuConfiguracao;
	}

	private MenuItem criarMenuAjuda() {
		final MenuItem menuAjuda = new MenuItem("Ajuda");

		menuAjuda.addActionListener(e -> {
			try {
				// The help URL must parse as a URI and the platform must support browsing;
				// URISyntaxException or IOException is only logged.
				Desktop.getDesktop().browse(new URI(AssinadorProperties.ASSINADOR_AJUDA_URL));
			} catch (URISyntaxException | IOException ex) {
				log.error("Erro ao abrir a url de ajuda: " + AssinadorProperties.ASSINADOR_AJUDA_URL, ex);
			}
		});

		return menuAjuda;
	}

	public void exibir() {
		try {
			log.info("Preparando icone da bandeja do sistema (system tray).");
			configurarSystemTray();
		} catch (final IOException e) {
			log.error("Erro ao ler icone da bandeja", e);

			JOptionPane.showConfirmDialog(null, "Erro ao carregar ícone: " + e.getMessage(), LABEL_ICONE, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		}
	}

}
