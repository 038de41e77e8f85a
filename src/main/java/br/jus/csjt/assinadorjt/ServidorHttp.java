package br.jus.csjt.assinadorjt;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.componente.UsuarioProperties;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;
import br.jus.csjt.assinadorjt.provider.PJeProvider;
import br.jus.csjt.assinadorjt.route.AssinadorExceptionHandler;
import br.jus.csjt.assinadorjt.route.AssinaturaHashRoute;
import br.jus.csjt.assinadorjt.route.AssinaturaP7sRoute;
import br.jus.csjt.assinadorjt.route.AssinaturaTextoOuBase64Route;
import br.jus.csjt.assinadorjt.route.CertificadoRoute;
import br.jus.csjt.assinadorjt.route.StatusLogsRoute;
import br.jus.csjt.assinadorjt.route.StatusRoute;
import br.jus.csjt.assinadorjt.route.VersaoRoute;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.Security;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Route;
import spark.Service;

public class ServidorHttp {

	private static final Logger log = LoggerFactory.getLogger(ServidorHttp.class);

	protected Service service;

	/**
	 * Port, IP and static files must be set before iniciarServidor, and Spark rejects these
	 * settings once routes are mapped. Main calls this once per instance, so logging and providers
	 * are set up again for the second server.
	 */
	public void iniciar() {
		configurarLogs();
		configurarProviders();
		configurarVisual();
		configurarServidor();
		iniciarServidor();
		configurarFiltros();
		configurarRoutes();
		verificaPrimeiroAcesso();
		log.info("Assinador iniciado");
	}

	/**
	 * Caso seja a primeira execução, mostrar uma splash screen.
	 * 
	 */
	private void mostrarSplashScreen() {
		// Blocks the calling thread for ASSINADOR_SPLASH_SCREEN_TIMEOUT milliseconds while the
		// frame is visible, so iniciar does not go on until the wait ends; an interruption only
		// ends the wait early and is logged.
		log.trace(">>> mostrarSplashScreen");
		Icon icon = new ImageIcon(getClass().getResource("/images/splash_screen.gif"));
		JLabel label = new JLabel(icon);
		JFrame f = new JFrame();
		f.getContentPane().add(label);
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
		try {
			Thread.sleep(AssinadorProperties.ASSINADOR_SPLASH_SCREEN_TIMEOUT);
		} catch (InterruptedException e) {
			log.error("Erro ao fechar a Splash Screen", e);
		}
		f.setVisible(false);
		log.trace("<<< mostrarSplashScreen");
	}

	/**
	 * Configura os logs padrões.
	 */
	private void configurarLogs() {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Reset drops any configuration Logback loaded on its own, so only the file appender built
		// below receives events.
		loggerContext.reset();

		// Pattern para mensagem
		PatternLayoutEncoder pattern = new PatternLayoutEncoder();
		pattern.setContext(loggerContext);
		String padrao = "%d [%thread] %-5level %logger{35} - %msg %n";
		pattern.setPattern(padrao);
		pattern.start();

		// Appender para arquivo rotativo
		RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();
		// Rolls the log daily and also whenever the file reaches 10MB; %i numbers the parts of the
		// same day, for example a second roll on one day gives the suffix -1.log, and at most 10
		// periods are kept.
		SizeAndTimeBasedRollingPolicy politicaRotativa = new SizeAndTimeBasedRollingPolicy<ILoggingEvent>();
		politicaRotativa.setContext(loggerContext);
		politicaRotativa.setParent(fileAppender);
		politicaRotativa.setFileNamePattern(AssinadorProperties.ASSINADOR_LOG + "-%d{yyyy-MM-dd}-%i.log");
		politicaRotativa.setMaxFileSize("10MB");
		politicaRotativa.setMaxHistory(10);
		politicaRotativa.start();
		fileAppender.setAppend(true);
		fileAppender.setContext(loggerContext);
		fileAppender.setName("RollingAppender");
		fileAppender.setRollingPolicy(politicaRotativa);
		// The active file is ASSINADOR_LOG itself, and rolled files take the pattern name.
		fileAppender.setFile(AssinadorProperties.ASSINADOR_LOG);
		fileAppender.setEncoder(pattern);
		fileAppender.start();

		// Logger root grava no arquivo rotativo com nível INFO
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
		rootLogger.addAppender(fileAppender);
		rootLogger.setLevel(ch.qos.logback.classic.Level.INFO);

		// Definir o nível de log para o pacote
		ch.qos.logback.classic.Logger assinadorLogger = (ch.qos.logback.classic.Logger) LoggerFactory
				.getLogger("br.jus.csjt.assinadorjt");
		// The application package logs at TRACE while every other library stays at the root level
		// of INFO.
		assinadorLogger.setLevel(ch.qos.logback.classic.Level.TRACE);

		// Adicionar log inicial
		log.info("Iniciando execução do Shodô, versão " + AssinadorProperties.ASSINADOR_VERSAO);
		log.debug("Data de compilação: " + AssinadorProperties.ASSINADOR_DATA_COMPILACAO);
		log.info("Java versão " + System.getProperty("java.version"));
	}

