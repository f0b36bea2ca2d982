// Stand-in for the build model's FileNameMatcherFactory: makes a file name matcher from a wildcard pattern.
package org.jetbrains.jps.model.fileTypes;

import com.intellij.openapi.fileTypes.FileNameMatcher;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class FileNameMatcherFactory {
  private static final FileNameMatcherFactory INSTANCE = new FileNameMatcherFactory();

  public static FileNameMatcherFactory getInstance() {
    return INSTANCE;
  }

  @NotNull
  public FileNameMatcher createMatcher(@NotNull String pattern) {
    // Every pattern becomes a case-insensitive regex here, while the platform picks an exact,
    // extension or wildcard matcher by the pattern's shape.
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '*') regex.append(".*");
      else if (c == '?') regex.append('.');
      else regex.append(Pattern.quote(String.valueOf(c)));
    }
    Pattern compiled = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    return new FileNameMatcher() {
      @Override
      public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
        return compiled.matcher(fileName).matches();
      }

      @NotNull
      @Override
      public String getPresentableString() {
        return pattern;
      }
    };
  }
}
