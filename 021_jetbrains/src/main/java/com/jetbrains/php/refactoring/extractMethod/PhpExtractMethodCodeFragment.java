/*
 * Represents a region of a PHP file that is chosen for method extraction, together with the scope
 * holder that encloses it. Subclasses supply the start and end offsets and the generated body
 * text. The containment and position tests, and extractText, read those offsets on every call, so
 * they always reflect whatever the subclass reports at that moment.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpScopeHolder;

import org.jetbrains.annotations.NotNull;

public abstract class PhpExtractMethodCodeFragment implements Segment {

  @NotNull
  private final PsiFile myFile;

  @NotNull
  private final PhpScopeHolder myScopeHolder;

  /**
   * Creates new instance of {@link PhpExtractMethodCodeFragment}.
   *
   * @param file current file.
   * @param scopeHolder this code fragment parent scope holder.
   */
  protected PhpExtractMethodCodeFragment(@NotNull PsiFile file, @NotNull PhpScopeHolder scopeHolder) {
    this.myFile = file;
    this.myScopeHolder = scopeHolder;
  }

  @NotNull
  public final PsiFile getFile() {
    return myFile;
  }

  @NotNull
  public final PhpScopeHolder getScopeHolder() {
    return myScopeHolder;
  }

  public abstract int getStartOffset();

  public abstract int getEndOffset();

  public abstract String generateCodeText();

  /**
   * Both bounds are inclusive: a fragment spanning 10..20 contains a range of 10..20, but not one
   * of 9..15.
   */
  public final boolean contains(@NotNull TextRange textRange) {
    return textRange.getStartOffset() >= getStartOffset() && textRange.getEndOffset() <= getEndOffset();
  }

  /**
   * End offsets are exclusive, so a range that ends exactly at the fragment's start offset still
   * counts as before it.
   */
  public final boolean isBeforeCodeFragment(@NotNull TextRange textRange) {
    return textRange.getEndOffset() <= getStartOffset();
  }

  public final boolean isAfterCodeFragment(@NotNull TextRange textRange) {
    return textRange.getStartOffset() >= getEndOffset();
  }

  @NotNull
  protected final String extractText() {
    int start = getStartOffset();
    int end = getEndOffset();
    // Reads the whole file text on each call, and start must not exceed end; offsets outside the
    // text make substring throw.
    return getFile().getText().substring(start, end);
  }
}
