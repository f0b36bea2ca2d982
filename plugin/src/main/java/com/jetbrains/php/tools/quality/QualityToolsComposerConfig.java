/*
 * Fills in a PHP quality tool's configuration from the project's Composer setup and then applies
 * ruleset-based inspection settings. updateSettings drives the flow. It looks up the configuration
 * for the interpreter through getConfigurationManager, sets the tool path found in the Composer
 * vendor directory, then calls updateCustomSettings, notify and updateInspectionSettings in that
 * order. Ruleset detection runs later on the UI thread and tries the root, Composer and extended
 * sources in turn. If one succeeds, it enables the inspection named by
 * getQualityInspectionShortName. getRuleset walks the composer.json "scripts" section depth-first
 * and hands its leaves to a subclass hook.
 */
package com.jetbrains.php.tools.quality;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.Consumer;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.io.IOException;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * C is the per-interpreter tool configuration kept by the manager; T is the inspection type whose
 * settings modifyRulesetInspectionSetting edits.
 */
public abstract class QualityToolsComposerConfig<C extends QualityToolConfiguration, T extends QualityToolValidationInspection<T>>
  extends PackageComposerConfigClient {

  public QualityToolsComposerConfig(@NotNull String frameworkPackage) {
    super(frameworkPackage);
  }

  @Override
  public void updateSettings(@NotNull Project project,
                             @Nullable PhpInterpreter interpreter,
                             @Nullable VirtualFile config) {
    QualityToolConfigurationManager<C> manager = getConfigurationManager(project);
    C configuration = manager.getConfigurationByInterpreter(interpreter);
    // Only acts when no configuration exists or its tool path is empty, so a path that is already
    // set is left untouched.
    if (configuration == null || StringUtil.isEmpty(configuration.getToolPath())) {
      VirtualFile mainConfig = ComposerConfigManager.getInstance(project).getMainConfig();
      String executable = findFromComposerVendor(project, mainConfig);
      // The executable must exist on disk, except in unit test mode, where that check is skipped.
      if (!StringUtil.isEmpty(executable) && (FileUtil.exists(executable) || ApplicationManager.getApplication().isUnitTestMode())) {
        // getOrCreate is needed here because configuration may be null in this branch.
        C newConfig = manager.getOrCreateConfigurationByInterpreter(interpreter);
        newConfig.setToolPath(executable);
        updateCustomSettings(project, newConfig);
        notify(project, manager.getQualityToolName(), getSettings());
        updateInspectionSettings(project, newConfig, manager.getQualityToolName());
      }
    }
  }

  @Nullable
  public C getSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter) {
    QualityToolConfigurationManager<C> manager = getConfigurationManager(project);
    return manager.getConfigurationByInterpreter(interpreter);
  }

  protected void updateCustomSettings(@NotNull Project project, C config) {
  }

  @Nullable
  public String getRuleset(@NotNull VirtualFile config) {
    JsonElement element;
    try {
      element = ComposerConfigUtils.parseJson(config);
    }
    catch (IOException | JsonParseException ignore) {
      return null;
    }
    if (element instanceof JsonObject) {
      // Only the top-level "scripts" value is searched; a non-object document or a missing key
      // gives null.
      JsonElement scriptElement = ((JsonObject)element).get("scripts");
      if (scriptElement != null) {
        Ref<String> result = new Ref<>();
        // For example, {"scripts":{"lint":["tool --x"]}} goes from object to its values, then to
        // the array, and "tool --x" reaches checkComposerScriptsLeaves as a primitive.
        parse(scriptElement, result,
              (element1, result1) -> checkComposerScriptsLeaves(element1, result));
        // An unset Ref means no leaf was accepted by the hook, so null is returned.
        return result.isNull() ? null : result.get();
      }
    }
    return null;
  }

  protected void parse(@Nullable JsonElement element,
                       Ref<String> result,
                       BiConsumer<JsonElement, Ref<String>> biConsumer) {
    // Every recursive call checks this first, so once the hook stores a value, later leaves are
    // skipped and the first match in document order wins.
    if (!result.isNull()) {
      return;
    }
    // Primitives go to the callback; for objects only the values are visited and the keys are
    // ignored; JsonNull and null fall through with no effect.
    if (element instanceof JsonPrimitive) {
      biConsumer.accept(element, result);
    }
    else if (element instanceof JsonArray) {
      ((JsonArray)element).iterator().forEachRemaining(el -> parse(el, result, biConsumer));
    }
    else if (element instanceof JsonObject) {
      ((JsonObject)element).entrySet()
        .stream()
        .map(Map.Entry::getValue)
        .forEach(el -> parse(el, result, biConsumer));
    }
  }

  @Nullable
  protected VirtualFile detectCustomRulesetFile(@NotNull VirtualFile base, @NotNull String relativeRulesetPath) {
    // The relative path is canonicalized before it is resolved against base; a missing file, a
    // directory, or a file rejected by checkRulesetFile gives null.
    VirtualFile file = VfsUtil.findRelativeFile(FileUtil.toCanonicalPath(relativeRulesetPath), base);
    return file != null && !file.isDirectory() && checkRulesetFile(file) ? file : null;
  }

  /**
   * Checks whether the file can be used as a ruleset. Accepts any file by default.
   *
   * @return {@code true} if the file can be used as a ruleset
   */
  protected boolean checkRulesetFile(VirtualFile file) {
    return true;
  }

  protected void checkComposerScriptsLeaves(JsonElement element, Ref<String> result) {
  }

  protected void updateInspectionSettings(@NotNull Project project,
                                          C configuration,
                                          String toolName) {
    applyInspectionSettingsFromComposer(project, configuration);
    applyRulesetInspectionSettings(project, configuration, toolName);
  }

  private void applyRulesetInspectionSettings(@NotNull Project project, C configuration, String toolName) {
    // In unit test mode no ruleset detection happens at all.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      ApplicationManager.getApplication().invokeLater(
        () -> {
          // The calls short-circuit, so the first source that returns true stops the others. All
          // three return false by default, so nothing is enabled unless a subclass overrides one.
          if (applyRulesetFromRoot(project) ||
              applyRulesetFromComposer(project, configuration) ||
              applyRulesetExtended(project, configuration)) {
            InspectionProfileManager.getInstance(project)
              .getCurrentProfile()
              .enableTool(getQualityInspectionShortName(), project);
            notify(project, toolName + " inspection", getSettings());
          }
        },
        project.getDisposed());
    }
  }

  protected void applyInspectionSettingsFromComposer(Project project, C configuration) {
  }

  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    return false;
  }

  protected boolean applyRulesetFromComposer(@NotNull Project project, C configuration) {
    return false;
  }

  protected boolean applyRulesetExtended(@NotNull Project project, C configuration) {
    return false;
  }

  public abstract String getQualityInspectionShortName();

  protected boolean modifyRulesetInspectionSetting(@NotNull Project project,
                                                   @NotNull Consumer<? super T> consumer) {
    // Returns false when the project has no base directory or it has no PSI directory; true means
    // the settings were handed to the profile.
    VirtualFile projectDir = project.getBaseDir();
    if (projectDir == null) {
      return false;
    }
    PsiDirectory file = PsiManager.getInstance(project).findDirectory(projectDir);
    if (file != null) {
      // The key is built from the inspection short name, so it must match the name the inspection
      // is registered under for the consumer to receive the T instance.
      Key<T> key = Key.create(getQualityInspectionShortName());
      InspectionProfileManager.getInstance(project).getCurrentProfile()
        .modifyToolSettings(key, file, consumer);
      return true;
    }
    return false;
  }

  /**
   * Check that quality tool is able to be enabled for current project.
   *
   * @return {@code true} if quality tool is able to be enabled for current project, {@code false} otherwise.
   */
  public boolean canBeEnabled(@NotNull Project project) {
    return true;
  }

  /**
   * Get quality tool manager.
   *
   * @return quality tool manager instance.
   */
  @NotNull
  public abstract QualityToolConfigurationManager<C> getConfigurationManager(@NotNull Project project);
}
