/*
 * Loads the Windows-MY keystore through the SunMSCAPI provider once and caches it in a static
 * field, so every later call returns the same KeyStore object under the class lock. On Java
 * runtimes older than 8u101, the loaded store also gets an alias pass. Reflection reaches into the
 * provider's internal entry list and appends the first certificate's hash code to each alias that
 * does not already equal it. classeCompativel guards each reflective read: a type mismatch ends
 * the pass quietly, while any reflective exception is rethrown as KeyStoreException.
 */
package br.jus.csjt.assinadorjt.provider;

import br.jus.csjt.assinadorjt.componente.Util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Gambiarra para consertar problemas com Windows-MY (implementação da Security API da Microsoft -- MSCAPI )
public class MSCAPIKeyStoreProvider {

    private static final Logger log = LoggerFactory.getLogger(MSCAPIKeyStoreProvider.class);

    private static final String MS_PROVIDER = "SunMSCAPI";
    private static final String MS_TYPE = "Windows-MY";

    /**
     * Stays null until a load completes without throwing, so a failed call leaves it empty and the
     * next call tries again.
     */
    private static KeyStore keystoreInstance;

    private MSCAPIKeyStoreProvider() {
    }

    public static synchronized KeyStore getMSCAPIKeyStore() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {

        if (keystoreInstance != null) {
            return keystoreInstance;
        }

        log.debug("Obtendo a instância da Keystore com Provider MSCAPI");
        KeyStore keystore = KeyStore.getInstance(MS_TYPE, MS_PROVIDER);

        log.debug("Carregar a keystore " + MS_TYPE);
        // A null stream and password are what a platform-backed store takes, so no file is read
        // here.
        keystore.load(null, null);

        // Example: with major 8 and update 92 the alias pass runs, while update 101 or any major
        // above 8 skips it.
        if (Util.obterVersaoJavaMajor() < 8 || (Util.obterVersaoJavaMajor() == 8 && Util.obterVersaoJavaUpdate() < 101)) {
            log.debug("Consertar possíveis problemas com aliases (Java anterior ao 1.8.0_101)");
            consertarAliasesKeyStore(keystore);
        }
        // Assigned only after the optional alias pass, so an exception from that pass never caches
        // a half-processed store.
        keystoreInstance = keystore;

        log.debug("Keystore MSCAPI recuperada com sucesso");
        return keystoreInstance;
    }

    @SuppressWarnings("unchecked")
    private static void consertarAliasesKeyStore(KeyStore keyStore) throws KeyStoreException  {
        log.trace("Entrou em consertarAliasesKeyStore");

        try {

            // The private field of java.security.KeyStore that holds the provider's implementation
            // object.
            Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
            field.setAccessible(true);

            if (!classeCompativel(field.get(keyStore), KeyStoreSpi.class)) {
                return;
            }

            KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);
            // Only this exact implementation class is altered; any other class falls through with
            // its aliases unchanged.
            if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {

                // The entry list is declared on the enclosing class of the inner implementation,
                // not on the inner class itself.
                field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
                field.setAccessible(true);

                if (!classeCompativel(field.get(keyStoreVeritable), Collection.class)) {
                    return;
                }

                Collection<Object> entries = (Collection<Object>) field.get(keyStoreVeritable);

                for (Object entry : entries) {
                    field = entry.getClass().getDeclaredField("certChain");
                    field.setAccessible(true);

                    // This is a return, not a continue, so entries already renamed stay renamed
                    // and later ones are left as they are.
                    if (!classeCompativel(field.get(entry), X509Certificate[].class)) {
                        return;
                    }

                    X509Certificate[] certificates = (X509Certificate[]) field.get(entry);
                    // Uses the first certificate in the chain, as a decimal string: an alias "A"
                    // whose certificate hashes to 12345 becomes "A - 12345".
                    String hashCode = Integer.toString(certificates[0].hashCode());

                    field = entry.getClass().getDeclaredField("alias");
                    field.setAccessible(true);

                    if (!classeCompativel(field.get(entry), String.class)) {
                        return;
                    }

                    String aliasLocal = (String) field.get(entry);
                    log.debug("[preemptive-fix] ALIAS: " + aliasLocal);
                    if (!aliasLocal.equals(hashCode)) {
                        String newAlias = aliasLocal.concat(" - ").concat(hashCode);
                        field.set(entry, newAlias);
                        log.debug("[preemptive-fix] CHANGED TO: " + newAlias);
                    } else {
                        log.trace("[preemptive-fix] LEFT ALONE.");
                    }
                }
            }
        } catch (Exception e) {
            log.error("Erro ao corrigir aliases na mscapi keystore.", e);
	    // Every reflective failure, including missing fields, is reported to callers as a
	    // KeyStoreException, so getMSCAPIKeyStore throws and nothing is cached.
	    throw new KeyStoreException("Erro interno ao corrigir aliases na mscapi keystore.", e);
        }

        log.debug("<< internalAfterLoadKeyStore()");
    }

    /**
     * Only a non-null object of the wrong type is rejected; null counts as compatible and is
     * passed on to the caller's cast.
     */
    private static boolean classeCompativel(Object objeto, Class<?> classeEsperada) {
        boolean result = true;

        if (objeto != null && !classeEsperada.isInstance(objeto)) {
            log.warn(String.format("O objeto da classe %s não é compatível com a classe %s", objeto.getClass().getName(), classeEsperada.getName()));
            result = false;
        }

        return result;
    }
}
