package com.jetbrains.php.run.filters;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links the "/path/file.php:12:" header that Xdebug's var_dump prints before each dumped value.
 */
public class VarDumpFileFilter extends PhpFilter {
  private static final Pattern VAR_DUMP_PATTERN = Pattern.compile("^(" + WHOLE_FILENAME_PATTERN + "):(\\d+):");

  public VarDumpFileFilter(@NotNull Project project, @NotNull PhpPathMapper pathMapper) {
    super(project, pathMapper);
  }

  @Nullable
  @Override
  public MyResult applyFilter(@NotNull String textLine) {
    Matcher matcher = VAR_DUMP_PATTERN.matcher(textLine);
    if (!matcher.find()) return null;
    try {
      return new MyResult(matcher.group(1), Integer.parseInt(matcher.group(2)), matcher.start(1), matcher.end(2));
    }
    catch (NumberFormatException e) {
      return null;
    }
  }
}
