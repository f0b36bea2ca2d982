// Stand-in for the RegExp plugin's RegExpFile: the PSI file of a regular expression (or of a dialect of it).
package org.intellij.lang.regexp;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;

public class RegExpFile extends PsiFileBase {
  public RegExpFile(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    super(viewProvider, language);
  }

  @Override
  public @NotNull FileType getFileType() {
    return getViewProvider().getVirtualFile().getFileType();
  }
}
