package br.jus.csjt.assinadorjt.pojo;

public enum SolicitarPin {
    SEMPRE,CONFIRMACAO;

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
