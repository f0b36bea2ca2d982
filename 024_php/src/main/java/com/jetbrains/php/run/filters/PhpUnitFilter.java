/*
 * Finds a PHP file reference with an optional line number in a console line and links it to the
 * local file, and separately rewrites test-runner service messages into readable traces.
 * applyFilter tries three patterns in order and takes the path and line from groups chosen by the
 * matching pattern's index. It then maps the path to an existing local file and links the
 * reference span, greyed out when the file lies outside project content. The static pretify and
 * getTrace share no state with the filter.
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
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.filters.PhpUnitFilter");
  private static final TextAttributes HYPERLINK_ATTRIBUTES =
    EditorColorsManager.getInstance().getGlobalScheme().getAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES);

  private static final String DISK_PATTERN = "\\p{Alpha}:";
  private static final String FILENAME_PATTERN = "[^<>:\\?/\\\\]+";
  public static final String EXTENSION_PATTERN = "\\.[^<>\"':/\\?\\\\\\(\\)]+";
  private static final String PATTERN = "(?:/|\\\\)[^<>:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")";
  private static final String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;
  /**
   * The three groups are the number with optional parentheses, the bare digits, and the digits
   * inside parentheses; the optional colon stays outside them.
   */
  private static final String LINE_NUM_PATTERN = ":?((\\d+)|\\((\\d+)\\))";


  /**
   * Matches a line like "at /a/b.php:12" that ends in a newline; group 2 is the path and group 3
   * the number.
   */
  private static final Pattern PHPUNIT_PATTERN_ERROR = Pattern.compile("^\\s*at\\s((" + WHOLE_FILENAME_PATTERN + "):(" + LINE_NUM_PATTERN
                                                                       + "))[^\n]*\n");
  /**
   * Matches a frame like "#0 /a/b.php(15): f()" plus a newline; groups 1 to 3 hold the frame
   * number, 4 the linked reference, 5 the path and 6 the line.
   */
  private static final Pattern PHP_REGULAR_PATTERN_ERROR = Pattern.compile("^\\s*[#]" + LINE_NUM_PATTERN + "\\s*((" + WHOLE_FILENAME_PATTERN
                                                                           + ")[(](" + LINE_NUM_PATTERN + ")[)])[^\n]*\n");

  /**
   * Matches a path after any non-word character, with an optional number; group 1 is the linked
   * span, group 2 the path.
   */
  private static final Pattern PHP_UNIT_FILENAME_URL_LINE_NUM = Pattern.compile("[\\W+]((" + WHOLE_FILENAME_PATTERN + ")" + LINE_NUM_PATTERN + "?)");

  private static final List<Pattern> PATTERNS_LIST = new ArrayList<Pattern>();

  static {
    PATTERNS_LIST.add(PHPUNIT_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_REGULAR_PATTERN_ERROR);
    PATTERNS_LIST.add(PHP_UNIT_FILENAME_URL_LINE_NUM);
  }

  /**
   * Both arrays are indexed by the matching pattern's position in PATTERNS_LIST: one gives the
   * path group, the other the group whose span becomes the link.
   */
  private static final int[] fileNameGroups = new int[]{2, 5, 2, 2};
  private static final int[] referenceGroups = new int[]{2, 4, 2, 2};

  @NotNull
  private final Project myProject;
  @NotNull
  private final PhpPathMapper myPathMapper;
  /**
   * These are set before the path is mapped, so they keep the last parsed values even when no link
   * is returned.
   */
  private String filteredFileName;
  private int filteredLineNumber;


  public PhpUnitFilter(@NotNull final Project project, @NotNull final PhpPathMapper pathMapper) {
    myProject = project;
    myPathMapper = pathMapper;
  }

  @Nullable
  public Result applyFilter(final String line, final int entireLength) {
    Matcher matcher = null;
    boolean wasAppropriatePatternFound = false;
    int index = 0;
    for (Pattern pattern : PATTERNS_LIST) {
      try {
        // The wrapper caps matching at 1000 ms; past that, the catch below drops the line.
        matcher = pattern.matcher(StringUtil.newBombedCharSequence(line, 1000));
        if (matcher.find()) {
          wasAppropriatePatternFound = true;
          break;
        }
      }
      catch (ProcessCanceledException e) {
        LOG.warn("Matching took too long for line: " + line);
        return null;
      }

      index++;
    }

    if (!wasAppropriatePatternFound) {
      return null;
    }

    final int numberOfReferenceGroup = referenceGroups[index];

    String fileName = matcher.group(fileNameGroups[index]);
    // Paths starting with two slashes or two backslashes get no link.
    if (fileName.startsWith("//") || fileName.startsWith("\\\\")) {
      return null;
    }

    fileName = fileName.replace("\n", "");


    // For "at /a/b.php:12", group 3 is "12". For the frame "#0 /a/b.php(15)", group 3 is null, so
    // group 6 gives "15".
    String lineNumber = tryGetLineNumberString(matcher, 3);
    if (lineNumber == null) {
      // With the third pattern and no number, group 6 does not exist, so the helper returns "1".
      lineNumber = tryGetLineNumberString(matcher, 6);
    }
    // For "/a/b.php(7)" under the third pattern, group 3 is "(7)", so group 5 supplies "7".
    if (lineNumber != null && StringUtil.containsAnyChar(lineNumber, "()")) {
      lineNumber = tryGetLineNumberString(matcher, 5);
    }

    fileName = fileName.trim();

    int iLineNumber;

    try {
      // A null or empty number becomes 0; one too large for an int drops the line.
      iLineNumber = StringUtil.isEmpty(lineNumber) ? 0 : Integer.parseInt(lineNumber);
    }
    catch (NumberFormatException e) {
      return null;
    }

    filteredFileName = fileName;
    filteredLineNumber = iLineNumber;

    fileName = myPathMapper.getLocalPath(fileName);
    if (fileName == null) {
      return null;
    }
    final File file = new File(fileName);
    if (!file.isFile()) {
      return null;
    }
    final VirtualFile vFile = LocalFileSystem.getInstance().findFileByIoFile(file);
    if (vFile == null) {
      return null;
    }
    // This is the line's start within the whole text: entireLength 200, a 40-character line and a
    // reference at 5 to 20 give 165 to 180.
    final int textStartOffset = entireLength - line.length();
    final int highlightStartOffset = textStartOffset + matcher.start(numberOfReferenceGroup);
    final int highlightEndOffset = textStartOffset + matcher.end(numberOfReferenceGroup);

    // The parsed 1-based line number is converted to 0-based; a missing one stays at the file's start.
    OpenFileHyperlinkInfo info = new OpenFileHyperlinkInfo(myProject, vFile, Math.max(iLineNumber - 1, 0));

    // Cloned so the grey colour set below does not alter the shared scheme attributes.
    TextAttributes attributes = HYPERLINK_ATTRIBUTES.clone();

    if (!ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(vFile)) {
      final Color color = UIUtil.getInactiveTextColor();
      attributes.setForegroundColor(color);
      attributes.setEffectColor(color);
    }

    return new Result(highlightStartOffset, highlightEndOffset, info, attributes);
  }

  @Nullable
  private static String tryGetLineNumberString(Matcher matcher, int group) {
    String lineNumber;
    try {
      lineNumber = matcher.group(group);
    }
    catch (Exception ex) {
      lineNumber = "1";
    }

    return lineNumber;
  }

  public int getFilteredLineNumber() {
    return filteredLineNumber;
  }

  public String getFilteredFileName() {
    return filteredFileName;
  }

  @NotNull
  public static String getTrace(@NotNull String line) {
    // Text before the first trace-line marker and after the last is copied unchanged. A middle
    // token with four "##" parts becomes "\tat file:line method()" followed by "|n", the escaped
    // newline of TeamCity service messages; any other token keeps only its first part. For
    // example, "x##traceline##f##/a.php##3##y##traceline##z" gives "x\tat /a.php:3 f()|nz".
    List<String> tokens = StringUtil.split(line, "##traceline##");
    if (tokens.size() <= 1) return line;

    Iterator<String> iterator = tokens.iterator();
    StringBuilder res = new StringBuilder();
    res.append(iterator.next());

    while (iterator.hasNext()) {
      String token = iterator.next();
      if (! iterator.hasNext()) {
        res.append(token);
        break;
      }
      List<String> lineTokens = StringUtil.split(token, "##");
      if (lineTokens.size() != 4) {
        if (lineTokens.size() > 0) {
          res.append("\tat ").append(lineTokens.get(0)).append("|n");
        }
        continue;
      }

      String methodName = lineTokens.get(0);
      String fileName = lineTokens.get(1);
      String line_d = lineTokens.get(2);

      StringBuilder file = new StringBuilder();
      file.append(fileName).append(":").append(line_d).append(" ");
      file.append(methodName).append("()");
      res.append("\tat ").append(file.toString()).append("|n");
    }
    return res.toString();
  }


  @NotNull
  public static String pretify(@NotNull String line) {
    if (line.startsWith("##teamcity[testFailed") && line.contains("details")) {
      return getTrace(line);
    }
    else if (line.startsWith("##exception")) {
      Pattern pattern = Pattern.compile("##exception\\Q[\\Emessage='([^']*)'\\strace='([^']*)'[^]]*\\Q]\\E");
      Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        String errorMessage = matcher.group(1);
        String trace = matcher.group(2);
        return errorMessage + "\n" + getTrace(trace);

      }
    } else if (line.startsWith("##error")) {
      // The full form gives "type: message" and an "at file:line" line; the fallback below keeps
      // only the message.
      Pattern pattern = Pattern.compile("##error\\Q[\\Etype='([^']*)'\\smessage=#([^#]*)#\\sfile='([^']*)'\\sline='([^']*)'[^]]*\\Q]\\E");
      Matcher matcher = pattern.matcher(line);
      if (matcher.find()) {
        String type = matcher.group(1);
        String errorMessage = matcher.group(2);
        String filename = matcher.group(3);
        String lineNumber = matcher.group(4);
        return type + ": " + errorMessage + "\n\tat " + filename + ":" + lineNumber + "\n";
      } else {
        pattern = Pattern.compile("##error\\Q[\\Emessage=#([^#]*)#\\Q]\\E");
        matcher = pattern.matcher(line);
        if (matcher.find()) {
          return matcher.group(1);
        }
      }
      return "";
    }


    return line;
  }


}
