package com.jetbrains.php.blade.injection;

import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;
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

      @Override
      protected @NotNull TextRange getRangeInsideHost(@NotNull BladePsiLanguageInjectionHost host, @NotNull PsiElement child) {
        return TextRange.from(child.getTextOffset() - host.getTextRange().getStartOffset(), 0);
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

  /**
   * Whether the prefix and suffix may be edited in the settings; built-in special forms answer false.
   */
  public boolean isConfigurable() {
    return true;
  }

  /**
   * How a non-configurable injection is shown in the settings; null for configurable ones.
   */
  @Nullable
  public String getUnmodifiablePresentableDescription() {
    return null;
  }

  @Nullable
  public TextRange convertInjectedRangeToInnerVisible(BladeTranslatableElement host, TextRange injected, int length,
                                                      boolean showEmptyBorderIntersections) {
    return convertInjectedRangeToInnerVisible(injected, length, showEmptyBorderIntersections);
  }

  /**
   * The child's text without the Blade prefix and suffix (such as the parentheses of a directive
   * parameter), relative to the host; never inverted.
   */
  @NotNull
  protected TextRange getRangeInsideHost(@NotNull BladePsiLanguageInjectionHost host, @NotNull PsiElement child) {
    int startOffset = child.getTextOffset() + getBladePrefixLength();
    int endOffset = Math.max(startOffset, child.getTextOffset() + child.getTextLength() - getBladeSuffixLength());
    int hostStart = host.getTextRange().getStartOffset();
    return new TextRange(startOffset - hostStart, endOffset - hostStart);
  }

  /**
   * Adds the child's text as one PHP place, wrapped in this info's prefix and suffix.
   */
  public void register(MultiHostRegistrar registrar, BladePsiLanguageInjectionHost host, PsiElement child, @NotNull String prefix) {
    registrar.addPlace(prefix + getPhpPrefix(), getPhpSuffix(), host, getRangeInsideHost(host, child));
  }

  /**
   * Writes an edit of the injected text back into the Blade content leaf.
   */
  public void handleContentChange(@NotNull LeafElement content, @NotNull TextRange changeRange, String newContent) {
    String text = content.getText();
    content.replaceWithText(text.substring(0, changeRange.getStartOffset()) + newContent + text.substring(changeRange.getEndOffset()));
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
