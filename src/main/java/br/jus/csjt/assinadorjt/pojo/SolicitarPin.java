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

    /**
     * Exact constant names are tried first. The two labels below map to CONFIRMACAO, and null or
     * any other text gives SEMPRE.
     */
    public static SolicitarPin of(String value){
        SolicitarPin result = SEMPRE;
        try {
            result = SolicitarPin.valueOf(value);
        } catch (NullPointerException | IllegalArgumentException ex){
            if (null==value){
                result = SEMPRE;
            } else {
                switch (value){
                    case "Apenas confirmação":
                    case "Sem confirmação":
                        result = CONFIRMACAO;
                        break;
                    default:
                        result = SEMPRE;
                        break;
                }
            }
        }
        return result;
    }
}
