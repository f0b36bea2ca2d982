/*
 * Links PHP arrangement entries to one another so that related class members stay together when
 * the arranger reorders a class. A factory turns a grouping rule into one of three groupers. Each
 * grouper collects data through registerClass, registerMethod and registerField while a class is
 * parsed. Then addGroupingDependencies turns that data into addDependency calls, made only where
 * canUpdateDependence allows. The groupers handle getter/setter pairs, methods that override the
 * same base class, and methods that call each other within one class. All state lives in the
 * grouper instance, so registration has to happen before addGroupingDependencies.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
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

import gnu.trove.THashSet;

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

/**
 * Holds grouper which set grouping dependencies to arrangement entries.
 */
public abstract class PhpArrangementGrouper
{
	/**
	 * Returns null for any grouping type other than the three handled here, so callers must check
	 * for null. Only the override and dependency groupers receive the rule's order type.
	 */
	@Nullable
	public static PhpArrangementGrouper createInstance(@NotNull ArrangementGroupingRule rule)
	{
		ArrangementSettingsToken type = rule.getGroupingType();
		if(StdArrangementTokens.Grouping.GETTERS_AND_SETTERS.equals(type))
		{
			return new PhpGettersAndSettersGrouper();
		}
		else if(StdArrangementTokens.Grouping.OVERRIDDEN_METHODS.equals(type))
		{
			return new PhpOverriddenMethodGrouper(rule.getOrderType());
		}
		else if(StdArrangementTokens.Grouping.DEPENDENT_METHODS.equals(type))
		{
			return new PhpMethodDependenciesGrouper(rule.getOrderType());
		}
		return null;
	}

	/**
	 * Operates after parsing class element. Add grouping dependencies between elements in this class.
	 */
	public abstract void addGroupingDependencies(@NotNull PhpArrangementInfo info);

	/**
	 * Does nothing by default. Only the getter/setter grouper overrides it, to pair the class's
	 * magic accessors.
	 */
	public void registerClass(@NotNull PhpClass aClass, @NotNull PhpElementArrangementEntry entry)
	{
	}

