package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.AcaoCanceladaUsuarioException;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.exception.KeyStoreFromProviderException;
import br.jus.csjt.assinadorjt.exception.TokenAusenteException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DriverLeitora;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;
import br.jus.csjt.assinadorjt.pojo.MecanismoAcesso;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;
import br.jus.csjt.assinadorjt.pojo.SolicitarPin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;

public class GerenciadorKeystore {

	private static final Logger			log					= LoggerFactory.getLogger(GerenciadorKeystore.class);
	public static final String			MSCAPI_PROVIDER		= "SunMSCAPI";
	public static final String			PKCS11_PROVIDER		= "SunPKCS11";
	public static final String			PKCS11_KEYSTORE		= "PKCS11";
	public static final String			MSCAPI_KEYSTORE		= "Windows-MY";

	private static GerenciadorKeystore	instance;

	private char[]						pin;
	private String						nomeDriver;
	private String						caminhoDriver;
	private String						alias;

	private GerenciadorKeystore() {

	}

	public static GerenciadorKeystore getInstance() {
		if (instance == null) {
			instance = new GerenciadorKeystore();
		}

		return instance;
	}

	/**
	 * Clearing all four fields forces the next obterCertificado to prompt for the PIN and select
	 * the certificate again, with the alias taken from user properties.
	 */
	public void limparEstadoAtual() {
		this.pin = null;
		this.nomeDriver = null;
		this.caminhoDriver = null;
		this.alias = null;
	}

