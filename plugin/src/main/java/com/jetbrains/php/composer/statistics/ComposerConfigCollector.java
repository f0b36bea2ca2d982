/*
 * Gathers per-project usage statistics about Composer. It reports where composer.json files are
 * and how they are spread, the dependency sync settings, declared and installed packages,
 * repository types and the configured Composer executor. getMetrics gathers the events into one
 * set. The JSON and executor events are always produced, while sync, package, repository and
 * installed-package events appear only when a main config path is set. Package and PHP versions
 * are cut down to major.minor before logging, and config files that fail to read or parse are
 * skipped silently.
 */
package com.jetbrains.php.composer.statistics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.BooleanEventField;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.EventPair;
import com.intellij.internal.statistic.eventLog.events.IntEventField;
import com.intellij.internal.statistic.eventLog.events.StringEventField;
import com.intellij.internal.statistic.eventLog.events.StringListEventField;
import com.intellij.internal.statistic.eventLog.events.VarargEventId;
import com.intellij.internal.statistic.eventLog.validator.rules.impl.LocalFileCustomValidationRule;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.execution.executable.ExecutableComposerExecution;
import com.jetbrains.php.composer.execution.phar.PharComposerExecution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class ComposerConfigCollector extends ProjectUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.composer.config", 9);

  //json
  public static final StringEventField JSON_STATE = EventFields.String("state", List.of("configured", "foundInBaseDir", "foundOutOfBaseDir", "none"));
  /**
   * The counts are logged through RoundedInt fields, so exact subproject numbers are not kept.
   */
  public static final EventField<Integer> JSON_IN_SUBDIRS = EventFields.RoundedInt("json_in_subdirs");
  public static final EventField<Integer> CONFIGURED_SUBPROJECTS = EventFields.RoundedInt("configured_subprojects");
  public static final IntEventField MAX_DEPTH = EventFields.Int("max_depth");
  /**
   * Filled from getPhpVersions and validated against the shared "version" regexp rule.
   */
  public static final StringListEventField PHP_VERSIONS = EventFields.StringListValidatedByRegexp("php_versions", "version");

  private static final VarargEventId JSON = GROUP.registerVarargEvent(
    "json",
    JSON_STATE,
    JSON_IN_SUBDIRS,
    CONFIGURED_SUBPROJECTS,
    MAX_DEPTH,
    PHP_VERSIONS);


  //sync
  private static final EventId2<Boolean, ComposerDataService.SynchronizationState> SYNC =
    GROUP.registerEvent("sync", EventFields.Boolean("libs"), EventFields.Enum("settings", ComposerDataService.SynchronizationState.class));

  //packages
  private static final StringEventField NAME =
    EventFields.StringValidatedByCustomRule("name", "composer_package");
  private static final BooleanEventField DEV = EventFields.Boolean("dev");
  /**
   * Accepts either one of the fixed words or a regexp-validated version; "undefined" is what
   * parseVersions substitutes when a constraint yields nothing.
   */
  private static final StringEventField VERSION = new StringEventField("version") {
    @Override
    public @NotNull List<String> getValidationRule() {
      return List.of("{enum:any|master|branch|undefined}", "{regexp#version}");
    }
  };
  /**
   * Filled from the constraint's toString(), which must produce one of these strings to pass
   * validation.
   */
  private static final StringEventField CONSTRAINT =
    EventFields.String("constraint", List.of(">", ">=", "-", "~", "^", "="));
  private static final VarargEventId PACKAGE = GROUP.registerVarargEvent("package", NAME, DEV, VERSION, CONSTRAINT);

  private static final EventId2<String, String> INSTALLED_PACKAGE =
    GROUP.registerEvent("installed_package", NAME, VERSION);

  //repositories
  private static final StringEventField REPOSITORY_TYPE =
    EventFields.String("repository_type",
                       List.of("composer", "vcs", "git", "svn", "fossil", "hg", "pear", "package", "artifact", "path"));
  /**
   * The type strings are copied unchanged from each "repositories" entry and checked against
   * REPOSITORY_TYPE's list.
   */
  private static final VarargEventId REPOSITORY = GROUP.registerVarargEvent("repository", REPOSITORY_TYPE);


  //executor
  private static final StringEventField TYPE = EventFields.String("type", List.of("unknown", "ExecutableComposerExecution", "PharComposerExecution", "ComposerRemoteInterpreterExecution"));
  private static final BooleanEventField CONFIGURED = EventFields.Boolean("configured");
  private static final BooleanEventField DEFAULT_FIELD = EventFields.Boolean("default");
  /**
   * Added only when the provider reports a non-null interpreter type.
   */
  private static final StringEventField INTERPRETER_TYPE = EventFields.String("interpreterType", List.of("third.party", "unconfigured", "lost", "corrupted", "local", "vagrant", "docker", "docker-compose", "ssh-credentials", "web-deployment"));
  private static final VarargEventId EXECUTOR =
    GROUP.registerVarargEvent("executor", TYPE, CONFIGURED, DEFAULT_FIELD, INTERPRETER_TYPE);


  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @Override
  public @NotNull Set<MetricEvent> getMetrics(@NotNull Project project) {
    // A set, so identical events from several configs, such as the same package, version and
    // constraint, collapse into one.
    Set<MetricEvent> result = new HashSet<>();

    result.add(getJsonMetric(project));

    String mainConfigPath = ComposerConfigManager.getInstance(project).getMainConfigPath();
    // Without a main config path, only the JSON and executor events are reported.
    if (!StringUtil.isEmptyOrSpaces(mainConfigPath)) {
      result.add(getSyncMetrics(project));
      result.addAll(getConfigsMetrics(project));
      result.addAll(getInstalledPackagesMetric(project));
    }

    result.add(getExecutorMetric(project));

    return result;
  }

  MetricEvent getJsonMetric(@NotNull Project project) {
    // Index access needs a read action; allScope also finds composer.json files in libraries.
    Collection<VirtualFile> composerJsonFiles =
      ReadAction.compute(() -> FilenameIndex.getVirtualFilesByName(
        "composer.json", GlobalSearchScope.allScope(project)));
    // Vendor files are dropped by a plain path substring check.
    List<VirtualFile> outsideVendor = ContainerUtil.filter(composerJsonFiles, c -> !c.getPath().contains("/vendor/"));

    ComposerConfigManager configManager = ComposerConfigManager.getInstance(project);
    // Falls back to composer.json in the guessed project directory when the manager has no main
    // config.
    VirtualFile mainConfig = configManager.getMainConfig() != null ? configManager.getMainConfig() : findMainConfig(project);
    // Example: with root/composer.json as main, plus root/a/composer.json and
    // root/vendor/x/composer.json, exactly one subproject remains.
    List<VirtualFile> subProjects = ContainerUtil.filter(outsideVendor, virtualFile -> !virtualFile.equals(mainConfig));
    // The state is computed from the unfiltered list, so vendor files still count toward
    // "foundOutOfBaseDir".
    return JSON.metric(JSON_STATE.with(getComposerJsonStatus(project, composerJsonFiles)),
                       PHP_VERSIONS.with(getPhpVersions(outsideVendor)),
                       CONFIGURED_SUBPROJECTS.with(configManager.getSubProjectConfigs().size()),
                       JSON_IN_SUBDIRS.with(subProjects.size()),
                       MAX_DEPTH.with(countMaxDepth(project, subProjects)));
  }

  /**
   * Depth is the number of '/' in the path relative to the project directory;
   * root/a/b/composer.json gives "a/b/composer.json", which is depth 2. Files outside that
   * directory have no relative path and are dropped. A missing directory or no subprojects gives
   * 0.
   */
  private static int countMaxDepth(@NotNull Project project, List<VirtualFile> subProjects) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) return 0;
    return subProjects.stream().map(v -> VfsUtilCore.getRelativePath(v, projectDir))
      .filter(Objects::nonNull).map(p -> StringUtil.countChars(p, '/')).max(Integer::compare).orElse(0);
  }

  private static List<String> getPhpVersions(@NotNull List<VirtualFile> composerConfigs) {
    // Each file must parse to an object whose "require" is an object holding a "php" entry;
    // anything else is silently dropped. Each constraint then expands into trimmed versions, which
    // are sorted newest first. distinct keeps the first occurrence of each version string, so the
    // result is a list of unique major.minor strings.
    return StreamEx.of(composerConfigs)
        .map(f -> parseJson(f))
        .nonNull()
        .map(json -> ObjectUtils.tryCast(json, JsonObject.class))
        .nonNull()
        .map(json -> ObjectUtils.tryCast(json.get("require"), JsonObject.class))
        .nonNull()
        .map(require -> require.get("php"))
        .nonNull()
        .flatMap(php -> parseVersions(php).stream())
        // newest first
        .sorted((a, b) -> a.getVersion().equals(b.getVersion()) && a.getConstraint() == b.getConstraint()
          ? 0
          : a.isGreaterThan(b) ? -1 : 1)
        .map(ComposerPackageVersion::getVersion)
        .distinct()
        .toList();
  }

  @NotNull
  Set<MetricEvent> getConfigsMetrics(@NotNull Project project) {
    Set<MetricEvent> result = new HashSet<>();
    // Each config the manager returns is read from disk again here; unreadable or non-object files
    // are skipped by the instanceof check.
    for (VirtualFile configFile : ComposerConfigManager.getInstance(project).getAllConfigs()) {
      JsonElement config = parseJson(configFile);
      if (config instanceof JsonObject) {
        JsonObject obj = config.getAsJsonObject();
        addPackages(result, obj.get("require"), false);
        addPackages(result, obj.get("require-dev"), true);
        addRepositories(result, obj.get("repositories"));
      }
    }
    return result;
  }

  private static void addRepositories(@NotNull Set<MetricEvent> result, @Nullable JsonElement repositories) {
    // Only the array form of "repositories" is read; entries that are not objects or lack "type"
    // are ignored.
    if (!(repositories instanceof JsonArray)) return;

    for (JsonElement repository : (JsonArray) repositories) {
      if (repository instanceof JsonObject repositoryObject) {
        JsonElement type = repositoryObject.get("type");
        if (type != null) {
          result.add(REPOSITORY.metric(REPOSITORY_TYPE.with(type.getAsString())));
        }
      }
    }
  }

  /**
   * The require object is read entry by entry, and an entry whose constraint yields several
   * versions produces one package event per version, all sharing the same name and dev flag.
   */
  private static void addPackages(@NotNull Set<MetricEvent> result, @Nullable JsonElement require, boolean isDev) {
    if (require instanceof JsonObject) {
      Set<Map.Entry<String, JsonElement>> entries = ((JsonObject) require).entrySet();

      for (Map.Entry<String, JsonElement> entry : entries) {
        List<EventPair<?>> data = new ArrayList<>();

        data.add(NAME.with(entry.getKey()));
        data.add(DEV.with(isDev));

        List<ComposerPackageVersion> versions = parseVersions(entry.getValue());
        for (ComposerPackageVersion version : versions) {
          // A fresh copy per version keeps the shared name and dev pairs while giving each event
          // its own version and constraint.
          List<EventPair<?>> newData = new ArrayList<>(data);
          newData.add(VERSION.with(version.getVersion()));
          newData.add(CONSTRAINT.with(version.getConstraint().toString()));
          result.add(PACKAGE.metric(newData));
        }
      }
    }
  }

  @VisibleForTesting
  static Collection<MetricEvent> getInstalledPackagesMetric(Project project) {
    return ComposerInstalledPackagesService.getAllInstalledPackages(project).stream()
      .map(e -> INSTALLED_PACKAGE.metric(e.name(), trimMinorVersion(e.version())))
      .collect(Collectors.toSet());
  }

  @NotNull
  private static List<ComposerPackageVersion> parseVersions(@NotNull JsonElement value) {
    // Object or array values are not parsed and yield no versions.
    List<ComposerPackageVersion> versions = value instanceof JsonPrimitive
                                            ? ComposerPackageVersionParser.parseAllVersions(value.getAsString())
                                            : ContainerUtil.emptyList();
    // An empty result becomes a single "undefined" with an EQUAL constraint, so every require
    // entry is still reported.
    if (versions.isEmpty()) {
      return new SmartList<>(new ComposerPackageVersion("undefined", ComposerPackageVersion.PackageVersionConstraint.EQUAL));
    }
    return ContainerUtil.map(versions, v -> trimMinorVersion(v));
  }

  private static ComposerPackageVersion trimMinorVersion(ComposerPackageVersion source) {
    String version = source.getVersion();
    String trimmedVersion = trimMinorVersion(version);
    // The same instance is returned when trimming changes nothing.
    return trimmedVersion.equals(version) ? source : new ComposerPackageVersion(trimmedVersion, source.getConstraint());
  }

  @NotNull
  private static String trimMinorVersion(@NotNull String version) {
    // A leading "v" is stripped first, so "v2.4.1" becomes "2.4.1" and then "2.4". A string that
    // does not parse is returned with only that prefix removed.
    version = StringUtil.trimStart(version,"v");
    Version parsedVersion = Version.parseVersion(version);
    if (parsedVersion != null && parsedVersion.bugfix >= 0) {
      return parsedVersion.major + "." + parsedVersion.minor;
    }
    return version;
  }

  /**
   * Read and JSON syntax errors both turn into null; callers filter nulls or check instanceof.
   */
  private static JsonElement parseJson(@NotNull VirtualFile config) {
    try {
      return ComposerConfigUtils.parseJson(config);
    }
    catch (IOException | JsonParseException ignore) {
    }
    return null;
  }

  /**
   * Protected so a subclass can supply a different path for getComposerJsonStatus.
   */
  protected @Nullable String getPathToConfig(@NotNull Project project) {
    return ComposerConfigManager.getInstance(project).getMainConfigPath();
  }

  private @NotNull String getComposerJsonStatus(@NotNull Project project,
                                                @NotNull Collection<VirtualFile> composerJsonFiles) {
    // The checks run in priority order: configured, then composer.json in the base directory, then
    // any composer.json anywhere (vendor included), and finally "none".
    String path = getPathToConfig(project);
    if (!StringUtil.isEmptyOrSpaces(path)) {
      return "configured";
    }
    if (findMainConfig(project) != null) {
      return "foundInBaseDir";
    }
    return composerJsonFiles.isEmpty() ? "none" : "foundOutOfBaseDir";
  }

  @Nullable
  private static VirtualFile findMainConfig(@NotNull Project project) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return null;
    }
    return projectDir.findChild("composer.json");
  }

  @NotNull
  private static MetricEvent getSyncMetrics(@NotNull Project project) {
    ComposerDataService dataService = ComposerDataService.getInstance(project);
    // Reports whether library sync is on, together with the current synchronization state of the
    // settings.
    return SYNC.metric(dataService.isUpdateLibrary(), dataService.getSynchronizationState());
  }

  @NotNull
  private static MetricEvent getExecutorMetric(@NotNull Project project) {
    List<EventPair<?>> data = new ArrayList<>();
    ComposerDataService dataService = ComposerDataService.getInstance(project);
    ComposerExecution execution = dataService.getComposerExecution();
    // Matched by exact class name, so subclasses of the recognised executions report "unknown".
    // The remote execution is matched by a name string because that class is not referenced as a
    // type here.
    String name = execution.getClass().getName();
    if (execution instanceof ComposerExecutorStatProvider provider &&
        (ExecutableComposerExecution.class.getName().equals(name)
         || PharComposerExecution.class.getName().equals(name)
         || "com.jetbrains.php.remote.composer.ComposerRemoteInterpreterExecution".equals(name))) {
      // Because the class name matched above, this simple name is one of TYPE's allowed values.
      data.add(TYPE.with(provider.getClass().getSimpleName()));
      data.add(CONFIGURED.with(provider.isConfigured()));
      data.add(DEFAULT_FIELD.with(provider.isDefault()));
      String remoteInterpreterType = provider.getRemoteInterpreterType(project);
      if (remoteInterpreterType != null) {
        data.add(INTERPRETER_TYPE.with(remoteInterpreterType));
      }
    } else {
      data.add(TYPE.with("unknown"));
    }
    return EXECUTOR.metric(data);
  }

  /**
   * Custom validation rule behind the NAME field's "composer_package" id. Allowed package names
   * are read from composer_packages.txt, resolved against ComposerConfigCollector.
   */
  public static class ComposerPackageWhitelistRule extends LocalFileCustomValidationRule {
    @SuppressWarnings("unused")
    protected ComposerPackageWhitelistRule() {
      super("composer_package", ComposerConfigCollector.class, "composer_packages.txt");
    }
  }
}
