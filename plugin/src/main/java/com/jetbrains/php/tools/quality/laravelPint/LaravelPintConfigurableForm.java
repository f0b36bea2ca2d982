package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The form of one Laravel Pint configuration: its tool path, checked by the version the tool prints.
 */
public class LaravelPintConfigurableForm<C extends LaravelPintConfiguration> extends QualityToolConfigurableForm<C> {
  public LaravelPintConfigurableForm(@NotNull Project project, @NotNull C configuration) {
    super(project, configuration, "Laravel Pint", "pint");
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "Laravel Pint";
  }

  @Override
  public String getHelpTopic() {
    return LaravelPintConfigurableList.HELP_TOPIC;
  }

  @Override
  public @NotNull String getId() {
    return LaravelPintConfigurableForm.class.getName();
  }

  /** The tool answers with a line naming "Pint" and its version; any other text is the failure. */
  @Override
  public @NotNull Pair<Boolean, String> validateMessage(String message) {
    return message.contains("Pint") ? Pair.create(true, "OK, " + message) : Pair.create(false, message);
  }

  @Override
  public boolean isValidToolFile(VirtualFile file) {
    return file.getName().startsWith("pint");
  }
}
