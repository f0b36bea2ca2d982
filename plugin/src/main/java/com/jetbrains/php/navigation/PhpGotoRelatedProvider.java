/*
 * Offers go-to-related targets for the file that holds a PHP element. When any file of its view
 * provider has a PHP-kind language, each PHP file in that provider is passed to every registered
 * RelatedToPhpFilesContributor. The shared set those contributors fill becomes the related items.
 */
package com.jetbrains.php.navigation;

import com.intellij.lang.Language;
import com.intellij.navigation.GotoRelatedItem;
import com.intellij.navigation.GotoRelatedProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpFile;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpGotoRelatedProvider extends GotoRelatedProvider {
  @NotNull
  public List<? extends GotoRelatedItem> getItems(@NotNull PsiElement context) {
    PsiFile shortFile = context.getContainingFile();
    // Without a containing file, or with no PHP-kind language among the provider's files, an empty
    // list is returned.
    if (shortFile != null && isAvailable(shortFile)) {
      // A set keeps a file reported by several contributors or several PHP views to a single item.
      Set<PsiFile> result = new HashSet<PsiFile>();
      fillRelatedFiles(shortFile, result);

      return GotoRelatedItem.createItems(result);
    }
    return Collections.<GotoRelatedItem>emptyList();
  }

  private static void fillRelatedFiles(@NotNull PsiFile shortFile, @NotNull Set<PsiFile> result) {
    for (PsiFile file : shortFile.getViewProvider().getAllFiles()) {
      if (file instanceof PhpFile) {
        for (RelatedToPhpFilesContributor contributor : RelatedToPhpFilesContributor.EP_NAME.getExtensions()) {
          contributor.fillRelatedFiles((PhpFile)file, result);
        }
      }
    }
  }

  private static boolean isAvailable(@NotNull PsiFile file) {
    for (PsiFile _file : file.getViewProvider().getAllFiles()) {
      Language language = _file.getLanguage();
      if (language.isKindOf(PhpLanguage.INSTANCE)) {
        return true;
      }
    }
    return false;
  }
}
