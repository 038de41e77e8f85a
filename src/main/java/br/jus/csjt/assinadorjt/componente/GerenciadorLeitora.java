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
 * Classe que intermedeia as interações com a API PKCS#11 do SunPKCS11 usando Reflection.
 * Wraps the driver's PKCS#11 interface through the internal wrapper class, which is reached only
 * by reflection. It lists the slots with a token present and, for each one, loads the non-CA
 * certificates it holds.
 */
public class GerenciadorLeitora {
	/**
	 * All PKCS#11 functions are looked up by name on p11Class at every call and run through
	 * invoke. A missing or changed method therefore surfaces as a ConfiguracaoLeitoraException
	 * when it is called, not as a linkage error at load time.
	 */
	private static final Logger log = LoggerFactory.getLogger(GerenciadorLeitora.class);
	/**
	 * Nome da classe que sabe como interagir com a API
	 */
	private static final String PKCS11_CLASS = "sun.security.pkcs11.wrapper.PKCS11";
	/**
	 * Lista de {@link InformacaoLeitora} encontrados
	 */
	private final List<InformacaoLeitora> slots = new ArrayList<>();
	/**
	 * Classe carregada
	 */
	private Class<? extends Object> p11Class;
	/**
	 * Instância da classe da API
	 */
	private Object p11;
	/**
	 * Nome do provider Java
	 */
	private String nomeProvider;
	/**
	 * Driver utilizado
	 */
	private String driver;

	/**
	 * Construtor
	 * Fails with TokenAusenteException when no slot has a token present. Any driver or reflection
	 * failure during setup is raised as ConfiguracaoLeitoraException.
	 * @param nomeProvider	Nome do provider
	 * @param driver		Driver solicitado
	 * @throws ConfiguracaoLeitoraException Erro na carga da API
	 * @throws TokenAusenteException Não detectou token no leitor
	 * @throws AssinadorException Erro na obtenção de certificados
	 * @throws CertificateException Erro na obtenção de certificados
	 */
	public GerenciadorLeitora(String nomeProvider, String driver) 
			throws ConfiguracaoLeitoraException, TokenAusenteException, AssinadorException, CertificateException {
		log.trace("Entrou em GerenciadorLeitora(" + nomeProvider + ", " + driver + ")");
		log.debug("Carregar classe PKCS11");
		// The class must be loaded first, because inicializarObjetoP11 reads p11Class. p11 must
		// exist before getSlots and any other call below. If either step throws, the constructor
		// fails and no manager is created.
		this.inicializarClasseP11();
		log.debug("Carregar driver");
		this.inicializarObjetoP11(driver);
		this.nomeProvider = nomeProvider;
		this.driver = driver;
		
		log.debug("Obter lista de slots");
		// Only slots with a token present are returned. An empty array is reported as
		// TokenAusenteException, never as a manager with no readers.
		long currentSlots[] = this.getSlots();
		log.trace("Slots encontrados: " + currentSlots.length);
		
		if (currentSlots.length == 0) {
			throw new TokenAusenteException();
		}
		
		log.debug("Criar leitoras");
		// A failure in any slot aborts the whole constructor. So a built manager always holds
		// every token slot found, each with its certificates already read.
		for (long slot : currentSlots) {
			log.debug("Criar leitora para slot " + slot);
			InformacaoLeitora slotInfo = new InformacaoLeitora(this, slot);

			this.recarregarInfo(slotInfo, slot);
			log.debug("Procurar certificados presentes");
			slotInfo.setCertificados(this.encontrarCertificadosFinais(slotInfo));
			slots.add(slotInfo);
		}
	}
	
	/**
	 * Recarrega informações da leitora no objeto
	 * Each call adds the current slot and token info to slotInfo.
	 * @param slotInfo	Objeto a ser atualizado
	 * @param slot		Número do slot que deve ser recarregado
	 * @throws ConfiguracaoLeitoraException Erro ao obter dados do slot ou token
	 */
	public final void recarregarInfo(InformacaoLeitora slotInfo, long slot) throws ConfiguracaoLeitoraException {
		// This method is final because the constructor calls it. A subclass override can then
		// never run on a partly built object.
		log.debug("Obter informação do slot");
		slotInfo.add(this.getSlotInfo(slot));
		log.debug("Obter informações do token");
		slotInfo.add(this.getTokenInfo(slot));
	}
	
