/*
 * Base dialog for an incoming remote debug connection that shows the server name, port, request
 * URI and file path on the server in read-only fields. The constructor stores these values and
 * builds the north panel through setupUI, but it does not call init. A subclass must call init
 * once its own components exist; init then fills the fields, sets the title and button texts, and
 * hides the URI row when the URI is blank. Subclasses supply the center panel and can read the
 * protected fields.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

public abstract class PhpIncomingRemoteConnectionDialog extends DialogWrapper {
  private JPanel myNorthPanel;
  private JTextField myServerNameTextField;
  private JTextField myOriginalUrlTextField;
  private JTextField myRemotePathTextField;
  private JTextField myServerPortTextField;
  private JLabel myUrlLabel;

  protected final String myRemoteFilePath;
  protected final String myServerName;
  protected final String myUrl;
  protected final int myServerPort;
  @NotNull
  private final String myClientName;

  protected PhpIncomingRemoteConnectionDialog(@NotNull String clientName, @NotNull String remoteFilePath, @NotNull String serverName, int serverPort, @NotNull String requestUri) {
    super(null);
    myClientName = clientName;
    myRemoteFilePath = remoteFilePath;
    myServerName = serverName;
    myUrl = requestUri;
    myServerPort = serverPort;

    // Builds the components in the constructor so they already exist when a subclass calls init.
    setupUI();
  }

  protected void init() {
    super.init();

    // The client name is inserted into the title through the bundle message's first placeholder.
    setTitle(PhpBundle.message("debug.incoming.connection.title.0", myClientName));
    setOKButtonText(PhpBundle.message("debug.accept.connection"));
    setCancelButtonText(PhpBundle.message("debug.ignore.connection"));

    // A URI that is empty or only spaces hides both its label and its field instead of showing an
    // empty row.
    if (StringUtil.isEmptyOrSpaces(myUrl)) {
      myUrlLabel.setVisible(false);
      myOriginalUrlTextField.setVisible(false);
    } else {
      myOriginalUrlTextField.setText(myUrl);
    }

    myServerNameTextField.setText(myServerName);
    myRemotePathTextField.setText(myRemoteFilePath);
    // The port is shown as plain decimal text, for example 9000 shows as "9000".
    myServerPortTextField.setText(String.valueOf(myServerPort));

    PhpUiUtil.requestFocusIfAppInactive(this);
  }

  protected JComponent createNorthPanel() {
    return myNorthPanel;
  }

  /**
   * Builds the form layout produced by the IntelliJ IDEA GUI Designer.
   */
  private void setupUI() {
    myNorthPanel = new JPanel();
    // Four rows by two columns, with labels in column 0 and fields in column 1. The rows run
    // server name, port, request URI and file path. The 15-pixel bottom inset separates the panel
    // from the content below it.
    myNorthPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 15, 0), -1, -1));
    myUrlLabel = new JLabel();
    // Label texts come from the messages/PhpBundle resource bundle and may contain '&' mnemonic
    // markers, which loadLabelText strips out and applies.
    loadLabelText(myUrlLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpIncomingConnectionDialog.request.uri"));
    myNorthPanel.add(myUrlLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpIncomingConnectionDialog.file.path.on.server"));
    myNorthPanel.add(label1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final JLabel label2 = new JLabel();
    loadLabelText(label2, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpIncomingConnectionDialog.server.name"));
    myNorthPanel.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myServerNameTextField = new JTextField();
    myServerNameTextField.setEditable(false);
    myNorthPanel.add(myServerNameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    myOriginalUrlTextField = new JTextField();
    myOriginalUrlTextField.setEditable(false);
    myNorthPanel.add(myOriginalUrlTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    myRemotePathTextField = new JTextField();
    myRemotePathTextField.setEditable(false);
    myNorthPanel.add(myRemotePathTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    final JLabel label3 = new JLabel();
    loadLabelText(label3, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpIncomingConnectionDialog.server.port"));
    myNorthPanel.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    myServerPortTextField = new JTextField();
    myServerPortTextField.setEditable(false);
    myNorthPanel.add(myServerPortTextField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    // Linking each label to its field makes the label's mnemonic move focus to that field.
    myUrlLabel.setLabelFor(myOriginalUrlTextField);
    label1.setLabelFor(myRemotePathTextField);
    label2.setLabelFor(myServerNameTextField);
    label3.setLabelFor(myServerPortTextField);
  }

  public JComponent $$$getRootComponent$$$() {
    return myNorthPanel;
  }

  // Sets the label text; the first '&' not followed by another '&' marks the mnemonic character
  private void loadLabelText(final JLabel dest, final String src) {
    final StringBuffer sb = new StringBuffer();
    boolean mnemonicIsFound = false;
    char mnemonicChar = 0;
    int mnemonicIndex = -1;
    // Example: "Server &name" yields the text "Server name" with mnemonic 'n' at index 7. "A&&B"
    // yields "A&B" with no mnemonic, because the second '&' is appended as a literal character.
    for (int i = 0; i < src.length(); i++) {
      if (src.charAt(i) == '&') {
        i++;
        // A trailing '&' has no character after it, so it is dropped instead of being appended.
        if (i == src.length()) {
          break;
        }
        if (!mnemonicIsFound && src.charAt(i) != '&') {
          mnemonicIsFound = true;
          mnemonicChar = src.charAt(i);
          // The index counts positions in the output text, not in src, because skipped '&'
          // characters shift every later position.
          mnemonicIndex = sb.length();
        }
      }
      sb.append(src.charAt(i));
    }
    dest.setText(sb.toString());
    // When src has no marker, this method sets no mnemonic on the label.
    if (mnemonicIsFound) {
      dest.setDisplayedMnemonic(mnemonicChar);
      dest.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
