/*
 * Finds and returns the certificate to sign with. It either opens a PKCS#12 file (A1) or searches
 * tokens through known PKCS#11 drivers, the Windows MSCAPI store, or a driver the user picks (A3).
 * One shared instance keeps the last PIN, driver name, driver path and alias between calls, so a
 * later call can reuse the previous choice instead of asking again. A call that needs only public
 * data can leave the PIN in a cache for five minutes. A following call with usarPinTemporario set
 * consumes that cached PIN once.
 */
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
import br.jus.csjt.assinadorjt.provider.MSCAPIKeyStoreProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;

public class GerenciadorKeystore {

	private static final Logger log = LoggerFactory.getLogger(GerenciadorKeystore.class);
	public static final String MSCAPI_PROVIDER = "SunMSCAPI";
	public static final String PKCS11_PROVIDER = "SunPKCS11";
	public static final String PKCS11_KEYSTORE = "PKCS11";
	public static final String MSCAPI_KEYSTORE = "Windows-MY";
	/**
	 * Lifetime of the cached PIN; armazenarPinTemporario schedules its removal this many minutes
	 * after storing it.
	 */
	private static final long MINUTOS_EXPIRAR_PIN_TEMPORARIO = 5;
	private static final String PIN_TEMPORARIO = "pinTemporario";
	private static GerenciadorKeystore instance;
	/**
	 * Last PIN that opened the A1 keystore or was accepted by the token; it is reused by later
	 * calls unless the setting says to ask every time.
	 */
	private char[] pin;
	/**
	 * These three fields, together with the PIN, identify the previous selection; the A3 path
	 * compares them with the certificates it finds to decide whether to prompt again.
	 */
	private String nomeDriver;
	private String caminhoDriver;
	private String alias;
	/**
	 * Only the PIN_TEMPORARIO key is ever written, so this map holds at most one PIN.
	 */
	private final Map<String, char[]> cache = new HashMap<>();
	/**
	 * Its single thread only runs the delayed removals scheduled by armazenarPinTemporario.
	 */
	private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

	private GerenciadorKeystore() {
	}

	/**
	 * Lazily created on first use; every caller then shares the same PIN, selection and cache.
	 */
	public static GerenciadorKeystore getInstance() {
		if (instance == null) {
			instance = new GerenciadorKeystore();
		}
		return instance;
	}

	/**
	 * Forces the next obterCertificado call to prompt for certificate and PIN. The temporary PIN
	 * cache is left as it is.
	 */
	public void limparEstadoAtual() {
		this.pin = null;
		this.nomeDriver = null;
		this.caminhoDriver = null;
		this.alias = null;
	}

