// Stand-in for the IDE platform's UsageInfo: one found usage, an element (kept by a smart pointer, so it follows the element through
// edits) and the range in it that is used.
package com.intellij.usageView;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageInfo {
  public static final UsageInfo[] EMPTY_ARRAY = new UsageInfo[0];

  private final com.intellij.psi.SmartPsiElementPointer<PsiElement> myPointer;
  private final PsiElement myElement;
  private final PsiReference myReference;
  private final int myStartInElement;
  private final int myEndInElement;
  public final boolean isNonCodeUsage;

  public UsageInfo(@NotNull PsiElement element, int startOffset, int endOffset, boolean isNonCodeUsage) {
    myPointer = com.intellij.psi.SmartPointerManager.createPointer(element);
    myElement = element;
    myReference = null;
    myStartInElement = startOffset;
    myEndInElement = endOffset;
    this.isNonCodeUsage = isNonCodeUsage;
  }

  public UsageInfo(@NotNull PsiElement element, int startOffset, int endOffset) {
    this(element, startOffset, endOffset, false);
  }

  public UsageInfo(@NotNull PsiElement element, boolean isNonCodeUsage) {
    this(element, 0, element.getTextLength(), isNonCodeUsage);
  }

  public UsageInfo(@NotNull PsiElement element) {
    this(element, false);
  }

  public UsageInfo(@NotNull PsiReference reference) {
    myElement = reference.getElement();
    myPointer = com.intellij.psi.SmartPointerManager.createPointer(myElement);
    myReference = reference;
    TextRange range = reference.getRangeInElement();
    myStartInElement = range.getStartOffset();
    myEndInElement = range.getEndOffset();
    isNonCodeUsage = false;
  }

  public @Nullable PsiElement getElement() {
    return myPointer.getElement();
  }

  /** The reference found, or, where its element was replaced since, the one at the same place in what replaced it. */
  public @Nullable PsiReference getReference() {
    PsiElement element = getElement();
    if (element == myElement || myReference == null) return element == null ? null : myReference;
    return element.findReferenceAt(myStartInElement);
  }

  public @Nullable TextRange getRangeInElement() {
    return new TextRange(myStartInElement, myEndInElement);
  }

  /** The used range in the file, or null when the element has no place in one. */
  public @Nullable Segment getSegment() {
    PsiElement element = getElement();
    TextRange range = element == null ? null : element.getTextRange();
    return range == null ? null : new TextRange(range.getStartOffset() + myStartInElement, range.getStartOffset() + myEndInElement);
  }

  public int getNavigationOffset() {
    PsiElement element = getElement();
    TextRange range = element == null ? null : element.getTextRange();
    return range == null ? -1 : range.getStartOffset() + myStartInElement;
  }

  public @Nullable PsiFile getFile() {
    PsiElement element = getElement();
    return element == null ? null : element.getContainingFile();
  }

  public @Nullable VirtualFile getVirtualFile() {
    PsiFile file = getFile();
    return file == null ? null : file.getVirtualFile();
  }

  public @NotNull Project getProject() {
    return myElement.getProject();
  }

  public boolean isNonCodeUsage() {
    return isNonCodeUsage;
  }

  public boolean isValid() {
    return getElement() != null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    UsageInfo info = (UsageInfo)o;
    return myElement.equals(info.myElement) && myStartInElement == info.myStartInElement && myEndInElement == info.myEndInElement
           && isNonCodeUsage == info.isNonCodeUsage;
  }

  @Override
  public int hashCode() {
    return (myElement.hashCode() * 31 + myStartInElement) * 31 + myEndInElement;
  }
}
