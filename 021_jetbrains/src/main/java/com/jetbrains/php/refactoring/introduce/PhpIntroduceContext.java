/*
 * Immutable holder for the inputs of one introduce refactoring: the editor, the file and the
 * project taken from that file, the selected element in its physical and logical forms with the
 * logical range, the scope, the context, and the occurrences grouped by the context they appear
 * in. The constructor flattens the occurrence values into an array once, and the getters serve
 * those values to the presenter and the dialogs.
 */
package com.jetbrains.php.refactoring.introduce;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Set;

public final class PhpIntroduceContext {
  private final Project myProject;
  private final Editor myEditor;
  private final PsiFile myFile;
  private final PsiElement myScope;
  private final PsiElement myLogicalElement;
  private final PsiElement myPhysicalElement;
  private final PsiElement myContext;
  private final TextRange myLogicalElementRange;
  private final PsiElement[] myElementOccurrences;
  /**
   * Keys are context elements, and the values are the occurrences found in each context.
   */
  private final MultiMap<PsiElement, PsiElement> myOccurrences;

  public PhpIntroduceContext(Editor editor,
                             PsiElement physicalElement, PsiElement logicalElement,
                             TextRange logicalElementRange,
                             MultiMap<PsiElement, PsiElement> elementOccurrences, PsiElement scope,
                             PsiElement context, PsiFile file) {
    myEditor = editor;
    myPhysicalElement = physicalElement;
    myLogicalElement = logicalElement;
    myLogicalElementRange = logicalElementRange;
    myFile = file;
    // The project is read from the file, so the file must not be null.
    myProject = file.getProject();
    myOccurrences = elementOccurrences;
    myScope = scope;
    myContext = context;

    Collection<? extends PsiElement> values = myOccurrences.values();

    // Flattened in the iteration order of the multimap values, and later read by getOccurrences
    // and getOccurrencesCount.
    myElementOccurrences = PsiUtilBase.toPsiElementArray(values);
  }

  public PsiElement getLogicalElement() {
    return myLogicalElement;
  }

  public TextRange getLogicalElementRange() {
    return myLogicalElementRange;
  }

  public TextRange getPhysicalElementRange() {
    return myPhysicalElement.getTextRange();
  }

  public PsiElement[] getOccurrences() {
    return myElementOccurrences;
  }

  public MultiMap<PsiElement, PsiElement> getOccurrencesWithContext() {
    return myOccurrences;
  }

  public int getOccurrencesCount() {
    // Adds one for the physical element, which the presenter also appends to these occurrences.
    // For example, 2 occurrences give a count of 3.
    return myElementOccurrences.length + 1;
  }

  public boolean isPhysical() {
    // Because strict is false, this is true both when the logical element is the physical element
    // itself and when it lies inside it.
    return PsiTreeUtil.isAncestor(myPhysicalElement, myLogicalElement, false);
  }

  public PsiElement getScope() {
    return myScope;
  }

  public Project getProject() {
    return myProject;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public PsiElement getPhysicalElement() {
    return myPhysicalElement;
  }

  public PsiElement getContext() {
    return myContext;
  }

  /**
   * True when there are no contexts, or when there is exactly one and it is myContext. With two or
   * more contexts it is false.
   */
  public boolean isInSameContext() {
    final Set<PsiElement> contexts = myOccurrences.keySet();
    if (contexts.size() == 1) {
      return contexts.contains(myContext);
    }
    else if (contexts.size() == 0) {
      return true;
    }

    return false;
  }
}
