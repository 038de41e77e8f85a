package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.assinatura.AlgoritmoAssinatura;
import br.jus.csjt.assinadorjt.assinatura.Assinatura;
import br.jus.csjt.assinadorjt.assinatura.AssinaturaTexto;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.DadosAssinatura;
import br.jus.csjt.assinadorjt.route.param.ParamAssinaturaTextoAlgoritmo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Rota da assinatura de textos puros.
 *
 */
public class AssinaturaTextoRoute extends AbstractRoute {

	private static final Logger log = LoggerFactory.getLogger(AssinaturaTextoRoute.class);

	/** Classe que representa a assinatura. */
	private final Assinatura assinatura;

	/**
	 * @param contentTypeResposta {@link MimeType} da resposta
	 */
	public AssinaturaTextoRoute(MimeType contentTypeResposta) {
		super(contentTypeResposta);
		this.assinatura = new AssinaturaTexto();
	}

	/**
	 * Assinatura de textos com algoritmo MD5+RSA (padrão) ou SHA1+RSA, quando informado no parâmetro.<br>
	 * Este método recebe um array de textos preferivelmente de curta extensão e executa a assinatura de cada um deles.
	 */
	@Override
	public Object executar(String conteudo, Response response, String pathInfo) throws AssinadorException {
		log.info("Preparando assinatura de texto com algoritmo");
		ParamAssinaturaTextoAlgoritmo param = null;
		String[] textos = null;

		// O conteúdo pode ser tanto uma lista de textos (String[]) ou
		// um objeto com o nome do algoritmo e a lista de textos
		try {
			log.debug("Converter o conteúdo no parâmetro com algoritmo");
			param = converter(conteudo, ParamAssinaturaTextoAlgoritmo.class);
		} catch (AssinadorException e) {
			log.debug("Parâmetro com algoritmo não encontrado. Tentar lista de strings");
			textos = converter(conteudo, String[].class);
		}

		if (textos == null && param != null) {
			textos = param.getTextos();
		}

		log.info("Textos recebidos: {}", Arrays.toString(textos));
		if (textos == null || textos.length == 0 || textos[0].trim().isEmpty()) {
			throw new AssinadorException("Texto(s) para assinatura ausente(s)");
		}

		// obter uma referência ao certificado digital que será utilizado para a assinatura digital
		log.debug("Obter certificado");
		try (Certificado certificado = gerenciadorKeystore.obterCertificado(true, false)) {
			// criar um objeto para armazenar as assinaturas
			log.debug("Criar objeto para armazenar assinatura");
			DadosAssinatura dadosAssinatura = new DadosAssinatura(certificado.getCadeiaCertificadoBase64());

			for (String texto : textos) {

				// definir o algoritmo padrão
				AlgoritmoAssinatura algoritmo = AlgoritmoAssinatura.MD5_RSA;

				if (param != null && param.getNomeAlgoritmo() != null) {
					log.debug("Parâmetro do algoritmo encontrado");
					switch (param.getNomeAlgoritmo()) {
					case "SHA1":
						algoritmo = AlgoritmoAssinatura.SHA1_RSA;
						break;
					}
				}
				log.trace("Algoritmo: " + algoritmo.toString());

				// efetuar a assinatura
				log.debug("Efetuar a assinatura");
				byte[] assinaturaBytes = assinatura.assinar(texto.getBytes(StandardCharsets.UTF_8), algoritmo, certificado);
				log.trace("Tamanho da assinatura: " + assinaturaBytes.length);

				// converter a assinatura para base64
				// para que possa ser devolvida como resposta
				log.debug("Converter assinatura em string base64");
				String assinaturaBase64 = Base64.encodeBase64String(assinaturaBytes);

				// adicionar o resultado da assinatura ao objeto de resposta
				log.debug("Adicionar a assinatura ao resultado");
				dadosAssinatura.adicionar(texto, assinaturaBase64);
			}

			// retornar o resultado
			log.debug("Retornar o resultado");
			log.trace("Tamanho do resultado: " + dadosAssinatura.getAssinaturas().size());
			return dadosAssinatura;
		} catch (ConfiguracaoLeitoraException e) {
			throw new AssinadorException("Ocorreu um erro durante a assinatura: " + e.getMessage(), e);
		}
	}
}
