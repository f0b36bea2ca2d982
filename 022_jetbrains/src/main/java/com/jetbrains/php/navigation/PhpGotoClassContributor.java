/*
 * Feeds the go-to-class popup for PHP. Names come from PhpIndex's class name list. A chosen name
 * is looked up, lower-cased, in the interface, class and trait stub indices within the requested
 * scope. Picked items are qualified by their FQN, with a backslash as separator.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpGotoClassContributor implements GotoClassContributor {

    @NotNull
    public String[] getNames(Project project, boolean includeNonProjectItems) {
        ArrayList<String> names = new ArrayList<String>();
        PhpIndex phpIndex = PhpIndex.getInstance(project);
        // The null argument is passed straight to PhpIndex; includeNonProjectItems does not affect
        // this list.
        names.addAll(phpIndex.getAllClassNames(null));
        String[] result = ArrayUtil.toStringArray(names);
        return result;
    }

    @NotNull
    public NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems) {
        final GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() : GlobalSearchScope.projectScope(project);
        ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();

        // Lower-casing the key lets "Foo", "foo" and "FOO" all reach the same index entry.
        final Collection<PhpClass> interfaces = StubIndex.getElements(PhpInterfaceIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
        items.addAll(interfaces);

        final Collection<PhpClass> classes = StubIndex.getElements(PhpClassIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
        items.addAll(classes);

        final Collection<PhpClass> traits = StubIndex.getElements(PhpTraitIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
        items.addAll(traits);

        // Returning the shared empty constant avoids allocating a new array when nothing matched.
        if (items.size() == 0) {
            return NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY;
        }

        NavigationItem[] result = items.toArray(new NavigationItem[items.size()]);
        return result;

    }

    /**
     * Returns null when the item is not a PhpClass or when the class has no FQN.
     */
    public String getQualifiedName(NavigationItem item) {
        if (item instanceof PhpClass) {
            PhpClass phpClass = (PhpClass) item;
            String qName = phpClass.getFQN();
            if (qName != null) {
                return qName;
            }
        }
        return null;
    }

    public String getQualifiedNameSeparator() {
        // Matches PHP's namespace separator, so a name such as "\A\B" splits into parts at each
        // backslash.
        return "\\";
    }
}
