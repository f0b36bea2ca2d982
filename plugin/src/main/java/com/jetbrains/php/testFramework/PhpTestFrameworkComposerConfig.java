/*
 * Configures a PHP test framework from Composer data: consume takes the reported package version
 * and the interpreter Composer runs with, and passes them to updateSettings. updateSettings reads
 * any existing per-interpreter framework configuration, finds the framework's config file next to
 * composer.json or in the project directory, and, when syncing is enabled and no executable is set
 * yet, records the executable found under the Composer vendor directory. A run configuration
 * pointing at that config file is then added later on the UI thread. Subclasses supply the config
 * file name and run configuration type. The static helpers decide which composer.json may drive
 * settings, based on a registry flag and the Composer synchronization state.
 */
package com.jetbrains.php.testFramework;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectCoreUtil;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkComposerConfig extends PackageComposerConfigClient {
  /**
   * Identifies the framework this client configures; getTestFrameworkComposerConfig matches
   * extensions against it by identity.
   */
  private final PhpTestFrameworkType myFrameworkType;

  public PhpTestFrameworkComposerConfig(@NotNull PhpTestFrameworkType frameworkType, @NotNull String frameworkPackage, @NotNull String relativePath) {
    super(frameworkPackage, relativePath);
    myFrameworkType = frameworkType;
  }

  @Override
  public boolean isAccept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    // Every composer.json is accepted here; whether it may actually change settings is decided
    // later by isEnabledForComposerConfig.
    return true;
  }

  @Override
  public void consume(@Nullable String version, @NotNull Project project, @NotNull VirtualFile config) {
    // With no version reported, no settings are touched.
    if (StringUtil.isEmpty(version)) return;

    // The framework configuration is keyed to the interpreter Composer executes with, so it is
    // looked up from the Composer execution settings.
    final String interpreterId = ComposerDataService.getInstance(project).getComposerExecution().getInterpreterId();
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    updateSettings(project, interpreter, config);
  }

  @Override
  public void updateSettings(@NotNull Project project, @Nullable PhpInterpreter interpreter, @Nullable VirtualFile config) {
    // Composer-driven updates always ask for a run configuration as well.
    updateSettings(project, interpreter, true, config);
  }

  @Nullable
  public PhpTestFrameworkConfiguration updateSettings(@NotNull Project project,
                                                      @Nullable PhpInterpreter interpreter,
                                                      boolean withRunConfig,
                                                      @Nullable VirtualFile composerConfig) {
    // Only a lookup; a configuration is created further down, and only after an executable has
    // been confirmed on disk.
    final PhpTestFrameworkConfiguration cfg = PhpTestFrameworkSettingsManager.getInstance(project)
      .getConfigByInterpreter(myFrameworkType, interpreter, composerConfig);
    // The config file is searched before the enablement check, so the updateConfigurations hook
    // receives it even when syncing is off.
    final VirtualFile configFile = findConfigurationFileInSmartMode(project, composerConfig);

    if (withRunConfig) {
      updateConfigurations(project, configFile, composerConfig);
    }
    // Past this point, nothing is written unless this composer.json is allowed to drive settings
    // and syncing for this framework is on.
    if (!isEnabledForComposerConfig(project, composerConfig, myFrameworkType)) return null;

    // set up the framework only if its executable is found in the composer vendor dir
    // and either there's no config for the interpreter yet or its executable is not configured
    if (cfg == null || StringUtil.isEmpty(cfg.getExecutablePath())) {
      final String executable = findFromComposerVendor(project, composerConfig);

      // The executable must be a non-empty path that exists on the local file system; otherwise
      // null is returned and nothing is created.
      if (!StringUtil.isEmpty(executable) && FileUtil.exists(executable)) {
        final PhpTestFrameworkConfiguration config = PhpTestFrameworkSettingsManager.getInstance(project)
          .getOrCreateByInterpreter(myFrameworkType, interpreter, composerConfig);
        // A remote interpreter's path refers to the remote host and is kept as found; a local path
        // is converted to the platform's separators, for example backslashes on Windows.
        config.setExecutablePath((interpreter != null && interpreter.isRemote()) ? executable : PathUtil.toSystemDependentName(executable));

        // The run configuration is added later on the UI thread, reusing the config file already
        // found in this call.
        ApplicationManager.getApplication().invokeLater(() -> updateRunConfigurations(project, config, configFile, withRunConfig));

        // Reports the framework's display name under the test frameworks settings category.
        notify(project, config);
        return config;
      }
    }

    return null;
  }

  /**
   * Hook with no default behaviour; it runs whenever withRunConfig is true, before the enablement
   * check.
   */
  protected void updateConfigurations(@NotNull Project project, @Nullable VirtualFile configFile, @Nullable VirtualFile composerConfig) {
  }

  protected static boolean isEnabledForComposerConfig(@NotNull Project project,
                                                      @Nullable VirtualFile composerConfig,
                                                      @NotNull PhpTestFrameworkType frameworkType) {
    // With one configuration per interpreter only the main composer.json may drive settings, and
    // it still goes through the synchronization checks; a null composer config skips this check.
    if (!Registry.is("php.multiple.testframework.configs.per.interpreter") && composerConfig != null &&
        !composerConfig.equals(ComposerConfigManager.getInstance(project).getMainConfig())) {
      return false;
    }
    // Even an allowed composer.json only drives settings while synchronization is SYNCHRONIZE and
    // this framework's sync flag is set.
    return ComposerDataService.getInstance(project).getSynchronizationState() == ComposerDataService.SynchronizationState.SYNCHRONIZE &&
           ComposerDataService.getInstance(project).isTestFrameworkSyncEnabled(frameworkType);
  }

  /**
   * In multiple-configs mode every test framework config qualifies; otherwise it must belong to
   * the main composer.json, and a null file never does.
   */
  protected static boolean isEnabledForTestFrameworkConfig(@NotNull Project project, @Nullable VirtualFile testFrameworkConfig) {
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) return true;
    if (testFrameworkConfig == null) return false;

    var configManager = ComposerConfigManager.getInstance(project);
    return Objects.equals(configManager.getConfig(testFrameworkConfig), configManager.getMainConfig());
  }

  protected static boolean isControlledByComposer(@NotNull Project project,
                                                  @NotNull String path,
                                                  @Nullable VirtualFile composerConfig) {
    // Without a composer config there is nothing to compare against, so the path is treated as not
    // controlled.
    if (composerConfig == null) return false;

    var configManager = ComposerConfigManager.getInstance(project);
    // With zero or one composer config there is no ambiguity, so any path counts as controlled,
    // even one that does not resolve to a file.
    if (configManager.getAllConfigs().size() <= 1) return true;

    var file = ComposerUtils.refreshAndFindFileByPath(path);
    // With several configs, the path must resolve and its owning composer.json must be
    // composerConfig. For example, a path under sub/ that is owned by sub/composer.json passes
    // only for that config.
    return file != null && Objects.equals(configManager.getConfig(file), composerConfig);
  }

  /**
   * Testframework specific utility method.<br/>
   * Checks if <strong>composerConfig</strong> is the composer config of <strong>defaultTestRootPath</strong>.
   *
   * @return true if the test root belongs to the same composer config and the synchronization state allows using it
   */
  protected static boolean isDefaultTestRootAllowedByComposer(@NotNull Project project,
                                                              @NotNull VirtualFile composerConfig,
                                                              @NotNull String defaultTestRootPath) {
    final VirtualFile composerConfigByTestRoot = getComposerConfig(project, defaultTestRootPath);
    final ComposerDataService.SynchronizationState synchronizationState = ComposerDataService.getInstance(project).getSynchronizationState();
    // Because && binds tighter than ||, the autoload-dev check applies only in the SYNCHRONIZE
    // state; DONT_SYNCHRONIZE needs only the matching composer config.
    return composerConfig.equals(composerConfigByTestRoot)
           && (
             synchronizationState == ComposerDataService.SynchronizationState.DONT_SYNCHRONIZE
             || synchronizationState == ComposerDataService.SynchronizationState.SYNCHRONIZE
                && !ComposerConfigUtils.containsSection(composerConfig, "autoload-dev")
           );
  }

  /**
   * Returns null when the path does not resolve or no composer.json owns the resolved file.
   */
  protected static VirtualFile getComposerConfig(@NotNull Project project, @NotNull String path) {
    VirtualFile file = ComposerUtils.refreshAndFindFileByPath(path);
    if (file == null) return null;

    return ComposerConfigManager.getInstance(project).getConfig(file);
  }

  protected void updateRunConfigurations(@NotNull Project project,
                                         @NotNull PhpTestFrameworkConfiguration config,
                                         @Nullable VirtualFile configFile,
                                         boolean withRunConfig) {
    // Without a config file, neither the framework configuration nor any run configuration is
    // touched.
    if (configFile == null) return;

    // The framework configuration is pointed at the file even when no run configuration is wanted.
    updateByConfigurationFile(project, config, configFile);

    if (!withRunConfig) return;

    final ConfigurationFactory[] factories = getConfigurationType().getConfigurationFactories();
    // A run configuration is only created when the type offers exactly one factory, so the choice
    // of factory is unambiguous.
    if (factories == null || factories.length != 1) return;

    final RunManager manager = RunManager.getInstance(project);

    // With multiple configs per interpreter, the configuration's presentable name keeps run
    // configurations apart; otherwise the config file's name is used.
    var confName = Registry.is("php.multiple.testframework.configs.per.interpreter")
                   ? config.getPresentableName(project)
                   : configFile.getName();
    RunnerAndConfigurationSettings runSettings = manager.createConfiguration(confName, factories[0]);
    // The cast relies on getConfigurationType producing PhpTestRunConfiguration instances.
    PhpTestRunnerSettings phpTestRunSettings = ((PhpTestRunConfiguration)runSettings.getConfiguration()).getSettings().getRunnerSettings();
    // The run configuration is set to run the whole suite described by the config file, using that
    // file as an alternative configuration.
    phpTestRunSettings.setScope(PhpTestRunnerSettings.Scope.ConfigurationFile);
    phpTestRunSettings.setUseAlternativeConfigurationFile(true);
    phpTestRunSettings.setConfigurationFilePath(configFile.getPath());

    manager.addConfiguration(runSettings);
  }

  @Nullable
  protected VirtualFile findConfigurationFile(@NotNull Project project, @Nullable VirtualFile composerConfig) {
    // The search starts in the directory of composer.json, skipping the vendor directory, and
    // falls back to the project directory when nothing is found there.
    final VirtualFile composerDir = composerConfig != null ? composerConfig.getParent() : null;
    if (composerDir != null) {
      VirtualFile vendor = ComposerLibraryServiceFactory.getInstance(project, composerConfig).getVendorDir();
      if (vendor == null) {
        // The vendor dir is resolved relative to the directory of composer.json when the library
        // service reports none.
        vendor = VfsUtil.findRelativeFile(composerDir, FileUtil.toCanonicalPath("vendor"));
      }

      final VirtualFile file = findConfigurationFile(project, composerDir, composerConfig, vendor);
      if (file != null) return file;
    }

    // In the fallback, composerConfig is null, so the filter in findConfigurationFiles keeps only
    // files that no composer.json owns.
    final VirtualFile baseDir = ProjectUtil.guessProjectDir(project);
    return baseDir != null ? findConfigurationFile(project, baseDir, null, null) : null;
  }

  @Nullable
  protected final VirtualFile findConfigurationFileInSmartMode(@NotNull Project project,
                                                               @Nullable VirtualFile composerConfig) {
    // On the dispatch thread the read runs immediately without waiting for indexing. Elsewhere it
    // waits for smart mode, because FilenameIndex needs indexes, and it is cancelled if
    // ComposerDataService is disposed.
    return ApplicationManager.getApplication().isDispatchThread()
           ? ReadAction.computeBlocking(() -> findConfigurationFile(project, composerConfig))
           : ReadAction.nonBlocking(() -> findConfigurationFile(project, composerConfig))
             .inSmartMode(project)
             .expireWith(ComposerDataService.getInstance(project))
             .executeSynchronously();
  }

  @Nullable
  private VirtualFile findConfigurationFile(@NotNull Project project,
                                            @NotNull VirtualFile baseDir,
                                            @Nullable VirtualFile composerConfig,
                                            @Nullable VirtualFile vendorDir) {
    // Priority order: the default-named file directly in baseDir, then the .dist file directly in
    // baseDir, then the default-named file with the shortest path, then the .dist file with the
    // shortest path. For example, if base/sub/X and base/X.dist exist, base/X.dist wins.
    Collection<VirtualFile> configs = findConfigurationFiles(project, getDefaultConfigName(), baseDir, composerConfig, vendorDir);
    final VirtualFile inBaseDir = ContainerUtil.find(configs, c -> baseDir.equals(c.getParent()));
    if (inBaseDir != null) return inBaseDir;

    final Collection<VirtualFile> distConfigs =
      findConfigurationFiles(project, getDefaultConfigName() + ".dist", baseDir, composerConfig, vendorDir);

    final VirtualFile distInBaseDir = ContainerUtil.find(distConfigs, c -> baseDir.equals(c.getParent()));
    if (distInBaseDir != null) return distInBaseDir;

    if (!configs.isEmpty()) {
      // Shortest path string wins, so base/a/X (10 chars) beats base/a/b/X (12); on a tie, min
      // keeps the first file met.
      return configs.stream().min(Comparator.comparingInt(c -> c.getPath().length())).get();
    }
    else if (!distConfigs.isEmpty()) {
      return distConfigs.stream().min(Comparator.comparingInt(c -> c.getPath().length())).get();
    }
    else {
      return null;
    }
  }

  private static Collection<VirtualFile> findConfigurationFiles(@NotNull Project project,
                                                                @NotNull String configName,
                                                                @NotNull VirtualFile baseDir,
                                                                @Nullable VirtualFile composerConfig,
                                                                @Nullable VirtualFile vendorDir) {
    // The directory scope is recursive, so files in any subdirectory of baseDir are found.
    final GlobalSearchScope scope = GlobalSearchScopesCore.directoryScope(project, baseDir, true);
    var configManager = ComposerConfigManager.getInstance(project);

    Collection<VirtualFile> configs = FilenameIndex.getVirtualFilesByName(configName, scope);
    // Keeps files that are not project or workspace files, that are owned by the same
    // composer.json as composerConfig (both null counts as equal), and that lie strictly inside no
    // vendor directory.
    return configs.stream()
      .filter(f -> !ProjectCoreUtil.isProjectOrWorkspaceFile(f))
      .filter(f -> Objects.equals(configManager.getConfig(f), composerConfig))
      .filter(f -> vendorDir == null || !VfsUtilCore.isAncestor(vendorDir, f, true))
      .toList();
  }

  protected void updateByConfigurationFile(@NotNull Project project,
                                           @NotNull PhpTestFrameworkConfiguration config,
                                           @NotNull VirtualFile file) {
    // Marks the configuration as using a config file and stores that file's path.
    config.setUseConfigurationFile(true);
    config.setConfigurationFilePath(file.getPath());
  }

  @NotNull
  public Collection<String> getTestRoots(@NotNull Project project) {
    // By default there are no test roots.
    return Collections.emptyList();
  }

  /**
   * File name searched for as-is and with a .dist suffix appended.
   */
  @NotNull
  protected abstract String getDefaultConfigName();

  /**
   * Run configuration type whose single factory creates the run configurations added by
   * updateRunConfigurations.
   */
  @NotNull
  protected abstract ConfigurationType getConfigurationType();

  /**
   * The older clients' hook: settings to update for the installed version of the package and the
   * interpreter Composer runs with. Nothing to do here.
   */
  protected void updateSettings(@NotNull Project project, @NotNull String version, @Nullable PhpInterpreter interpreter) {
  }

  /**
   * Uses the framework type stored in the configuration, not myFrameworkType.
   */
  protected void notify(@NotNull Project project, @NotNull PhpTestFrameworkConfiguration config) {
    notify(project, config.getFrameworkType().getDisplayName(), ComposerLogMessageBuilder.Settings.TEST_FRAMEWORKS);
  }

  @Nullable
  public static PhpTestFrameworkComposerConfig getTestFrameworkComposerConfig(PhpTestFrameworkType type) {
    // Returns the first registered client for this type, or null when none is registered.
    for (ComposerConfigClient c : EP_NAME.getExtensions()) {
      final PhpTestFrameworkComposerConfig config = ObjectUtils.tryCast(c, PhpTestFrameworkComposerConfig.class);
      if (config != null && config.myFrameworkType == type) {
        return config;
      }
    }
    return null;
  }

  @NotNull
  public static Collection<PhpTestFrameworkComposerConfig> getTestExtensions() {
    // Keeps only the registered Composer clients that configure test frameworks.
    return ContainerUtil.filterIsInstance(ComposerConfigClient.EP_NAME.getExtensions(), PhpTestFrameworkComposerConfig.class);
  }

  @Override
  @Nullable
  public ComposerLogMessageBuilder.Settings getSettings() {
    return ComposerLogMessageBuilder.Settings.TEST_FRAMEWORKS;
  }

  @NotNull
  public PhpTestFrameworkType getFrameworkType() {
    return myFrameworkType;
  }
}
