// Stand-in for the IDE platform's AbstractUnwrapper: an unwrapper whose subclasses say, through a context, which
// code to move out of the construct and what to delete; the context either only collects that code or does it.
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
  public String getDescription(PsiElement e) {
    return myDescription;
  }

  @Override
  public PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract) {
    C context = createContext();
    doUnwrap(e, context);
    toExtract.addAll(context.myElementsToExtract);
    return e;
  }

  @Override
  public List<PsiElement> unwrap(Editor editor, PsiElement element) throws IncorrectOperationException {
    C context = createContext();
    context.myIsEffective = true;
    doUnwrap(element, context);
    return context.myElementsToExtract;
  }

  protected abstract void doUnwrap(PsiElement element, C context) throws IncorrectOperationException;

  protected abstract C createContext();

  public abstract static class AbstractContext {
    protected final List<PsiElement> myElementsToExtract = new ArrayList<>();
    protected boolean myIsEffective;

    /**
     * The elements from first to last, without white space at either end: moved before from when
     * effective, otherwise only noted.
     */
    public void extract(PsiElement first, PsiElement last, PsiElement from) throws IncorrectOperationException {
      while (first != null && first != last && isWhiteSpace(first)) first = first.getNextSibling();
      while (last != null && last != first && isWhiteSpace(last)) last = last.getPrevSibling();
      if (first == null || last == null || isWhiteSpace(first)) return;
      PsiElement stop = last.getNextSibling();
      for (PsiElement e = first; e != null && e != stop; e = e.getNextSibling()) {
        if (myIsEffective) {
          myElementsToExtract.add(from.getParent().addBefore(e, from));
        }
        else {
          myElementsToExtract.add(e);
        }
      }
    }

    public void delete(PsiElement e) throws IncorrectOperationException {
      if (myIsEffective) e.delete();
    }

    protected abstract boolean isWhiteSpace(PsiElement element);
  }

  @Override
  public abstract boolean isApplicableTo(PsiElement e);

  @Override
  public void collectElementsToIgnore(PsiElement element, Set<PsiElement> result) {
  }
}
