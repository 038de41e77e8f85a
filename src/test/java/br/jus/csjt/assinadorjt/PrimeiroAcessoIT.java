/*
 * Starts the program with no settings file, as on a first start, and checks four things: the
 * splash window (a JFrame with an icon label), the welcome dialog, that primeiro.acesso is already
 * saved as false while that dialog is up, and that the status page opens after OK.
 */
package br.jus.csjt.assinadorjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** The first start: splash, welcome message, the setting written and the status page opened. */
public class PrimeiroAcessoIT {

	@Test
	public void primeiroAcessoMostraBoasVindasGravaEAbreOStatus() throws Exception {
		Programa.iniciar("PrimeiroAcessoIT");
		Window splash = Programa.janela(w -> w instanceof JFrame
				&& Programa.componentes(w, JLabel.class).stream().anyMatch(l -> l.getIcon() != null));
		assertTrue(splash.isShowing());

		Window boasVindas = Programa.janelaComMensagem("Bem vindo ao Shodô - Assinador JT.");
		assertEquals("false", Programa.config().getProperty("primeiro.acesso"));
		Programa.clicar(boasVindas, Programa.OK);

		Programa.esperarUrl(Programa.HTTPS + "/status");
		Programa.esperarPortas();
	}

}
