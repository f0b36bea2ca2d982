/*
 * Tallies how PHP interpreters that lack a default name are named, for usage statistics. For each
 * such interpreter it counts which keywords its name contains ("php", the words of the credentials
 * type name, and extra protocol words for some types). It also counts whether the name holds the
 * full PHP version from cached phpinfo or only the language-level version parsed from it, and, for
 * remote interpreters, which SDK property values it holds. All counts live in one map per call and
 * become UsageDescriptors keyed "<credentials part>-with-<keyword>". Two nested collectors serve
 * the same shared instance at application level (null project) and per project.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ObjectIntHashMap;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNameInterpretersCollectorHelper extends PhpDefaultNameInterpretersCollectorHelper {
  /**
   * Keeps no per-call state in fields, since all tallies are locals of collectUsages, so both
   * nested collectors can use this one instance.
   */
  private static final PhpNameInterpretersCollectorHelper ourDefaultNameCollector = new PhpNameInterpretersCollectorHelper();
  /**
   * Key suffixes for the two version checks, e.g. a local interpreter gives
   * "local-with-full-version".
   */
  private static final String FULL_VERSION = "full-version";
  private static final String VERSION = "version";

  @Override
  protected void collectUsages(@Nullable Project project,
                               @Nullable CredentialsType credentialsType,
                               @NotNull List<PhpInterpreter> interpreters,
                               @NotNull Set<UsageDescriptor> usages) {
    // Only interpreters for which isDefaultName is false are examined; the others add nothing to
    // any count.
    List<PhpInterpreter> nonDefaultNameInterpreters = interpreters.stream().filter(it -> !isDefaultName(project, it)).collect(Collectors.toList());
    // Maps each keyword to the number of interpreters whose names matched it; a missing key reads
    // as 0 through get(key, 0).
    ObjectIntHashMap<String> stat = new ObjectIntHashMap<>();

    for (PhpInterpreter interpreter : nonDefaultNameInterpreters) {
      String name = interpreter.getName();

      // Matching ignores case, so a name "My-PHP" adds one to "php"; a keyword that occurs twice
      // in one name is still counted once for that interpreter.
      getKeywordsByType(credentialsType)
        .stream()
        .filter(keyword -> StringUtil.containsIgnoreCase(name, keyword))
        .forEach(keyword -> stat.put(keyword, stat.get(keyword, 0) + 1));

      String versionStr = getVersion(project, interpreter);
      if (StringUtil.isNotEmpty(versionStr)) {
        // The full version is tried first, and the language-level check runs only when it fails,
        // so an interpreter adds to at most one of FULL_VERSION and VERSION. For phpinfo version
        // "7.2.5-1", getVersion gives "7.2.5": a name "php 7.2.5" counts as full-version, while
        // "php 7.2" falls through to the parsed language level.
        if (StringUtil.containsIgnoreCase(name, versionStr)) {
          stat.put(FULL_VERSION, stat.get(FULL_VERSION, 0) + 1);
        }
        else {
          PhpLanguageLevel version = PhpLanguageLevel.parse(versionStr);
          if (version != null && StringUtil.containsIgnoreCase(name, version.getVersionString())) {
            stat.put(VERSION, stat.get(VERSION, 0) + 1);
          }
        }
      }
    }

    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    // With no remote interpreter manager, no "ref-" keys are produced.
    if (manager != null) {
      for (PhpInterpreter interpreter : nonDefaultNameInterpreters) {
        PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
        if (data instanceof RemoteSdkAdditionalData) {
          String name = interpreter.getName();
          // Every property whose value occurs in the name adds one to "ref-" plus that property's
          // key, so one interpreter can add to several ref keys.
          Map<String, String> interpreterData = manager.getSdkProperties(data);

          for (Map.Entry<String, String> entry : interpreterData.entrySet()) {
            if (StringUtil.containsIgnoreCase(name, entry.getValue())) {
              String key = "ref-" + entry.getKey();
              stat.put(key, stat.get(key, 0) + 1);
            }
          }
        }
      }
    }

    for (Object keyword : stat.keys()) {
      // A null credentials type is reported as "local"; otherwise the type name is passed through
      // escapeUsageKey. For example, {php=2} with a null type yields "local-with-php" with count
      // 2.
      String credentialTypePart = credentialsType != null ? escapeUsageKey(credentialsType.getName()) : "local";

      String usageKey = credentialTypePart + "-with-" + keyword;
      usages.add(new UsageDescriptor(usageKey, stat.get((String)keyword)));
    }
  }

  @NotNull
  private static List<String> getKeywordsByType(@Nullable CredentialsType credentialsType) {
    // "php" is always the first keyword. The credentials type name is lowercased and split on
    // single spaces, so each word is matched on its own; SSH_HOST also adds "sftp", and
    // WEB_DEPLOYMENT adds "ssh" and "sftp".
    List<String> keywords = ContainerUtil.newSmartList("php");

    if (credentialsType != null) {
      Collections.addAll(keywords, StringUtil.toLowerCase(credentialsType.getName()).split(" "));
    }

    if (credentialsType == CredentialsType.SSH_HOST) {
      keywords.add("sftp");
    }
    else if (credentialsType == CredentialsType.WEB_DEPLOYMENT) {
      keywords.add("ssh");
      keywords.add("sftp");
    }

    return keywords;
  }

  @Nullable
  private static String getVersion(@Nullable Project project, @NotNull PhpInterpreter interpreter) {
    // phpinfo is looked up in the project's cache by interpreter name. The result is null when
    // there is no info or the version is empty; otherwise it is the text before the first '-',
    // e.g. "7.3.0-dev" gives "7.3.0".
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    if (info != null) {
      String fullVersion = info.getVersion();
      if (StringUtil.isNotEmpty(fullVersion)) {
        int index = fullVersion.indexOf("-");
        return index < 0 ? fullVersion : fullVersion.substring(0, index);
      }
    }
    return null;
  }

  /**
   * Application-level statistics: passes a null project to the shared instance.
   */
  public static class ApplicationUsageCollector extends ApplicationUsagesCollector {
    private static final String GROUP_ID = "statistics.php.interpreters.name.ide";

    @NotNull
    @Override
    public Set<UsageDescriptor> getUsages() {
      return ourDefaultNameCollector.collectUsages(null);
    }

    @NotNull
    @Override
    public String getGroupId() {
      return GROUP_ID;
    }
  }

  /**
   * Per-project statistics: passes the given project to the shared instance.
   */
  public static class ProjectUsageCollector extends ProjectUsagesCollector {
    private static final String GROUP_ID = "statistics.php.interpreters.name.project";

    @NotNull
    @Override
    public Set<UsageDescriptor> getUsages(@NotNull Project project) {
      return ourDefaultNameCollector.collectUsages(project);
    }

    @NotNull
    @Override
    public String getGroupId() {
      return GROUP_ID;
    }
  }
}