	/**
	 * Carrega a classe {@link #p11Class}
	 */
	private void inicializarClasseP11() throws ConfiguracaoLeitoraException {
		try {
			p11Class = Class.forName(PKCS11_CLASS);
		} catch (ClassNotFoundException e) {
			log.error("Erro ao carregar a classe PKCS11", e);
			throw new ConfiguracaoLeitoraException("Classe " + PKCS11_CLASS 
					+ " não encontrada.", e);
		}
	}

	/**
	 * Carrega o objeto {@link #p11} (inicializa o driver)
	 * @param driver	Driver solicitado
	 * @throws ConfiguracaoLeitoraException Erro ao instanciar o objeto
	 */
	private void inicializarObjetoP11(String driver) throws ConfiguracaoLeitoraException {
		try {
			Method getInstanceMethod = p11Class.getDeclaredMethod("getInstance", 
					String.class, String.class, Class.forName("sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS"), boolean.class);
			// The null target works only because getInstance is static. The library named by
			// driver is entered through C_GetFunctionList, the entry point PKCS#11 defines for
			// getting its function table.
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
			// This message is shared with InvocationTargetException, which wraps whatever
			// getInstance itself threw. The driver's own error is kept as the cause.
			log.error("Erro ao inicializar objeto PKCS11", e);
			throw new ConfiguracaoLeitoraException("Argumentos inválidos enviados ao método 'getInstance'", e);
		}
	}

