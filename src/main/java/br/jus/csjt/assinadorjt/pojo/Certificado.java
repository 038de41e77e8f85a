/*
 * Wraps a signer's X.509 certificate, its private key and its chain, and keeps the display data
 * and the security provider the key is used through. The constructor sorts the chain, encodes it
 * as Base64 PkiPath and formats the issuer name and validity dates once, so those getters only
 * return stored values. The provider is resolved lazily by getProvider from the reader set with
 * setLeitora, or supplied directly through setProvider, and is dropped again by logout or close.
 * validarPin asks the reader when there is one and otherwise tries the key through a SunMSCAPI
 * provider.
 */
package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.componente.Util;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.provider.MSCAPIKeyStoreProvider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;

public class Certificado implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(Certificado.class);

    private static final String X509_CERTIFICATE_TYPE = "X.509";

    /**
     * Encoding name passed to CertPath.getEncoded, giving the DER form of the chain as an ordered
     * sequence.
     */
    private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath";

    /**
     * Pattern for validoDe and validoAte, e.g. a notBefore of 5 March 2024 at 14:07:09 becomes
     * "05/03/2024 14:07:09" in the default time zone.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";

    private final String cadeiaCertificadoBase64;

    private final PrivateKey chaveSecreta;

    private final X509Certificate x509Certificate;

    /**
     * Holds the chain after ordenarCadeiaDeCertificados, so its order can differ from the array
     * given to the constructor.
     */
    private final Certificate[] cadeiaCertificados;

    private final String emitidoPara;

    private final String validoDe;

    private final String validoAte;

    private final String emitidoPor;

    /**
     * Stays null until setLeitora is called; getProvider needs it, and validarPin uses it to
     * choose its branch.
     */
    private InformacaoLeitora leitora = null;

    /**
     * Cached provider shared by getProvider, setProvider and logout; null means none is loaded
     * yet.
     */
    private transient Provider provider;

    public Certificado(String emitidoPara, X509Certificate certificado, PrivateKey chavePrivada, Certificate[] cadeiaCertificados)
            throws AssinadorException {
        this.x509Certificate = certificado;
        this.chaveSecreta = chavePrivada;
        this.cadeiaCertificados = ordenarCadeiaDeCertificados(cadeiaCertificados);
        // Encodes the constructor argument as received, not the sorted array held in
        // cadeiaCertificados.
        this.cadeiaCertificadoBase64 = encodeX509CertChainToBase64(cadeiaCertificados);
        this.emitidoPara = emitidoPara;
        // Computed once here, so later changes to the certificate object are not reflected in
        // getEmitidoPor.
        this.emitidoPor = obtemCN(this.x509Certificate.getIssuerDN());

        DateFormat f = new SimpleDateFormat(DATE_FORMAT);
        this.validoDe = f.format(this.x509Certificate.getNotBefore());
        this.validoAte = f.format(this.x509Certificate.getNotAfter());
    }

    /**
     * Takes the text before the first comma, trims it and removes every "CN=", e.g. "CN=Example
     * CA, O=Org, C=BR" gives "Example CA". If the first attribute is not CN, it is returned whole,
     * such as "OU=Unit".
     */
    private String obtemCN(Principal principal) {
        return principal.getName()
                .split("\\,")[0].trim()
                .replace("CN=", "");
    }

    public String getCommonName() {
        return obtemCN(this.x509Certificate.getSubjectDN());
    }

    /**
     * A partir de uma cadeia de certificados, gera um CertPath no formato PkiPath e codifica em Base64.
     * PkiPath is the DER encoding of the chain as an ordered CertPath. Encoding errors are wrapped
     * in AssinadorException.
     * 
     * @param cadeiaDeCertificado
     * @return String cadeia de certificados codificada em Base64
     * @throws AssinadorException 
     */
    private String encodeX509CertChainToBase64(Certificate[] cadeiaDeCertificado) throws AssinadorException {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(cadeiaDeCertificado));
            byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);
            return Base64.encodeBase64String(certPathEncoded);
        } catch (CertificateException e) {
            throw new AssinadorException("Erro ao converter certchain para Base64", e);
        }
    }

    /**
     * Each element must be an X509Certificate, or the cast throws ClassCastException; the ordering
     * itself comes from Util.ordenarCertChain.
     */
    public X509Certificate[] ordenarCadeiaDeCertificados(Certificate[] cadeiaCertificados) {
        X509Certificate[] x509Array = new X509Certificate[cadeiaCertificados.length];

        for (int i = 0; i < cadeiaCertificados.length; i++) {
            x509Array[i] = (X509Certificate) cadeiaCertificados[i];
        }

        List<X509Certificate> cadeiaDeCertificados = Util.ordenarCertChain(x509Array);

        return cadeiaDeCertificados.toArray(new X509Certificate[0]);
    }

    public Certificate[] getCadeiaCertificados() {
        // Returns a new array so callers cannot reorder the stored chain, though the certificate
        // objects inside are shared.
        return Arrays.copyOf(cadeiaCertificados, cadeiaCertificados.length);
    }

    /**
     * Efetuar o logout da chave no token.
     * Depois de efetuado o logout, caso haja um provider PKCS11 carregado para o
     * certificado, esse provider serah removido do sistema.
     * Em qualquer caso, a referencia ao provider do certificado eh descartada.
     * @throws ConfiguracaoLeitoraException Erro ao efetuar o logout da chave privada.
     */
    public void logout() throws ConfiguracaoLeitoraException {
        log.trace("Entrou em logout");

        try {
            // Caso o provider do certificado esteja configurado,
            // descarta-lo (e, se for PKCS11, remove-lo do sistema).
            if (this.provider != null) {
                log.debug("Descarregar o provider");

                // Only a SunPKCS11 provider is logged out and removed from Security; any other
                // provider, such as one set through setProvider, is just forgotten below.
                if (this.provider instanceof SunPKCS11) {
                    log.debug("Deslogar o provider PKCS11");
                    ((SunPKCS11) this.provider).logout();
                    Security.removeProvider(this.provider.getName());
                }
                
                // Clearing the reference makes the next getProvider call look up or build the
                // provider again.
                this.provider = null;
            }

        } catch (LoginException e) {
            throw new ConfiguracaoLeitoraException("Erro ao fazer logout do token", e);
        }
    }

    /**
     * Obter o provider do certificado.
     * Caso o provider jah esteja registrado no sistema, este
     * sera utilizado.
     * Caso contrario, serah registrado um novo provider cuja
     * instancia serah inserida no certificado.
     *
     * @throws ConfiguracaoLeitoraException Erro ao inicializar provider.
     */
    public Provider getProvider() throws ConfiguracaoLeitoraException {
        if (this.provider == null) {
            log.debug("Inicializar provider SunPKCS11");

            // Requires setLeitora first, since getLeitora() is dereferenced here. With name
            // "Token" and slot 2 this gives "Token-slot-2".
            String nomeProviderPuro = getLeitora().getGerenciadorLeitora().getNomeProvider() +
                    "-slot-" +
                    getLeitora().getSlot();

            // SunPKCS11 registers its instances under "SunPKCS11-" plus the configured name, so
            // this is the key that finds one created earlier, including by another Certificado for
            // the same reader and slot.
            String nomeProviderFinal = "SunPKCS11-" + nomeProviderPuro;

            log.debug("Procurar provider no sistema");
            this.provider = Security.getProvider(nomeProviderFinal);

            if (this.provider == null) {

                // Backslashes become forward slashes and the path is quoted, e.g. C:\drv\lib.dll
                // becomes "C:/drv/lib.dll", so Windows paths and spaces survive the config syntax.
                String escapedDriver = "\"" + getLeitora().getGerenciadorLeitora().getDriver().replace("\\", "/") + "\"";
                log.debug("Criar provider novo: " + nomeProviderPuro + ", " + escapedDriver + ", " + getLeitora().getSlot());

                String providerConfig =
                        "name=" + nomeProviderPuro + '\n' +
                        "library=" + escapedDriver + '\n' +
                        "slot=" + getLeitora().getSlot() + '\n';

                try {
                    log.debug("Criar instância");
                    // The leading "--" makes configure read the text as inline configuration
                    // instead of a file path.
                    this.provider = Security.getProvider("SunPKCS11").configure("--" + providerConfig);
                    // Without a PKCS11 KeyStore service the provider is discarded before
                    // registration, so a failed attempt leaves nothing cached or added.
                    if (this.provider.getService("KeyStore", "PKCS11") == null) {
                        this.provider = null;
                        throw new ConfiguracaoLeitoraException("Nenhum serviço disponível. Provavelmente token de segurança não está inserido.");
                    }

                    log.debug("Inserir provider no sistema");
                    Security.addProvider(this.provider);
                } catch (ProviderException e) {
                    log.error("Erro ao montar o provider", e);
                    // Uses the cause's message when there is one, since the driver error is
                    // usually wrapped inside the ProviderException.
                    throw new ConfiguracaoLeitoraException("Falha ao carregar provider " +
                                    "[nome=" + nomeProviderFinal + ", " +
                                    "driver=" + getLeitora().getGerenciadorLeitora().getDriver() + ", " +
                                    "slot=" + getLeitora().getSlot() + ": " + (e.getCause() != null ? e.getCause() : e).getMessage(),
                            e
                    );
                }
            }
        }
        return this.provider;
    }

    public boolean validarPin(char[] pinCandidato) throws ConfiguracaoLeitoraException {
        // USAR DIRETO A LEITORA PARA VALIDAR PIN
        boolean result = false;
        // With a reader, the check is delegated to it entirely and the provider is not touched.
        if (getLeitora() != null) {
            result = getLeitora().validarPin(pinCandidato);
        } else {
            
            // Without a reader this works only if setProvider supplied a provider earlier, because
            // getProvider would otherwise dereference the null reader.
            Provider prov = this.getProvider();
            if (prov.getName().equals("SunMSCAPI")) {
                try {
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    KeyStore ks = MSCAPIKeyStoreProvider.getMSCAPIKeyStore();
                    // Looks up the private key by the alias emitidoPara in the MSCAPI key store;
                    // encrypting with it below exercises the key.
                    cipher.init(Cipher.ENCRYPT_MODE, ks.getKey(this.emitidoPara, null));
                    String msg = "UNLOKED_PIN" + (new Date()).getTime();
                    cipher.doFinal(msg.getBytes());
                    // Reached only when the key lookup, init and doFinal all finish without an
                    // exception.
                    result = true;
                } catch (NoSuchProviderException | NoSuchAlgorithmException | NoSuchPaddingException | KeyStoreException | UnrecoverableKeyException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | CertificateException | IOException ex) {
                    log.error("Erro ao validar PIN na MSCAPI: " + ex.getMessage());
                    // Any of the listed failures is logged and reported as an invalid PIN instead
                    // of being thrown.
                    result = false;
                }
            }
        }
        // Also false when there is no reader and the provider is not SunMSCAPI.
        return result;
    }

    @Override
    public void close() throws ConfiguracaoLeitoraException {
        // Lets try-with-resources release the token session through logout.
        this.logout();
    }

    // region getters
    public String getCadeiaCertificadoBase64() {
        return this.cadeiaCertificadoBase64;
    }

    public PrivateKey getChaveSecreta() {
        return this.chaveSecreta;
    }

    public X509Certificate getX509Certificate() {
        return this.x509Certificate;
    }

    public String getEmitidoPara() {
        return this.emitidoPara;
    }

    public String getValidoDe() {
        return this.validoDe;
    }

    public String getValidoAte() {
        return this.validoAte;
    }

    public String getEmitidoPor() {
        return this.emitidoPor;
    }

    public InformacaoLeitora getLeitora() {
        return this.leitora;
    }
    // endregion

    // region setters
    public void setLeitora(InformacaoLeitora leitora) {
        this.leitora = leitora;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }
    // endregion

}
