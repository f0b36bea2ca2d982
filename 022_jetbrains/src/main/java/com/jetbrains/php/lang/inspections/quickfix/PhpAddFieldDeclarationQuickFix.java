/*
 * Offers a quick fix that declares a missing field on the class a member reference resolves to.
 * applyFix first asks getSettings for a visibility, which shows PhpAddFieldDialog preset to the
 * stored default, or reads that default directly in unit-test mode. It then resolves the target
 * class and hands it to addFieldToClass. addFieldToClass builds the declaration as PHP text,
 * parses it and inserts it into the class. The chosen visibility is written back to
 * PhpRefactoringSettings, so the next invocation starts from it.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IdeBorderFactory;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddFieldDeclarationQuickFix extends PhpQuickFixBase {


    /**
     * Shared instance; the class keeps no per-use state, so one object can serve every problem.
     */
    public static final PhpAddFieldDeclarationQuickFix INSTANCE = new PhpAddFieldDeclarationQuickFix();

    protected PhpAddFieldDeclarationQuickFix() {
    }

    @NotNull
    public String getName() {
        return "Add field";
    }

    @NotNull
    public String getFamilyName() {
        return "create";
    }

    @Nullable
    public static PhpModifier.Access getSettings(@NotNull Project project) {
        // Tests cannot answer a dialog, so the stored default is returned unchanged and the
        // settings are not rewritten.
        if (ApplicationManager.getApplication().isUnitTestMode()) {
            return PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY;
        }

        PhpAddFieldDialog dialog = new PhpAddFieldDialog(project, PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY);
        if (dialog.showAndGet()) {
            PhpModifier.Access access = dialog.getVisibility();
            // Saving the choice makes it the preselected button the next time the dialog opens.
            PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY = access;
            return access;
        }

        // Null means the user cancelled; applyFix treats it as "do nothing".
        return null;
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PhpModifier.Access access = getSettings(project);
        if (access == null) return;

        PsiElement element = descriptor.getPsiElement();
        // With strict set to false, the element itself is returned when it already is a
        // MemberReference.
        MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
        if (reference == null) return;
        // A static reference such as Foo::$bar leads to a static field being declared.
        boolean staticRef = reference.getReferenceType().isStatic();
        // If no class is found, the fix ends silently.
        PhpClass klass = resolveClass(reference, true);
        if (klass != null) {
            String fieldName = element.getText();
            addFieldToClass(project, klass, fieldName, access, staticRef);
        }
    }

    public static void addFieldToClass(@NotNull Project project, @NotNull PhpClass klass, @NotNull String fieldName,
                                       @NotNull PhpModifier.Access access, boolean staticRef) {
        // Classes in files outside the project's content are refused with an error dialog before
        // any text is built.
        if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
            Messages.showErrorDialog(project, "The original class " + klass.getName() + " does not belong to the project\nand can not be modified.", "Quick Fix Error");
            return;
        }

        StringBuilder builder = new StringBuilder();
        // The field is wrapped in a dummy class so the parser yields a real Field; for example,
        // fieldName "foo" with staticRef true gives "class c { <access> static $foo;}".
        builder.append("class c { ").append(access.toString()).append(" ");
        if (staticRef) {
            builder.append("static ");
        }
        // Element text may come with or without the leading $, and this keeps exactly one.
        if (!fieldName.startsWith("$")) {
            builder.append("$");
        }
        builder.append(fieldName);
        builder.append(";}");

        // A null result means the text did not parse to a Field, and nothing is inserted.
        Field field = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class, builder.toString());
        if (field != null) {
            // The field's parent is inserted rather than the field, so the modifiers written
            // before it go along.
            PsiElement inserted = PhpCodeEditUtil.insertClassMember(klass, field.getParent());
            // Opens the file holding the inserted member, since the class may live in another
            // file.
            PhpCodeUtil.openRelatedFile(project, inserted);
        }
    }


    /**
     * Lets the user pick public, protected or private for the new field.
     */
    private static class PhpAddFieldDialog extends DialogWrapper {
        private JRadioButton myPublicRadioButton  = new JRadioButton(PhpBundle.message("refactoring.introduce.field.visibility.public"));
        private JRadioButton myProtectedRadioButton  = new JRadioButton(PhpBundle.message("refactoring.introduce.field.visibility.protected"));
        private JRadioButton myPrivateRadioButton = new JRadioButton(PhpBundle.message("refactoring.introduce.field.visibility.private"));

        protected PhpAddFieldDialog(@Nullable Project project, @NotNull PhpModifier.Access visibility) {
            super(project, false);

            // The group makes the three buttons mutually exclusive.
            ButtonGroup visibilityGroup = new ButtonGroup();
            visibilityGroup.add(myPublicRadioButton);
            visibilityGroup.add(myProtectedRadioButton);
            visibilityGroup.add(myPrivateRadioButton);

            // Preselects the button matching the passed visibility; a value matching no case
            // leaves every button unselected.
            switch (visibility) {
                case PUBLIC:
                    myPublicRadioButton.setSelected(true);
                    break;
                case PROTECTED:
                    myProtectedRadioButton.setSelected(true);
                    break;
                case PRIVATE:
                    myPrivateRadioButton.setSelected(true);
                    break;
            }

            setTitle(PhpBundle.message("quickfix.add.field.dialog.title"));
            // init() must run after the buttons are set up, because it builds the UI through
            // createCenterPanel.
            init();
        }

        @Nullable
        protected JComponent createCenterPanel() {
            JPanel panel = new JPanel(new VerticalFlowLayout(VerticalFlowLayout.TOP));

            Border titledBorder = IdeBorderFactory.createTitledBorder(PhpBundle.message("refactoring.introduce.field.visibility"), false);
            Border emptyBorder = IdeBorderFactory.createEmptyBorder(0, 5, 5, 5);
            Border border = BorderFactory.createCompoundBorder(titledBorder, emptyBorder);
            panel.setBorder(border);


            panel.add(myPublicRadioButton);
            panel.add(myProtectedRadioButton);
            panel.add(myPrivateRadioButton);

            return panel;
        }

        /**
         * Read after showAndGet returns true.
         */
        public PhpModifier.Access getVisibility() {
            if (myPublicRadioButton.isSelected()) return PhpModifier.Access.PUBLIC;
            if (myProtectedRadioButton.isSelected()) return PhpModifier.Access.PROTECTED;

            // Also reached when no button is selected, so PRIVATE is the fallback.
            return PhpModifier.Access.PRIVATE;
        }
    }
}