	public Certificado obterCertificado() throws AssinadorException {
		String quandoSolicitarPin = UsuarioProperties.get("quando.solicitar.pin.default");
		SolicitarPin solicitarPin = SolicitarPin.of(quandoSolicitarPin);

		String isCertificadoA1 = UsuarioProperties.get("usar.certificado.a1");
		if (isCertificadoA1 != null && Boolean.valueOf(isCertificadoA1)) {
			log.debug("Tipo de certificado A1");
			try {
				KeyStore keystore = null;
				log.debug("Obter opção de seleção do PIN");
				log.trace("Selecao do PIN: " + solicitarPin);

				// SEMPRE discards the cached PIN so that the loop below always prompts.
				if (solicitarPin.equals(SolicitarPin.SEMPRE)) {
					log.debug("Zerar o pin interno");
					this.pin = null;
				}

				log.debug("Obter local do certificado A1");
				String localCertificado = UsuarioProperties.get("local.certificado.a1");
				log.trace("Local Certificado A1: " + localCertificado);

				log.debug("Obter Keystore PKCS12");
				keystore = KeyStore.getInstance("pkcs12");

				// Keeps the text after the last separator, so "/home/u/cert.p12" gives "cert.p12".
				// With no separator, lastIndexOf is -1 and the whole path is kept.
				String nomeDoArquivo = localCertificado.substring(
						localCertificado.lastIndexOf(System.getProperty("file.separator")) + 1,
						localCertificado.length());
				log.trace("Nome arquivo para seleção do PIN: " + nomeDoArquivo);

				log.debug("Criar tela de digitação do PIN");
				PINCallbackHandler pinCallbackHandlernew = new PINCallbackHandler(nomeDoArquivo);

				// Loops until the file opens with a candidate PIN. An IOException from load is
				// treated as a wrong PIN: it clears the cache and prompts again. A null PIN from
				// the prompt ends the loop as a cancellation.
				do {
					log.debug("Iniciar digitação/validação do PIN");
					char[] pinCandidato = this.pin;
					if (solicitarPin.equals(SolicitarPin.SEMPRE) || pinCandidato == null) {
						log.debug("Solicitar o PIN");
						pinCandidato = pinCallbackHandlernew.solicitarPIN();
					} else if (solicitarPin.equals(SolicitarPin.CONFIRMACAO)) {
						log.debug("Confirmar uso do certificado, pois PIN já foi solicitado antes");
						this.solicitarApenasConfirmacao(localCertificado);
					}

					if (pinCandidato == null) {
						throw new AssinadorException("Ação cancelada pelo usuário");
					}

					try (InputStream entrada = new FileInputStream(localCertificado)) {
						log.debug("Carregar keystore");
						keystore.load(entrada, pinCandidato);
						log.debug("Keystore carregada com sucesso. Atualizar o PIN");
						// The PIN is cached only after a successful load, and that is what ends
						// the loop.
						this.pin = pinCandidato;
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(null, "O PIN digitado não está correto!", "PIN Inválido",
								JOptionPane.ERROR_MESSAGE);
						log.error("Erro ao fornecer a senha", ex);
						this.pin = null;
					}
				} while (this.pin == null);

				log.debug("Obter aliases");
				Enumeration<String> aliases = keystore.aliases();
				String aliasAtual;
				X509Certificate certificadoX509;
				PrivateKey chavePrivada;
				Certificate[] cadeiaCertificado;
				boolean existeCadeiaCertificados = false;
				if (!aliases.hasMoreElements()) {
					throw new AssinadorException("Token não possui certificados.");
				}
				// Takes the first alias that has a non-empty chain, reading its key with the PIN
				// that opened the file. Running out of aliases before finding one is an error.
				do {
					if (!aliases.hasMoreElements()) {
						throw new AssinadorException("Certificado(s) do token não possui(em) uma cadeia de certificados");
					}

					log.debug("Obter próximo alias");
					aliasAtual = aliases.nextElement();
					log.trace("Alias: " + aliasAtual);

					log.debug("Carregando certificado X509");
					certificadoX509 = (X509Certificate) keystore.getCertificate(aliasAtual);
					log.debug("Carregando chave privada");
					chavePrivada = (PrivateKey) keystore.getKey(aliasAtual, this.pin);
					log.debug("Carregando cadeia de certificados");
					cadeiaCertificado = keystore.getCertificateChain(aliasAtual);
					existeCadeiaCertificados = cadeiaCertificado.length > 0;
					log.trace("existeCadeiaCertificados: " + existeCadeiaCertificados);
				} while (!existeCadeiaCertificados);

				log.debug("Criar certificado");
				Certificado cert = new Certificado(aliasAtual, certificadoX509, chavePrivada, cadeiaCertificado);
				cert.setProvider(keystore.getProvider());
				return cert;
			} catch (KeyStoreException e) {
				throw tratarKeystoreException(e);
			} catch (UnrecoverableKeyException e) {
				throw new AssinadorException("Erro ao carregar chave da keystore: " + e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				throw new AssinadorException("Erro ao carregar chave com algoritmo PKCS11: " + e.getMessage(), e);
			} catch (AcaoCanceladaUsuarioException ex) {
				throw new AssinadorException("Ação cancelada pelo usuário");
			} catch (CertificateException e) {
				throw new AssinadorException("Erro ao preparar Keystore " + e.getMessage(), e);
			}
		} else {
			log.debug("Tipo de certificado A3");
			try {
				Provider provider;
				log.debug("Encontrar certificados presentes");
				Map<String, Certificado> certificadosEncontrados = this.encontrarCertificados();
				Certificado certificadoAtual;

				log.debug("Ver se o certificado anterior está na lista de certificados encontrados");
				Optional<Certificado> certificadoAnterior = certificadosEncontrados.entrySet().stream().filter(
						entry -> {
							String aliasAtual = entry.getKey();
							Certificado certAtual = entry.getValue();
							// && binds tighter than ||, so a certificate without a reader matches
							// on alias alone. A reader-backed certificate must also match the
							// stored provider name and driver path.
							boolean mesmaLeitora = certAtual.getLeitora() == null || certAtual.getLeitora()
									.getGerenciadorLeitora().getNomeProvider().equals(this.nomeDriver)
									&& certAtual.getLeitora().getGerenciadorLeitora().getDriver()
											.equals(this.caminhoDriver);
							return mesmaLeitora && aliasAtual.equals(this.alias);
						}).map(entry -> entry.getValue())
						.findFirst();

				log.trace("certificadoAnterior.isPresent(): " + certificadoAnterior.isPresent());
				log.trace("quandoPedirPin = " + solicitarPin);

				// The PIN is asked again when the previous certificate is gone, no PIN is cached,
				// or the policy is SEMPRE. Otherwise the cached PIN is reused after being checked
				// again.
				if (!certificadoAnterior.isPresent() || this.pin == null || solicitarPin.equals(SolicitarPin.SEMPRE)) {
					log.debug("Pedir pin");

					// An alias already held in memory takes precedence over the one saved in
					// properties.
					if (this.alias == null) {
						alias = UsuarioProperties.get("alias");
					}
					log.trace("Alias preferencial: " + alias);

					PINCallbackHandler pinHandler = new PINCallbackHandler(certificadosEncontrados, this.alias);

					Certificado certificadoCandidato = null;
					String aliasSelecionado = null;
					boolean pinValido = false;
					char[] pinCandidato;

					// Repeats until the PIN validates against the certificate picked in the same
					// window; this loop is left without a valid PIN only through an exception.
					do {
						log.debug("Mostrar janela dos certificados e PIN");
						pinCandidato = pinHandler.solicitarPIN();
						aliasSelecionado = pinHandler.getAliasSelecionado();
						certificadoCandidato = certificadosEncontrados.get(aliasSelecionado);

						log.debug("Tentar validar o pin");
						pinValido = certificadoCandidato.validarPin(pinCandidato);
						if (!pinValido) {
							JOptionPane.showMessageDialog(null, "O PIN digitado não está correto!", "PIN Inválido",
									JOptionPane.ERROR_MESSAGE);
						}
					} while (!pinValido);

					this.pin = pinCandidato;
					log.trace("Alias selecionado: " + aliasSelecionado);
					certificadoAtual = certificadosEncontrados.get(aliasSelecionado);
				} else {
					if (solicitarPin.equals(SolicitarPin.CONFIRMACAO)) {
						log.debug("Solicitar apenas confirmação");
						this.solicitarApenasConfirmacao(certificadoAnterior.get().getCommonName());
						validarPinArmazenado(certificadosEncontrados, certificadoAnterior.get());
						certificadoAtual = certificadoAnterior.get();
					} else {
						log.debug("Não solicitar nada");
						validarPinArmazenado(certificadosEncontrados, certificadoAnterior.get());
						certificadoAtual = certificadoAnterior.get();
					}

				}

				if (certificadoAtual != null) {
					log.debug("Certificado selecionado: "
							+ certificadoAtual.getX509Certificate().getSubjectX500Principal().getName());
					log.debug("Guardar as informações definidoras do certificado");
					if (certificadoAtual.getLeitora() != null) {
						nomeDriver = certificadoAtual.getLeitora().getGerenciadorLeitora().getNomeProvider();
						caminhoDriver = certificadoAtual.getLeitora().getGerenciadorLeitora().getDriver();
					}
					// The stored alias and driver become the identity used to recognise this
					// certificate on the next call, and they are also persisted in user
					// properties.
					this.alias = certificadoAtual.getEmitidoPara();

					log.debug("Gravar as informações no arquivo de propriedades do usuário");
					if (certificadoAtual.getLeitora() != null) {
						UsuarioProperties.gravar("nome.driver", nomeDriver);
						UsuarioProperties.gravar("caminho.driver", caminhoDriver);
					}
					UsuarioProperties.gravar("alias", alias);

					// Fechar demais leitoras
					log.debug("Liberar leitoras não utilizadas");
					// Closes every SunPKCS11-backed certificate in the map, the selected one
					// included. A failure on one reader is logged and does not stop the others.
					certificadosEncontrados.forEach(((aliasCertificado, certificado) -> {
						try {
							if (certificado.getProvider() instanceof SunPKCS11) {
								certificado.close();
							}
						} catch (ConfiguracaoLeitoraException ex) {
							log.warn("Problema ao limpar uma leitora: " + ex.getMessage(), ex);
						}
					}));

					// Obter provider para poder utilizar no proximo passo - preparar KeyStore
					log.debug("Obter provider");
					provider = certificadoAtual.getProvider();

					// Preparar keystore
					log.debug("Preparar keystore");
					// The keystore is built anew from the selected provider, so its login goes
					// through the callback that supplies the cached PIN.
					KeyStore keystore = this.prepararKeystore(provider);

					// Obter aliases e confirmar se o alias requerido realmente existe
					log.debug("Obter lista de aliases");
					Enumeration<String> aliases = keystore.aliases();
					if (!aliases.hasMoreElements()) {
						throw new AssinadorException("Token não possui certificados.");
					}

					log.debug("Obter o certificado para o alias selecionado");
					// Only the entry whose alias equals the stored alias is returned. Entries with
					// an unreadable key or an empty chain are skipped, and running out of aliases
					// ends in the exception below.
					while (aliases.hasMoreElements()) {
						String aliasAtual = aliases.nextElement();

						log.trace("aliasAtual = " + aliasAtual);
						if (aliasAtual.equals(this.alias)) {
							log.debug("Alias encontrado");
							try {
								log.debug("Obter certificado da keystore");
								X509Certificate certificadoX509 = (X509Certificate) keystore.getCertificate(aliasAtual);
								log.debug("Obter chave privada");
								// No password is passed here; the PIN reaches the keystore through
								// the builder's callback.
								PrivateKey chavePrivada = (PrivateKey) keystore.getKey(aliasAtual, null);
								log.debug("Obter cadeia de certificados");
								Certificate[] cadeiaCertificado = keystore.getCertificateChain(aliasAtual);
								log.trace("cadeiaCertificado: " + cadeiaCertificado.length);
								boolean existeCadeiaCertificados = cadeiaCertificado.length > 0;
								if (existeCadeiaCertificados) {
									log.debug("Criar certificado que será retornado");
									Certificado cert = new Certificado(aliasAtual, certificadoX509, chavePrivada,
											cadeiaCertificado);
									cert.setLeitora(certificadoAtual.getLeitora());
									cert.setProvider(certificadoAtual.getProvider());
									return cert;
								}
							} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
								log.warn("Certificado inválido: alias" + aliasAtual + ", mensagem: " + e.getMessage());
							}
						}
					}
				}

				// Nenhum certificado foi selecionado
				throw new AssinadorException("Não foi possível selecionar um certificado");

			} catch (KeyStoreException e) {
				throw tratarKeystoreException(e);
			} catch (AcaoCanceladaUsuarioException ex) {
				throw new AssinadorException("Ação cancelada pelo usuário");
			} catch (IOException | ConfiguracaoLeitoraException ex) {
				throw new AssinadorException("Erro interno", ex);
			}
		}
	}

