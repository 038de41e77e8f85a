/*
 * Answers password callbacks with a PIN the user types into a modal Swing dialog. handle passes
 * each PasswordCallback to processarPIN, which gets the PIN from solicitarPIN and, on an empty
 * entry, offers a retry. solicitarPIN builds the dialog either for one named A1 certificate or for
 * the certificate map with a preselected alias, and places it on the monitor under the mouse. On
 * OK it records the alias the user chose, so getAliasSelecionado reports it afterwards. Cancelling
 * or closing the dialog throws AcaoCanceladaUsuarioException.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.AcaoCanceladaUsuarioException;
import br.jus.csjt.assinadorjt.pojo.Certificado;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PINCallbackHandler implements CallbackHandler {

    private static final Logger log = LoggerFactory.getLogger(PINCallbackHandler.class);

    private Map<String, Certificado> certificados;

    private String aliasSelecionado;

    private String nomeDoCertificadoA1;

    public PINCallbackHandler(Map<String, Certificado> certificados, String aliasSelecionado) {
        this.certificados = certificados;
        // Keeps the requested alias only if it is a key of the map; otherwise it falls back to the
        // first key in the map's iteration order, or to null when the map is empty.
        this.aliasSelecionado = certificados.keySet()
                .stream()
                .filter(v -> v.equals(aliasSelecionado))
                .findFirst()
                .orElseGet(() -> certificados.keySet().stream().findFirst().orElse(null));
    }

    /**
     * Leaves certificados null, so solicitarPIN must take the A1 branch.
     */
    public PINCallbackHandler(String nomeDoCertificadoA1) {
        this.nomeDoCertificadoA1 = nomeDoCertificadoA1;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException {
        // Callbacks of any other type are left untouched.
        for (Callback callback : callbacks) {
            if (callback instanceof PasswordCallback) {
                processarPIN((PasswordCallback) callback);
            }
        }
    }

    private void processarPIN(PasswordCallback callback) throws AcaoCanceladaUsuarioException {
        // Clears any earlier value before prompting, so a failed prompt leaves no old PIN behind.
        callback.clearPassword();
        char[] pin = solicitarPIN();

        if (pin == null) {
            log.info("Usuario cancelou digitacao do PIN.");
            throw new AcaoCanceladaUsuarioException();
        } else if (pin.length == 0) {

            // Each accepted retry recurses with the same callback. A declined retry falls through
            // and stores the empty PIN.
            boolean usuarioAceitouDigitarPinNovamente = informarUsuarioPinObrigatorio();

            if (usuarioAceitouDigitarPinNovamente) {
                processarPIN(callback);
                return;
            }
        }

        callback.setPassword(pin);

    }

    public char[] solicitarPIN() throws AcaoCanceladaUsuarioException {

        SolicitarPinDialog popupDeSolicitacaoDoPin;

        if (nomeDoCertificadoA1 != null) {
            popupDeSolicitacaoDoPin = new SolicitarPinDialog(nomeDoCertificadoA1);
        } else {
            popupDeSolicitacaoDoPin = new SolicitarPinDialog(certificados, aliasSelecionado);
        }

        // Owner frame for the dialog, kept on top and given the application icon. It is disposed
        // once the choice has been read.
        JFrame quadro = new JFrame();
        quadro.setAlwaysOnTop(true);
        ImageIcon icone = new ImageIcon(getClass().getResource("/images/icone.jpg"));
        quadro.setIconImage(icone.getImage());

        JOptionPane painel = verificarEmQualMonitorDeveAparecer(popupDeSolicitacaoDoPin, quadro);

        // Fechar a janela sem escolher um botão deixa o valor nulo ou não inteiro
        Object valor = painel.getValue();
        quadro.dispose();

        // Only an Integer equal to OK_OPTION counts as confirmation; closing the window or
        // pressing Cancel both throw.
        if (valor instanceof Integer && (Integer) valor == JOptionPane.OK_OPTION) {
            aliasSelecionado = popupDeSolicitacaoDoPin.getAliasSelecionado();
            return popupDeSolicitacaoDoPin.getPIN();
        } else {
            throw new AcaoCanceladaUsuarioException();
        }

    }

    private JOptionPane verificarEmQualMonitorDeveAparecer(SolicitarPinDialog popupDeSolicitacaoDoPin, JFrame quadro) {
        JOptionPane painel = new JOptionPane(popupDeSolicitacaoDoPin, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
            @Override
            public void selectInitialValue() {
                // Gives the focus to the component from atribuiFoco instead of the default button.
                popupDeSolicitacaoDoPin.atribuiFoco().requestFocusInWindow();
            }
        };

        JDialog caixaDeDialogo = painel.createDialog(quadro, AssinadorProperties.ASSINADOR_NOME_LONG);

        Util.posicionaDialogoNoMonitorDoMouse(caixaDeDialogo);

        // The dialog from createDialog is modal, so this blocks until the user answers.
        caixaDeDialogo.setVisible(true);

        return painel;
    }

    private boolean informarUsuarioPinObrigatorio() {
        JLabel label = new JLabel("A digitação do PIN é obrigatória. Deseja tentar digitar novamente?");
        int resposta = JOptionPane.showConfirmDialog(null, label, "Erro", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
        // OK_OPTION and YES_OPTION are both 0, so pressing OK counts as agreement.
        return resposta == JOptionPane.YES_OPTION;
    }

    public String getAliasSelecionado() {
        return aliasSelecionado;
    }

}
