/*
 * Evaluates expressions typed into the PHP debugger console against the running debug session and
 * prints each result coloured by its PHP type. The constructor subscribes to session events so
 * that, on every pause, resume or frame change, the console's code fragment receives the PSI
 * context of the current source position. For each submission, beforeExecution builds a command
 * from the console file, and execute then consumes it once, evaluates the prepared text through
 * the PhpEvaluator and prints the outcome. When the project setting asks for it, arrays and
 * objects are evaluated a second time through var_export to print a full dump. dispose drops the
 * process reference, so any later execute returns early.
 */
package com.jetbrains.php.debug.common;

import com.intellij.execution.console.BaseConsoleExecuteActionHandler;
import com.intellij.execution.console.LanguageConsoleView;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.xdebugger.XDebugProcess;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebugSessionListener;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.debugConsole.PhpDebugCommandFactory;
import com.jetbrains.php.debug.common.debugConsole.PhpDebugConsoleCommand;
import com.jetbrains.php.debug.common.debugConsole.PhpEvaluationErrorHandler;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerConsoleExecuteActionHandler extends BaseConsoleExecuteActionHandler implements Disposable {
  private static final Logger LOG = Logger.getInstance(PhpDebuggerConsoleExecuteActionHandler.class);

  // Invisible character printed before every result
  private static final String EMPTY_RESULT = "\u200C";
  /**
   * Names of the three console content types that getValueKey can choose for a result.
   */
  private static final String STRING_NAME = "PHP_DEBUG_STRING";
  private static final String NUMBER_NAME = "PHP_DEBUG_NUMBER";
  private static final String KEYWORD_NAME = "PHP_DEBUG_KEYWORD";

  private static final Key STRING_KEY = new Key(STRING_NAME);
  private static final Key NUMBER_KEY = new Key(NUMBER_NAME);
  private static final Key KEYWORD_KEY = new Key(KEYWORD_NAME);

  static {
    // Runs once at class load, before execute looks any of these keys up, tying each key to the
    // editor's string, number and keyword colours.
    ConsoleViewContentType.registerNewConsoleViewType(STRING_KEY, DefaultLanguageHighlighterColors.STRING);
    ConsoleViewContentType.registerNewConsoleViewType(NUMBER_KEY, DefaultLanguageHighlighterColors.NUMBER);
    ConsoleViewContentType.registerNewConsoleViewType(KEYWORD_KEY, DefaultLanguageHighlighterColors.KEYWORD);
  }

  /**
   * Package-private and set to null by dispose; execute checks it before doing anything.
   */
  XDebugProcess myDebugProcess;
  /**
   * Set in beforeExecution and cleared by the next execute, so each command serves exactly one
   * submission.
   */
  private @Nullable PhpDebugConsoleCommand myCommand;

  public PhpDebuggerConsoleExecuteActionHandler(final @NotNull XDebugProcess debugProcess) {
    super(true);
    myDebugProcess = debugProcess;
    // Keeps the console's completion and resolve context in step with wherever the debugger
    // currently stands.
    debugProcess.getSession().addSessionListener(new XDebugSessionListener() {

      @Override
      public void stackFrameChanged() {
        updateConsoleContext();
      }

      private void updateConsoleContext() {
        final XDebugSession session = myDebugProcess.getSession();
        final ConsoleView consoleView = session.getConsoleView();
        if (consoleView instanceof LanguageConsoleView) {
          // PSI is read and changed here, so a read action is taken; the cast assumes the console
          // file is a PHP expression fragment.
          ApplicationManager.getApplication().runReadAction(() -> {
            PsiElement context = PhpDebuggerEditorsProvider.getContextElement(session.getProject(), session.getCurrentPosition());
            PhpExpressionCodeFragmentImpl consolePsiFile = (PhpExpressionCodeFragmentImpl)((LanguageConsoleView)consoleView).getFile();
            consolePsiFile.setContext(context);
          });
        }
      }

      @Override
      public void sessionResumed() {
        updateConsoleContext();
      }

      @Override
      public void sessionPaused() {
        updateConsoleContext();
      }
    });
  }

  @Override
  protected void beforeExecution(@NotNull LanguageConsoleView consoleView) {
    PsiFile file = consoleView.getFile();

    PhpProjectDebugConfiguration debugConfiguration = PhpProjectDebugConfiguration.getInstance(file.getProject());
    PhpProjectDebugConfiguration.State state = debugConfiguration.getState();
    boolean importContext = state.isImportUseStatementsFromContext();
    // With the setting off, the factory gets no position and so no context to import use
    // statements from.
    final XSourcePosition position = importContext ? myDebugProcess.getSession().getCurrentPosition() : null;
    myCommand = PhpDebugCommandFactory.createCommand(file, position);
  }

  @Override
  public boolean isEmptyCommandExecutionAllowed() {
    // Blank input is never sent to the debugger.
    return false;
  }

  @Override
  protected void execute(@NotNull String text, @NotNull final LanguageConsoleView console) {
    if (myDebugProcess == null) { // Skip if console was disconnected
      LOG.warn("Can not evaluate expression, debugger process is already disposed");
      return;
    }

    // Taking and clearing the field together means a repeated execute without a fresh
    // beforeExecution evaluates the raw text.
    final PhpDebugConsoleCommand command = myCommand;
    myCommand = null;

    XDebuggerEvaluator xEvaluator = myDebugProcess.getEvaluator();
    // With any other evaluator, the input is dropped without output.
    if (!(xEvaluator instanceof PhpEvaluator)) {
      return;
    }

    final PhpEvaluator evaluator = (PhpEvaluator)xEvaluator;

    final String textToEvaluate = command == null ? text : command.prepareCommandText(text);
    // A command may prepare empty text, and then nothing is evaluated or printed.
    if (StringUtil.isEmpty(textToEvaluate)) {
      return;
    }

    PhpEvaluationResultProcessor finalListener = new PhpEvaluationResultProcessor() {

      @Override
      public void success(@NotNull final String value, @NotNull final TypeInfo typeInfo, @NotNull final PhpNavigatableValue navigatableValue) {
        final XDebugSession session = myDebugProcess.getSession();
        if (command != null) {
          // A reply the command recognises as an error is shown as plain output; error(null) then
          // prints only what the error handler supplies, and the session is left unchanged.
          if (command.isError(value)) {
            printResult(console, value, ConsoleViewContentType.NORMAL_OUTPUT);
            error(null);
            return;
          }
          command.updateSession(session);
        }

        // For example, a boolean or null result maps to the keyword key and is shown in keyword
        // colour, while an array maps to plain stdout.
        ConsoleViewContentType type = ConsoleViewContentType.getConsoleViewType(getValueKey(typeInfo));
        PhpProjectDebugConfiguration debugConfiguration = PhpProjectDebugConfiguration.getInstance(session.getProject());
        PhpProjectDebugConfiguration.State state = debugConfiguration.getState();
        if (state.isShowArrayChildrenInRepl() && (navigatableValue.isArray() || navigatableValue.isObject())) {
          final PhpEvaluationResultProcessor listener = new PhpEvaluationResultProcessor() {
            @Override
            public void success(@NotNull final String fullValue,
                                @NotNull final TypeInfo typeInfo,
                                @NotNull final PhpNavigatableValue navigatableValue) {
              printResult(console, fullValue, type);
            }

            @Override
            public void error(@NotNull final String errorMessage) {
              printResult(console, value, type);
            }
          };
          // Second round trip: on success the full export is printed, and on failure the short
          // value from the first evaluation is printed instead. Both use the colour chosen from
          // the first result.
          evaluator.evaluateCodeFragment("var_export(" + navigatableValue.getEvaluationExpression() + ", true)", listener);
        }
        else {
          printResult(console, value, type);
        }
      }

      @Override
      public void error(@Nullable final String errorMessage) {
        PhpEvaluationErrorHandler.handle(evaluator, next -> {
          // If errorMessage is "x" and the handler passes null, "x" is printed. If errorMessage is
          // empty, the handler's value is used as it is, and nothing is printed when that is empty
          // too.
          String value = StringUtil.isNotEmpty(errorMessage) ? StringUtil.notNullize((String)next, errorMessage) : (String)next;
          if (StringUtil.isNotEmpty(value)) {
            printResult(console, value, ConsoleViewContentType.ERROR_OUTPUT);
          }
        });
      }
    };

    evaluator.evaluateCodeFragment(textToEvaluate, finalListener);
  }

  /**
   * Checks run in order, and any type none of them matches falls back to plain stdout.
   */
  static @NotNull Key getValueKey(TypeInfo typeInfo) {
    if (typeInfo.isBoolean() || typeInfo.isNull()) {
      return KEYWORD_KEY;
    }
    if (typeInfo.isNumber()) {
      return NUMBER_KEY;
    }
    if (typeInfo.isString()) {
      return STRING_KEY;
    }
    return ProcessOutputTypes.STDOUT;
  }

  protected void printResult(@NotNull LanguageConsoleView console,
                             @NotNull String result,
                             @NotNull ConsoleViewContentType contentType) {
    // Every result is framed the same way: the invisible marker first, then the value, then a
    // blank line.
    console.print(EMPTY_RESULT, ConsoleViewContentType.NORMAL_OUTPUT);
    console.print(result, contentType);
    console.print("\n\n", ConsoleViewContentType.NORMAL_OUTPUT);
  }

  @Override
  public void dispose() {
    // The debug process belongs to its session and is left to it; only the reference is dropped,
    // so execute logs a warning and skips.
    myDebugProcess = null;
  }
}
