/*
 * Arrangement entry for one PHP element, carrying exactly one entry type, a name and a modifier
 * set for rule matching, on top of the default entry's parent, offsets and dependencies. It also
 * records the last entry made to depend on it, which keeps chains of dependencies linear.
 * addDependency attaches a new dependent after the latest existing one instead of to the requested
 * entry, and registerDependent pushes that newest dependent back along the chain.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ModifierAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TypeAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryType;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementModifier;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpElementArrangementEntry extends DefaultArrangementEntry implements TypeAwareArrangementEntry,
                                                                             NameAwareArrangementEntry,
                                                                             ModifierAwareArrangementEntry {
  private final Set<ArrangementModifier> myModifiers = EnumSet.noneOf(ArrangementModifier.class);
  private final Set<ArrangementEntryType> myType;
  private final String myName;
  /**
   * The latest entry that depends on this one, directly or through a later entry in the chain; it
   * is null until one registers.
   */
  private PhpElementArrangementEntry myLastDependent;

  public PhpElementArrangementEntry(@Nullable ArrangementEntry parent,
                                    @NotNull ArrangementEntryType type,
                                    @NotNull String name,
                                    int startOffset,
                                    int endOffset,
                                    boolean canBeMatched) {
    super(parent, startOffset, endOffset, canBeMatched);
    // Being a singleton, getTypes always has exactly one element, and getType returns that
    // element.
    myType = Collections.singleton(type);
    myName = name;
    myLastDependent = null;
  }

  public void addModifiers(@NotNull Set<ArrangementModifier> modifiers) {
    myModifiers.addAll(modifiers);
  }

  /**
   * True only when a candidate exists and this entry has no dependencies recorded yet, so this
   * check lets an entry be tied to a dependency at most once.
   */
  public boolean canUpdateDependence(@Nullable PhpElementArrangementEntry dependency) {
    return dependency != null && getDependencies() == null;
  }

  @Override
  public void addDependency(@NotNull ArrangementEntry dependency) {
    assert dependency instanceof PhpElementArrangementEntry;
    // Example: B already depends on A, so A's last dependent is B. When C asks to depend on A, it
    // is redirected to B, which gives the chain A, B, C. Then B.registerDependent(C) sets B's and
    // A's last dependent to C, so a later D asking for A lands after C.
    final PhpElementArrangementEntry dependentEntry = ((PhpElementArrangementEntry)dependency).getLastDependent();
    dependency = dependentEntry == null ? dependency : dependentEntry;
    super.addDependency(dependency);
    ((PhpElementArrangementEntry)dependency).registerDependent(this);
  }

  public void registerDependent(@NotNull PhpElementArrangementEntry dependent) {
    // Skipping a dependent that is already recorded stops the upward walk from repeating along
    // parts of the chain that are already updated.
    if (myLastDependent != dependent) {
      myLastDependent = dependent;
      List<? extends ArrangementEntry> dependencies = getDependencies();
      if (dependencies == null) {
        return;
      }
      for (ArrangementEntry dependency : dependencies) {
        assert dependency instanceof PhpElementArrangementEntry;
        ((PhpElementArrangementEntry)dependency).registerDependent(dependent);
      }
    }
  }

  @NotNull
  public Set<ArrangementModifier> getModifiers() {
    // Returns the live set, so a caller that changes it changes this entry's modifiers.
    return myModifiers;
  }

  public String getName() {
    return myName;
  }

  @NotNull
  public Set<ArrangementEntryType> getTypes() {
    return myType;
  }

  public ArrangementEntryType getType() {
    return myType.iterator().next();
  }

  public PhpElementArrangementEntry getLastDependent() {
    return myLastDependent;
  }

  @Override
  public String toString() {
    // Produces text such as "[10; 40): public static method foo", with the modifiers in EnumSet
    // declaration order.
    return String
      .format("[%d; %d): %s %s %s", getStartOffset(), getEndOffset(), StringUtil.join(myModifiers, " ").toLowerCase(),
              getType().toString().toLowerCase(), myName == null ? "<no name>" : myName);
  }
}
