package br.jus.csjt.assinadorjt.componente;

/**
 * Acesso ao nome do sistema operacional e às variáveis de ambiente usadas na busca de drivers.
 */
public class EnvironmentAccess {

	public String getNomeOS() {
		return System.getProperty("os.name");
	}

	public String getProgramFilesX86() {
		return System.getenv("ProgramFiles(x86)");
	}

	public String getSystemRoot() {
		return System.getenv("SystemRoot");
	}

}
