package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.tools.quality.QualityToolConfigurableForm;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * The form of one PHP CS Fixer configuration: its tool path, checked by the version the tool prints.
 */
public class PhpCSFixerConfigurableForm<C extends PhpCSFixerConfiguration> extends QualityToolConfigurableForm<C> {
  public PhpCSFixerConfigurableForm(@NotNull Project project, @NotNull C configuration) {
    super(project, configuration, "PHP CS Fixer", "php-cs-fixer");
  }

  @Nls
  @Override
  public String getDisplayName() {
    return "PHP CS Fixer";
  }

  @Override
  public String getHelpTopic() {
    return PhpCSFixerConfigurableList.HELP_TOPIC;
  }

  @Override
  public @NotNull String getId() {
    return PhpCSFixerConfigurableForm.class.getName();
  }

  /** The tool answers with a line naming "PHP CS Fixer" and its version; any other text is the failure. */
  @Override
  public @NotNull Pair<Boolean, String> validateMessage(String message) {
    return message.contains("PHP CS Fixer") ? Pair.create(true, "OK, " + message) : Pair.create(false, message);
  }

  @Override
  public boolean isValidToolFile(VirtualFile file) {
    return file.getName().startsWith("php-cs-fixer");
  }
}
