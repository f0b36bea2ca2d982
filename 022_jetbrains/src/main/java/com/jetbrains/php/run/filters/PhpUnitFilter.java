/*
 * Turns PHP and PHPUnit stack-trace lines in a console into clickable links to local files, and
 * rewrites TeamCity-style service messages into readable traces. applyFilter tries three regular
 * expressions in a fixed order. Per-pattern group tables pick out the path, the line number and
 * the span to highlight. The path is mapped to a local file through the path mapper, and a
 * hyperlink result is returned. The last parsed file name and line number stay in instance fields
 * for the getters; getTrace and pretify are static rewriters that don't touch that state.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitFilter implements Filter {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.run.filters.PhpUnitFilter");
  private static final int MAX_LINE_LENGTH = 1024;

  private static final TextAttributes HYPERLINK_ATTRIBUTES =
    EditorColorsManager.getInstance().getGlobalScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);
  private static final String DISK_PATTERN = "\\p{Alpha}:";
  private static final String FILENAME_PATTERN = "[^<>:\\?/\\\\]+";
  public static final String EXTENSION_PATTERN = "\\.[^<>\"':/\\?\\\\\\(\\)]+";
  private static final String PATTERN = "(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")";
  private static final String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;
  /**
   * Matches an optional colon and then either bare digits or digits in parentheses; it adds three
   * capture groups to every pattern that embeds it, which shifts the group numbers in the tables
   * below.
   */
  private static final String LINE_NUM_PATTERN = ":?((\\d+)|\\((\\d+)\\))";
  /**
   * PHPUNIT_PATTERN_ERROR = " at C:/projects/app/tests/SampleTest.php:48"
   */
  private static final Pattern PHPUNIT_PATTERN_ERROR = Pattern.compile("^\\s*at\\s(((?:" + DISK_PATTERN + ")?" + PATTERN + "):(" + LINE_NUM_PATTERN + "))[^\n]*\n");
  /**
   * PHP_REGULAR_PATTERN_ERROR = " #48  C:\projects\app\tests\SampleTest.php(40):"
   */
  private static final Pattern PHP_REGULAR_PATTERN_ERROR = Pattern.compile("^\\s*[#]" + LINE_NUM_PATTERN + "\\s*(((?:" + DISK_PATTERN + ")?" + PATTERN + ")[(](" + LINE_NUM_PATTERN + ")[)])[^\n]*\n");

  private static final Pattern PHP_UNIT_FILENAME_URL_LINE_NUM = Pattern.compile("[\\W+](((?:" + DISK_PATTERN + ")?" + PATTERN + ")(" + LINE_NUM_PATTERN + "|$))");
  private static final List<Pattern> PATTERNS_LIST = new ArrayList<>();
  /**
   * Indexed by the position of the matched pattern in PATTERNS_LIST: the "at" form and the
   * free-form pattern keep the path in group 2, while the "#N" form has it in group 5 because its
   * frame number takes groups 1 to 3.
   */
  private static final int[] fileNameGroups = {2, 5, 2, 2};
  /**
   * The highlighted span is the path alone, except for the "#N" form, where group 4 covers the
   * path with its parenthesised line, as in "C:\projects\app\tests\SampleTest.php(40)".
   */
  private static final int[] referenceGroups = {2, 4, 2, 2};
  /**
   * The line text is group 3 for the "at" form ("48" or "(48)") and group 6 for the "#N" form. It
   * is group 4 for the free-form pattern, which skips the optional colon and is null when the path
   * ends the line.
   */
  private static final int[] lineNumberGroups = {3, 6, 4};

  static {
    PATTERNS_LIST.add(PHPUNIT_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_REGULAR_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_UNIT_FILENAME_URL_LINE_NUM);
  }

  @NotNull
  private final Project myProject;
  @NotNull
  private final PhpPathMapper myPathMapper;
  private String filteredFileName;
  private int filteredLineNumber;

  public PhpUnitFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    myProject = project;
    myPathMapper = pathMapper;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Path mapper: " + pathMapper);
    }
  }

  @Nullable
  @Override
  public Result applyFilter(final String line, final int entireLength) {

    if (line.length() > MAX_LINE_LENGTH) {
      return null;
    }

    Matcher m = null;
    boolean wasAppropriatePatternFound = false;
    int index = 0;

    // The first pattern that finds a match wins, and index then selects that pattern's entries in
    // the group tables.
    for (Pattern p : PATTERNS_LIST) {
      try {
        // The bombed sequence throws ProcessCanceledException once matching runs past its time
        // limit, which keeps backtracking in these patterns from stalling the console.
        m = p.matcher(StringUtil.newBombedCharSequence(line, 1000));
        if (m.find()) {
          wasAppropriatePatternFound = true;
          break;
        }
      }
      catch (ProcessCanceledException e) {
        LOG.warn("Matching took too long for line: " + line);
        return null;
      }
      index ++;
    }

    if (!wasAppropriatePatternFound) {
      return null;
    }

    int numberOfReferenceGroup = referenceGroups[index];
    String fileName = m.group(fileNameGroups[index]);

    if (fileName.startsWith("//") || fileName.startsWith("\\\\")) {
      return null;
    }

    // The [^<>:]* part of the path pattern can cross line breaks, so any newline captured into the
    // file name is removed.
    fileName = fileName.replace("\n", "");
    String lineNumberString = tryGetLineNumberString(m, lineNumberGroups[index]);

    // When the captured text is the parenthesised form, such as "(48)", group 6 holds only the
    // digits inside the parentheses.
    if (lineNumberString != null && StringUtil.containsAnyChar(lineNumberString, "()")) {
      lineNumberString = tryGetLineNumberString(m, 6);
    }

    fileName = fileName.trim();

    final int lineNumber;
    try {
      lineNumber = StringUtil.isEmpty(lineNumberString) ? 0 : Integer.parseInt(lineNumberString); // the line number group may be null
    }
    catch (NumberFormatException e) {
      return null;
    }

    // Stored before path mapping, so the getters report the raw parsed values even when the file
    // is not found locally afterwards.
    filteredFileName = fileName;
    filteredLineNumber = lineNumber;

    fileName = myPathMapper.getLocalPath(fileName);

    if (fileName == null) {
      return null;
    }

    File file = new File(fileName);

    if (!file.isFile()) {
      return null;
    }

    final VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(file);

    if (vFile == null) {
      return null;
    }

    // entireLength ends at the end of this line, so subtracting the line length gives the line's
    // start in the whole output. For example, entireLength 500 and a 60-char line put the start at
    // 440, so a group starting at 5 is highlighted from 445.
    final int textStartOffset = entireLength - line.length();
    int highlightStartOffset = textStartOffset + m.start(numberOfReferenceGroup);
    int highlightEndOffset = textStartOffset + m.end(numberOfReferenceGroup);

    final OpenFileHyperlinkInfo info = new OpenFileHyperlinkInfo(myProject, vFile, lineNumber);
    // Cloned because the static attributes are shared by every link and are recoloured below for
    // some files.
    final TextAttributes attributes = HYPERLINK_ATTRIBUTES.clone();

    // Files outside the project's content roots are drawn in the inactive text colour.
    if (!ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(vFile)) {
      final Color color = UIUtil.getInactiveTextColor();

      attributes.setForegroundColor(color);
      attributes.setEffectColor(color);
    }

    return new Result(highlightStartOffset, highlightEndOffset, info, attributes);
  }

  @Nullable
  private static String tryGetLineNumberString(Matcher m, int group) {
    try {
      // Returns null for a group that took no part in the match; an exception, such as for a group
      // number the pattern lacks, also yields null.
      return m.group(group);
    }
    catch (Exception ex) {
      return null;
    }
  }

  public int getFilteredLineNumber() {
    return filteredLineNumber;
  }

  public String getFilteredFileName() {
    return filteredFileName;
  }

  @NotNull
  public static String getTrace(@NotNull final String line) {
    // The first and last segments are copied unchanged; each segment between them is one frame
    // whose fields are joined by "##".
    List<String> stringList = StringUtil.split(line, "##traceline##");
    if (stringList.size() <= 1) {
      return line;
    }

    Iterator<String> iterator = stringList.iterator();
    StringBuilder result = new StringBuilder();
    result.append(iterator.next());

    while (iterator.hasNext()) {
      String traceLine = iterator.next();

      if (!iterator.hasNext()) {
        result.append(traceLine);
        break;
      }

      List<String> strings = StringUtil.split(traceLine, "##");

      // A four-field frame becomes "\tat path:line method()" and its fourth field is ignored; any
      // other non-empty frame keeps only its first field. For example,
      // "head##traceline##foo##/a/b.php##12##x##traceline##tail" gives "head\tat /a/b.php:12
      // foo()|ntail". "|n" is the TeamCity escape for a newline.
      if (strings.size() != 4) {
        if (strings.size() > 0) {
          result.append("\tat ").append(strings.get(0)).append("|n");
        }

        continue;
      }

      String method = strings.get(0);
      String path = strings.get(1);
      String lineNumber = strings.get(2);

      StringBuilder fileNameBuilder = new StringBuilder();
      fileNameBuilder
        .append(path)
        .append(":")
        .append(lineNumber)
        .append(" ");

      fileNameBuilder.append(method).append("()");
      result.append("\tat ").append(fileNameBuilder.toString()).append("|n");
    }

    return result.toString();
  }

  @NotNull
  public static String pretify(@NotNull final String line) {
    // Failed-test messages with details get their frame markers expanded in place. An ##exception
    // line that fails to match falls through and is returned unchanged.
    if (line.startsWith("##teamcity[testFailed") && line.contains("details")) {
      return getTrace(line);
    }
    else if (line.startsWith("##exception")) {
      // The message and trace are single-quoted, so neither can contain a quote; the trace is then
      // expanded by getTrace.
      final Pattern exceptionPattern = Pattern.compile("##exception\\Q[\\Emessage='([^']*)'\\strace='([^']*)'[^]]*\\Q]\\E");
      final Matcher m = exceptionPattern.matcher(line);
      if (m.find()) {
        final String message = m.group(1);
        final String trace = m.group(2);

        return message + "\n" + getTrace(trace);
      }
    }
    else if (line.startsWith("##error")) {
      final Pattern exceptionPattern = Pattern.compile("##error\\Q[\\Etype='([^']*)'\\smessage=#([^#]*)#\\sfile='([^']*)'\\sline='([^']*)'[^]]*\\Q]\\E");
      final Matcher m = exceptionPattern.matcher(line);
      if (m.find()) {
        final String type = m.group(1);
        final String message = m.group(2);
        final String file = m.group(3);
        final String lineNumber = m.group(4);

        return type + ": " + message + "\n\tat " + file + ":" + lineNumber + "\n";
      }

      // Fallback for an ##error line carrying only a #-delimited message; a line matching neither
      // form becomes an empty string.
      final Pattern pattern = Pattern.compile("##error\\Q[\\Emessage=#([^#]*)#\\Q]\\E");
      final Matcher matcher = pattern.matcher(line);

      if (matcher.find()) {
        return matcher.group(1);
      }
      return "";
    }
    return line;
  }
}
