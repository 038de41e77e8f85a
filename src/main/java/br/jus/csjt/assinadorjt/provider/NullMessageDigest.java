/*
 * Buffers every byte given to update and returns those bytes unchanged as the digest, then empties
 * the buffer so the next digest starts fresh. Only the reported digest length comes from the real
 * algorithm named at construction.
 */
package br.jus.csjt.assinadorjt.provider;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MessageDigest nulo: o resumo é o próprio conteúdo recebido, que já deve ser um hash calculado
 * com o algoritmo informado.
 */
public class NullMessageDigest extends MessageDigest {

	private final String algoritmo;
	private final ByteArrayOutputStream conteudo = new ByteArrayOutputStream();

	protected NullMessageDigest(String nome, String algoritmo) {
		super(nome);
		this.algoritmo = algoritmo;
	}

	@Override
	protected void engineUpdate(byte input) {
		conteudo.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		conteudo.write(input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		byte[] resultado = conteudo.toByteArray();
		// Without this reset, the next digest would also contain the bytes of the previous one.
		conteudo.reset();
		return resultado;
	}

	@Override
	protected void engineReset() {
		conteudo.reset();
	}

	@Override
	protected int engineGetDigestLength() {
		// The real algorithm is looked up only to learn its length, for example 16 for MD5; an
		// unknown name reports 0.
		try {
			return MessageDigest.getInstance(algoritmo).getDigestLength();
		} catch (NoSuchAlgorithmException e) {
			return 0;
		}
	}

}
