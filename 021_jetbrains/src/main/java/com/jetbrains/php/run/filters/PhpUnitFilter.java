/*
 * Turns PHP console output into clickable links. applyFilter tries each pattern in PATTERNS_LIST
 * on a console line, trims the captured path and maps it to a local path through the
 * PhpPathMapper. It then resolves the path to a VirtualFile and returns a Result whose hyperlink
 * covers the "path:line" text. The static helpers getTrace and pretify are separate from that
 * path: they rewrite TeamCity-style service lines (##teamcity, ##exception, ##error) into readable
 * text with "at file:line" frames.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.GuiUtils;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitFilter implements Filter {
  /**
   * Read once from the global color scheme at class load; applyFilter clones it before recoloring,
   * so the shared instance is never changed.
   */
  public static final TextAttributes HYPERLINK_ATTRIBUTES =
    EditorColorsManager.getInstance().getGlobalScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);

  private static String DISK_PATTERN = "\\p{Alpha}:";
  private static String FILENAME_PATTERN = "[^:/\\\\]+";

  public static String EXTENSION_PATTERN = "\\.[\\p{Graph}^:/\\\\\\?]+";

  /**
   * A path starting at a slash or backslash, then a file-name segment and an optional extension;
   * with the optional drive prefix, both "C:\app\T.php" and "/app/T.php" fit.
   */
  private static String PATTERN = "(?:/|\\\\)[^:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")?";
  private static String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;
  private static String LINE_NUM_PATTERN = "(?:\\d+)";
  /**
   * Matches "  at /app/FooTest.php:12 ..." ended by a newline: group 1 is "path:12" (the linked
   * span), group 2 the path, group 3 the line number.
   */
  static Pattern PHPUNIT_PATTERN_ERROR = Pattern.compile("^\\s*at\\s((" + WHOLE_FILENAME_PATTERN + "):(" + LINE_NUM_PATTERN + "))[^\n]*\n");
  /**
   * Matches a backtrace frame such as "#0 /app/a.php(15): foo()" with the same group layout: group
   * 1 "/app/a.php(15)", group 2 the path, group 3 "15".
   */
  static Pattern PHP_REGULAR_PATTERN_ERROR = Pattern.compile("^\\s*[#]" + LINE_NUM_PATTERN + "\\s*((" + WHOLE_FILENAME_PATTERN + ")[(](" + LINE_NUM_PATTERN + ")[)])[^\n]*\n");
  /**
   * Order matters, because applyFilter uses the first pattern that finds a match.
   */
  public static List<Pattern> PATTERNS_LIST = new ArrayList<Pattern>();
  static {
    PATTERNS_LIST.add(PHPUNIT_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_REGULAR_PATTERN_ERROR);
  }
  @NotNull private final Project myProject;
  @NotNull private final PhpPathMapper myPathMapper;

  public PhpUnitFilter(@NotNull final Project project, @NotNull final PhpPathMapper pathMapper) {
    myProject = project;
    myPathMapper = pathMapper;
  }

  @Nullable
  public Result applyFilter(final String line, final int entireLength) {
    // Group 1 of both patterns spans the path plus the line number, which is the whole region
    // turned into a link.
    int numberOfReferenceGroup = 1;

    Matcher m = null;
    boolean wasAppropriatePatternFound = false;
    // The loop breaks on the first hit, so m keeps that pattern's matcher for the group lookups
    // below.
    for (final Pattern p : PATTERNS_LIST) {
      m = p.matcher(line);
      if (m.find()) {
        wasAppropriatePatternFound = true;
        break;
      }
    }
    if (!wasAppropriatePatternFound) {
      return null;
    }
    String fileName = m.group(2);
    final String lineNumberString = m.group(3);

    fileName = getFilteredFileName(fileName);
    if (fileName == null) {
      return null;
    }
    // The mapper may return null when the path has no local counterpart, and then no link is made.
    fileName = myPathMapper.getLocalPath(fileName);
    if (fileName == null) {
      return null;
    }
    final File file = new File(fileName);

    int lineNumber;
    try {
      // Console numbers are 1-based and OpenFileHyperlinkInfo is 0-based, so "12" becomes 11. "0"
      // gives -1, which is rejected below. Digits too large for an int also produce no link.
      lineNumber = StringUtil.isEmpty(lineNumberString) ? 0 : Integer.parseInt(lineNumberString) - 1;
    }
    catch (NumberFormatException e) {
      return null;
    }
    if (lineNumber < 0) {
      return null;
    }
    final Ref<VirtualFile> vFile = new Ref<VirtualFile>();
    // Only existing regular files are linked; directories and missing paths return null.
    if (!file.isFile()) {
      return null;
    }
    try {
      // The VFS lookup runs through runOrInvokeAndWait, which targets the UI thread. The Ref
      // carries the found file out of the Runnable; if the call is interrupted or throws, it stays
      // null.
      GuiUtils.runOrInvokeAndWait(new Runnable() {
        @Override
        public void run() {
          vFile.set(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file));
        }
      });
    }
    catch (InvocationTargetException e) {}
    catch (InterruptedException e) {}
    if (vFile.isNull()) {
      return null;
    }
    // entireLength is the output length up to the end of this line. With entireLength 500 and a
    // 40-character line, the line starts at 460, and a group spanning 6..25 is highlighted at
    // 466..485.
    final int textStartOffset = entireLength - line.length();
    final int highlightStartOffset = textStartOffset + m.start(numberOfReferenceGroup);
    final int highlightEndOffset = textStartOffset + m.end(numberOfReferenceGroup);

    final OpenFileHyperlinkInfo info = new OpenFileHyperlinkInfo(myProject, vFile.get(), lineNumber);
    final TextAttributes attributes = HYPERLINK_ATTRIBUTES.clone();
    // Files outside the project content roots are still linked, but both the text and the
    // underline effect use the inactive text color.
    if (!ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(vFile.get())) {
      final Color color = UIUtil.getInactiveTextColor();
      attributes.setForegroundColor(color);
      attributes.setEffectColor(color);
    }

    return new Result(highlightStartOffset, highlightEndOffset, info, attributes);
  }


  /**
   * Strips only space characters, one at a time from each end, so "  a.php " becomes "a.php"; tabs
   * are kept.
   */
  @Nullable
  public static String getFilteredFileName(@NotNull String actualFilePath) {
    while (actualFilePath.endsWith(" ")) {
      actualFilePath = actualFilePath.substring(0, actualFilePath.length() - 1);
    }
    while (actualFilePath.startsWith(" ")) {
      actualFilePath = actualFilePath.substring(1, actualFilePath.length());
    }
    return actualFilePath;
  }

  /**
   * Splits on "##traceline##": the first and last pieces are kept verbatim. Each middle piece
   * split on "##" must have four tokens (method, file, line, unused).
   * "Failed##traceline##run##/a/T.php##12##x##traceline##]" becomes "Failed\tat /a/T.php:12
   * run()|n]". A line with no separator is returned unchanged.
   */
  @NotNull
  public static String getTrace(@NotNull String line) {
    final List<String> stringList = StringUtil.split(line, "##traceline##");
    if (stringList.size() > 1) {
      final Iterator<String> iterator = stringList.iterator();
      final StringBuilder result = new StringBuilder();
      result.append(iterator.next());
      while (iterator.hasNext()) {
        final String traceLine = iterator.next();
        if (!iterator.hasNext()) {
          result.append(traceLine);
          break;
        }
        final List<String> lineTokens = StringUtil.split(traceLine, "##");
        // A frame without exactly four tokens still yields an "at" entry made from its first token
        // alone.
        if (lineTokens.size() != 4) {
          if (lineTokens.size() > 0) {
            result.append("\tat ").append(lineTokens.get(0)).append("|n");
          }
          continue;
        }
        final String method = lineTokens.get(0);
        final String file = lineTokens.get(1);
        final String lineNumber = lineTokens.get(2);

        final StringBuilder fileNameBuilder = new StringBuilder();
        fileNameBuilder.append(file).append(":").append(lineNumber).append(" ");
        fileNameBuilder.append(method).append("()");
        result.append("\tat ").append(fileNameBuilder.toString()).append("|n");
      }
      final String s = result.toString();
      if (s != null) {
        return s;
      }
    }
    else if (line != null) {
      return line;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/run/filters/PhpUnitFilter.getTrace must not return null");
  }

  @NotNull
  public static String pretify(@NotNull String line) {
    // A testFailed line without "details" goes to the else branch and comes back unchanged.
    if (line.startsWith("##teamcity[testFailed") && line.contains("details")) {
      final String trace = getTrace(line);
      if (trace != null) {
        return trace;
      }
    }
    else {
      if (line.startsWith("##exception")) {
        // Compiled on each call. "##exception[message='Boom' trace='...']" yields "Boom", a
        // newline, then the trace rendered by getTrace.
        final Pattern exceptionPattern = Pattern.compile("##exception\\Q[\\Emessage='([^']*)'\\strace='([^']*)'[^]]*\\Q]\\E");
        final Matcher m = exceptionPattern.matcher(line);
        if (m.find()) {
          final String message = m.group(1);
          final String trace = m.group(2);
          final String s = message + "\n" + getTrace(trace);
          if (s != null) {
            return s;
          }
        }
      }
      else if (line.startsWith("##error")) {
        // The message is delimited by '#', not quotes. "##error[type='Fatal' message=#Oops#
        // file='/a.php' line='7']" becomes "Fatal: Oops\n\tat /a.php:7\n".
        final Pattern exceptionPattern = Pattern.compile("##error\\Q[\\Etype='([^']*)'\\smessage=#([^#]*)#\\sfile='([^']*)'\\sline='([^']*)'[^]]*\\Q]\\E");
        final Matcher m = exceptionPattern.matcher(line);

        if (m.find()) {
          final String type = m.group(1);
          final String message = m.group(2);
          final String file = m.group(3);
          final String lineNumber = m.group(4);
          final String s = type + ": " + message + "\n\tat " + file + ":" + lineNumber + "\n";
          if (s != null) {
            return s;
          }
        }
        else {
          // Fallback for an error that carries only a message. An ##error line matching neither
          // form returns an empty string.
          final Pattern pattern = Pattern.compile("##error\\Q[\\Emessage=#([^#]*)#\\Q]\\E");
          final Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            final String s = matcher.group(1);
            if (s != null) {
              return s;
            }
          }
          else if ("" != null) {
            return "";
          }
        }
      }
      // Reached for an ##exception line that does not match, or for a line with no recognized
      // prefix; such lines are returned as is.
      if (line != null) {
        return line;
      }
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/run/filters/PhpUnitFilter.pretify must not return null");
  }
}
