/*
 * Adapts the generic interpreter-picking dialog to PHP CS Fixer. It gives the base class the
 * existing settings list and a tool title. It also tells the base class which entries are
 * interpreter-bound and how to read their interpreter id.
 */
package com.jetbrains.php.remote.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.remote.tools.quality.QualityToolByInterpreterDialog;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpCSFixerByInterpreterDialog extends QualityToolByInterpreterDialog<PhpCSFixerConfiguration, PhpCSFixerRemoteConfiguration> {

  protected PhpCSFixerByInterpreterDialog(@Nullable Project project, @NotNull List<PhpCSFixerConfiguration> settings) {
    super(project, settings, "PHP CS Fixer");
  }

  @Override
  protected boolean canProcessSetting(@NotNull PhpCSFixerConfiguration settings) {
    // Narrows the shared list to interpreter-bound entries; local configurations in the same list
    // fail this check.
    return settings instanceof PhpCSFixerRemoteConfiguration;
  }

  @Override
  @Nullable
  protected String getInterpreterId(@NotNull PhpCSFixerRemoteConfiguration configuration) {
    return configuration.getInterpreterId();
  }
}
