/*
 * Holds a framework description together with its commands, and passes the name, invoke text,
 * alias, enabled flag and help through to that description. Every getter and setter for these
 * reads or writes the wrapped FrameworkDescription, so any other holder of that same description
 * sees the changes. Equality compares the descriptions, then matches commands with
 * equalsIgnoreFramework in any order.
 */
package com.jetbrains.php.framework.data;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FrameworkConfigurationDescription {
  private final FrameworkDescription myFramework;
  private final List<FrameworkCommand> myCommands;

  public FrameworkConfigurationDescription(final FrameworkDescription framework, final List<FrameworkCommand> commands) {
    myFramework = framework;
    // The wrapper makes the list read-only through this object; a null list fails here, because
    // Collections.unmodifiableList rejects null.
    myCommands = Collections.unmodifiableList(commands);
  }

  public FrameworkDescription getFramework() {
    return myFramework;
  }

  @NotNull
  public List<FrameworkCommand> getCommands() {
    return myCommands;
  }

  public String getName() {
    return getFramework().getName();
  }

  @Nullable
  public String getInvokeText() {
    return getFramework().getInvokeText();
  }

  @Nullable
  public String getAlias() {
    return getFramework().getAlias();
  }

  public boolean isEnabled() {
    return getFramework().isEnabled();
  }

  public String getHelp() {
    return getFramework().getHelp();
  }

  /**
   * The setters change the shared FrameworkDescription in place; this class keeps no copy of these
   * values.
   */
  public void setName(final String name) {
    getFramework().setName(name);
  }

  public void setInvokeText(final String invokeText) {
    getFramework().setInvokeText(invokeText);
  }

  public void setAlias(final String alias) {
    getFramework().setAlias(alias);
  }

  public void setEnabled(final boolean enabled) {
    getFramework().setEnabled(enabled);
  }

  public FrameworkConfigurationDescription cloneFramework() {
    // Only the description is cloned; the new object wraps the same command list, so the two
    // copies share commands but hold separate descriptions.
    return new FrameworkConfigurationDescription(myFramework.cloneFramework(), myCommands);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final FrameworkConfigurationDescription that = (FrameworkConfigurationDescription)o;

    return (myFramework != null ? myFramework.equals(that.myFramework) : that.myFramework == null) &&
           (myCommands != null ? equalCommandLists(myCommands, that.myCommands) : that.myCommands == null);
  }

  private static boolean equalCommandLists(@NotNull final List<FrameworkCommand> first, @NotNull final List<FrameworkCommand> second) {
    // The sizes must match first. Then each command of the first list needs some match in the
    // second under equalsIgnoreFramework, found by a linear scan, so order is ignored: [a, b] and
    // [b, a] are equal after two scans.
    if (first.size() != second.size()) return false;
    for (FrameworkCommand firstCommand : first) {
      boolean isEqual = false;
      for (FrameworkCommand secondCommand : second) {
        if (firstCommand.equalsIgnoreFramework(secondCommand)) {
          isEqual = true;
          break;
        }
      }
      if (!isEqual) return false;
    }
    return true;
  }

  /**
   * The hash uses only the list's size, which equals also compares, so it ignores order and
   * framework as equals does.
   */
  @Override
  public int hashCode() {
    int result = myFramework != null ? myFramework.hashCode() : 0;
    result = 31 * result + (myCommands != null ? myCommands.size() : 0);
    return result;
  }
}
