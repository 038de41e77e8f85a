/*
 * Starts the HTTP and then the HTTPS local server, then shows Bandeja.
 */
package br.jus.csjt.assinadorjt;

import br.jus.csjt.assinadorjt.componente.Bandeja;

public class Main {

	public static void main(String[] args) {

		new ServidorHttp().iniciar();
		new ServidorHttps().iniciar();
		new Bandeja().exibir();
    }
    
}
