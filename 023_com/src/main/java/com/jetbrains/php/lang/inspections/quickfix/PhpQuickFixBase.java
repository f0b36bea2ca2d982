/*
 * Static helpers for PHP quick fixes that find the class a member reference targets, check that it
 * can be edited, reformat inserted code and report failures to the user. resolveClasses unwraps
 * the qualifier (parentheses, then a `new` expression), resolves its type globally and requires
 * exactly one type. resolveClass and resolveClassWithErrorReporting narrow that result to a single
 * class, and the latter reports each failure through showErrorMessage. Error reporting throws
 * PhpErrorHintException in unit test mode. Otherwise it uses invokeLater to show either an editor
 * hint or a dialog.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The getName() used by the dump-mode message comes from LocalQuickFix, so subclasses supply the
 * fix name as well as the fix itself.
 */
public abstract class PhpQuickFixBase implements LocalQuickFix {

  @Nullable
  public static Collection<PhpClass> resolveClasses(@NotNull final MemberReference reference, boolean classesOnly) {
    PhpExpression classReference = reference.getClassReference();

    // Unwraps "(expr)->m()" so the inner expression is examined; this runs before the `new` check
    // so that "(new Foo)->m()" reaches Foo.
    if (classReference instanceof ParenthesizedExpression) {
      classReference = (PhpExpression)((ParenthesizedExpression)classReference).getArgument();
    }

    if (classReference instanceof NewExpression) {
      classReference = ((NewExpression)classReference).getClassReference();
    }

    if (classReference instanceof PhpReference || classReference instanceof ArrayAccessExpression) {
      // The type is made global in the project context before its type strings are read.
      final PhpType phpType = classReference.getType().global(reference.getProject());

      if (phpType.isEmpty()) return null;

      final Set<String> types = phpType.getTypes();
      // A union such as "\A|\B" gives no result rather than a guess.
      if (types.size() != 1) return null;

      final String fqn = types.iterator().next();
      // "$this" and "static" stand for the class enclosing the reference; with no enclosing class,
      // control falls through to the final return null.
      if ("$this".equals(fqn) || "static".equals(fqn)) {
        // find containing class
        final PhpClass clazz = PhpPsiUtil.getParentByCondition(reference, PhpClass.INSTANCEOF);
        if (clazz != null) {
          return ContainerUtil.newArrayList(clazz);
        }
      }
      else {
        final Collection<PhpClass> classes = PhpIndex.getInstance(reference.getElement().getProject()).getClassesByFQN(fqn);
        // Interfaces join the result only when classesOnly is false. With no classes, the
        // interface collection is returned as is. With both present, a new list holds the classes
        // first, then the interfaces.
        if (!classesOnly) {
          final Collection<PhpClass> interfaces = PhpIndex.getInstance(reference.getElement().getProject()).getInterfacesByFQN(fqn);

          if (classes.isEmpty()) {
            return interfaces;
          }
          else if (!interfaces.isEmpty()) {
            final ArrayList<PhpClass> allClasses = new ArrayList<PhpClass>();
            allClasses.addAll(classes);
            allClasses.addAll(interfaces);
            return allClasses;
          }
        }

        // Reached when classesOnly is true or no interfaces matched; this may be an empty
        // collection.
        return classes;
      }
    }

    return null;
  }

  @Nullable
  public static PhpClass resolveClassWithErrorReporting(@NotNull final Project project, @Nullable final MemberReference reference, boolean classesOnly) {
    // Each failure shows a message and returns null; only a single resolved class is returned.
    if (reference == null) {
      showErrorMessage(project, PhpBundle.message("quickfix.cannot.find.class.reference"), null);
    }
    else {
      final Collection<PhpClass> classes = resolveClasses(reference, classesOnly);

      if (classes == null || classes.isEmpty()) {
        showErrorMessage(project, PhpBundle.message("quickfix.cannot.find.target.class", reference.getText()), reference);
      }
      else if (classes.size() > 1) {
        showErrorMessage(project, PhpBundle.message("quickfix.multiple.target.class.resolve",
                                                    PhpLangUtil.toPresentableFQN(StringUtil.notNullize(classes.iterator().next().getFQN()))),
                         reference);
      }
      else {
        return classes.iterator().next();
      }
    }

    return null;
  }

