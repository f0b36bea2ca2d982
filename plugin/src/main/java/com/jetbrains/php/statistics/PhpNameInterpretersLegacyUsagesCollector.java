/*
 * Computes the same interpreter-name tallies as the newer helper, but under the legacy
 * "php-name-interpreters" group and with space-separated, readable keys. Interpreters without a
 * default name are checked for keyword matches, for full or language-level version matches from
 * cached phpinfo, and, when remote, for matches with SDK property values. Each matched keyword is
 * counted once per interpreter. The counts are emitted as "<credentials type name or Local> with
 * <keyword>".
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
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

public class PhpNameInterpretersLegacyUsagesCollector extends PhpDefaultNameInterpretersLegacyUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-name-interpreters");
  /**
   * Key suffixes for the two version checks, e.g. "Local with Full Version".
   */
  private static final String FULL_VERSION = "Full Version";
  private static final String VERSION = "Version";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @Override
  protected void collectUsages(@Nullable Project project,
                               @Nullable CredentialsType credentialsType,
                               @NotNull List<PhpInterpreter> interpreters,
                               @NotNull Set<UsageDescriptor> usages) {
    // Interpreters for which isDefaultName is true are dropped before any counting.
    List<PhpInterpreter> nonDefaultNameInterpreters = interpreters.stream().filter(it -> !isDefaultName(project, it)).collect(Collectors.toList());
    ObjectIntHashMap<String> stat = new ObjectIntHashMap<>();

    for (PhpInterpreter interpreter : nonDefaultNameInterpreters) {
      String name = interpreter.getName();

      // Case-insensitive match against "php" and the credentials-derived words; each keyword adds
      // at most one per interpreter.
      getKeywordsByType(credentialsType)
        .stream()
        .filter(keyword -> StringUtil.containsIgnoreCase(name, keyword))
        .forEach(keyword -> stat.put(keyword, stat.get(keyword, 0) + 1));

      String versionStr = getVersion(project, interpreter);
      if (StringUtil.isNotEmpty(versionStr)) {
        // A name containing the full trimmed version, e.g. "7.2.5" from "7.2.5-1", counts only
        // under FULL_VERSION; the language-level check runs only when that fails.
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

    // When the manager is null, no "ref" keys are added.
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    if (manager != null) {
      for (PhpInterpreter interpreter : nonDefaultNameInterpreters) {
        PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
        if (data instanceof RemoteSdkAdditionalData) {
          String name = interpreter.getName();
          Map<String, String> interpreterData = manager.getSdkProperties(data);

          for (Map.Entry<String, String> entry : interpreterData.entrySet()) {
            if (StringUtil.containsIgnoreCase(name, entry.getValue())) {
              // Each property value found in a remote interpreter's name counts under "ref " plus
              // the property key.
              String key = "ref " + entry.getKey();
              stat.put(key, stat.get(key, 0) + 1);
            }
          }
        }
      }
    }

    for (Object keyword : stat.keys()) {
      // The credentials type name is used as is, with no escaping; a null type becomes "Local", so
      // {php=1} yields "Local with php" = 1.
      String credentialTypePart = credentialsType != null ? credentialsType.getName() : "Local";

      String usageKey = credentialTypePart + " with " + keyword;
      usages.add(new UsageDescriptor(usageKey, stat.get((String)keyword)));
    }
  }

  @NotNull
  private static List<String> getKeywordsByType(@Nullable CredentialsType credentialsType) {
    // Starts with "php", adds the lowercased words of the credentials type name, plus "sftp" for
    // SSH_HOST, or "ssh" and "sftp" for WEB_DEPLOYMENT.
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
    // Returns null without phpinfo or with an empty version; otherwise it cuts at the first '-',
    // so "7.3.0-dev" becomes "7.3.0".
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
}
