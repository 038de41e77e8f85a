package br.jus.csjt.assinadorjt.route;

import br.jus.csjt.assinadorjt.componente.AssinadorProperties;
import br.jus.csjt.assinadorjt.componente.MimeType;
import br.jus.csjt.assinadorjt.exception.AssinadorException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.SistemaOperacional;
import br.jus.csjt.assinadorjt.pojo.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

/**
 * Rota para obtenção do JSON do status da aplicação
 *
 */
public class StatusRoute extends AbstractRoute {

    private static final Logger log = LoggerFactory.getLogger(StatusRoute.class);

    public StatusRoute(MimeType contentTypeResponse) {
        super(contentTypeResponse, true);
    }

    /**
     * Monta o objeto de resposta com os dados necessários para o status do assinador
     *
     * @param body Conteúdo recebido na requisição
     * @param response Objeto que será retornado
     * @param pathInfo Caminho da requisição
     * @return Objeto contendo as informações do assinador
     * @throws AssinadorException
     */
    @Override
    public Object executar(String body, Response response, String pathInfo) throws AssinadorException {
        log.info("Obtendo informacoes do status do sistema.");

        Status status = new Status();
        
        status.setVersao(AssinadorProperties.ASSINADOR_VERSAO);
        status.setDataCompilacao(AssinadorProperties.ASSINADOR_DATA_COMPILACAO);
        status.setDiretorioConfiguracao(AssinadorProperties.ASSINADOR_DIR);

        String arquitetura = (SistemaOperacional.is64Bit()) ? "64-bit" : "32-bit";
        status.setSistemaOperacional(SistemaOperacional.getNomeSO() + " " + arquitetura);
        status.setJavaVM(System.getProperty("java.vm.name"));
        status.setJavaVersao(System.getProperty("java.runtime.version"));

        try (Certificado certificado = gerenciadorKeystore.obterCertificado(true, false)) {
        
            status.setCertificadoEmitidoPor(certificado.getEmitidoPor());
            status.setCertificadoEmitidoPara(certificado.getEmitidoPara());
            status.setCertificadoValidoDe(certificado.getValidoDe());
            status.setCertificadoValidoAte(certificado.getValidoAte());
        
            if (certificado.getLeitora() != null) {
                status.setInformacaoLeitora(certificado.getLeitora());
            }
        } catch (Exception e) {
            throw new AssinadorException("Erro ao montar resultado: " + e.getMessage(), e);
        } 

        return status;
    }
}
