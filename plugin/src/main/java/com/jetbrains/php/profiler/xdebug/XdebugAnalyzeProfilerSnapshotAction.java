/*
 * Lets the user pick one or more Xdebug profiler output files, parses them in a background task
 * into one model, and opens that model in the profiler view. Each file is opened and decompressed
 * when its content is detected as compressed, then read line by line. Headers and two further
 * lines are skipped. Each call record then reaches the builder through callStarted, processSubCall
 * and callFinished: an fl= line, an fn= line, a line-and-cost line, and sub-call blocks ending at
 * an empty line. A file may hold several snapshots separated by a marker line, each wrapped in
 * onSnapshotStarted and onSnapshotFinished. Names written as "(id) name" are remembered per file,
 * so later "(id)" references resolve to them.
 */
package com.jetbrains.php.profiler.xdebug;

import com.google.common.io.CountingInputStream;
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
import com.jetbrains.php.profiler.xdebug.model2.XModelBuilder;
import com.jetbrains.php.profiler.xdebug.model2.XModelBuilderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.jetbrains.annotations.NotNull;

public class XdebugAnalyzeProfilerSnapshotAction extends AnAction {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction");
  /**
   * Shown in place of a file or function name whose "(id)" reference was not defined earlier in
   * the same file.
   */
  public static final String UNDEFINED_NAME = "<Undefined>";

  /**
   * Line prefixes of the call records; parseLine and tryParseLine return the text after them.
   */
  private static final String FILE_NAME_PATTERN = "fl=";
  private static final String FUNCTION_NAME_PATTERN = "fn=";
  private static final String CALLEE_FILE_NAME_PATTERN = "cfl=";
  private static final String CALLEE_FUNCTION_NAME_PATTERN = "cfn=";
  private static final String CALLS_PATTERN = "calls=";
  /**
   * A line starting with this ends a snapshot's call records in parseCall.
   */
  private static final String SUMMARY_PATTERN = "summary:";

  public XdebugAnalyzeProfilerSnapshotAction() {
    // Menu text comes from the bundle, with no description and the Xdebug logo as the icon.
    super(PhpBundle.message("XdebugAnalyzeProfilerSnapshotAction.title"), null, PhpIcons.XDEBUG_LOGO);
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    // update enables the action only when a project exists, so the event is expected to carry one
    // here.
    assert project != null;

    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createMultipleFilesNoJarsDescriptor();
    fileChooserDescriptor.setTitle(PhpBundle.message("profiler.xdebug.file.chooser.title"));

    // Several files may be picked, but not jars; an empty selection is ignored by processFiles.
    VirtualFile[] files = FileChooser.chooseFiles(fileChooserDescriptor, project, null);
    processFiles(project, files);
  }

