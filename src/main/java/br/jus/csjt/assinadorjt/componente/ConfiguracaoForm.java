/*
 * A Swing window that shows the user's signing settings, taken from UsuarioProperties, as a
 * checkbox, a file path, and two enum combos. On save it writes them back and clears the
 * remembered selection in GerenciadorKeystore, so the next certificate request uses the new
 * values.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.pojo.MecanismoAcesso;
import br.jus.csjt.assinadorjt.pojo.SolicitarPin;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Janela de configuração: edita as preferências do usuário lidas pelo GerenciadorKeystore.
 */
public class ConfiguracaoForm extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ConfiguracaoForm.class);

	private final JCheckBox checkA1 = new JCheckBox("Usar certificado A1");
	private final JTextField textLocalA1 = new JTextField(25);
	private final JComboBox<SolicitarPin> comboPin = new JComboBox<>(SolicitarPin.values());
	private final JComboBox<MecanismoAcesso> comboMecanismo = new JComboBox<>(MecanismoAcesso.values());

	public ConfiguracaoForm() {
		super("Configuração - " + AssinadorProperties.ASSINADOR_NOME_LONG);

		// Boolean.valueOf gives true only for "true" in any case, so a missing or other value
		// leaves the box unchecked.
		checkA1.setSelected(Boolean.valueOf(UsuarioProperties.get(UsuarioProperties.USAR_CERTIFICADO_A1)));
		textLocalA1.setText(UsuarioProperties.get(UsuarioProperties.LOCAL_CERTIFICADO_A1));
		comboPin.setSelectedItem(SolicitarPin.of(UsuarioProperties.get(UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT)));
		comboMecanismo.setSelectedItem(MecanismoAcesso.of(UsuarioProperties.get(UsuarioProperties.MECANISMO_ACESSO)));

		JButton botaoProcurar = new JButton("Procurar...");
		// Only an approved choice replaces the path; cancelling the chooser keeps the typed text.
		botaoProcurar.addActionListener(e -> {
			JFileChooser escolha = new JFileChooser();
			if (escolha.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				textLocalA1.setText(escolha.getSelectedFile().getAbsolutePath());
			}
		});
		JButton botaoSalvar = new JButton("Salvar");
		botaoSalvar.addActionListener(e -> salvar());

		// With zero rows and two columns the grid adds rows as needed, filling left to right, so
		// the empty labels act as spacers that keep each pair on one row.
		JPanel painel = new JPanel(new GridLayout(0, 2, 5, 5));
		painel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		painel.add(checkA1);
		painel.add(new JLabel());
		painel.add(textLocalA1);
		painel.add(botaoProcurar);
		painel.add(new JLabel("Quando solicitar o PIN:"));
		painel.add(comboPin);
		painel.add(new JLabel("Mecanismo de acesso:"));
		painel.add(comboMecanismo);
		painel.add(new JLabel());
		painel.add(botaoSalvar);
		add(painel);
		pack();
		setLocationRelativeTo(null);
	}

	private void salvar() {
		try {
			UsuarioProperties.gravar(UsuarioProperties.USAR_CERTIFICADO_A1, String.valueOf(checkA1.isSelected()));
			// The path is trimmed before saving, so stray spaces never reach the FileInputStream
			// that opens the A1 file.
			UsuarioProperties.gravar(UsuarioProperties.LOCAL_CERTIFICADO_A1, textLocalA1.getText().trim());
			UsuarioProperties.gravar(UsuarioProperties.QUANDO_SOLICITAR_PIN_DEFAULT, comboPin.getSelectedItem().toString());
			UsuarioProperties.gravar(UsuarioProperties.MECANISMO_ACESSO, comboMecanismo.getSelectedItem().toString());
			// Drops the remembered PIN, driver and alias, so the next obterCertificado asks again
			// under the new settings. A stored temporary PIN is kept.
			GerenciadorKeystore.getInstance().limparEstadoAtual();
			// Reached only when every write succeeded; after an IOException the window stays open
			// so the user can retry.
			dispose();
		} catch (IOException e) {
			log.error("Erro ao gravar a configuração", e);
			JOptionPane.showMessageDialog(this, "Erro ao gravar a configuração: " + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

}
