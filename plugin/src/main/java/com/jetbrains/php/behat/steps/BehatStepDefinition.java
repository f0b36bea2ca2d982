/*
 * Represents a Behat step definition backed by a PHP method. getCucumberRegexFromElement and
 * matches both draw on BehatPatternExtractor: the first exposes only the first declared pattern,
 * while matches compiles every pattern with getPatternByRegExp and accepts the step if any one of
 * them matches. The function's parameter names serve as the variable names.
 */
package com.jetbrains.php.behat.steps;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.steps.AbstractStepDefinition;

public class BehatStepDefinition extends AbstractStepDefinition {
  // placeholders like $name or #{...}, replaced by a capturing group
  private static final String ourEscapePattern = "(\\$\\w+|#\\{.+?\\})";
  private static final String GHERKIN_START_PREFIX = "^";
  private static final String GHERKIN_END_SUFFIX = "$";

  public BehatStepDefinition(@NotNull final PsiElement element) {
    super(element);
  }

  @Override
  public List<String> getVariableNames() {
    final PsiElement element = getElement();
    if (element instanceof Function) {
      final Parameter[] parameters = ((Function)element).getParameters();
      // A function without parameters yields null rather than an empty list.
      if (parameters.length == 0) {
        return null;
      }
      final List<String> result = new ArrayList<>();
      for (Parameter parameter : parameters) {
        result.add(parameter.getName());
      }
      return result;
    }
    return null;
  }

  @Nullable
  @Override
  protected String getCucumberRegexFromElement(PsiElement element) {
    if (element instanceof Method) {
      List<String> patterns = BehatPatternExtractor.getAllPatternsFromStepDefinition((Method)element);
      // Only the first of several patterns is reported here, although matches still checks them
      // all.
      return patterns == null || patterns.isEmpty() ? null : patterns.get(0);
    }
    return null;
  }

  public boolean matches(final String stepName) {
    PsiElement element = getElement();
    if (!(element instanceof Method)) {
      return false;
    }
    List<String> regexps = BehatPatternExtractor.getAllPatternsFromStepDefinition((Method)element);
    if (regexps != null) {
      for (String regexp : regexps) {
        final Pattern pattern = getPatternByRegExp(regexp);
        // Patterns that fail to compile come back null and are skipped instead of failing the
        // whole match. Because each compiled pattern is anchored at both ends, contains requires
        // the whole step name to match.
        if (pattern != null && new Perl5Matcher().contains(stepName, pattern))
          return true;
      }
    }
    return false;
  }

  @Nullable
  public Pattern getPatternByRegExp(@Nullable final String regexp) {
    try {
      if (regexp == null) return null;
      final StringBuilder patternText = new StringBuilder(regexp.replaceAll(ourEscapePattern, "(.*)"));
      if (!patternText.toString().startsWith(GHERKIN_START_PREFIX)) {
        patternText.insert(0, GHERKIN_START_PREFIX);
      }
      if (!patternText.toString().endsWith(GHERKIN_END_SUFFIX)) {
        patternText.append(GHERKIN_END_SUFFIX);
      }
      return new Perl5Compiler().compile(patternText.toString());
    }
    catch (MalformedPatternException e) {
      // A malformed pattern is reported as null instead of as an exception.
      return null;
    }
  }
}
