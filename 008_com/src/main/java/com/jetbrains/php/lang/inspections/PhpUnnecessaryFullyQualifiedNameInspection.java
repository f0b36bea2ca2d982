/*
 * Flags fully qualified class names that could be written more briefly in their enclosing
 * namespace or, optionally, at file scope. Three public boolean fields set the rules: whether file
 * scope is checked, whether global-namespace classes are ignored, and whether names that would
 * need a new import are left alone. The nested options panel builds a grid of three checkboxes and
 * binds each one to its field through change listeners. The visitor reads those fields each time
 * it visits a class reference. A reference is reported only after it passes every filter, starting
 * with the name-shape checks.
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

public class PhpUnnecessaryFullyQualifiedNameInspection extends PhpInspection {

    private static final String PROBLEM = PhpBundle.message("inspection.unnecessary.fully.qualified.name");

    public boolean ENABLE_IN_FILE_SCOPE = false;
    public boolean IGNORE_GLOBAL_NAMESPACE = true;
    public boolean IGNORE_IF_IMPORT_IS_NECESSARY = false;

    /**
     * Inner class, so its listeners write directly to the enclosing inspection's option fields.
     */
    public class OptionsPanel {

        private JPanel myMainPanel;
        private JBCheckBox myEnableFileScopeCheckBox;
        private JBCheckBox myIgnoreGlobalNamespaceCheckBox;
        private JBCheckBox myReportIfImportIsPossibleCheckBox;

        public OptionsPanel() {
            // The UI must be built first, because the lines below use the checkboxes it creates;
            // their field values then override the defaults set during setup.
            $$$setupUI$$$();
            myEnableFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
            myEnableFileScopeCheckBox.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // Each change listener copies the checkbox state straight into its option
                    // field, so edits take effect without a separate apply step.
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

            // This checkbox shows and edits IGNORE_IF_IMPORT_IS_NECESSARY, whatever its field name
            // suggests.
            myReportIfImportIsPossibleCheckBox.setSelected(IGNORE_IF_IMPORT_IS_NECESSARY);
            myReportIfImportIsPossibleCheckBox.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    IGNORE_IF_IMPORT_IS_NECESSARY = myReportIfImportIsPossibleCheckBox.isSelected();
                }
            });
        }

        public JPanel getComponent() {
            return myMainPanel;
        }
        private void $$$setupUI$$$() {
            JPanel panel1 = new JPanel();
            myMainPanel = panel1;
            // Grid of four rows and one column: rows 0 to 2 hold the checkboxes, and row 3 holds
            // the spacer.
            panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            final JBCheckBox jBCheckBox1 = new JBCheckBox();
            myEnableFileScopeCheckBox = jBCheckBox1;
            // Label text comes from the PhpBundle resource, and its & marker sets the mnemonic.
            $$$loadButtonText$$$(jBCheckBox1, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unnecessary.fully.qualified.name.option.enable.file.scope"));
            jBCheckBox1.setSelected(false);
            panel1.add(jBCheckBox1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final Spacer spacer1 = new Spacer();
            // The vertically growing spacer in the last row takes the spare height, which keeps
            // the checkboxes at the top.
            panel1.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            final JBCheckBox jBCheckBox2 = new JBCheckBox();
            myIgnoreGlobalNamespaceCheckBox = jBCheckBox2;
            $$$loadButtonText$$$(jBCheckBox2, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unnecessary.fully.qualified.name.option.ignore.global.namespace"));
            panel1.add(jBCheckBox2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final JBCheckBox jBCheckBox3 = new JBCheckBox();
            myReportIfImportIsPossibleCheckBox = jBCheckBox3;
            $$$loadButtonText$$$(jBCheckBox3, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unnecessary.fully.qualified.name.option.ignore.if.import.is.necessary"));
            panel1.add(jBCheckBox3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() { return myMainPanel; }

        /**
         * @noinspection ALL
         */
        private void $$$loadButtonText$$$(AbstractButton component, String text) {
            // Removes the & markers from the label, and the first one followed by a non-&
            // character sets the mnemonic. Example: "&Enable" gives the text "Enable", mnemonic E
            // and index 0; "a&&b" gives "a&b" and no mnemonic; a trailing & is dropped.
            StringBuffer result = new StringBuffer();
            boolean haveMnemonic = false;
            char mnemonic = '\0';
            int mnemonicIndex = -1;
            for(int i=0; i<text.length(); i++){
                if (text.charAt(i) == '&') {
                    i++;
                    if (i == text.length()) break;
                    if (!haveMnemonic && text.charAt(i) != '&') {
                        haveMnemonic = true;
                        mnemonic = text.charAt(i);
                        // Index in the stripped text, so the underline lands on the correct
                        // visible character.
                        mnemonicIndex = result.length();
                    }
                }
                result.append(text.charAt(i));
            }
            component.setText(result.toString());
            if (haveMnemonic) {
                component.setMnemonic(mnemonic);
                component.setDisplayedMnemonicIndex(mnemonicIndex);
            }
        }
    }

    /**
     * This inspection can work in two modes: namespace scope and file scope.
     * File scope mode can be enabled by an option.
     */
    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpClassReference(ClassReference classReference) {
                // Only names that have a qualifier and are fully qualified go on; short names are
                // never reported.
                if (!PhpCodeInsightUtil.hasQualifier(classReference)) {
                    return;
                }

                if (!PhpCodeInsightUtil.isFullyQualified(classReference)) {
                    return;
                }

                // Contexts where a use import is not supported are skipped.
                if (!PhpCodeInsightUtil.isImportSupported(classReference)) {
                    return;
                }

                String fqn = classReference.getFQN();

                // A missing or non-fully-qualified FQN gives no basis for the comparison below.
                if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
                    return;
                }

                String parentNamespace;
                if (IGNORE_GLOBAL_NAMESPACE) {
                    // With this option set, names whose parent namespace is global are skipped,
                    // such as a root-level class written as \Exception.
                    parentNamespace = PhpLangUtil.getParentNamespaceFQN(fqn);
                    if (PhpLangUtil.isGlobalNamespaceFQN(parentNamespace)) {
                        return;
                    }
                }

                // This is the scope a use statement would go into; file scope counts only when
                // ENABLE_IN_FILE_SCOPE is set.
                PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(classReference);

                if (scope instanceof PhpNamespace || (ENABLE_IN_FILE_SCOPE && scope instanceof PhpFile)) {
                    // The name as it could be written inside this scope; if it is still fully
                    // qualified, the check below decides whether an import could shorten it.
                    String subFQN = PhpCodeInsightUtil.createQualifiedName(scope, fqn);

                    // still fully qualified in this scope: report only if an import could shorten it
                    if (PhpLangUtil.isFqn(subFQN) && (IGNORE_IF_IMPORT_IS_NECESSARY || !PhpCodeInsightUtil.canImport(scope, fqn))) {
                        return;
                    }

                    holder.registerProblem(classReference, PROBLEM);
                }
            }
        };

        return visitor;
    }

    @Override
    public JComponent createOptionsPanel() {
        // A new panel is built on each call, and it starts from the current field values.
        return new OptionsPanel().getComponent();
    }
}
