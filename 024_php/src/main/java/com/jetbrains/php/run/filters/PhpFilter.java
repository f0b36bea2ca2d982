/*
 * Turns a PHP file reference found in console output into a clickable link. A subclass parses one
 * line in applyFilter(String), giving the file name, a 1-based line number and the reference's
 * offsets within that line. The final applyFilter(String, int) then maps the name to a local file
 * and shifts those offsets into positions in the whole console text.
 */
package com.jetbrains.php.run.filters;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFilter implements Filter {

  /**
   * Shared regex fragments: an optional drive letter, then a path that begins with a slash or
   * backslash.
   */
  protected static String DISK_PATTERN = "\\p{Alpha}:";
  protected static String FILENAME_PATTERN = "[^:<>/\\?\\\\]+";
  protected static String EXTENSION_PATTERN = "\\.[^:<>/\\?\\\\]+";
  protected static String PATTERN = "(?:/|\\\\)[^:]*" + FILENAME_PATTERN + "(?:" + EXTENSION_PATTERN + ")?";
  protected static String WHOLE_FILENAME_PATTERN = "(?:" + DISK_PATTERN + ")?" + PATTERN;
  private final PhpPathMapper myPathMapper;
  private final Project myProject;

  public PhpFilter(final @NotNull Project project, final @NotNull PhpPathMapper pathMapper) {
    myPathMapper = pathMapper;
    myProject = project;
  }

  @Nullable
  public abstract PhpFilter.MyResult applyFilter(@NotNull String line);

  @Nullable
  public final Result applyFilter(final String line, final int entireLength) {
    final PhpFilter.MyResult result = applyFilter(line);
    if (result == null) {
      return null;
    }

    final VirtualFile localFile = myPathMapper.getLocalFile(result.getFileName());
    if (localFile == null) return null;

    // Converts the subclass's 1-based line to the 0-based one the link expects.
    final HyperlinkInfo hyperlinkInfo = new OpenFileHyperlinkInfo(myProject, localFile, result.getLineNumber() - 1);
    return new Result(entireLength - line.length() + result.getHighlightStartOffset(),
                      entireLength - (line.length() - result.getHighlightEndOffset()) + 1, hyperlinkInfo);
  }


  public static class MyResult {
    @NotNull
    private final String myFileName;
    private final int myLineNumber;
    private final int myHighlightStartOffset;
    private final int myHighlightEndOffset;

    public MyResult(final @NotNull String fileName, final int lineNumber, final int highlightStartOffset, final int highlightEndOffset) {
      myFileName = fileName;
      myLineNumber = lineNumber;
      myHighlightStartOffset = highlightStartOffset;
      myHighlightEndOffset = highlightEndOffset;
    }

    @NotNull
    public String getFileName() {
      return myFileName;
    }

    public int getLineNumber() {
      return myLineNumber;
    }

    public int getHighlightStartOffset() {
      return myHighlightStartOffset;
    }

    public int getHighlightEndOffset() {
      return myHighlightEndOffset;
    }
  }
}
