/*
 * Swing panel that asks for a PIN, either for one named certificate or for a choice among
 * certificates keyed by alias. The selected alias lives in one field: the combo box model reads
 * and writes it, and every change goes through setAliasSelecionado, which fires an
 * "aliasSelecionado" property change. The inner listener reacts to that event. For the SunMSCAPI
 * provider it hides the PIN row; otherwise it shows the row with a warning banner based on the
 * reader's PIN status. Callers read the result through getPIN and getAliasSelecionado, and use
 * atribuiFoco to choose which component gets initial focus.
 */
package br.jus.csjt.assinadorjt.componente;

import br.jus.csjt.assinadorjt.exception.ConfiguracaoLeitoraException;
import br.jus.csjt.assinadorjt.pojo.Certificado;
import br.jus.csjt.assinadorjt.pojo.InformacaoLeitora;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolicitarPinDialog extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(SolicitarPinDialog.class);

    private static final long serialVersionUID = 1L;
    /**
     * Set only by the single-certificate constructor; when non-null the panel shows a plain label
     * instead of a combo box and never applies an initial alias.
     */
    private final String nomeCertificado;
    /**
     * Alias-to-certificate map behind the combo box, renderer and listener; null in
     * single-certificate mode.
     */
    private final Map<String, Certificado> certificados;
    private JComboBox<String> comboCertificados;
    private JPasswordField textPin;
    private JLabel lblAviso;
    private JLabel labelIntroduzirPin;

    /**
     * The only place the selection is kept: the combo model returns this field instead of storing
     * its own selected item.
     */
    private String aliasSelecionado = null;

    /**
     * Created by the field initializer, so it already exists when either constructor calls
     * initComponents, which registers it.
     */
    private AliasSelecionadoListener pcl = new AliasSelecionadoListener();

    /**
     * Multi-certificate mode; the given alias, which may be null, is applied at the end of
     * initComponents so the listener sets up the PIN row for it.
     */
    public SolicitarPinDialog(Map<String, Certificado> certificados, String aliasSelecionado) {
        this.nomeCertificado = null;
        this.certificados = certificados;
        initComponents(aliasSelecionado);
    }

    public SolicitarPinDialog(String nomeCertificado) {
        this.nomeCertificado = nomeCertificado;
        this.certificados = null;
        initComponents(null);
    }

    private class AliasSelecionadoListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("aliasSelecionado".equals(evt.getPropertyName())) { //$NON-NLS-1$
                //se for MSCAPI, esconde a entrada de PIN
                Certificado certSelecionado = certificados.get(aliasSelecionado);
                try {
                    // Only this provider name hides the warning, the label and the password field;
                    // any other provider, or none, shows them.
                    if(certSelecionado!=null && certSelecionado.getProvider()!=null && certSelecionado.getProvider().getName().equals("SunMSCAPI")) { //$NON-NLS-1$
                        log.debug("Ocultar componentes de entrada do PIN"); //$NON-NLS-1$
                        lblAviso.setVisible(false);
                        labelIntroduzirPin.setVisible(false);
                        textPin.setVisible(false);
                    }
                    else {
                        log.debug("Mostrar componentes de entrada do PIN"); //$NON-NLS-1$
                        lblAviso.setVisible(true);
                        labelIntroduzirPin.setVisible(true);
                        textPin.setVisible(true);

                        //se o token está bloqueado ou não tem mais tentativas, informar
                        lblAviso.setOpaque(false);
                        lblAviso.setText(""); //$NON-NLS-1$
                        textPin.setEnabled(true);

                        if (certificados != null) {
                            Certificado cert = certificados.get(aliasSelecionado);
                            if (cert != null && cert.getLeitora() != null) {
                                InformacaoLeitora leitora = cert.getLeitora();
                                // Checks run by severity and only the first match applies: a
                                // locked PIN disables input under a black banner, a final try
                                // shows red, a low count shows yellow.
                                if (leitora.isPinLocked()) {
                                    lblAviso.setOpaque(true);
                                    lblAviso.setBackground(Color.BLACK);
                                    lblAviso.setForeground(Color.WHITE);
                                    lblAviso.setText("<html><b>O dispositivo está bloqueado</b></html>"); //$NON-NLS-1$
                                    textPin.setEnabled(false);
                                } else if (leitora.isPinFinalTry()) {
                                    lblAviso.setOpaque(true);
                                    lblAviso.setBackground(Color.RED);
                                    lblAviso.setForeground(Color.WHITE);
                                    lblAviso.setText("<html><b>Só resta UMA tentativa</b></html>"); //$NON-NLS-1$
                                } else if (leitora.isPinCountLow()) {
                                    lblAviso.setOpaque(true);
                                    lblAviso.setBackground(Color.YELLOW);
                                    lblAviso.setForeground(Color.BLACK);
                                    lblAviso.setText("O PIN foi digitado errado"); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                } catch (ConfiguracaoLeitoraException ex) {
                    log.error("Erro ao obter provider: " +ex.getMessage()); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Create the panel.
     */
    private void initComponents(String aliasSelecionado) {
        // Must be registered before setAliasSelecionado runs below; otherwise the initial
        // selection would not update the PIN row.
        addPropertyChangeListener(pcl);

        setLayout(new GridBagLayout());
        GridBagConstraints cOrig = new GridBagConstraints();
        cOrig.fill = GridBagConstraints.HORIZONTAL;
        cOrig.insets = new Insets(10, 10, 10, 10);

        // Each cell starts from a fresh clone of the shared fill and insets, so a gridwidth or
        // position set for one cell never leaks into the next.
        GridBagConstraints c = (GridBagConstraints) cOrig.clone();
        c.gridx = 0;
        c.gridy = 0;
        JLabel labelCertificado = new JLabel();
        labelCertificado.setText("Certificado:"); //$NON-NLS-1$
        add(labelCertificado, c);

        c = (GridBagConstraints) cOrig.clone();
        c.gridx = 1;
        c.gridy = 0;
        if (nomeCertificado != null) {
            JLabel labelNome = new JLabel();
            labelNome.setText(nomeCertificado);
            labelNome.setFont(labelNome.getFont().deriveFont(Font.PLAIN));
            add(labelNome, c);
        } else {
            comboCertificados = new JComboBox<>();
            comboCertificados.setEditable(false);
            comboCertificados.setModel(criaModel());
            comboCertificados.setRenderer(criaRenderer());
            add(comboCertificados, c);
        }

        c = (GridBagConstraints) cOrig.clone();
        c.gridx = 0;
        c.gridy = 2;
        // The warning banner spans both columns below the certificate row.
        c.gridwidth = 2;
        lblAviso = new JLabel("", SwingConstants.CENTER); //$NON-NLS-1$
        add(lblAviso, c);

        c = (GridBagConstraints) cOrig.clone();
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        labelIntroduzirPin = new JLabel();
        labelIntroduzirPin.setText("Introduzir PIN:"); //$NON-NLS-1$
        add(labelIntroduzirPin, c);

        c = (GridBagConstraints) cOrig.clone();
        c.gridx = 1;
        c.gridy = 3;
        textPin = new JPasswordField();
        add(textPin, c);

        //com lista de certificados, aplica o alias inicialmente selecionado
        if (nomeCertificado == null) {
            setAliasSelecionado(aliasSelecionado);
        }

    }

    /**
     * The model stores no selection: choosing an item calls setAliasSelecionado, and the size and
     * elements are read live from the map's key set.
     */
    private ComboBoxModel<String> criaModel() {
        return new DefaultComboBoxModel<String>() {
            @Override
            public void setSelectedItem(Object anObject) {
                setAliasSelecionado((String) anObject);
            }

            @Override
            public Object getSelectedItem() {
                return aliasSelecionado;
            }

            @Override
            public int getSize() {
                return certificados.keySet()
                        .size();
            }

            @Override
            public String getElementAt(int index) {
                // Walks the key set in its iteration order; for example, index 2 skips the first
                // two aliases. An index past the end makes get() throw NoSuchElementException.
                return certificados.keySet()
                        .stream()
                        .skip(index)
                        .findFirst()
                        .get();
            }
        };
    }

    private ListCellRenderer criaRenderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Shows "common name, valido até date" in place of the alias; an alias missing
                // from the map, or a null value, is shown as it is.
                Object display = value;
                if (value != null) {
                    String alias = (String) value;
                    Certificado cert = certificados.get(alias);
                    if (cert != null) {
                        display = String.format("%s, valido até %s", cert.getCommonName(), cert.getValidoAte());
                    }
                }
                return super.getListCellRendererComponent(list, display, index, isSelected, cellHasFocus);
            }
        };
    }

    public char[] getPIN() {
        // JPasswordField.getPassword returns the typed characters as a char array.
        return textPin.getPassword();
    }

    public String getAliasSelecionado() {
        return aliasSelecionado;
    }

    /**
     * The combo model also calls this when the user picks an item, so every selection change
     * reaches the listener through here.
     */
    public void setAliasSelecionado(String aliasSelecionado) {
        String old = this.aliasSelecionado;
        this.aliasSelecionado = aliasSelecionado;
        firePropertyChange("aliasSelecionado", old, this.aliasSelecionado);
    }

    /**
     * Gives focus to the combo box only when nothing is selected and there is a real choice, e.g.
     * three certificates and no alias. Otherwise it returns the PIN field, e.g. with one
     * certificate or a preselected alias.
     */
    public Component atribuiFoco() {
        if (aliasSelecionado == null && comboCertificados != null && certificados.size() > 1) {
            return comboCertificados;
        } else {
            return textPin;
        }
    }

}