	/**
	 * Starts from the cached PIN and prompts until a PIN validates for the previous certificate,
	 * then caches that PIN.
	 */
	private void validarPinArmazenado(Map<String, Certificado> certificadosEncontrados,
			Certificado certificadoAnterior) throws ConfiguracaoLeitoraException, AcaoCanceladaUsuarioException {
		PINCallbackHandler pinHandler = new PINCallbackHandler(certificadosEncontrados, this.alias);
		char[] pinCandidato = this.pin;
		while (!certificadoAnterior.validarPin(pinCandidato)) {
			log.debug("Mostrar janela dos certificados e PIN");
			pinCandidato = pinHandler.solicitarPIN();
		}
		this.pin = pinCandidato;
	}

	/**
	 * A null object counts as compatible; only a non-null object of another type is rejected, with
	 * a warning.
	 */
	private boolean classeCompativel(Object objeto, Class<?> classeEsperada) {
		boolean result = true;
		if (objeto != null && !classeEsperada.isInstance(objeto)) {
			log.warn(String.format("O objeto da classe %s não é compatível com a classe %s",
					objeto.getClass().getName(), classeEsperada.getName()));
			result = false;
		}
		return result;
	}

	/**
	 * Renames each Windows-MY entry to "alias - hash of its first certificate". For example, alias
	 * "Token" with hash 12345 becomes "Token - 12345". This gives entries that share a name
	 * distinct aliases, so they do not overwrite each other in the map keyed by alias. An entry
	 * whose alias already equals the hash is left as it is.
	 */
	protected void consertarAliasesKeyStore(KeyStore keyStore) throws KeyStoreException {
		log.trace("Entrou em consertarAliasesKeyStore");

		// Reads private JDK fields by reflection. Any failure, such as a missing field or denied
		// access, is rethrown as KeyStoreException, and the MSCAPI lookup that called this then
		// yields no certificates.
		try {
			Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
			field.setAccessible(true);
			if (!this.classeCompativel(field.get(keyStore), KeyStoreSpi.class)) {
				return;
			}

			KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);
			// Only the MSCAPI "MY" store is altered; any other keystore passes through unchanged.
			if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {
				field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
				field.setAccessible(true);
				if (!this.classeCompativel(field.get(keyStoreVeritable), Collection.class)) {
					return;
				}

				Collection entries = (Collection) field.get(keyStoreVeritable);

				for (Object entry : entries) {
					field = entry.getClass().getDeclaredField("certChain");
					field.setAccessible(true);
					// A field of an unexpected type stops the whole pass, leaving this entry and
					// all later ones with their current aliases.
					if (!this.classeCompativel(field.get(entry), X509Certificate[].class)) {
						return;
					}

					X509Certificate[] certificates = (X509Certificate[]) field.get(entry);
					String hashCode = Integer.toString(certificates[0].hashCode());
					field = entry.getClass().getDeclaredField("alias");
					field.setAccessible(true);
					if (!this.classeCompativel(field.get(entry), String.class)) {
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
		} catch (Exception exception) {
			log.error("Erro ao corrigir aliases na mscapi keystore.", exception);
			throw new KeyStoreException("Erro interno ao corrigir aliases na mscapi keystore.", exception);
		}
		log.debug("<< internalAfterLoadKeyStore()");
	}

	/**
	 * Returns only Windows-MY entries that have a private key, keyed by alias, with the key itself
	 * left null here. On other systems, or when the provider cannot be created, the map is empty.
	 * On a load error it holds whatever was read before the error.
	 */
	private Map<String, Certificado> obtemCertificadosMSCAPI() throws AssinadorException {
		Map<String, Certificado> result = new HashMap<>();

		if (SistemaOperacional.isWindows()) {
			KeyStore ksMscapi;
			try {
				log.debug("Obter SunMSCAPI");
				Provider sunMscapi = Security.getProvider("SunMSCAPI");
				if (sunMscapi == null) {
					// Registering the provider globally lets later lookups by name find it.
					log.debug("Criar a instância do Provider MSCAPI via reflection");
					try {
						Class c = Class.forName("sun.security.mscapi.SunMSCAPI");
						sunMscapi = (Provider) c.newInstance();
						Security.addProvider(sunMscapi);
					} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
						log.warn("Classe SunMSCAPI não foi encontrada");
					}
				}

				if (sunMscapi != null) {
					log.debug("Obter keystore Windows-MY");
					ksMscapi = KeyStore.getInstance("Windows-MY", sunMscapi);

					log.debug("Carregar a keystore Windows-MY");
					// Windows-MY takes no stream or password; it reads the current user's store.
					ksMscapi.load(null, null);

					log.debug("Consertar possíveis problemas com aliases");
					this.consertarAliasesKeyStore(ksMscapi);

					Enumeration<String> aliases;
					String aliasAtual;

					log.debug("Obter aliases");
					for (aliases = ksMscapi.aliases(); aliases.hasMoreElements();) {
						aliasAtual = aliases.nextElement();
						log.trace("aliasAtual = " + aliasAtual);
						if (ksMscapi.isKeyEntry(aliasAtual)) {
							log.debug("Criar certificado candidato");
							Certificado cert = new Certificado(aliasAtual,
									(X509Certificate) ksMscapi.getCertificate(aliasAtual), null,
									ksMscapi.getCertificateChain(aliasAtual));
							cert.setProvider(sunMscapi);
							result.put(aliasAtual, cert);
						} else {
							log.debug("Certificado não possui chave privada");
						}
					}
				}
			} catch (KeyStoreException | IOException | NoSuchAlgorithmException | java.security.cert.CertificateException ex) {
				log.error("Erro ao obter Keystore MSCAPI: ", ex);
			}
		}

		return result;
	}

	/**
	 * Sources are tried in this order: known PKCS11 drivers, then MSCAPI unless the mechanism is
	 * PKCS11 only, then a driver chosen in a dialog. Returns only a non-empty map; otherwise it
	 * keeps asking until the driver dialog is cancelled.
	 */
	private Map<String, Certificado> encontrarCertificados() throws AssinadorException {
		log.trace("Entrou em encontrarCertificados");
		Map<String, Certificado> result = new HashMap<>();

		MecanismoAcesso mecAcesso = MecanismoAcesso.of(UsuarioProperties.get("mecanismo.acesso"));
		log.trace("Mecanismo de acesso: " + mecAcesso);
		if (mecAcesso.equals(MecanismoAcesso.DEFAULT) || mecAcesso.equals(MecanismoAcesso.PKCS11)) {
			log.debug("Carregar lista de drivers PKCS11");
			try {
				DriverLeitoraList listaDrivers = new DriverLeitoraList();
				for (DriverLeitora driver : listaDrivers) {
					log.debug("Procurar driver " + driver.getNome());
					// For each driver, only the first variant path that exists on disk is loaded.
					for (String variante : driver.getVariantes()) {
						log.trace("Variante: " + variante);
						if (new File(variante).exists()) {
							log.debug("Variante encontrada");
							log.info("Driver selecionado: " + driver.getNome() + ", variante " + variante);
							result.putAll(this.carregarCertificados(driver.getNome(), variante));
							break;
						}
					}
				}
			} catch (CertificateException | RuntimeException ex) {
				// An error stops the scan of the remaining drivers but keeps the certificates
				// already collected.
				log.error("Erro ao obter certificados via PKCS11", ex);
			}
		}

		if (result.isEmpty() && !mecAcesso.equals(MecanismoAcesso.PKCS11)) {
			result.putAll(this.obtemCertificadosMSCAPI());
		}

		String nomeCandidato;
		String caminhoCandidato;
		// Apos uma tentativa sem sucesso, o driver passa a ser solicitado ao usuario
		boolean perguntarUsuario = false;
		while (result.isEmpty()) {
			nomeCandidato = UsuarioProperties.get("nome.driver");
			caminhoCandidato = UsuarioProperties.get("caminho.driver");
			log.debug("Não foram encontrados certificados. Tentar carregar o último driver selecionado pelo usuário");
			// On the first pass, a saved driver is reused only when its saved name is "usuario";
			// any other saved name leads straight to the dialog.
			if (perguntarUsuario || !"usuario".equals(nomeCandidato)) {
				log.debug("Perguntar ao usuário qual driver usar");
				nomeCandidato = "usuario";
				caminhoCandidato = this.abrirPopupDriverAusente();
			}

			log.debug("Carregar driver " + caminhoCandidato);
			try {
				result.putAll(this.carregarCertificados(nomeCandidato, caminhoCandidato));
			} catch (CertificateException ex) {
				log.error("Erro ao obter certificados via PKCS11", ex);
				// se der erro de inicializar pkcs11, tentar mscapi
				result.putAll(this.obtemCertificadosMSCAPI());
			}

			if (result.isEmpty()) {
				log.debug("Não foram encontrados certificados");
				perguntarUsuario = true;
			} else {
				log.debug("Certificados encontrados: " + result.size());
				// Only a driver that yielded certificates is remembered.
				this.nomeDriver = nomeCandidato;
				this.caminhoDriver = caminhoCandidato;
			}
		}

		return result;
	}

	/**
	 * Reader configuration errors and an absent token are swallowed and give an empty map, which
	 * sends the caller on to the next source or to the user. Certificates from later readers
	 * overwrite earlier ones with the same alias.
	 */
	private Map<String, Certificado> carregarCertificados(String nomeDriver, String caminhoDriver) throws AssinadorException, CertificateException {
		log.trace("Entrou em carregarCertificados");
		Map<String, Certificado> result = new HashMap<>();

		try {
			log.debug("O driver está presente no sistema operacional");
			GerenciadorLeitora gerenciador = this.carregarGerenciadorLeitora(nomeDriver,
					caminhoDriver);
			List<InformacaoLeitora> leitorasGerenciador = gerenciador.getInformacoesLeitora();

			log.debug("Iterar sobre as leitoras para obter seus certificados");
			leitorasGerenciador.forEach(leitora -> {
				result.putAll(leitora.getCertificados());
			});
		} catch (ConfiguracaoLeitoraException e) {
			log.debug("Configuracao invalida para a leitora, ignorando", e);
		} catch (TokenAusenteException e) {
			// Nao encontrou token no driver
			log.debug("Token nao encontrado no driver", e);
		}

		return result;
	}

	private void solicitarApenasConfirmacao(String nomeCertificado) throws AssinadorException {

		JFrame quadro = new JFrame();
		// The always-on-top owner keeps the confirmation dialog from being hidden behind other
		// windows.
		quadro.setAlwaysOnTop(true);
		JOptionPane painel = new JOptionPane("Confirma o uso do certificado \n\n" + nomeCertificado + "?",
				JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

		JDialog caixaDeDialogo = painel.createDialog(quadro, AssinadorProperties.ASSINADOR_NOME_LONG);
		Util.posicionaDialogoNoMonitorDoMouse(caixaDeDialogo);
		// Blocks until the modal dialog closes; only OK lets the call return normally.
		caixaDeDialogo.setVisible(true);

		// Fechar a janela sem escolher uma opcao equivale a cancelar
		Object resposta = painel.getValue();

		if (!(resposta instanceof Integer) || (Integer) resposta != JOptionPane.OK_OPTION) {
			throw new AssinadorException("Ação cancelada pelo usuário");
		}
	}

	private String abrirPopupDriverAusente() throws AssinadorException {
		// exibir popup
		SolicitarDriverDialog dialog = new SolicitarDriverDialog();
		int acaoUsuario = JOptionPane.showConfirmDialog(null,
				dialog,
				AssinadorProperties.ASSINADOR_NOME_LONG,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.ERROR_MESSAGE);

		if (acaoUsuario == JOptionPane.CANCEL_OPTION) {
			throw new AssinadorException("Ação cancelada pelo usuário");
		}

		return dialog.getCaminhoDriver();
	}

	private GerenciadorLeitora carregarGerenciadorLeitora(String nomeDriver, String caminhoDriver) throws ConfiguracaoLeitoraException, TokenAusenteException, AssinadorException, CertificateException {
		return new GerenciadorLeitora(nomeDriver, caminhoDriver);
	}

	/**
	 * Uses Windows-MY only for SunMSCAPI on Windows; every other provider is opened as PKCS11.
	 */
	private KeyStore prepararKeystore(Provider provider) throws KeyStoreException, AssinadorException {
		log.debug("Entrou em prepararkeystore");
		KeyStore keystore;
		String keystoreName = "PKCS11";

		// Ver se é windows e estamos utilizando o SunMSCAPI
		if (SistemaOperacional.isWindows() && provider.getName().equals("SunMSCAPI")) {
			log.debug("Carregar keystore Windows-MY");
			keystoreName = "Windows-MY";
		}

		try {
			log.debug("Criar callback de senha");
			// Called when the keystore needs a login. With no cached PIN, the password stays
			// cleared.
			CallbackHandler callbackHandler = callbacks -> {
				for (Callback cb : callbacks) {
					if (cb instanceof PasswordCallback) {
						log.debug("Callback de senha foi chamado");
						PasswordCallback pcb = (PasswordCallback) cb;

						// Limpando a senha atual
						pcb.clearPassword();
						if (pin != null) {
							log.debug("Senha não é nula");
							pcb.setPassword(pin);
						}
					}
				}
			};
			log.debug("Criar builder para keystore");
			KeyStore.Builder builder = KeyStore.Builder.newInstance(keystoreName, provider,
					new KeyStore.CallbackHandlerProtection(callbackHandler));
			log.debug("Retornar keystore");
			keystore = builder.getKeyStore();
		} catch (KeyStoreException kse) {
			// KeyStoreException is reported by mechanism name, and a NullPointerException here is
			// treated as a missing or removed token.
			String mecanismo = provider instanceof SunPKCS11 ? "PKCS11" : "MSCAPI";
			throw new KeyStoreFromProviderException(mecanismo);
		} catch (NullPointerException e) {
			throw new AssinadorException("Token inválido ou removido", e);
		} catch (ProviderException e) {
			throw new AssinadorException("Problema desconhecido (ProviderException)", e);
		}

		return keystore;
	}

	private AssinadorException tratarKeystoreException(KeyStoreException kse) {
		Throwable origem = kse;

		// Walks the cause chain from the outermost exception inward. The first level that is a
		// FailedLoginException or carries CKR_PIN_LEN_RANGE means a wrong PIN. Before that level
		// is reached, an outer level reporting a locked PIN, a cancellation or a missing algorithm
		// wins instead.
		while (!(origem instanceof FailedLoginException) && !"CKR_PIN_LEN_RANGE".equals(origem.getMessage())) {
			if ("CKR_PIN_LOCKED".equals(origem.getMessage())) {
				return new AssinadorException("PIN bloqueado", origem);
			} else if (origem instanceof AcaoCanceladaUsuarioException) {
				return new AssinadorException("Ação cancelada pelo usuário", origem);
			} else if (origem instanceof NoSuchAlgorithmException) {
				return new AssinadorException("Algoritmo inválido", origem);
			}

			origem = origem.getCause();

			// When the chain ends with no recognised cause, the message of the original exception
			// is reported.
			if (origem == null) {
				return new AssinadorException("Falha ao carregar keystore: " + kse.getMessage(), kse);
			}
		}

		return new AssinadorException("PIN incorreto, tente novamente.", origem);
	}

}
