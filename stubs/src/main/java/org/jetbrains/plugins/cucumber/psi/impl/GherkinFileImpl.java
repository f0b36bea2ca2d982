// Stand-in for the Gherkin plug-in's GherkinFileImpl: the PSI of a feature file.
package org.jetbrains.plugins.cucumber.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinLanguage;

/**
 * Unlike the plug-in's file, this one offers no features, step keywords or locale.
 */
public class GherkinFileImpl extends PsiFileBase implements GherkinFile {
  public GherkinFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, GherkinLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return GherkinFileType.INSTANCE;
  }
}
