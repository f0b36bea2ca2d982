/*
 * Checks that a reference search for a Blade template asks the word index for its view name, which
 * is the file name without the .blade.php extension. The template's PSI comes from a
 * SingleRootFileViewProvider over a stub PsiManager. The search runs in the empty scope, so the
 * test looks only at the word requests the searcher posts to the optimizer, not at any results.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.jetbrains.php.blade.BladeLanguage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BladeFileSearcherTest {
  @Test
  void usagesOfATemplateAreLookedForByItsViewName(@TempDir Path dir) throws Exception {
    Path path = Files.writeString(dir.resolve("welcome.blade.php"), "<h1>{{ $title }}</h1>");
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
    PsiFile template = new SingleRootFileViewProvider(manager, file, true, BladeLanguage.INSTANCE).getPsi(BladeLanguage.INSTANCE);
    ReferencesSearch.SearchParameters parameters = new ReferencesSearch.SearchParameters(template, GlobalSearchScope.EMPTY_SCOPE, false);
    // The processor accepts every reference. Nothing can be found in an empty scope, so the return
    // value is not checked.
    new BladeFileSearcher().processQuery(parameters, reference -> true);
    List<String> words = parameters.getOptimizer().getWordRequests().stream().map(SearchRequestCollector.WordRequest::word).toList();
    // "welcome.blade.php" yields exactly one word request, "welcome"; a second request or the full
    // file name would fail here.
    assertEquals(List.of("welcome"), words);
  }
}