	/**
	 * Obtém os slots que têm token presente.<br />
	 * Executa o método C_GetSlotList(true)
	 * @return	Lista de slots
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private long[] getSlots() throws ConfiguracaoLeitoraException {
		try {
			Method metodo = p11Class.getDeclaredMethod("C_GetSlotList", boolean.class);
			// true restricts the list to slots whose token is present.
			return (long[])metodo.invoke(p11, true);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_GetSlotList");
		}
	}

	/**
	 * Obtem informações do slot
	 * @param slot		Número do slot
	 * @return			CK_SLOT_INFO
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private CK_SLOT_INFO getSlotInfo(long slot) throws ConfiguracaoLeitoraException {
		try {
			Method metodo = p11Class.getDeclaredMethod("C_GetSlotInfo", long.class);
			return (CK_SLOT_INFO)metodo.invoke(p11, slot);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_GetSlotInfo");
		}
	}

	/**
	 * Obtem informações do token
	 * @param slot	Número do slot
	 * @return		CK_TOKEN_INFO
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private CK_TOKEN_INFO getTokenInfo(long slot) throws ConfiguracaoLeitoraException {
		try {
			Method getTokenInfoMethod = p11Class.getDeclaredMethod("C_GetTokenInfo", long.class);
			return (CK_TOKEN_INFO) getTokenInfoMethod.invoke(p11, slot);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_GetTokenInfo");
		}
	}

	/**
	 * Abre a sessão
	 * @param slotId	Número do slot que deve ser aberto
	 * @return			Sessão aberta
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private long openSession(long slotId) throws ConfiguracaoLeitoraException {
		try {
			// The null application data and null notify callback mean the session receives no
			// callbacks.
			Method openSessionMethod = p11Class.getDeclaredMethod("C_OpenSession", 
					long.class, long.class, Object.class, CK_NOTIFY.class);
			return (Long) openSessionMethod.invoke(p11, 
					slotId, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_OpenSession");
		}
	}

	/**
	 * Iniciar uma pesquisa por objetos
	 * @param sessionId	Número da sessão
	 * @param template	Atributos a serem pesquisados
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private void findObjectsInit(long sessionId, CK_ATTRIBUTE[] template) throws ConfiguracaoLeitoraException {
		try {
			Method findObjectsInit = p11Class.getDeclaredMethod("C_FindObjectsInit", 
					long.class, CK_ATTRIBUTE[].class);
			findObjectsInit.invoke(p11, sessionId, template);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_FindObjectsInit");
		}
	}

	/**
	 * Executa a pesquisa por objetos
	 * @param sessionId		Número da sessão
	 * @param maxResult		Tamanho máximo da resposta
	 * @return				Lista de objectIds encontrados
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private long[] findObjects(long sessionId, long maxResult) throws ConfiguracaoLeitoraException {
		try {
			Method findObjectsMethod = p11Class.getDeclaredMethod("C_FindObjects", 
					long.class, long.class);
			// maxResult caps only one call. Callers must repeat the call until it returns an empty
			// array.
			return (long[])findObjectsMethod.invoke(p11, sessionId, maxResult);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_FindObjects");
		}
	}

	/**
	 * Conclui a pesquisa por objetos
	 * @param sessionId		Número da sessão
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private void findObjectsFinal(long sessionId) throws ConfiguracaoLeitoraException {
		try {
			Method findObjectsFinalMethod = p11Class.getDeclaredMethod("C_FindObjectsFinal", 
					long.class);
			findObjectsFinalMethod.invoke(p11, sessionId);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_FindObjectsFinal");
		}
	}

	/**
	 * Fazer login no token
	 * @param sessionId		Número da sessão
	 * @param pin			Senha
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private void login(long sessionId, char[] pin) throws ConfiguracaoLeitoraException {
		try {
			Method login = p11Class.getDeclaredMethod("C_Login", 
					long.class, long.class, char[].class);
			// Logs in as the normal user (CKU_USER), not the security officer.
			login.invoke(p11, sessionId, PKCS11Constants.CKU_USER, pin);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			throw tratarExcecaoReflection(ex, "C_Login");
		}
	}

	/**
	 * Desfaz o login no token
	 * @param sessionId		Número da sessão
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private void logout(long sessionId) throws ConfiguracaoLeitoraException {
		try {
			Method logout = p11Class.getDeclaredMethod("C_Logout", long.class);
			logout.invoke(p11, sessionId);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
			throw tratarExcecaoReflection(ex, "C_Logout");
		}
	}

	/**
	 * Fecha a sessão atual
	 * @param sessionId	Número da sessão
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	private void closeSession(long sessionId) throws ConfiguracaoLeitoraException {
		try {
			Method closeSessionMethod = p11Class.getDeclaredMethod("C_CloseSession", 
					long.class);
			closeSessionMethod.invoke(p11, sessionId);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_CloseSession");
		}
	}

	/**
	 * Método para obter os valores dos atributos de um certificado no token
	 * @param sessionId	Número da sessão
	 * @param objectId	Número do objeto (certificado)
	 * @param attrs		Atributos a serem obtidos
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	public void getAttributeValue(long sessionId, long objectId, CK_ATTRIBUTE[] attrs) throws ConfiguracaoLeitoraException {
		// The driver writes the values into the pValue of the attrs passed in. Callers read
		// attrs[i] after this returns.
		try {
			Method getAttributeValueMethod = p11Class.getDeclaredMethod("C_GetAttributeValue", 
					long.class, long.class, CK_ATTRIBUTE[].class);
			
			getAttributeValueMethod.invoke(p11, sessionId, objectId, attrs);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw tratarExcecaoReflection(e, "C_GetAttributeValue");
		}
	}
	
	/**
	 * Trata exceções de Reflection quando chama as funções do PKCS11 através dela.
	 * @param e				Exceção capturada
	 * @param nomeFuncao	Nome da Função chamada que originou a exceção
	 * @return				ConfiguracaoLeitoraException com mensagem adequada
	 */
	private ConfiguracaoLeitoraException tratarExcecaoReflection(Exception e, String nomeFuncao) {
		// This returns rather than throws, so callers can write "throw
		// tratarExcecaoReflection(...)" and the compiler sees the method end. Every error is
		// logged here as well as thrown.
		log.error("Erro ao chamar a função " + nomeFuncao, e);
		if (e instanceof NoSuchMethodException) {
			return new ConfiguracaoLeitoraException("Método '" + nomeFuncao + "' não encontrado na classe PKCS11.", e);
		} else if (e instanceof SecurityException || e instanceof IllegalAccessException) {
			return new ConfiguracaoLeitoraException("Acesso negado ao método '" + nomeFuncao + "'", e);
		} else if (e instanceof IllegalArgumentException) {
			return new ConfiguracaoLeitoraException("Parâmetros incorretos na chamada do método '" + nomeFuncao + "'", e);
		} else if (e instanceof InvocationTargetException) {
			return new ConfiguracaoLeitoraException("Método '" + nomeFuncao + "' lançou um erro.", e);
		} else {
			return new ConfiguracaoLeitoraException("Erro não determinado: " + e.getMessage(), e);
		}
	}

