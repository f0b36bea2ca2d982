// Stand-in for the IDE platform's XDebuggerUtil: makes source positions from a file and a line or an offset.
package com.intellij.xdebugger;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  public static XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  public @Nullable XSourcePosition createPosition(@Nullable VirtualFile file, int line) {
    if (file == null || line < 0) return null;
    String text = textOf(file);
    int offset = 0;
    for (int l = 0; l < line && offset >= 0; l++) {
      offset = text.indexOf('\n', offset);
      if (offset >= 0) offset++;
    }
    return offset < 0 ? null : position(file, line, offset);
  }

  public @Nullable XSourcePosition createPositionByOffset(@Nullable VirtualFile file, int offset) {
    if (file == null || offset < 0) return null;
    String text = textOf(file);
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return position(file, line, offset);
  }

  /** Hands the processor each leaf element of the line (0-based) in turn, until it returns false. */
  public void iterateLine(@NotNull Project project, @NotNull Document document, int line, @NotNull Processor<? super PsiElement> processor) {
    PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (file == null || line < 0 || line >= document.getLineCount()) return;
    int offset = document.getLineStartOffset(line);
    int end = document.getLineEndOffset(line);
    while (offset < end) {
      PsiElement element = file.findElementAt(offset);
      if (element == null) return;
      if (!processor.process(element)) return;
      offset = Math.max(element.getTextRange().getEndOffset(), offset + 1);
    }
  }

  /** The PSI element at the offset of the file (checkXml: ignored here). */
  public @Nullable PsiElement findContextElement(@NotNull VirtualFile file, int offset, @NotNull Project project, boolean checkXml) {
    PsiFile psiFile = com.intellij.psi.PsiManager.getInstance(project).findFile(file);
    return psiFile == null ? null : psiFile.findElementAt(offset);
  }

  /**
   * Reads the file's raw bytes as UTF-8 rather than its editor document, so in a file with CRLF
   * line ends the offsets these positions carry also count each '\r', unlike the platform, whose
   * documents keep only '\n' as the line separator.
   */
  private static String textOf(VirtualFile file) {
    try {
      return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }

  private static XSourcePosition position(VirtualFile file, int line, int offset) {
    return new XSourcePosition() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getOffset() {
        return offset;
      }

      @Override
      public VirtualFile getFile() {
        return file;
      }
    };
  }
}
