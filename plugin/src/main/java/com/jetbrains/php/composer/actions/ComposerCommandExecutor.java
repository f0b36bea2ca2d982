/*
 * Runs a Composer command as an external process under a progress indicator, streams its output
 * into the Composer log console and ends with a summary of the outcome. doRun joins the subclass's
 * basic command with the parsed options and shows a shortened form in the indicator. It then
 * starts the process through MyColoredProcessHandler and polls it once a second until it finishes
 * or the user cancels. The handler decodes ANSI colors and passes each text piece to a
 * ComposerTextListener; the default listener prints it, adds it to a shared synchronized list and
 * updates the indicator. The success flag, worked out from the exception, cancellation, collected
 * output and exit code, then goes to reportFeedback and onFinish.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.AnsiEscapeDecoder;
import com.intellij.execution.process.KillableProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.OSProcessManager;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ScriptRunnerUtil;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerRunningData;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComposerCommandExecutor {

  /**
   * Interval for each waitFor call in doRun's loop, which is also the longest delay before a
   * cancel request is noticed.
   */
  private static final long CHECKING_TIMEOUT_IN_MILLISECONDS = 1000; // 1000 ms means 1s
  /**
   * Longest part of a command element shown in the indicator; for example a 30-character path is
   * shown as "..." followed by its last 25 characters.
   */
  private static final int MAX_COMMAND_ELEMENT_LENGTH = 25;

  protected final Project myProject;
  protected final String myWorkingDir;
  @Nullable protected final String myCommandLineOptions;
  @NotNull protected final ComposerRunningData myRunningData;

  @NotNull private final ComposerActionStatistics myActionStatistics;
  private final boolean myReportInEventLog;
  private final boolean myIsLogCommand;

  /**
   * @param commandLineOptions the same result as {@link ParametersListUtil#parse(String)} will be applied.
   *                           Accepts null
   */
  protected ComposerCommandExecutor(Project project, String dir, @Nullable String commandLineOptions, @NotNull ComposerRunningData runningData,
                                    @NotNull ComposerActionStatistics actionStatistics,
                                    boolean reportInEventLog, boolean isLogCommand) {
    myProject = project;
    myWorkingDir = dir;
    myCommandLineOptions = commandLineOptions;
    myRunningData = runningData;
    myActionStatistics = actionStatistics;
    // A log command is never reported in the event log, even when reportInEventLog is true.
    myReportInEventLog = reportInEventLog && !isLogCommand;
    myIsLogCommand = isLogCommand;
  }

  public abstract void execute();

  /**
   * Blocks the calling thread until the process ends, the indicator is cancelled or starting the
   * process fails, and only then calls reportFeedback and onFinish.
   */
  protected void doRun(@NotNull ProgressIndicator indicator) {
    indicator.setIndeterminate(true);
    if (myIsLogCommand) {
      // invokeLater only queues the console display, so the command still starts without waiting
      // for the UI thread.
      ApplicationManager.getApplication().invokeLater(() -> {
        ComposerLogService.getInstance(myProject).getConsoleView().show(null); // call from UI
      });
    }
    ComposerLogMessageBuilder builder = ComposerLogService.getInstance(myProject).getConsoleView().attachMessageBuilder(indicator, null,
                                                                                                                        indicator.getModalityState());

    List<String> basicCommand = getBasicCommand();
    // A null options string adds nothing; otherwise the string is split into arguments, with
    // quoted parts kept together as single arguments.
    List<String> options = myCommandLineOptions == null ? Collections.emptyList() : ParametersListUtil.parse(myCommandLineOptions);
    List<String> command = new ArrayList<>(basicCommand.size() + options.size());
    command.addAll(basicCommand);
    command.addAll(options);

    StringBuilder sb = new StringBuilder();
    sb.append(PhpBundle.message("framework.composer.add.dependency.running"));
    for (String aCommandToRun : command) {
      // Only the indicator text is shortened here; the full command is printed to the log below.
      if (aCommandToRun.length() > MAX_COMMAND_ELEMENT_LENGTH) {
        // show only the end part of long command elements
        aCommandToRun = "..." + aCommandToRun.substring(aCommandToRun.length() - MAX_COMMAND_ELEMENT_LENGTH);
      }
      sb.append(" ").append(aCommandToRun);
    }
    indicator.setText(sb.toString());

    myActionStatistics.report(myProject);

    // The log gets the whole command joined with single spaces, along with the executor generator.
    String commandText = StringUtil.join(command, " ");
    builder.printCommand(commandText, getExecutorGenerator(), myProject);

    boolean cancelledByUser = false;

    ExecutionException exception = null;
    Integer exitCode = null;
    // Synchronized because the listener adds to it from the handler's output-reading threads,
    // while this thread reads it once the loop ends.
    List<Pair<String, Key>> output = Collections.synchronizedList(new ArrayList<>());
    ComposerTextListener listener = createTextListener(indicator, builder, output);
    try {
      // The first element is the executable and the rest are its arguments, so getBasicCommand
      // must return at least one element or get(0) throws.
      String executable = command.get(0);
      OSProcessHandler processHandler = ScriptRunnerUtil.execute(
        executable, myWorkingDir, null, ArrayUtil.toStringArray(command.subList(1, command.size())), null,
        (c) -> new MyColoredProcessHandler(c, listener));

      // Output reading and process events start only here, so the listener gets no text before
      // this call.
      processHandler.startNotify();

      while (true) {
        // Returns true once the process has ended within the timeout; otherwise the loop checks
        // for cancellation and waits again.
        boolean finished = processHandler.waitFor(CHECKING_TIMEOUT_IN_MILLISECONDS);
        if (finished) {
          exitCode = processHandler.getExitCode();
          break;
        }
        if (indicator.isCanceled()) {
          cancelledByUser = true;
          // The whole process tree is killed so that child processes stop as well. The exit code
          // read right after may still be null, which makes the run count as failed.
          OSProcessManager.getInstance().killProcessTree(processHandler.getProcess());
          exitCode = processHandler.getExitCode();
          break;
        }
      }
    }
    catch (ExecutionException e) {
      exception = e;
    }

    // Empty output counts as failure, so a process that exits with 0 but prints nothing is not a
    // success.
    boolean success = exception == null && !cancelledByUser && !output.isEmpty() && exitCode != null && exitCode == 0;
    reportFeedback(builder, command, success, output, exception, cancelledByUser);
    onFinish(success);
  }

  @NotNull
  protected ComposerTextListener createTextListener(@NotNull ProgressIndicator indicator,
                                                    @NotNull ComposerLogMessageBuilder builder,
                                                    @NotNull List<Pair<String, Key>> output) {
    return new ComposerBaseTextListener(builder, output, indicator);
  }

  protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                @NotNull List<String> command,
                                boolean success,
                                List<Pair<String, Key>> output,
                                @Nullable ExecutionException exception,
                                boolean cancelledByUser) {
    NotificationType notificationType;
    ComposerLogMessageBuilder.SummaryMessage summary;
    if (success) {
      notificationType = NotificationType.INFORMATION;
      summary = createSuccessfulSummary();
    }
    else {
      notificationType = NotificationType.ERROR;
      summary = createFailureSummary();
      // A cancelled run keeps the failure summary but is shown as an information notice instead of
      // an error.
      if (cancelledByUser) {
        notificationType = NotificationType.INFORMATION;
        summary.appendText(" Script was cancelled.");
      }
      if (exception != null) {
        // The exception message is appended directly after the summary text, with no separator
        // added.
        summary.appendText(exception.getMessage());
      }
    }

    builder.printSummary(summary, success, reportInEventLog(), notificationType, myProject);
  }

  protected abstract ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary();

  protected abstract ComposerLogMessageBuilder.SummaryMessage createFailureSummary();

  protected boolean reportInEventLog() {
    return myReportInEventLog;
  }

  protected abstract String getProgressTitle();

  protected abstract String getActionName();

  /**
   * The command, as the Java list.
   * It does not include command line options, so {@link #myCommandLineOptions}.
   */
  @NotNull
  protected abstract List<String> getBasicCommand();

  /**
   * Hook called once at the end of doRun with the final success flag; it does nothing by default.
   */
  protected void onFinish(boolean success) {
  }

  @Nullable
  protected abstract ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator();

  @NotNull
  public static String createText(@NotNull List<Pair<String, Key>> parts) {
    // Joins only the text of each part in order and ignores the attribute keys.
    if (parts.isEmpty()) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    for (Pair<String, Key> part : parts) {
      builder.append(part.first);
    }
    return builder.toString();
  }

  public static void checkFileExists(@NotNull String configFilePath,
                                     @Nullable VirtualFile configFile) throws ExecutionException {
    // Throws only when the file object is null; the path is used only to build the message.
    if (configFile == null) {
      throw new ExecutionException("File " + configFilePath + " does not exist.");
    }
  }

  /**
   * Receives colored pieces from AnsiEscapeDecoder, which has no output-type parameter, and
   * forwards them to textAvailable with the type the handler stored in myOutputType just before
   * decoding.
   */
  public abstract static class ComposerTextListener implements AnsiEscapeDecoder.ColoredTextAcceptor {
    private Key myOutputType;

    abstract void textAvailable(@NotNull String text,
                                @NotNull Key attributes,
                                @NotNull Key outputType);

    @Override
    public void coloredTextAvailable(@NotNull String text, @NotNull Key attributes) {
      textAvailable(text, attributes, myOutputType);
    }

    public void setOutputType(Key outputType) {
      myOutputType = outputType;
    }

    /**
     * Called from the handler's termination listener while it holds the handler's lock; it does
     * nothing by default.
     */
    public void processTerminated(@NotNull ProcessEvent event) {
    }
  }

  protected static class ComposerBaseTextListener extends ComposerTextListener {

    private final ComposerLogMessageBuilder myBuilder;
    private final List<Pair<String, Key>> myOutput;
    private final ProgressIndicator myIndicator;

    public ComposerBaseTextListener(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<Pair<String, Key>> output,
                                    @NotNull ProgressIndicator indicator) {
      myBuilder = builder;
      myOutput = output;
      myIndicator = indicator;
    }

    @Override
    void textAvailable(@NotNull String text, @NotNull Key attributes, @NotNull Key outputType) {
      myBuilder.printOutputPart(text, attributes);
      myOutput.add(Pair.create(text, attributes));

      // Adds the new text to the indicator's second line and keeps only the last 60 characters;
      // for example 70 characters become "..." followed by the last 60, which is 63 characters in
      // all.
      String indicatorText = StringUtil.notNullize(myIndicator.getText2()) + text;
      final int indicatorLengthLimit = 60;
      if (indicatorText.length() > indicatorLengthLimit) {
        indicatorText = "..." + indicatorText.substring(indicatorText.length() - indicatorLengthLimit);
      }
      myIndicator.setText2(indicatorText);
    }
  }

  /**
   * Process handler that decodes ANSI escapes and sends each output piece, together with its
   * output type, to a single listener.
   */
  private static class MyColoredProcessHandler extends KillableProcessHandler {

    private final AnsiEscapeDecoder myAnsiEscapeDecoder = new AnsiEscapeDecoder();
    private final @NotNull ComposerTextListener myListener;
    private boolean firstSystemShown = false;
    /**
     * Keeps text notifications and the termination callback from running at the same time, because
     * the listener's output-type field is set and cleared around each decode and must not change
     * partway through.
     */
    private final Object LOCK = new Object();

    public MyColoredProcessHandler(GeneralCommandLine commandLine, @NotNull ComposerTextListener listener)
      throws ExecutionException {
      super(commandLine);
      myListener = listener;
      // Cancelling kills the process at once instead of first asking it to stop.
      setShouldKillProcessSoftly(false);

      addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          synchronized (LOCK) {
            myListener.processTerminated(event);
          }
        }
      });
    }

    @Override
    public final void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
      synchronized (LOCK) {
        // Only the first SYSTEM-type text is dropped; later SYSTEM texts go to the listener like
        // normal output.
        if (!firstSystemShown && outputType == ProcessOutputTypes.SYSTEM) { // skip command text as it will be printed in a formatted way
          firstSystemShown = true;
        }
        else {
          myListener.setOutputType(outputType);
          myAnsiEscapeDecoder.escapeText(text, outputType, myListener);
          // Cleared after each decode so the listener holds an output type only while a decode is
          // running.
          myListener.setOutputType(null);
        }
      }
    }
  }
}
