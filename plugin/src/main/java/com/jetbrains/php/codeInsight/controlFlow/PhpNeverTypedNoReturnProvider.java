/*
 * Treats a call as never returning when its inferred type equals the never type. Before that type
 * check, stub indexes of never-typed and non-never-typed declarations are queried by lower-cased
 * name. The call is rejected early when no declaration of that name is never-typed but some
 * declaration is non-never-typed. Method references query the method indexes, and other references
 * query the function indexes. For method indexes, names returned by the aliased trait method index
 * are searched as well.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAliasedTraitMethodNamesIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNonNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNeverReturnTypeIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodNonNeverReturnTypeIndex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNeverTypedNoReturnProvider implements PhpNoReturnProvider {

  @Override
  public boolean isCustomNoReturn(@NotNull PhpReference functionCall) {
    // The early exit needs both facts; if neither index holds the name, or some declaration with
    // it is never-typed, the decision falls to the type check below.
    if (!neverTypedFunctionWithNameExists(functionCall) && nonNeverTypedFunctionWithNameExists(functionCall)) {
      return false;
    }

    return PhpType.globalTypeEquals(functionCall.getProject(), functionCall.getType(), PhpType.NEVER);
  }

  public static boolean neverTypedFunctionWithNameExists(@NotNull PhpReference functionCall) {
    return functionWithNameExistsInStubIndex(
      functionCall,
      PhpMethodNeverReturnTypeIndex.KEY,
      PhpFunctionNeverReturnTypeIndex.KEY
    );
  }

  public static boolean nonNeverTypedFunctionWithNameExists(@NotNull PhpReference functionCall) {
    return functionWithNameExistsInStubIndex(
      functionCall,
      PhpMethodNonNeverReturnTypeIndex.KEY,
      PhpFunctionNonNeverReturnTypeIndex.KEY
    );
  }

  public static boolean functionWithNameExistsInStubIndex(
    @NotNull PhpReference functionCall,
    StubIndexKey<String, Method> methodKey,
    StubIndexKey<String, Function> functionKey) {
    // The reference kind alone selects the index pair; a MethodReference never consults the
    // function index.
    if (functionCall instanceof MethodReference) {
      return isFunctionWithStubKeyExists(functionCall.getProject(), functionCall.getName(), methodKey, Method.class);
    }
    return isFunctionWithStubKeyExists(functionCall.getProject(), functionCall.getName(), functionKey, Function.class);
  }

  public static <T extends Function> boolean isFunctionWithStubKeyExists(
    @NotNull Project project,
    @Nullable String functionName,
    StubIndexKey<String, T> key,
    Class<T> clazz) {
    // The name is lower-cased before lookup, so a call written as FOO is searched as foo, and a
    // reference without a name yields false.
    String name = StringUtil.toLowerCase(functionName);
    if (name == null) {
      return false;
    }

    if (isFunctionExists(project, key, clazz, name)) {
      return true;
    }

    // Only for method lookups, each name that the aliased trait method index returns for the
    // called name is also searched in the same index, and the search stops at the first one found.
    return clazz == Method.class &&
           ContainerUtil.exists(PhpAliasedTraitMethodNamesIndex.getAliasedMethodNames(project, name),
                                methodName -> isFunctionExists(project, key, clazz, methodName));
  }

  private static <T extends Function> Boolean isFunctionExists(
    @NotNull Project project,
    StubIndexKey<String, T> key,
    Class<T> clazz,
    String name) {
    // The processor sets the flag and returns false on the first element, so the search stops as
    // soon as one declaration with this name exists in the project's all-scope.
    Ref<Boolean> functionExists = new Ref<>(false);
    StubIndex.getInstance()
      .processElements(key, name, project, GlobalSearchScope.allScope(project), clazz,
                       (e) -> {
                         functionExists.set(true);
                         return false;
                       });
    return functionExists.get();
  }
}
