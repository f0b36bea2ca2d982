package com.jetbrains.php.tools.quality;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Consumer;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Composer hook that points a quality tool at the executable installed in the vendor directory,
 * then may enable its inspection with a detected ruleset.
 */
public abstract class QualityToolsComposerConfig<C extends QualityToolConfiguration, T extends QualityToolValidationInspection>
  extends PackageComposerConfigClient {

  public QualityToolsComposerConfig(@NotNull String frameworkPackage, @NotNull String relativePath) {
    super(frameworkPackage, relativePath);
  }

  @Override
  public void updateSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter) {
    // If the interpreter has no configuration or its tool path is empty, try to detect the tool in the composer vendor directory.
    QualityToolConfigurationManager<C> manager = getConfigurationManager(project);
    C configuration = manager.getConfigurationByInterpreter(interpreter);
    // An existing configuration with a tool path is left untouched, so user settings are never
    // overwritten.
    if (configuration == null || StringUtil.isEmpty(configuration.getToolPath())) {
      String executable = findFromComposerVendor(project);
      // The file must exist on disk, except in unit-test mode, where only the non-empty path is
      // required.
      if (!StringUtil.isEmpty(executable) && (FileUtil.exists(executable) || ApplicationManager.getApplication().isUnitTestMode())) {
        C newConfig = manager.getOrCreateConfigurationByInterpreter(interpreter);
        newConfig.setToolPath(executable);
        notify(project, manager.getQualityToolName(), getQualityToolsSettings());

        // Runs after the tool path is set, so the ruleset hooks see the new configuration.
        updateInspectionSettings(project, newConfig);
      }
    }
  }

  /**
   * @param config reference to composer.json
   * @return value found in the "scripts" section by {@link #checkComposerScriptsLeaves}, or {@code null}
   */
  @Nullable
  protected String getRuleset(@NotNull VirtualFile config) {
    JsonElement json;
    try {
      json = ComposerConfigUtils.parseJson(config);
    }
    catch (IOException | JsonParseException e) {
      // An unreadable or malformed composer.json is treated as having no ruleset rather than as an
      // error.
      return null;
    }

    if (json instanceof JsonObject) {
      JsonElement scripts = ((JsonObject)json).get("scripts");

      if (scripts != null) {
        Ref<String> result = new Ref<>();
        parse(scripts, result);
        // Yields the first value that checkComposerScriptsLeaves stores. Returns null when no leaf
        // matches.
        return result.isNull() ? null : result.get();
      }
    }

    return null;
  }

  /**
   * Depth-first walk over the "scripts" value. Once a result is set, every further call returns
   * immediately, so later leaves are ignored.
   */
  private void parse(@Nullable JsonElement json, Ref<String> result) {
    if (!result.isNull()) {
      return;
    }

    if (json instanceof JsonPrimitive) {
      checkComposerScriptsLeaves(json, result);
    }
    else if (json instanceof JsonArray) {
      ((JsonArray)json).iterator().forEachRemaining((el) -> parse(el, result));
    }
    else if (json instanceof JsonObject) {
      ((JsonObject)json).entrySet().stream().map(Map.Entry::getValue).forEach((el) -> parse(el, result));
    }
  }

  /**
   * Default does nothing, so getRuleset returns null unless a subclass stores a value in result.
   */
  protected void checkComposerScriptsLeaves(JsonElement json, Ref<String> result) {
    // Overridden by inheritors
  }

  /**
   * Checks if the given relative ruleset file path which is specified in quality tool configuration file
   * exists and is valid in terms of the passed quality tool.
   */
  @Nullable
  protected VirtualFile detectCustomRulesetFile(@NotNull VirtualFile base, @NotNull String relativeRulesetPath) {
    // The relative path is canonicalized before resolving against base. Directories and files
    // rejected by checkRulesetFile give null.
    VirtualFile file = VfsUtil.findRelativeFile(base, FileUtil.toCanonicalPath(relativeRulesetPath));
    if (file != null && !file.isDirectory() && checkRulesetFile(file)) {
      return file;
    }
    return null;
  }

  protected boolean checkRulesetFile(VirtualFile file) {
    return true;
  }

  protected void updateInspectionSettings(@NotNull Project project, C configuration) {
    Application app = ApplicationManager.getApplication();
    // Deferred to the application's later-invocation queue and skipped if the project is disposed
    // first.
    app.invokeLater(() -> {
      // The composer-specified ruleset takes priority. The project-root hook is tried only if it
      // reports failure. The inspection is enabled only when one of them succeeds.
      boolean success = applyRulesetFromComposer(project, configuration);
      if (!success) {
        success = applyRulesetFromRoot(project);
      }
      if (success) {
        InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
        profile.enableTool(getQualityInspection().getShortName(), project);
        notify(project, getQualityInspection().getDisplayName() + " inspection", getQualityToolsInspectionSettings());
      }
    }, project.getDisposed());
  }

  // Hook to apply ruleset from project root when ruleset from composer config wasn't applied
  protected boolean applyRulesetFromRoot(@NotNull Project project) {
    return false;
  }

  // Hook to apply ruleset specified in scripts in composer config
  protected boolean applyRulesetFromComposer(@NotNull Project project, C configuration) {
    return false;
  }

  protected abstract ComposerLogMessageBuilder.Settings getQualityToolsInspectionSettings();

  protected abstract T getQualityInspection();

  protected boolean modifyRulesetInspectionSetting(@NotNull Project project, @NotNull Consumer<? extends T> consumer) {
    InspectionProfileImpl profile = InspectionProfileManager.getInstance(project).getCurrentProfile();
    VirtualFile projectFile = project.getProjectFile();

    // Projects without a project file, such as directory-based ones, cannot be modified here and
    // report false.
    if (projectFile == null) {
      return false;
    }

    PsiFile file = PsiManager.getInstance(project).findFile(projectFile);
    if (file != null) {
      // The settings key is the inspection's short name, which ties the change to this quality
      // tool's inspection in the current profile.
      profile.modifyToolSettings(Key.create(getQualityInspection().getShortName()), file, consumer);
      return true;
    }

    return false;
  }

  protected abstract ComposerLogMessageBuilder.Settings getQualityToolsSettings();

  @NotNull
  protected abstract QualityToolConfigurationManager<C> getConfigurationManager(@NotNull Project project);

  /**
   * Check that quality tool is able to be enabled for current project.
   *
   * @return {@code true} if quality tool is able to be enabled for current project, {@code false} otherwise.
   */
  public boolean canBeEnabled(@NotNull Project project) {
    return true;
  }
}
