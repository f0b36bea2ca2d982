// Stand-in for the IDE platform's UsageInfo: one found usage, an element and the range in it that is used.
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

  private final PsiElement myElement;
  private final PsiReference myReference;
  private final int myStartInElement;
  private final int myEndInElement;
  public final boolean isNonCodeUsage;

  public UsageInfo(@NotNull PsiElement element, int startOffset, int endOffset, boolean isNonCodeUsage) {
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
    myReference = reference;
    TextRange range = reference.getRangeInElement();
    myStartInElement = range.getStartOffset();
    myEndInElement = range.getEndOffset();
    isNonCodeUsage = false;
  }

  public @Nullable PsiElement getElement() {
    return myElement;
  }

  public @Nullable PsiReference getReference() {
    return myReference;
  }

  public @Nullable TextRange getRangeInElement() {
    return new TextRange(myStartInElement, myEndInElement);
  }

  /** The used range in the file, or null when the element has no place in one. */
  public @Nullable Segment getSegment() {
    TextRange range = myElement.getTextRange();
    return range == null ? null : new TextRange(range.getStartOffset() + myStartInElement, range.getStartOffset() + myEndInElement);
  }

  public int getNavigationOffset() {
    TextRange range = myElement.getTextRange();
    return range == null ? -1 : range.getStartOffset() + myStartInElement;
  }

  public @Nullable PsiFile getFile() {
    return myElement.getContainingFile();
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
    return myElement.isValid();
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
