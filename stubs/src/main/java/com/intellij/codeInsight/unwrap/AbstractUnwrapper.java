// Stand-in for the IDE platform's AbstractUnwrapper: an unwrapper that first collects, then moves out, the statements of a construct.
package com.intellij.codeInsight.unwrap;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractUnwrapper<C extends AbstractUnwrapper.AbstractContext> implements Unwrapper {
  private final String myDescription;

  public AbstractUnwrapper(String description) {
    myDescription = description;
  }

  @Override
  public abstract boolean isApplicableTo(PsiElement e);

  @Override
  public void collectElementsToIgnore(PsiElement element, Set<PsiElement> result) {
  }

  @Override
  public String getDescription(PsiElement e) {
    return myDescription;
  }

  @Override
  public PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract) {
    try {
      C c = createContext();
      doUnwrap(e, c);
      toExtract.addAll(c.myElementsToExtract);
      return e;
    }
    catch (IncorrectOperationException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public List<PsiElement> unwrap(Editor editor, PsiElement element) throws IncorrectOperationException {
    C c = createContext();
    c.myIsEffective = true;
    doUnwrap(element, c);
    return c.myElementsToExtract;
  }

  protected abstract void doUnwrap(PsiElement element, C context) throws IncorrectOperationException;

  protected abstract C createContext();

  /** Collects the moved statements; only an effective context changes the tree. */
  public abstract static class AbstractContext {
    protected final List<PsiElement> myElementsToExtract = new ArrayList<>();
    protected boolean myIsEffective;

    /** Moves first..last (skipping white space at the ends) to before `from`. */
    public void extract(PsiElement first, PsiElement last, PsiElement from) throws IncorrectOperationException {
      while (first != null && first != last && isWhiteSpace(first)) first = first.getNextSibling();
      while (last != null && last != first && isWhiteSpace(last)) last = last.getPrevSibling();
      if (first == null || last == null || (first == last && isWhiteSpace(first))) return;
      PsiElement toExtract = first;
      if (myIsEffective) {
        toExtract = from.getParent().addRangeBefore(first, last, from);
      }
      for (PsiElement e = toExtract; e != null; e = e.getNextSibling()) {
        if (!isWhiteSpace(e)) myElementsToExtract.add(e);
        if (!myIsEffective ? e == last : e.getTextRange() != null && e.getTextRange().getEndOffset() >= from.getTextRange().getStartOffset()) break;
      }
    }

    public void delete(PsiElement e) throws IncorrectOperationException {
      if (myIsEffective) e.delete();
    }

    public boolean isEffective() {
      return myIsEffective;
    }

    protected abstract boolean isWhiteSpace(PsiElement element);
  }
}
