/*
 * Produces a PHP step-definition stub for a Gherkin step through a single shared instance.
 * makeSnippet maps the step's possibly localized keyword to its English base, describes any doc
 * string or table attached to the step, and hands both to the snippet provider. If the provider
 * throws, a warning is logged and a plain stub is built instead.
 */
package com.jetbrains.php.behat.steps.generation;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;
import org.jetbrains.plugins.cucumber.psi.GherkinPystring;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.jetbrains.plugins.cucumber.psi.GherkinTable;
import org.jetbrains.plugins.cucumber.psi.GherkinTableCell;
import org.jetbrains.plugins.cucumber.psi.GherkinTableRow;
import org.jetbrains.plugins.cucumber.psi.i18n.JsonGherkinKeywordProvider;

public class BehatStepDefinitionsFactory
{
  private static final BehatStepDefinitionsSnippetProvider myProvider = new BehatForceStepDefinitionsSnippetProvider();
  private static final Logger LOG = Logger.getInstance(BehatStepDefinitionsFactory.class);
  private static final BehatStepDefinitionsFactory myInstance = new BehatStepDefinitionsFactory();
  private static final String TO_STRING_CELL_DELIMITER = ", ";
  private static final String TABLE_TO_STRING_PREFIX = "table.hashes.keys # => [";

  private BehatStepDefinitionsFactory()
  {
  }

  public static BehatStepDefinitionsFactory getInstance()
  {
    return myInstance;
  }

  public String makeSnippet(@NotNull GherkinStep step, @NotNull Set<String> occupiedMethodNames) {
    GherkinKeywordProvider keywordProvider = JsonGherkinKeywordProvider.getKeywordProvider();
    String baseKeyword = keywordProvider.getBaseKeyword("en", step.getKeyword().getText());
    // Keywords with no English base fall back to When.
    String keyword = baseKeyword == null ? "When" : baseKeyword;
    String stepName = step.getStepName();
    BehatMultilineArgument multilineArgClass = getMultiLineArgClass(step);
    // Throwable is caught so a stub is returned whatever the provider fails with.
    try { return myProvider.makeSnippet(step, keyword, stepName, multilineArgClass, occupiedMethodNames); }
    catch (Throwable e) {
      LOG.warn("Snippet provider wasn't able to process keyword=[" + keyword + "], stepName=[" + stepName + "], multilineArg=[" + multilineArgClass + "]. Exception message: " + 
        e.getMessage() + "(" + e.getClass().getName() + ")." + 
        "Default dummy implementation will be used", e); }
    return generateStupidDefinition(keyword, stepName);
  }

  @Nullable
  private static BehatMultilineArgument getMultiLineArgClass(@NotNull GherkinStep step) {
    // A doc string takes precedence over a table when a step has both.
    GherkinPystring pystring = step.getPystring();
    if (pystring != null) {
      return new BehatMultilineArgument(BehatMultilineArgument.Type.PY_STRING_NODE, pystring.getText());
    }
    GherkinTable table = step.getTable();
    if (table != null) {
      GherkinTableRow headerRowElement = table.getHeaderRow();
      StringBuilder builder = new StringBuilder(TABLE_TO_STRING_PREFIX);
      // Only header cells with a non-empty name are listed: header | name | age | gives
      // table.hashes.keys # => [:name, :age], and no header or no named cells gives
      // table.hashes.keys # => [].
      if ((headerRowElement != null) && (headerRowElement.getPsiCells().size() > 0)) {
        boolean smthAdded = false;
        for (GherkinTableCell cell : headerRowElement.getPsiCells()) {
          String cellName = cell.getName();
          if ((cellName != null) && (cellName.length() > 0)) {
            smthAdded = true;
            builder.append(':').append(cellName).append(TO_STRING_CELL_DELIMITER);
          }
        }
        // Removes the ", " after the last name; skipped when nothing was added so the prefix stays
        // whole.
        if (smthAdded) {
          builder.delete(builder.length() - TO_STRING_CELL_DELIMITER.length(), builder.length());
        }
      }
      builder.append("]");
      return new BehatMultilineArgument(BehatMultilineArgument.Type.TABLE_NODE, builder.toString());
    }
    return null;
  }

  /**
   * The method name is fixed and occupied names are not consulted; the whole step name is escaped,
   * so numbers and placeholders stay literal and no parameters are declared.
   */
  private static String generateStupidDefinition(@NotNull String keyword, @NotNull String stepName) {
    String regexpText = "/^" + StringUtil.escapeToRegexp(stepName) + "$/";
    return "/**\n* @" + keyword + " " + regexpText + 
      "\n */\npublic function stepDefinition()" + " {\n" + 
      "throw new PendingException();\n" + "}";
  }
}
