package br.jus.csjt.assinadorjt.pojo;

/**
 * Enum para indicar quando solicitar o PIN do token.<br>
 * 
 * <ul>
 * <li>SEMPRE (default): Sempre solicitar PIN;</li>
 * <li>CONFIRMACAO (Apenas confirmação): Solicitar PIN apenas na primeira execução da Aplicação;</li>
 * <li>NUNCA (Sem confirmação): PIN é informado durante a instalação.</li>
 * </ul>
 *
 */
public enum SolicitarPin {
	SEMPRE, CONFIRMACAO, NUNCA;

	public static SolicitarPin of(String value) {
		SolicitarPin result = SEMPRE;
		try {
			result = valueOf(value);
		} catch (NullPointerException | IllegalArgumentException ex) {
			if ("Apenas confirmação".equals(value)) {
				result = CONFIRMACAO;
			} else if ("Sem confirmação".equals(value)) {
				result = NUNCA;
			} else {
				result = SEMPRE;
			}
		}
		return result;
	}
}
