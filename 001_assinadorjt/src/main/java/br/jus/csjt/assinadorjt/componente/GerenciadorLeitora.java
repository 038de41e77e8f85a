package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.exception.TokenAusenteException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_NOTIFY;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Wraps the driver's PKCS#11 interface through the internal wrapper class, which is reached only
 * by reflection. It lists the slots with a token present and, for each one, loads the non-CA
 * certificates it holds.
 */
public class GerenciadorLeitora {

    private static final Logger log = LoggerFactory.getLogger(GerenciadorLeitora.class);

    private static final String PKCS11_CLASS = "sun.security.pkcs11.wrapper.PKCS11";

    private Class<? extends Object> p11Class;

    private final List<InformacaoLeitora> slots = new ArrayList<>();

    private Object p11;

    private String nomeProvider;

    private String driver;

    /**
     * Fails with TokenAusenteException when no slot has a token present. Any driver or reflection
     * failure during setup is raised as ConfiguracaoLeitoraException.
     */
    public GerenciadorLeitora(String nomeProvider, String driver)
            throws ConfiguracaoLeitoraException, TokenAusenteException, AssinadorException, CertificateException {
        log.trace("Entrou em GerenciadorLeitora(" + nomeProvider + ", " + driver + ")");

        log.debug("Carregar classe PKCS11");
        // The class must be loaded first: every later reflective call looks its methods up on
        // p11Class.
        inicializarClasseP11();

        log.debug("Carregar driver");
        inicializarObjetoP11(driver);

        // These are assigned only after the driver has loaded, so an instance always has a live
        // p11 object.
        this.nomeProvider = nomeProvider;
        this.driver = driver;

        log.debug("Obter lista de slots");
        long[] currentSlots = getSlots();
        log.trace("Slots encontrados: " + currentSlots.length);

        if (currentSlots.length == 0) {
            throw new TokenAusenteException();
        } else {
            log.debug("Criar leitoras");
            for (long slot : currentSlots) {
                log.debug("Criar leitora para slot " + slot);
                InformacaoLeitora slotInfo = new InformacaoLeitora(this, slot);

                // Slot and token info are added before the certificate scan, which opens its own
                // session on the same slot.
                recarregarInfo(slotInfo, slot);

                log.debug("Procurar certificados presentes");
                slotInfo.setCertificados(encontrarCertificadosFinais(slotInfo));

                slots.add(slotInfo);
            }
        }
    }

    /**
     * Each call adds the current slot and token info to slotInfo.
     */
    public final void recarregarInfo(InformacaoLeitora slotInfo, long slot) throws ConfiguracaoLeitoraException {
        log.debug("Obter informação do slot");
        slotInfo.add(getSlotInfo(slot));

        log.debug("Obter informações do token");
        slotInfo.add(getTokenInfo(slot));
    }

    /**
     * Inicializa a classe PKCS11 que será usada.
     *
     * @throws ConfiguracaoLeitoraException Erro ao carregar a classe
     */
    private void inicializarClasseP11() throws ConfiguracaoLeitoraException {
        try {
            p11Class = (Class<? extends Object>) Class.forName(PKCS11_CLASS);
        } catch (ClassNotFoundException e) {
            log.error("Erro ao carregar a classe PKCS11", e);
            throw new ConfiguracaoLeitoraException("Classe " + PKCS11_CLASS + " não encontrada.", e);
        }
    }

