/*
 * Collects the step patterns declared in a PHP method's doc comment and normalizes each one
 * through an ordered list of pattern policies. getAllPatternsFromStepDefinition reads each doc
 * tag, and extractPatternText keeps only tags named after a step keyword and rebuilds their text.
 * applyPatternPolicy then hands that text to the first policy that accepts it. The policy list is
 * static state, filled once when the class loads.
 */
package com.jetbrains.php.behat.steps;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;

public class BehatPatternExtractor {
  private static final List<BehatPatternPolicy> myPatternPolicies = new ArrayList<BehatPatternPolicy>();

  static {
    // Order matters here: the regex policy is consulted before the Turnip one, and only the first
    // applicable policy runs.
    myPatternPolicies.add(BehatRegexPatternPolicy.INSTANCE);
    myPatternPolicies.add(BehatTurnipPatterPolicy.INSTANCE);
  }

  @Nullable
  public static List<String> getAllPatternsFromStepDefinition(@NotNull Method method) {
    PhpDocComment comment = method.getDocComment();
    List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);

    // With no tags the result is null rather than an empty list, but with several tags an empty
    // list can still come back when none of them yields a pattern.
    if (tags.isEmpty()) {
      return null;
    }
    if (tags.size() == 1) {
      String pattern = getPatternFromTag(tags.get(0));
      return StringUtil.isNotEmpty(pattern) ? ContainerUtil.newSmartList(pattern) : null;
    }
    List<String> patterns = ContainerUtil.newSmartList();
    for (PhpDocTag tag : tags) {
      String pattern = getPatternFromTag(tag);
      if (StringUtil.isNotEmpty(pattern)) {
        patterns.add(pattern);
      }
    }
    return patterns;
  }

  @Nullable
  private static String getPatternFromTag(@NotNull PhpDocTag tag) {
    String text = extractPatternText(tag);
    if (StringUtil.isEmpty(text)) {
      return null;
    }
    return applyPatternPolicy(text);
  }

  @Nullable
  private static String extractPatternText(@NotNull PhpDocTag tag) {
    String tagName = tag.getName();
    if (StringUtil.isNotEmpty(tagName)) {
      GherkinKeywordProvider keywordProvider = JsonGherkinKeywordProvider.getKeywordProvider();
      // only tags named after a step keyword (e.g. @Given) carry a step pattern
      if (keywordProvider.isStepKeyword(StringUtil.trimStart(tagName, "@"))) {
        PsiElement[] children = tag.getChildren();
        if (children.length > 0) {
          PsiElement child = children[0];
          StringBuilder builder = new StringBuilder();
          // Appending the first child's text and then every following sibling's text rebuilds the
          // whole pattern, even when it spans several PSI elements.
          while (child != null) {
            builder.append(child.getText());
            child = child.getNextSibling();
          }
          return builder.toString();
        }
      }
    }
    return null;
  }

  private static String applyPatternPolicy(@NotNull String regex) {
    for (BehatPatternPolicy processor : myPatternPolicies) {
      if (processor.isApplicable(regex)) {
        return processor.process(regex);
      }
    }
    // Text that no policy accepts is returned verbatim.
    return regex;
  }
}
