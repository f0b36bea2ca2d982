/*
 * Diagram action that adds a field to a PHP class. isEnabledOn allows it only when the class's
 * file is writable and the class is not an interface. prepare shows a dialog and, if it is
 * confirmed, returns a Runnable that inserts the new field; on cancel it returns null. execute
 * simply runs that Runnable.
 */
package com.jetbrains.php.uml.providers;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

public class CreateNewPhpField extends CreateNewPhpMember {

  public CreateNewPhpField() {
    super("Create New Field", PlatformIcons.FIELD_ICON);
  }

  public boolean isEnabledOn(PhpClass element) {
    final PsiFile file = element.getContainingFile();
    return file.isWritable() && !element.isInterface();
  }

  public Runnable prepare(final PhpClass element, DiagramBuilder builder) {
    final CreateNewPhpFieldDialog dlg = new CreateNewPhpFieldDialog(builder.getProject(), element);
    if (dlg.showAndGet()) {
      return new Runnable() {
        @Override
        public void run() {
          // The dialog text is wrapped in a throwaway class body so the factory can parse it as a
          // Field; only the parsed field is kept.
          final Field field = PhpPsiElementFactory.createFromText(builder.getProject(), Field.class, "class intellijrulezz {" + dlg.getNewFieldText() + "}");
          final Field[] fields = element.getOwnFields();
          final PsiElement newField;
          // With no own fields the new one goes right after the class's first child; otherwise it
          // goes after the last existing field, keeping fields together.
          if (fields.length == 0) {
            newField = element.addAfter(field, element.getFirstChild());
          } else {
            newField = element.addAfter(field, fields[fields.length - 1]);
          }
          // addAfter returns the inserted copy, and that copy is what gets reformatted.
          CodeStyleManager.getInstance(builder.getProject()).reformat(newField);
        }
      };
    }
    return null;
  }

  public void execute(DiagramBuilder builder, Runnable runnable, AnActionEvent e) {
    runnable.run();
  }

  public String getActionName() {
    return getTemplatePresentation().getText();
  }
}
