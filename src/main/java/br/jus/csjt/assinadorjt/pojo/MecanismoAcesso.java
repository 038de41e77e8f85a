/*
 * Maps a text name to an access mechanism, falling back to DEFAULT for null or unknown names.
 */
package br.jus.csjt.assinadorjt.pojo;

/**
 * Enum para o mecanismo de acesso
 *
 */
public enum MecanismoAcesso {
	DEFAULT, PKCS11, MSCAPI;

	public static MecanismoAcesso of(String value) {
		MecanismoAcesso result = DEFAULT;
		try {
			// Matching is case-sensitive, so "pkcs11" yields DEFAULT.
			result = valueOf(value);
		} catch (NullPointerException | IllegalArgumentException ex) {
			result = DEFAULT;
		}
		return result;
	}
}
