/*
 * Feeds PHP symbols into the go-to-symbol popup. getNames builds the list of candidate names:
 * class names from PhpIndex, plus every key of seven stub indices (uses, constants, functions,
 * methods, fields, class constants, variables), merged in a set so a name that appears in several
 * indices is listed once. getItemsByName then turns one chosen name into elements. It queries
 * those seven indices and also the class, interface and trait indices, whose names getNames takes
 * from PhpIndex instead. The includeNonProjectItems flag picks the search scope.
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
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpGoToSymbolContributor implements ChooseByNameContributor {
  /**
   * Class, interface and trait indices are left out here because getNames adds class names through
   * PhpIndex.getAllClassNames.
   */
  private static final List<StubIndexKey<String, ? extends PhpNamedElement>> SYMBOL_INDICES = Arrays.asList(PhpUseIndex.KEY, PhpCaseSensitiveConstantIndex.KEY, PhpFunctionIndex.KEY,
                                                                                                            PhpMethodIndex.KEY, PhpFieldIndex.KEY, PhpClassConstantIndex.KEY,
                                                                                                            PhpVariableIndex.KEY);

  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    // The set removes duplicates such as a function and a method sharing a name. 20000 is only its
    // starting capacity.
    final Set<String> names = new THashSet<String>(20000);
    names.addAll(PhpIndex.getInstance(project).getAllClassNames(null));
    for (StubIndexKey<String, ? extends PhpNamedElement> key : SYMBOL_INDICES) {
      // CollectProcessor adds every key of the index to the shared names set.
      StubIndex.getInstance().processAllKeys(key, project, new CommonProcessors.CollectProcessor<String>(names));
    }
    return ArrayUtil.toStringArray(names);
  }

  @NotNull
  public NavigationItem[] getItemsByName(@NonNls final String name, String pattern, Project project, boolean includeNonProjectItems) {
    // Non-project items widen the scope to PhpIndex's own search scope; otherwise only project
    // files are searched.
    final GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() : GlobalSearchScope.projectScope(project);

    final ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();
    items.addAll(StubIndex.getElements(PhpUseIndex.KEY, name, project, scope, PhpUse.class));
    items.addAll(StubIndex.getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, scope, Constant.class));
    items.addAll(StubIndex.getElements(PhpFunctionIndex.KEY, name, project, scope, Function.class));

    // Class, interface and trait indices are queried with the lower-cased name, while every other
    // index gets the name as typed. For "MyClass" the class index is asked for "myclass" but the
    // method index for "MyClass".
    items.addAll(StubIndex.getElements(PhpClassIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpInterfaceIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpTraitIndex.KEY, name.toLowerCase(), project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpMethodIndex.KEY, name, project, scope, Method.class));
    items.addAll(StubIndex.getElements(PhpFieldIndex.KEY, name, project, scope, Field.class));
    // Class constants come back as Field elements, the same type as class fields.
    items.addAll(StubIndex.getElements(PhpClassConstantIndex.KEY, name, project, scope, Field.class));
    items.addAll(StubIndex.getElements(PhpVariableIndex.KEY, name, project, scope, Variable.class));
    // Results follow query order: uses, constants, functions, classes, interfaces, traits,
    // methods, fields, class constants, variables.
    return items.toArray(new NavigationItem[items.size()]);
  }
}
