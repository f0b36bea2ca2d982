/*
 * Builds fold regions for a template with an if/else chain and a Blade comment, then maps each
 * region back to its text. A stub PsiManager is enough, since the PSI comes directly from a
 * SingleRootFileViewProvider for the Blade language.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.jetbrains.php.blade.BladeLanguage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeFoldingBuilderTest {
  @Test
  void foldsDirectiveBodiesAndCommentTexts(@TempDir Path dir) throws Exception {
    String text = "@if($a)\n  a\n@else\n  b\n@endif\n{{-- a note --}}";
    Path path = Files.writeString(dir.resolve("page.blade.php"), text);
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
    PsiManager manager = new PsiManager() {
      @Override
      public Project getProject() {
        return null;
      }

      @Override
      public PsiFile findFile(VirtualFile file) {
        return null;
      }

      @Override
      public PsiDirectory findDirectory(VirtualFile file) {
        return null;
      }
    };
    // The file's tree comes from the parser definition that plugin.xml registers for Blade.
    PsiFile bladeFile = new SingleRootFileViewProvider(manager, file, true, BladeLanguage.INSTANCE).getPsi(BladeLanguage.INSTANCE);
    // No document is passed, so the regions are computed from the AST node alone.
    FoldingDescriptor[] folds = new BladeFoldingBuilder().buildFoldRegions(bladeFile.getNode(), null);
    // Fold ranges are file offsets, so taking a substring of the same text gives the folded text.
    List<String> folded = Arrays.stream(folds).map(f -> f.getRange().substring(text)).toList();
    // A directive body runs from the end of its directive line to the start of the next directive,
    // so "\n  a\n" lies between @if($a) and @else. The comment fold leaves its {{-- and --}}
    // visible.
    assertEquals(List.of("\n  a\n", "\n  b\n", " a note "), folded);
  }
}
