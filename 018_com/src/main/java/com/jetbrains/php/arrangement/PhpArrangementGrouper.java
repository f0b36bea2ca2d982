/*
 * Links PHP arrangement entries to one another so that related members stay next to each other
 * when code is rearranged. The factory picks one of three groupers from the grouping rule. The
 * caller registers each class, method and field as its entry is built, then calls
 * addGroupingDependencies with the full arrangement info. That call turns the collected data into
 * addDependency links, so each dependent entry is placed after the entry it depends on.
 * Getter/setter grouping pairs accessors, overridden-method grouping chains overrides of the same
 * base class, and dependent-method grouping follows same-class method calls depth-first or
 * breadth-first.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryType;
import com.intellij.psi.codeStyle.arrangement.order.ArrangementEntryOrderType;
import com.intellij.util.containers.LinkedMultiMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpArrangementGrouper {

  @Nullable
  public static PhpArrangementGrouper createInstance(@NotNull ArrangementGroupingRule rule) {
    // Any grouping type other than the three handled here yields null, so callers must check the
    // result before registering anything.
    switch (rule.getGroupingType()) {
      case GETTERS_AND_SETTERS:
        return new PhpGettersAndSettersGrouper();
      case OVERRIDDEN_METHODS:
        return new PhpOverriddenMethodGrouper(rule.getOrderType());
      case DEPENDENT_METHODS:
        return new PhpMethodDependenciesGrouper(rule.getOrderType());
      default:
        return null;
    }
  }

  public abstract void addGroupingDependencies(@NotNull PhpArrangementInfo info);

  /**
   * Does nothing by default; only the getter/setter grouper uses class registration, to pair the
   * magic accessors.
   */
  public void registerClass(@NotNull PhpClass clazz, @NotNull PhpElementArrangementEntry entry) {

  }

  public abstract void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry);

  public abstract void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry);

  private static class PhpGettersAndSettersGrouper extends PhpArrangementGrouper {

    /**
     * Filled during registration and read only in addGroupingDependencies, so every register call
     * must come before that call.
     */
    private final List<PhpGetterSetterArrangementInfo> myGetterSetterInfos = new ArrayList<>();

    private PhpGettersAndSettersGrouper() {
    }

    @Override
    public void addGroupingDependencies(final @NotNull PhpArrangementInfo info) {
      for (PhpGetterSetterArrangementInfo getterSetterInfo : myGetterSetterInfos) {
        PhpElementArrangementEntry getter = info.getEntry(getterSetterInfo.getGetter());
        PhpElementArrangementEntry setter = info.getEntry(getterSetterInfo.getSetter());

        // The getter may have no entry in info. The assert relies on canUpdateDependence returning
        // false for a null argument.
        if (setter != null && setter.canUpdateDependence(getter)) {
          assert getter != null;
          // The setter depends on the getter, so it is arranged after it.
          setter.addDependency(getter);
        }
      }
    }

    @Override
    public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry) {
    }

    @Override
    public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry) {
      // A pair is recorded only when both accessors are found; a field with only a getter adds
      // nothing.
      Method getter = PhpCodeUtil.findGetter(field);
      if (getter != null) {
        Method setter = PhpCodeUtil.findSetter(field);
        if (setter != null) {
          myGetterSetterInfos.add(new PhpGetterSetterArrangementInfo(getter, setter));
        }
      }
    }

    @Override
    public void registerClass(@NotNull PhpClass clazz, @NotNull PhpElementArrangementEntry entry) {
      // The same pairing applied to the magic __get and __set methods; both must be found in the
      // class.
      Method getter = clazz.findOwnMethodByName("__get");
      if (getter != null) {
        Method setter = clazz.findOwnMethodByName("__set");
        if (setter != null) {
          myGetterSetterInfos.add(new PhpGetterSetterArrangementInfo(getter, setter));
        }
      }
    }

    private static class PhpGetterSetterArrangementInfo {

      private final Method myGetter;
      private final Method mySetter;

      public PhpGetterSetterArrangementInfo(Method getter, Method setter) {
        myGetter = getter;
        mySetter = setter;
      }

      @NotNull
      public Method getGetter() {
        return myGetter;
      }

      @NotNull
      public Method getSetter() {
        return mySetter;
      }
    }
  }

  private static class PhpOverriddenMethodGrouper extends PhpArrangementGrouper {

    /**
     * Keyed by the base class FQN. The linked map keeps keys and values in registration order,
     * which is the chain order unless sorting by name.
     */
    private final MultiMap<String, PhpElementArrangementEntry> myOverriddenMethods = new LinkedMultiMap<>();
    private final ArrangementEntryOrderType myOrderType;

    private PhpOverriddenMethodGrouper(ArrangementEntryOrderType orderType) {
      myOrderType = orderType;
    }

    @Override
    public void addGroupingDependencies(@NotNull PhpArrangementInfo info) {
      // Within each base class the entries form a chain, each depending on the one before: entries
      // a, b, c give b after a and c after b.
      for (Map.Entry<String, Collection<PhpElementArrangementEntry>> overridden : myOverriddenMethods.entrySet()) {
        PhpElementArrangementEntry previous = null;

        List<PhpElementArrangementEntry> values = new ArrayList<>();
        values.addAll(overridden.getValue());
        // Sorts only for BY_NAME; any other order type keeps registration order.
        sortByType(values);

        for (PhpElementArrangementEntry entry : values) {
          // For the first entry previous is null, and the assert relies on canUpdateDependence
          // rejecting null.
          if (entry.canUpdateDependence(previous)) {
            assert previous != null;
            entry.addDependency(previous);
          }
          previous = entry;
        }
      }
    }

    @Override
    public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry) {
      // Entries of any other type are not grouped as overrides.
      if (entry.getType() == ArrangementEntryType.METHOD) {
        processOverriddenMethod(method, entry);
      }
    }

    @Override
    public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry) {
    }


    private void sortByType(@NotNull List<PhpElementArrangementEntry> entries) {
      if (myOrderType == ArrangementEntryOrderType.BY_NAME) {
        Collections.sort(entries, new Comparator<PhpElementArrangementEntry>() {
          @Override
          public int compare(PhpElementArrangementEntry entry1, PhpElementArrangementEntry entry2) {
            String name = entry1.getName();
            // An entry with a null name sorts before the one it is compared with.
            return name == null ? -1 : name.compareTo(entry2.getName());
          }
        });
      }
    }

    private void processOverriddenMethod(@NotNull final Method method, @NotNull PhpElementArrangementEntry entry) {
      // Elements that are not physical get no group.
      if (!method.isPhysical()) {
        return;
      }

      final Ref<String> supperClassNameRef = new Ref<String>(null);

      // Returning false ends the walk at the first super member reported, so the group key is that
      // member's base class.
      PhpClassHierarchyUtils.processSuperMembers(method, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
          supperClassNameRef.set(baseClass.getFQN());
          return false;
        }
      });

      // A method that overrides nothing joins no group.
      if (!supperClassNameRef.isNull()) {
        myOverriddenMethods.putValue(supperClassNameRef.get(), entry);
      }
    }
  }

  private static class PhpMethodDependenciesGrouper extends PhpArrangementGrouper {

    /**
     * Maps each method to the same-class methods it calls, as PSI elements, in registration order.
     */
    private final MultiMap<PsiElement, PsiElement> myDependencies = new LinkedMultiMap<>();
    /**
     * Methods that were not called by any method recorded at the time they were registered.
     */
    private final Set<PsiElement> myDependenciesRoots = new LinkedHashSet<>();
    /**
     * Set on each registration so that the entry-level structures below are rebuilt lazily on the
     * next read.
     */
    private boolean myRebuildDependencies = false;

    /**
     * Entry-level copies of the two PSI structures above, built by rebuildDependencies.
     */
    private final MultiMap<PhpElementArrangementEntry, PhpElementArrangementEntry> myDependencyEntries = new MultiMap<>();
    private final List<PhpElementArrangementEntry> myDependencyEntryRoots = new ArrayList<>();

    private final ArrangementEntryOrderType myOrderType;

    private PhpMethodDependenciesGrouper(ArrangementEntryOrderType orderType) {
      myOrderType = orderType;
    }

    @Override
    public void addGroupingDependencies(@NotNull PhpArrangementInfo info) {
      // Order types other than DEPTH_FIRST and BREADTH_FIRST add no links.
      switch (myOrderType) {
        case DEPTH_FIRST:
          for (PhpElementArrangementEntry root : getDependencyRoots(info)) {
            setupDepthFirstDependency(info, root);
          }
          break;
        case BREADTH_FIRST:
          for (PhpElementArrangementEntry root : getDependencyRoots(info)) {
            setupBreadthFirstDependency(info, root);
          }
          break;
      }
    }

    public List<PhpElementArrangementEntry> getDependencyRoots(@NotNull PhpArrangementInfo info) {
      if (myRebuildDependencies) {
        rebuildDependencies(info);
      }

      return myDependencyEntryRoots;
    }

    public Collection<PhpElementArrangementEntry> getDependencies(@NotNull PhpArrangementInfo info, @NotNull PhpElementArrangementEntry entry) {
      if (myRebuildDependencies) {
        rebuildDependencies(info);
      }

      return myDependencyEntries.get(entry);
    }

    /**
     * Translates the PSI maps into entry maps. Elements without an entry in info are dropped.
     * Roots come out in myDependencies key order, not in myDependenciesRoots order.
     */
    private void rebuildDependencies(@NotNull PhpArrangementInfo info) {
      myDependencyEntries.clear();
      myDependencyEntryRoots.clear();

      for (Map.Entry<PsiElement, Collection<PsiElement>> element : myDependencies.entrySet()) {
        PhpElementArrangementEntry rootEntry = info.getEntry(element.getKey());
        if (rootEntry != null) {
          List<PhpElementArrangementEntry> entries = convertElementsToEntries(info, element.getKey());
          myDependencyEntries.put(rootEntry, entries);

          if (myDependenciesRoots.contains(element.getKey())) {
            myDependencyEntryRoots.add(rootEntry);
          }
        }
      }

      myRebuildDependencies = false;
    }

    private List<PhpElementArrangementEntry> convertElementsToEntries(@NotNull PhpArrangementInfo info, @NotNull PsiElement root) {
      List<PhpElementArrangementEntry> entries = new ArrayList<>();

      for (PsiElement element : myDependencies.get(root)) {
        PhpElementArrangementEntry entry = info.getEntry(element);
        if (entry != null) {
          entries.add(entry);
        }
      }

      return entries;
    }

    /**
     * Links each callee after the last entry placed in the previous callee's subtree and returns
     * the last entry placed. Example: A calls B and C, B calls D. Then B follows A, D follows B, D
     * is returned, and C follows D, giving A, B, D, C.
     */
    private PhpElementArrangementEntry setupDepthFirstDependency(@NotNull PhpArrangementInfo info, @NotNull PhpElementArrangementEntry entry) {
      PhpElementArrangementEntry previous = entry;

      for (PhpElementArrangementEntry current : getDependencies(info, entry)) {
        // Skips a link when previous already depends on current, directly or transitively, which
        // would close a loop.
        if (current.canUpdateDependence(previous) && !hasCircularDependency(current, previous)) {
          current.addDependency(previous);

          previous = setupDepthFirstDependency(info, current);
        }
      }

      return previous;
    }

    /**
     * Places the entries level by level, with each linked dependency following the one before. The
     * same example (A calls B and C, B calls D) gives B after A and C after B, then D after C, so
     * A, B, C, D. Only entries actually linked are queued, so an entry rejected by a check is not
     * expanded.
     */
    private void setupBreadthFirstDependency(@NotNull PhpArrangementInfo info, @NotNull PhpElementArrangementEntry entry) {
      PhpElementArrangementEntry previous = entry;

      Deque<PhpElementArrangementEntry> toProcess = new ArrayDeque<>();
      toProcess.add(entry);

      while (!toProcess.isEmpty()) {
        PhpElementArrangementEntry current = toProcess.removeFirst();

        for (PhpElementArrangementEntry dependency : getDependencies(info, current)) {
          if (dependency.canUpdateDependence(previous) && !hasCircularDependency(dependency, previous)) {
            dependency.addDependency(previous);
            toProcess.addLast(dependency);
            previous = dependency;
          }
        }
      }
    }

    /**
     * Recursively walks previous's dependency chain looking for current; a null previous or an
     * empty chain yields false. Recursion depth grows with the chain length.
     */
    private static boolean hasCircularDependency(@NotNull PhpElementArrangementEntry current, @Nullable PhpElementArrangementEntry previous) {
      List<? extends ArrangementEntry> dependencies = previous == null ? null : previous.getDependencies();
      if (dependencies != null) {
        for (ArrangementEntry entry : dependencies) {
          if (entry == current || hasCircularDependency(current, (PhpElementArrangementEntry)entry)) {
            return true;
          }
        }
      }

      return false;
    }

    @Override
    public void registerMethod(@NotNull final Method method, @NotNull PhpElementArrangementEntry entry) {
      processMethodDependencies(method);
    }

    @Override
    public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry) {

    }


    private void processMethodDependencies(@NotNull final Method method) {
      final PhpClass clazz = method.getContainingClass();
      // Methods outside a class, or whose class has no FQN, record no dependencies.
      final CharSequence fqn = clazz == null ? null : clazz.getFQN();
      if (fqn != null) {
        final List<PsiElement> dependent = new ArrayList<>();
        method.acceptChildren(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpMethodReference(MethodReference reference) {
            PsiElement element = reference.resolve();

            // Self-calls are excluded, and only calls resolving to a method of a class with the
            // same FQN count.
            if (element instanceof Method && !method.equals(element)) {
              PhpClass containingClass = ((Method)element).getContainingClass();
              if (containingClass != null && PhpLangUtil.equalsClassNames(fqn, containingClass.getFQN())) {
                dependent.add(element);
              }
            }

            // Continues into nested children so that calls inside the reference, such as in its
            // arguments, are also found.
            super.visitPhpMethodReference(reference);
          }
        });

        myRebuildDependencies = true;
        myDependencies.putValues(method, dependent);

        // A method already listed as a callee is not a root. A new root strips root status from
        // its own callees.
        if (shouldBeDependenceRoot(method)) {
          myDependenciesRoots.removeAll(dependent);
          myDependenciesRoots.add(method);
        }
      }
    }

    /**
     * Linear scan over every recorded callee of every method.
     */
    private boolean shouldBeDependenceRoot(@NotNull Method method) {
      for (PsiElement dependence : myDependencies.values()) {
        if (dependence.equals(method)) {
          return false;
        }
      }

      return true;
    }
  }
}
