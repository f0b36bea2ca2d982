/*
 * Counts how many PHP interpreters keep their automatically suggested name, for usage statistics
 * at application and project level. collectUsages(project) keeps the interpreters whose level
 * matches (a null project means application level). It forms one local group and one group per
 * remote credentials type, and gives each group three counters. Names equal to the suggested name,
 * optionally followed by a " (n)" counter, are counted as default. Other names that still contain
 * the suggested name are counted as extended, and the rest are counted as plain. Both nested
 * collectors delegate to one shared instance, passing null or a project.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.internal.statistic.service.fus.collectors.ApplicationUsagesCollector;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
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

public class PhpDefaultNameInterpretersCollectorHelper {

  /**
   * A single stateless instance shared by both nested collectors.
   */
  private static final PhpDefaultNameInterpretersCollectorHelper ourDefaultNameCollector = new PhpDefaultNameInterpretersCollectorHelper();

  private static final String EXTENDED_NAME = "extended";
  private static final String DEFAULT_NAME = "default";
  protected static final String LOCAL = "local";

  @NotNull
  public Set<UsageDescriptor> collectUsages(@Nullable Project project) {
    // Only interpreters whose project-level flag matches this are counted, so application and
    // project statistics do not overlap.
    boolean projectLevel = project != null;
    PhpInterpretersManager interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
    if (interpretersManager == null) {
      return Collections.emptySet();
    }

    final Set<UsageDescriptor> usages = new THashSet<>();

    List<PhpInterpreter> localInterpreters = interpretersManager.getInterpreters()
      .stream().filter(i -> i.isProjectLevel() == projectLevel)
      .filter(i -> !i.isRemote())
      .collect(Collectors.toList());

    // The local group passes a null credentials type, which makes "local" the key prefix.
    collectUsages(project, null, localInterpreters, usages);

    // collect remote
    Map<CredentialsType, List<PhpInterpreter>> remoteInterpreters = interpretersManager.getInterpreters()
      .stream().filter(i -> i.isProjectLevel() == projectLevel)
      .filter(sdk -> sdk.getSdkAdditionalData() instanceof RemoteSdkAdditionalData)
      .collect(Collectors.groupingBy(
        sdk -> ((RemoteSdkAdditionalData)sdk.getSdkAdditionalData()).getRemoteConnectionType(),
        Collectors.mapping(Function.identity(), Collectors.toList())
        ));

    // Each distinct remote connection type gets its own set of three counters.
    for (Map.Entry<CredentialsType, List<PhpInterpreter>> e: remoteInterpreters.entrySet()) {
      collectUsages(project, e.getKey(), e.getValue(), usages);
    }

    return usages;
  }

  protected void collectUsages(@Nullable Project project,
                               @Nullable CredentialsType credentialsType,
                               @NotNull List<PhpInterpreter> interpreters,
                               @NotNull Set<UsageDescriptor> usages) {
    List<PhpInterpreter> notDefault = interpreters
      .stream()
      .filter(i -> !isDefaultName(project, i))
      .collect(Collectors.toList());

    int numNotDefault = notDefault.size();
    // Extended names are counted only among non-default ones, so the three counters split the
    // group. For example, with 5 interpreters, 2 default-named and 1 of the other 3 containing the
    // suggested name, the counters are default 2, extended 1 and plain 2.
    int numExtendedDefault = (int)notDefault.stream().filter((i) -> isExtendedDefaultName(project, i))
                       .collect(MoreCollectors.countingInt());

    // A credentials type named "My Type" becomes the prefix "my-type", giving the keys
    // "my-type-default", "my-type-extended" and "my-type".
    String name = credentialsType != null ? escapeUsageKey(credentialsType.getName()) : LOCAL;
    usages.add(new UsageDescriptor(name + "-" + DEFAULT_NAME, interpreters.size() - numNotDefault));
    usages.add(new UsageDescriptor(name + "-" + EXTENDED_NAME, numExtendedDefault));
    usages.add(new UsageDescriptor(name, numNotDefault - numExtendedDefault));
  }

  @NotNull
  protected static String escapeUsageKey(@NotNull String key) {
    return StringUtil.replace(key.toLowerCase(), " ", "-");
  }

  public static boolean isDefaultName(@Nullable Project project, @NotNull PhpInterpreter interpreter) {
    final String name = interpreter.getName();

    // The suggested name is derived from the PhpInfo cached under the interpreter's current name.
    PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(name);
    String suggestedName = interpreter.getPhpSdkAdditionalData().suggestName(phpInfo);
    if (StringUtil.equals(suggestedName, name)) {
      return true;
    }
    //remove any counter
    return StringUtil.startsWith(name, suggestedName) && isCounterPrefix(name, suggestedName.length());
  }

  /**
   * Checks that the part of name from istart on is exactly " (" then a positive integer then ")".
   * For example, suggested "PHP 7.4" (length 7) and name "PHP 7.4 (2)" (length 11): 11 > 10, the
   * last char is ')', char 7 is ' ', char 8 is '(', and the counter "2" is positive, so the result
   * is true.
   */
  private static boolean isCounterPrefix(@NotNull String name, int istart) {
    int len = name.length();
    // At least one character must sit between the parentheses; "PHP 7.4 ()" has length 10 and
    // fails here.
    if (len <= istart + 3) return false;
    if (name.charAt(len - 1) != ')') return false;
    if (name.charAt(istart) != ' ') return false;
    if (name.charAt(istart + 1) != '(') return false;

    String counter = name.substring(istart + 2, len - 1);
    try {
      int x = Integer.valueOf(counter);
      return x > 0;
    }
    catch (Exception e) {
      return false;
    }
  }

  public static boolean isExtendedDefaultName(@Nullable Project project, @NotNull PhpInterpreter interpeter) {
    PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpeter.getName());
    String suggestedName = interpeter.getPhpSdkAdditionalData().suggestName(phpInfo);
    // Case-insensitive containment is also true for exact default names, which is why
    // collectUsages applies this test only to names that are not default.
    return StringUtil.containsIgnoreCase(interpeter.getName(), suggestedName);
  }

  /**
   * Passes a null project, so only application-level interpreters are counted.
   */
  public static class ApplicationUsageCollector extends ApplicationUsagesCollector {
    private static final String GROUP_ID = "statistics.php.interpreters.default.name.ide";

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
   * Counts the project-level interpreters of the given project.
   */
  public static class ProjectUsageCollector extends ProjectUsagesCollector {
    private static final String GROUP_ID = "statistics.php.interpreters.default.name.project";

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
