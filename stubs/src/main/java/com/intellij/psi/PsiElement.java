// Stand-in for the IDE platform's PsiElement: a node of the program structure tree of a file.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

public interface PsiElement extends UserDataHolder, Iconable {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();

  Language getLanguage();

  PsiManager getManager();

  PsiElement[] getChildren();

  PsiElement getParent();

  PsiElement getFirstChild();

  PsiElement getLastChild();

  PsiElement getNextSibling();

  PsiElement getPrevSibling();

  PsiFile getContainingFile();

  TextRange getTextRange();

  default TextRange getTextRangeInParent() {
    return TextRange.from(getStartOffsetInParent(), getTextLength());
  }

  int getStartOffsetInParent();

  int getTextLength();

  PsiElement findElementAt(int offset);

  /** The reference at the offset (counted from this element's start): of the element there or of its parents up to this one. */
  default PsiReference findReferenceAt(int offset) {
    int base = getTextRange().getStartOffset();
    for (PsiElement element = findElementAt(offset); element != null; element = element.getParent()) {
      int start = element.getTextRange().getStartOffset() - base;
      for (PsiReference reference : element.getReferences()) {
        if (reference.getRangeInElement().shiftRight(start).containsOffset(offset)) return reference;
      }
      if (element == this) break;
    }
    return null;
  }

  int getTextOffset();

  String getText();

  default char[] textToCharArray() {
    return getText().toCharArray();
  }

  default PsiElement getNavigationElement() {
    return this;
  }

  default PsiElement getOriginalElement() {
    return this;
  }

  default boolean textMatches(CharSequence text) {
    return getText().contentEquals(text);
  }

  default boolean textMatches(PsiElement element) {
    return getText().equals(element.getText());
  }

  default boolean textContains(char c) {
    return getText().indexOf(c) >= 0;
  }

  void accept(PsiElementVisitor visitor);

  void acceptChildren(PsiElementVisitor visitor);

  /**
   * Each edit method from here through replace throws in this stub; in the platform they are
   * abstract and every element class gives its own.
   */
  default PsiElement copy() {
    throw new IncorrectOperationException("copy");
  }

  default PsiElement add(PsiElement element) {
    throw new IncorrectOperationException("add");
  }

  default PsiElement addBefore(PsiElement element, PsiElement anchor) {
    throw new IncorrectOperationException("addBefore");
  }

  default PsiElement addAfter(PsiElement element, PsiElement anchor) {
    throw new IncorrectOperationException("addAfter");
  }

  default PsiElement addRange(PsiElement first, PsiElement last) {
    throw new IncorrectOperationException("addRange");
  }

  default PsiElement addRangeBefore(PsiElement first, PsiElement last, PsiElement anchor) {
    throw new IncorrectOperationException("addRangeBefore");
  }

  default PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor) {
    throw new IncorrectOperationException("addRangeAfter");
  }

  default void delete() {
    throw new IncorrectOperationException("delete");
  }

  default void checkDelete() {
  }

  default void deleteChildRange(PsiElement first, PsiElement last) {
    throw new IncorrectOperationException("deleteChildRange");
  }

  default PsiElement replace(PsiElement newElement) {
    throw new IncorrectOperationException("replace");
  }

  boolean isValid();

  /**
   * Always true in this stub; the platform leaves it to each element class, which can report an
   * element of a read-only file.
   */
  default boolean isWritable() {
    return true;
  }

  default PsiReference getReference() {
    return null;
  }

  default PsiReference[] getReferences() {
    PsiReference reference = getReference();
    return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
  }

  /**
   * Copyable data shares the plain user-data map here; in the platform it is kept apart so that
   * copies of the element carry it along.
   */
  default <T> T getCopyableUserData(Key<T> key) {
    return getUserData(key);
  }

  default <T> void putCopyableUserData(Key<T> key, T value) {
    putUserData(key, value);
  }

  default boolean processDeclarations(PsiScopeProcessor processor, ResolveState state, PsiElement lastParent,
                                      PsiElement place) {
    return true;
  }

  /**
   * Where uses of this element may stand; null here, as the stand-in has no scopes of its own.
   */
  default SearchScope getUseScope() {
    return null;
  }

  default PsiElement getContext() {
    return getParent();
  }

  /**
   * Fixed true in this stub; the platform leaves it to each element class.
   */
  default boolean isPhysical() {
    return true;
  }

  ASTNode getNode();

  default boolean isEquivalentTo(PsiElement another) {
    return this == another;
  }

  @Override
  default Icon getIcon(int flags) {
    return null;
  }

  /** Where "go to" this element leads: its file at its offset. */
  default com.intellij.platform.backend.navigation.NavigationRequest navigationRequest() {
    PsiFile file = getContainingFile();
    return file == null || file.getVirtualFile() == null ? null
           : com.intellij.platform.backend.navigation.NavigationRequest.sourceNavigationRequest(file.getVirtualFile(), getTextOffset());
  }
}
