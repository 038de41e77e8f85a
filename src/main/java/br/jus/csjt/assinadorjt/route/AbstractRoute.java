package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.GerenciadorKeystore;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.KeyStoreFromProviderException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;
import spark.Route;
import spark.Spark;

/**
 * Superclasse para as rotas de assinatura.
 *
 */
public abstract class AbstractRoute implements Route {

    private static final Logger log = LoggerFactory.getLogger(AbstractRoute.class);

    /** {@link GerenciadorKeystore} para obter a keystore do usuário */
    protected final GerenciadorKeystore gerenciadorKeystore = GerenciadorKeystore.getInstance();

    /** {@link Gson} para conversão entre String e Json */
    private final Gson gson = new Gson();

    /** {@link MimeType} das responses */
    private final MimeType mimeType;

    /** Define se o conteúdo é opcional */
    private boolean conteudoOpcional = false;

    /**
     * @param mimeType {@link MimeType} das responses
     */
    public AbstractRoute(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @param mimeType {@link MimeType} das responses
     * @param conteudoOpcional Indica se o Body é obrigatório ou não
     */
    public AbstractRoute(MimeType mimeType, boolean conteudoOpcional) {
        this(mimeType);
        this.conteudoOpcional = conteudoOpcional;
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {
        String conteudo = request.body();
        if (!conteudoOpcional && (conteudo == null || conteudo.trim().isEmpty())) {
            log.info("Parametros para assinatura ausentes");
            Spark.halt(400, "Parâmetros para assinatura ausentes");
        }
        response.type(this.mimeType.getNome());
        
        try {
	    return executar(conteudo, response, request.pathInfo());
	} catch (AssinadorException ex) {
	    if (ex.getCause() instanceof KeyStoreFromProviderException) {
		KeyStoreFromProviderException ksfpe = (KeyStoreFromProviderException)ex.getCause();
		JOptionPane.showMessageDialog(null
		    , "Ocorreu um erro ao tentar acessar o dispositivo. O mecanismo que apresentou problemas foi:\n\n"
			+ ksfpe.getMecanismo()
			+ "\n\nPor favor, tente configurar um outro mecanismo de acesso, na tela de Configuração do Shodô e tente novamente.");
		throw new AssinadorException("Ocorreu um erro ao tentar acessar o certificado digital com o mecanismo "
		    + ksfpe.getMecanismo());
	    } else {
		throw new AssinadorException("Ocorreu um erro inesperado: " + ex.getMessage(), ex);
	    }
	}     
    }

    /**
     * Método abstrato que deverá ser implementado para a execução da operação.
     *
     * @param body
     *            Conteúdo da requisição feita pelo cliente
     * @param response
     *            Objeto que será retornado no corpo da requisição
     * @param pathInfo
     *            Caminho da requisição
     * @return Resultado da assinatura.
     * @throws AssinadorException
     *             Caso haja erro
     */
    public abstract Object executar(String body, Response response, String pathInfo) throws AssinadorException;

    /**
     * Auxiliar que converte uma string em um Json.
     * 
     * @param body
     *            Conteúdo da requisição feita pelo cliente
     * @param classeDestino
     *            Classe para qual será feita a conversão
     * @return Objeto na classe que fora passada como parâmetro
     * @throws AssinadorException
     */
    protected <T> T converter(String body, Class<T> classeDestino) throws AssinadorException {
        T retorno = null;
        try {
            retorno = gson.fromJson(body, classeDestino);
        } catch (JsonSyntaxException e) {
            throw new AssinadorException("JSON com formato inválido", e);
        }
        return retorno;
    }
}