  /**
   * Silent variant: returns null for a null reference, a null or empty result, or more than one
   * class.
   */
  public static PhpClass resolveClass(@Nullable final MemberReference reference, boolean classesOnly) {
    if (reference == null) return null;

    final Collection<PhpClass> classes = resolveClasses(reference, classesOnly);
    return classes != null && classes.size() == 1 ? classes.iterator().next() : null;
  }

  /**
   * The text offset is saved first. After the document is unblocked, the leaf at that same offset
   * is looked up again and reformatted as a newly added node within its parent. The element must
   * belong to a file that has a document, as the asserts require.
   */
  protected static void reformat(PsiElement element) {
    final int pos = element.getTextOffset();

    PsiFile file = element.getContainingFile();
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(element.getProject());

    final PsiDocumentManager docManager = PsiDocumentManager.getInstance(element.getProject());
    Document doc = docManager.getDocument(element.getContainingFile());
    assert doc != null;
    // Flushes postponed PSI operations and unblocks the document so the formatter can work on it.
    docManager.doPostponedOperationsAndUnblockDocument(doc);

    if (file == null) file = element.getContainingFile();
    final PsiElement elementToReformat = file.findElementAt(pos);
    assert elementToReformat != null;

    codeStyleManager.reformatNewlyAddedElement(elementToReformat.getParent().getNode(), elementToReformat.getNode());
  }

  /**
   * Returns a user-facing reason, or null when the class can be modified. The class must exist, be
   * writable, and have its file inside the project according to
   * ModuleUtilCore.projectContainsFile.
   */
  protected static String validateClass(@NotNull final Project project, @Nullable final PhpClass clazz) {
    if (clazz == null) {
      return "Can not find target class for modification.";
    }

    if (!clazz.isWritable()) {
      return "The target class " + clazz.getName() + " is not writable.";
    }

    if (clazz.isWritable() && !ModuleUtilCore.projectContainsFile(project, clazz.getContainingFile().getVirtualFile(), false)) {
      return "The target class " + clazz.getName() + " does not belong to the project\n" +
             "and can not be modified.";
    }

    return null;
  }

  /**
   * The message is built and the editor is looked up on the calling thread, while display is
   * deferred with invokeLater. A warning dialog is used when there is no editor or its component
   * has no root pane; otherwise an error hint is shown in the editor.
   */
  protected void showIsInDumpModeMessage(@NotNull final Project project, @Nullable final PsiElement element) {
    final String message = PhpBundle.message("quickfix.is.not.available.in.dump.mode", getName());
    final Editor editor = element == null ? null : PsiUtilBase.findEditor(element);

    ApplicationManager.getApplication().invokeLater(() -> {
      if (editor == null || editor.getComponent().getRootPane() == null) {
        Messages.showMessageDialog(project, message, CommonBundle.getWarningTitle(), Messages.getWarningIcon());
      }
      else {
        HintManager.getInstance().showErrorHint(editor, message);
      }
    });
  }

  /**
   * In unit test mode the message is thrown instead of shown, so tests can catch it. Otherwise
   * this behaves like the dump-mode message, but with the error title and icon.
   */
  public static void showErrorMessage(@NotNull final Project project, @NotNull final String message, @Nullable final PsiElement element) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      throw new PhpErrorHintException(message);
    }

    final Editor editor = element == null ? null : PsiUtilBase.findEditor(element);

    ApplicationManager.getApplication().invokeLater(() -> {
      if (editor == null || editor.getComponent().getRootPane() == null) {
        Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
      }
      else {
        HintManager.getInstance().showErrorHint(editor, message);
      }
    });
  }

  /**
   * Unchecked, so it passes out of applyFix without throws declarations.
   */
  public static class PhpErrorHintException extends RuntimeException {
    public PhpErrorHintException(String message) {
      super(message);
    }
  }
}
