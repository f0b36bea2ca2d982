/*
 * Keeps the project's PHP language level in step with the php requirement of a Composer config.
 * parse pulls the constraint string out of the given JSON elements, and updateSetting turns that
 * string into a minimum level through LanguageLevelComposerParser, storing it only when it differs
 * from the current level. isDefaultSettings compares the project's level with the default
 * project's level and does not read the passed JSON.
 */
package com.jetbrains.php.config.composer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerSettingSyncConfigClient;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanguageLevelComposerSettingConfig implements ComposerSettingSyncConfigClient<String> {

  /**
   * getPath returns this one-entry list, which names the require section.
   */
  @NonNls private static final List<String> TAGS = ContainerUtil.newSmartList("require");

  @Nullable
  @Override
  public String parse(@NotNull Project project, @NotNull Map<String, JsonElement> elements, @NotNull VirtualFile config) {
    if (elements.isEmpty()) {
      return null;
    }

    // Scans the elements in map order and returns the php entry of the first JSON object whose php
    // value is a primitive; missing, JSON null or nested values are skipped, and null results when
    // nothing matches.
    for (Map.Entry<String, JsonElement> entry : elements.entrySet()) {
      JsonElement elementElement = entry.getValue();
      if (elementElement != null && elementElement.isJsonObject()) {
        JsonObject jsonObject = elementElement.getAsJsonObject();
        JsonElement requireElement = jsonObject.get("php");
        if (requireElement != null && requireElement.isJsonPrimitive()) {
          // getAsString also renders a numeric value such as 7.4 as the text "7.4".
          return requireElement.getAsString();
        }
      }
    }
    return null;
  }

  @Override
  public boolean updateSetting(@NotNull Project project, @Nullable String version) {
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
    PhpLanguageLevel currentLevel = facade.getLanguageLevel();
    // An empty, upper-bound or unreadable constraint yields the level already configured, so the
    // comparison below then reports no change.
    PhpLanguageLevel requiredLevel = LanguageLevelComposerParser.getMinRequiredLanguageLevel(version, project);
    if (currentLevel != requiredLevel) {
      facade.setLanguageLevel(requiredLevel);
      // True tells the caller that the stored level was changed.
      return true;
    }
    return false;
  }

  @Override
  public @NotNull String getSettingTitle() {
    return PhpBundle.message(PlatformUtils.isPhpStorm()? "actions.detect.language.level.loaded.from.composer.title"
                                                       : "actions.detect.language.level.loaded.from.composer.idea.title");
  }

  @Override
  public @NotNull ComposerLogMessageBuilder.Settings showSettings() {
    return ComposerLogMessageBuilder.Settings.PHP;
  }

  @Override
  public boolean isDefaultSettings(@NotNull Project project, @Nullable String composerJson) {
    Project defaultProject = ProjectManager.getInstance().getDefaultProject();
    return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel() == PhpProjectConfigurationFacade.getInstance(defaultProject).getLanguageLevel();
  }

  @Override
  public @NotNull List<String> getPath() {
    return TAGS;
  }
}
