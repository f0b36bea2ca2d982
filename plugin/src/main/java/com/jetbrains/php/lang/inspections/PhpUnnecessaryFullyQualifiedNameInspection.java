/*
 * Flags fully qualified class references, such as \Foo\Bar, that could be written shorter in their
 * namespace or through an import. The visitor filters references by their shape, by the three
 * public option fields and by the scope where a use statement would go. It then asks
 * PhpCodeInsightUtil how the name would read in that scope. OptionsPanel builds its checkboxes
 * from those same fields and writes each change straight back, so the visitor sees new settings
 * the next time it runs.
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

    /**
     * Also report references whose use-statement scope is the file itself rather than a namespace;
     * off by default.
     */
    public boolean ENABLE_IN_FILE_SCOPE = false;
    /**
     * Skip classes whose parent namespace is the global one; on by default.
     */
    public boolean IGNORE_GLOBAL_NAMESPACE = true;
    /**
     * When set, a name that would stay fully qualified in its scope is never reported, even if an
     * import is possible.
     */
    public boolean IGNORE_IF_IMPORT_IS_NECESSARY = false;


    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        @SuppressWarnings("PointlessBooleanExpression")
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpClassReference(ClassReference classReference) {
                // Only references that have a qualifier, are fully qualified and sit where imports
                // are supported go on to be checked.
                if (!PhpCodeInsightUtil.hasQualifier(classReference) ||
                        !PhpCodeInsightUtil.isFullyQualified(classReference) ||
                        !PhpCodeInsightUtil.isImportSupported(classReference)) {
                    return;
                }
                String fqn = classReference.getFQN();
                if (fqn == null || !PhpLangUtil.isFqn(fqn)) {
                    return;
                }
                // For a class declared directly in the global namespace, the parent namespace is
                // global, so with the default settings such a reference is left alone.
                if (IGNORE_GLOBAL_NAMESPACE && PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn))) {
                        return;
                }
                PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
                // Reporting needs a namespace scope. A file scope counts only when
                // ENABLE_IN_FILE_SCOPE is on, and any other scope, null included, returns here.
                if (!(scopeForUseOperator instanceof PhpNamespace || (ENABLE_IN_FILE_SCOPE && scopeForUseOperator instanceof PhpFile))) {
                    return;
                }
                String qualifiedName = PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, fqn);
                // the name stays fully qualified in this scope: report only if an import is possible and not ignored
                if (PhpLangUtil.isFqn(qualifiedName) &&
                        (IGNORE_IF_IMPORT_IS_NECESSARY || !PhpCodeInsightUtil.canImport(scopeForUseOperator, fqn))) {
                    return;
                }
                // Reached when the scope already shortens the name, or when the name stays fully
                // qualified but can be imported and IGNORE_IF_IMPORT_IS_NECESSARY is off.
                holder.registerProblem(classReference, PROBLEM);
            }
        };
        return visitor;
    }

    /**
     * Each call builds a new panel bound to this inspection instance's option fields.
     */
    public JComponent createOptionsPanel() {
        return new OptionsPanel().getComponent();
    }


    /**
     * Non-static, so its listeners can write the enclosing inspection's fields.
     */
    public class OptionsPanel {
        private JPanel myMainPanel;
        private JBCheckBox myEnableFileScopeCheckBox;
        private JBCheckBox myIgnoreGlobalNamespaceCheckBox;
        private JBCheckBox myReportIfImportIsPossibleCheckBox;

        /**
         * setupUI must run first because it creates the checkboxes that the following lines
         * configure; each box is set from its field before its listener is added.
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
            // Selecting this box sets IGNORE_IF_IMPORT_IS_NECESSARY to true, so a checked box
            // suppresses reports for names that stay fully qualified.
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

        /**
         * Lays out a grid of 4 rows and 1 column, with the three checkboxes in rows 0 to 2 and a
         * spacer in row 3 below them; each label is read from the PhpBundle resource bundle.
         */
        private void setupUI() {
            JPanel panel = new JPanel();
            myMainPanel = panel;
            panel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
            JBCheckBox fileScopeBox = new JBCheckBox();
            myEnableFileScopeCheckBox = fileScopeBox;
            // This initial state is replaced by the constructor, which sets the box from
            // ENABLE_IN_FILE_SCOPE.
            fileScopeBox.setSelected(false);
            loadButtonText(fileScopeBox,
                    ResourceBundle.getBundle("messages/PhpBundle")
                    .getString("inspection.unnecessary.fully.qualified.name.option.enable.file.scope"));
            panel.add(fileScopeBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
            panel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
            JBCheckBox globalNamespaceBox = new JBCheckBox();
            myIgnoreGlobalNamespaceCheckBox = globalNamespaceBox;
            loadButtonText(globalNamespaceBox,
                    ResourceBundle.getBundle("messages/PhpBundle")
                    .getString("inspection.unnecessary.fully.qualified.name.option.ignore.global.namespace"));
            panel.add(globalNamespaceBox, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
            JBCheckBox importBox = new JBCheckBox();
            myReportIfImportIsPossibleCheckBox = importBox;
            loadButtonText(importBox,
                    ResourceBundle.getBundle("messages/PhpBundle")
                    .getString("inspection.unnecessary.fully.qualified.name.option.ignore.if.import.is.necessary"));
            panel.add(importBox, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
        }

        public JComponent getRootComponent() {
            return myMainPanel;
        }

        // sets the button text, treating the first single '&' as the mnemonic marker
        private void loadButtonText(AbstractButton button, String text) {
            StringBuffer buffer = new StringBuffer();
            boolean haveMnemonic = false;
            char mnemonic = '\0';
            int mnemonicIndex = -1;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == '&') {
                    // Skip the '&' and look at the character after it; a trailing '&' is dropped.
                    index++;
                    if (index == text.length()) {
                        break;
                    }
                    // Only the first '&' followed by another character sets the mnemonic, and '&&'
                    // appends one literal '&'; for example "A && B" becomes "A & B" with no
                    // mnemonic.
                    if (!haveMnemonic && text.charAt(index) != '&') {
                        haveMnemonic = true;
                        mnemonic = text.charAt(index);
                        // The mnemonic index is measured in the output text, so "Enable in &file
                        // scope" shows "Enable in file scope" with mnemonic 'f' at index 10.
                        mnemonicIndex = buffer.length();
                    }
                }
                buffer.append(text.charAt(index));
            }
            button.setText(buffer.toString());
            if (haveMnemonic) {
                button.setMnemonic(mnemonic);
                button.setDisplayedMnemonicIndex(mnemonicIndex);
            }
        }
    }
}
