/*
 * Builds, when constructed, a list of candidate locations for smart card reader driver libraries
 * on the running operating system. The constructor checks SistemaOperacional.isWindows(). On
 * Windows it expands DLL path templates under each root from WINDOWS.getSystemRoot() and adds one
 * fixed Banrisul entry. Otherwise it expands Linux .so templates under each LINUX root and macOS
 * .dylib templates under each MACOS root, then adds two fixed macOS paths. Each entry is a
 * DriverLeitora holding a label, the operating system and one or more paths.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.pojo.DriverLeitora;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;

import java.util.ArrayList;

/**
 * Classe que implementa as possíveis localizações e nome dos drivers de leitoras
 */
public class DriverLeitoraList extends ArrayList<DriverLeitora> {
    
    /**
     * Needed because ArrayList is Serializable and this subclass inherits that.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Labels passed to each DriverLeitora. They are not unique keys: DIVERSOS labels three Linux
     * entries and SAFENET labels two macOS entries, so a lookup by label can match several
     * entries.
     */
    private static final String ACOSPKCS11 = "acospkcs11";
    private static final String ACPKCS = "acpkcs";
    private static final String ALADDIN = "Aladdin";
    private static final String ATHENA = "Athena";
    private static final String BANRISUL = "Banrisul";
    private static final String CHARISMATICS = "Charismatics";
    private static final String CRYPTOKI22 = "cryptoki22";
    private static final String DEXON = "Dexon";
    private static final String DKCK232 = "dkck232";
    private static final String FEITIAN = "Feitian";
    private static final String GEMSAFE = "Gemsafe";
    private static final String OBERTHUR = "Oberthur";
    private static final String OPENSC = "OpenSC";
    private static final String PK2PRIV = "pk2priv";
    private static final String PRONOVA = "Pronova";
    private static final String SAFENET = "Safenet";
    private static final String SAFESIGN = "Safesign";
    private static final String SLBCK = "slbck";
    private static final String W32PK2IG = "w32pk2ig";
    private static final String WDPKCS = "WDPKCS";
    private static final String DIVERSOS = "Diversos";
    