    /**
     * Inicializa o objeto PKCS11 com os dados da DLL criptográfica situada no
     * caminho passado.
     *
     * @param driver O caminho para a DLL criptográfica
     * @throws ConfiguracaoLeitoraException Erro ao acessar o método getInstance
     * da classe PKCS11
     */
    private void inicializarObjetoP11(String driver) throws ConfiguracaoLeitoraException {
        try {
            // getInstance is static, so it is invoked below with a null target.
            Method getInstanceMethod = p11Class.getDeclaredMethod("getInstance",
                    new Class[] {
                            String.class,
                            String.class,
                            Class.forName("sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS"),
                            boolean.class
                    }
            );

            // "C_GetFunctionList" is the standard PKCS#11 entry point looked up in the driver
            // library. The initialization arguments are passed as null.
            p11 = getInstanceMethod.invoke(null, driver, "C_GetFunctionList", null, false);
        } catch (NoSuchMethodException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Método 'getInstance' não encontrado na classe CK_C_INITIALIZE_ARGS.", e);
        } catch (SecurityException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Acesso negado ao método 'getInstance'", e);
        } catch (ClassNotFoundException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Classe CK_C_INITIALIZE_ARGS não foi encontrada.", e);
        } catch (IllegalAccessException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Método 'getInstance' não está acessível.", e);
        } catch (IllegalArgumentException | InvocationTargetException e) {
            log.error("Erro ao inicializar objeto PKCS11", e);
            throw new ConfiguracaoLeitoraException("Argumentos inválidos enviados ao método 'getInstance'", e);
        }
    }

    /**
     * Retorna uma lista para todos os slots disponíveis.
     *
     * @return array de longs contendo os slots disponíveis
     */
    private long[] getSlots() throws ConfiguracaoLeitoraException {
        try {
            Method metodo = p11Class.getDeclaredMethod("C_GetSlotList", boolean.class);
            // true asks only for slots that currently have a token present.
            return (long[]) metodo.invoke(p11, true);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetSlotList");
        }
    }

    private CK_SLOT_INFO getSlotInfo(long slot) throws ConfiguracaoLeitoraException {
        try {
            Method metodo = p11Class.getDeclaredMethod("C_GetSlotInfo", long.class);
            return (CK_SLOT_INFO) metodo.invoke(p11, slot);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetSlotInfo");
        }
    }

    private CK_TOKEN_INFO getTokenInfo(long slot) throws ConfiguracaoLeitoraException {
        try {
            Method getTokenInfoMethod = p11Class.getDeclaredMethod("C_GetTokenInfo", long.class);
            return (CK_TOKEN_INFO) getTokenInfoMethod.invoke(p11, slot);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetTokenInfo");
        }
    }

