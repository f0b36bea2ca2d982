/*
 * Builds the tree of arrangement entries for a PHP file: entries registered without a parent
 * become roots in an ordered list, and the rest are attached to their parent entry. Method entries
 * are also indexed by their PSI element for lookup. Every class, method and field registered is
 * also reported to each grouper built from the grouping rules. updateGroupDependencies hands this
 * info to every grouper, so each one sees whatever has been registered up to that call.
 */
package com.jetbrains.php.arrangement;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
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
     * Only registerMethod fills this map, so lookups for fields, classes or sections return null.
     */
    private final Map<PsiElement, PhpElementArrangementEntryBase> myMethodToEntry = new THashMap<PsiElement, PhpElementArrangementEntryBase>();
    private final List<PhpElementArrangementEntryBase> myEntries = new ArrayList<PhpElementArrangementEntryBase>();
    private final List<PhpArrangementGrouper> myArrangementGroupers = new SmartList<PhpArrangementGrouper>();

    /**
     * Rules for which createInstance returns null are dropped. A null rule list leaves no
     * groupers, so every grouper loop below does nothing.
     */
    public PhpArrangementInfo(@Nullable List<ArrangementGroupingRule> groupingRules) {
        if (groupingRules != null) {
            for (ArrangementGroupingRule rule : groupingRules) {
                final PhpArrangementGrouper grouper = PhpArrangementGrouper.createInstance(rule);
                if (grouper != null) {
                    myArrangementGroupers.add(grouper);
                }
            }
        }
    }

    @Nullable
    public PhpElementArrangementEntryBase getEntry(@NotNull PsiElement element) {
        return myMethodToEntry.get(element);
    }

    /**
     * Keeps the order of the given elements and skips any without a method entry. For example,
     * [method a, field f, method b] yields the entries of a and b.
     */
    @NotNull
    public List<PhpElementArrangementEntryBase> getEntries(@NotNull PsiElement[] elements) {
        List<PhpElementArrangementEntryBase> result = ContainerUtil.newArrayList();
        for (PsiElement member : elements) {
            final PhpElementArrangementEntryBase entry = myMethodToEntry.get(member);
            if (entry != null) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Returns the live list of root entries rather than a copy, in registration order.
     */
    public List<PhpElementArrangementEntryBase> getEntries() {
        return myEntries;
    }

    public void updateGroupDependencies() {
        for (PhpArrangementGrouper builder : myArrangementGroupers) {
            builder.addGroupingDependencies(this);
        }
    }

    /**
     * The entry is placed in the tree first, then indexed, then reported to the groupers.
     */
    public void registerMethod(@NotNull Method method, @NotNull PhpElementArrangementEntry entry, @Nullable PhpElementArrangementEntry parent) {
        registerEntry(method, entry, parent);
        myMethodToEntry.put(method, entry);
        for (PhpArrangementGrouper builder : myArrangementGroupers) {
            builder.registerMethod(method, entry);
        }
    }

    /**
     * Fields are not indexed, so getEntry and getEntries(PsiElement[]) never find them.
     */
    public void registerField(@NotNull Field field, @NotNull PhpElementArrangementEntry entry, @Nullable PhpElementArrangementEntry parent) {
        registerEntry(field, entry, parent);
        for (PhpArrangementGrouper builder : myArrangementGroupers) {
            builder.registerField(field, entry);
        }
    }

    /**
     * Classes reach the groupers only through this path, because the visitor registers them here
     * and not through a dedicated method. Section entries also come through here.
     */
    public void registerEntry(@NotNull PsiElement element, @NotNull PhpElementArrangementEntryBase entry, @Nullable PhpElementArrangementEntryBase parent) {
        if (element instanceof PhpClass) {
            for (PhpArrangementGrouper builder : myArrangementGroupers) {
                builder.registerClass((PhpClass) element, entry);
            }
        }

        if (parent == null) {
            myEntries.add(entry);
        }
        else {
            parent.addChild(entry);
        }
    }
}
