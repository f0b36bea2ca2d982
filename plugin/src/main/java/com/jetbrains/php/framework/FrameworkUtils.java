/*
 * Static helpers behind a console for PHP command-line tools. They check typed command text
 * against a FrameworkCommand's allowed parameter counts, split the text into option and parameter
 * parts, and build the text to run: the alias is replaced by the invocation text, and default
 * values that carry macros are appended before IDE macros are expanded. They also run external
 * processes with a timeout and selectable output channels, and map framework ids to names,
 * providers and usage-statistics labels. UserInputAnalyzer combines these steps for one piece of
 * input: it finds the matching command, checks the input, and produces either an error message or
 * the resolved command text.
 */
package com.jetbrains.php.framework;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.RunCanceledByUserException;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.ide.DataManager;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.MacroManager;
import com.intellij.ide.macro.ProjectFileDirMacro;
import com.intellij.internal.statistic.eventLog.FeatureUsageData;
import com.intellij.internal.statistic.service.fus.collectors.FUCounterUsageLogger;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.FrameworkBundle;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkConfigurationDescription;
import com.jetbrains.php.framework.data.FrameworkDataService;
import com.jetbrains.php.framework.data.FrameworkDescription;
import com.jetbrains.php.framework.generators.FrameworkDescriptionProvider;
import com.jetbrains.php.framework.parsing.OptionPart;
import com.jetbrains.php.framework.parsing.ParamPart;
import com.jetbrains.php.framework.parsing.UserInputPart;

