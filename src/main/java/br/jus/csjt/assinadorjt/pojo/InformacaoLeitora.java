package br.jus.csjt.assinadorjt.pojo;

import br.jus.csjt.assinadorjt.componente.GerenciadorLeitora;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.Functions;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Classe que encapsula as informações da leitora.
 */
public class InformacaoLeitora {

	private static final Logger log = LoggerFactory.getLogger(InformacaoLeitora.class);

	/** Referência ao gerenciador da leitora */
	private final transient GerenciadorLeitora gerenciadorLeitora;

	/** Certificados do slot */
	private transient Map<String, Certificado> certificados;

	/** Identificador do slot */
	private final long slot;

	// dados prontos para utilização
	private String firmware;
	private long flags;
	private String versaoHardware;
	private String fabricante;
	private String descricaoSlot;
	private String nome;
	private String modelo;
	private String numeroSerial;
	private long tamanhoMinimoPin;
	private long tamanhoMaximoPin;

	/**
	 * Construtor.
	 *
	 * @param gerenciador
	 *            Referência ao gerenciador da leitora
	 * @param slot
	 *            Referência ao slot
	 */
	public InformacaoLeitora(GerenciadorLeitora gerenciador, long slot) {
		this.gerenciadorLeitora = gerenciador;
		this.slot = slot;
	}

	/**
	 * Seta os atributos referentes a um slot
	 *
	 * @param info
	 *            CK_SLOT_INFO object
	 */
	public void add(CK_SLOT_INFO info) {
		this.descricaoSlot = new String(info.slotDescription);
	}

	/**
	 * Seta os atributos referentes a um token
	 *
	 * @param info
	 *            CK_TOKEN_INFO object
	 */
	public void add(CK_TOKEN_INFO info) {
		this.firmware = info.firmwareVersion.toString();
		this.flags = info.flags;
		this.versaoHardware = info.hardwareVersion.toString();
		this.fabricante = new String(info.manufacturerID);
		this.modelo = new String(info.model);
		this.numeroSerial = new String(info.serialNumber);
		this.tamanhoMinimoPin = info.ulMinPinLen;
		this.tamanhoMaximoPin = info.ulMaxPinLen;
		this.nome = new String(info.label);
	}
 
	/**
	 * @return String com todos os atributos devidamente preenchidos.
	 */
	@Override
	public String toString() {
		return "SlotInfo [firmware=" + firmware + ", flags=" + Functions.tokenInfoFlagsToString(flags) + ", versaoHardware=" + versaoHardware + ", fabricante=" + fabricante + ", descricaoSlot=" + descricaoSlot + ", nome=" + nome + ", modelo=" + modelo + ", numeroSerial=" + numeroSerial + ", tamanhoMinimoPin=" + tamanhoMinimoPin + ", tamanhoMaximoPin=" + tamanhoMaximoPin + "]";
	}

	public GerenciadorLeitora getGerenciadorLeitora() {
		return this.gerenciadorLeitora;
	}

	public String getFirmware() {
		return firmware;
	}

	public long getFlags() {
		return flags;
	}

	public String getVersaoHardware() {
		return versaoHardware;
	}

	public String getFabricante() {
		return fabricante;
	}

	public String getDescricaoSlot() {
		return descricaoSlot;
	}

	public String getNumeroSerial() {
		return numeroSerial;
	}

	public String getNome() {
		return nome;
	}

	public String getModelo() {
		return modelo;
	}

	public long getTamanhoMinimoPin() {
		return tamanhoMinimoPin;
	}

	public long getTamanhoMaximoPin() {
		return tamanhoMaximoPin;
	}

	public long getSlot() {
		return this.slot;
	}

	public Map<String, Certificado> getCertificados() {
		return Collections.unmodifiableMap(this.certificados);
	}

	public void setCertificados(Map<String, Certificado> valor) {
		this.certificados = valor;
	}

	/**
	 * Valida o PIN do cartão
	 *
	 * @param pin
	 *            PIN do cartão
	 * @return true se o PIN é válido
	 * @throws ConfiguracaoLeitoraException
	 *             Caso haja erro
	 */
	public boolean validarPin(char[] pin) throws ConfiguracaoLeitoraException {
		return gerenciadorLeitora.validarPin(this, pin);
	}

	/**
	 * Função auxiliar para testar uma determinada flag
	 *
	 * @param flag
	 *            Flag a ser testada
	 * @return true caso setada
	 */
	private boolean testarFlags(long flag) {
		try {
			// Necessário recarregar as informações do slot (equivalente a execução do método C_GetTokenInfo)
			// para poder conseguir avaliar o estado das flags
			gerenciadorLeitora.recarregarInfo(this, slot);
			return (flags & flag) != 0;
		} catch (ConfiguracaoLeitoraException e) {
			log.error("Erro ao carregar informações da leitora", e);
			return false;
		}
	}

	/**
	 * Flag indicando que o contador de tentativas do PIN chegou a 1
	 *
	 * @return true caso setada
	 */
	public boolean isPinCountLow() {
		return testarFlags(PKCS11Constants.CKF_USER_PIN_COUNT_LOW);
	}

	/**
	 * Flag indicando que a próxima tentativa errada poderá bloquear o PIN
	 *
	 * @return true caso setada
	 */
	public boolean isPinFinalTry() {
		return testarFlags(PKCS11Constants.CKF_USER_PIN_FINAL_TRY);
	}

	/**
	 * Flag indicando que o PIN do usuário está travado
	 *
	 * @return true caso setada
	 */
	public boolean isPinLocked() {
		return testarFlags(PKCS11Constants.CKF_USER_PIN_LOCKED);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof InformacaoLeitora)) return false;
		InformacaoLeitora other = (InformacaoLeitora) o;
		if (!other.canEqual(this)) return false;
		if (gerenciadorLeitora == null ? other.gerenciadorLeitora != null : !gerenciadorLeitora.equals(other.gerenciadorLeitora)) return false;
		if (this.slot != other.slot) return false;
		return true;
	}
	protected boolean canEqual(Object other) {
		return other instanceof InformacaoLeitora;
	}
	
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + (gerenciadorLeitora == null ? 43 : gerenciadorLeitora.hashCode());
		result = result * PRIME + (int) (slot >>> 32 ^ slot);
		return result;
	}

}
