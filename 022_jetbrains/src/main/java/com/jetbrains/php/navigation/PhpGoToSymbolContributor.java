/*
 * Supplies the names and matching elements for the IDE's go-to-symbol popup over PHP code.
 * getNames merges class names from PhpIndex with every key of the stub indices in SYMBOL_INDICES
 * into one de-duplicated array. Once the user picks a name, getItemsByName looks up that name in
 * ten stub indices within the chosen scope and concatenates the hits. Class, interface and trait
 * lookups use the lower-cased name, while the other lookups use it exactly as given.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpGoToSymbolContributor implements ChooseByNameContributor {

    /**
     * These keys supply symbol names to getNames; class names come from PhpIndex instead.
     * getItemsByName also queries the class, interface and trait indices, which are not in this
     * list.
     */
    private static final List<StubIndexKey<String, ? extends PhpNamedElement>> SYMBOL_INDICES = Arrays.asList(
            PhpUseIndex.KEY, PhpCaseSensitiveConstantIndex.KEY, PhpFunctionIndex.KEY,
            PhpMethodIndex.KEY, PhpFieldIndex.KEY, PhpClassConstantIndex.KEY,
            PhpVariableIndex.KEY);

    @NotNull
    public String[] getNames(Project project, boolean includeNonProjectItems) {
        // A set is used because one name can occur in several indices, for example a function and
        // a method both named "init", and it must appear only once. The 20000 only presizes the
        // set.
        Set<String> namesTrove = new THashSet<String>(20000);

        PhpIndex phpIndex = PhpIndex.getInstance(project);
        namesTrove.addAll(phpIndex.getAllClassNames(null));

        for (StubIndexKey<String, ? extends PhpNamedElement> key : SYMBOL_INDICES) {
            // The raw Processor cast lets one CollectProcessor over a Set<String> accept keys from
            // each wildcard-typed index key. Every key it is given is added to namesTrove.
            StubIndex.getInstance().processAllKeys(key, project, (Processor) new CommonProcessors.CollectProcessor(namesTrove));
        }

        String[] names = ArrayUtil.toStringArray(namesTrove);
        return names;
    }

    @NotNull
    public NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems) {
        // With non-project items, the scope is the one PhpIndex provides; otherwise only project
        // files are searched.
        final GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() : GlobalSearchScope.projectScope(project);
        ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();
        final Collection<PhpUse> uses = StubIndex.getElements(PhpUseIndex.KEY, name, project, scope, PhpUse.class);
        items.addAll(uses);

        final Collection<Constant> implicitConsts = StubIndex.getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, scope, Constant.class);
        items.addAll(implicitConsts);

        final Collection<Function> functions = StubIndex.getElements(PhpFunctionIndex.KEY, name, project, scope, Function.class);
        items.addAll(functions);


        // The class, interface and trait indices are queried with a lower-cased key: a pick of
        // "MyClass" looks up "myclass". All other indices get the name unchanged.
        final Collection<PhpClass> classes = StubIndex.getElements(PhpClassIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
        items.addAll(classes);

        final Collection<PhpClass> interfaces = StubIndex.getElements(PhpInterfaceIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
        items.addAll(interfaces);

        final Collection<PhpClass> traits = StubIndex.getElements(PhpTraitIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class);
        items.addAll(traits);

        final Collection<Method> methods = StubIndex.getElements(PhpMethodIndex.KEY, name, project, scope, Method.class);
        items.addAll(methods);

        final Collection<Field> fields = StubIndex.getElements(PhpFieldIndex.KEY, name, project, scope, Field.class);
        items.addAll(fields);

        final Collection<Field> classConstants = StubIndex.getElements(PhpClassConstantIndex.KEY, name, project, scope, Field.class);
        items.addAll(classConstants);

        final Collection<Variable> variables = StubIndex.getElements(PhpVariableIndex.KEY, name, project, scope, Variable.class);
        items.addAll(variables);

        // Items stay in query order: uses, constants, functions, classes, interfaces, traits,
        // methods, fields, class constants, variables. Duplicates are not removed, and with no
        // hits the result is a new zero-length array.
        NavigationItem[] result = items.toArray(new NavigationItem[items.size()]);
        return result;
    }
}
