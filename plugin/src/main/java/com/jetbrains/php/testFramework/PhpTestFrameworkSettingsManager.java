/*
 * Combines test framework configurations from two stores, one application-wide and one per
 * project, and presents them as one list for each framework type. Reads put project entries before
 * application entries. Writes split a list by isProjectLevel and give each part to its store. For
 * a real project, the constructor listens for interpreter and settings updates and reruns a
 * reconciliation that moves misplaced entries to the store their level calls for, warning when a
 * conflicting entry needed a project copy. With a null or default project only the application
 * store is used, and PhpUnit settings go through PhpUnitSettingsManager in the bulk and
 * interpreter lookups.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersStateListener;
import com.jetbrains.php.phpunit.PhpUnitFrameworkType;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTestFrameworkSettingsManager {
  /**
   * The application-wide store is fetched once when this service is built and is used in every
   * mode, including the default project.
   */
  private final PhpTestFrameworkApplicationSettingsManager myApplicationManager = PhpTestFrameworkApplicationSettingsManager.getInstance();
  /**
   * This is null for a null or default project, and every method checks it before touching project
   * storage; that null is what puts the class into application-only mode.
   */
  @Nullable private final PhpTestFrameworkProjectSettingsManager myProjectManager;


  public static PhpTestFrameworkSettingsManager getInstance(@Nullable Project project) {
    // A null project maps to the default project, so callers without a project get the instance
    // whose project store is null.
    final Project actualProject = project == null ? ProjectManager.getInstance().getDefaultProject() : project;
    return ServiceManager.getService(actualProject, PhpTestFrameworkSettingsManager.class);
  }

  public PhpTestFrameworkSettingsManager(@Nullable final Project project) {
    // A default project gets no project store and no listeners, so reconciliation never runs for
    // it.
    if (project == null || project.isDefault()) {
      myProjectManager = null;
    }
    else {
      myProjectManager = PhpTestFrameworkProjectSettingsManager.getInstance(project);
      // Both listeners are registered against the project, and each event reruns reconciliation
      // over every known framework.
      PhpInterpretersManagerImpl.getInstance(project).addListener(project, new PhpInterpretersStateListener() {
        @Override
        public void onInterpretersUpdate() {
          resolvePossibleCollisions(project);
        }
      });

      final PhpTestFrameworkStateListener listener = new PhpTestFrameworkStateListener() {
        @Override
        public void onSettingsUpdate() {
          resolvePossibleCollisions(project);
        }
      };

      // The same listener object watches both stores, so an edit on either side rechecks where
      // entries belong.
      myProjectManager.addListener(project, listener);
      myApplicationManager.addListener(project, listener);

      // One pass at construction corrects entries already misplaced in stored state before any
      // caller reads them.
      resolvePossibleCollisions(project);
    }
  }

  private void resolvePossibleCollisions(@NotNull Project project) {
    if (myProjectManager == null) {
      return;
    }
    // The loop walks the union of both stores' frameworks, including types known only through
    // legacy holders in the project store.
    final Set<PhpTestFrameworkType> frameworks = getFrameworks();
    for (PhpTestFrameworkType frameworkType : frameworks) {
      resolvePossibleCollisions(project, frameworkType);
    }
  }

  @NotNull
  public Set<PhpTestFrameworkType> getFrameworks() {
    if (myProjectManager == null) {
      return myApplicationManager.getFrameworks();
    }
    else {
      // The union merges the two type sets, so a type present in both stores is listed once.
      return ContainerUtil.union(myProjectManager.getFrameworks(),
                                 myApplicationManager.getFrameworks());
    }
  }

  /**
   * Reconciles one framework type so that project storage holds only project-level entries and
   * application storage only application-level ones. The first loop looks for an application-level
   * entry sitting in the project store.
   */
  private void resolvePossibleCollisions(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType) {
    if (myProjectManager == null) {
      return;
    }
    boolean projectSpecificConfigFound = false;
    for (PhpTestFrameworkConfiguration configuration : myProjectManager.getConfigurations(frameworkType)) {
      if (!configuration.isProjectLevel()) {
        projectSpecificConfigFound = true;
        break;
      }
    }
    // The project store is in order, so only the application store can hold strays. If it has a
    // project-level entry, re-saving the merged list splits it by level: project [C(project)] with
    // app [A(app), B(project)] gives [C, A, B], saved as project [C, B] and app [A].
    if (!projectSpecificConfigFound) {
      // Trying to set project level settings
      boolean appConfigFound = false;
      for (PhpTestFrameworkConfiguration configuration : myApplicationManager.getConfigurations(frameworkType)) {
        if (configuration.isProjectLevel()) {
          appConfigFound = true;
          break;
        }
      }
      if (appConfigFound) {
        setConfigurations(frameworkType, getConfigurations(frameworkType));
      }
    }
    else {
      // These are the names of application entries that clash with a differing project entry of
      // the same id, collected for the warning.
      final List<String> newConfigurations = new SmartList<>();
      final List<PhpTestFrameworkConfiguration> projectLevel = new ArrayList<>();
      final List<PhpTestFrameworkConfiguration> applicationLevel = new ArrayList<>();
      // Starting from the application store split by level means its own project-level strays also
      // move to the project list.
      for (PhpTestFrameworkConfiguration configuration : myApplicationManager.getConfigurations(frameworkType)) {
        if (configuration.isProjectLevel()) {
          projectLevel.add(configuration);
        }
        else {
          applicationLevel.add(configuration);
        }
      }
      for (PhpTestFrameworkConfiguration config : myProjectManager.getConfigurations(frameworkType)) {
        if (!config.isProjectLevel()) {
          // An application-level entry found in the project store is matched by id against the
          // application store.
          final PhpTestFrameworkConfiguration existingConfig = myApplicationManager.getConfigById(frameworkType, config.getId());
          if (existingConfig != null) {
            // With the same id but different content, the application version keeps its place and
            // the project one survives as a copy from copyWithSettingsSource. When they are equal,
            // the project duplicate is simply dropped.
            if (!existingConfig.equals(config)) {
              final PhpTestFrameworkConfiguration copy = config.copyWithSettingsSource(project);
              // When the copy is null, the project entry is not kept and no name is reported for
              // it.
              if (copy != null) {
                newConfigurations.add(existingConfig.getPresentableName(project));
                projectLevel.add(copy);
              }
            }
          }
          else {
            // No application entry has this id, so the entry moves to the application store
            // unchanged.
            applicationLevel.add(config);
          }
        }
        else {
          projectLevel.add(config);
        }
      }

      // Both stores are overwritten, and an empty list removes the framework key from that store.
      myApplicationManager.setConfigurations(frameworkType, applicationLevel);
      myProjectManager.setConfigurations(frameworkType, projectLevel);

      if (!newConfigurations.isEmpty()) {
        showWarning(project, frameworkType, newConfigurations);
      }
    }
  }

  private static void showWarning(@NotNull final Project project,
                                  @NotNull final PhpTestFrameworkType frameworkType,
                                  @NotNull List<String> newSettings) {
    final String toolName = frameworkType.getDisplayName();
    // The body is HTML: the localized conflict text followed by each name in bold after a line
    // break, so names x and y append <br/><b>'x'</b><br/><b>'y'</b>.
    final StringBuilder builder = new StringBuilder(PhpBundle.message("php.test.framework.interpreter.conflict", toolName));
    for (String name : newSettings) {
      builder.append("<br/>").append("<b>'").append(name).append("'</b>");
    }
    final String title = PhpBundle.message("php.test.framework.interpreter.conflict.title", toolName);
    PhpUnitUtil
      .showWarningBalloon(project, title, builder.toString(), null);
  }

  @State(
    name = "PhpTestFrameworkSettings",
    storages = {
      @Storage("php-test-framework.xml")
    }
  )
  private static class PhpTestFrameworkProjectSettingsManager extends PhpTestFrameworkBaseSettingsManager {
    // This static array of legacy holders is shared by all projects; each names one framework type
    // whose configurations it can still supply for a given project.
    private static final PhpTestFrameworkOldConfigHolder[] ourOldConfigHolder = PhpTestFrameworkOldConfigHolder.getInstances();

    public static PhpTestFrameworkProjectSettingsManager getInstance(@NotNull final Project project) {
      return ServiceManager.getService(project, PhpTestFrameworkProjectSettingsManager.class);
    }

    public PhpTestFrameworkProjectSettingsManager(@NotNull Project project) {
      super(project);
    }

    @NotNull
    @Override
    public Set<PhpTestFrameworkType> getFrameworks() {
      // A new HashSet is built here, so adding holder types does not write into the set returned
      // by super.
      final Set<PhpTestFrameworkType> frameworks = ContainerUtil.newHashSet(super.getFrameworks());
      for (PhpTestFrameworkOldConfigHolder holder : ourOldConfigHolder) {
        frameworks.add(holder.getFrameworkType());
      }
      return frameworks;
    }

    @Nullable
    public PhpTestFrameworkConfiguration getLocalConfig(@NotNull PhpTestFrameworkType frameworkType) {
      // The first configuration flagged local is returned, so only one is reported even if several
      // are stored; the result is null when none is.
      for (PhpTestFrameworkConfiguration configuration : getConfigurations(frameworkType)) {
        if (configuration.isLocal()) {
          return configuration;
        }
      }
      return null;
    }

    @NotNull
    @Override
    public List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType) {
      // Stored state wins. A legacy holder for the same type is used only when state has no
      // entries for it, and with neither, a fresh empty list is returned.
      final List<PhpTestFrameworkConfiguration> configurations = myState.getConfigurationsByKey(frameworkType.getID());
      if (!configurations.isEmpty()) {
        return configurations;
      }
      for (PhpTestFrameworkOldConfigHolder holder : ourOldConfigHolder) {
        if (holder.getFrameworkType().equals(frameworkType)) {
          return holder.getConfigurations(myProject);
        }
      }
      return ContainerUtil.newSmartList();
    }

    @Override
    public void setConfigurations(@NotNull PhpTestFrameworkType frameworkType, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
      // The holder for this type is asked to remove its configurations before state is written,
      // since getConfigurations falls back to the holder whenever the stored list is empty.
      for (PhpTestFrameworkOldConfigHolder holder : ourOldConfigHolder) {
        if (holder.getFrameworkType().equals(frameworkType)) {
          holder.removeAllConfigurations(myProject);
        }
      }
      // An empty list drops the key rather than storing an empty entry.
      if (configurations.isEmpty()) {
        myState.removeConfigurations(frameworkType.getID());
      }
      else {
        myState.setConfigurationsByKey(frameworkType.getID(), configurations);
      }
    }
  }

  /**
   * This shares the state name and file name with the project store. getInstance fetches it as an
   * application service, and unlike the project store it has no legacy fallback.
   */
  @State(
    name = "PhpTestFrameworkSettings",
    storages = {
      @Storage("php-test-framework.xml")
    }
  )
  public static class PhpTestFrameworkApplicationSettingsManager extends PhpTestFrameworkBaseSettingsManager {

    public static PhpTestFrameworkApplicationSettingsManager getInstance() {
      return ServiceManager.getService(PhpTestFrameworkSettingsManager.PhpTestFrameworkApplicationSettingsManager.class);
    }

    @NotNull
    @Override
    public List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType) {
      return myState.getConfigurationsByKey(frameworkType.getID());
    }

    @Override
    public void setConfigurations(@NotNull PhpTestFrameworkType frameworkType, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
      if (configurations.isEmpty()) {
        myState.removeConfigurations(frameworkType.getID());
      }
      else {
        myState.setConfigurationsByKey(frameworkType.getID(), configurations);
      }
    }
  }

  /**
   * Returns a new mutable list with project entries first and application entries after, so
   * callers may add to it and pass it back to setConfigurations.
   */
  public List<PhpTestFrameworkConfiguration> getConfigurations(@NotNull PhpTestFrameworkType frameworkType) {
    List<PhpTestFrameworkConfiguration> result = new ArrayList<>();

    if (myProjectManager != null) {
      result.addAll(myProjectManager.getConfigurations(frameworkType));
    }

    result.addAll(myApplicationManager.getConfigurations(frameworkType));
    return result;
  }

  public void setConfigurations(@NotNull PhpTestFrameworkType frameworkType, @NotNull List<PhpTestFrameworkConfiguration> configurations) {
    // Without a project store, everything goes to the application store, project-level entries
    // included.
    if (myProjectManager == null) {
      myApplicationManager.setConfigurations(frameworkType, configurations);
      return;
    }

    final List<PhpTestFrameworkConfiguration> applicationLevel = new ArrayList<>();
    final List<PhpTestFrameworkConfiguration> projectLevel = new ArrayList<>();

    // Order within each level is kept. Both stores are then overwritten, so a level with no
    // entries in the input is cleared.
    for (PhpTestFrameworkConfiguration config : configurations) {
      if (config.isProjectLevel()) {
        projectLevel.add(config);
      }
      else {
        applicationLevel.add(config);
      }
    }

    myApplicationManager.setConfigurations(frameworkType, applicationLevel);
    myProjectManager.setConfigurations(frameworkType, projectLevel);
  }


  @NotNull
  public List<PhpTestFrameworkConfiguration> getAllConfigurations() {
    final List<PhpTestFrameworkConfiguration> result = new ArrayList<>();
    for (PhpTestFrameworkType frameworkType : getFrameworks()) {
      result.addAll(getConfigurations(frameworkType));
    }
    // PhpUnit settings come from PhpUnitSettingsManager, which is given the real project, or null
    // when there is no project store.
    Project project = myProjectManager != null ? myProjectManager.myProject : null;
    result.addAll(PhpUnitSettingsManager.getInstance(project).getAllSettings());
    return result;
  }

  public void setAllConfigurations(@NotNull final List<PhpTestFrameworkConfiguration> configurations) {
    final Map<PhpTestFrameworkType, List<PhpTestFrameworkConfiguration>> configurationByKey = new HashMap<>();
    // Every known framework starts with an empty list, so a framework absent from the input has
    // its stored entries cleared.
    for (PhpTestFrameworkType frameworkType : getFrameworks()) {
      configurationByKey.put(frameworkType, ContainerUtil.newSmartList());
    }
    final List<PhpUnitSettings> PhpUnitConfig = new ArrayList<>();
    for (PhpTestFrameworkConfiguration config : configurations) {
      // PhpUnitSettings objects go to PhpUnitSettingsManager as one list. Other entries are
      // grouped by their own framework type, and types not yet in the map are added.
      if (config instanceof PhpUnitSettings) {
        PhpUnitConfig.add((PhpUnitSettings)config);
      }
      else {
        final PhpTestFrameworkType type = config.getFrameworkType();
        if (!configurationByKey.containsKey(type)) {
          configurationByKey.put(type, ContainerUtil.newSmartList());
        }
        configurationByKey.get(type).add(config);
      }
    }
    Project project = myProjectManager != null ? myProjectManager.myProject : null;
    PhpUnitSettingsManager.getInstance(project).setSettings(PhpUnitConfig);
    // Each group passes through setConfigurations and is split by level. HashMap iteration means
    // the frameworks are written in no fixed order.
    for (Map.Entry<PhpTestFrameworkType, List<PhpTestFrameworkConfiguration>> entry : configurationByKey.entrySet()) {
      setConfigurations(entry.getKey(), entry.getValue());
    }
  }

  @Nullable
  public PhpTestFrameworkConfiguration getLocalConfig(@NotNull PhpTestFrameworkType frameworkType) {
    // Only the project store is searched, so the default project always gets null.
    if (myProjectManager != null) {
      return myProjectManager.getLocalConfig(frameworkType);
    }
    return null;
  }

  public void setLocalConfig(@NotNull PhpTestFrameworkType frameworkType, @Nullable PhpTestFrameworkConfiguration localConfig) {
    // Every local entry is removed from the combined list and the new one is appended; passing
    // null only removes the local configuration.
    final List<PhpTestFrameworkConfiguration> configs = getConfigurations(frameworkType).stream()
      .filter(config -> !config.isLocal())
      .collect(Collectors.toList());
    if (localConfig != null) {
      configs.add(localConfig);
    }
    setConfigurations(frameworkType, configs);
  }

  /**
   * Settings are kept per interpreter here; the Composer config a caller names doesn't split them further.
   */
  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                @Nullable final PhpInterpreter interpreter,
                                                                @Nullable com.intellij.openapi.vfs.VirtualFile composerConfig) {
    return getOrCreateByInterpreter(frameworkType, interpreter);
  }

  /**
   * Callers pass one more flag (the test run configuration true); what it selects shows in no caller
   * name and no body here, so it is taken and not used.
   */
  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                @Nullable final PhpInterpreter interpreter,
                                                                boolean flag) {
    return getOrCreateByInterpreter(frameworkType, interpreter);
  }

  /** Both of the above (the Behat rerun action passes the base file and the flag). */
  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                @Nullable final PhpInterpreter interpreter,
                                                                @Nullable com.intellij.openapi.vfs.VirtualFile composerConfig,
                                                                boolean flag) {
    return getOrCreateByInterpreter(frameworkType, interpreter);
  }

  @Nullable
  public PhpTestFrameworkConfiguration getConfigByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                              @Nullable final PhpInterpreter interpreter,
                                                              @Nullable com.intellij.openapi.vfs.VirtualFile composerConfig) {
    // The Composer file is not used, so this lookup matches the two-argument form.
    return getConfigByInterpreter(frameworkType, interpreter);
  }

  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                                @Nullable final PhpInterpreter interpreter) {
    // An existing match is returned without touching storage.
    final PhpTestFrameworkConfiguration config = getConfigByInterpreter(frameworkType, interpreter);
    if (config != null) return config;
    final List<PhpTestFrameworkConfigurationFactory> factories = frameworkType.getFactories();
    // Factories are tried in order, and the first non-null result is appended to the combined list
    // and saved through setConfigurations, which files it by its level.
    for (PhpTestFrameworkConfigurationFactory factory : factories) {
      final PhpTestFrameworkConfiguration newConfig = factory.createByInterpreter(interpreter);
      if (newConfig != null) {
        final List<PhpTestFrameworkConfiguration> configurations = getConfigurations(frameworkType);
        configurations.add(newConfig);
        setConfigurations(frameworkType, configurations);
        return newConfig;
      }
    }
    // This is reached only when no factory yields a configuration; with Java assertions enabled it
    // throws AssertionError.
    assert (false);
    return null;
  }

  @Nullable
  public PhpTestFrameworkConfiguration getConfigByInterpreter(@NotNull PhpTestFrameworkType frameworkType,
                                                              @Nullable final PhpInterpreter interpreter) {
    // PhpUnit is answered by PhpUnitSettingsManager and never looks in this class's stores.
    if (frameworkType == PhpUnitFrameworkType.getInstance()) {
      Project project = myProjectManager != null ? myProjectManager.myProject : null;
      return PhpUnitSettingsManager.getInstance(project).getSettingsByInterpreter(interpreter);
    }

    if (interpreter != null && interpreter.isRemote()) {
      // A remote interpreter maps to an id built from its own id, so interpreter id abc gives
      // interpreter-abc. The application store is checked before the project store.
      final String id = "interpreter-" + interpreter.getId();
      PhpTestFrameworkConfiguration config = myApplicationManager.getConfigById(frameworkType, id);
      if (config == null && myProjectManager != null) {
        config = myProjectManager.getConfigById(frameworkType, id);
      }
      return config;
    }
    else {
      // A null or non-remote interpreter uses the local configuration, which is null for the
      // default project.
      return getLocalConfig(frameworkType);
    }
  }
}
