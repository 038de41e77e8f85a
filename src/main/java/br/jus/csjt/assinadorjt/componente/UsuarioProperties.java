/*
 * Static access to user settings stored as a Java properties file at the path in
 * AssinadorProperties.ASSINADOR_CONFIG. Every read and write reloads the whole file through
 * carregarArquivo, which first creates the file and its parent directories if they are missing, so
 * calls need no set order and nothing is cached.
 */
package br.jus.csjt.assinadorjt.componente;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.SneakyThrows;

public class UsuarioProperties {

    /**
     * Keys under which the individual settings are stored in the file.
     */
    public static final String NOME_DRIVER = "nome.driver"; //$NON-NLS-1$
    public static final String CAMINHO_DRIVER = "caminho.driver"; //$NON-NLS-1$
    public static final String ALIAS = "alias"; //$NON-NLS-1$
    public static final String PRIMEIRO_ACESSO = "primeiro.acesso"; //$NON-NLS-1$
    public static final String USAR_CERTIFICADO_A1 = "usar.certificado.a1"; //$NON-NLS-1$
    public static final String LOCAL_CERTIFICADO_A1 = "local.certificado.a1"; //$NON-NLS-1$
    public static final String QUANDO_SOLICITAR_PIN_DEFAULT = "quando.solicitar.pin.default"; //$NON-NLS-1$
    public static final String MECANISMO_ACESSO = "mecanismo.acesso"; //$NON-NLS-1$
    private static Path arquivoConfig = Paths.get(AssinadorProperties.ASSINADOR_CONFIG);

    @SneakyThrows
    public static String get(String propriedade) {
        Properties props = carregarArquivo();
        return props.getProperty(propriedade);
    }

    /**
     * Loads the file, changes one key and rewrites the whole file; Properties.store adds a
     * timestamp comment and drops any other comments.
     */
    public static void gravar(String propriedade, String valor) throws IOException {
        Properties props = carregarArquivo();
        props.setProperty(propriedade, valor);

        // newOutputStream with no options truncates the existing file before the full property set
        // is written back.
        try (OutputStream writer = Files.newOutputStream(arquivoConfig)) {
            props.store(writer, null);
        }
    }

    private static Properties carregarArquivo() throws IOException {
        if (!Files.exists(arquivoConfig)) {
            Files.createDirectories(arquivoConfig.getParent());
            Files.createFile(arquivoConfig);
        }
        try (InputStream leitor = Files.newInputStream(arquivoConfig)) {
            Properties props = new Properties();
            props.load(leitor);
            return props;
        }
    }

}
