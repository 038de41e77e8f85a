package br.jus.csjt.assinadorjt.componente;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JDialog;

public class Util {

	/**
	 * Posiciona o JDialog no monitor em que o mouse está
	 * @param dialogo	Diálogo a ser posicionado
	 */
	public static void posicionaDialogoNoMonitorDoMouse(JDialog dialogo) {
		PointerInfo ponteiroDoMouse = MouseInfo.getPointerInfo();
		Point localizacaoDoPonteiro = ponteiroDoMouse.getLocation();
		
		GraphicsEnvironment ambienteGrafico = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] dispositivos = ambienteGrafico.getScreenDevices();

		if (dispositivos.length > 1) { // Não precisa fazer mais nada se só tem um monitor
			/*
			 * Identifica em qual monitor está o mouse (screen).
			 * 
			 * Identifica o monitor (screen) da tela de senha
			 * 
			 * Comparar as duas telas. Se forem diferentes, então fazer a tela de senha mudar de tela 
			 * (mover a tela da senha para a tela em que o mouse está)
			 */
			Rectangle retanguloMouse = null;
			Rectangle retanguloDialogo = null;
			for (GraphicsDevice dispositivo : dispositivos) {
				GraphicsConfiguration[] configuracoes = dispositivo.getConfigurations();
				for (GraphicsConfiguration configuracao : configuracoes) {
					Rectangle fronteiras = configuracao.getBounds();
					// The dialog is placed by its top-left corner. If configuration bounds
					// overlap, the last matching screen wins for both the mouse and the dialog.
					if (fronteiras.contains(localizacaoDoPonteiro)) {
						retanguloMouse = fronteiras;
					}
					if (fronteiras.contains(dialogo.getLocation())) {
						retanguloDialogo = fronteiras;
					}
				}
			}

			// Se o mouse não está no monitor que a tela abriu, mover a tela de senha
			if (retanguloMouse != null && retanguloDialogo != null) {
				if (!retanguloMouse.equals(retanguloDialogo)) {
					int paneX = dialogo.getX();
					int paneY = dialogo.getY();
					// The dialog's offset within its screen is kept. For example, (100, 50) on a
					// screen at (0, 0) moves to (2020, 50) on a screen at (1920, 0).
					dialogo.setLocation(paneX - retanguloDialogo.x + retanguloMouse.x, // Compensar atual
							paneY - retanguloDialogo.y + retanguloMouse.y);
				}
			}
		}
	}

	/**
	 * Retorna uma lista de certificados começando pelo certificado emitido mais recentemente e seguindo
	 * pelos respectivos emissores até a raiz (ou até não encontrar o emissor)
	 * 
	 * @param certificates	Certificados a serem ordenados
	 * @return	Cadeia de certificados ordenada
	 */
	public static List<X509Certificate> ordenarCertChain(final X509Certificate[] certificates) {
		// An empty input gives an empty list. Otherwise the first element is the certificate with
		// the latest notBefore.
		List<X509Certificate> ordenados = new LinkedList<>();
		if (certificates.length == 0) {
			return ordenados;
		}
		
		X509Certificate certificadoMaisRecente = Util.recuperarCertificadoEmitidoMaisRecentemente(certificates);
		ordenados.add(certificadoMaisRecente);

		Principal subject = certificadoMaisRecente.getSubjectDN();
		// O laço termina ao chegar a um certificado auto-assinado (raiz), em que issuer == subject
		Principal issuer = certificadoMaisRecente.getIssuerDN();
		
		// The loop also ends when no certificate in the array has the issuer's name as its
		// subject.
		while (! issuer.equals(subject)) {
			Optional<X509Certificate> cert = Util.recuperarPai(issuer, Arrays.stream(certificates));
			if (cert.isPresent()) {
				ordenados.add(cert.get());
			} else {
				// Se não encontrou uma certificadora superior, encerra a cadeia que montou e finaliza.
				break;
			}
			subject = cert.get().getSubjectDN();
			issuer = cert.get().getIssuerDN();
		}
		
		return ordenados;
	}

	private static X509Certificate recuperarCertificadoEmitidoMaisRecentemente(X509Certificate[] cacerts) {
		Stream<X509Certificate> sorted = Arrays.stream(cacerts)
				.sorted(Comparator.comparing(X509Certificate::getNotBefore).reversed());
		// The caller guarantees a non-empty array; toArray()[0] would throw on an empty one. The
		// sort is stable, so on equal notBefore the earlier certificate in the array is chosen.
		return (X509Certificate) sorted.toArray()[0];
	}

	private static Optional<X509Certificate> recuperarPai(Principal issuer, Stream<X509Certificate> stream) {
		// The parent is matched by subject name alone. When several certificates have that name,
		// the first in array order is taken.
		return stream
				.filter(c -> c.getSubjectDN().equals(issuer))
				.findFirst();
	}

	/**
	 * Obter a versão principal do Java (ex.: 8 para 1.8.x, 11 para 11.x)
	 * @return	Versão principal
	 */
	public static int obterVersaoJavaMajor() {
		String versao = System.getProperty("java.version");
		// Examples: "1.8.0_181" gives 8, "11.0.2" gives 11, and "17" with no dot gives 17.
		if (versao.startsWith("1.")) {
			versao = versao.substring(2, 3);
		} else {
			int indicePonto = versao.indexOf('.');
			if (indicePonto != -1) {
				versao = versao.substring(0, indicePonto);
			}
		}
		return Integer.parseInt(versao);
	}

	/**
	 * Obter a versão de update do Java (número após o '_', ex.: 1.8.0_x)
	 * @return	Versão de update; 0 se não houver
	 */
	public static int obterVersaoJavaUpdate() {
		String versao = System.getProperty("java.version");
		
		// Examples: "1.8.0_181" gives 181, and "11.0.2" has no '_' and gives 0.
		int indiceUnderline = versao.indexOf('_');
		if (indiceUnderline != -1) {
			versao = versao.substring(indiceUnderline + 1);
			return Integer.parseInt(versao);
		}
		return 0;
	} 
}
