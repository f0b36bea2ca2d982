/*
 * Sends expressions typed into the PHP debugger's language console to the session's evaluator and
 * prints the results, coloured by value type. A session listener set up in the constructor
 * re-points the console's code fragment at the current source position whenever the frame changes
 * or the session pauses or resumes. Before each execution, beforeExecution builds an optional
 * command, and execute consumes it: the command may rewrite the text, flag error results and
 * update the session. Array and object results can be expanded through a second var_export
 * evaluation. Once dispose clears the process reference, later executions only log a warning.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebuggerConsoleExecuteActionHandler extends BaseConsoleExecuteActionHandler implements Disposable {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.debug.common.PhpDebuggerConsoleExecuteActionHandler");
  /**
   * Keys for the three coloured result kinds, mapped to highlighter colours in the static block
   * below and chosen per value by getValueKey.
   */
  private static final Key STRING_KEY = new Key("PHP_DEBUG_STRING");
  private static final Key NUMBER_KEY = new Key("PHP_DEBUG_NUMBER");
  private static final Key KEYWORD_KEY = new Key("PHP_DEBUG_KEYWORD");

  static {
    // Registering in the static initializer runs once per class load, so getConsoleViewType can
    // already find these keys when the first result arrives.
    ConsoleViewContentType.registerNewConsoleViewType(STRING_KEY, DefaultLanguageHighlighterColors.STRING);
    ConsoleViewContentType.registerNewConsoleViewType(NUMBER_KEY, DefaultLanguageHighlighterColors.NUMBER);
    ConsoleViewContentType.registerNewConsoleViewType(KEYWORD_KEY, DefaultLanguageHighlighterColors.KEYWORD);
  }

  private XDebugProcess myDebugProcess;
  private @Nullable PhpDebugConsoleCommand myCommand;


  public PhpDebuggerConsoleExecuteActionHandler(@NotNull XDebugProcess debugProcess) {
    super(true);
    myDebugProcess = debugProcess;

    debugProcess.getSession().addSessionListener(new XDebugSessionListener() {
      @Override
      public void stackFrameChanged() {
        updateConsoleContext();
      }

      private void updateConsoleContext() {
        final XDebugSession session = myDebugProcess.getSession();
        final ConsoleView consoleView = session.getConsoleView();
        // Other console views are left alone. The update runs in a read action because it resolves
        // PSI at the session's current position and attaches it as the console fragment's context.
        if (consoleView instanceof LanguageConsoleView) {
          ApplicationManager.getApplication().runReadAction(() -> {
            final PsiElement context = PhpDebuggerEditorsProvider.getContextElement(session.getProject(),
                                                                                    session.getCurrentPosition());
            PhpExpressionCodeFragmentImpl consolePsiFile =
              (PhpExpressionCodeFragmentImpl)((LanguageConsoleView)consoleView).getFile();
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
  protected void beforeExecution(@NotNull final LanguageConsoleView consoleView) {
    final PsiFile file = consoleView.getFile();
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(file.getProject()).getState();
    // A missing state counts as the option being off, and the command factory then gets a null
    // position.
    boolean importContext = state != null && state.isImportUseStatementsFromContext();
    XSourcePosition position = importContext ? myDebugProcess.getSession().getCurrentPosition() : null;
    myCommand = PhpDebugCommandFactory.createCommand(file, position);
  }

  @Override
  public boolean isEmptyCommandExecutionAllowed() {
    // Empty input is never sent to execute.
    return false;
  }

  protected void execute(@NotNull final String text, @NotNull final LanguageConsoleView console) {
    // The reference is null only after dispose ran.
    if (myDebugProcess == null) {
      LOG.warn("Can not evaluate expression, debugger process is already disposed");
      return;
    }
    // The command is taken and cleared, so it applies only to the one execution that followed
    // beforeExecution; a later call without it evaluates the raw text.
    final PhpDebugConsoleCommand command = myCommand;
    myCommand = null;
    final XDebuggerEvaluator evaluator = myDebugProcess.getEvaluator();
    // With any evaluator other than PhpEvaluator the input is dropped and nothing is printed.
    if (!(evaluator instanceof PhpEvaluator)) {
      return;
    }

    final String textToEvaluate = command == null ? text : command.prepareCommandText(text);
    // If preparing the command leaves no text, nothing is evaluated.
    if (StringUtil.isEmpty(textToEvaluate)) {
      return;
    }

    ((PhpEvaluator)evaluator).evaluate(textToEvaluate, new PhpEvaluationResultProcessor() {
      @Override
      public void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
        final XDebugSession session = myDebugProcess.getSession();
        if (command != null) {
          // A value the command treats as an error is printed as normal output, then error(null)
          // lets the error handler add its own message, and the session is not updated.
          if (command.isError(value)) {
            printResult(console, value, ConsoleViewContentType.NORMAL_OUTPUT);
            error(null);
            return;
          }
          command.updateSession(session);
        }

        // For example, a boolean or null maps to the keyword colour, an integer to the number
        // colour, and an array or object to plain stdout.
        final ConsoleViewContentType type = ConsoleViewContentType.getConsoleViewType(getValueKey(typeInfo));
        final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(session.getProject()).getState();
        // The second evaluation wraps the value's expression in var_export with true, which
        // returns the exported text. That text is printed in the first value's colour, and if the
        // export fails, the original value is printed instead.
        if (state != null && state.isShowArrayChildrenInRepl() && (navigatableValue.isArray() || navigatableValue.isObject())) {
          PhpEvaluationResultProcessor processor = new PhpEvaluationResultProcessor() {
            @Override
            public void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
              printResult(console, value, type);
            }

            @Override
            public void error(@NotNull String errorMessage) {
              printResult(console, value, type);
            }
          };
          ((PhpEvaluator)evaluator).evaluate("var_export(" + navigatableValue.getEvaluationExpression() + ", true)", processor);
        }
        else {
          printResult(console, value, type);
        }
      }

      @Override
      public void error(@Nullable final String defaultErrorMessage) {
        // The handler's text wins. The default message is used only when the handler passes null
        // and the default is non-empty, and an empty result prints nothing.
        PhpEvaluationErrorHandler.handle((PhpEvaluator)evaluator, errorText -> {
          String message = errorText;
          if (StringUtil.isNotEmpty(defaultErrorMessage)) {
            message = StringUtil.notNullize(message, defaultErrorMessage);
          }
          if (StringUtil.isNotEmpty(message)) {
            printResult(console, message, ConsoleViewContentType.ERROR_OUTPUT);
          }
        });
      }
    });
  }

  @NotNull
  private static Key getValueKey(TypeInfo typeInfo) {
    // PHP booleans and null share the keyword colour.
    if (typeInfo.isBoolean() || typeInfo.isNull()) {
      return KEYWORD_KEY;
    }
    else if (typeInfo.isNumber()) {
      return NUMBER_KEY;
    }
    else if (typeInfo.isString()) {
      return STRING_KEY;
    }

    // Any type not matched above falls back to the ordinary process output colour.
    return ProcessOutputTypes.STDOUT;
  }

  protected void printResult(@NotNull final LanguageConsoleView console, @NotNull String result,
                             @NotNull ConsoleViewContentType contentType) {
    // zero-width non-joiner marks the start of a printed result
    console.print("\u200c", ConsoleViewContentType.NORMAL_OUTPUT);
    console.print(result, contentType);
    console.print("\n\n", ConsoleViewContentType.NORMAL_OUTPUT);
  }

  /**
   * The process belongs to its session and is left to it; the reference is dropped, so later
   * executions log a warning and return.
   */
  public void dispose() {
    myDebugProcess = null;
  }
}