	/**
	 * Configura o provider BouncyCastle e aquele para PJe.
	 */
	private void configurarProviders() {
		log.trace(">>> configurarProviders");
		log.debug("Criar provider PJe");
		// Both providers are appended after those already installed, PJe first, so lookups by
		// algorithm name prefer PJe over BouncyCastle. A second call with a provider of the same
		// name is ignored by Security.addProvider.
		Security.addProvider(new PJeProvider());
		log.debug("Criar provider BouncyCastle");
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Configura o visual do assinador.
	 * 
	 */
	private void configurarVisual() {
		log.trace(">>> configurarVisual");
		try {
			// On failure the error is logged and the default look and feel stays in use.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e) {
			log.error("Erro ao definir tema", e);
		}
		log.trace("<<< configurarVisual");
	}

	private void configurarServidor() {
		log.trace(">>> configurarServidor");
		// Service.ignite gives each instance its own Spark server, so the HTTP and HTTPS servers
		// keep separate settings and routes.
		this.service = Service.ignite();
		configurarConteudo();
		configurarIP();
		configurarPorta();

		log.trace("<<< configurarServidor");
	}

	private void configurarIP() {
		log.debug("Definir o ip para escuta");
		// Binding to the loopback address makes the server reachable only from the same machine.
		this.service.ipAddress("127.0.0.1");
	}

	private void configurarConteudo() {
		log.debug("Configurar ponto de acesso para conteúdo estático");
		// Static files are read from the /static/ folder on the classpath.
		this.service.staticFileLocation("/static/");
	}

	/**
	 * configurarPorta reads the port through this method, so an override changes the port used.
	 */
	public int getPort() {
		return AssinadorProperties.SERVIDOR_PORTA_HTTP;
	}

	/**
	 * Hook called after port, IP and static files are set; subclasses replace it to add TLS
	 * settings.
	 */
	protected void iniciarServidor() {
		this.service.init();
	}

	private void configurarPorta() {
		var port = getPort();
		log.debug("Configurar porta " + port);
		this.service.port(port);
	}

	/**
	 * Configura o filtro para exceções e cabeçalhos para CORS.
	 */
	private void configurarFiltros() {
		log.trace(">>> configurarFiltros");
		log.debug("Ativar mapeamento para exceção");
		// An AssinadorException thrown by any route is turned into the response by
		// AssinadorExceptionHandler instead of Spark's default error page.
		this.service.exception(AssinadorException.class, new AssinadorExceptionHandler());
		log.debug("Ativar filtro para CORS");
		// The after-filter runs on every response, including preflight answers, so browser pages
		// from any origin can call these endpoints.
		this.service.after((request, response) -> {
			response.header("Access-Control-Allow-Origin", "*");
			response.header("Access-Control-Allow-Methods", "*");
			response.header("Access-Control-Allow-Headers", "x-requested-with,content-type");
		});
		log.trace("<<< configurarFiltros");
	}

	/**
	 * Configura as rotas da aplicação.
	 * 
	 */
	private void configurarRoutes() {
		log.trace(">>> configurarRoutes");
		log.debug("Criar rotas");
		// Each route object is built once and shared by all requests.
		Route certificado = new CertificadoRoute(MimeType.TEXTO);
		Route assinaturaTextoOuBase64 = new AssinaturaTextoOuBase64Route(MimeType.JSON);
		Route assinaturaHash = new AssinaturaHashRoute(MimeType.JSON);
		Route assinaturaP7s = new AssinaturaP7sRoute(MimeType.TEXTO);
		Route status = new StatusRoute(MimeType.JSON);
		Route statusLogs = new StatusLogsRoute(MimeType.TEXTO);
		Route versao = new VersaoRoute();

		Gson gson = new Gson();
		log.debug("Ativar rotas");
		this.service.get("/certificado", certificado);
		// gson::toJson turns the object a route returns into the JSON body; routes mapped without
		// it send their return value as is.
		this.service.post("/assinarBase64", assinaturaTextoOuBase64, gson::toJson);
		// The same route instance serves both the Base64 path and the text path.
		this.service.post("/assinarTexto", assinaturaTextoOuBase64, gson::toJson);
		this.service.post("/assinarHash", assinaturaHash, gson::toJson);
		this.service.post("/assinarP7s", assinaturaP7s);
		this.service.get("/status", status, gson::toJson);
		this.service.get("/status/logs", statusLogs);
		this.service.get("/versao", versao, gson::toJson);
		// Answers every preflight OPTIONS request with "{}", and the after-filter adds the CORS
		// headers to it.
		this.service.options("*", (req, res) -> "{}");
		log.trace("<<< configurarRoutes");
	}

	/**
	 * Verifica se é o primeiro acesso do usuário.
	 */
	private void verificaPrimeiroAcesso() {
		log.debug(">>> verificaPrimeiroAcesso");

		// carregar propriedades do usuário 
		String isPrimeiroAcesso = UsuarioProperties.get("primeiro.acesso");

		// A missing property counts as a first access; Boolean.valueOf is true only for "true" in
		// any case, so a value such as "yes" is treated as not the first access.
		if (isPrimeiroAcesso == null || Boolean.valueOf(isPrimeiroAcesso)) {

			try {
				mostrarSplashScreen();

				log.debug("Gravar o fato de não ser mais o primeiro acesso");
				// If this write fails, the error is logged, the dialog is still shown, and the
				// next start is treated as a first access again.
				UsuarioProperties.gravar("primeiro.acesso", "false");

			} catch (IOException e) {
				log.error("Erro ao gravar primeiro acesso no arquivo de preferencias", e);
			}

			log.debug("Mostrar mensagem avisando que será redirecionado para a página de status");
			StringBuilder sb = new StringBuilder("Bem vindo ao " + AssinadorProperties.ASSINADOR_NOME_LONG + ".\n")
					.append("\n")
					.append("Neste primeiro acesso você será convidado a conhecer a\n")
					.append("página de status do sistema, onde poderá obter algumas\n")
					.append("informações úteis.\n")
					.append("\n")
					.append("Caso se depare com uma página de erro no certificado, confirme\n")
					.append("a exceção de segurança clicando em \"Avançado\" e \"Adicionar\n")
					.append("Exceção\" no seu navegador.");

			// The modal dialog blocks until the user closes it, and only then is the status page
			// opened.
			JOptionPane.showMessageDialog(null, sb.toString(), "Primeiro acesso",
					JOptionPane.INFORMATION_MESSAGE);

			// The status page is opened over HTTPS, which is why the message explains how to
			// accept the certificate exception.
			SistemaOperacional.abrirUrl(AssinadorProperties.STATUS_URL_HTTPS);

		} else
			log.debug("Não é primeiro acesso");

		log.trace("<<< verificaPrimeiroAcesso");
	}

}
