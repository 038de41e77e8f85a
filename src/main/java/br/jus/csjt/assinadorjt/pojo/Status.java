/*
 * Lombok's @Setter generates one setter per field and no getters are declared, so the values are
 * assigned one by one and reach the output only through the fields themselves.
 */
package br.jus.csjt.assinadorjt.pojo;

import lombok.Setter;

/**
 * Resposta JSON de GET /status.
 */
@Setter
public class Status {

	private String versao;
	private String dataCompilacao;
	private String diretorioConfiguracao;
	private String sistemaOperacional;
	private String javaVM;
	private String javaVersao;
	private String certificadoEmitidoPor;
	private String certificadoEmitidoPara;
	private String certificadoValidoDe;
	private String certificadoValidoAte;
	private InformacaoLeitora informacaoLeitora;

}
