/*
 * Merges quality-tool configurations held by an application-level manager and an optional
 * project-level manager into one list, and splits an edited list back between them by each
 * configuration's project-level flag. The local configuration is read from the project manager:
 * application-level local entries are hidden from the merged list but put back on save.
 * Configurations are matched to an interpreter by id, in the manager matching the interpreter's
 * level, and are created through the tool type's provider when none matches. Only getAllSettings,
 * setSettings and transferOldLocalConfigurationSettings check myProjectManager for null; the other
 * methods dereference it directly.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationManager<C extends QualityToolConfiguration> {
  @Nullable protected final Project myProject;
  /**
   * When null, getAllSettings and setSettings work on the application manager alone.
   */
  protected QualityToolConfigurationBaseManager<C> myProjectManager;
  protected QualityToolConfigurationBaseManager<C> myApplicationManager;

  protected QualityToolConfigurationManager(@Nullable Project project) {
    myProject = project;
  }

  public List<C> getAllSettings() {
    if (myProjectManager == null) {
      return myApplicationManager.initLocalAndGetSettings();
    }

    List<C> settings = new ArrayList<>(myApplicationManager.getSettings());
    // Application-level local entries are dropped so the merged list shows only the project's
    // local configuration. The next call makes sure the default-interpreter configuration exists
    // before the project settings are read.
    settings.removeIf(QualityToolConfiguration::isLocal);
    myProjectManager.initDefaultInterpreterConfiguration(myProjectManager.getQualityToolType(), myProject);

    // Application configurations come first, then project ones; the result is a new list, so
    // callers may change it without touching either manager.
    return new ArrayList<>(ContainerUtil.concat(settings, myProjectManager.initLocalAndGetSettings()));
  }

  public List<C> getConfigurations() {
    // Entries flagged as deleted stay stored (see markAndSetNewSettings) but are hidden here.
    return ContainerUtil.filter(getAllSettings(), setting -> !setting.isDeletedFromTheList());
  }

  public void markAndSetNewSettings(@NotNull List<C> settings) {
    // The default-interpreter and local configurations are kept, marked as deleted, when missing from the list
    C defaultInterpreter = ContainerUtil.find(settings, C::isCreatedAsDefaultInterpreterConfiguration);

    // The caller's list is changed in place: missing entries are appended to it before it is
    // saved.
    if (defaultInterpreter == null) {
      C config = myProjectManager.getByDefaultInterpreterConfiguration();
      if (config != null) {
        config.setDeletedFromTheList(true);
        settings.add(config);
      }
    }

    C local = ContainerUtil.find(settings, C::isLocal);

    if (local == null) {
      C config = ContainerUtil.find(myProjectManager.getSettings(), C::isLocal);
      if (config != null) {
        config.setDeletedFromTheList(true);
        settings.add(config);
      }
    }

    setSettings(settings);
  }

  public void setSettings(@NotNull List<C> settings) {
    if (myProjectManager == null) {
      myApplicationManager.setSettings(settings);
    }
    else {
      List<C> applicationLevel = new ArrayList<>();
      List<C> projectLevel = new ArrayList<>();
      for (C config : settings) {
        if (config.isProjectLevel()) {
          projectLevel.add(config);
        }
        else {
          applicationLevel.add(config);
        }
      }

      // Puts back the application-level local configuration that getAllSettings filtered out, so
      // saving the merged list does not erase it.
      ContainerUtil.addIfNotNull(applicationLevel, ContainerUtil.find(myApplicationManager.getSettings(), C::isLocal));
      myApplicationManager.setSettings(applicationLevel);
      myProjectManager.setSettings(projectLevel);
    }
  }

  @Nullable
  public C getLocalSettings() {
    return ContainerUtil.find(myProjectManager.getSettings(), C::isLocal);
  }

  @NotNull
  public C getOrCreateLocalSettings() {
    C localConfig = getLocalSettings();
    // When the project has no local configuration yet, initLocalSettings creates one.
    QualityToolConfiguration configuration = localConfig == null ? myProjectManager.initLocalSettings() : localConfig;
    return (C)configuration;
  }

  @NotNull
  public C getOrCreateConfigurationByInterpreter(@Nullable PhpInterpreter interpreter) {
    return getOrCreateConfigurationByInterpreter(interpreter, false);
  }

  @NotNull
  public C getOrCreateConfigurationByInterpreter(@Nullable PhpInterpreter interpreter, boolean onTheFly) {
    C configuration = getConfigurationByInterpreter(interpreter);
    if (configuration != null) {
      return configuration;
    }

    QualityToolConfigurationProvider<C> provider = myApplicationManager.getQualityToolType().getConfigurationProvider();
    if (interpreter != null && provider != null) {
      C settings = provider.createConfigurationByInterpreter(interpreter);

      // Without onTheFly the new configuration is stored in the manager of the interpreter's level
      // and is left unfilled. With onTheFly it is not stored but is filled with defaults from the
      // local configuration. Paths are converted to remote ones for a remote interpreter. If no
      // remote interpreter manager is available, the configuration is returned unfilled.
      QualityToolConfigurationBaseManager<C> manager = interpreter.isProjectLevel() ? myProjectManager : myApplicationManager;
      if (!onTheFly) {
        manager.getSettings().add(settings);
      }
      if (onTheFly) {
        if (interpreter.isRemote()) {
          PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
          if (remoteInterpreterManager != null) {
            PathMappingSettings mappings = remoteInterpreterManager.createPathMappings(myProject, interpreter.getPhpSdkAdditionalData());
            provider.fillSettingsByDefaultValue(settings, getOrCreateLocalSettings(), path -> path == null ? null : mappings.convertToRemote(path));
          }
        }
        else {
          provider.fillSettingsByDefaultValue(settings, getOrCreateLocalSettings(), path -> path);
        }
      }
      return settings;
    }

    // Reached when the interpreter or the provider is null. The result is the local configuration,
    // the same as getOrCreateLocalSettings returns.
    C c = ContainerUtil.find(myProjectManager.getSettings(), C::isLocal);
    QualityToolConfiguration configuration1 = c == null ? myProjectManager.initLocalSettings() : c;
    return (C)configuration1;
  }

  @Nullable
  public C getConfigurationByInterpreter(@Nullable PhpInterpreter interpreter) {
    // A null interpreter maps to the local configuration, so only a non-null interpreter with no
    // configuration of the same id yields null.
    if (interpreter == null) {
      return getOrCreateLocalSettings();
    }

    QualityToolConfigurationBaseManager<C> manager = interpreter.isProjectLevel() ? myProjectManager : myApplicationManager;
    return ContainerUtil.find(manager.getSettings(), setting -> StringUtil.equals(setting.getId(), interpreter.getId()));
  }

  public C getOrCreateByDefaultInterpreterConfiguration() {
    return myProjectManager.getOrCreateByDefaultInterpreterConfiguration(myProjectManager.getQualityToolType(), myProject);
  }

  public void onInterpretersUpdate() {
    C config = myProjectManager.getByDefaultInterpreterConfiguration();
    if (config != null) {
      List<C> projectSettings = myProjectManager.getSettings();
      // The stored default-interpreter configuration is replaced by one built for the current
      // default interpreter. Its deleted flag and timeout are carried over.
      projectSettings.remove(config);

      final C newConfig = myProjectManager.getOrCreateByDefaultInterpreterConfiguration(myProjectManager.getQualityToolType(), myProject);
      if (newConfig != null) {
        newConfig.setDeletedFromTheList(config.isDeletedFromTheList());
        newConfig.setTimeout(config.getTimeout());
        projectSettings.add(newConfig);
      }
    }
    // Re-saves the merged list so both managers are rewritten with the refreshed entries.
    setSettings(getAllSettings());
  }

  /**
   * Local settings used to live at application level; a project whose own local configuration has no tool path yet
   * takes over the tool path, timeout and message limit from the application-level one (kept for other projects).
   */
  public void transferOldLocalConfigurationSettings() {
    if (myProjectManager == null) {
      return;
    }
    C old = ContainerUtil.find(myApplicationManager.getSettings(), C::isLocal);
    // Nothing is transferred when there is no application-level local configuration or when its
    // tool path is empty.
    if (old == null || StringUtil.isEmpty(old.getToolPath())) {
      return;
    }
    C local = getOrCreateLocalSettings();
    // An existing project tool path is never overwritten, so the transfer happens at most until
    // the project's local configuration has a path.
    if (StringUtil.isEmpty(local.getToolPath())) {
      local.setToolPath(old.getToolPath());
      local.setTimeout(old.getTimeout());
      local.setMaxMessagesPerFile(old.getMaxMessagesPerFile());
    }
  }

  public String getQualityToolName() {
    // The display name comes from the application manager's tool type, so it works even when there
    // is no project manager.
    return myApplicationManager.getQualityToolType().getDisplayName();
  }
}
