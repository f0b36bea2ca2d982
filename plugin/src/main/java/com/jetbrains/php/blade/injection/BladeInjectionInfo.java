package com.jetbrains.php.blade.injection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes how Blade content is wrapped with a PHP prefix and suffix to form injected PHP.
 */
public abstract class BladeInjectionInfo {
  @NotNull
  @NonNls
  private final String myPhpPrefix;

  @NotNull
  @NonNls
  private final String myPhpSuffix;

  @NotNull
  private final IElementType myContentType;

  public static BladeInjectionInfo createForDirective(@NotNull @NonNls String phpPrefix, @NotNull @NonNls String phpSuffix) {
    return new BladeInjectionInfo(phpPrefix, phpSuffix, BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT) {
      @Override
      public int getBladePrefixLength() {
        // A directive parameter is wrapped in one parenthesis on each side, so the visible Blade
        // text is offset by one.
        return "(".length();
      }

      @Override
      public int getBladeSuffixLength() {
        return ")".length();
      }
    };
  }

  /**
   * A closing directive (such as @endif) has no parameter: the whole PHP text comes from the prefix
   * and suffix, and no Blade text is shown inside it.
   */
  public static BladeInjectionInfo createForClosingDirective(@NotNull @NonNls String phpPrefix, @NotNull @NonNls String phpSuffix) {
    return new BladeInjectionInfo(phpPrefix, phpSuffix, BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT) {
      @Override
      public int getBladePrefixLength() {
        return 0;
      }

      @Override
      public int getBladeSuffixLength() {
        return 0;
      }
    };
  }

  public BladeInjectionInfo(@NotNull @NonNls String phpPrefix, @NotNull @NonNls String phpSuffix, @NotNull IElementType contentType) {
    myPhpPrefix = phpPrefix;
    myPhpSuffix = phpSuffix;
    myContentType = contentType;
  }

  @NotNull
  public String getPhpPrefix() {
    return myPhpPrefix;
  }

  @NotNull
  public String getPhpSuffix() {
    return myPhpSuffix;
  }

  public abstract int getBladePrefixLength();

  public abstract int getBladeSuffixLength();

  @NotNull
  public IElementType getContentType() {
    return myContentType;
  }

  /* Maps a range in the injected PHP text to the visible Blade text.
   * Returns null for ranges lying outside the prefix/suffix bounds, and,
   * unless showEmptyBorderIntersections is set, for ranges touching those bounds.
   */
  @Nullable
  public TextRange convertInjectedRangeToInnerVisible(TextRange injected, int length, boolean showEmptyBorderIntersections) {
    // Strict comparisons let a range that only touches the prefix end or the suffix start pass
    // here, so the next check decides those.
    if (injected.getEndOffset() < getPhpPrefix().length() || injected.getStartOffset() > length - getPhpSuffix().length()) {
      return null;
    }

    if (!showEmptyBorderIntersections &&
        (injected.getEndOffset() == getPhpPrefix().length() || injected.getStartOffset() == length - getPhpSuffix().length())) {
      return null;
    }

    // Shift into content coordinates and clamp to the content window. With a prefix of length 5, a
    // suffix of length 2 and length 20, the window is 0..13, so injected 3..10 becomes 0..5.
    int start = Math.max(injected.getStartOffset() - getPhpPrefix().length(), 0);
    int end = Math.min(injected.getEndOffset() - getPhpPrefix().length(), length - getPhpSuffix().length() - getPhpPrefix().length());

    return TextRange.create(getBladePrefixLength() + start, getBladeSuffixLength() + end);
  }

  // Substring of text for the range, clamped to the text length
  public String decode(@NotNull TextRange rangeInsideHost, String text) {
    final int maxLength = text.length();
    // Clamping both ends keeps substring from throwing when the range runs past the text. Since a
    // TextRange has start <= end, clamping keeps start <= end.
    int start = Math.min(rangeInsideHost.getStartOffset(), maxLength);
    int end = Math.min(rangeInsideHost.getEndOffset(), maxLength);
    return text.substring(start, end);
  }

  @Override
  public
  @NonNls
  String toString() {
    return "BIInfo{" +
           "prefix='" + myPhpPrefix + '\'' +
           ", suffix='" + myPhpSuffix + '\'' +
           '}';
  }
}