	/**
	 * comChavePrivada false means the caller needs only public data. usarPinTemporario makes this
	 * call take, and then drop, the PIN left in the cache by an earlier public-data call.
	 */
	public Certificado obterCertificado(boolean comChavePrivada, boolean usarPinTemporario) throws AssinadorException {
		String quandoSolicitarPin = UsuarioProperties.get("quando.solicitar.pin.default");
		SolicitarPin solicitarPin = SolicitarPin.of(quandoSolicitarPin);

		String isCertificadoA1 = UsuarioProperties.get("usar.certificado.a1");

		// The A1 branch is taken only when the property parses as true; Boolean.valueOf ignores
		// case, so "TRUE" also selects it.
		if (isCertificadoA1 != null && Boolean.valueOf(isCertificadoA1)) {

			log.debug("Tipo de certificado A1");

			try {
				KeyStore keystore = null;

				log.debug("Obter opção de seleção do PIN");
				log.trace("Selecao do PIN: " + solicitarPin);
				// With SEMPRE the stored PIN is discarded, so the loop below always opens the PIN
				// dialog.
				if(solicitarPin.equals(SolicitarPin.SEMPRE)) {
					log.debug("Zerar o pin interno");
					pin = null;
				}

				log.debug("Obter local do certificado A1");
				String localCertificado = UsuarioProperties.get("local.certificado.a1");
				log.trace("Local Certificado A1: " + localCertificado);

				log.debug("Obter Keystore PKCS12");
				keystore = KeyStore.getInstance("pkcs12");

				// Keeps only the text after the last separator for the dialog title; for example
				// "/dados/cert.p12" gives "cert.p12". A path with no separator gives lastIndexOf
				// -1, so the whole string is kept.
				String nomeDoArquivo = localCertificado.substring(localCertificado.lastIndexOf(System.getProperty("file.separator")) + 1, localCertificado.length());

				log.trace("Nome arquivo para seleção do PIN: " + nomeDoArquivo);

				log.debug("Criar tela de digitação do PIN");
				PINCallbackHandler pinCallbackHandler = new PINCallbackHandler(nomeDoArquivo);

				// Repeats until some PIN loads the file. The candidate is the cached temporary PIN
				// if allowed, otherwise a dialog when SEMPRE or no PIN is known, otherwise the
				// stored PIN after an OK in the confirmation dialog.
				do {
					log.debug("Iniciar digitação/validação do PIN");

					char[] pinCandidato = this.pin;

					if(usarPinTemporario && this.cache.get(PIN_TEMPORARIO) != null ) {
						log.debug("Chamada a partir de POST /assinarBase64. Usar PIN temporário");
						pinCandidato = cache.get(PIN_TEMPORARIO);
						// Removed at once, so the temporary PIN serves a single call.
						this.cache.remove(PIN_TEMPORARIO);
					}
					else if(solicitarPin.equals(SolicitarPin.SEMPRE) || pinCandidato == null) {
						log.debug("Solicitar o PIN");
						pinCandidato = pinCallbackHandler.solicitarPIN();
					}
					else if(solicitarPin.equals(SolicitarPin.CONFIRMACAO)) {
						log.debug("Confirmar uso do certificado, pois PIN já foi solicitado antes");
						solicitarApenasConfirmacao(localCertificado);
					}

					// A null candidate here means the PIN dialog produced no PIN, which is treated
					// as cancellation.
					if(pinCandidato == null) {
						throw new AssinadorException("Ação cancelada pelo usuário");
					}

					// A wrong password makes KeyStore.load throw IOException. Clearing the PIN
					// then sends the next pass to the dialog, because the candidate starts from
					// this.pin.
					try(InputStream entrada = new FileInputStream(localCertificado)) {
						log.debug("Carregar keystore");
						keystore.load(entrada, pinCandidato);

						log.debug("Keystore carregada com sucesso. Atualizar o PIN");
						this.pin = pinCandidato;

						// Only the public-data call stores the PIN, so the signing call that
						// follows can use it without prompting.
						if(!comChavePrivada) {
							armazenarPinTemporario();
						}
					}
					catch(IOException ex) {
						JOptionPane.showMessageDialog(null, "O PIN digitado não está correto!", "PIN Inválido", JOptionPane.ERROR_MESSAGE);
						log.error("Erro ao fornecer a senha", ex);
						this.pin = null;
					}

				} while(this.pin == null);

				log.debug("Obter aliases");
				Enumeration<String> aliases = keystore.aliases();

				if(!aliases.hasMoreElements()) {
					throw new AssinadorException("Token não possui certificados.");
				}

				String aliasAtual;
				X509Certificate certificadoX509;
				PrivateKey chavePrivada;
				Certificate[] cadeiaCertificado;
				boolean existeCadeiaCertificados;

				// Uses the first alias whose chain is not empty. The private key is read with the
				// same PIN that opened the file, and running out of aliases is an error.
				do {
					if(!aliases.hasMoreElements()) {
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

				} while(!existeCadeiaCertificados);

				log.debug("Criar certificado");
				Certificado cert = new Certificado(aliasAtual, certificadoX509, chavePrivada, cadeiaCertificado);
				cert.setProvider(keystore.getProvider());
				return cert;
			}
			catch(KeyStoreException e) {
				throw tratarKeystoreException(e);
			} catch (UnrecoverableKeyException e) {
				throw new AssinadorException("Erro ao carregar chave da keystore: " + e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				throw new AssinadorException("Erro ao carregar chave com algoritmo PKCS11: " + e.getMessage(), e);
			} catch(AcaoCanceladaUsuarioException ex) {
				throw new AssinadorException("Ação cancelada pelo usuário");
			} catch (CertificateException e) {
				throw new AssinadorException("Erro ao preparar Keystore " + e.getMessage(), e);
			}

		} else {

			log.debug("Tipo de certificado A3");

			try {
				log.debug("Encontrar certificados presentes");
				Map<String, Certificado> certificadosEncontrados = encontrarCertificados();

				// With exactly one certificate and no private key needed, the candidate is
				// returned at once: no PIN is asked and the stored selection is not updated.
				if(!comChavePrivada && certificadosEncontrados.size() == 1) {
					log.debug("Já pode retornar dados públicos do único certificado encontrado");
					return certificadosEncontrados.entrySet().iterator().next().getValue();
				}

				log.debug("Ver se o certificado anterior está na lista de certificados encontrados");
				// A candidate matches the previous choice when its alias equals the stored alias.
				// It must also have no reader (an MSCAPI entry) or a reader with the same provider
				// name and driver path as last time.
				Optional<Certificado> certificadoAnterior = certificadosEncontrados.entrySet().stream().filter(e -> {
					final String aliasAtual = e.getKey();
					final Certificado certAtual = e.getValue();

					final boolean mesmaLeitora = certAtual.getLeitora() == null ||
							(certAtual.getLeitora().getGerenciadorLeitora().getNomeProvider().equals(this.nomeDriver) &&
									certAtual.getLeitora().getGerenciadorLeitora().getDriver().equals(this.caminhoDriver));

					return mesmaLeitora && aliasAtual.equals(this.alias);
				})
						.map(e -> e.getValue())
						.findFirst();

				log.trace("certificadoAnterior.isPresent(): " + certificadoAnterior.isPresent());
				log.trace("quandoPedirPin = " + solicitarPin);

				Certificado certificadoAtual;
				// Temporary-PIN path. The cached PIN may already have expired and be null;
				// validarPinArmazenado then keeps prompting until the token accepts a PIN.
				if(certificadoAnterior.isPresent() && usarPinTemporario && certificadosEncontrados.size() > 1) {
					log.debug("Chamada a partir de POST /assinarBase64. Usar PIN temporário");
					this.pin = cache.get(PIN_TEMPORARIO);
					this.cache.remove(PIN_TEMPORARIO);
					validarPinArmazenado(certificadosEncontrados, certificadoAnterior.get());
					certificadoAtual = certificadoAnterior.get();
				}
				else if(certificadoAnterior.isPresent() && this.pin != null && !solicitarPin.equals(SolicitarPin.SEMPRE)) {
					if(solicitarPin.equals(SolicitarPin.CONFIRMACAO)) {
						log.debug("Solicitar apenas confirmação");

						solicitarApenasConfirmacao(certificadoAnterior.get().getCommonName());

						validarPinArmazenado(certificadosEncontrados,  certificadoAnterior.get());
						certificadoAtual = certificadoAnterior.get();

						// With a single certificate the public-data call already returned before
						// this point, so the PIN is cached only when there are several.
						if(!comChavePrivada && certificadosEncontrados.size() > 1) {
							armazenarPinTemporario();
						}

					}
					else {
						log.debug("Não solicitar nada");
						validarPinArmazenado(certificadosEncontrados,  certificadoAnterior.get());
						certificadoAtual = certificadoAnterior.get();
					}
				}

				else {

					log.debug("Pedir pin");

					// The alias saved in the user properties preselects a certificate in the
					// dialog.
					if(this.alias == null) {
						this.alias = UsuarioProperties.get("alias");
					}
					log.trace("Alias preferencial: " + this.alias);

					PINCallbackHandler pinHandler = new PINCallbackHandler(certificadosEncontrados, this.alias);

					Certificado certificadoCandidato = null;
					String aliasSelecionado = null;
					boolean pinValido = false;
					char[] pinCandidato;

					// Shows the certificate list with a PIN field until the PIN is accepted by the
					// token behind the selected certificate.
					do {
						log.debug("Mostrar janela dos certificados e PIN");
						pinCandidato = pinHandler.solicitarPIN();
						aliasSelecionado = pinHandler.getAliasSelecionado();
						certificadoCandidato = certificadosEncontrados.get(aliasSelecionado);

						log.debug("Tentar validar o pin");
						pinValido = certificadoCandidato.validarPin(pinCandidato);

						if(!pinValido) {
							JOptionPane.showMessageDialog(null, "O PIN digitado não está correto!", "PIN Inválido", JOptionPane.ERROR_MESSAGE);
						}

					} while(!pinValido);

					this.pin = pinCandidato;

					if(!comChavePrivada && certificadosEncontrados.size() > 1) {
						armazenarPinTemporario();
					}

					log.trace("Alias selecionado: "  + aliasSelecionado);
					certificadoAtual = certificadosEncontrados.get(aliasSelecionado);
				}

				// Null only when the selected alias is not a key of the map; the method then ends
				// with the exception below.
				if(certificadoAtual != null) {
					log.debug("Certificado selecionado: " + certificadoAtual.getX509Certificate().getSubjectX500Principal().getName());

					log.debug("Guardar as informações definidoras do certificado");
					// Only token certificates carry a reader. For MSCAPI entries the previous
					// driver fields and properties are kept unchanged.
					if(certificadoAtual.getLeitora() != null) {
						this.nomeDriver = certificadoAtual.getLeitora().getGerenciadorLeitora().getNomeProvider();
						this.caminhoDriver = certificadoAtual.getLeitora().getGerenciadorLeitora().getDriver();
					}
					// This value must equal a keystore alias for the lookup below to succeed.
					this.alias = certificadoAtual.getEmitidoPara();

					log.debug("Gravar as informações no arquivo de propriedades do usuário");
					if(certificadoAtual.getLeitora() != null) {
						UsuarioProperties.gravar("nome.driver", this.nomeDriver);
						UsuarioProperties.gravar("caminho.driver", this.caminhoDriver);
					}
					UsuarioProperties.gravar("alias", this.alias);

					// Fechar demais leitoras
					log.debug("Liberar leitoras não utilizadas");
					// A failure to close a reader is only logged, so selection continues with the
					// chosen certificate.
					certificadosEncontrados.forEach((aliasAtual, cert) -> {
						try {
							if(cert.getProvider() instanceof SunPKCS11) {
								cert.close();
							}
						} catch (ConfiguracaoLeitoraException ex) {
							log.warn("Problema ao limpar uma leitora: " + ex.getMessage(), ex);
						}
					});

					// Obter provider para poder utilizar no proximo passo - preparar KeyStore
					log.debug("Obter provider");
					Provider provider = certificadoAtual.getProvider();

					// Preparar keystore
					log.debug("Preparar keystore");
					// For PKCS#11 the keystore gets its PIN from this.pin through the callback, so
					// the PIN must already be set here.
					KeyStore keystore = prepararKeystore(provider);

					// Obter aliases e confirmar se o alias requerido realmente existe
					log.debug("Obter lista de aliases");
					Enumeration<String> aliases = keystore.aliases();

					if(!aliases.hasMoreElements()) {
						throw new AssinadorException("Token não possui certificados.");
					}

					log.debug("Obter o certificado para o alias selecionado");
					// Walks the keystore for the stored alias. If the alias is absent or its chain
					// is empty, the loop ends and the generic failure below is thrown.
					while(aliases.hasMoreElements()) {
						String aliasAtual = aliases.nextElement();
						log.trace("aliasAtual = " + aliasAtual);

						if(aliasAtual.equals(this.alias)) {
							log.debug("Alias encontrado");

							try {
								log.debug("Obter certificado da keystore");
								X509Certificate certificadoX509 = (X509Certificate) keystore.getCertificate(aliasAtual);

								log.debug("Obter chave privada");
								// No password is passed here; access depends on the keystore
								// prepared above.
								PrivateKey chavePrivada = (PrivateKey) keystore.getKey(aliasAtual, null);

								log.debug("Obter cadeia de certificados");
								Certificate[] cadeiaCertificado = keystore.getCertificateChain(aliasAtual);
								log.trace("cadeiaCertificado: " + cadeiaCertificado.length);
								boolean existeCadeiaCertificados = cadeiaCertificado.length > 0;

								if(existeCadeiaCertificados) {

									log.debug("Criar certificado que será retornado");

									Certificado cert = new Certificado(aliasAtual, certificadoX509, chavePrivada, cadeiaCertificado);
									cert.setLeitora(certificadoAtual.getLeitora());
									cert.setProvider(certificadoAtual.getProvider());
									return cert;
								}
							} catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
								log.warn("Certificado inválido: alias" + aliasAtual +
										", mensagem: " + e.getMessage());
								continue;
							}
						}
					}
				}

				throw new AssinadorException("Não foi possível selecionar um certificado");
			}
			catch(KeyStoreException e) {
				throw tratarKeystoreException(e);
			}
			catch(AcaoCanceladaUsuarioException ex) {
				throw new AssinadorException("Ação cancelada pelo usuário");
			}
			catch(IOException | ConfiguracaoLeitoraException ex) {
				throw new AssinadorException("Erro interno", ex);
			}

		}

	}

	/**
	 * Schedules the removal first and then stores the current PIN. The timer removes whatever is
	 * under the key when it fires.
	 */
	private void armazenarPinTemporario() {
		log.debug("Chamada a partir de GET /certificado. Guardar PIN temporario para próxima chamada (API POST /assinarBase64).");

		this.executorService.schedule(new Runnable() {
			@Override
			public void run() {
				GerenciadorKeystore.this.cache.remove(PIN_TEMPORARIO);
			}
		}, MINUTOS_EXPIRAR_PIN_TEMPORARIO, TimeUnit.MINUTES);

		this.cache.put(PIN_TEMPORARIO, this.pin);
	}

	/**
	 * Starts from the stored PIN and prompts until certificadoAnterior accepts a candidate. The
	 * dialog lists every certificate, but only the PIN typed is used; the selection in it is
	 * ignored.
	 */
	private void validarPinArmazenado(Map<String, Certificado> certificadosEncontrados, Certificado certificadoAnterior) throws ConfiguracaoLeitoraException, AcaoCanceladaUsuarioException {
		PINCallbackHandler pinHandler = new PINCallbackHandler(certificadosEncontrados, this.alias);

		char[] pinCandidato = this.pin;

		while(!certificadoAnterior.validarPin(pinCandidato)) {
			log.debug("Mostrar janela dos certificados e PIN");
			pinCandidato = pinHandler.solicitarPIN();
		}

		this.pin = pinCandidato;
	}

	/**
	 * Returns an empty map outside Windows or when the MSCAPI store fails, since errors are only
	 * logged. Only entries with a private key are kept, and their key field is null here.
	 */
	private Map<String, Certificado> obtemCertificadosMSCAPI() throws AssinadorException {
		Map<String, Certificado> result = new HashMap<>();

		if(SistemaOperacional.isWindows()) {

			try {
				KeyStore ksMscapi = MSCAPIKeyStoreProvider.getMSCAPIKeyStore();

				log.debug("Obter aliases");
				Enumeration<String> aliases = ksMscapi.aliases();

				while(aliases.hasMoreElements()) {
					String aliasAtual = aliases.nextElement();
					log.trace("aliasAtual = " + aliasAtual);

					if(ksMscapi.isKeyEntry(aliasAtual)) {
						log.debug("Criar certificado candidato");
						Certificado cert = new Certificado(aliasAtual, (X509Certificate) ksMscapi.getCertificate(aliasAtual), null, ksMscapi.getCertificateChain(aliasAtual));
						cert.setProvider(ksMscapi.getProvider());
						result.put(aliasAtual, cert);
					}
					else {
						log.debug("Certificado não possui chave privada");
					}
				}
			} catch (NoSuchProviderException | KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
				log.error("Erro ao obter Keystore MSCAPI: ", ex);
			}
		}
		return result;
	}

	/**
	 * Search order: known PKCS11 drivers, then MSCAPI if nothing was found and the mechanism is
	 * not PKCS11, then the user is asked for a driver until some certificate is found.
	 * Returns only a non-empty map; otherwise it
	 * keeps asking until the driver dialog is cancelled.
	 */
	private Map<String, Certificado> encontrarCertificados() throws AssinadorException {

		log.trace("Entrou em encontrarCertificados");

		Map<String, Certificado> result = new HashMap<>();

		MecanismoAcesso mecAcesso = MecanismoAcesso.of(UsuarioProperties.get("mecanismo.acesso"));
		log.trace("Mecanismo de acesso: " + mecAcesso);

		// DEFAULT and PKCS11 both try the known drivers; any other mechanism skips straight to
		// MSCAPI.
		if(mecAcesso.equals(MecanismoAcesso.DEFAULT) || mecAcesso.equals(MecanismoAcesso.PKCS11)) {

			log.debug("Carregar lista de drivers PKCS11");
			try {
				DriverLeitoraList listaDrivers = new DriverLeitoraList();

				// Each driver uses only its first variant that exists on disk. Later drivers add
				// to the map and can replace entries with the same alias.
				for (DriverLeitora driver : listaDrivers) {
					log.debug("Procurar driver " + driver.getNome());
					for(String variante : driver.getVariantes()) {
						log.trace("Variante: " + variante);
						if(new File(variante).exists()) {
							log.debug("Variante encontrada");
							log.info("Driver selecionado: " + driver.getNome() + ", variante " + variante);
							result.putAll(carregarCertificados(driver.getNome(), variante));
							break;
						}
					}
				}
			} catch (CertificateException | RuntimeException ex) {
				log.error("Erro ao obter certificados via PKCS11", ex);
			}
		}

		if(result.isEmpty() && !mecAcesso.equals(MecanismoAcesso.PKCS11)) {
			result.putAll(obtemCertificadosMSCAPI());
		}

		// Apos uma tentativa sem sucesso, o driver passa a ser solicitado ao usuario
		boolean perguntarUsuario = false;
		// The first retry reuses the saved driver only when the saved name is "usuario". Every
		// other case, and every later retry, opens the driver dialog.
		while(result.isEmpty()) {
			String nomeCandidato = UsuarioProperties.get("nome.driver");
			String caminhoCandidato = UsuarioProperties.get("caminho.driver");

			log.debug("Não foram encontrados certificados. Tentar carregar o último driver selecionado pelo usuário");

			if (perguntarUsuario || !"usuario".equals(nomeCandidato)) {
				log.debug("Perguntar ao usuário qual driver usar");
				nomeCandidato = "usuario";
				caminhoCandidato = abrirPopupDriverAusente();
			}

			log.debug("Carregar driver " + caminhoCandidato);
			try {
				// A CertificateException from the chosen driver falls back to MSCAPI within the
				// same pass.
				result.putAll(carregarCertificados(nomeCandidato, caminhoCandidato));
			} catch (CertificateException ex) {
				log.error("Erro ao obter certificados via PKCS11", ex);
				// se der erro de inicializar pkcs11, tentar mscapi
				result.putAll(obtemCertificadosMSCAPI());
			}

			if(result.isEmpty()) {
				log.debug("Não foram encontrados certificados");
				perguntarUsuario = true;
			}
			else {
				log.debug("Certificados encontrados: " + result.size());
				// Recorded only after certificates were found, so the last-used driver is the one
				// that worked.
				this.nomeDriver = nomeCandidato;
				this.caminhoDriver = caminhoCandidato;
			}
		}

		return result;
	}

	/**
	 * A bad reader configuration or a missing token gives an empty map instead of an error, so the
	 * search moves on.
	 * Certificates from later readers
	 * overwrite earlier ones with the same alias.
	 */
	private Map<String, Certificado> carregarCertificados(String nomeDriver, String caminhoDriver) throws AssinadorException, CertificateException {
		log.trace("Entrou em carregarCertificados");

		Map<String, Certificado> result = new HashMap<>();
		try {
			log.debug("O driver está presente no sistema operacional");
			// Building the reader manager loads the driver and reads each slot's certificates.
			GerenciadorLeitora gerenciador = carregarGerenciadorLeitora(nomeDriver, caminhoDriver);

			List<InformacaoLeitora> leitorasGerenciador = gerenciador.getInformacoesLeitora();
			log.debug("Iterar sobre as leitoras para obter seus certificados");
			leitorasGerenciador.forEach(
					leitora -> result.putAll(leitora.getCertificados())
			);
		}
		catch(ConfiguracaoLeitoraException e) {
			log.debug("Configuracao invalida para a leitora, ignorando", e);
		}
		catch (TokenAusenteException e) {
			// Nao encontrou token no driver
			log.debug("Token nao encontrado no driver", e);
		}

		return result;
	}

	/**
	 * Blocks until the dialog closes. The invisible always-on-top frame is its parent and is
	 * disposed right after, so only the dialog ever shows.
	 */
	private void solicitarApenasConfirmacao(String nomeCertificado) throws AssinadorException {
		JFrame quadro = new JFrame();
		quadro.setAlwaysOnTop(true);
		JOptionPane painel = new JOptionPane("Confirma o uso do certificado \n\n" + nomeCertificado + "?", JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog caixaDeDialogo = painel.createDialog(quadro, AssinadorProperties.ASSINADOR_NOME_LONG);
		Util.posicionaDialogoNoMonitorDoMouse(caixaDeDialogo);
		caixaDeDialogo.setVisible(true);
		quadro.dispose();
		// Fechar a janela sem escolher uma opcao equivale a cancelar
		Object resposta = painel.getValue();

		// Cancel yields CANCEL_OPTION (2), and closing the window yields a non-Integer value; both
		// differ from OK_OPTION (0) and abort.
		if (!(resposta instanceof Integer) || (Integer) resposta != JOptionPane.OK_OPTION) {
			throw new AssinadorException("Ação cancelada pelo usuário");
		}
	}

	/**
	 * Only an explicit Cancel throws. Otherwise the path entered in the dialog is returned for
	 * loading.
	 */
	private String abrirPopupDriverAusente() throws AssinadorException {
		SolicitarDriverDialog dialog = new SolicitarDriverDialog();
		int acaoUsuario = JOptionPane.showConfirmDialog(null, dialog, AssinadorProperties.ASSINADOR_NOME_LONG, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		if(acaoUsuario == JOptionPane.CANCEL_OPTION) {
			throw new AssinadorException("Ação cancelada pelo usuário");
		}

		return dialog.getCaminhoDriver();
	}

	private GerenciadorLeitora carregarGerenciadorLeitora(String nomeDriver, String caminhoDriver) throws ConfiguracaoLeitoraException, TokenAusenteException, AssinadorException, CertificateException {
		return new GerenciadorLeitora(nomeDriver, caminhoDriver);
	}

	/**
	 * Uses the MSCAPI store only when running on Windows and the provider is SunMSCAPI. Any other
	 * provider is opened as a PKCS#11 keystore.
	 */
	private KeyStore prepararKeystore(Provider provider) throws KeyStoreException, AssinadorException {
		log.debug("Entrou em prepararkeystore");

		if(SistemaOperacional.isWindows() && provider.getName().equals(MSCAPI_PROVIDER)) {
			try {
				return MSCAPIKeyStoreProvider.getMSCAPIKeyStore();

			} catch (NoSuchProviderException | CertificateException | NoSuchAlgorithmException | IOException e) {
				throw new KeyStoreFromProviderException(MSCAPI_PROVIDER);
			}
		}
		else {
			try {
				log.debug("Criar callback de senha");
				CallbackHandler callbackHandler = new CallbackHandler() {

					@Override
					public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
						// this.pin is read when the callback runs, not when it is created, so it
						// reflects the PIN set earlier in obterCertificado.
						for (Callback cb : callbacks) {

							if(cb instanceof PasswordCallback) {
								log.debug("Callback de senha foi chamado");
								PasswordCallback pcb = (PasswordCallback) cb;
								// Limpando a senha atual
								pcb.clearPassword();

								// With no PIN, the password stays cleared and the provider
								// receives no PIN from this handler.
								if(pin != null) {
									log.debug("Senha não é nula");
									pcb.setPassword(pin);
								}
							}
						}
					}
				};

				log.debug("Criar builder para keystore");
				KeyStore.Builder builder = KeyStore.Builder.newInstance(PKCS11_KEYSTORE, provider, new KeyStore.CallbackHandlerProtection(callbackHandler));

				log.debug("Retornar keystore");
				return builder.getKeyStore();

			} catch (KeyStoreException kse) {
				throw new KeyStoreFromProviderException(PKCS11_KEYSTORE);
			} catch(NullPointerException e) {
				throw new AssinadorException("Token inválido ou removido", e);
			} catch(ProviderException e) {
				throw new AssinadorException("Problema desconhecido (ProviderException)", e);
			}
		}
	}

	/**
	 * Walks the cause chain from the outside in, and the first cause that matches decides the
	 * message. For example, a KeyStoreException whose inner cause has the message "CKR_PIN_LOCKED"
	 * gives "PIN bloqueado". When no cause matches, the outer message is used.
	 */
	private AssinadorException tratarKeystoreException(KeyStoreException kse) {
		Throwable origem = kse;

		while(true) {
			if(origem instanceof FailedLoginException || "CKR_PIN_LEN_RANGE".equals(origem.getMessage())) {
				return new AssinadorException("PIN incorreto, tente novamente.", origem);
			}
			else if("CKR_PIN_LOCKED".equals(origem.getMessage())) {
				return new AssinadorException("PIN bloqueado", origem);
			}
			else if(origem instanceof AcaoCanceladaUsuarioException) {
				return new AssinadorException("Ação cancelada pelo usuário", origem);
			}
			else if(origem instanceof NoSuchAlgorithmException) {
				return new AssinadorException("Algoritmo inválido", origem);
			}

			origem = origem.getCause();
			if(origem == null) {
				return new AssinadorException("Falha ao carregar keystore: " + kse.getMessage(), kse);
			}
		}
	}
}
