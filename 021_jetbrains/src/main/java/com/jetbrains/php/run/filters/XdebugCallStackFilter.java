/*
 * Finds a file path and line number in Xdebug call-stack output and reports them as a MyResult
 * with the span to link. It accepts a numbered stack row ending in "path:line", or a "PHP   " row
 * whose third field is "path:line". The instance method only delegates to the static apply.
 */
package com.jetbrains.php.run.filters;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XdebugCallStackFilter extends PhpFilter {
  private static String LINE_NUM_PATTERN = "(?:\\d+)";
  /**
   * A row opening with a number such as "0.0012", up to two more digit runs, then text before the
   * "path:line" that must end the row, allowing one trailing whitespace character.
   */
  private static Pattern PATTERN_1 =
    Pattern
      .compile("^\\s*(?:0|(?:[1-9][\\d]*))[.]\\d*\\s*\\d*\\s*(?:[^/\\w]|(?:\\w[^:]))*((" + WHOLE_FILENAME_PATTERN + ")[:](" + LINE_NUM_PATTERN + "))\\s?$");
  private static Pattern PATTERN_2 =
    Pattern
      .compile("^PHP\\s\\s\\s(?:[^\\s]+)\\s(?:[^\\s]+)\\s((" + WHOLE_FILENAME_PATTERN + ")[:](" + LINE_NUM_PATTERN + "))");
  private static Pattern[] PATTERNS = new Pattern[]{PATTERN_1, PATTERN_2};

  public XdebugCallStackFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Override
  @Nullable
  public MyResult applyFilter(@NotNull final String line) {
    return apply(line);
  }

  @Nullable
  public static MyResult apply(@NotNull final String line) {
    // The first pattern that finds a match decides the outcome; if its number fails to parse,
    // later patterns are not tried.
    for (final Pattern pattern : PATTERNS) {
      Matcher matcher = pattern.matcher(line);

      if (matcher.find()) {
        final String fileName = matcher.group(2);
        final String lineNumberString = matcher.group(3);

        if (fileName != null && lineNumberString != null) {
          try {
            final int lineNumber = Integer.parseInt(lineNumberString);
            // The span runs from the start of the path to the end of the line number, and the line
            // number is passed on as written, not shifted to 0-based.
            return new MyResult(fileName, lineNumber, matcher.start(2), matcher.end(3));
          }
          catch (NumberFormatException e) {
            return null;
          }
        }
        return null;
      }
    }
    return null;
  }
}
