/*
 * Lets the user pick one or more Xdebug profiler output files and, in a cancellable background
 * task, reads each one line by line into a single XdebugProfilerModelBuilder, then opens the
 * result as one profiler snapshot. Within each snapshot the parser expects header lines up to a
 * blank line, then two more lines, then call blocks. A call block is an fl= line, an fn= line and
 * a line/cost pair, followed by sub-call blocks up to a blank line. The builder is told when each
 * snapshot starts and ends, when each call starts and ends, and each sub-call's cost, in file
 * order.
 */
package com.jetbrains.php.profiler.xdebug;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.profiler.PhpSnapshotFormatException;
import com.jetbrains.php.profiler.ProfilerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class XdebugAnalyzeProfilerSnapshotAction extends AnAction {

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction");

  public XdebugAnalyzeProfilerSnapshotAction() {
    super(PhpBundle.message("XdebugAnalyzeProfilerSnapshotAction.title"), null, PhpIcons.XDEBUG_LOGO);
  }

  @Override
  public void actionPerformed(final AnActionEvent e) {
    // The assert relies on update(), which enables the action only when the event carries a
    // project; with assertions disabled the check does nothing.
    final Project project = e.getProject();
    assert project != null;

    final FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor();
    fileChooserDescriptor.setTitle(PhpBundle.message("profiler.xdebug.file.chooser.title"));
    final VirtualFile[] files = FileChooser.chooseFiles(project, fileChooserDescriptor);
    // An empty array means nothing was chosen, so no background task is started.
    if (files.length == 0) {
      return;
    }

    // The true argument makes the task cancellable; the checkCanceled call in parseSnapshot is
    // where a cancel takes effect.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, PhpBundle.message("profiler.xdebug.task.title"), true,
                                                              PerformInBackgroundOption.DEAF) {


      public void run(@NotNull ProgressIndicator indicator) {
        final XdebugProfilerModelBuilder snapshotBuilder = new XdebugProfilerModelBuilder();
        // The total byte size is only logged, in whole megabytes: integer division turns 1,572,864
        // bytes (1.5 MB) into 1.
        long summarySize = 0;
        for (VirtualFile file : files) {
          summarySize += file.getLength();
        }
        // Starts at 0, so the total logged below equals the
        // measured parsing time.
        long summaryTime = 0;
        // Every file feeds the same builder, so the opened model merges all chosen files; the
        // first exception stops the loop, and later files are never read.
        try {
          for (VirtualFile file : files) {
            String name = file.getName();
            LOG.debug("Start parsing '" + name + "' size: " + file.getLength() / (1024 * 1024));
            long before = System.currentTimeMillis();
            indicator.setText(PhpBundle.message("profiler.xdebug.task.parsing", name));
            parse(file, snapshotBuilder, indicator);
            long after = System.currentTimeMillis();
            // Wall-clock milliseconds for one file, logged as fractional seconds, e.g. 2500 ms
            // becomes 2.5 s.
            long time = (after - before);
            summaryTime += time;
            LOG.debug("Analyzing xdebug profiler snapshot took " + (time) / 1000.0 + " s.");
          }
        }
        catch (PhpSnapshotFormatException e) {
          // After a notification the task returns, so no snapshot is opened and the partly filled
          // builder is dropped.
          ProfilerUtil.showErrorNotification(project, "Incorrect profiler snapshot format", e.getMessage());
          LOG.debug(e);
          return;
        }
        catch (IOException e) {
          ProfilerUtil.showErrorNotification(project, "Cannot read snapshot", e.getMessage());
          LOG.debug(e);
          return;
        }
        // Both totals use integer division, so 1999 ms is logged as 1 s.
        LOG.debug("summary time: " + summaryTime / 1000 + "s. summary size: " + summarySize / (1024 * 1024) + " mb.");

        // The tab title is the single file's name, or the first file's name followed by "..." when
        // several were chosen.
        final String fileName = files.length == 1 ? files[0].getName() : files[0].getName() + "...";
        // Called once, after all files have parsed without error and before the model is fetched.
        snapshotBuilder.onFinished();

        ProfilerUtil.openProfilerSnapshot(project, fileName, snapshotBuilder.getModel());
      }
    });
  }

  public void update(AnActionEvent e) {
    // Keeps the action disabled without a project, which is what the assert in actionPerformed
    // depends on.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  /**
   * The stream is closed in finally even when parsing throws; an IOException from close is
   * swallowed, so it cannot replace the parse exception.
   */
  private static void parse(@NotNull VirtualFile file,
                            @NotNull XdebugProfilerModelBuilder builder,
                            @NotNull ProgressIndicator indicator) throws PhpSnapshotFormatException, IOException {
    InputStream inputStream = null;
    try {
      inputStream = file.getInputStream();
      parseFile(builder, new XdebugProfilerSnapshotReader(inputStream), indicator);
    }
    finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        }
        catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * A blank first line marks a file holding several snapshots, each introduced by the separator
   * line; one snapshot is parsed per separator, stopping at the first line that differs or at end
   * of stream (null). Otherwise the first line, already consumed, counts as the first header and
   * the rest is parsed as one snapshot.
   */
  private static void parseFile(@NotNull XdebugProfilerModelBuilder builder,
                                @NotNull XdebugProfilerSnapshotReader reader,
                                @NotNull ProgressIndicator indicator) throws PhpSnapshotFormatException, IOException {
    final String line = reader.nextLine();
    if (line.length() == 0) {
      while (StringUtil.equals(reader.rawNextLine(),
                               "==== NEW PROFILING FILE ==============================================")) {
        parseSnapshot(builder, reader, indicator);
      }
    }
    else {
      parseSnapshot(builder, reader, indicator);
    }
  }

  private static void parseSnapshot(@NotNull XdebugProfilerModelBuilder builder,
                                    @NotNull XdebugProfilerSnapshotReader reader,
                                    @NotNull ProgressIndicator indicator) throws PhpSnapshotFormatException, IOException {
    // Cancellation is checked only between top-level calls, so headers and a call's full sub-call
    // list are read before a cancel is noticed.
    builder.onSnapshotStarted();
    parseHeaders(builder, reader);
    parseEvents(builder, reader);
    while (parseCall(builder, reader)) {
      indicator.checkCanceled();
    }
    builder.onSnapshotFinished();
  }

  private static void parseHeaders(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    // Header lines are read and discarded up to the first blank line; end of stream here raises
    // IOException through nextLine.
    while (!(reader.nextLine()).isEmpty()) {
    }
  }

  private static void parseEvents(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    // Exactly two lines are consumed and discarded, with no check of their content.
    reader.nextLine();
    reader.nextLine();
  }

  private static boolean parseCall(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    // rawNextLine lets both end of stream and a blank line end the call list normally instead of
    // failing.
    final String currentLine = reader.rawNextLine();
    if (currentLine == null || currentLine.length() == 0) {
      return false;
    }

    // Whole-line match: "fl=/app/index.php" yields "/app/index.php"; any other line throws, with
    // the line in the message.
    final String fileName = XdebugProfilerSnapshotReader.parseLine(currentLine, FILE_NAME_PATTERN, "incorrect file name");
    final String functionName = reader.parseNextLine(FUNCTION_NAME_PATTERN, "incorrect function name");
    if ("{main}".equals(functionName)) {
      // skip the three extra lines that follow {main}
      reader.nextLine();
      reader.nextLine();
      reader.nextLine();
    }
    // The pair "12 3456" gives line number 12 and cost 3456; " 5" still matches with an empty
    // first field, which parseInt then rejects.
    String[] functionParameters = reader.parseNextLine(FUNCTION_PARAMETERS_PATTERN, 2, "incorrect function parameters");

    final int lineNumber;
    final long cost;
    try {
      lineNumber = Integer.parseInt(functionParameters[0]);
      cost = Long.parseLong(functionParameters[1]);
    }
    catch (NumberFormatException e_) {
      // Non-numeric or out-of-range values become format errors, so they are reported as a bad
      // snapshot.
      throw new PhpSnapshotFormatException(e_.getMessage());
    }

    // callStarted and callFinished bracket the sub-call loop, so every processSubCall for this
    // call falls between them.
    builder.callStarted(fileName, functionName, lineNumber, cost);
    while (parseSubCall(builder, reader)) ;
    builder.callFinished();
    return true;
  }

  private static boolean parseSubCall(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    // Unlike parseCall, end of stream here is an IOException: a call block must end with a blank
    // line.
    final String currentLine = reader.nextLine();
    if (currentLine.length() == 0) {
      return false;
    }

    // an optional callee file name line precedes the callee function name
    final String calleeFunctionNameLine =
      XdebugProfilerSnapshotReader.tryParseLine(currentLine, CALLEE_FILE_NAME_PATTERN) == null ? currentLine : reader.nextLine();
    XdebugProfilerSnapshotReader.parseLine(calleeFunctionNameLine, CALLEE_FUNCTION_NAME_PATTERN, "incorrect callee function name");

    // validate call counters
    final String[] callsValues = reader.parseNextLine(CALLS_PATTERN, 3, "incorrect callee parameters");
    try {
      // CALLS_PATTERN already guarantees digits, so these parses only reject counts too large for
      // int.
      Integer.parseInt(callsValues[0]);
      Integer.parseInt(callsValues[1]);
      Integer.parseInt(callsValues[2]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }

    // parse function parameters & cost
    final String[] functionParameters =
      reader.parseNextLine(CALLEE_FUNCTION_PARAMETERS_PATTERN, 2, "incorrect callee parameters");
    final long cost;
    try {
      // The first value is only validated; only the cost reaches the builder.
      Integer.parseInt(functionParameters[0]);
      cost = Long.parseLong(functionParameters[1]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }

    builder.processSubCall(cost);
    return true;
  }

  private static final Pattern HEADER_PATTERN = Pattern.compile("(.*):\\s(.*)");
  private static final Pattern FILE_NAME_PATTERN = Pattern.compile("fl=(.*)");
  private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile("fn=(.*)");
  /**
   * Requires the whole line to be two whitespace-free fields separated by exactly one whitespace
   * character.
   */
  private static final Pattern FUNCTION_PARAMETERS_PATTERN = Pattern.compile("([^\\s]*)\\s([^\\s]*)");

  private static final Pattern CALLEE_FILE_NAME_PATTERN = Pattern.compile("cfl=(.*)");
  private static final Pattern CALLEE_FUNCTION_NAME_PATTERN = Pattern.compile("cfn=(.*)");
  private static final Pattern CALLEE_FUNCTION_PARAMETERS_PATTERN = FUNCTION_PARAMETERS_PATTERN;
  /**
   * "calls=1 0 0" yields the groups "1", "0" and "0"; a missing count fails the match.
   */
  private static final Pattern CALLS_PATTERN = Pattern.compile("calls=(\\d+)\\s(\\d+)\\s(\\d+)");
  private static final Pattern SUMMARY_PATTERN = Pattern.compile("summary:\\s(\\d+)");
}
