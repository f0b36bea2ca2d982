/*
 * Combines several type states with AND semantics: the composite is covered or excluded by a state
 * only when every delegate is. Because ContainerUtil.and returns true on an empty array, a
 * composite with no delegates is covered and excluded by anything.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhpCompositeTypeState extends PhpDfaDelegateBasedTypeState {
  /**
   * The default name joins the delegates' strings with " && ", for example "Composite: A && B".
   */
  public PhpCompositeTypeState(PhpDfaBasedTypeState... delegates) {
    this("Composite: " + StringUtil.join(delegates, delegate -> Objects.toString(delegate), " && "), delegates);
  }
  /**
   * Lets subclasses choose their own name while keeping the delegate array.
   */
  public PhpCompositeTypeState(@NotNull String name, PhpDfaBasedTypeState... delegates) {
    super(name, delegates);
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    return ContainerUtil.and(myDelegates, delegate -> delegate.coveredBy(project, state, global));
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    return ContainerUtil.and(myDelegates, delegate -> delegate.excludedBy(project, state, global));
  }
}
