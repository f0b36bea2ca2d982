/*
 * Reports, per project, which of a fixed list of PhpStorm attribute names are used in the
 * project's own sources, as one usage-statistics event per name found. getMetrics checks each name
 * with a stub-index lookup and turns each hit into an event carrying that name. The event's name
 * field accepts only values from the same list. Read access and smart mode are both requested
 * because the lookup queries the stub index.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.beans.MetricEvent;
import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId1;
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

final public class PhpJBAttributeUsagesCollector extends ProjectUsagesCollector {
  private static final EventLogGroup GROUP = new EventLogGroup("php.jb.attributes.usages", 2);
  /**
   * Short names only; the lookup adds the \JetBrains\PhpStorm\ namespace to each.
   */
  private static final List<String> JB_ATTRIBUTES = List.of(
      "ArrayShape",
      "Deprecated",
      "ExpectedValues",
      "Immutable",
      "Language",
      "FileReference",
      "NoReturn",
      "Pure"
  );
  /**
   * The allowed-values list limits the "name" field to the entries of JB_ATTRIBUTES.
   */
  private static final EventId1<String> ATTRIBUTE_USAGE =
    GROUP.registerEvent("attribute.usage", EventFields.String("name", JB_ATTRIBUTES));

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  @NotNull
  @Override
  protected Set<MetricEvent> getMetrics(@NotNull Project project) {
    // At most one event per attribute, however often it is used; for example, a project using only
    // Pure and NoReturn yields two events.
    Set<MetricEvent> metrics = JB_ATTRIBUTES.stream()
        .filter(attribute -> usageExistsInSourceCode(project, attribute))
        .map(ATTRIBUTE_USAGE::metric)
        .collect(Collectors.toSet());
    return metrics;
  }

  /**
   * Lowercases the fully qualified name, so "Pure" becomes "\jetbrains\phpstorm\pure", and
   * searches project scope only, leaving libraries out; the Ref holds the flag because the lambda
   * cannot assign a local, and it stays false when nothing matches.
   */
  private static boolean usageExistsInSourceCode(Project project, String attributeName) {
    final Ref<Boolean> res = new Ref<>(false);
    StubIndex.getInstance()
      .processElements(
        PhpAttributeIndex.KEY,
        StringUtil.toLowerCase("\\JetBrains\\PhpStorm\\" + attributeName), project,
        GlobalSearchScope.projectScope(project),
        PhpAttribute.class,
        element -> {
          // one match is enough, stop processing
          res.set(true);
          return false;
        }
      );
    return res.get();
  }


  @Override
  protected boolean requiresReadAccess() {
    return true;
  }

  @Override
  protected boolean requiresSmartMode() {
    return true;
  }
}