import java.awt.Component;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrameworkUtils {
  @NonNls public static final String NOTIFICATION_GROUP_ID = "Command Line Tool";
  @NonNls private static final Logger LOG = Logger.getInstance(FrameworkUtils.class);
  /**
   * Sixty seconds in milliseconds, passed as the process timeout to ScriptRunnerUtil.
   */
  private static final long EXECUTION_TIMEOUT = 60 * 1000;
  /**
   * The project-directory macro written as $name$, the form that MacroManager expands inside
   * command text.
   */
  public static final String PROJECT_DIR_VARIABLE_SYMBOL = getMacroDesignation(new ProjectFileDirMacro());
  private static final String STAT_COUNTER_GROUP = "php.command.line.tools.events";


  private FrameworkUtils() {
  }

  /**
   * Passes only if the text is the command itself and the number of counted arguments after the
   * basic text lies between the command's minimum and its parameter count, or at least the minimum
   * when parameters are unbounded.
   */
  public static boolean isCommandTextValid(String text, FrameworkCommand command) {
    String basicText = command.getAliasedBasicText();
    // one command cannot be 'subcommand' of another
    if (!basicText.equals(text + " ") && !text.startsWith(basicText)) {
      return false;
    }

    // Math.min keeps substring in range when the text is the basic text without its trailing
    // space; the remainder is then empty and counts as zero arguments.
    String parametersString = text.substring(Math.min(command.getAliasedBasicText().length(), text.length()));
    int numberOfArgs = getParameterNumber(parametersString);
    return (numberOfArgs >= command.getMinAllowedParametersNumber()) &&
           (numberOfArgs <= command.getParameters().size() || (command.hasInfiniteParameters()));
  }

  /**
   * Counts space-separated tokens, ignoring spaces inside single or double quotes, and subtracts
   * one for each token starting with '-' outside quotes, so options are not counted; for foo -v "a
   * b" the count goes 1, 0, 1, and the final token brings it to 2.
   */
  public static int getParameterNumber(final String parametersString) {
    int numberOfArgs = 0;
    boolean quoteStarted = false;
    boolean doubleQuoteStarted = false;
    // Starting as true means leading spaces add nothing and a '-' as the very first character is
    // treated as an option.
    boolean previousSpace = true;
    for (char ch : parametersString.toCharArray()) {
      if (' ' == ch) {
        if (!previousSpace && !quoteStarted && !doubleQuoteStarted) {
          numberOfArgs++;
        }
        previousSpace = true;
      }
      else {
        if ('-' == ch && previousSpace && !quoteStarted && !doubleQuoteStarted) {
          numberOfArgs--;
        }
        previousSpace = false;
        if ('\'' == ch) {
          quoteStarted = !quoteStarted;
        }
        else if ('"' == ch) {
          doubleQuoteStarted = !doubleQuoteStarted;
        }
      }
    }
    // The last token has no space after it, so it is counted here.
    if (!previousSpace) {
      numberOfArgs++;
    }
    return numberOfArgs;
  }

  public static boolean isTextValid(String enteredText, FrameworkCommand chosenElement) {
    //true for undefined command
    //noinspection SimplifiableIfStatement
    if (chosenElement.getParameters().isEmpty()) {
      return true;
    }
    return isCommandTextValid(enteredText, chosenElement);
  }

  public static String getErrorMessage(String invalidText, FrameworkCommand chosenElement) {
    int minAllowed = chosenElement.getMinAllowedParametersNumber();
    // Integer.MAX_VALUE stands for an unbounded upper limit, so min equals max only for a fixed,
    // finite count.
    int maxAllowed = chosenElement.hasInfiniteParameters()
                     ? Integer.MAX_VALUE
                     : chosenElement.getParameters().size();
    if (minAllowed == maxAllowed) {
      // The count is passed as both message arguments.
      return FrameworkBundle.message("framework.command.autocompletion.model.expected.0.parameter.s", minAllowed, minAllowed);
    }

    if (!chosenElement.hasInfiniteParameters()) {
      return FrameworkBundle.message("framework.command.autocompletion.model.expected.from.0.to.1.parameters", minAllowed, maxAllowed);
    }
    else {
      return FrameworkBundle.message("framework.command.autocompletion.model.expected.at.least.0.parameters", minAllowed);
    }
  }

  public static boolean containsMacro(FrameworkCommand command) {
    return lastMacroParameterIndex(command) > -1;
  }

  @Nullable
  public static Project getProject(@Nullable Component component) {
    if (component == null) return null;
    final DataContext context = DataManager.getInstance().getDataContext(component);
    return CommonDataKeys.PROJECT.getData(context);
  }

  /**
   * Cheap pre-filter: a designation needs at least a '$' and three characters, as in $x$.
   */
  private static boolean mayBeMacroName(@Nullable String savedDefaultValue) {
    return savedDefaultValue != null && savedDefaultValue.contains("$") && savedDefaultValue.length() > 2;
  }

  /**
   * Returns the index of the last parameter whose default value contains the $name$ designation of
   * any registered macro, or -1 when none does; later matches overwrite earlier ones, so the
   * highest index wins.
   */
  public static int lastMacroParameterIndex(FrameworkCommand command) {
    int param = 0;
    int result = -1;
    for (FrameworkCommand.Parameter parameter : command.getParameters()) {
      String defaultValue = parameter.getDefaultValue();
      if (mayBeMacroName(defaultValue)) {
        assert defaultValue != null;
        for (Macro macro : MacroManager.getInstance().getMacros()) {
          if (defaultValue.contains(getMacroDesignation(macro))) {
            result = param;
          }
        }
      }
      param++;
    }
    return result;
  }

  public static String getMacroDesignation(Macro macro) {
    return "$" + macro.getName() + "$";
  }

  /**
   * Collects only the selected stdout and stderr channels; system and unknown output are dropped.
   */
  public static ScriptRunnerUtil.ScriptOutput executeCommandWithFullOutput(@NonNls String[] command,
                                                                           @Nullable String workingDirectory,
                                                                           final boolean parseStdOut, final boolean parseSrtErr)
    throws ExecutionException {
    return executeCommandWithFullOutput(command, workingDirectory, parseStdOut, parseSrtErr, false, false);
  }

  public static ScriptRunnerUtil.ScriptOutput executeCommandWithFullOutput(@NonNls String[] command,
                                                                           @Nullable String workingDirectory,
                                                                           final boolean parseStdOut, final boolean parseSrtErr,
                                                                           final boolean parseSystem, final boolean parseUnknown)
    throws ExecutionException {

    // Chooses by output key which channels go into the collected ScriptOutput.
    Condition<Key> scriptOutputType = key -> {
      if (ProcessOutputTypes.STDOUT.equals(key)) return parseStdOut;
      if (ProcessOutputTypes.STDERR.equals(key)) return parseSrtErr;
      if (ProcessOutputTypes.SYSTEM.equals(key)) return parseSystem;
      return parseUnknown;
    };

    // The first element is the executable and the rest are its arguments, so the array must not be
    // empty.
    String exeCommand = command[0];
    command = Arrays.copyOfRange(command, 1, command.length);
    return ScriptRunnerUtil.executeScriptInConsoleWithFullOutput(exeCommand, null, workingDirectory, EXECUTION_TIMEOUT,
                                                                 scriptOutputType, command);
  }

  public static ScriptRunnerUtil.ScriptOutput executeCommandWithFullOutput(@NonNls String[] command, @Nullable String workingDirectory,
                                                                           @Nullable Project project,
                                                                           final boolean parseStdOut, final boolean parseSrtErr,
                                                                           final boolean parseSystem, final boolean parseUnknown)
    throws ExecutionException {
    return executeCommandWithFullOutput(command, workingDirectory, parseStdOut, parseSrtErr, parseSystem, parseUnknown);
  }

  /**
   * If macro expansion is cancelled, the text comes back with its macros unexpanded instead of
   * failing.
   */
  @Nullable
  public static String resolveMacros(String commandWithMacros, DataContext dataContext) {
    String resolvedCommandText;
    try {
      resolvedCommandText = MacroManager.getInstance().expandMacrosInString(commandWithMacros, false, dataContext);
    }
    catch (Macro.ExecutionCancelledException e) {
      resolvedCommandText = commandWithMacros;
    }
    return resolvedCommandText;
  }

  public static String getCurrentFormattedDate() {
    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
  }

  /**
   * Linear scan of the registered providers; the first provider whose id matches supplies the
   * name, and null is returned for a null or unknown id.
   */
  @Nullable
  public static String getFrameworkName(@Nullable String frameworkId) {
    if (frameworkId == null) {
      return null;
    }

    for (FrameworkDescriptionProvider provider : FrameworkDescriptionProvider.EP.getExtensions()) {
      if (frameworkId.equals(provider.getFrameworkId())) {
        return provider.getFrameworkName();
      }
    }

    return null;
  }


  /**
   * Reverse of getFrameworkName: the first provider whose name matches supplies its id.
   */
  @Nullable
  public static String getFrameworkId(@Nullable String frameworkName) {
    if (frameworkName == null) {
      return null;
    }

    for (FrameworkDescriptionProvider provider : FrameworkDescriptionProvider.EP.getExtensions()) {
      if (frameworkName.equals(provider.getFrameworkName())) {
        return provider.getFrameworkId();
      }
    }

    return null;
  }


  @Nullable
  public static FrameworkDescriptionProvider getMatchingProvider(FrameworkConfigurationDescription framework) {
    String frameworkId = framework.getFramework().getFrameworkId();
    // An empty or null id never matches any provider.
    if (!StringUtil.isEmpty(frameworkId)) {
      for (FrameworkDescriptionProvider provider : FrameworkDescriptionProvider.EP.getExtensions()) {
        if (frameworkId.equals(provider.getFrameworkId())) {
          return provider;
        }
      }
    }
    return null;
  }

  /**
   * Turns a cancelled progress indicator into RunCanceledByUserException, so long work can stop
   * between steps.
   */
  public static void checkProgress(@NotNull ProgressIndicator pi) throws RunCanceledByUserException {
    if (pi.isCanceled()) {
      throw new RunCanceledByUserException();
    }
  }

  /**
   * Lists the parameters from currentParameter onward, each with its default shown as [=value],
   * and bolds the first one in HTML mode; for parameters (name, env=dev) and currentParameter 1
   * the HTML result is <html><body><b> env[=dev]</b></body></html>.
   */
  @NotNull
  public static String getParamsDescription(FrameworkCommand command, boolean enableHtml, int currentParameter) {
    StringBuilder sb = new StringBuilder();
    int i = currentParameter;
    if (enableHtml) sb.append("<html><body>");
    List<FrameworkCommand.Parameter> parameters = command.getParameters();
    // currentParameter must not exceed the parameter count; when it equals the count, no
    // parameters are listed.
    for (FrameworkCommand.Parameter parameter : parameters.subList(currentParameter, parameters.size())) {
      if (enableHtml && i == currentParameter) sb.append("<b>");
      sb.append(" ").append(parameter.getName());
      if (parameter.hasDefaultValue()) {
        sb.append("[=").append(parameter.getDefaultValue()).append("]");
      }
      if (enableHtml && i == currentParameter) sb.append("</b>");
      i++;
    }
    if (command.hasInfiniteParameters()) {
      // When the cursor is past the last declared parameter, the repeating ellipsis is the current
      // position, so it is wrapped in bold.
      if (currentParameter > command.getParameters().size() - 1) {
        sb.append(" <b>...</b>");
      }
      else {
        sb.append(" ...");
      }
    }
    if (enableHtml) sb.append("</body></html>");
    return sb.toString();
  }

  /**
   * Splits the text after the command into leading option parts followed by numbered parameter parts.
   */
  public static List<UserInputPart> parseCurrentInput(String userInput, FrameworkCommand matchingCommand) {
    // Null input is treated as empty; the input must be at least as long as the aliased basic text
    // or substring throws.
    userInput = StringUtil.notNullize(userInput);
    String parameterString = userInput.substring(matchingCommand.getAliasedBasicText().length());
    // Splits on spaces, keeping quoted strings with spaces in them as one token.
    List<String> parts = StringUtil.splitHonorQuotes(parameterString, ' ');

    List<UserInputPart> result = new ArrayList<>(parts.size());
    // Options are cut from the token list until cutOption returns null; the tokens left over are
    // then taken as parameters numbered from 0.
    UserInputPart optionPart = OptionPart.cutOption(parts, matchingCommand.getOptionsBeforeParams());
    while (optionPart != null) {
      result.add(optionPart);
      optionPart = OptionPart.cutOption(parts, matchingCommand.getOptionsBeforeParams());
    }

    int paramNo = 0;
    UserInputPart paramPart = ParamPart.cutParam(parts, paramNo);
    while (paramPart != null) {
      result.add(paramPart);
      paramNo++;
      paramPart = ParamPart.cutParam(parts, paramNo);
    }

    // Nothing typed after the command gives a single empty option part, so callers always get at
    // least one part.
    if (parts.isEmpty() && result.size() == 0) {
      result.add(OptionPart.EMPTY);
    }
    else if (parameterString.endsWith(" ")) {
      if (result.isEmpty()) {
        result.add(OptionPart.EMPTY);
      }
      else {
        UserInputPart part = result.get(result.size() - 1);
        if (part instanceof OptionPart) {
          result.add(OptionPart.EMPTY);
        }
        else if (part instanceof ParamPart) {
          result.add(new ParamPart("", ((ParamPart)part).getNumber() + 1));
        }
      }
    }
    LOG.assertTrue(!result.isEmpty(), "Empty parse of '" + userInput + "'");
    return result;
  }

  public static void logInvocation(@NotNull Project project, @Nullable FrameworkCommand command) {
    FeatureUsageData data = new FeatureUsageData();
    data.addData("toolType", getToolType(command));
    FUCounterUsageLogger.getInstance().logEvent(project, STAT_COUNTER_GROUP, "command.executed", data);
  }

  @NotNull
  private static String getToolType(@Nullable FrameworkCommand command) {
    if (command == null) {
      return "unconfigured";
    }

    FrameworkDescription description = command.getFrameworkDescription();
    String frameworkId = description.getFrameworkId();
    if (frameworkId == null) {
      return "custom";
    }
    else if ("com.zend.framework".equals(frameworkId)) {
      return "zend1";
    }
    else if ("com.zend.framework2".equals(frameworkId)) {
      return "zend2";
    }
    else if ("com.symfony".equals(frameworkId)) {
      return "symfony";
    }
    else if ("org.getcomposer".equals(frameworkId)) {
      return "composer";
    }
    else if ("com.symfony.component".equals(frameworkId)) {
      return "symfonyBasedTool";
    }
    else if ("ws.drush".equals(frameworkId)) {
      return "drush";
    }
    else if ("org.wp-cli".equals(frameworkId)) {
      return "wordPress";
    }
    return "unknown";
  }

  /**
   * Builds the text to run, with macros still unexpanded: the alias prefix is replaced by the
   * invocation text, and missing parameters up to the last macro parameter are filled from their
   * defaults.
   */
  private static String getCommandWithMacrosToExecute(String userText, FrameworkCommand command) {
    // Text that fails validation for a command that can run without parameters falls back to the
    // bare invocation text, keeping only the typed tokens that start with '-'; for invalid input
    // "x:y a b -q", only " -q" is appended.
    if (command.canBeUsedWithoutParameters() && !isCommandTextValid(userText, command)) {
      String result = command.getInvocationBasicText();
      if (userText.startsWith(command.getAliasedBasicText())) {
        StringBuilder sb = new StringBuilder();
        sb.append(result);
        String optionsString = userText.substring(command.getAliasedBasicText().length());
        List<String> probableOptions = StringUtil.splitHonorQuotes(optionsString, ' ');
        for (String probableOption : probableOptions) {
          if (probableOption.startsWith("-")) {
            sb.append(" ").append(probableOption);
          }
        }
        return sb.toString();
      }
      return result;
    }

    if (userText.startsWith(command.getAliasedBasicText())) {
      userText = command.getInvocationBasicText() + userText.substring(command.getAliasedBasicText().length());
    } else {
      userText = command.getInvocationBasicText();
    }
    if (!containsMacro(command)) {
      return userText;
    }
    // Counts the parameters given after the invocation text, then appends the default of each
    // missing parameter up to the last macro parameter; with one parameter given and macros ending
    // at index 2, defaults 1 and 2 are appended, and nothing is added once enough parameters are
    // given.
    int providedParams = getParameterNumber(userText.substring(command.getInvocationBasicText().length()));
    StringBuilder sb = new StringBuilder(userText.trim());
    List<FrameworkCommand.Parameter> parameters = command.getParameters();
    for (int i = providedParams; i <= lastMacroParameterIndex(command); i++) {
      sb.append(" ").append(parameters.get(i).getDefaultValue());
    }
    return sb.toString();
  }

  /**
   * Does all of its work in the constructor and exposes the results as final fields: isExecutable
   * is false only for empty text or a wrong parameter count, myErrorMessage is set only in the
   * second case, and myCommandToExecute is null only for empty text.
   */
  public static class UserInputAnalyzer {
    public final boolean isExecutable;
    public final String myErrorMessage;
    public final String myCommandToExecute;
    public final FrameworkCommand myCommand;

    public UserInputAnalyzer(String userText, DataContext dataContext, Project project) {
      FrameworkDataService dataService = FrameworkDataService.getInstance(project);

      // The lookup runs before the empty-text check, so myCommand is filled in even when nothing
      // is typed.
      myCommand = FrameworkCurrentInputData.countInputData(userText, dataService.getCommands()).findCommand(true, false);

      if (userText.isEmpty()) {
        isExecutable = false;
        myErrorMessage = null;
        myCommandToExecute = null;
        return;
      }

      // Text that matches no known command is treated as executable and passed through as typed.
      if (myCommand != null && !isTextValid(userText, myCommand)) {
        isExecutable = false;
        myErrorMessage = getErrorMessage(userText, myCommand);
      }
      else {
        isExecutable = true;
        myErrorMessage = null;
      }

      String tempCommandToExecute;
      if (myCommand == null) {
        tempCommandToExecute = userText;
        for (Map.Entry<String, String> aliasEntry : dataService.getAliasesAndInvokeTexts().entrySet()) {
          String alias = aliasEntry.getKey();
          // The alias must be followed by a space or end the text, so the alias "c" does not match
          // "cc"; the first matching entry in map iteration order wins.
          if (userText.startsWith(alias) && (userText.length() == alias.length() || userText.charAt(alias.length()) == ' ')) {
            // Pattern.quote and Matcher.quoteReplacement make the alias and the invocation text
            // literal, so characters such as $ or \ in them are not read as regex syntax.
            tempCommandToExecute = userText.replaceFirst(Pattern.quote(alias), Matcher.quoteReplacement(aliasEntry.getValue()));
            break;
          }
        }
      }
      else {
        tempCommandToExecute = getCommandWithMacrosToExecute(userText, myCommand);
      }
      // Macros are expanded last, after the defaults that carry them have been appended.
      myCommandToExecute = resolveMacros(tempCommandToExecute, dataContext);
    }
  }
}
