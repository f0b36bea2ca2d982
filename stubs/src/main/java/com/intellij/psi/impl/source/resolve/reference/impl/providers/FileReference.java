// Stand-in for the IDE platform's FileReference: a reference from one path segment to a file or folder, looked up by name
// in the folders that the segments before it lead to.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Collections;

public class FileReference implements PsiReference {
  private final FileReferenceSet mySet;
  private final TextRange myRange;
  private final int myIndex;
  private final String myText;

  public FileReference(FileReferenceSet set, TextRange range, int index, String text) {
    mySet = set;
    myRange = range;
    myIndex = index;
    myText = text;
  }

  public FileReferenceSet getFileReferenceSet() {
    return mySet;
  }

  public int getIndex() {
    return myIndex;
  }

  /** Where this segment is looked up: the set's default folders for the first, else what the segment before resolves to. */
  protected @NotNull Collection<PsiFileSystemItem> getContexts() {
    if (myIndex == 0) return mySet.computeDefaultContexts();
    FileReference previous = mySet.getReference(myIndex - 1);
    PsiFileSystemItem item = previous == null ? null : previous.resolve();
    return item == null ? Collections.emptyList() : Collections.singletonList(item);
  }

  @Override
  public PsiElement getElement() {
    return mySet.getElement();
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  /** The segment's text as it is looked up; subclasses may map it (a computed path). */
  public String getText() {
    return myText;
  }

  @Override
  public PsiFileSystemItem resolve() {
    PsiElement element = getElement();
    ResolveResult[] results = innerResolve(true, element == null ? null : element.getContainingFile());
    return results.length == 0 ? null : (PsiFileSystemItem)results[0].getElement();
  }

  /** The file or folder of this segment's name in the folders the segments before it lead to. */
  protected ResolveResult @NotNull [] innerResolve(boolean caseSensitive, PsiFile containingFile) {
    String text = getText();
    if (text == null) return ResolveResult.EMPTY_ARRAY;
    List<ResolveResult> result = new ArrayList<>();
    for (PsiFileSystemItem context : getContexts()) {
      innerResolveInContext(text, context, result, caseSensitive);
      if (!result.isEmpty()) break;
    }
    return result.toArray(ResolveResult.EMPTY_ARRAY);
  }

  /** Adds the file or folder of the given name in one folder. */
  protected void innerResolveInContext(@NotNull String text, @NotNull PsiFileSystemItem context,
                                       @NotNull Collection<? super ResolveResult> result, boolean caseSensitive) {
    if (context instanceof PsiDirectory directory) {
      PsiFileSystemItem item = directory.findSubdirectory(text);
      if (item == null) item = directory.findFile(text);
      if (item != null) result.add(new PsiElementResolveResult(item));
    }
  }

  public boolean isLast() {
    return myIndex == mySet.getAllReferences().length - 1;
  }

  @Override
  public String getCanonicalText() {
    return myText;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    return getElement();
  }

  /** Writes the new path text in place of the reference; the stand-in leaves the element as it is. */
  protected PsiElement rename(String newName) {
    return getElement();
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    return getElement();
  }

  /** Whether the segment leads to the element: the file or folder it resolves to. */
  @Override
  public boolean isReferenceTo(PsiElement element) {
    return element instanceof PsiFileSystemItem && element.getManager().areElementsEquivalent(element, resolve());
  }

  @Override
  public boolean isSoft() {
    return mySet.isSoft();
  }
}
