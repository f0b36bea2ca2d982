/*
 * Registers the remote-interpreter Behat settings with the settings machinery: it claims elements
 * tagged BehatByInterpreterSettings.TAG, rebuilds them by XML deserialization, and offers an edit
 * form and new instances bound to an interpreter.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads and makes the Behat settings of one remote interpreter.
 */
public class BehatByInterpreterLoader extends BehatSettingsLoader {
  @Override
  public boolean canLoad(@NotNull String tag) {
    return BehatByInterpreterSettings.TAG.equals(tag);
  }

  @Override
  public @Nullable BehatSettings load(@NotNull Element element) {
    return XmlSerializer.deserialize(element, BehatByInterpreterSettings.class);
  }

  @Override
  public @NotNull String getPresentableType() {
    return BehatBundle.message("behat.by.interpreter.settings.presentable.type");
  }

  @Override
  public @Nullable BehatConfigurableForm createConfigurationForm(@NotNull Project project, @NotNull BehatSettings local) {
    // Any other settings type gets no form here, only null.
    return local instanceof BehatByInterpreterSettings settings ? new BehatByInterpreterConfigurableForm(project, settings) : null;
  }

  /**
   * Settings for the first remote interpreter that has none yet, seeded from the local settings.
   */
  @Override
  public BehatSettings createNewInstance(@NotNull Project project, @NotNull List<BehatSettings> existingSettings) {
    // If there are no remote interpreters, or each one already has settings, the interpreter id
    // stays null.
    BehatByInterpreterSettings settings = new BehatByInterpreterSettings();
    for (PhpInterpreter interpreter : PhpInterpretersManagerImpl.getInstance(project).getInterpreters()) {
      // Picks the first remote interpreter, in the manager's order, whose id no existing
      // BehatByInterpreterSettings uses; local interpreters are skipped.
      if (interpreter.isRemote() && existingSettings.stream().noneMatch(
        s -> s instanceof BehatByInterpreterSettings other && interpreter.getId().equals(other.getInterpreterId()))) {
        settings.setInterpreterId(interpreter.getId());
        break;
      }
    }
    // Default values are filled in with the identity path mapping, so each path is kept as given.
    fillSettingsByDefaultValue(project, settings, path -> path);
    return settings;
  }
}
