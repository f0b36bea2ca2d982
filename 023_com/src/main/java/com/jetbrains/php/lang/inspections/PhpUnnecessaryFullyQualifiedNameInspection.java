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

/**
 * Inspection reports non-neccessary namespace declarations e.g. <b>\SomeNs\SomeClass</b> when it is possible to use <b>SomeNs\SomeClass</b> or <b>SomeClass</b>
 */
public class PhpUnnecessaryFullyQualifiedNameInspection extends PhpInspection {

    private static final String PROBLEM = PhpBundle.message("inspection.unnecessary.fully.qualified.name");

    public boolean ENABLE_IN_FILE_SCOPE = false;
    public boolean IGNORE_GLOBAL_NAMESPACE = true;
    public boolean IGNORE_IF_IMPORT_IS_NECESSARY = false;

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpClassReference(ClassReference reference) {
                if (PhpCodeInsightUtil.hasQualifier(reference) && PhpCodeInsightUtil.isFullyQualified(reference)
                        && PhpCodeInsightUtil.isImportSupported(reference)) {
                    String namespaceFQN = reference.getFQN();
                    if (namespaceFQN != null && PhpLangUtil.isFqn(namespaceFQN)) {
                        if (IGNORE_GLOBAL_NAMESPACE && PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(namespaceFQN))) {
                            return;
                        }
                        PhpPsiElement context = PhpCodeInsightUtil.findScopeForUseOperator(reference);
                        boolean inNamespace = context instanceof PhpNamespace;
                        if (inNamespace || ENABLE_IN_FILE_SCOPE && context instanceof PhpFile) {
                            // check FQN validity in current context
                            String shortenedForm = PhpCodeInsightUtil.createQualifiedName(context, namespaceFQN);
                            if (PhpLangUtil.isFqn(shortenedForm)) {
                                // check for possible naming conflicts
                                if (IGNORE_IF_IMPORT_IS_NECESSARY ||
                                    PhpCodeInsightUtil.hasNameConflicts(context, namespaceFQN, PhpCodeInsightUtil.ImportElementType.CLASS)) {
                                    return;
                                }
                            }
                            holder.registerProblem(reference, PROBLEM);
                        }
                    }
                }
            }
        };

        return visitor;
    }

    @Override
    public JComponent createOptionsPanel() {
        return new OptionsPanel().getComponent();
    }

    // options UI
    public class OptionsPanel {
        private JPanel myMainPanel;
        private JBCheckBox myEnableFileScopeCheckBox;
        private JBCheckBox myIgnoreGlobalNamespaceCheckBox;
        private JBCheckBox myReportIfImportIsPossibleCheckBox;

        public OptionsPanel() {
            $$$setupUI$$$();
            myEnableFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
            myEnableFileScopeCheckBox.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    ENABLE_IN_FILE_SCOPE = myEnableFileScopeCheckBox.isSelected();
                }
            });
            myIgnoreGlobalNamespaceCheckBox.setSelected(IGNORE_GLOBAL_NAMESPACE);
            myIgnoreGlobalNamespaceCheckBox.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    IGNORE_GLOBAL_NAMESPACE = myIgnoreGlobalNamespaceCheckBox.isSelected();
                }
            });

            myReportIfImportIsPossibleCheckBox.setSelected(IGNORE_IF_IMPORT_IS_NECESSARY);
            myReportIfImportIsPossibleCheckBox.getModel().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent e) {
                    IGNORE_IF_IMPORT_IS_NECESSARY = myReportIfImportIsPossibleCheckBox.isSelected();
                }
            });
        }

        public JPanel getComponent() {
            return myMainPanel;
        }

        /**
         * Method generated by IntelliJ IDEA GUI Designer
         * >>> IMPORTANT!! <<<
         * DO NOT edit this method OR call it in your code!
         *
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            final JPanel panel1 = new JPanel();
            myMainPanel = panel1;
            panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
            myEnableFileScopeCheckBox = new JBCheckBox();
            myEnableFileScopeCheckBox.setSelected(false);
            //noinspection DialogTitleCapitalization
            this.$$$loadButtonText$$$(myEnableFileScopeCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unnecessary.fully.qualified.name.option.enable.file.scope"));
            panel1.add(myEnableFileScopeCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            final Spacer spacer1 = new Spacer();
            panel1.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
            myIgnoreGlobalNamespaceCheckBox = new JBCheckBox();
            //noinspection DialogTitleCapitalization
            this.$$$loadButtonText$$$(myIgnoreGlobalNamespaceCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unnecessary.fully.qualified.name.option.ignore.global.namespace"));
            panel1.add(myIgnoreGlobalNamespaceCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
            myReportIfImportIsPossibleCheckBox = new JBCheckBox();
            //noinspection DialogTitleCapitalization
            this.$$$loadButtonText$$$(myReportIfImportIsPossibleCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unnecessary.fully.qualified.name.option.ignore.if.import.is.necessary"));
            panel1.add(myReportIfImportIsPossibleCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        }

        /**
         * @noinspection ALL
         */
        public JComponent $$$getRootComponent$$$() {
            return this.myMainPanel;
        }

        /**
         * @noinspection ALL
         */
        private void $$$loadButtonText$$$(AbstractButton component, String text) {
            StringBuffer result = new StringBuffer();
            boolean haveMnemonic = false;
            char mnemonic = '\0';
            int mnemonicIndex = -1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '&') {
                    i++;
                    if (i == text.length()) {
                        break;
                    }
                    if (!haveMnemonic && text.charAt(i) != '&') {
                        haveMnemonic = true;
                        mnemonic = text.charAt(i);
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
}
