/*
 * Represents one PHP element for code arrangement, with a single type token, a name and a modifier
 * set that can grow. Dependencies are chained: a new dependent is attached behind the entry that
 * last depended on its target, not on the target itself. registerDependent then pushes that newest
 * dependent up through every dependency, so each ancestor records the current tail of its chain.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ModifierAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TypeAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.util.containers.ContainerUtilRt;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpElementArrangementEntry extends DefaultArrangementEntry
  implements TypeAwareArrangementEntry, NameAwareArrangementEntry, ModifierAwareArrangementEntry {

  @NotNull
  private final Set<ArrangementSettingsToken> myModifiers = ContainerUtilRt.newHashSet();
  @NotNull
  private final Set<ArrangementSettingsToken> myType;
  private final String myName;
  @Nullable
  private PhpElementArrangementEntry myLastDependent;

  public PhpElementArrangementEntry(@Nullable final ArrangementEntry parent, @NotNull final ArrangementSettingsToken type,
                                    @NotNull final String name, final int startOffset, final int endOffset, final boolean canBeMatched) {
    super(parent, startOffset, endOffset, canBeMatched);
    // An immutable one-element set, so getType can take its sole element.
    myType = Collections.singleton(type);
    myName = name;
    myLastDependent = null;
  }

  public void addModifiers(@NotNull final Set<ArrangementSettingsToken> modifiers) {
    myModifiers.addAll(modifiers);
  }

  public boolean canUpdateDependence(@Nullable final PhpElementArrangementEntry dependency) {
    // True only for a non-null candidate and only while this entry has no dependencies yet.
    return dependency != null && getDependencies() == null;
  }

  @Override
  public void addDependency(@NotNull final ArrangementEntry dependency) {

    final PhpElementArrangementEntry dep;
    assert dependency instanceof PhpElementArrangementEntry;
    // Example: B on A gives B→A with A.last=B; then C on A gives C→B, and B.last and A.last become
    // C. A later D on A then goes to C.
    final PhpElementArrangementEntry last = ((PhpElementArrangementEntry)dependency).getLastDependent();
    // chain onto the last entry already depending on the given one
    dep = last == null ? (PhpElementArrangementEntry)dependency : last;

    super.addDependency(dep);
    dep.registerDependent(this);
  }

  public void registerDependent(@NotNull final PhpElementArrangementEntry dependent) {

    // Compared by identity. Returning early when the dependent is already recorded stops the
    // upward walk.
    if (myLastDependent != dependent) {
      myLastDependent = dependent;
    }
    else {
      return;
    }

    final List<? extends ArrangementEntry> dependencies = getDependencies();
    if (dependencies == null) return;
    for (ArrangementEntry dependency : dependencies) {
      assert dependency instanceof PhpElementArrangementEntry;
      ((PhpElementArrangementEntry)dependency).registerDependent(dependent);
    }
  }

  @NotNull
  @Override
  public Set<ArrangementSettingsToken> getModifiers() {
    return myModifiers;
  }

  @Nullable
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public Set<ArrangementSettingsToken> getTypes() {
    return myType;
  }

  public ArrangementSettingsToken getType() {
    return myType.iterator().next();
  }

  @Nullable
  public PhpElementArrangementEntry getLastDependent() {
    return myLastDependent;
  }

  @Override
  public String toString() {
    // Shows the half-open offset range, then the lowercased modifiers, type and name.
    return String.format("[%d; %d): %s %s %s", getStartOffset(), getEndOffset(),
                         StringUtil.join(myModifiers, " ").toLowerCase(),
                         getType().toString().toLowerCase(), myName);
  }


}
