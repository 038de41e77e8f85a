package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.VersaoAplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Obtém a versão compilada do Assinador Shodô com a lida do arquivo com o
 * número da versão.
 * 
 */
public class VersaoRoute extends AbstractRoute {

	/**
	 * Logger da classe.
	 */
	private static final Logger log = LoggerFactory.getLogger(VersaoRoute.class);

	/**
	 * Valor do grupo com a identificação da versão snapshot ou não no arquivo com
	 * o número da versão.
	 */
	private static final int GRUPO_VERSAO_SNAPSHOT = 4;

	/**
	 * Valor do grupo com a correção da versão no arquivo com o número de versão.
	 */
	private static final int GRUPO_VERSAO_CORRECAO = 3;

	/**
	 * Valor do grupo com a versão menor no arquivo com o número de versão.
	 */
	private static final int GRUPO_VERSAO_MENOR = 2;

	/**
	 * Valor do grupo com a versão maior no arquivo com o número de versão.
	 */
	private static final int GRUPO_VERSAO_MAIOR = 1;

	/**
	 * Método construtor padrão.
	 */
	public VersaoRoute() {
		super(MimeType.JSON, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object executar(String conteudo, Response response, String pathInfo) throws AssinadorException {
		log.trace("Entrou em " + getClass().getName() + ".executar");
		log.debug("Obter o arquivo com o número da versão no classpath");
		InputStream isMavenProp = getClass()
				.getResourceAsStream("/META-INF/maven/br.jus.csjt.pje/assinador-jt/pom.properties");
		if (isMavenProp != null) {
			Properties mavenProp = new Properties();
			try (isMavenProp) {
				log.debug("Carregar as propriedades do Maven");
				mavenProp.load(isMavenProp);
				String strMavenVersion = mavenProp.getProperty("version");
				log.trace("strMavenVersion = " + strMavenVersion);
				Pattern versionRegExp = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d*)(-SNAPSHOT)?");
				Matcher matcher = versionRegExp.matcher(strMavenVersion);
				if (!matcher.matches()) {
					throw new AssinadorException(
							"A versão da aplicação não está no formato esperado: " + strMavenVersion);
				} else {
					log.debug("A versão está no formato esperado");
					Integer maior = Integer.parseInt(matcher.group(GRUPO_VERSAO_MAIOR));
					Integer menor = Integer.parseInt(matcher.group(GRUPO_VERSAO_MENOR));
					Integer correcao = Integer.parseInt(matcher.group(GRUPO_VERSAO_CORRECAO));
					boolean snapshot = matcher.group(GRUPO_VERSAO_SNAPSHOT) != null
							&& !matcher.group(GRUPO_VERSAO_SNAPSHOT).isEmpty();
					return new VersaoAplicacao(maior, menor, correcao, snapshot);
				}
			} catch (IOException ex) {
				throw new AssinadorException(
						"Erro ao obter a versão do Assinador Shodô: " + ex.getMessage(), ex);
			}
		} else {
			throw new AssinadorException("O arquivo com o número da versão não foi encontrado");
		}
	}

}