  public static void processFiles(final Project project, final VirtualFile[] files) {
    // Nothing selected: no task is started.
    if (files.length == 0) return;

    // Parsing runs off the UI thread in a cancellable task; the indicator.checkCanceled call in
    // parseSnapshot is what stops it.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, PhpBundle.message("profiler.xdebug.task.title"), true,
                                                              PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        final XModelBuilder snapshotBuilder = new XModelBuilder();
        // true means an error was already shown to the user, so no snapshot is opened.
        if (buildModel(indicator, snapshotBuilder, files, project)) {
          return;
        }

        final String fileName;
        // The tab title is the first file's name, with "..." appended when files were merged, e.g.
        // "cachegrind.out.1..." for two files.
        if (files.length == 1) {
          fileName = files[0].getName();
        }
        else {
          fileName = files[0].getName() + "...";
        }
        // The builder is finished once, after all files are parsed, and only then is its model
        // handed to the viewer.
        snapshotBuilder.onFinished();
        ProfilerUtil.openProfilerXDebugSnapshot(project, fileName, snapshotBuilder.getModel());
      }
    });
  }

  /**
   * Returns true on failure, already shown as a notification, and false when all files were parsed
   * into snapshotBuilder. Every file is registered with the builder before any is parsed. A format
   * or read error in one file ends the loop, so later files are not parsed.
   */
  public static boolean buildModel(@NotNull ProgressIndicator indicator, XModelBuilder snapshotBuilder, VirtualFile[] files, Project project) {
    long summarySize = 0;
    for (VirtualFile file : files) {
      summarySize += file.getLength();
      snapshotBuilder.addVirtualFile(file);
    }

    // The value only feeds the summary log line.
    long summaryTime = 0;
    try {
      for (VirtualFile file : files) {
        final String fileName = file.getName();
        // Size is logged in whole megabytes by integer division, so a file under 1 MB logs 0.
        LOG.debug("Start parsing '" + fileName + "' size: " + file.getLength() / 1024 / 1024);
        long beginTime = System.currentTimeMillis();
        indicator.setText(PhpBundle.message("profiler.xdebug.task.parsing", fileName));
        indicator.setIndeterminate(false);
        // Fresh maps for each file, so a "(id)" defined in one file never resolves a reference in
        // another.
        final Map<Integer, String> fileNames = new HashMap<Integer, String>();
        final Map<Integer, String> functionNames = new HashMap<Integer, String>();
        parse(file, snapshotBuilder, indicator, fileNames, functionNames);
        long endTime = System.currentTimeMillis();
        long time = endTime - beginTime;
        summaryTime += time;
        LOG.debug("Analyzing xdebug profiler snapshot took " + (time / 1000.0) + " s.");
      }
    }
    catch (PhpSnapshotFormatException e) {
      ProfilerUtil.showErrorNotification(project, "Incorrect profiler snapshot format", e.getMessage());
      LOG.debug(e);
      return true;
    }
    catch (IOException e) {
      ProfilerUtil.showErrorNotification(project, "Cannot read snapshot", e.getMessage());
      LOG.debug(e);
      return true;
    }
    // Integer division truncates to whole seconds and megabytes, e.g. 2500 ms logs as 2s.
    LOG.debug("summary time: " + (summaryTime / 1000) + "s. summary size: " + (summarySize / 1024 / 1024) + " mb.");
    return false;
  }
  
  @Override
  public void update(final AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  /**
   * Hands the reader two counters. The raw-file counter drives progress against the on-disk
   * length, and the counter over the decompressed data gives offsets in the text.
   */
  public static void parse(@NotNull final VirtualFile file,
                           @NotNull XModelBuilderInterface builder,
                           @NotNull ProgressIndicator indicator,
                           final Map<Integer, String> fileNames,
                           final Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    final CountingInputStream initialFileCountingInputStream = new CountingInputStream(file.getInputStream());
    CountingInputStream fileDataStreamWithOffset;
    try {
      // CompressorStreamFactory detects the format from the leading bytes. For plain text it
      // throws CompressorException, and the raw stream is then read directly, so both counters are
      // the same object.
      final InputStream decompressedStream = new CompressorStreamFactory().createCompressorInputStream(initialFileCountingInputStream);
      fileDataStreamWithOffset = new CountingInputStream(decompressedStream);
    }
    catch (CompressorException e) {
      // it's not compressed.
      fileDataStreamWithOffset = initialFileCountingInputStream;
    }
    try {
      parseFile(builder, new XdebugProfilerSnapshotReader(fileDataStreamWithOffset, initialFileCountingInputStream, file.getLength()), indicator,
                fileNames, methodNames);
    }
    finally {
      // Both are closed even when parsing throws; for uncompressed input this closes the same
      // stream twice.
      fileDataStreamWithOffset.close();
      initialFileCountingInputStream.close();
    }
  }                      

  public static void parseFile(@NotNull XModelBuilderInterface builder, @NotNull XdebugProfilerSnapshotReader reader,
                               @NotNull ProgressIndicator indicator,
                               Map<Integer, String> fileNames,
                               Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {
    // An empty first line marks a file with several snapshots, each introduced by the separator
    // line. Otherwise the line just read is the first header line and a single snapshot follows.
    String line = reader.nextLine();
    if (line.length() == 0) {
      // The loop ends at end of stream or at any line other than the separator; parseCall has
      // already consumed the line that ended the previous snapshot.
      while (StringUtil.equals(reader.rawNextLine(),
                               "==== NEW PROFILING FILE ==============================================")) {
        parseSnapshot(builder, reader, indicator, fileNames, methodNames);
      }
    }
    else {
      parseSnapshot(builder, reader, indicator, fileNames, methodNames);
    }
  }

  private static void parseSnapshot(@NotNull XModelBuilderInterface builder, @NotNull XdebugProfilerSnapshotReader reader,
                                    @NotNull ProgressIndicator indicator,
                                    Map<Integer, String> fileNames, Map<Integer, String> methodNames)
    throws PhpSnapshotFormatException, IOException {
    builder.onSnapshotStarted();
    skipHeaders(reader);
    // Progress is refreshed after the headers and after each call.
    indicator.setFraction(reader.getFraction());
    skipEvents(reader);

    indicator.setFraction(reader.getFraction());
    while (parseCall(builder, reader, fileNames, methodNames)) {
      indicator.checkCanceled();
      indicator.setFraction(reader.getFraction());
    }
    builder.onSnapshotFinished();
  }

  /*
  Skips the first part of the file with headers (until an empty line).
  */
  private static void skipHeaders(@NotNull XdebugProfilerSnapshotReader reader) throws IOException {
    while (true) {
      String line = reader.nextLine();
      if (line.length() == 0) {
        break;
      }
    }
  }

  /*
  Doesn't store any data from this part by now.
   */
  private static void skipEvents(@NotNull XdebugProfilerSnapshotReader reader) throws IOException {
    // The two lines after the header block are dropped without inspection; a stream that ends here
    // raises IOException.
    reader.nextLine();
    reader.nextLine();
  }

  /*
  Returns false when all snapshot content was parsed.
   */
  private static boolean parseCall(@NotNull XModelBuilderInterface builder, @NotNull XdebugProfilerSnapshotReader reader,
                                   Map<Integer, String> fileNames,
                                   Map<Integer, String> methodNames) throws PhpSnapshotFormatException, IOException {

    final String nextLine = reader.rawNextLine();
    // End of stream, an empty line or the summary line that Xdebug 3 writes after the last call
    // ends the snapshot; in the multi-snapshot case the next separator line is read by parseFile.
    if (nextLine == null || nextLine.length() == 0 || nextLine.startsWith(SUMMARY_PATTERN)) {
      return false;
    }
    else {
      // A call must start with fl=; any other line is a format error.
      final String fileNameLine =
        XdebugProfilerSnapshotReader.parseLine(nextLine, FILE_NAME_PATTERN, "incorrect file name");
      String functionName = reader.parseNextLine(FUNCTION_NAME_PATTERN, "incorrect function name");
      String fileName = getName(fileNames, fileNameLine);

      if (UNDEFINED_NAME.equals(fileName)) {
        LOG.warn("Empty file name at offset: " + reader.getOffset());
      }
      functionName = getName(methodNames, functionName);
      if (UNDEFINED_NAME.equals(functionName)) {
        LOG.warn("Empty function name at offset: " + reader.getOffset());
      }
      String parameterString = reader.rawNextLine();
      // ignoring the summary lines that Xdebug 2 puts after the main function (an empty line, the
      // summary, an empty line), we reach the actual data directly
      if ("{main}".equals(functionName) && parameterString != null && parameterString.length() == 0) {
        reader.nextLine();
        reader.nextLine();
        parameterString = reader.rawNextLine();
      }

      int lineNumber;
      long ownTime;
      try {
        assert parameterString != null;
        final List<String> parameters = StringUtil.split(parameterString, " ");
        lineNumber = Integer.parseInt(parameters.get(0));
        ownTime = Long.parseLong(parameters.get(1));
      }
      catch (Exception e) {
        throw new PhpSnapshotFormatException(e.getMessage());
      }
      builder.callStarted(fileName, functionName, lineNumber, ownTime);
      long subCallCost = 0;
      final List<Long> subCallCosts = new ArrayList<Long>();
      // parseSubCall returns -1 at the empty line closing this call, which ends the loop.
      while (subCallCost >= 0) {
        subCallCost = parseSubCall(reader);
        if (subCallCost >= 0) subCallCosts.add(subCallCost);
      }

      // Collected costs reach the builder in reverse of their file order, then the call is closed.
      for (int i = subCallCosts.size() - 1; i >= 0; i--) {
        builder.processSubCall(subCallCosts.get(i));
      }
      builder.callFinished();
    }
    return true;
  }

  @NotNull
  private static String getName(final Map<Integer, String> names, final String argName) throws PhpSnapshotFormatException {
    final String[] parts = argName.split(" ");
    if (parts.length > 1) {
      final String name = argName.substring(parts[0].length() + 1);
      final String number = parts[0];
      if (number.startsWith("(") && number.endsWith(")")) {
        final String numberString = number.substring(1, number.length() - 1);
        final Integer num = parseId(numberString);
        names.put(num, name);
        return name;
      }
      return argName;
    }
    else {
      final String name = parts[0];
      if (name.startsWith("(") && name.endsWith(")")) {
        final String numberString = name.substring(1, name.length() - 1);
        final Integer num = parseId(numberString);
        final String fileName = names.get(num);
        if (fileName != null) {
          return fileName;
        }
        return UNDEFINED_NAME;
      }
      return name;
    }
  }

  /** The number of an id, e.g. "3" of "(3)"; a non-numeric id such as "(x)" is a format error. */
  private static int parseId(final String numberString) throws PhpSnapshotFormatException {
    try {
      return Integer.parseInt(numberString);
    }
    catch (NumberFormatException e) {
      throw new PhpSnapshotFormatException(e.getMessage());
    }
  }

  /**
   * Returns -1 at the empty line ending the caller's sub-call list, and otherwise the cost of one
   * sub-call. The callee file and function lines are checked for their prefixes, but their values
   * are not returned. End of stream here raises IOException through nextLine.
   */
  private static long parseSubCall(@NotNull XdebugProfilerSnapshotReader reader) throws PhpSnapshotFormatException, IOException {
    final String fileName;
    String nextLine = reader.nextLine();
    if (nextLine.length() == 0) {
      return -1;
    }
    else {
      fileName = XdebugProfilerSnapshotReader
        .tryParseLine(nextLine, CALLEE_FILE_NAME_PATTERN);
      final String functionNameLine;
      // The cfl= line is optional; without it, the line just read must be the cfn= line.
      if (fileName == null) {
        functionNameLine = nextLine;
      }
      else {
        functionNameLine = reader.nextLine();
      }
      XdebugProfilerSnapshotReader.parseLine(functionNameLine,
                                             CALLEE_FUNCTION_NAME_PATTERN, "incorrect callee function name");
      reader.parseNextLine(CALLS_PATTERN, "incorrect callee parameters");
      long cost;
      try {
        final String rawNextLine = reader.rawNextLine();
        assert rawNextLine != null;
        final List<String> parameters = StringUtil.split(rawNextLine, " ");
        // The second token is taken as the cost, e.g. "15 200" yields 200.
        cost = Long.parseLong(parameters.get(1));
      }
      catch (Exception e) {
        throw new PhpSnapshotFormatException(e.getMessage() + " ");
      }
      return cost;
    }
  }
}