    /**
     * Entries are appended in the order of the add calls, and the whole templated block repeats
     * once per root without removing duplicates. With two Windows roots the list holds 2 × 18
     * templated entries plus Banrisul, 37 in all. With one Linux root and one macOS root it holds
     * 8 + 3 + 2 = 13.
     */
    public DriverLeitoraList() {
        // The else branch runs on every non-Windows system. It adds Linux and macOS entries
        // together and never checks which of the two is actually running.
        if (SistemaOperacional.isWindows()) {
            for (String libWindows: SistemaOperacional.WINDOWS.getSystemRoot()) {
                // String.replace swaps the "SystemRoot" placeholder at the start of the template
                // for the current root. For a root of C:\Windows this yields
                // C:\Windows/System32/asepkcs.dll, which mixes separators, unlike the fixed
                // backslash paths below.
                add(new DriverLeitora(ATHENA, SistemaOperacional.WINDOWS, "SystemRoot/System32/asepkcs.dll".replace("SystemRoot", libWindows))); 
                add(new DriverLeitora(GEMSAFE, SistemaOperacional.WINDOWS, "SystemRoot/System32/gclib.dll".replace("SystemRoot", libWindows))); 
                add(new DriverLeitora(ALADDIN, SistemaOperacional.WINDOWS, "SystemRoot/System32/eTPkcs11.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(SAFENET, SistemaOperacional.WINDOWS, "SystemRoot/System32/dkck201.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(PRONOVA, SistemaOperacional.WINDOWS, "SystemRoot/System32/ep2pk11.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(SAFESIGN, SistemaOperacional.WINDOWS, "SystemRoot/System32/aetpkss1.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(FEITIAN, SistemaOperacional.WINDOWS, "SystemRoot/System32/ngp11v211.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(CHARISMATICS, SistemaOperacional.WINDOWS, "SystemRoot/System32/cmP11.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(PK2PRIV, SistemaOperacional.WINDOWS, "SystemRoot/System32/pk2priv.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(W32PK2IG, SistemaOperacional.WINDOWS, "SystemRoot/System32/w32pk2ig.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(ACOSPKCS11, SistemaOperacional.WINDOWS, "SystemRoot/System32/acospkcs11.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(DKCK232, SistemaOperacional.WINDOWS, "SystemRoot/System32/dkck232.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(CRYPTOKI22, SistemaOperacional.WINDOWS, "SystemRoot/System32/cryptoki22.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(ACPKCS, SistemaOperacional.WINDOWS, "SystemRoot/System32/acpkcs.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(SLBCK, SistemaOperacional.WINDOWS, "SystemRoot/System32/slbck.dll".replace("SystemRoot", libWindows)));
                add(new DriverLeitora(WDPKCS, SistemaOperacional.WINDOWS, "SystemRoot/System32/WDPKCS.dll".replace("SystemRoot", libWindows)));
                // Oberthur gets the root-based path plus two fixed Program Files paths. Because
                // this call sits inside the loop, those fixed paths are repeated once for each
                // root.
                add(new DriverLeitora(OBERTHUR, SistemaOperacional.WINDOWS, "SystemRoot/System32/OcsCryptoki.dll".replace("SystemRoot", libWindows),
                        "C:\\Program Files (x86)\\Oberthur Technologies\\AWP\\DLLs\\OcsCryptoki.dll", "C:\\Program Files\\Oberthur Technologies\\AuthentIC Webpack\\DLLs\\OCSCryptoki.dll"));
                add(new DriverLeitora(DEXON, SistemaOperacional.WINDOWS, "SystemRoot/System32/DXSafePKCS11.dll".replace("SystemRoot", libWindows)));                                          
            }
            // Added outside the loop, so it appears exactly once and has no root-based path, only
            // the two fixed Program Files locations.
            add(new DriverLeitora(BANRISUL, SistemaOperacional.WINDOWS, 
                    "C:\\Program Files (x86)\\CSP Banrisul Multiplo\\PKCS11.dll",
                    "C:\\Program Files\\CSP Banrisul Multiplo\\PKCS11.dll"));            
        } else {
            // Each Linux root yields eight entries, with every template expanded by the same
            // placeholder replacement.
            for (String libLinux: SistemaOperacional.LINUX.getSystemRoot()) {
                add(new DriverLeitora(ALADDIN, SistemaOperacional.LINUX, "SystemRoot/libeTPkcs11.so".replace("SystemRoot", libLinux)));
                // Gives two candidate names for the same library: the unversioned .so and the
                // .so.3 file.
                add(new DriverLeitora(SAFESIGN, SistemaOperacional.LINUX, "SystemRoot/libaetpkss.so".replace("SystemRoot", libLinux),
                        "SystemRoot/libaetpkss.so.3".replace("SystemRoot", libLinux)));                
                add(new DriverLeitora(CHARISMATICS, SistemaOperacional.LINUX, "SystemRoot/libcmP11.so".replace("SystemRoot", libLinux)));
                add(new DriverLeitora(WDPKCS, SistemaOperacional.LINUX, "SystemRoot/libwdpkcs.so".replace("SystemRoot", libLinux)));
                // OpenSC is looked for both directly under the root and in its pkcs11
                // subdirectory.
                add(new DriverLeitora(OPENSC, SistemaOperacional.LINUX, "SystemRoot/opensc-pkcs11.so".replace("SystemRoot", libLinux),
                        "SystemRoot/pkcs11/opensc-pkcs11.so".replace("SystemRoot", libLinux)));
                // The three DIVERSOS entries share one label but each has a different library
                // file.
                add(new DriverLeitora(DIVERSOS, SistemaOperacional.LINUX, "SystemRoot/libepsng_p11.so".replace("SystemRoot", libLinux)));
                add(new DriverLeitora(DIVERSOS, SistemaOperacional.LINUX, "SystemRoot/libgpkcs11.so".replace("SystemRoot", libLinux)));
                add(new DriverLeitora(DIVERSOS, SistemaOperacional.LINUX, "SystemRoot/libeToken.so".replace("SystemRoot", libLinux)));
            }            
            // Macos roots are expanded even on Linux, since this loop runs in the same non-Windows
            // branch.
            for (String libMacOS: SistemaOperacional.MACOS.getSystemRoot()) {                
                add(new DriverLeitora(SAFENET, SistemaOperacional.MACOS, "SystemRoot/libsfntpkcs11.dylib".replace("SystemRoot", libMacOS)));
                add(new DriverLeitora(SAFENET, SistemaOperacional.MACOS, "SystemRoot/libetpkcs11.dylib".replace("SystemRoot", libMacOS)));
                add(new DriverLeitora(SAFESIGN, SistemaOperacional.MACOS, "SystemRoot/libaetpkss.dylib".replace("SystemRoot", libMacOS)));
            }
            // These absolute paths are added once after the loop and do not depend on any root.
            add(new DriverLeitora(CHARISMATICS, SistemaOperacional.MACOS, "/Library/Application Support/CSSI/libcmP11.dylib"));
            add(new DriverLeitora(OPENSC, SistemaOperacional.MACOS, "/Library/OpenSC/lib/opensc-pkcs11.so"));            
        }
    }
}