	/**
	 * Envia o PIN informado para tentar se autenticar no token
	 * Any ConfiguracaoLeitoraException from the login is reported as a wrong PIN, including
	 * reflection failures. Errors from opening or closing the session still propagate. The session
	 * is always closed, whatever the login result.
	 * @param leitora	leitora solicitada
	 * @param pin		Senha digitada pelo usuário
	 * @return	Verdadeiro se autenticou; <br />Falso se não autenticou
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 */
	public boolean validarPin(InformacaoLeitora leitora, char[] pin) throws ConfiguracaoLeitoraException {
		// Any ConfiguracaoLeitoraException from C_Login yields false, whatever its cause. A
		// failure of openSession happens before the try and is thrown, not treated as a wrong PIN.
		// The session is always closed; if closing throws, that error replaces the result.
		boolean result = false;
		
		long sessao = this.openSession(leitora.getSlot());
		
		try {
			this.login(sessao, pin);
			result = true;
		} catch (ConfiguracaoLeitoraException e) {
			log.warn("Pin incorreto");
			result = false;
		} finally {
			this.closeSession(sessao);
		}

		return result;
	}
	
	/**
	 * Obtém os certificados finais (não CA) presentes no token conectado
	 * @param leitora					leitora solicitada
	 * @return							Certificados finais indexados pelo alias
	 * @throws ConfiguracaoLeitoraException Erro ao chamar o método
	 * @throws CertificateException	Certificado com formato não conhecido
	 */
	private Map<String, Certificado> encontrarCertificadosFinais(InformacaoLeitora leitora) throws ConfiguracaoLeitoraException, CertificateException {
		log.trace("Entrou em encontrarCertificadosFinais");

		// The result is keyed by alias, and so is certs. If two certificates have the same label,
		// the one read later replaces the earlier one.
		Map<String, Certificado> result = new HashMap<>();
		log.debug("Abrir sessão para a leitora");
		
		// The blocks are nested so that the inner finally runs findObjectsFinal before the outer
		// one closes the session. The search is always ended before the session goes away, even
		// when parsing throws.
		long sessao = this.openSession(leitora.getSlot());
		
		try {
			// CKA_CLASS (0) = CKO_CERTIFICATE (1)
			CK_ATTRIBUTE[] templateCertificate = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE)
			};

			log.debug("Iniciar pesquisa por certificados");
			this.findObjectsInit(sessao, templateCertificate);
			
