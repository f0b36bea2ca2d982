/*
 * Dialog that asks for the interpreter of a new Code Sniffer configuration. It passes the shared
 * interpreter dialog the tool label, a filter that accepts only interpreter-bound entries, and a
 * way to read each entry's interpreter id.
 */
package com.jetbrains.php.remote.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.remote.tools.quality.QualityToolByInterpreterDialog;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpCSByInterpreterDialog extends QualityToolByInterpreterDialog<PhpCSConfiguration, PhpCSRemoteConfiguration> {
  protected PhpCSByInterpreterDialog(@Nullable final Project project,
                                     @NotNull final List<PhpCSConfiguration> settings) {
    super(project, settings, "Code Sniffer");
  }

  @Override
  protected boolean canProcessSetting(@NotNull PhpCSConfiguration settings) {
    // True only for PhpCSRemoteConfiguration instances; local Code Sniffer settings fail this
    // test.
    return settings instanceof PhpCSRemoteConfiguration;
  }

  @Nullable
  @Override
  protected String getInterpreterId(@NotNull PhpCSRemoteConfiguration configuration) {
    // May be null for an entry whose id was never set or loaded.
    return configuration.getInterpreterId();
  }
}
