/*
 * Collects the arrangement entries built for one PHP file into a tree, and passes classes, methods
 * and fields on to grouping rules. The constructor turns each grouping rule into a grouper and
 * drops any rule for which none is created. registerEntry attaches an entry to its parent, or
 * keeps it as a root when there is no parent. registerMethod and registerField also notify every
 * grouper. updateGroupDependencies then lets each grouper add its dependencies.
 */
package com.jetbrains.php.arrangement;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.util.SmartList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrangementInfo {

  /**
   * Filled only by registerMethod, so getEntry returns null for fields, constants, classes and
   * namespaces.
   */
  @NotNull
  private final Map<PsiElement, PhpElementArrangementEntry> myMethodToEntry = new THashMap<PsiElement, PhpElementArrangementEntry>();
  /**
   * Holds only root entries, those registered with a null parent; nested entries are reachable
   * through their parents' children.
   */
  @NotNull
  private final List<PhpElementArrangementEntry> myEntries = new ArrayList<PhpElementArrangementEntry>();
  @NotNull
  private final List<PhpArrangementGrouper> myArrangementGroupers = new SmartList<PhpArrangementGrouper>();

  public PhpArrangementInfo(@Nullable List<ArrangementGroupingRule> groupingRules) {
    if (groupingRules != null) {
      for (ArrangementGroupingRule rule : groupingRules) {
        // A null grouper means the rule is not supported, and the rule is then ignored.
        final PhpArrangementGrouper grouper = PhpArrangementGrouper.createInstance(rule);
        if (grouper != null) {
          myArrangementGroupers.add(grouper);
        }
      }
    }
  }

  @Nullable
  public PhpElementArrangementEntry getEntry(@NotNull PsiElement element) {
    return myMethodToEntry.get(element);
  }

  public List<PhpElementArrangementEntry> getEntries() {
    return myEntries;
  }

  /**
   * Run this once registration is finished, so each grouper works from every entry it was given.
   */
  public void updateGroupDependencies() {
    for (PhpArrangementGrouper builder : myArrangementGroupers) {
      builder.addGroupingDependencies(this);
    }
  }

  public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry, @Nullable PhpElementArrangementEntry parent) {
    // registerEntry does the tree placement; a method additionally becomes findable through
    // getEntry.
    registerEntry(method, entry, parent);
    myMethodToEntry.put(method, entry);
    for (PhpArrangementGrouper builder : myArrangementGroupers) {
      builder.registerMethod(method, entry);
    }
  }

  public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry, @Nullable PhpElementArrangementEntry parent) {
    registerEntry(field, entry, parent);
    for (PhpArrangementGrouper builder : myArrangementGroupers) {
      builder.registerField(field, entry);
    }
  }

  public void registerEntry(@NotNull PsiElement element, @NotNull PhpElementArrangementEntry entry, @Nullable PhpElementArrangementEntry parent) {
    // Classes reach the groupers only through this path, because the visitor calls registerEntry
    // directly for containers.
    if (element instanceof PhpClass) {
      for (PhpArrangementGrouper grouper : myArrangementGroupers) {
        grouper.registerClass((PhpClass)element, entry);
      }
    }
    if (parent == null) {
      myEntries.add(entry);
    } else {
      parent.addChild(entry);
    }
  }

}
