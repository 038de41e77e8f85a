package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.SunPKCS11;

/**
 * Holds a certificate, its private key, its chain and display strings. close() logs out and
 * unregisters a PKCS11 provider, so instances suit try-with-resources.
 */
public class Certificado implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(Certificado.class);

	private static final String X509_CERTIFICATE_TYPE = "X.509"; //$NON-NLS-1$
	private static final String CERTIFICATION_CHAIN_ENCODING = "PkiPath"; //$NON-NLS-1$	
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss"; //$NON-NLS-1$

	private final String cadeiaCertificadoBase64;
	private final PrivateKey chaveSecreta;
	private final X509Certificate x509Certificate;
	private final Certificate[] cadeiaCertificados;
	private final String emitidoPara;
	private final String validoDe;
	private final String validoAte;
	private final String emitidoPor;
	
	private InformacaoLeitora leitora = null;

	private transient Provider provider;
	
	/**
	 * The chain is copied, and its PkiPath encoding is done once here; a chain that cannot be
	 * encoded fails construction with AssinadorException. Dates are formatted once in the default
	 * time zone.
	 */
	public Certificado(String emitidoPara, X509Certificate certificado, PrivateKey chavePrivada, Certificate[] cadeiaCertificados) throws AssinadorException {
		super();
		this.x509Certificate = certificado;
		this.chaveSecreta = chavePrivada;
		this.cadeiaCertificados = Arrays.copyOf(cadeiaCertificados, cadeiaCertificados.length);
		this.cadeiaCertificadoBase64 = encodeX509CertChainToBase64(cadeiaCertificados);
		this.emitidoPara = emitidoPara;
		this.emitidoPor = obtemCN(x509Certificate.getIssuerDN());
		DateFormat f = new SimpleDateFormat(DATE_FORMAT);
		this.validoDe = f.format(x509Certificate.getNotBefore());
		this.validoAte = f.format(x509Certificate.getNotAfter());
	}
	
	private String obtemCN(Principal principal) {
		// Keeps the first RDN and strips "CN=", e.g. "CN=Exemplo, OU=X, C=BR" becomes "Exemplo".
		// If the first RDN is not CN, it is returned whole, e.g. "C=BR".
		return principal.getName().split("\\,")[0].trim().replace("CN=", "");
	}
	
	public String getCommonName() {
		return obtemCN(x509Certificate.getSubjectDN());
	}

	/**
	 * A partir de uma cadeia de certificados, gera um CertPath no formato PkiPath e codifica em Base64.
	 * 
	 * @param cadeiaDeCertificado
	 * @return String cadeia de certificados codificada em Base64
	 * @throws AssinadorException 
	 */
	private String encodeX509CertChainToBase64(Certificate[] cadeiaDeCertificado) throws AssinadorException {
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
			// PkiPath keeps the array order, so the chain must already be ordered.
			CertPath certPath = certFactory.generateCertPath(Arrays.asList(cadeiaDeCertificado));
			byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);
			return Base64.encodeBase64String(certPathEncoded);
		} catch (CertificateException e) {
			throw new AssinadorException("Erro ao converter certchain para Base64", e);
		}
	}
	
	public Certificate[] getCadeiaCertificados() {
		return Arrays.copyOf(cadeiaCertificados, cadeiaCertificados.length);
	}
	
	/**
	 * Only SunPKCS11 providers are logged out and removed from Security; any other provider is
	 * just dropped. Clearing the field makes the next getProvider build or look up again.
	 */
	public void logout() throws ConfiguracaoLeitoraException {
		log.trace("Entrou em logout"); //$NON-NLS-1$
		try {
			if (provider != null) {
				log.debug("Descarregar o provider"); //$NON-NLS-1$
				if (provider instanceof SunPKCS11) {
					log.debug("Deslogar o provider PKCS11"); //$NON-NLS-1$
					((SunPKCS11) provider).logout();
					Security.removeProvider(provider.getName());
				}
				provider = null;
			}			
		} catch (LoginException e) {
			throw new ConfiguracaoLeitoraException("Erro ao fazer logout do token", e);
		}
	}

	/**
	 * Built lazily. Unless a provider was injected with setProvider, leitora must be set. An
	 * already registered provider with the same name is reused, so all certificates on one driver
	 * and slot share it.
	 */
	public Provider getProvider() throws ConfiguracaoLeitoraException {
		if (provider == null) {
			log.debug("Inicializar provider SunPKCS11"); //$NON-NLS-1$
			
			// Gerar o nome do provider
			String nomeProviderPuro = getLeitora().getGerenciadorLeitora().getNomeProvider() + "-slot-" + getLeitora().getSlot(); //$NON-NLS-1$
			String nomeProviderFinal = "SunPKCS11-" + nomeProviderPuro; //$NON-NLS-1$

			// Procurar se o provider já existe no sistema
			log.debug("Procurar provider no sistema"); //$NON-NLS-1$
			provider = Security.getProvider(nomeProviderFinal);

			// Se não tiver, criar o provider
			if (provider == null) {

				// Quoted and with forward slashes, so Windows paths with spaces or backslashes
				// parse in the PKCS11 config.
				String escapedDriver = '"' + getLeitora().getGerenciadorLeitora().getDriver().replace("\\", "/") + '"'; //$NON-NLS-1$
				log.debug("Criar provider novo: " + nomeProviderPuro + ", " + escapedDriver + ", " + getLeitora().getSlot()); //$NON-NLS-1$

				// Tentar configurar o provider com base nas configurações deste
				// usuário
				String providerConfig = "name=" + nomeProviderPuro + '\n' + //$NON-NLS-1$
						"library=" + escapedDriver + '\n' + //$NON-NLS-1$
						"slot=" + getLeitora().getSlot() + '\n'; //$NON-NLS-1$
				log.debug("Abrir stream para configurar provider"); //$NON-NLS-1$				
				try (InputStream bin = new ByteArrayInputStream(providerConfig.getBytes())) {					
					log.debug("Criar instância"); //$NON-NLS-1$
					provider = new SunPKCS11(nomeProviderFinal, bin);
					// A provider without a PKCS11 KeyStore service is not added to Security.
					if (provider.getService("KeyStore", "PKCS11") == null) {
						throw new ConfiguracaoLeitoraException("Nenhum serviço disponível. Provavelmente token de segurança não está inserido.");
					} else {
						log.debug("Inserir provider no sistema"); //$NON-NLS-1$
						Security.addProvider(provider);
					}
				} catch (ProviderException | IOException e) {
					log.error("Erro ao montar o provider", e);
					throw new ConfiguracaoLeitoraException(
							"Falha ao carregar provider [nome=" + nomeProviderFinal + 
							", driver=" + getLeitora().getGerenciadorLeitora().getDriver() + 
							", slot=" + getLeitora().getSlot() + ": " + e.getCause().getMessage(), e
							);
				}
			}
		}
		return provider;
	}
	
	/**
	 * With a reader, the check is delegated to it. Without one, only SunMSCAPI is checked: the key
	 * is fetched with a null password and used to encrypt a message, and success counts as valid.
	 * pinCandidato is not passed on in that branch. Any other provider returns false.
	 */
	public boolean validarPin(char[] pinCandidato) throws ConfiguracaoLeitoraException {
		boolean result = false;
		if (getLeitora() != null) {
			result = getLeitora().validarPin(pinCandidato);
		} else {
			Provider prov = getProvider();
			if (prov.getName().equals("SunMSCAPI")) { 
				try {
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					KeyStore ks = KeyStore.getInstance("Windows-MY", prov);
					ks.load(null, null);
					cipher.init(Cipher.ENCRYPT_MODE, ks.getKey(emitidoPara, null));
					String msg = "UNLOKED_PIN" + (new Date()).getTime();
					cipher.doFinal(msg.getBytes());
					result = true;
				} catch (NoSuchAlgorithmException | NoSuchPaddingException | KeyStoreException |
						UnrecoverableKeyException | InvalidKeyException | IllegalBlockSizeException |
						BadPaddingException | CertificateException | IOException ex) {
					log.error("Erro ao validar PIN na MSCAPI: " + ex.getMessage());
					result = false;
				}
			}
		}
		return result;
	}	
	
	@Override
	public void close() throws ConfiguracaoLeitoraException {
		logout();
	}

	public String getCadeiaCertificadoBase64() {
		return cadeiaCertificadoBase64;
	}

	public PrivateKey getChaveSecreta() {
		return chaveSecreta;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public String getEmitidoPara() {
		return emitidoPara;
	}
	
	public String getValidoDe() {
		return validoDe;
	}

	public String getValidoAte() {
		return validoAte;
	}
	
	public String getEmitidoPor() {
		return emitidoPor;
	}

	public InformacaoLeitora getLeitora() {
		return leitora;
	}

	public void setLeitora(InformacaoLeitora leitora) {
		this.leitora = leitora;
	}

	/**
	 * Lets a caller supply a provider such as SunMSCAPI, skipping the PKCS11 build in getProvider.
	 */
	public void setProvider(Provider provider) {
		this.provider = provider;
	}

}
