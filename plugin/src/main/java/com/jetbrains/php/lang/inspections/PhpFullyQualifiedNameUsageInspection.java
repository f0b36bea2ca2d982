/*
 * Flags PHP class references spelled with a fully qualified name when a use import could shorten
 * them, and provides an options panel for two switches. The visitor runs a chain of early returns
 * and registers a problem only after every check passes. The two public boolean fields are shared
 * state: the visitor reads them on each visit, and the options panel's checkbox listeners write
 * them, so a change applies to later visits.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpFullyQualifiedNameUsageInspection extends PhpInspection {

  private static final String PROBLEM = PhpBundle.message("inspection.fully.qualified.name.usage");

  public boolean ENABLE_IN_FILE_SCOPE = false;
  public boolean IGNORE_GLOBAL_NAMESPACE = false;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference reference) {
        // The reference must carry a qualifier, be written fully qualified, and allow imports
        // here; otherwise nothing is reported.
        if (!PhpCodeInsightUtil.hasQualifier(reference) || !PhpCodeInsightUtil.isFullyQualified(reference) ||
            !PhpCodeInsightUtil.isImportSupported(reference)) {
          return;
        }
        String fqn = reference.getFQN();
        if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
          return;
        }
        // With the option on, a name whose parent namespace is the global one, such as a top-level
        // class, is skipped.
        if (IGNORE_GLOBAL_NAMESPACE && PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn))) {
          return;
        }
        PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(reference);
        // Only references inside a namespace are reported by default; file-level scope counts only
        // when ENABLE_IN_FILE_SCOPE is set.
        if (!(scope instanceof PhpNamespace) && !(ENABLE_IN_FILE_SCOPE && scope instanceof PhpFile)) {
          return;
        }
        // Builds the name as it would be written within the chosen scope; if it still comes out
        // fully qualified, no shorter form exists and nothing is reported.
        String testQualifiedName = PhpCodeInsightUtil.createQualifiedName(scope, fqn);
        if (!PhpLangUtil.isFqn(testQualifiedName)) {
          return;
        }
        // A name that would clash with an existing class name in the scope is left alone, because
        // importing it would be ambiguous.
        if (PhpCodeInsightUtil.hasNameConflicts(scope, fqn, PhpCodeInsightUtil.ImportElementType.CLASS)) {
          return;
        }
        holder.registerProblem(reference, PROBLEM);
      }
    };

    return visitor;
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  public class OptionsPanel {
    private JPanel myMainPanel;
    private JBCheckBox myEnableFileScopeCheckBox;
    private JBCheckBox myIgnoreGlobalNamespaceCheckBox;

    /**
     * setupUI must run first because it creates the checkboxes; their initial state is then copied
     * from the inspection fields, and the listeners write every later toggle back into those
     * fields.
     */
    public OptionsPanel() {
      setupUI();
      myEnableFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
      myEnableFileScopeCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          ENABLE_IN_FILE_SCOPE = myEnableFileScopeCheckBox.isSelected();
        }
      });
      myIgnoreGlobalNamespaceCheckBox.setSelected(IGNORE_GLOBAL_NAMESPACE);
      myIgnoreGlobalNamespaceCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          IGNORE_GLOBAL_NAMESPACE = myIgnoreGlobalNamespaceCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myMainPanel;
    }

    private void setupUI() {
      JPanel panel = new JPanel();
      myMainPanel = panel;
      // Three rows in one column: the two checkboxes in rows 0 and 1, and a spacer in row 2 that
      // takes the remaining height.
      panel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox fileScopeCheckBox = new JBCheckBox();
      myEnableFileScopeCheckBox = fileScopeCheckBox;
      // This default is overwritten by the constructor with ENABLE_IN_FILE_SCOPE.
      fileScopeCheckBox.setSelected(false);
      loadButtonText(fileScopeCheckBox,
                     ResourceBundle.getBundle("messages/PhpBundle")
                       .getString("inspection.fully.qualified.name.usage.option.enable.file.scope"));
      panel.add(fileScopeCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JBCheckBox globalNamespaceCheckBox = new JBCheckBox();
      myIgnoreGlobalNamespaceCheckBox = globalNamespaceCheckBox;
      loadButtonText(globalNamespaceCheckBox,
                     ResourceBundle.getBundle("messages/PhpBundle")
                       .getString("inspection.fully.qualified.name.usage.name.option.ignore.global.namespace"));
      panel.add(globalNamespaceCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    }

    /**
     * Returns the same panel as getComponent.
     */
    public JComponent getRootComponent() {
      return myMainPanel;
    }

    // Sets the button text, treating the first single '&' as a mnemonic marker and "&&" as a literal '&'
    private void loadButtonText(AbstractButton button, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      // For example, "&Enable" yields text "Enable" with mnemonic 'E' at index 0; "A&&B" yields
      // "A&B" with no mnemonic; a trailing lone '&' is dropped by the break.
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) {
            break;
          }
          // Only the first single '&' sets the mnemonic; a later one is just removed from the
          // text.
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      button.setText(result.toString());
      if (haveMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }
}
