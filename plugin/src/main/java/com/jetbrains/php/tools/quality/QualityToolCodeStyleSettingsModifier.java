/*
 * A code style settings modifier tied to the project's external formatter choice. It never alters
 * transient settings itself, because modifySettings returns false, and it reports a possible
 * override whenever the stored formatter is anything but NO. Its disabling function resets the
 * stored choice to NO and ignores the settings argument it receives. It provides no status bar
 * contributor.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.modifier.CodeStyleSettingsModifier;
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor;
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings;
import com.jetbrains.php.PhpBundle;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolCodeStyleSettingsModifier implements CodeStyleSettingsModifier {
  @Override
  public boolean modifySettings(@NotNull final TransientCodeStyleSettings settings, @NotNull final PsiFile file) {
    return false;
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @Override
  public String getName() {
    return PhpBundle.message("php.external.formatter");
  }

  @Override
  public boolean mayOverrideSettingsOf(@NotNull final Project project) {
    return QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter() != QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO;
  }

  @Nullable
  @Override
  public Consumer<CodeStyleSettings> getDisablingFunction(@NotNull final Project project) {
    // The returned function reads the configuration for the given project each time it runs.
    return settings -> QualityToolsExternalFormatterConfiguration.getInstance(project).setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO);
  }

  @Nullable
  @Override
  public CodeStyleStatusBarUIContributor getStatusBarUiContributor(@NotNull final TransientCodeStyleSettings transientSettings) {
    return null;
  }
}
