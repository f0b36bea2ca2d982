/*
 * Quick fix that declares a missing field in the class that a member reference resolves to.
 * `applyFix` first gets a visibility from `getSettings`, then finds the enclosing
 * `MemberReference` and resolves its class. It then passes the name, the visibility and whether
 * the reference is static to `addFieldToClass`. That method parses the field out of a throwaway
 * class text and inserts it. A visibility picked in the dialog is written back to the shared
 * refactoring settings, so it becomes the preselected default next time.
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
   * Shared instance; the constructor is protected, so other code uses this instance or subclasses
   * the fix.
   */
  public static final PhpAddFieldDeclarationQuickFix INSTANCE = new PhpAddFieldDeclarationQuickFix();

  protected PhpAddFieldDeclarationQuickFix() {
    // prevent instantiation outside
  }

  @NotNull
  @Override
  public String getName() {
    return "Add field";
  }

  @NotNull
  public String getFamilyName() {
    return "create";
  }

  /**
   * Returns null only when the user cancels the dialog; `applyFix` treats null as "do nothing".
   */
  @Nullable
  protected PhpModifier.Access getSettings(@NotNull Project project) {
    boolean unitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    // No dialog is shown in unit-test mode; the stored default visibility is returned unchanged.
    if (unitTestMode) {
      return PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY;
    } else {
      final PhpAddFieldDialog dialog = new PhpAddFieldDialog(project, PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY);
      dialog.show();
      if (dialog.isOK()) {
        final PhpModifier.Access access = dialog.getVisibility();
        // Saving the choice here makes the dialog open with this visibility on the next use.
        PhpRefactoringSettings.getInstance().EXTRACT_FIELD_DEFAULT_VISIBILITY = access;
        return access;
      }

      return null;
    }
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull final ProblemDescriptor descriptor) {
    final PhpModifier.Access access = getSettings(project);
    if (access == null) {
      return;
    }

    final PsiElement element = descriptor.getPsiElement();
    // Passing false lets the problem element itself count as the `MemberReference` when it is one.
    final MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) {
      return;
    }

    // A static reference produces a static field declaration.
    final boolean staticRef = reference.getReferenceType().isStatic();
    final PhpClass klass = resolveClass(reference, true);
    if (klass != null) {
      // The field name is the problem element's text, which may or may not carry the leading "$".
      final String fieldName = element.getText();
      addFieldToClass(project, klass, fieldName, access, staticRef);
    }
  }

  protected static void addFieldToClass(@NotNull Project project,
                                        @NotNull PhpClass klass,
                                        @NotNull String fieldName,
                                        @NotNull PhpModifier.Access access,
                                        boolean staticRef) {
    // Classes whose file lies outside the project's content are refused with an error dialog
    // instead of being edited.
    if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      Messages.showErrorDialog(project, "The original class " + klass.getName() + " does not belong to the project\n" + "and can not be modified.", "Quick Fix Error");
      return;
    }

    // For a static reference named "count", the text becomes "class c { <access> static $count;}",
    // where <access> is `access.toString()`.
    StringBuilder text = new StringBuilder();
    text.append("class c { ");
    text.append(access.toString()).append(" ");
    if (staticRef) {
      text.append("static ");
    }
    // The "$" is added only when missing, so both "count" and "$count" yield "$count".
    if (!fieldName.startsWith("$")) {
      text.append("$");
    }
    text.append(fieldName);
    text.append(";}");

    final Field elem = PhpPsiElementFactory.createFromText(klass.getProject(), Field.class, text.toString());
    if (elem != null) {
      // `elem`'s parent is inserted rather than the bare Field, so the declaration built above
      // goes into the class as a whole.
      final PsiElement addedF = PhpCodeEditUtil.insertClassMember(klass, elem.getParent());
      // Opens the file holding the inserted member.
      PhpCodeUtil.openRelatedFile(project, addedF);
    }
  }

  /**
   * Modal dialog offering three mutually exclusive visibility radio buttons.
   */
  private static class PhpAddFieldDialog extends DialogWrapper {

    private JRadioButton myPublicRadioButton = new JRadioButton(PhpBundle.message("refactoring.introduce.field.visibility.public"));
    private JRadioButton myProtectedRadioButton = new JRadioButton(PhpBundle.message("refactoring.introduce.field.visibility.protected"));
    private JRadioButton myPrivateRadioButton = new JRadioButton(PhpBundle.message("refactoring.introduce.field.visibility.private"));

    protected PhpAddFieldDialog(@Nullable Project project, @NotNull PhpModifier.Access visibility) {
      super(project, false);
      ButtonGroup visibilityGroup = new ButtonGroup();
      visibilityGroup.add(myPublicRadioButton);
      visibilityGroup.add(myProtectedRadioButton);
      visibilityGroup.add(myPrivateRadioButton);
      // Preselects the current default; a value outside these three cases leaves no button
      // selected, and `getVisibility` then reports private.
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
      // `init()` builds the dialog through `createCenterPanel`, so it runs after the buttons are
      // grouped and preselected.
      init();
    }

    @Nullable
    @Override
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

    public PhpModifier.Access getVisibility() {
      if (myPublicRadioButton.isSelected()) {
        return PhpModifier.Access.PUBLIC;
      } else if (myProtectedRadioButton.isSelected()) {
        return PhpModifier.Access.PROTECTED;
      } else {
        // neither public nor protected is selected, so fall back to private
        return PhpModifier.Access.PRIVATE;
      }
    }
  }
}
