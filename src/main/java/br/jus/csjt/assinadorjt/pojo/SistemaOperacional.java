/*
 * Detects the host operating system and its architecture, and opens URLs in the desktop browser.
 * OS name and Windows-specific values come from one static EnvironmentAccess that all constants
 * share, and setEnvironment can swap it. Every detection call reads the name again rather than
 * caching it, and the constants' display names are the prefixes matched against that name.
 */
package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.componente.EnvironmentAccess;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SistemaOperacional {

    LINUX("Linux"), WINDOWS("Windows"), MACOS("MacOS");

    private static final Logger log = LoggerFactory.getLogger(SistemaOperacional.class);

    private final String nome;
    /**
     * Static, so a replacement set through setEnvironment affects every constant and every later
     * detection call.
     */
    private static EnvironmentAccess environment = new EnvironmentAccess();

    SistemaOperacional(String nome) {
        this.nome = nome;
    }

    /**
     * Retorna uma implementação de variaveis de ambiente.
     * @return uma implementação de variaveis de ambiente.
     */
    public static EnvironmentAccess getEnvironment() {
        return environment;
    }

    /**
     * Define uma implementação de variaveis de ambiente.
     * @param environment uma implementação de variaveis de ambiente.
     */
    public static void setEnvironment(EnvironmentAccess environment) {
        SistemaOperacional.environment = environment;
    }

    /**
     * Retorna o nome do sistema operacional.
     *
     * @return o nome do sistema operacional.
     */
    public static String getNomeSO() {
        return getEnvironment().getNomeOS();
    }

    public static boolean isLinux() {
        // Case-insensitive prefix match: "Windows 10" becomes "WINDOWS 10", which starts with
        // "WINDOWS".
        return getNomeSO().toUpperCase().startsWith(LINUX.toString().toUpperCase());
    }

    public static boolean isWindows() {
        return getNomeSO().toUpperCase().startsWith(WINDOWS.toString().toUpperCase());
    }

    public static SistemaOperacional getSistemaAtual() {
        // Windows is tested first; any name matching neither prefix, not only macOS, yields MACOS.
        return isWindows() ? WINDOWS : (isLinux() ? LINUX : MACOS);
    }

    public static boolean is64Bit() {
        if (isWindows()) {
            // On Windows, 64-bit is inferred solely from the x86 Program Files value being
            // non-null.
            return getEnvironment().getProgramFilesX86() != null;
        }
        // Elsewhere the first line of "uname -m" is checked for "64": "x86_64" gives true, "i686"
        // false; if the command cannot run, this logs and returns false.
        try (InputStream is = Runtime.getRuntime().exec("uname -m").getInputStream()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String retorno = br.readLine();
                return retorno != null && retorno.indexOf("64") != -1;
            }
        } catch (IOException e) {
            log.warn("Nao foi possivel ler a arquitetura do sistema operacional", e);
            return false;
        }

    }
    
    public static void abrirUrl(String url) {
        try {
            // Only a malformed URI or an I/O failure is caught and logged; other exceptions
            // propagate to the caller.
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException | IOException ex) {
            log.error("Erro ao abrir a url: " + url, ex);
        }
    }

    /**
     * Ignores which constant it is called on and builds a new list each time: the Windows system
     * root, or two fixed library directories on any other system.
     */
    public List<String> getSystemRoot(){
        List<String> result = new ArrayList<>();
        if(isWindows()){
            result.add(getEnvironment().getSystemRoot());
        }else {
            result.add("/usr/lib");
            result.add("/usr/local/lib/");
        }
        return result;
    }

    @Override
    public String toString() {
        return nome;
    }
}
