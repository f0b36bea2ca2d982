/*
 * Builds the PHP injection for a Blade directive parameter such as ('a','B'), so that the editor
 * sees the PHP text made of the prefix, the variable part, " = app('", the service part and the
 * suffix. The parameter text is split at its commas into a variable part and a service part, and
 * each part into ranges that skip parentheses and quotes; that split is cached per element.
 * register hands those ranges to the registrar with the PHP pieces glued around them.
 * convertInjectedRangeToInnerVisible walks the same ranges in the same order to map a range in the
 * injected PHP back to the element text.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class BladeInjectInjectionInfo extends BladeInjectionInfo {

  /**
   * Placed between the variable part and the service part. It is not passed to the superclass, so
   * every method here that builds or measures the injected text adds it itself.
   */
  public static final String MY_MIDDLE_PART = " = app('";
  /**
   * Cache key for the parsed range split of each translatable element.
   */
  private static final Key<CachedValue<InjectionDescription>> INJECTION_DESCRIPTION =
    Key.create("BLADE_INJECT_INJECTION_DESCRIPTION");
  /**
   * Length of the opening "(" of the directive parameter; the closing ")" is counted by
   * getBladeSuffixLength.
   */
  public static final int BLADE_PREFIX_LENGTH = "(".length();

  public BladeInjectInjectionInfo() {
    // The prefix ends in "$" so the first part becomes a PHP variable name; the suffix closes the
    // app(' call opened by MY_MIDDLE_PART.
    super("<?php\n$",
          "'); ?>",
          BladeTokenTypes.DIRECTIVE_PARAMETER_CONTENT);
  }

  @Override
  public int getBladePrefixLength() {
    return BLADE_PREFIX_LENGTH;
  }

  @Override
  public int getBladeSuffixLength() {
    return ")".length();
  }

  @Override
  public boolean isConfigurable() {
    return false;
  }

  @Override
  public @Nullable String getUnmodifiablePresentableDescription() {
    return "(\"" + getPhpPrefix() + "\", \" = app('\", \"" + getPhpSuffix() + "\")";
  }

  @Override
  public @Nullable TextRange convertInjectedRangeToInnerVisible(BladeTranslatableElement host,
                                                                TextRange injected,
                                                                int length,
                                                                boolean showEmptyBorderIntersections) {
    return doConvertInjectedRangeToInnerVisible(getInjectionDescription(host), getPhpPrefix(), MY_MIDDLE_PART, getPhpSuffix(), injected,
                                                length, showEmptyBorderIntersections);
  }

  /**
   * Maps a range of the injected PHP text, whose total length is length, to a range relative to
   * the element text. Example with ('a','B'): variable range [2,3) and service range [6,7); the
   * injected text is prefix(7) + "a" + middle(8) + "B" + suffix(6), length 23, so injected [16,17)
   * skips [2,3) and maps to [6,7).
   */
  static @Nullable TextRange doConvertInjectedRangeToInnerVisible(@NotNull InjectionDescription description,
                                                                  @NotNull String phpPrefix,
                                                                  @NotNull String middlePart,
                                                                  @NotNull String phpSuffix,
                                                                  TextRange injected,
                                                                  int length,
                                                                  boolean showEmptyBorderIntersections) {
    // A range lying wholly in the prefix or the suffix has no counterpart in the element.
    if (injected.getEndOffset() < phpPrefix.length() ||
        injected.getStartOffset() > length - phpSuffix.length()) {
      return null;
    }

    // Without empty border intersections, a range that merely touches the prefix end or the suffix
    // start is also dropped.
    if (!showEmptyBorderIntersections && (injected.getEndOffset() == phpPrefix.length() || injected.getStartOffset() == length - phpSuffix.length())) {
      return null;
    }

    // Start of the current range within the injected text. The ranges follow one another with no
    // gaps there, so it advances by each range length.
    int injectedOffset = phpPrefix.length();
    for (TextRange range : description.getFirstPartRanges()) {
      TextRange intersection = findIntersection(injected, showEmptyBorderIntersections, injectedOffset, range);
      if (intersection != null) {
        return intersection;
      }
      injectedOffset += range.getLength();
    }
    // Skip the middle part; a range ending before the service part begins lies only in " = app('".
    injectedOffset += middlePart.length();
    if (injected.getEndOffset() < injectedOffset) {
      return null;
    }
    if (!showEmptyBorderIntersections && injected.getEndOffset() == injectedOffset) {
      return null;
    }
    for (TextRange range : description.getSecondPartRanges()) {
      TextRange intersection = findIntersection(injected, showEmptyBorderIntersections, injectedOffset, range);
      if (intersection != null) {
        return intersection;
      }
      injectedOffset += range.getLength();
    }
    return null;
  }

  /**
   * Here range is element-relative and injectedOffset is where it starts in the injected text. The
   * start is moved by the same shift, and the end is clipped to the range end, so a selection
   * spanning several ranges maps only to its part in this one.
   */
  private static @Nullable TextRange findIntersection(TextRange injected,
                                                      boolean showEmptyBorderIntersections,
                                                      int injectedOffset,
                                                      TextRange range) {
    // A selection starting exactly at this range's injected end maps to an empty range at its
    // element end.
    if (showEmptyBorderIntersections && injectedOffset + range.getLength() == injected.getStartOffset()) {
      return new TextRange(range.getEndOffset(), range.getEndOffset());
    }
    if (injectedOffset + range.getLength() > injected.getStartOffset()) {
      return new TextRange(
        range.getStartOffset() + injected.getStartOffset() - injectedOffset,
        Math.min(range.getEndOffset(),
                 range.getStartOffset() + injected.getEndOffset() - injectedOffset));
    }
    return null;
  }

  @Override
  public void handleContentChange(@NotNull LeafElement content, @NotNull TextRange changeRange, String newContent) {
    super.handleContentChange(content, changeRange, newContent);
  }

  @Override
  public void register(MultiHostRegistrar registrar, BladePsiLanguageInjectionHost host, PsiElement child, @NotNull String prefix) {
    // Children that are not translatable elements get no injection.
    BladeTranslatableElement translatableElement = ObjectUtils.tryCast(child, BladeTranslatableElement.class);
    if (translatableElement == null) {
      return;
    }

    InjectionDescription description = getInjectionDescription(translatableElement);
    doRegister(description, registrar, host, translatableElement, prefix);
  }

  /**
   * For ('a','B') this registers two places: prefix + "a" + MY_MIDDLE_PART, then "B" + suffix. The
   * registrar joins places in the order they are added, so the prefix goes only on the first place
   * and the suffix only on the last.
   */
  void doRegister(@NotNull InjectionDescription description, MultiHostRegistrar registrar,
                  BladePsiLanguageInjectionHost host, @NotNull BladeTranslatableElement translatableElement,
                  @NotNull String additionalPrefix) {
    List<TextRange> firstPartRanges = description.getFirstPartRanges();
    List<TextRange> secondPartRanges = description.getSecondPartRanges();
    String prefix = additionalPrefix + getPhpPrefix();

    // No text remains once parentheses and quotes are removed, for example "()", so the whole
    // element is registered to keep a complete PHP statement.
    if (firstPartRanges.isEmpty() && secondPartRanges.isEmpty()) {
      registrar.addPlace(prefix, MY_MIDDLE_PART + getPhpSuffix(), host,
                         translatableElement.getTextRange().shiftLeft(host.getTextRange().getStartOffset()));
    }
    else {
      if (!firstPartRanges.isEmpty()) {
        for (int i = 0; i < firstPartRanges.size(); i++) {
          // The ranges are relative to the element text. Shifting by the element offset within the
          // host makes them relative to the host.
          TextRange range = firstPartRanges.get(i).shiftRight(
            translatableElement.getTextRange().getStartOffset() - host.getTextRange().getStartOffset());
          // Places other than the last in the variable part carry no suffix, so their text is
          // joined directly to the next one.
          String suffix = null;
          if (i == firstPartRanges.size() - 1) {
            suffix = MY_MIDDLE_PART;
            if (secondPartRanges.isEmpty()) {
              suffix += getPhpSuffix();
            }
          }
          registrar.addPlace(i == 0 ? prefix : null, suffix, host, range);
        }
      }
      if (!secondPartRanges.isEmpty()) {
        for (int i = 0; i < secondPartRanges.size(); i++) {
          TextRange range = secondPartRanges.get(i).shiftRight(
            translatableElement.getTextRange().getStartOffset() - host.getTextRange().getStartOffset());
          // With no variable part, the first service place has to supply the prefix and the middle
          // part itself.
          registrar.addPlace(i == 0 && firstPartRanges.isEmpty() ? prefix + MY_MIDDLE_PART : null,
                             i == secondPartRanges.size() - 1 ? getPhpSuffix() : null,
                             host,
                             range);
        }
      }
    }
  }

  /**
   * Reuses the parsed split until the element changes; the element itself is the cache dependency.
   */
  private static @NotNull InjectionDescription getInjectionDescription(@NotNull BladeTranslatableElement host) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(host.getProject());
    return cachedValuesManager.getCachedValue(host, INJECTION_DESCRIPTION, () -> {
      return CachedValueProvider.Result.create(createInjectionDescription(host), host);
    }, false);
  }

  static InjectionDescription createInjectionDescription(@NotNull BladeTranslatableElement host) {
    return createFromText(host.getText());
  }

  @VisibleForTesting
  public static InjectionDescription createFromText(@NotNull String text) {
    return new MyInjectionDescription(text);
  }

  /**
   * Ranges are relative to the element text and ordered by offset; the first part is the variable,
   * the second the service.
   */
  public interface InjectionDescription {

    @NotNull
    List<TextRange> getFirstPartRanges();

    @NotNull
    List<TextRange> getSecondPartRanges();

    default @Nullable TextRange intersect(TextRange rangeToIntersect) {
      TextRange range = getIntersectingRange(rangeToIntersect);
      return range == null ? null : range.intersection(rangeToIntersect);
    }

    /**
     * Variable ranges are searched before service ranges, and the first range that intersects is
     * returned.
     */
    default @Nullable TextRange getIntersectingRange(TextRange rangeToIntersect) {
      for (TextRange range : getFirstPartRanges()) {
        if (!rangeToIntersect.intersects(range)) {
          continue;
        }
        return range;
      }
      for (TextRange range : getSecondPartRanges()) {
        if (!rangeToIntersect.intersects(range)) {
          continue;
        }
        return range;
      }
      return null;
    }
  }

  private static final class MyInjectionDescription implements InjectionDescription {
    private final @NotNull SmartList<TextRange> firstPartRanges = new SmartList<>();
    private final @NotNull SmartList<TextRange> secondPartRanges = new SmartList<>();

    // The text before the first comma is the variable name, the text up to the next comma is the service name
    private MyInjectionDescription(String text) {
      // Text after a second comma belongs to neither part. With no comma at all, the whole text is
      // the variable part and the service part stays empty.
      int firstComma = text.indexOf(',');
      int secondComma = firstComma == -1 ? -1 : text.indexOf(',', firstComma + 1);
      createRanges(firstPartRanges, text, 0,
                   firstComma == -1 ? text.length() : firstComma);
      if (firstComma != -1) {
        createRanges(secondPartRanges, text, firstComma + 1,
                     secondComma == -1 ? text.length() : secondComma);
      }
    }

    @Override
    public @NotNull List<TextRange> getFirstPartRanges() {
      return firstPartRanges;
    }

    @Override
    public @NotNull List<TextRange> getSecondPartRanges() {
      return secondPartRanges;
    }

    /**
     * Collects each run of characters that shouldIgnore accepts, between startOffset and
     * endOffset. Example: "('a'" gives the single range [2,3), because "(" and the quotes end or
     * skip runs.
     */
    private static void createRanges(SmartList<TextRange> ranges, String text, int startOffset, int endOffset) {
      int currentRangeIndex = -1;
      int index;
      for (index = startOffset; index < endOffset; index++) {
        char c = text.charAt(index);
        if (shouldIgnore(c)) {
          tryCloseRange(ranges, currentRangeIndex, index);
          currentRangeIndex = -1;
        }
        else if (currentRangeIndex == -1) {
          currentRangeIndex = index;
        }
      }
      // Closes a run that reaches endOffset without meeting an ignored character.
      tryCloseRange(ranges, currentRangeIndex, index);
    }

    private static void tryCloseRange(SmartList<TextRange> result, int currentRangeIndex, int index) {
      if (currentRangeIndex == -1) {
        return;
      }
      result.add(new TextRange(currentRangeIndex, index));
    }
  }

  /**
   * Only parentheses and quotes split runs; whitespace stays inside the ranges, so ('a', 'B')
   * yields a service range holding just the space before 'B'.
   */
  private static boolean shouldIgnore(char c) {
    return c == '(' || c == ')' || c == '\'' || c == '"';
  }

  @Override
  public @NonNls String toString() {
    // Shows the prefix, the middle part and the suffix, which together frame the injected PHP
    // text.
    return "BIInfo{" +
           "prefix='" + getPhpPrefix() + '\'' +
           ", middlePart='" + MY_MIDDLE_PART + '\'' +
           ", suffix='" + getPhpSuffix() + "\\}";
  }
}
