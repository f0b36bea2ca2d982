/*
 * Counts PHP interpreters by how each name compares with the name suggested for it from its cached
 * PhpInfo, once per project for project-level interpreters and once after merging for the rest,
 * which a null project selects. collectUsages(Project) takes the local interpreters as one group
 * and groups remote ones by connection type, and the four-argument overload adds three counters
 * per group to a shared set. The counters split a group into default names (the suggestion itself
 * or the suggestion plus " (n)"), other names that still contain the suggestion, and all remaining
 * names.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.utils.StatisticsUtilKt;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import one.util.streamex.MoreCollectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDefaultNameInterpretersLegacyUsagesCollector extends AbstractProjectsUsagesCollector {
  private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-default-name-interpreters");

  private static final String EXTENDED_NAME = "Extended";
  private static final String DEFAULT_NAME = "Default";

  protected static final String LOCAL = "Local";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GROUP_ID;
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
    // The default project has no interpreters of its own to report, so it contributes nothing.
    return project.isDefault() ? Collections.emptySet() : collectUsages(project);
  }

  @NotNull
  @Override
  protected Set<UsageDescriptor> mergeUsagesPostProcess(@NotNull Set<UsageDescriptor> usagesFromAllProjects) {
    // Passing null makes collectUsages keep only interpreters whose isProjectLevel() is false, so
    // they are counted once here rather than once per project.
    Set<UsageDescriptor> configElement = collectUsages(null);
    return StatisticsUtilKt.merge(usagesFromAllProjects, configElement);
  }

  @NotNull
  public Set<UsageDescriptor> collectUsages(@Nullable Project project) {
    boolean isProjectLevel = project != null;

    PhpInterpretersManager phpInterpretersManager = PhpInterpretersManagerImpl.getInstance(project);
    if (phpInterpretersManager == null) {
      return Collections.emptySet();
    }

    Set<UsageDescriptor> usages = new THashSet<>();

    // Local interpreters form a single group, keyed "Local" below because no connection type is
    // passed.
    List<PhpInterpreter> localInterpreters = phpInterpretersManager.getInterpreters().stream()
      .filter(interpreter -> interpreter.isProjectLevel() == isProjectLevel)
      .filter(interpreter -> !interpreter.isRemote())
      .collect(Collectors.toList());
    collectUsages(project, null, localInterpreters, usages);

    // Remote interpreters are grouped by the connection type in their RemoteSdkAdditionalData, so
    // each type gets its own three counters.
    Map<CredentialsType, List<PhpInterpreter>> remoteInterpretersPerConnectionType = phpInterpretersManager.getInterpreters().stream()
      .filter(interpreter -> interpreter.isProjectLevel() == isProjectLevel)
      .filter(sdk -> sdk.getSdkAdditionalData() instanceof RemoteSdkAdditionalData)
      .collect(Collectors
                 .groupingBy(sdk -> ((RemoteSdkAdditionalData)sdk.getSdkAdditionalData()).getRemoteConnectionType(),
                             Collectors.mapping(Function.identity(), Collectors.toList())));
    for (Map.Entry<CredentialsType, List<PhpInterpreter>> entry : remoteInterpretersPerConnectionType.entrySet()) {
      collectUsages(project, entry.getKey(), entry.getValue(), usages);
    }

    return usages;
  }

  protected void collectUsages(@Nullable Project project,
                               @Nullable CredentialsType remoteConnectionType,
                               @NotNull List<PhpInterpreter> interpreters,
                               @NotNull Set<UsageDescriptor> usages) {
    List<PhpInterpreter> customNames = interpreters.stream()
      .filter(interpreter -> !isDefaultName(project, interpreter))
      .collect(Collectors.toList());
    int customNamesCount = customNames.size();
    // Extended names are counted only among the custom names, so the three counters add up to
    // interpreters.size(): for 5 interpreters with 2 default names, 2 names containing the
    // suggestion and 1 other, this adds "Local Default" 2, "Local Extended" 2 and "Local" 1.
    int customExtendedNamesCount = (int)customNames.stream()
      .filter(interpreter -> isExtendedDefaultName(project, interpreter))
      .collect(MoreCollectors.countingInt());

    String name = remoteConnectionType != null ? remoteConnectionType.getName() : LOCAL;
    usages.add(new UsageDescriptor(name + " " + DEFAULT_NAME, interpreters.size() - customNamesCount));
    usages.add(new UsageDescriptor(name + " " + EXTENDED_NAME, customExtendedNamesCount));
    usages.add(new UsageDescriptor(name, customNamesCount - customExtendedNamesCount));
  }

  /**
   * True when the name equals the suggestion, or is the suggestion followed by a positive counter,
   * such as "PHP 7.4 (2)" for the suggestion "PHP 7.4".
   */
  public static boolean isDefaultName(@Nullable Project project, @NotNull PhpInterpreter interpreter) {
    String interpreterName = interpreter.getName();
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
    String suggestedName = interpreter.getPhpSdkAdditionalData().suggestName(info);
    if (StringUtil.equals(suggestedName, interpreterName)) {
      return true;
    }
    else {
      return StringUtil.startsWith(interpreterName, suggestedName) && isCounterPrefix(interpreterName, suggestedName.length());
    }
  }

  /**
   * index is the length of the suggested name, and the rest of the name must be exactly " (" +
   * positive integer + ")".
   */
  private static boolean isCounterPrefix(@NotNull String name, int index) {
    int length = name.length();
    // At least four characters must follow index: a space, "(", a digit and ")".
    if (length <= index + 3) {
      // wrong format
      return false;
    }
    if (name.charAt(length - 1) != ')' || name.charAt(index) != ' ' || name.charAt(index + 1) != '(') {
      // wrong format
      return false;
    }
    String counterStr = name.substring(index + 2, length - 1);
    try {
      // Integer.valueOf throws on non-numeric or overflowing text, which counts as a wrong format,
      // while "0" or a negative number returns false.
      return Integer.valueOf(counterStr) > 0;
    }
    catch (Exception e) {
      // wrong format
      return false;
    }
  }

  /**
   * Case-insensitive containment, so names such as "my php 7.4 copy" count when the suggestion is
   * "PHP 7.4".
   */
  public static boolean isExtendedDefaultName(@Nullable Project project, @NotNull PhpInterpreter interpreter) {
    PhpInfo info = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName());
    String suggestedName = interpreter.getPhpSdkAdditionalData().suggestName(info);
    return StringUtil.containsIgnoreCase(interpreter.getName(), suggestedName);
  }
}
