/*
 * Exposes the signer's settings as static constants read from the classpath resource
 * /assinador.properties. Each constant's initializer calls get or getAsInt, which load the shared
 * Properties on first use and then expand one {key} placeholder per value. The directory, log and
 * config paths are built from user.home, not from the file.
 */
package br.jus.csjt.assinadorjt.componente;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssinadorProperties {

	private static final Logger log = LoggerFactory.getLogger(AssinadorProperties.class);

	public static final String ASSINADOR_NOME_SHORT = get("assinador.nome.short");
	public static final String ASSINADOR_NOME_LONG = get("assinador.nome.long");
	public static final String ASSINADOR_VERSAO = get("assinador.versao");
	public static final String ASSINADOR_DATA_COMPILACAO = get("assinador.data.compilacao");
	/**
	 * Data directory under the user's home; the log and config paths below sit inside it.
	 */
	public static final String ASSINADOR_DIR = System.getProperty("user.home") + "/.shodo";
	public static final String ASSINADOR_LOG = ASSINADOR_DIR + "/shodo.log";
	public static final String ASSINADOR_CONFIG = ASSINADOR_DIR + "/shodo.config";
	public static final Integer ASSINADOR_SPLASH_SCREEN_TIMEOUT = getAsInt("assinador.splash.screen.timeout");

	public static final String STATUS_URL = get("assinador.status.url");
	public static final String STATUS_URL_HTTPS = get("assinador.status.url.https");
	public static final String ASSINADOR_AJUDA_URL = get("assinador.ajuda.url");

	public static final Integer SERVIDOR_PORTA_HTTPS = getAsInt("servidor.porta.https");
	public static final Integer SERVIDOR_PORTA_HTTP = getAsInt("servidor.porta.http");
	public static final String SERVIDOR_SSL_KEYSTORE = get("servidor.ssl.keystore");
	public static final String SERVIDOR_SSL_KEYSTORE_ALIAS = get("servidor.ssl.keystore.alias");
	public static final String SERVIDOR_SSL_KEYSTORE_PASSWORD = get("servidor.ssl.keystore.password");

	/**
	 * Must stay without an initializer: the constant initializers above run first and fill it, and
	 * an explicit = null here would clear it afterwards and force a reload.
	 */
	private static Properties props;

	/**
	 * Loads the file only on the first call and returns the cached instance after that.
	 */
	private static synchronized Properties carregarProperties() {

		if (props == null) {
			try (InputStream resourceAsStream = AssinadorProperties.class.getResourceAsStream("/assinador.properties");) {
				props = new Properties();
				props.load(resourceAsStream);
			} catch (final IOException e) {
				log.error("Erro ao carregar arquivo de properties", e);
			}
		}
		return props;
	}

	private static String get(final String propriedade) {
		carregarProperties();

		final String property = props.getProperty(propriedade);

		return substituirVariaveis(property);
	}

	private static int getAsInt(final String propriedade) {
		carregarProperties();

		// Goes through get, so placeholders are expanded before parsing; a non-numeric value
		// throws NumberFormatException while the class initializes.
		return Integer.valueOf(get(propriedade));
	}

	// Substitui a primeira ocorrencia de {variavel} pelo valor da propriedade correspondente
	private static String substituirVariaveis(String property) {
		final Matcher matcher = Pattern.compile("\\{(.*?)\\}").matcher(property);

		if (matcher.find()) {
			final String variavel = matcher.group(1);
			property = property.replace("{" + variavel + "}", get(variavel));
		}

		return property;
	}

}
