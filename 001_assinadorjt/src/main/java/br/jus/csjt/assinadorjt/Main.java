package br.jus.csjt.assinadorjt;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.Bandeja;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.componente.UsuarioProperties;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;
import br.jus.csjt.assinadorjt.provider.PJeProvider;
import br.jus.csjt.assinadorjt.route.AssinadorExceptionHandler;
import br.jus.csjt.assinadorjt.route.AssinaturaHashRoute;
import br.jus.csjt.assinadorjt.route.AssinaturaP7sRoute;
import br.jus.csjt.assinadorjt.route.AssinaturaTextoRoute;
import br.jus.csjt.assinadorjt.route.StatusLogsRoute;
import br.jus.csjt.assinadorjt.route.StatusRoute;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

import com.google.gson.Gson;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.io.IOException;
import java.security.Security;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Route;
import spark.Spark;

public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Método principal.
     * @param args
     */
    public static void main(String[] args) {
        Main main = new Main();
        main.iniciar();
        log.info("Assinador iniciado");
    }

    private void iniciar() {
        esconderSplashScreen();      
        configurarLogs();
        configurarProviders();
        configurarVisual();
        configurarServidor();
        configurarFiltros();
        configurarRoutes();
        verificaPrimeiroAcesso();
        new Bandeja();
    }

    /**
     * Caso seja a primeira execução, mostrar uma splash screen.
     * 
     */
    private void mostrarSplashScreen() {
        log.trace(">>> mostrarSplashScreen");

        Icon icon = new ImageIcon(this.getClass().getResource("/images/splash_screen.gif"));
        JLabel label = new JLabel(icon);

        JFrame f = new JFrame();
        f.getContentPane().add(label);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);

        try {
            Thread.sleep(5000);
            f.setVisible(false);
        } catch (InterruptedException e) {
            log.error("Erro ao mostrar a splash screen", e);
        }

        log.trace("<<< mostrarSplashScreen");
    }
    
    /**
     * Configura os logs padrões.
     */
    private void configurarLogs() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.reset();
        
        
        PatternLayoutEncoder pattern = new PatternLayoutEncoder();
        pattern.setContext(loggerContext);
        pattern.setPattern("%d [%thread] %-5level %logger{35} - %msg %n");
        pattern.start();
        
        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();

        SizeAndTimeBasedRollingPolicy policy = new SizeAndTimeBasedRollingPolicy<ILoggingEvent>();
        policy.setContext(loggerContext);
        policy.setParent(fileAppender);
        policy.setFileNamePattern(AssinadorProperties.ASSINADOR_LOG + "-%d{yyyy-MM-dd}-%i.log");
        policy.setMaxFileSize("10MB");
        policy.setMaxHistory(10);
        policy.start();

        fileAppender.setAppend(true);
        fileAppender.setContext(loggerContext);
        fileAppender.setName("RollingAppender");
        fileAppender.setRollingPolicy(policy);
        fileAppender.setFile(AssinadorProperties.ASSINADOR_LOG);
        fileAppender.setEncoder(pattern);
        fileAppender.start();

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");
        rootLogger.addAppender(fileAppender);
        rootLogger.setLevel(Level.INFO);

        ch.qos.logback.classic.Logger assinadorLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("br.jus.csjt.assinadorjt");
        assinadorLogger.setLevel(Level.TRACE);

        log.info("Iniciando execução do Shodô, versão " + AssinadorProperties.ASSINADOR_VERSAO);
        log.debug("Data de compilação: " + AssinadorProperties.ASSINADOR_DATA_COMPILACAO);
    }
    
    /**
     * Configura o provider BouncyCastle e aquele para PJe.
     */
    private void configurarProviders() {
    	
        log.trace(">>> configurarProviders");
        
        log.debug("Criar provider PJe");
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
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            log.error("Erro ao definir tema", e);
        }

        log.trace("<<< configurarVisual");
        
    }

    /**
     * Esconde a splash screen para que outra possa ser mostrada.
     * 
     */
    @SneakyThrows
    private void esconderSplashScreen() {
        
    	// esconder a splash screen de inicialização, caso exista
    	SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (!GraphicsEnvironment.isHeadless()) {
                    final SplashScreen splash = SplashScreen.getSplashScreen();
                    if (splash != null) {
                        splash.close();
                    }
                }
            }
        });
    	
    }

    /**
     * Configura o servidor HTTPS.
     */
    private void configurarServidor() {
    	
        log.trace(">>> configurarServidor");
        
        log.debug("Configurar ponto de acesso para conteúdo estático");
        Spark.staticFileLocation("/static/");
        
        log.debug("Definir o ip para escuta");
        Spark.ipAddress("127.0.0.1");

        log.debug("Configurar porta " + AssinadorProperties.SERVIDOR_PORTA);
        Spark.port(AssinadorProperties.SERVIDOR_PORTA);

        String caminhoKeystore = AssinadorProperties.SERVIDOR_SSL_KEYSTORE;
        String keystorePassword = AssinadorProperties.SERVIDOR_SSL_KEYSTORE_PASSWORD;
        String pathCertificado = Main.class.getResource(caminhoKeystore).toExternalForm();
        
        log.debug("Ativar configuração HTTPS");

        Spark.secure(pathCertificado, keystorePassword, null, null);
        
        log.trace("<<< configurarServidor");
        
    }

    /**
     * Configura o filtro para exceções e cabeçalhos para CORS.
     */
    private void configurarFiltros() {
    	
        log.trace(">>> configurarFiltros");
        
        log.debug("Ativar mapeamento para exceção");
        Spark.exception(AssinadorException.class, new AssinadorExceptionHandler());
       
        log.debug("Ativar filtro para CORS");
        Spark.after(((request, response) -> {
            response.header("Access-Control-Allow-Origin", "*");
            response.header("Access-Control-Allow-Methods", "*");
            response.header("Access-Control-Allow-Headers", "x-requested-with,content-type");
        }));
        
        log.trace("<<< configurarFiltros");
        
    }

    /**
     * Configura as rotas da aplicação.
     * 
     */
    private void configurarRoutes() {
    	
        log.trace(">>> configurarRoutes");

        log.debug("Criar rotas");
        Route assinaturaTexto = new AssinaturaTextoRoute(MimeType.JSON);
        Route assinaturaHash = new AssinaturaHashRoute(MimeType.JSON);
        Route assinaturaP7s = new AssinaturaP7sRoute(MimeType.TEXTO);
        Route status = new StatusRoute(MimeType.JSON);
        Route statusLogs = new StatusLogsRoute(MimeType.TEXTO);

        Gson gson = new Gson();

        log.debug("Ativar rotas");
        Spark.post("/assinarTexto", assinaturaTexto, gson::toJson);
        Spark.post("/assinarHash", assinaturaHash, gson::toJson);
        Spark.post("/assinarP7s", assinaturaP7s);
        Spark.get("/status", status, gson::toJson);
        Spark.get("/status/logs", statusLogs);

        log.trace("<<< configurarRoutes");
        
    }

    /**
     * Verifica se é o primeiro acesso do usuário.
     */
    private void verificaPrimeiroAcesso() {
        
    	log.debug(">>> verificaPrimeiroAcesso");
    	
    	// carregar propriedades do usuário 
        String isPrimeiroAcesso = UsuarioProperties.get("primeiro.acesso");

        if ((isPrimeiroAcesso != null) && !Boolean.valueOf(isPrimeiroAcesso)) {
            log.debug("Não é primeiro acesso");
            log.trace("<<< verificaPrimeiroAcesso");
            return;
        }

        try {
            mostrarSplashScreen();

            log.debug("Gravar o fato de não ser mais o primeiro acesso");
            UsuarioProperties.gravar("primeiro.acesso", "false");
        } catch (IOException e) {
            log.error("Erro ao gravar primeiro acesso no arquivo de preferencias", e);
        }

        log.debug("Mostrar mensagem avisando que será redirecionado para a página de status");
  
        StringBuilder sb = new StringBuilder();
        sb.append("Bem vindo ao ").append(AssinadorProperties.ASSINADOR_NOME_LONG).append(".\n");
        sb.append("\n");
        sb.append("Neste primeiro acesso você será convidado a conhecer a\n");
        sb.append("página de status do sistema, onde poderá obter algumas\n");
        sb.append("informações úteis.\n");
        sb.append("\n");
        sb.append("Caso se depare com uma página de erro no certificado, confirme\n");
        sb.append("a exceção de segurança clicando em \"Avançado\" e \"Adicionar\n");
        sb.append("Exceção\" no seu navegador.");     
        
        JOptionPane.showMessageDialog(null, sb.toString(), "Primeiro acesso", JOptionPane.INFORMATION_MESSAGE);  
        
        SistemaOperacional.abrirUrl(AssinadorProperties.STATUS_URL);
        
        log.trace("<<< verificaPrimeiroAcesso");
        
    }
    
}
