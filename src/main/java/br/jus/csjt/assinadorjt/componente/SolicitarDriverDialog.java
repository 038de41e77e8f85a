/*
 * Builds a panel with a path field that the user can type into or fill from a file chooser.
 * getCaminhoDriver reads the field back, so the panel itself loads nothing.
 */
package br.jus.csjt.assinadorjt.componente;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Painel mostrado quando nenhum driver PKCS#11 conhecido encontra certificados: pede o caminho da
 * biblioteca do driver da leitora ou token.
 */
public class SolicitarDriverDialog extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField textCaminho = new JTextField(30);

	public SolicitarDriverDialog() {
		super(new BorderLayout(5, 5));
		add(new JLabel("<html>Nenhum certificado foi encontrado com os drivers conhecidos.<br>"
				+ "Informe o caminho da biblioteca PKCS#11 do driver da leitora ou token:</html>"), BorderLayout.NORTH);
		add(textCaminho, BorderLayout.CENTER);
		JButton botaoProcurar = new JButton("Procurar...");
		botaoProcurar.addActionListener(e -> {
			JFileChooser escolha = new JFileChooser();
			// Only an approved choice overwrites the field. Cancelling keeps whatever was typed.
			if (escolha.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				textCaminho.setText(escolha.getSelectedFile().getAbsolutePath());
			}
		});
		add(botaoProcurar, BorderLayout.EAST);
	}

	public String getCaminhoDriver() {
		// Trimmed so that spaces around a pasted path are dropped. An empty field gives an empty
		// string.
		return textCaminho.getText().trim();
	}

}
