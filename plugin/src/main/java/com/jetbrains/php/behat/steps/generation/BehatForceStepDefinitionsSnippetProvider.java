/*
 * Turns a Gherkin step's text into a PHP step-definition stub: a docblock annotation with an
 * anchored regexp, a camel-case method name and a parameter list, around a body that throws
 * PendingException. makeSnippet normalizes the keyword, then snippetText escapes the text with
 * prepareStepRegexp, collects parameters with ESCAPED_PARAM_REGEXP and takes a name from
 * suggestMethodName, made unique against the caller's set. The regexp and the parameters come from
 * separate passes, so what counts as a parameter must agree between the rule table and both match
 * patterns.
 */
package com.jetbrains.php.behat.steps.generation;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;

public class BehatForceStepDefinitionsSnippetProvider
  implements BehatStepDefinitionsSnippetProvider
{
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.behat.steps.generation.BehatForceStepDefinitionsSnippetProvider");
  /**
   * Compared against the lower-cased keyword, so entries must stay lower case.
   */
  public static final Set<String> STEP_DEFINITION_KEYWORDS = ContainerUtil.newHashSet(new String[] { "given", "when", "then" });
  private static final String ESCAPED_PARAM_PATTERN = "(<[^>]*>)|(\\d+)[ ,.]|(\"([^\\\\\"]*)\")|('([^\\\\']*)')";
  private static final String FULL_ESCAPED_PARAM_PATTERN = "(<[^>]*>)|(\\d+)[ ,.]|(\"([^\\\\\"]*)\")|('([^\\\\']*)')|(\\$)";
  private static final Pattern ESCAPED_PARAM_REGEXP = Pattern.compile("(<[^>]*>)|(\\d+)[ ,.]|(\"([^\\\\\"]*)\")|('([^\\\\']*)')");

  // Escaping and parameter-capture rules, applied in order to the step text
  private static final String[][] REPLACE_PATTERNS = { { "\\\\", "\\\\\\\\" }, { "\\|", "\\\\|" }, { "\\$", "\\\\\\$" }, { "\\^", "\\\\^" }, { "\\+", "\\+" }, { "\\-", "\\\\-" }, { "\\#", "\\\\#" }, { "\\?", "\\\\?" }, { "\\*", "\\\\*" }, { "\\{", "\\\\{" }, { "\\}", "\\\\}" }, { "\\[", "\\\\[" }, { "\\]", "\\\\]" }, { "\\(", "\\\\(" }, { "\\)", "\\\\)" }, { "\\+", "\\\\+" }, { "'([^\\\\']*)'", "\\\\'([^\\\\']*)\\\\'" }, { "\"([^\\\\\"]*)\"", "\"([^\"]*)\"" }, { "\\/", "\\\\/" }, { "(?<=^|[ .,])\\d+[ ]", "(\\\\d+) " }, { "(?<=^|[ .,])\\d+[,]", "(\\\\d+)," }, { "(?<=^|[ .,])\\d+[.]", "(\\\\d+)." }, { "(?<=^|[ .,])\\d+$", "(\\\\d+)" }, { "\\.", "\\\\." }, { "(<[^>]*>)", "(.*)" } };

  /**
   * Filled with keyword, regexp body, method name and the comma-separated parameters, in that
   * order.
   */
  private static final String FORMAT = "/**\n* @%s /^%s$/\n */\npublic function %s(%s) {\nthrow new PendingException();\n}";

  private static final String DEFAULT_METHOD_NAME = "stepDefinition";
  private static final String ARGUMENT_TEMPLATE = "$arg";
  public static final String DEFAULT_KEYWORD = "Given";

  protected static String snippetText(@NotNull String stepKeyword, @NotNull String stepName, @Nullable BehatMultilineArgument multilineArgName, @NotNull Set<String> occupiedMethodNames)
  {
    String escaped = Pattern.quote(stepName);
    // Pattern.quote wraps the whole name in \Q...\E; the outer markers are stripped and the inner
    // markers around any "\E" in the text are removed, so the rule table then escapes the raw text itself.
    escaped = StringUtil.trimEnd(StringUtil.trimStart(escaped, "\\Q"), "\\E").replace("\\E\\\\E\\Q", "\\E");
    escaped = prepareStepRegexp(escaped);

    List<String> arguments = new ArrayList<String>();
    // The appended space lets a number at the very end of the step match the (\d+)[ ,.]
    // alternative; the wrapper limits matching to 1000 ms.
    Matcher matcher = ESCAPED_PARAM_REGEXP.matcher(StringUtil.newBombedCharSequence(stepName + " ", 1000L));

    int counter = 1;
    while (matcher.find()) {
      String argument = matcher.group();
      if (argument.startsWith("<")) {
        arguments.add("$" + argument.substring(1, argument.length() - 1));
      } else {
        arguments.add(ARGUMENT_TEMPLATE + counter);
        ++counter;
      }
    }

    if (multilineArgName != null) {
      arguments.add(multilineArgName.getPresentableName());
    }

    String methodName = suggestMethodName(stepName);
    int count = 1;
    String lowerCase = StringUtil.toLowerCase(methodName);
    // Names are compared in lower case, so the set must hold lower-case names; if ihaveapples is
    // taken, the loop tries ihaveapples1, ihaveapples2 and appends the first free number to the
    // original casing, e.g. iHaveApples1.
    if (occupiedMethodNames.contains(lowerCase)) {
      while (occupiedMethodNames.contains(lowerCase + count)) count++;
      methodName = methodName + count;
    }

    return String.format(
      FORMAT,
      new Object[] { stepKeyword, 
        escaped, methodName, 
        arguments.size() > 0 ? StringUtil.join(arguments, ", ") : "" });
  }

  @NotNull
  private static String suggestMethodName(@NotNull String stepName) {
    String functionNameTemplate = stepName + " ";
    List<String> words = StringUtil.getWordsIn(functionNameTemplate.replaceAll("(<[^>]*>)|(\\d+)[ ,.]|(\"([^\\\\\"]*)\")|('([^\\\\']*)')|(\\$)", ""));
    if (words.isEmpty()) {
      return DEFAULT_METHOD_NAME;
    }
    String functionName = StringUtil.notNullize(StringUtil.toLowerCase(words.get(0)));
    for (int i = 1; i < words.size(); i++) {
      functionName = functionName + StringUtil.capitalize(words.get(i));
    }

    if (!PhpLangUtil.isPhpIdentifier(functionName)) {
      LOG.error("Generated function name is invalid identifier: " + functionName);
      return DEFAULT_METHOD_NAME;
    }

    return functionName;
  }

  public static String prepareStepRegexp(String stepName) {
    String result = stepName;
    // Order matters: backslashes are doubled first so escapes added later are not doubled again,
    // parentheses are escaped before the number rules insert (\d+) groups, the number lookbehind
    // sees raw dots before dots are escaped, and placeholders become (.*) last.
    for (String[] rule : REPLACE_PATTERNS) {
      result = result.replaceAll(rule[0], rule[1]);
    }

    return result;
  }

  @Override
  public String makeSnippet(@NotNull GherkinStep step, @NotNull String stepKeyword, @NotNull String stepName, @Nullable BehatMultilineArgument multilineArgName, @NotNull Set<String> occupiedMethodNames)
  {
    // Any other keyword, such as And or But, falls back to Given.
    if (!STEP_DEFINITION_KEYWORDS.contains(StringUtil.toLowerCase(stepKeyword))) {
      stepKeyword = "Given";
    }

    return snippetText(stepKeyword, stepName, multilineArgName, occupiedMethodNames);
  }
}
