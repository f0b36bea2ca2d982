// Stand-in for the grammar checker's TextContentBuilder: takes the text of a PSI element, leaving out excluded parts, unknown parts and indents.
package com.intellij.grazie.text;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public final class TextContentBuilder {
  public static final TextContentBuilder FromPsi = new TextContentBuilder(e -> false, e -> false, "", "");

  private final Predicate<PsiElement> myExcluded;
  private final Predicate<PsiElement> myUnknown;
  private final String myIndentChars;
  private final String mySuffixChars;

  private TextContentBuilder(Predicate<PsiElement> excluded, Predicate<PsiElement> unknown, String indentChars, String suffixChars) {
    myExcluded = excluded;
    myUnknown = unknown;
    myIndentChars = indentChars;
    mySuffixChars = suffixChars;
  }

  public @NotNull TextContentBuilder excluding(@NotNull Predicate<PsiElement> excluded) {
    return new TextContentBuilder(myExcluded.or(excluded), myUnknown, myIndentChars, mySuffixChars);
  }

  /** Unknown parts are left out like excluded ones, but the text is not joined across them (here: both are left out). */
  public @NotNull TextContentBuilder withUnknown(@NotNull Predicate<PsiElement> unknown) {
    return new TextContentBuilder(myExcluded, myUnknown.or(unknown), myIndentChars, mySuffixChars);
  }

  public @NotNull TextContentBuilder removingIndents(@NotNull String indentChars) {
    return new TextContentBuilder(myExcluded, myUnknown, indentChars, mySuffixChars);
  }

  public @NotNull TextContentBuilder removingLineSuffixes(@NotNull String suffixChars) {
    return new TextContentBuilder(myExcluded, myUnknown, myIndentChars, suffixChars);
  }

  /** The element's text without the left-out parts, indents and line suffixes; null when nothing is left. */
  public @Nullable TextContent build(@NotNull PsiElement root, @NotNull TextContent.TextDomain domain) {
    StringBuilder text = new StringBuilder();
    collect(root, root, text);
    StringBuilder result = new StringBuilder();
    for (String line : text.toString().split("\n", -1)) {
      int start = 0;
      while (start < line.length() && myIndentChars.indexOf(line.charAt(start)) >= 0) start++;
      int end = line.length();
      while (end > start && mySuffixChars.indexOf(line.charAt(end - 1)) >= 0) end--;
      if (result.length() > 0) result.append('\n');
      result.append(line, start, end);
    }
    String content = result.toString().strip();
    return content.isEmpty() ? null : new TextContent(content, domain);
  }

  private void collect(PsiElement root, PsiElement element, StringBuilder text) {
    if (element != root && (myExcluded.test(element) || myUnknown.test(element))) return;
    PsiElement child = element.getFirstChild();
    if (child == null) {
      text.append(element.getText());
      return;
    }
    for (; child != null; child = child.getNextSibling()) {
      collect(root, child, text);
    }
  }
}
