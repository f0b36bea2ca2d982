/*
 * Shared helpers for PHP quick fixes. One resolves the class behind a member reference through its
 * inferred type and the project index; the other reformats code a fix has just inserted. Both are
 * static and the class adds no state.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class PhpQuickFixBase implements LocalQuickFix {
  /**
   * Returns the single class, or interface when classesOnly is false, that the reference's class
   * part resolves to, and null when that is ambiguous. The globalized type must hold exactly one
   * type string; for example, a receiver typed as two classes gives null. Exactly one class must
   * carry that FQN, and interfaces are consulted only when the class lookup did not give exactly
   * one.
   */
  @Nullable
  public static PhpClass resolveClass(@Nullable MemberReference reference, boolean classesOnly) {
    if (reference == null) return null;
    final PhpExpression classReference = reference.getClassReference();
    if (classReference instanceof PhpReference) {
      final PhpType phpType = classReference.getType().global(reference.getProject());
      if (phpType.isEmpty()) {
        return null;
      }
      final Set<String> types = phpType.getTypes();
      if (types.size() != 1) {
        return null;
      }
      final String fqn = types.iterator().next();
      Collection<PhpClass> classes = PhpIndex.getInstance(reference.getElement().getProject()).getClassesByFQN(fqn);
      if (classes.size() == 1) {
        return classes.iterator().next();
      }
      if (!classesOnly) {
        classes = PhpIndex.getInstance(reference.getElement().getProject()).getInterfacesByFQN(fqn);
      }
      if (classes.size() == 1) {
        return classes.iterator().next();
      }
    }
    return null;
  }

  protected static void reformat(PsiElement element) {
    // The offset is saved first because the element is located again by offset after the document
    // is unblocked.
    final int pos = element.getTextOffset();
    PsiFile file = element.getContainingFile();
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(element.getProject());
    final PsiDocumentManager docManager = PsiDocumentManager.getInstance(element.getProject());
    final Document doc = docManager.getDocument(element.getContainingFile());
    assert doc != null;
    // Pending PSI edits are flushed into the document before reformatting, so the reformat works
    // on text that matches the tree.
    docManager.doPostponedOperationsAndUnblockDocument(doc);
    if (file == null) {
      file = element.getContainingFile();
    }
    // The leaf at the saved offset is found again and reformatted as newly added code within its
    // parent.
    final PsiElement elementToReformat = file.findElementAt(pos);
    assert elementToReformat != null;
    codeStyleManager.reformatNewlyAddedElement(elementToReformat.getParent().getNode(), elementToReformat.getNode());
  }
}
