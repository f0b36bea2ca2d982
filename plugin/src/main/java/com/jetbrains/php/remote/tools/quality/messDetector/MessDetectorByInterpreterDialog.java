/*
 * Dialog that asks for the interpreter of a new Mess Detector configuration. It passes the shared
 * interpreter dialog the tool label, a filter that accepts only interpreter-bound entries from the
 * existing settings list, and a way to read each entry's interpreter id.
 */
package com.jetbrains.php.remote.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.remote.tools.quality.QualityToolByInterpreterDialog;
import com.jetbrains.php.tools.quality.messDetector.MessDetectorConfiguration;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorByInterpreterDialog extends QualityToolByInterpreterDialog<MessDetectorConfiguration, MessDetectorRemoteConfiguration> {
  protected MessDetectorByInterpreterDialog(@Nullable final Project project,
                                            @NotNull final List<MessDetectorConfiguration> settings) {
    super(project, settings, "Mess Detector");
  }

  @Override
  protected boolean canProcessSetting(@NotNull MessDetectorConfiguration settings) {
    // True only for MessDetectorRemoteConfiguration instances; local Mess Detector settings fail
    // this test.
    return settings instanceof MessDetectorRemoteConfiguration;
  }

  @Nullable
  @Override
  protected String getInterpreterId(@NotNull MessDetectorRemoteConfiguration configuration) {
    // May be null for an entry whose id was never set or loaded.
    return configuration.getInterpreterId();
  }
}