    private long openSession(long slotId) throws ConfiguracaoLeitoraException {
        try {
            Method openSessionMethod = p11Class.getDeclaredMethod("C_OpenSession", new Class[] {
                    long.class,
                    long.class,
                    Object.class,
                    CK_NOTIFY.class
            });
            // CKF_SERIAL_SESSION alone opens a read-only session. No application object or notify
            // callback is registered.
            return (Long) openSessionMethod.invoke(p11, slotId, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_OpenSession");
        }
    }

    private void findObjectsInit(long sessionId, CK_ATTRIBUTE[] template) throws ConfiguracaoLeitoraException {
        try {
            Method findObjectsInitMethod = p11Class.getDeclaredMethod("C_FindObjectsInit", new Class[] {
                    long.class,
                    CK_ATTRIBUTE[].class
            });
            findObjectsInitMethod.invoke(p11, sessionId, template);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_FindObjectsInit");
        }
    }

    private long[] findObjects(long sessionId, long maxResult) throws ConfiguracaoLeitoraException {
        try {
            Method findObjectsMethod = p11Class.getDeclaredMethod("C_FindObjects", new Class[] {
                    long.class,
                    long.class
            });
            return (long[]) findObjectsMethod.invoke(p11, sessionId, maxResult);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_FindObjects");
        }
    }

    private void findObjectsFinal(long sessionId) throws ConfiguracaoLeitoraException {
        try {
            Method findObjectsFinalMethod = p11Class.getDeclaredMethod("C_FindObjectsFinal", new Class[] {
                    long.class
            });
            findObjectsFinalMethod.invoke(p11, sessionId);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_FindObjectsFinal");
        }
    }

    private void login(long sessionId, char[] pin) throws ConfiguracaoLeitoraException {
        try {
            Method login = p11Class.getDeclaredMethod("C_Login", new Class[] {
                    long.class,
                    long.class,
                    char[].class
            });
            // Logs in as the normal user (CKU_USER), not the security officer.
            login.invoke(p11, sessionId, PKCS11Constants.CKU_USER, pin);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw tratarExcecaoReflection(ex, "C_Login");
        }
    }

    private void logout(long sessionId) throws ConfiguracaoLeitoraException {
        try {
            Method logout = p11Class.getDeclaredMethod("C_Login", new Class[] {
                    long.class
            });
            logout.invoke(p11, sessionId);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            throw tratarExcecaoReflection(ex, "C_Login");
        }
    }

    private void closeSession(long sessionId) throws ConfiguracaoLeitoraException {
        try {
            Method closeSessionMethod = p11Class.getDeclaredMethod("C_CloseSession", new Class[] {
                    long.class
            });
            closeSessionMethod.invoke(p11, sessionId);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_CloseSession");
        }
    }

    public void getAttributeValue(long sessionId, long objectId, CK_ATTRIBUTE[] attrs) throws ConfiguracaoLeitoraException {
        try {
            Method getAttributeValueMethod = p11Class.getDeclaredMethod("C_GetAttributeValue", new Class[] {
                    long.class,
                    long.class,
                    CK_ATTRIBUTE[].class
            });
            getAttributeValueMethod.invoke(p11, sessionId, objectId, attrs);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw tratarExcecaoReflection(e, "C_GetAttributeValue");
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * tratarExcecaoReflection(...)" and the compiler sees the path end. For
     * InvocationTargetException, the driver's own PKCS#11 error is in the cause chain.
     */
    private ConfiguracaoLeitoraException tratarExcecaoReflection(Exception e, String nomeFuncao) {
        log.error("Erro ao chamar a função " + nomeFuncao, e);
        if (e instanceof NoSuchMethodException) {
            return new ConfiguracaoLeitoraException("Método '" + nomeFuncao + "' não encontrado na classe PKCS11.", e);
        } else if (e instanceof SecurityException || e instanceof IllegalAccessException) {
            return new ConfiguracaoLeitoraException("Acesso negado ao método '" + nomeFuncao + "'", e);
        } else if (e instanceof IllegalArgumentException) {
            return new ConfiguracaoLeitoraException("Parâmetros incorretos na chamada do método '" + nomeFuncao + "'", e);
        } else if (e instanceof InvocationTargetException) {
            return new ConfiguracaoLeitoraException("Método '" + nomeFuncao + "' lançou um erro.", e);
        }

        return new ConfiguracaoLeitoraException("Erro não determinado: " + e.getMessage(), e);
    }

    /**
     * Any ConfiguracaoLeitoraException from the login is reported as a wrong PIN, including
     * reflection failures. Errors from opening or closing the session still propagate. The session
     * is always closed, whatever the login result.
     */
    public boolean validarPin(InformacaoLeitora leitora, char[] pin) throws ConfiguracaoLeitoraException {
        boolean result = false;
        long sessionId = openSession(leitora.getSlot());
        try {
            login(sessionId, pin);
            result = true;
        } catch (ConfiguracaoLeitoraException e) {
            log.warn("Pin incorreto");
            result = false;
        } finally {
            closeSession(sessionId);
        }

        return result;
    }

    /**
     * Returns end-entity certificates keyed by their label. If two objects share a label, the
     * later one replaces the earlier one in the map.
     */
    private Map<String, Certificado> encontrarCertificadosFinais(InformacaoLeitora leitora) throws ConfiguracaoLeitoraException, CertificateException {
        log.trace("Entrou em encontrarCertificadosFinais");
        Map<String, Certificado> result = new HashMap<>();

        log.debug("Abrir sessão para a leitora");
        long sessionId = openSession(leitora.getSlot());
        try {

            CK_ATTRIBUTE[] templateCertificate = new CK_ATTRIBUTE[] {
                new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)
            };

            log.debug("Iniciar pesquisa por certificados");
            // The search must be finalized (inner finally) before the session is closed (outer
            // finally). PKCS#11 allows only one active search per session.
            findObjectsInit(sessionId, templateCertificate);
            try {
                log.debug("Executar busca");
                // Handles come back in batches of at most 1024. The loop stops at the first empty
                // batch, so any number of objects is covered.
                long[] objects = findObjects(sessionId, 1024);
                log.trace("Objetos encontrados: " + objects.length);
                while (objects.length > 0) {
                    for (long objectId : objects) {
                        try {
                            CK_ATTRIBUTE[] labelAttr = new CK_ATTRIBUTE[] {
                                new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)
                            };
                            log.debug("Obter atributos label");
                            getAttributeValue(sessionId, objectId, labelAttr);
                            // Objects without a label are skipped, because the label is the map
                            // key.
                            if (labelAttr[0].pValue == null) {
                                log.warn("Foi encontrado um label vazio no certificado");
                            } else if (labelAttr[0].pValue instanceof char[]) {
                                String alias = new String(labelAttr[0].getCharArray());
                                log.trace("Label: " + alias);

                                CK_ATTRIBUTE[] testAttrs = new CK_ATTRIBUTE[] {
                                    new CK_ATTRIBUTE(258L),
                                    new CK_ATTRIBUTE(134L)
                                };

                                log.debug("Obter valores que serão usados pelo SunPKCS11, de forma a detectar problemas antecipadamente");
                                // Per the log message, these values are fetched now so a token
                                // that cannot return them fails here rather than later in
                                // SunPKCS11. The results are not used.
                                getAttributeValue(sessionId, objectId, testAttrs);

                                CK_ATTRIBUTE[] certAttr = new CK_ATTRIBUTE[] {
                                    new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)
                                };

                                log.debug("Obter atributo value");
                                getAttributeValue(sessionId, objectId, certAttr);

                                log.debug("Criar fábrica para certificados X.509");
                                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

                                log.debug("Criar certificado X509 a partir do value");
                                X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(
                                        new ByteArrayInputStream(certAttr[0].getByteArray()));

                                // getBasicConstraints() is -1 for a certificate that is not a CA,
                                // so only end-entity certificates are kept.
                                if (x509Cert.getBasicConstraints() < 0) {
                                    log.debug("Certificado não é de CA");
                                    log.trace("Certificado: " + x509Cert.getSubjectX500Principal().getName());
                                    // No private key and an empty chain; only the label,
                                    // certificate and reader are attached here.
                                    Certificado certificado = new Certificado(alias, x509Cert, null, new Certificate[0]);
                                    certificado.setLeitora(leitora);
                                    result.put(alias, certificado);
                                }
                            } else {
                                // CertificateException is not an AssinadorException, so it escapes
                                // the per-object catch and ends the whole scan.
                                throw new CertificateException("O alias não está no formato esperado. Encontrado: ["
                                        + labelAttr[0].pValue.getClass() + "] = " + labelAttr[0].toString());
                            }
                        } catch (AssinadorException ex) {
                            log.error("Erro ao montar o certificado", ex);
                        }
                    }
                    log.debug("Executar busca");
                    objects = findObjects(sessionId, 1024);
                    log.trace("Objetos encontrados: " + objects.length);
                }
            } finally {
                log.debug("Concluir a pesquisa de certificados");
                findObjectsFinal(sessionId);
            }
        } finally {
            log.debug("Fechar sessão");
            closeSession(sessionId);
        }

        return result;
    }

    public String getNomeProvider() {
        return nomeProvider;
    }

    public String getDriver() {
        return driver;
    }

    public List<InformacaoLeitora> getInformacoesLeitora() {
        // Read-only view over the live list; callers cannot add or remove readers.
        return Collections.unmodifiableList(slots);
    }

    /**
     * Equality uses only nomeProvider and driver. The slot list and the loaded driver object are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GerenciadorLeitora)) {
            return false;
        }
        GerenciadorLeitora other = (GerenciadorLeitora) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (nomeProvider == null ? other.nomeProvider != null : !nomeProvider.equals(other.nomeProvider)) {
            return false;
        }
        if (driver == null ? other.driver != null : !driver.equals(other.driver)) {
            return false;
        }
        return true;
    }

    /**
     * Lets a subclass refuse equality with the base class while keeping equals symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof GerenciadorLeitora;
    }

    @Override
    public int hashCode() {
        // With both fields null: (1*59+43)*59+43 = 6061.
        final int prime = 59;
        int result = 1;
        result = result * prime + (nomeProvider == null ? 43 : nomeProvider.hashCode());
        result = result * prime + (driver == null ? 43 : driver.hashCode());
        return result;
    }

}
