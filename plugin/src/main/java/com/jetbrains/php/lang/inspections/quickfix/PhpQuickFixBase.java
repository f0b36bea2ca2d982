/*
 * Base for PHP quick fixes, providing shared helpers. One group resolves the class a member
 * reference is called on from its inferred type and the PHP index, either silently or with error
 * reporting. Others check that a target class can be edited and reformat an element that was just
 * added. The message helpers show either an editor error hint or a dialog; dispatch is deferred
 * with invokeLater, and in unit test mode showErrorMessage throws instead.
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
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class PhpQuickFixBase implements LocalQuickFix {
  public static final String TITLE = "Quick Fix Error";

  @Nullable
  public static Collection<PhpClass> resolveClasses(@NotNull MemberReference reference, boolean classesOnly) {
    PhpTypedElement classReference = reference.getClassReference();
    if (classReference instanceof NewExpression) {
      classReference = ((NewExpression) classReference).getClassReference();
    }
    if (classReference instanceof PhpReference || classReference instanceof ArrayAccessExpression) {
      // Nulls are filtered before counting, so a type such as \Foo|null still counts as the single
      // type \Foo.
      PhpType phpType = classReference.getType().global(reference.getProject()).filterNull();
      if (phpType.isEmpty()) return null;

      Set<String> types = phpType.getTypes();
      // Union types are not resolved (null aside: no member is called on it), so only a single-type reference yields classes.
      if (types.size() != 1) return null;

      final String fqn = types.iterator().next();
      // $this and static stand for the enclosing class
      if ("$this".equals(fqn) || "static".equals(fqn)) {
        final PhpClass clazz = PhpPsiUtil.getParentByCondition(reference, PhpClass.INSTANCEOF);
        // With no enclosing class, control falls through to the final null.
        if (clazz != null) {
          return ContainerUtil.newArrayList(clazz);
        }
      } else {
        Collection<PhpClass> classes = PhpIndex.getInstance(reference.getElement().getProject()).getClassesByFQN(fqn);
        if (classesOnly) {
          return classes;
        } else {
          Collection<PhpClass> interfaces = PhpIndex.getInstance(reference.getElement().getProject()).getInterfacesByFQN(fqn);
          if (classes.isEmpty()) {
            return interfaces;
          }  else if (!interfaces.isEmpty()) {
            ArrayList<PhpClass> allClasses = new ArrayList<PhpClass>();
            allClasses.addAll(classes);
            allClasses.addAll(interfaces);
            return allClasses;
          } else {
            return classes;
          }
        }
      }
    }
    return null;
  }



  @Nullable
  public static PhpClass resolveClassWithErrorReporting(@NotNull Project project, @Nullable MemberReference reference, boolean classesOnly) {
    if (reference == null) {
      showErrorMessage(project, PhpBundle.message("quickfix.cannot.find.class.reference"), null);
    } else {
      Collection<PhpClass> classes = resolveClasses(reference, classesOnly);
      if (classes == null || classes.isEmpty()) {
        showErrorMessage(project, PhpBundle.message("quickfix.cannot.find.target.class", reference.getText()), reference);
      } else if (classes.size() > 1) {
        String fqn = PhpLangUtil.toPresentableFQN(StringUtil.notNullize(classes.iterator().next().getFQN()));
        showErrorMessage(project, PhpBundle.message("quickfix.multiple.target.class.resolve", fqn), reference);
      } else {
        return classes.iterator().next();
      }
    }
    return null;
  }

  public static PhpClass resolveClass(@Nullable MemberReference reference, boolean classesOnly) {
    // Gives the same result as the reporting variant but shows nothing, returning null for zero or
    // several classes.
    if (reference == null) return null;
    Collection<PhpClass> classes = resolveClasses(reference, classesOnly);
    return classes != null && classes.size() == 1 ? classes.iterator().next() : null;
  }

  protected static void reformat(PsiElement element) {
    // The offset is taken before the document is unblocked, and the element at that offset is
    // looked up again afterwards. Its parent node is reformatted as newly added, so the element
    // must sit in a file that has a document.
    final int pos = element.getTextOffset();
    PsiFile file = element.getContainingFile();
    final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(element.getProject());

    final PsiDocumentManager docManager = PsiDocumentManager.getInstance(element.getProject());
    final Document doc = docManager.getDocument(element.getContainingFile());
    assert doc != null;
    docManager.doPostponedOperationsAndUnblockDocument(doc);

    if (file == null) {
      file = element.getContainingFile();
    }

    PsiElement elementToReformat = file.findElementAt(pos);
    assert elementToReformat != null;

    codeStyleManager.reformatNewlyAddedElement(elementToReformat.getParent().getNode(), elementToReformat.getNode());
  }

  protected static String validateClass(@NotNull Project project, @Nullable PhpClass clazz) {
    // Returns null when the class can be changed, otherwise a message. The checks run in order:
    // missing class, read-only file, then a file outside the project's content.
    if (clazz == null) {
      return "Can not find target class for modification.";
    } else if (!clazz.isWritable()) {
      return "The target class " + clazz.getName() + " is not writable.";
    } else if (clazz.isWritable() && !ModuleUtilCore.projectContainsFile(project, clazz.getContainingFile().getVirtualFile(), false)) {
      return "The target class " + clazz.getName() + " does not belong to the project\nand can not be modified.";
    }
    return null;
  }

  /**
   * Unlike showErrorMessage this never throws in unit test mode. An error hint is used only if the
   * editor is attached to a root pane; otherwise a warning dialog is shown.
   */
  protected void showIsInDumpModeMessage(@NotNull final Project project, @Nullable final PsiElement element) {
    final String message = PhpBundle.message("quickfix.is.not.available.in.dump.mode", getName());
    final Editor editor = element == null ? null : PsiUtilBase.findEditor(element);
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        if (editor == null || editor.getComponent().getRootPane() == null) {
          Messages.showMessageDialog(project, message, CommonBundle.getWarningTitle(), Messages.getWarningIcon());
        }
        else {
          final HintManager hintManager = HintManager.getInstance();
          hintManager.showErrorHint(editor, message);
        }
      }
    });
  }

  /**
   * True when the fix may change the file; a read-only file keeps the fix from running.
   */
  public static boolean ensureFileWritableInQuickFix(@NotNull Project project, @Nullable com.intellij.openapi.vfs.VirtualFile file) {
    // A null file counts as writable; otherwise the platform's read-only handler decides.
    return file == null || com.intellij.openapi.vfs.ReadonlyStatusHandler.ensureFilesWritable(project, file);
  }

  public static void showErrorMessage(@NotNull final Project project, @NotNull final String message, @Nullable final PsiElement element) {
    // Throwing in tests surfaces the message to the caller instead of queuing UI. The editor is
    // looked up on the calling thread, and the hint or dialog appears later on the event thread.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      throw new PhpErrorHintException(message);
    }
    final Editor editor = element == null ? null : PsiUtilBase.findEditor(element);
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        if (editor == null || editor.getComponent().getRootPane() == null) {
          Messages.showMessageDialog(project, message, CommonBundle.getErrorTitle(), Messages.getErrorIcon());
        }
        else {
          final HintManager hintManager = HintManager.getInstance();
          hintManager.showErrorHint(editor, message);
        }
      }
    });
  }

  /**
   * Carries the error message text in unit test mode in place of the hint or dialog.
   */
  static public class PhpErrorHintException extends RuntimeException {
    public PhpErrorHintException(String message) {
      super(message);
    }
  }
}
