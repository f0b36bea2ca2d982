package com.jetbrains.php.behat.steps;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;

/**
 * Turns the step tags of a method's doc comment and its step attributes into step patterns, passing each through the first
 * policy that accepts it.
 */
public class BehatPatternExtractor {
  /**
   * Order matters: applyPatternPolicy uses the first policy whose isApplicable returns true, so
   * the regex policy wins over the turnip one.
   */
  private static final String BEHAT_STEP_NAMESPACE = "\\Behat\\Step\\";
  private static final List<String> STEP_ATTRIBUTE_NAMES = List.of("Given", "When", "Then");

  private static final List<BehatPatternPolicy> myPatternPolicies = new ArrayList<>();

  static {
    myPatternPolicies.add(BehatRegexPatternPolicy.INSTANCE);
    myPatternPolicies.add(BehatTurnipPatterPolicy.INSTANCE);
  }

  /**
   * @param method Method that can be steps definition element
   * @return List of the defined step pattern for method
   *
   */
  @Nullable
  public static List<String> getAllPatternsFromStepDefinition(@NotNull Method method) {
    final PhpDocComment comment = method.getDocComment();
    final List<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);
    // A step attribute's first string argument is a pattern, as a step tag's text is.
    final List<String> attributePatterns = ContainerUtil.newSmartList();
    processBehatStepAttributes(method, attribute -> {
      if (attribute.getParameter(0) instanceof StringLiteralExpression literal && StringUtil.isNotEmpty(literal.getContents())) {
        attributePatterns.add(applyPatternPolicy(literal.getContents()));
      }
    });
    // No tags and no step attributes give null, not an empty list; callers must check for null.
    if (tags.isEmpty()) {
      return attributePatterns.isEmpty() ? null : attributePatterns;
    }
    else if (tags.size() == 1 && attributePatterns.isEmpty()) {
      final String pattern = getPatternFromTag(tags.get(0));
      return StringUtil.isNotEmpty(pattern) ? ContainerUtil.newSmartList(pattern) : null;
    }
    else {
      List<String> patterns = ContainerUtil.newSmartList();
      for (PhpDocTag tag : tags) {
        final String pattern = getPatternFromTag(tag);
        if (StringUtil.isNotEmpty(pattern)) {
          patterns.add(pattern);
        }
      }
      patterns.addAll(attributePatterns);
      return patterns;
    }
  }

  @Nullable
  private static String getPatternFromTag(@NotNull PhpDocTag tag) {
    final String text = extractPatternText(tag);
    if (StringUtil.isEmpty(text)) {
      return null;
    }
    return applyPatternPolicy(text);
  }

  @Nullable
  public static String extractPatternText(@NotNull PhpDocTag tag) {
    String pattern;
    final String tagName = tag.getName();
    if (StringUtil.isNotEmpty(tagName)) {
      GherkinKeywordProvider keywordProvider = JsonGherkinKeywordProvider.getKeywordProvider(tag);
      // The tag name carries a leading "@", which is stripped before asking the Gherkin keyword
      // provider whether it is a step keyword.
      if (keywordProvider.isStepKeyword(StringUtil.trimStart(tagName, "@"))) {
        PsiElement[] children = tag.getChildren();
        if (children.length > 0) {
          // child representing string literal: /^regex$/
          PsiElement child = children[0];

          StringBuilder builder = new StringBuilder();
          // Joins the text of the first child and every sibling after it, so a pattern split
          // across several nodes is rebuilt whole.
          while (child != null) {
            builder.append(child.getText());
            child = child.getNextSibling();
          }

          pattern = builder.toString();
          return pattern;
        }
      }
    }
    return null;
  }

  /**
   * Passes each Behat step attribute of the function (#[Given(...)], #[When(...)], #[Then(...)])
   * to the consumer.
   */
  public static void processBehatStepAttributes(@NotNull Function function, @NotNull Consumer<PhpAttribute> consumer) {
    for (PhpAttribute attribute : function.getAttributes()) {
      final String fqn = attribute.getFQN();
      if (fqn != null && StringUtil.startsWith(fqn, BEHAT_STEP_NAMESPACE) &&
          STEP_ATTRIBUTE_NAMES.contains(fqn.substring(BEHAT_STEP_NAMESPACE.length()))) {
        consumer.accept(attribute);
      }
    }
  }

  private static String applyPatternPolicy(@NotNull String regex) {
    for (BehatPatternPolicy processor : myPatternPolicies) {
      if (processor.isApplicable(regex)) {
        return processor.process(regex);
      }
    }
    // When no policy applies, the text is returned unchanged.
    return regex;
  }
}