	public abstract void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry);

	public abstract void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry);

	private static class PhpGettersAndSettersGrouper extends PhpArrangementGrouper
	{
		private final Set<PhpGetterSetterArrangementInfo> myGetterSetterInfos = new THashSet<PhpGetterSetterArrangementInfo>();

		@Override
		public void addGroupingDependencies(@NotNull PhpArrangementInfo info)
		{
			for(PhpGetterSetterArrangementInfo getterSetterInfo : myGetterSetterInfos)
			{
				// getEntry can return null when a method has no entry in this info. The setter is
				// the entry that gets the dependency, and the assert records that a true result
				// from canUpdateDependence implies the getter entry exists.
				PhpElementArrangementEntry getter = info.getEntry(getterSetterInfo.getGetter());
				PhpElementArrangementEntry setter = info.getEntry(getterSetterInfo.getSetter());
				if(setter != null && setter.canUpdateDependence(getter))
				{
					assert getter != null;
					setter.addDependency(getter);
				}
			}
		}

		@Override
		public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry)
		{
		}

		@Override
		public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry)
		{
			// A pair is recorded only when PhpCodeUtil finds both a getter and a setter for the
			// field. A field with just one of them adds nothing.
			Method getter = PhpCodeUtil.findGetter(field);
			if(getter != null)
			{
				Method setter = PhpCodeUtil.findSetter(field);
				if(setter != null)
				{
					myGetterSetterInfos.add(new PhpGetterSetterArrangementInfo(getter, setter));
				}
			}
		}

		@Override
		public void registerClass(@NotNull PhpClass clazz, @NotNull PhpElementArrangementEntry entry)
		{
			// Looks only at methods declared in this class, not inherited ones. __get and __set
			// form a pair only when both are present.
			Method getter = clazz.findOwnMethodByName("__get");
			if(getter != null)
			{
				Method setter = clazz.findOwnMethodByName("__set");
				if(setter != null)
				{
					myGetterSetterInfos.add(new PhpGetterSetterArrangementInfo(getter, setter));
				}
			}
		}

		private static class PhpGetterSetterArrangementInfo
		{
			private final Method myGetter;
			private final Method mySetter;

			public PhpGetterSetterArrangementInfo(Method getter, Method setter)
			{
				myGetter = getter;
				mySetter = setter;
			}

			@NotNull
			public Method getGetter()
			{
				// A local copy shadows the field. The constructor accepts null, so a null accessor
				// first shows up here as an IllegalStateException.
				Method myGetter = this.myGetter;
				if(myGetter == null)
				{
					throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/arrangement/PhpArrangementGrouper$PhpGettersAndSettersGrouper$PhpGetterSetterArrangementInfo", "getGetter"));
				}
				return myGetter;
			}

			@NotNull
			public Method getSetter()
			{
				Method mySetter = this.mySetter;
				if(mySetter == null)
				{
					throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/arrangement/PhpArrangementGrouper$PhpGettersAndSettersGrouper$PhpGetterSetterArrangementInfo", "getSetter"));
				}
				return mySetter;
			}
		}
	}

	private static class PhpOverriddenMethodGrouper extends PhpArrangementGrouper
	{
		/**
		 * Keys are the base class FQNs, and each value is the list of entries whose methods
		 * override a member of that class. LinkedMultiMap keeps keys in insertion order, so
		 * buckets are processed in the order they were first registered.
		 */
		private final MultiMap<String, PhpElementArrangementEntry> myOverriddenMethods = new LinkedMultiMap<String, PhpElementArrangementEntry>();
		private final ArrangementSettingsToken myOrderType;

		private PhpOverriddenMethodGrouper(ArrangementSettingsToken orderType)
		{
			myOrderType = orderType;
		}

		@Override
		public void addGroupingDependencies(@NotNull PhpArrangementInfo info)
		{
			for(Map.Entry<String, Collection<PhpElementArrangementEntry>> overridden : myOverriddenMethods.entrySet())
			{
				// Chains the entries of a bucket. For sorted entries A, B, C, B is offered A and C
				// is offered B. The first entry is offered null.
				PhpElementArrangementEntry previous = null;
				// Copies the bucket so that sorting does not reorder the multimap's own
				// collection.
				List<PhpElementArrangementEntry> values = new ArrayList<PhpElementArrangementEntry>();
				values.addAll(overridden.getValue());
				sortByType(values);
				for(PhpElementArrangementEntry entry : values)
				{
					if(entry.canUpdateDependence(previous))
					{
						assert previous != null;
						entry.addDependency(previous);
					}
					previous = entry;
				}
			}
		}

		@Override
		public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry)
		{
			// Only entries typed as METHOD are considered for override grouping.
			if(StdArrangementTokens.EntryType.METHOD.equals(entry.getType()))
			{
				processOverriddenMethod(method, entry);
			}
		}

		@Override
		public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry)
		{
		}

		/**
		 * Sorts only for BY_NAME. Every other order type leaves entries in registration order.
		 */
		private void sortByType(@NotNull List<PhpElementArrangementEntry> entries)
		{
			if(StdArrangementTokens.Order.BY_NAME.equals(myOrderType))
			{
				Collections.sort(entries, new Comparator<PhpElementArrangementEntry>()
				{
					@Override
					public int compare(PhpElementArrangementEntry e1, PhpElementArrangementEntry e2)
					{
						String name = e1.getName();
						// An entry whose own name is null compares as less than the other entry.
						return name == null ? -1 : name.compareTo(e2.getName());
					}
				});
			}
		}

		private void processOverriddenMethod(@NotNull Method method, @NotNull final PhpElementArrangementEntry entry)
		{
			// Non-physical methods are skipped and never join an override bucket.
			if(!method.isPhysical())
			{
				return;
			}
			// Returning false from the processor stops the walk. The key is therefore the base
			// class of the first super member reported.
			final Ref<String> supperClassNameRef = new Ref<String>(null);
			PhpClassHierarchyUtils.processSuperMembers(method, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor()
			{
				@Override
				public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass)
				{
					supperClassNameRef.set(baseClass.getFQN());
					return false;
				}
			});
			if(!supperClassNameRef.isNull())
			{
				myOverriddenMethods.putValue(supperClassNameRef.get(), entry);
			}
		}
	}

	private static class PhpMethodDependenciesGrouper extends PhpArrangementGrouper
	{
		/**
		 * Maps each registered method to the same-class methods it calls. The PSI graph is kept
		 * separately from the entry graph that is later rebuilt from it.
		 */
		private final MultiMap<PsiElement, PsiElement> myDependencies = new LinkedMultiMap<PsiElement, PsiElement>();
		/**
		 * Holds methods that no earlier-registered method calls, in registration order.
		 */
		private final Set<PsiElement> myDependenciesRoots = new LinkedHashSet<PsiElement>();
		private final MultiMap<PhpElementArrangementEntry, PhpElementArrangementEntry> myDependencyEntries = new MultiMap<PhpElementArrangementEntry, PhpElementArrangementEntry>();
		private final List<PhpElementArrangementEntry> myDependencyEntryRoots = new ArrayList<PhpElementArrangementEntry>();
		private final ArrangementSettingsToken myOrderType;
		/**
		 * Set by each registration and cleared by rebuildDependencies, so the entry maps are
		 * recomputed lazily on first read.
		 */
		private boolean myRebuildDependencies = false;

		private PhpMethodDependenciesGrouper(ArrangementSettingsToken orderType)
		{
			myOrderType = orderType;
		}

		@Override
		public void addGroupingDependencies(@NotNull PhpArrangementInfo info)
		{
			// Order types other than DEPTH_FIRST and BREADTH_FIRST add no dependencies.
			if(StdArrangementTokens.Order.DEPTH_FIRST.equals(myOrderType))
			{
				for(PhpElementArrangementEntry root : getDependencyRoots(info))
				{
					setupDepthFirstDependency(info, root);
				}
			}
			else if(StdArrangementTokens.Order.BREADTH_FIRST.equals(myOrderType))
			{
				for(PhpElementArrangementEntry root : getDependencyRoots(info))
				{
					setupBreadthFirstDependency(info, root);
				}
			}
		}

		public List<PhpElementArrangementEntry> getDependencyRoots(@NotNull PhpArrangementInfo info)
		{
			if(myRebuildDependencies)
			{
				rebuildDependencies(info);
			}
			return myDependencyEntryRoots;
		}

		public Collection<PhpElementArrangementEntry> getDependencies(@NotNull PhpArrangementInfo info, @NotNull PhpElementArrangementEntry entry)
		{
			if(myRebuildDependencies)
			{
				rebuildDependencies(info);
			}
			return myDependencyEntries.get(entry);
		}

		/**
		 * Rebuilds the entry graph from the PSI graph. Any caller or callee that has no entry in
		 * info is dropped. A root is kept only if it also appears as a key with an entry.
		 */
		private void rebuildDependencies(@NotNull PhpArrangementInfo info)
		{
			myDependencyEntries.clear();
			myDependencyEntryRoots.clear();
			for(Map.Entry<PsiElement, Collection<PsiElement>> element : myDependencies.entrySet())
			{
				PhpElementArrangementEntry rootEntry = info.getEntry(element.getKey());
				if(rootEntry != null)
				{
					List<PhpElementArrangementEntry> entries = convertElementsToEntries(info, element.getKey());
					// put replaces any earlier list stored for the same root entry.
					myDependencyEntries.put(rootEntry, entries);
					if(myDependenciesRoots.contains(element.getKey()))
					{
						myDependencyEntryRoots.add(rootEntry);
					}
				}
			}
			myRebuildDependencies = false;
		}

		private List<PhpElementArrangementEntry> convertElementsToEntries(@NotNull PhpArrangementInfo info, @NotNull PsiElement root)
		{
			List<PhpElementArrangementEntry> entries = new ArrayList<PhpElementArrangementEntry>();
			for(PsiElement element : myDependencies.get(root))
			{
				PhpElementArrangementEntry entry = info.getEntry(element);
				if(entry != null)
				{
					entries.add(entry);
				}
			}
			return entries;
		}

		/**
		 * Returns the last entry linked in the subtree so the next callee hangs off it. Suppose R
		 * calls A and B, and A calls C. Then A depends on R, C on A, and B on C, which gives the
		 * order R, A, C, B.
		 */
		private PhpElementArrangementEntry setupDepthFirstDependency(@NotNull PhpArrangementInfo info,
				@NotNull PhpElementArrangementEntry entry)
		{
			PhpElementArrangementEntry previous = entry;
			for(PhpElementArrangementEntry current : getDependencies(info, entry))
			{
				if(current.canUpdateDependence(previous) && !hasCircularDependency(current, previous))
				{
					current.addDependency(previous);
					previous = setupDepthFirstDependency(info, current);
				}
			}
			return previous;
		}

		/**
		 * Links callees level by level. Each newly linked entry becomes the previous one. Suppose
		 * R calls A and B, and A calls C. Then A depends on R, B on A, and C on B, which gives the
		 * order R, A, B, C.
		 */
		private void setupBreadthFirstDependency(@NotNull PhpArrangementInfo info, @NotNull PhpElementArrangementEntry entry)
		{
			PhpElementArrangementEntry previous = entry;
			Deque<PhpElementArrangementEntry> toProcess = new ArrayDeque<PhpElementArrangementEntry>();
			toProcess.add(entry);
			while(!toProcess.isEmpty())
			{
				PhpElementArrangementEntry current = toProcess.removeFirst();
				for(PhpElementArrangementEntry dependency : getDependencies(info, current))
				{
					if(dependency.canUpdateDependence(previous) && !hasCircularDependency(dependency, previous))
					{
						dependency.addDependency(previous);
						toProcess.addLast(dependency);
						previous = dependency;
					}
				}
			}
		}

		/**
		 * Walks the dependency chain of previous recursively and returns true if current appears
		 * anywhere in it, since linking the two would then close a loop. The cast expects every
		 * dependency to be a PhpElementArrangementEntry.
		 */
		private static boolean hasCircularDependency(@NotNull final PhpElementArrangementEntry current,
				@Nullable final PhpElementArrangementEntry previous)
		{
			List<? extends ArrangementEntry> dependencies = previous == null ? null : previous.getDependencies();
			if(dependencies != null)
			{
				for(ArrangementEntry entry : dependencies)
				{
					if(entry == current || hasCircularDependency(current, (PhpElementArrangementEntry) entry))
					{
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry)
		{
			processMethodDependencies(method);
		}

		@Override
		public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry)
		{
		}

		private void processMethodDependencies(@NotNull final Method method)
		{
			PhpClass clazz = method.getContainingClass();
			// Methods without a containing class contribute nothing and leave the rebuild flag
			// untouched.
			final CharSequence fqn = clazz == null ? null : clazz.getFQN();
			if(fqn != null)
			{
				final List<PsiElement> dependent = new ArrayList<PsiElement>();
				method.acceptChildren(new PhpRecursiveElementVisitor()
				{
					// Keeps calls that resolve to another method whose class FQN matches the
					// caller's class. Calling the super implementation keeps the visitor
					// descending, so references nested inside this call's arguments are collected
					// too.
					public void visitPhpMethodReference(MethodReference reference)
					{
						PsiElement element = reference.resolve();
						if(element instanceof Method && !method.equals(element))
						{
							PhpClass containingClass = ((Method) element).getContainingClass();
							if(containingClass != null && PhpLangUtil.equalsClassNames(fqn, containingClass.getFQN()))
							{
								dependent.add(element);
							}
						}
						super.visitPhpMethodReference(reference);
					}
				});
				myRebuildDependencies = true;
				// putValues adds to any callees already stored for this method rather than
				// replacing them.
				myDependencies.putValues(method, dependent);
				// A method becomes a root only if no earlier-registered method calls it, and its
				// own callees lose root status. If A calls B, registering A then B leaves only A
				// as a root. Registering B then A first makes B a root and then replaces it with
				// A.
				if(shouldBeDependenceRoot(method))
				{
					myDependenciesRoots.removeAll(dependent);
					myDependenciesRoots.add(method);
				}
			}
		}

		private boolean shouldBeDependenceRoot(@NotNull Method method)
		{
			// Scans every stored callee of every method, so this cost grows with the size of the
			// whole graph on each registration.
			for(PsiElement dependence : myDependencies.values())
			{
				if(dependence.equals(method))
				{
					return false;
				}
			}
			return true;
		}
	}
}
