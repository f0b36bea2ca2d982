/*
 * Parses one or more Xdebug profiler snapshot files, chosen by the user, into a single profiler
 * model and opens it. The action's work runs in a cancellable background task that feeds every
 * file through one shared XdebugProfilerModelBuilder, so all files end up in one model. Parsing is
 * a chain of small readers: each file holds one snapshot or several behind separator lines, each
 * snapshot is headers, two event lines and then call blocks, and each call block is a caller
 * followed by its sub-calls. The builder is told of every step in that same order, and any format
 * or read error stops the task without opening a model.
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
  public XdebugAnalyzeProfilerSnapshotAction() {
    super(PhpBundle.message("XdebugAnalyzeProfilerSnapshotAction.title"), null, PhpIcons.XDEBUG_LOGO);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    Project project = e.getProject();
    assert (project != null);
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor();
    fileChooserDescriptor.setTitle(PhpBundle.message("profiler.xdebug.file.chooser.title"));

    // With no file selected the task never starts.
    final VirtualFile[] files = FileChooser.chooseFiles(fileChooserDescriptor, project, null);
    if (files.length == 0) {
      return;
    }

    ProgressManager.getInstance().run(new Task.Backgroundable(project, PhpBundle.message("profiler.xdebug.task.title"), true,
                                                              PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // One builder takes every file, so calls in later files add to the callables already
        // created by earlier files.
        XdebugProfilerModelBuilder snapshotBuilder = new XdebugProfilerModelBuilder();
        long summarySize = 0;
        for (VirtualFile file : files) {
          summarySize += file.getLength();
        }
        long summaryTime = 1;
        try {
          for (VirtualFile file : files) {
            String fileName = file.getName();
            // The size is logged in whole megabytes through integer division, so files under 1 MB
            // show as 0.
            LOG.debug("Start parsing '" + fileName + "' size: " + file.getLength() / (1024 * 1024));
            long beginTime = System.currentTimeMillis();
            indicator.setText(PhpBundle.message("profiler.xdebug.task.parsing", fileName));
            parse(file, snapshotBuilder, indicator);
            long endTime = System.currentTimeMillis();
            long time = endTime - beginTime;
            summaryTime += time;
            LOG.debug("Analyzing xdebug profiler snapshot took " + time / 1000.0 + " s.");
          }
        }
        catch (PhpSnapshotFormatException e) {
          ProfilerUtil.showErrorNotification(project, "Incorrect profiler snapshot format", e.getMessage());
          LOG.debug(e);
          return;
        }
        catch (IOException e) {
          ProfilerUtil.showErrorNotification(project, "Cannot read snapshot", e.getMessage());
          LOG.debug(e);
          return;
        }
        LOG.debug("summary time: " + summaryTime / 1000 + "s. summary size: " + summarySize / (1024 * 1024) + " mb.");
        String fileName;
        // The tab is named after the first file; a trailing "..." marks that more files were
        // merged, for example "a.out" and "b.out" give "a.out...".
        if (files.length == 1) {
          fileName = files[0].getName();
        }
        else {
          fileName = files[0].getName() + "...";
        }
        // onFinished has to run after every file is parsed and before getModel is handed on,
        // because it fills in the top-level call times.
        snapshotBuilder.onFinished();
        ProfilerUtil.openProfilerSnapshot(project, fileName, snapshotBuilder.getModel());
      }
    });
  }

  @Override
  public void update(AnActionEvent e) {
    // Needs a project because actionPerformed asserts one and uses it for the chooser and the
    // task.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  /**
   * Opens the file's stream, parses it and always closes it, even when parsing throws; a failure
   * while closing is ignored so it cannot hide the parse result.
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
        catch (IOException e) {
          //ignore
        }
      }
    }
  }

  /**
   * An empty first line means several snapshots, each starting with the separator line; otherwise
   * the first line is taken as the first header of a single snapshot, and the header loop reads
   * the rest.
   */
  private static void parseFile(@NotNull XdebugProfilerModelBuilder builder,
                                @NotNull XdebugProfilerSnapshotReader reader,
                                @NotNull ProgressIndicator indicator) throws PhpSnapshotFormatException, IOException {
    String line = reader.nextLine();
    if (line.length() == 0) {
      // The loop stops at the first line that is not the separator, including end of input.
      while (StringUtil.equals(reader.rawNextLine(), "==== NEW PROFILING FILE ==============================================")) {
        parseSnapshot(builder, reader, indicator);
      }
    }
    else {
      parseSnapshot(builder, reader, indicator);
    }
  }

  /**
   * Builder calls go in a fixed order: onSnapshotStarted checks that nothing is left pending, call
   * blocks are fed one by one, and onSnapshotFinished turns whatever is still pending into
   * top-level calls.
   */
  private static void parseSnapshot(@NotNull XdebugProfilerModelBuilder builder,
                                    @NotNull XdebugProfilerSnapshotReader reader,
                                    @NotNull ProgressIndicator indicator) throws PhpSnapshotFormatException, IOException {
    builder.onSnapshotStarted();

    parseHeaders(builder, reader);
    parseEvents(builder, reader);
    while (true) {
      if (!parseCall(builder, reader)) {
        break;
      }
      // Cancellation is checked once per call block, so a cancel takes effect between blocks.
      indicator.checkCanceled();
    }
    builder.onSnapshotFinished();
  }

  private static void parseHeaders(@NotNull XdebugProfilerModelBuilder builder,
                                   @NotNull XdebugProfilerSnapshotReader reader) throws PhpSnapshotFormatException, IOException {
    // Headers end at the first empty line; their content is not used.
    while (reader.nextLine().length() != 0) {
      //skip headers
    }
  }

  private static void parseEvents(@NotNull XdebugProfilerModelBuilder builder,
                                  @NotNull XdebugProfilerSnapshotReader reader) throws PhpSnapshotFormatException, IOException {
    // These two lines are skipped without checking their content.
    reader.nextLine(); //events
    reader.nextLine(); //events types
  }

  /**
   * Reads one caller block: fl= and fn= lines, a "line ownTime" line, then sub-calls until an
   * empty line; returns false at end of input or an empty line.
   */
  private static boolean parseCall(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    String nextLine = reader.rawNextLine();
    if ((nextLine == null) || (nextLine.length() == 0)) {
      return false;
    }
    String fileName = XdebugProfilerSnapshotReader.parseLine(nextLine, FILE_NAME_PATTERN, "incorrect file name");
    String functionName = reader.parseNextLine(FUNCTION_NAME_PATTERN, "incorrect function name");
    // {main} has three extra lines before its parameters
    if ("{main}".equals(functionName)) {
      reader.nextLine();
      reader.nextLine();
      reader.nextLine();
    }
    // For example "12 350" gives line number 12 and own time 350.
    String[] parameters = reader.parseNextLine(FUNCTION_PARAMETERS_PATTERN, 2, "incorrect function parameters");
    int lineNumber;
    long ownTime;
    try {
      lineNumber = Integer.parseInt(parameters[0]);
      ownTime = Long.parseLong(parameters[1]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }

    // callStarted and callFinished bracket the sub-calls, so processSubCall always has a current
    // caller.
    builder.callStarted(fileName, functionName, lineNumber, ownTime);
    while (parseSubCall(builder, reader)) {
      // nothing
    }
    builder.callFinished();
    return true;
  }

  /**
   * Reads one callee entry: an optional cfl= line, a cfn= line, a calls= line and a "line cost"
   * line; an empty line ends the caller's list and returns false.
   */
  private static boolean parseSubCall(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    String nextLine = reader.nextLine();
    if (nextLine.length() == 0) {
      return false;
    }

    String calleeFunctionNameLine;
    // The cfl= line may be left out, in which case the line just read must already be the cfn=
    // line.
    if (XdebugProfilerSnapshotReader.tryParseLine(nextLine, CALLEE_FILE_NAME_PATTERN) == null) {
      calleeFunctionNameLine = nextLine;
    }
    else {
      calleeFunctionNameLine = reader.nextLine();
    }
    XdebugProfilerSnapshotReader.parseLine(calleeFunctionNameLine, CALLEE_FUNCTION_NAME_PATTERN, "incorrect callee function name");

    // The three calls= numbers are only checked to be integers and are then discarded.
    String[] parameters = reader.parseNextLine(CALLS_PATTERN, 3, "incorrect callee parameters");
    try {
      Integer.parseInt(parameters[0]);
      Integer.parseInt(parameters[1]);
      Integer.parseInt(parameters[2]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }
    parameters = reader.parseNextLine(CALLEE_FUNCTION_PARAMETERS_PATTERN, 2, "incorrect callee parameters");
    long cost;
    try {
      Integer.parseInt(parameters[0]);
      // Only the cost reaches the builder; the line number is checked and dropped, e.g. "7 120"
      // gives cost 120.
      cost = Long.parseLong(parameters[1]);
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
   * Two tokens without whitespace, split by one whitespace character; "12 350" matches with groups
   * "12" and "350".
   */
  private static final Pattern FUNCTION_PARAMETERS_PATTERN = Pattern.compile("([^\\s]*)\\s([^\\s]*)");


  private static final Pattern CALLEE_FILE_NAME_PATTERN = Pattern.compile("cfl=(.*)");
  private static final Pattern CALLEE_FUNCTION_NAME_PATTERN = Pattern.compile("cfn=(.*)");
  private static final Pattern CALLEE_FUNCTION_PARAMETERS_PATTERN = FUNCTION_PARAMETERS_PATTERN;
  /**
   * Matches lines such as "calls=1 0 0", giving three digit groups.
   */
  private static final Pattern CALLS_PATTERN = Pattern.compile("calls=(\\d+)\\s(\\d+)\\s(\\d+)");

  private static final Pattern SUMMARY_PATTERN = Pattern.compile("summary:\\s(\\d+)");

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction");
}
