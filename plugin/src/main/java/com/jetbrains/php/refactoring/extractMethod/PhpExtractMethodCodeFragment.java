/*
 * Models a region of a PHP file chosen for method extraction. Subclasses supply the start and end
 * offsets and the generated code text. This base holds the file and the enclosing scope holder.
 * Other text ranges are classified as inside, before or after the region, and the region's own
 * source is sliced from the file text.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpScopeHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpExtractMethodCodeFragment implements Segment {
  private final PsiFile myFile;
  private final PhpScopeHolder myScopeHolder;

  protected PhpExtractMethodCodeFragment(@NotNull PsiFile file, @NotNull PhpScopeHolder scopeHolder) {
    this.myFile = file;
    this.myScopeHolder = scopeHolder;
  }

  @NotNull
  public final PsiFile getFile() {
    return this.myFile;
  }

  @NotNull
  public final PhpScopeHolder getScopeHolder() {
    return this.myScopeHolder;
  }

  @Override
  public abstract int getStartOffset();

  public abstract int getEndOffset();

  public abstract String generateCodeText();

  /**
   * Why the fragment is no usable region of its file (an internal error the handler logs), or null
   * when it lies, start before end, inside the file and inside its scope holder.
   */
  @Nullable
  public String validate() {
    int start = getStartOffset();
    int end = getEndOffset();
    // The file bound is checked before the scope bound, so that offsets outside the file are
    // reported against the file itself.
    if (start < 0 || start > end || end > myFile.getTextLength()) {
      return "Fragment " + start + ".." + end + " lies outside " + myFile.getName();
    }
    if (!myScopeHolder.getTextRange().containsRange(start, end)) {
      return "Fragment " + start + ".." + end + " lies outside its scope " + myScopeHolder.getTextRange();
    }
    return null;
  }

  /**
   * Both ends are inclusive, so for a fragment at 10..20 the ranges 10..20 and 12..20 are both
   * contained, while 9..15 is not.
   */
  public final boolean contains(@NotNull TextRange range) {
    return range.getStartOffset() >= this.getStartOffset() && range.getEndOffset() <= this.getEndOffset();
  }

  public final boolean isBeforeCodeFragment(@NotNull TextRange range) {
    // A range that merely touches the fragment counts as before it: a range ending at 10 is before
    // a fragment starting at 10.
    return range.getEndOffset() <= this.getStartOffset();
  }

  public final boolean isAfterCodeFragment(@NotNull TextRange range) {
    return range.getStartOffset() >= this.getEndOffset();
  }

  @NotNull
  protected final String extractText() {
    int startOffset = this.getStartOffset();
    int endOffset = this.getEndOffset();
    PsiFile file = this.getFile();
    // String.substring throws if the offsets are reversed or run past the text, which is the case
    // validate reports as an error.
    return file.getText().substring(startOffset, endOffset);
  }
}
