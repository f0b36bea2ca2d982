/*
 * Swing panel for editing the WordPress installation path: a label, a text field with a folder
 * browse button, and an error area, all built by setupUI. The host loads it with reset or setPath,
 * checks isModified against the service, writes the field into a State with apply, and can react
 * to each edit through addComponentChangesListener. With internal validation, a FacetErrorPanel
 * runs getValidationMessage, registered against the text field and re-run by setEnabled. Messages
 * are only reported while the panel is enabled.
 */
package com.jetbrains.php.wordpress.settings;

import com.intellij.DynamicBundle;
import com.intellij.facet.impl.ui.FacetErrorPanel;
import com.intellij.facet.ui.FacetEditorValidator;
import com.intellij.facet.ui.ValidationResult;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.WPUtil;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPSettingsPanel extends JPanel {
  private JPanel myMainPanel;
  private TextFieldWithBrowseButton myWPPathField;
  private JPanel myErrorPanel;
  /**
   * Stays null unless internal validation was requested, which is why setEnabled checks it.
   */
  @Nullable private FacetErrorPanel myFacetErrorPanel;
  /**
   * Gates getValidationMessage; set from the component's enabled state at construction and updated
   * by setEnabled.
   */
  private boolean myEnabled;

  public WPSettingsPanel(@Nullable Project project, boolean internalValidation) {
    super(new BorderLayout());
    // Must run first: it creates myMainPanel and myWPPathField, which everything below uses.
    setupUI();

    this.add(myMainPanel);

    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(WPBundle.message("wp.settings.select.wordpress.directory"))
      .withDescription(WPBundle.message("wp.settings.select.wordpress.root.directory"));
    // The chosen folder's whole path replaces the field text.
    myWPPathField.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(myWPPathField, project, descriptor,
                                                                                                         TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
      @Nullable
      @Override
      protected VirtualFile getInitialFile() {
        String directoryName = getComponentText();
        // With an empty field, start browsing from the last used WordPress path
        if (StringUtil.isEmptyOrSpaces(directoryName)) {
          String lastSavedPath = WPDataService.getLastWPPath(); 
          if (!StringUtil.isEmptyOrSpaces(lastSavedPath)) {
            // The virtual file system lookup expects forward slashes; if the folder no longer
            // exists the lookup returns null.
            lastSavedPath = FileUtil.toSystemIndependentName(lastSavedPath);
            return LocalFileSystem.getInstance().findFileByPath(lastSavedPath);
          }
        }
        // With text in the field, or no last path saved, the default starting point applies.
        return super.getInitialFile();
      }
    });

    // A freshly created Swing component is enabled, so validation is active unless the host later
    // calls setEnabled(false).
    myEnabled = isEnabled();
    if (internalValidation) {
      // This comes after myEnabled is set because initErrorValidation validates at once through
      // getValidationMessage.
      initErrorValidation();
    }
  }

  private void initErrorValidation() {
    myFacetErrorPanel = new FacetErrorPanel();
    myErrorPanel.add(myFacetErrorPanel.getComponent(), BorderLayout.CENTER);
    myFacetErrorPanel.getValidatorsManager().registerValidator(new FacetEditorValidator() {
      @Override
      public @NotNull ValidationResult check() {
        String result = getValidationMessage();
        // A null message maps to OK, any text to an error shown in the error panel.
        return result != null ? new ValidationResult(result) : ValidationResult.OK;
      }
    }, myWPPathField.getTextField());
    // Validates immediately so the error area reflects the initial field contents.
    myFacetErrorPanel.getValidatorsManager().validate();
  }

  @Nullable
  public @NlsContexts.DialogMessage String getValidationMessage() {
    // A disabled panel never reports an error, whatever the path.
    if (!myEnabled) return null;

    String result = WPUtil.validateWPFolder(myWPPathField.getText());
    if (result != null) return result;

    return null;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myEnabled = enabled;
    if (myFacetErrorPanel != null) {
      // Re-validating here makes the error show or clear as soon as the panel is toggled.
      myFacetErrorPanel.getValidatorsManager().validate();
    }
  }

  public JComponent createMainPanel() {
    return myMainPanel;
  }

  public boolean isModified(WPDataService component) {
    // Only the path is compared; the enabled flag plays no part in this check.
    if (!Comparing.strEqual(myWPPathField.getText(), component.getWPPath())) return true;
    return false;
  }

  public void apply(WPDataService.State state) {
    // Writes into the state the caller passes, which also records a non-blank path as the last
    // used one.
    state.setWPPathAndUpdateLastUsed(myWPPathField.getText());
  }

  public void reset(WPDataService facetConfiguration) {
    myWPPathField.setText(facetConfiguration.getWPPath());
  }

  public void setPath(@NlsSafe String path) {
    myWPPathField.setText(path);
  }

  public void addComponentChangesListener(Runnable listener) {
    // Runs for every document change, including those caused by reset and setPath.
    myWPPathField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        listener.run();
      }
    });
  }

  private void setupUI() {
    myMainPanel = new JPanel();
    // Three rows by two columns: row 0 holds the label and the field, row 1 the error panel across
    // both columns, row 2 a spacer that takes the leftover height.
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myWPPathField = new TextFieldWithBrowseButton();
    myMainPanel.add(myWPPathField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    myMainPanel.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));
    JBLabel label = new JBLabel();
    label.setEnabled(true);
    // The bundle text may carry '&' markers, which loadLabelText turns into a mnemonic.
    loadLabelText(label, DynamicBundle.getBundle("messages/WordPressBundle", WPSettingsPanel.class)
      .getString("wp.settings.installation.path"));
    myMainPanel.add(label, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    myErrorPanel = new JPanel();
    myErrorPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myErrorPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    // Links the label's mnemonic to the field, so the mnemonic key focuses the path field.
    label.setLabelFor(myWPPathField);
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // The first single '&' marks the mnemonic; "&&" stands for a literal ampersand
  private void loadLabelText(JLabel label, String text) {
    StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone '&' at the end of the text is dropped.
        if (i == text.length()) break;
        // Only the first single '&' sets the mnemonic; a later single '&' is dropped and the
        // character after it kept, and "&&" keeps one '&'.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken in the output text, which has the ampersands removed; e.g.
          // "In&stall path" gives "Install path" with mnemonic 's' at index 2.
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(i));
    }
    label.setText(buffer.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
