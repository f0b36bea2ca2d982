/*
 * Editor for a single Mess Detector configuration, adding to the generic tool form the tool's
 * name, the "phpmd" identifier, and two checks. validateMessage judges the tool's version output,
 * and isValidToolFile accepts only files whose names start with "phpmd".
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurableForm<C extends MessDetectorConfiguration> extends QualityToolConfigurableForm<C> {

  public MessDetectorConfigurableForm(@NotNull Project project,
                                      @NotNull C configuration) {
    // Passes the display name and the short tool name to the generic form.
    super(project, configuration, "PHP Mess Detector", "phpmd");
  }

  @Override
  @NotNull
  public C getConfiguration() {
    //noinspection ConstantConditions
    return super.getConfiguration();
  }

  @Override
  @Nls
  public String getDisplayName() {
    return "Mess Detector";
  }

  @Override
  @Nullable
  public String getHelpTopic() {
    return "settings.mess.detector";
  }

  @NotNull
  public String getId() {
    return MessDetectorConfigurableForm.class.getName();
  }

  @NotNull
  @Override
  public Pair<Boolean, String> validateMessage(String message) {
    // Output such as "PHPMD 2.x" starts with "PHPMD" and is accepted, shown as "OK, PHPMD 2.x";
    // anything else is returned unchanged as a failure.
    if (message.startsWith("PHPMD")) {
      return Pair.create(true, "OK, " + message);
    }
    return Pair.create(false, message);
  }

  @Override
  public boolean isValidToolFile(VirtualFile file) {
    // Case-sensitive prefix test: "phpmd.phar" passes, while "PHPMD" or "vendor-phpmd" fail.
    return file.getName().startsWith("phpmd");
  }
}
