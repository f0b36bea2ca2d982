/*
 * Feeds the IDE's go-to-symbol search with PHP declarations. getNames gathers every key from six
 * file-based name indexes and three stub indexes into one list, without removing duplicates. The
 * platform then calls getItemsByName for each name the user's pattern matches, which looks that
 * name up in twelve sources. Items are searched within the PHP index scope, or only the project
 * when non-project items are excluded. getQualifiedName and the "\" separator let results be
 * matched and shown by their namespaced names.
 */
package com.jetbrains.php.navigation;

import com.intellij.navigation.GotoClassContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processors;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpInterfaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpTraitIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableNameIndex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGoToSymbolContributor implements GotoClassContributor {

  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    // The capacity only reserves room up front, and the list still grows past it. Names from
    // different indexes are appended as they are, so a name declared as, say, both a function and
    // a method appears more than once.
    List<String> items = ContainerUtil.newArrayListWithCapacity(20000);
    FileBasedIndex index = FileBasedIndex.getInstance();
    items.addAll(index.getAllKeys(PhpClassNameIndex.KEY, project));
    items.addAll(index.getAllKeys(PhpMethodNameIndex.KEY, project));
    items.addAll(index.getAllKeys(PhpFunctionNameIndex.KEY, project));
    items.addAll(index.getAllKeys(PhpVariableNameIndex.KEY, project));
    items.addAll(index.getAllKeys(PhpConstantNameIndex.KEY, project));
    items.addAll(index.getAllKeys(PhpClassAliasNameIndex.KEY, project));
    // Stub indexes are walked with a processor that adds each key to the same list instead of
    // returning a collection.
    StubIndex.getInstance().processAllKeys(PhpUseIndex.KEY, project, Processors.cancelableCollectProcessor(items));
    StubIndex.getInstance().processAllKeys(PhpFieldIndex.KEY, project, Processors.cancelableCollectProcessor(items));
    StubIndex.getInstance().processAllKeys(PhpClassConstantIndex.KEY, project, Processors.cancelableCollectProcessor(items));
    return ArrayUtil.toStringArray(items);
  }

  @NotNull
  public NavigationItem[] getItemsByName(@NonNls String name, String pattern, Project project, boolean includeNonProjectItems) {
    // Non-project items widen the search to the PHP index's own scope. Otherwise only project
    // files are searched.
    GlobalSearchScope scope = includeNonProjectItems ? PhpIndex.getInstance(project).getSearchScope() : GlobalSearchScope.projectScope(project);
    ArrayList<PhpPsiElement> items = new ArrayList<PhpPsiElement>();

    // Uses, constants, functions, classes, interfaces, traits and methods are looked up by the
    // lower-cased name. Fields, class constants, variables, aliases and case-sensitive constants
    // are looked up by the name exactly as given, so "MyField" would not find a field keyed
    // "myfield".
    String lowerCaseName = name.toLowerCase();

    items.addAll(StubIndex.getElements(PhpUseIndex.KEY, lowerCaseName, project, scope, PhpUse.class));
    items.addAll(StubIndex.getElements(PhpConstantIndex.KEY, lowerCaseName, project, scope, Constant.class));
    // Constants are queried twice, lower-cased here in one index and with the exact case in this
    // second one.
    items.addAll(StubIndex.getElements(PhpCaseSensitiveConstantIndex.KEY, name, project, scope, Constant.class));
    items.addAll(StubIndex.getElements(PhpFunctionIndex.KEY, lowerCaseName, project, scope, Function.class));
    items.addAll(StubIndex.getElements(PhpClassIndex.KEY, lowerCaseName, project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpInterfaceIndex.KEY, lowerCaseName, project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpTraitIndex.KEY, lowerCaseName, project, scope, PhpClass.class));
    items.addAll(StubIndex.getElements(PhpMethodIndex.KEY, lowerCaseName, project, scope, Method.class));
    items.addAll(StubIndex.getElements(PhpFieldIndex.KEY, name, project, scope, Field.class));
    items.addAll(StubIndex.getElements(PhpClassConstantIndex.KEY, name, project, scope, Field.class));
    items.addAll(StubIndex.getElements(PhpVariableIndex.KEY, name, project, scope, Variable.class));
    // The null argument is passed through to the alias index unchanged, and results are limited to
    // the same scope as the other lookups.
    items.addAll(PhpClassAliasIndex.getInstance(project).getAliasesByName(name, null, scope));

    return items.toArray(NavigationItem.EMPTY_NAVIGATION_ITEM_ARRAY);
  }

  /**
   * Only PhpClass, Function and Field items yield a fully qualified name. Every other item gets
   * null.
   */
  @Nullable
  public String getQualifiedName(NavigationItem item) {
    if (item instanceof PhpClass) {
      return ((PhpClass)item).getFQN();
    }
    if (item instanceof Function) {
      return ((Function) item).getFQN();
    }
    if (item instanceof Field) {
      return ((Field) item).getFQN();
    }
    return null;
  }

  @Nullable
  public String getQualifiedNameSeparator() {
    return "\\";
  }
}
