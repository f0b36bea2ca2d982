/*
 * Lets the user pick one or more Xdebug profiler snapshot files, parses them in a cancellable
 * background task, and opens the resulting profiler model. actionPerformed collects the files and
 * passes them to processFiles, whose task calls buildModel and, if that succeeds, onFinished and
 * openProfilerSnapshot. Each file goes through parse, parseFile, parseSnapshot and then parseCall
 * and parseSubCall, which feed the builder in a fixed order: onSnapshotStarted, then callStarted,
 * processSubCall and callFinished for each call, then onSnapshotFinished. Compressed names such as
 * "(3) foo" are resolved through id-to-name maps that are fresh for each file and shared by all
 * snapshots in that file.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class XdebugAnalyzeProfilerSnapshotAction extends AnAction {

  public XdebugAnalyzeProfilerSnapshotAction() {
    super(PhpBundle.message("XdebugAnalyzeProfilerSnapshotAction.title"), null, PhpIcons.XDEBUG_LOGO);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    // update enables the action only when a project exists, and this assert relies on that.
    assert project != null;

    String title = PhpBundle.message("profiler.xdebug.file.chooser.title");
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor();
    fileChooserDescriptor.setTitle(title);

    VirtualFile[] files = FileChooser.chooseFiles(fileChooserDescriptor, project, null);
    // An empty selection returns early in processFiles, so no background task is started.
    processFiles(project, files);
  }

  public static void processFiles(final Project project, final VirtualFile[] files) {
    if (files.length == 0) {
      return;
    }

    // The task is cancellable; parseSnapshot checks the indicator after each call record, so
    // cancelling stops parsing between calls.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, PhpBundle.message("profiler.xdebug.task.title"), true, PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        final XdebugProfilerModelBuilder snapshotBuilder = new XdebugProfilerModelBuilder();
        // A true result means an error notification has already been shown, so nothing is opened.
        if (buildModel(indicator, snapshotBuilder, files, project)) return;

        // The tab name is the file name for a single file; for "a.out" plus two more files it
        // becomes "a.out...".
        String fileName = files.length == 1 ? files[0].getName() : files[0].getName() + "...";
        // finish building model
        snapshotBuilder.onFinished();
        ProfilerUtil.openProfilerSnapshot(project, fileName, snapshotBuilder.getModel());
      }
    });
  }

  /**
   * Returns true when a format or read error stopped parsing, and false on success. Every file is
   * registered with the builder before any parsing starts; the sizes and times are used only for
   * debug logging.
   */
  public static boolean buildModel(@NotNull final ProgressIndicator indicator,
                                   XdebugProfilerModelBuilder snapshotBuilder,
                                   VirtualFile[] files, final Project project) {
    long summarySize = 0;
    for (VirtualFile file : files) {
      summarySize += file.getLength();

      snapshotBuilder.addVirtualFile(file);
    }
    long summaryTime = 1L;
    try {
      for (VirtualFile file : files) {
        final String fileName = file.getName();
        LOG.debug("Start parsing '" + fileName + "' size: " + file.getLength() / (1024 * 1024));
        final long beginTime = System.currentTimeMillis();
        indicator.setText(PhpBundle.message("profiler.xdebug.task.parsing", fileName));
        // Fresh maps per file mean that an id such as "(1)" defined in one file cannot be resolved
        // in another.
        final Map<Integer, String> fileNames = new HashMap<>();
        final Map<Integer, String> functionNames = new HashMap<>();
        parse(file, snapshotBuilder, indicator, fileNames, functionNames);

        final long endTime = System.currentTimeMillis();
        long time = endTime - beginTime;
        summaryTime += time;
        LOG.debug("Analyzing xdebug profiler snapshot took " + time / 1000.0 + " s.");
      }
    }
    catch (PhpSnapshotFormatException e) {
      // Parsing stops at the first bad file. Data already fed to the builder is kept but never
      // opened, because the caller returns on true.
      ProfilerUtil.showErrorNotification(project, "Incorrect profiler snapshot format", e.getMessage());
      LOG.debug(e);
      return true;
    }
    catch (IOException e) {
      ProfilerUtil.showErrorNotification(project, "Cannot read snapshot", e.getMessage());
      LOG.debug(e);
      return true;
    }
    LOG.debug("summary time: " + summaryTime / 1000 + "s. summary size: " + summarySize / (1024 * 1024) + " mb.");
    return false;
  }

  @Override
  public void update(AnActionEvent e) {
    // Without a project, actionPerformed would have no project for the file chooser or the
    // background task.
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction");

  /**
   * Reads the file as a stream and closes it in the finally block even when parsing throws.
   */
  public static void parse(@NotNull final VirtualFile file, @NotNull final XdebugProfilerModelBuilder builder, @NotNull final ProgressIndicator indicator, final Map<Integer, String> fileNames, final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    InputStream inputStream = null;
    try {
      inputStream = file.getInputStream();
      parseFile(builder, new XdebugProfilerSnapshotReader(inputStream), indicator, fileNames, methodNames);
    }
    finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        }
        catch (IOException ignore) {
        }
      }
    }
  }

  private static void parseFile(@NotNull final XdebugProfilerModelBuilder builder,
                                @NotNull final XdebugProfilerSnapshotReader reader, @NotNull final ProgressIndicator indicator, final Map<Integer, String> fileNames, final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    final String line = reader.nextLine();
    // An empty first line marks a file that holds several snapshots, each introduced by the marker
    // line. The loop ends at the first other line, including null at end of file, because
    // StringUtil.equals accepts null. Otherwise the file is one snapshot whose first line has
    // already been consumed here.
    if (line.length() == 0) { // new-style profiler snapshot
      while (true) {
        final String newProfilerFileLine = reader.rawNextLine();
        if (StringUtil.equals(newProfilerFileLine, "==== NEW PROFILING FILE ==============================================")) {
          parseSnapshot(builder, reader, indicator, fileNames, methodNames);
        }
        else {
          break;
        }
      }
    }
    else { // old-style profiler snapshot
      parseSnapshot(builder, reader, indicator, fileNames, methodNames);
    }
  }

  private static void parseSnapshot(@NotNull final XdebugProfilerModelBuilder builder,
                                    @NotNull final XdebugProfilerSnapshotReader reader,
                                    @NotNull final ProgressIndicator indicator,
                                    final Map<Integer, String> fileNames,
                                    final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    // The builder is told about the start before any call records and about the end after the last
    // one, so every callStarted falls between them.
    builder.onSnapshotStarted();

    parseHeaders(builder, reader);
    parseEvents(builder, reader);

    // parseCall returns false at an empty line or at end of file, which ends this snapshot.
    while (parseCall(builder, reader, fileNames, methodNames)) {
      indicator.checkCanceled();
    }

    builder.onSnapshotFinished();
  }

  /**
   * Skips header lines up to and including the first empty line; their contents are not used.
   */
  private static void parseHeaders(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    while (reader.nextLine().length() != 0) ;
  }

  /**
   * Consumes exactly two lines without checking what they contain.
   */
  private static void parseEvents(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader)
    throws PhpSnapshotFormatException, IOException {
    reader.nextLine(); // expect events: Time
    reader.nextLine(); // summary line
  }

  private static boolean parseCall(@NotNull XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader, final Map<Integer, String> fileNames, final Map<Integer, String> methodNames)
    throws PhpSnapshotFormatException, IOException {
    final String firstLine = reader.rawNextLine();
    // A null from rawNextLine means end of file; an empty line ends the snapshot's call list.
    if (firstLine == null || firstLine.length() == 0) {
      return false;
    }
    // The record must start with an "fl=" line and then an "fn=" line, otherwise a
    // PhpSnapshotFormatException with the given message is thrown.
    String filename = XdebugProfilerSnapshotReader.parseLine(firstLine, FILE_NAME_PATTERN, "incorrect file name");
    String funcname = reader.parseNextLine(FUNCTION_NAME_PATTERN, "incorrect function name");

    // Both names may be compressed ids; getName records new ids and replaces references with their
    // stored names.
    filename = getName(fileNames, filename);
    funcname = getName(methodNames, funcname);
    if ("{main}".equals(funcname)) {
      // skip the three extra lines that follow {main}
      reader.nextLine();
      reader.nextLine();
      reader.nextLine();
    }

    // The cost line has two fields, so "12 350" gives line number 12 and time 350. Non-numeric
    // values become a PhpSnapshotFormatException.
    final String[] params = reader.parseNextLine(FUNCTION_PARAMETERS_PATTERN, 2, "incorrect function parameters");
    final int insideLineNumber;
    final long insideTime;
    try {
      insideLineNumber = Integer.parseInt(params[0]);
      insideTime = Long.parseLong(params[1]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }

    builder.callStarted(filename, funcname, insideLineNumber, insideTime);

    long outsideTime = 0;
    final List<Long> outsideTimes = new ArrayList<>();
    // parseSubCall returns -1 at the empty line that ends the record, so only real callee times
    // are collected.
    while (outsideTime >= 0) {
      outsideTime = parseSubCall(builder, reader, fileNames, methodNames);
      if (outsideTime >= 0) {
        outsideTimes.add(outsideTime);
      }
    }
    // The builder receives the callee times last to first: collected times 5, 7, 9 are passed as
    // 9, 7, 5.
    for (int i = outsideTimes.size() - 1; i >= 0; i--) {
      builder.processSubCall(outsideTimes.get(i));
    }

    // callFinished follows all processSubCall calls for this record, closing the call opened by
    // callStarted.
    builder.callFinished();

    return true;
  }

  private static final Pattern HEADER_PATTERN = Pattern.compile("(.*):\\s(.*)");
  private static final Pattern FILE_NAME_PATTERN = Pattern.compile("fl=(.*)");
  private static final Pattern FUNCTION_NAME_PATTERN = Pattern.compile("fn=(.*)");
  /**
   * Two fields without whitespace, separated by one whitespace character, such as "12 350"; also
   * used for callee cost lines.
   */
  private static final Pattern FUNCTION_PARAMETERS_PATTERN = Pattern.compile("([^\\s]*)\\s([^\\s]*)");
  private static final Pattern CALLEE_FILE_NAME_PATTERN = Pattern.compile("cfl=(.*)");
  private static final Pattern CALLEE_FUNCTION_NAME_PATTERN = Pattern.compile("cfn=(.*)");
  private static final Pattern CALLEE_FUNCTION_PARAMETERS_PATTERN = FUNCTION_PARAMETERS_PATTERN;
  /**
   * Three digit groups, such as "calls=1 0 0".
   */
  private static final Pattern CALLS_PATTERN = Pattern.compile("calls=(\\d+)\\s(\\d+)\\s(\\d+)");
  private static final Pattern SUMMARY_PATTERN = Pattern.compile("summary:\\s(\\d+)");

  @NotNull
  private static String getName(Map<Integer, String> names, String argName) throws PhpSnapshotFormatException {
    String[] parts = argName.split(" ");
    if (parts.length > 1) {
      // Everything after the first space is the name, so "(3) a b" gives "a b".
      String name = argName.substring(parts[0].length() + 1);
      String number = parts[0];
      if (number.startsWith("(") && number.endsWith(")")) {
        String num = number.substring(1, number.length() - 1);
        // A non-numeric id such as "(x)" is reported as PhpSnapshotFormatException.
        Integer i;
        try {
          i = Integer.parseInt(num);
        }
        catch (NumberFormatException e) {
          throw new PhpSnapshotFormatException(e.getMessage());
        }
        names.put(i, name);
        return name;
      }
      return argName;
    }
    String name = parts[0];
    if (name.startsWith("(") && name.endsWith(")")) {
      String num = name.substring(1, name.length() - 1);
      Integer i;
      try {
        i = Integer.parseInt(num);
      }
      catch (NumberFormatException e) {
        throw new PhpSnapshotFormatException(e.getMessage());
      }
      String storedName = names.get(i);
      if (storedName != null) {
        return storedName;
      }
      else {
        throw new PhpSnapshotFormatException("Incorrect name format ");
      }
    }
    return name;
  }

  /**
   * Reads one callee entry and returns its time, or -1 at the empty line that ends the call
   * record. Callee names are checked against their patterns but not passed to getName, so they
   * neither add to nor read the id maps.
   */
  private static long parseSubCall(@NotNull final XdebugProfilerModelBuilder builder, @NotNull XdebugProfilerSnapshotReader reader, final Map<Integer, String> fileNames, final Map<Integer, String> methodNames)
    throws PhpSnapshotFormatException, IOException {
    final String line = reader.nextLine();

    if (line.length() == 0) {
      return -1;
    }

    String calleeFunctionNameLine;
    // The "cfl=" line is optional; when it is missing, the line already read must be the "cfn="
    // line.
    if (XdebugProfilerSnapshotReader.tryParseLine(line, CALLEE_FILE_NAME_PATTERN) == null) {
      calleeFunctionNameLine = line;
    }
    else {
      calleeFunctionNameLine = reader.nextLine();
    }

    XdebugProfilerSnapshotReader.parseLine(calleeFunctionNameLine, CALLEE_FUNCTION_NAME_PATTERN, "incorrect callee function name");

    final String[] calleeCalls = reader.parseNextLine(CALLS_PATTERN, 3, "incorrect callee parameters");
    try {
      // The counts are only validated and then dropped; a value past the int range, such as
      // "calls=9999999999 0 0", is reported as a format error.
      Integer.parseInt(calleeCalls[0]);
      Integer.parseInt(calleeCalls[1]);
      Integer.parseInt(calleeCalls[2]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }
    final String[] calleeParameters = reader.parseNextLine(CALLEE_FUNCTION_PARAMETERS_PATTERN, 2, "incorrect callee parameters");
    try {
      Integer.parseInt(calleeParameters[0]);
      // The second field of the callee cost line is the value returned to parseCall's loop.
      return Long.parseLong(calleeParameters[1]);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }
  }
}