			try {
				log.debug("Executar busca");
				// Results come in batches of at most 1024. The while loop keeps asking until an
				// empty batch, so tokens with more objects are fully read.
				long objects[] = this.findObjects(sessao, 1024);
				log.trace("Objetos encontrados: " + objects.length);
				Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
				while (objects.length > 0) {
					for (long objectId : objects) {
						// CKA_LABEL (3)
						CK_ATTRIBUTE[] labelAttr = new CK_ATTRIBUTE[] {
							new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)
						};
						
						// Obter o ALIAS
						log.debug("Obter atributos label");
						this.getAttributeValue(sessao, objectId, labelAttr);
						
						// A missing label falls back to the object handle in decimal. For example,
						// objectId 42 becomes the alias "42".
						if (labelAttr[0].pValue == null) {
							log.warn("Foi encontrado um label vazio no certificado (objectId=" + objectId + ")");
							labelAttr[0].pValue = String.valueOf(objectId).toCharArray();
						}
						
						// Any other label type throws CertificateException. This stops the scan
						// and the whole constructor.
						if (! (labelAttr[0].pValue instanceof char[])) {
							throw new CertificateException("O alias não está no formato esperado. Encontrado: [" + 
									labelAttr[0].pValue.getClass() + "] = " + labelAttr[0].toString());
						}

						String alias = new String(labelAttr[0].getCharArray());
						log.trace("Label: " + alias);
						
						CK_ATTRIBUTE[] testAttrs = new CK_ATTRIBUTE[] {
							new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
							new CK_ATTRIBUTE(PKCS11Constants.CKA_TRUSTED)
						};
						
						
						log.debug("Obter valores que serão usados pelo SunPKCS11, de forma a detectar problemas antecipadamente");
						// These values are requested only so that the driver fails here, during
						// the scan, instead of later inside SunPKCS11. The returned values are not
						// used.
						this.getAttributeValue(sessao, objectId, testAttrs);
						
						// Obter o certificado atual (CKA_VALUE = 0x11)
						CK_ATTRIBUTE[] certAttr = new CK_ATTRIBUTE[] {
							new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)
						};
						
						log.debug("Obter atributo value");
						this.getAttributeValue(sessao, objectId, certAttr);
						
						log.debug("Criar fábrica para certificados X.509");
						CertificateFactory cf = CertificateFactory.getInstance("X.509");
						
						log.debug("Criar certificado X509 a partir do value");
						// A value that does not parse as X.509 throws CertificateException and
						// ends the scan. The finally blocks still close the search and the
						// session.
						X509Certificate x509Cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certAttr[0].getByteArray()));
						
						certs.put(alias, x509Cert);
					}
					
					log.debug("Executar busca");
					objects = this.findObjects(sessao, 1024);
					log.trace("Objetos encontrados: " + objects.length);
				}

				// Remover os certificados intermediários e confiáveis da lista
				try {
					// One chain is built from every certificate on the token, end certificates
					// included. It starts at the latest notBefore, and this same chain is attached
					// to each end certificate below.
					List<X509Certificate> cadeiaDeCertificados = Util.ordenarCertChain(certs.values().toArray(new X509Certificate[0]));
					for (Map.Entry<String, X509Certificate> entry : certs.entrySet()) {
						String alias = entry.getKey();
						X509Certificate x509Cert = entry.getValue();
						// getBasicConstraints is -1 for a non-CA certificate. CA certificates are
						// left out of the result but still take part in the chain above.
						if (x509Cert.getBasicConstraints() < 0) {
							// É um certificado final (pode ser de pessoa ou de equipamento)
							log.debug("Certificado não é de CA");
							log.trace("Certificado: " + x509Cert.getSubjectX500Principal().getName());
							Certificado certificado = new Certificado(alias, x509Cert, null, cadeiaDeCertificados.toArray(new Certificate[0]));
							certificado.setLeitora(leitora);
							
							result.put(alias, certificado);
						}
					}
				} catch (AssinadorException ex) {
					// The loop stops at the first failing Certificado. Entries added before it are
					// still returned.
					log.error("Erro ao montar o certificado", ex);
				}
			} finally {
				log.debug("Concluir a pesquisa de certificados");
				this.findObjectsFinal(sessao);
			}
		} finally {
			log.debug("Fechar sessão");
			this.closeSession(sessao);
		}
		return result;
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
		// canEqual keeps equals symmetric when a subclass overrides it. Only nomeProvider and
		// driver decide equality; slots and p11 are ignored.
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
		final int prime = 59;
		int result = 1;
		// This uses the same two fields as equals, with 43 for null. For example, both null gives
		// (1*59+43)*59+43 = 6061.
		result = result * prime + (nomeProvider == null ? 43 : nomeProvider.hashCode());
		result = result * prime + (driver == null ? 43 : driver.hashCode());
		return result;
	}

	/**
	 * @return the nomeProvider
	 */
	public String getNomeProvider() {
		return nomeProvider;
	}

	/**
	 * @return the driver
	 */
	public String getDriver() {
		return driver;
	}

	/**
	 * @return the informacoesLeitora
	 */
	public List<InformacaoLeitora> getInformacoesLeitora() {
		// The view cannot add or remove readers. The InformacaoLeitora objects it holds can still
		// be changed.
		return Collections.unmodifiableList(slots);
	}
}
