package com.jetbrains.php.run.filters;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links PHP error messages such as "PHP Warning: ... in /path/file.php on line 12" to the file and line.
 */
public class PhpErrorMessageFilter extends PhpFilter {
  private static final Pattern ERROR_PATTERN =
    Pattern.compile("\\sin\\s(" + WHOLE_FILENAME_PATTERN + ")\\son\\sline\\s(\\d+)");

  public PhpErrorMessageFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Nullable
  @Override
  public MyResult applyFilter(@NotNull String textLine) {
    Matcher matcher = ERROR_PATTERN.matcher(textLine);
    if (!matcher.find()) return null;
    try {
      return new MyResult(matcher.group(1), Integer.parseInt(matcher.group(2)), matcher.start(1), matcher.end(2));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
