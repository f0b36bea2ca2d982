/*
 * Turns a PHPDoc link string into the PSI elements it names. The static resolve splits the link
 * into a class part and a function, field or unqualified member name. It then searches the class
 * enclosing the context, use imports in the context's scope and the project PhpIndex in a fixed
 * fallback order, stopping at the first step that yields anything. Hits are wrapped in Result,
 * either as a lone element or as a class paired with its member. The instance form only stores a
 * link and context for the deprecated single-element lookup.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a PHPDoc link reference to the PSI elements it points to.
 */
public class PhpDocLinkResolver {
  private final String myLink;
  private final PsiElement myContext;

  public PhpDocLinkResolver(@NotNull String link, @NotNull PsiElement context) {
    myLink = link;
    myContext = context;
  }

  @Deprecated
  @Nullable
  public PsiElement resolveLink() {
    // Picks one element out of the full resolution, or null when nothing resolves.
    return resolve(myLink, myContext).stream().map(Result::getElement).findAny().orElse(null);
  }

  @NotNull
  public static Collection<Result> resolve(@NotNull String myLink, @NotNull PsiElement myContext) {
    final List<Result> result = ContainerUtil.newSmartList();
    String className = null;
    String functionName = null;
    String fieldName = null;
    String unqualifiedName = null;

    // Worked example: for "Foo::bar()" the index is 3, so className is "Foo"; a link with no "::",
    // or one starting with it, leaves className null.
    final int doubleColIndex = myLink.indexOf("::");
    if (doubleColIndex > 0) {
      className = myLink.substring(0, doubleColIndex);
    }
    // Checked after "::", so a "[]" marker overrides it: "Foo[]" gives className "Foo".
    final int bracketIndex = myLink.indexOf("[]");
    if (bracketIndex > 0) {
      className = myLink.substring(0, bracketIndex);
    }

    // For "Foo::bar()" the name runs from index 5 to the "()" at 8, giving "bar"; without "::" a
    // negative start index is treated as 0 by indexOf, so "strlen()" gives "strlen".
    if (myLink.endsWith("()")) {
      functionName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.indexOf("()", doubleColIndex));
    }
    // This chain is independent of the "()" check: "Foo::bar()" also reaches the final branch and
    // gets unqualifiedName "bar()", and "function foo" yields "foo" after trimming.
    if (myLink.startsWith("function ")) {
      functionName = myLink.substring("function".length()).trim();
    }
    else if (myLink.contains("$")) {
      // "Foo::$x" and "$x" both give fieldName "x"; the class part is handled separately.
      int nameStart = myLink.indexOf("$") + 1;
      if (nameStart <= myLink.length()) {
        fieldName = myLink.substring(nameStart, myLink.length());
      }
    }
    else {
      unqualifiedName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.length());
    }

    if (className == null) {
      // Enclosing class of the context, searched up to a namespace; for function and field links
      // it is only consulted after the global lookups find nothing.
      PhpClass clazz = PhpPsiUtil.getParentByCondition(myContext, false, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
      if (functionName != null) {
        addAll(result, findFunctions(functionName, myContext));
        if (result.isEmpty() && clazz != null) {
          addIfNotNull(result, clazz, clazz.findMethodByName(functionName));
        }
      }
      else if (fieldName != null) {
        addAll(result, findVariable(fieldName, myContext));
        if (result.isEmpty() && clazz != null) {
          addIfNotNull(result, clazz, clazz.findFieldByName(fieldName, false));
        }
      }
      else if (unqualifiedName != null) {
        // Unqualified names try, in order, a method and then a field of the enclosing class, then
        // classes, then functions with a trailing "()" removed, then constants, each step running
        // only while nothing has been found.
        if (clazz != null) {
          addIfNotNull(result, clazz, clazz.findMethodByName(unqualifiedName));
          if (result.isEmpty()) addIfNotNull(result, clazz, clazz.findFieldByName(unqualifiedName, false));
        }
        if (result.isEmpty()) {
          addAll(result, findClasses(unqualifiedName, myContext));
        }
        if (result.isEmpty()) {
          addAll(result, findFunctions(StringUtil.trimEnd(unqualifiedName, "()"), myContext));
        }
        if (result.isEmpty()) {
          addAll(result, findConstants(unqualifiedName, myContext));
        }
      }
    }
    else {
      // Every class matching the class part is searched for a method, then for a field with false
      // and then true as the second argument; the function or field name is used instead of
      // unqualifiedName when set.
      final Collection<PhpClass> classes = findClasses(className, myContext);
      for (PhpClass clazz : classes) {
        PhpClassMember resolved = clazz.findMethodByName(functionName == null ? unqualifiedName : functionName);
        if (resolved == null) resolved = clazz.findFieldByName(fieldName == null ? unqualifiedName : fieldName, false);
        if (resolved == null) resolved = clazz.findFieldByName(fieldName == null ? unqualifiedName : fieldName, true);
        addIfNotNull(result, clazz, resolved);
      }
      // Only when no class yields a member are the classes themselves returned, so a link naming
      // an unknown member still resolves to its class.
      if (result.isEmpty()) addAll(result, classes);
    }

    return result;
  }

  private static void addAll(@NotNull Collection<Result> result, @NotNull Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      result.add(new Result(element));
    }
  }

  /**
   * Class-paired results keep the owning class so callers can tell which class the member was
   * found through.
   */
  private static void addIfNotNull(@NotNull Collection<Result> result, @NotNull PhpClass phpClass, @Nullable PhpClassMember member) {
    if (member != null) result.add(new Result(phpClass, member));
  }

  private static Collection<PhpClass> findClasses(@NotNull String name, @NotNull PsiElement myContext) {
    PhpIndex myIndex = PhpIndex.getInstance(myContext.getProject());

    boolean qualified = PhpLangUtil.isFqn(name);

    // Imported names take priority: if a use statement resolves the short name, index matches are
    // not consulted; otherwise classes, interfaces and traits with that short name are combined.
    if (!qualified) {
      Collection<PhpClass> phpClasses = findInImports(name, myContext, false, false).select(PhpClass.class).toList();
      if (!phpClasses.isEmpty()) return phpClasses;

      List<PhpClass> result = ContainerUtil.newSmartList();
      result.addAll(myIndex.getClassesByName(name));
      result.addAll(myIndex.getInterfacesByName(name));
      result.addAll(myIndex.getTraitsByName(name));
      return result;
    }
    else {
      return myIndex.getAnyByFQN(name);
    }
  }

  private static Collection<Function> findFunctions(@NotNull String name, @NotNull PsiElement context) {
    boolean qualified = PhpLangUtil.isFqn(name);

    if (!qualified) {
      final List<Function> functions = findInImports(name, context, true, false).select(Function.class).toList();

      // As for classes, function imports shadow the index lookup by short name.
      return !functions.isEmpty() ? functions : PhpIndex.getInstance(context.getProject()).getFunctionsByName(name);
    }
    else {
      return PhpIndex.getInstance(context.getProject()).getFunctionsByFQN(name);
    }
  }

  private static Collection<Variable> findVariable(@NotNull String name, @NotNull PsiElement context) {
    return PhpIndex.getInstance(context.getProject()).getVariablesByName(name);
  }

  private static Collection<Constant> findConstants(@NotNull String name, @NotNull PsiElement context) {
    Collection<Constant> constants;
    final boolean isFqn = PhpLangUtil.isFqn(name);
    // Constant imports are matched by exact name, unlike class and function imports.
    if (!isFqn) {
      constants = findInImports(name, context, false, true).select(Constant.class).toList();
      if (!constants.isEmpty()) return constants;

      constants = PhpIndex.getInstance(context.getProject()).getConstantsByName(name);
    }
    else {
      constants = PhpIndex.getInstance(context.getProject()).getConstantsByFQN(name);
    }

    final List<Constant> result = ContainerUtil.newSmartList();
    for (Constant constant : constants) {
      // case-sensitive constants must match the short name exactly
      if (constant.isCaseSensitive() && !PhpLangUtil.toShortName(name).equals(constant.getName())) continue;
      result.add(constant);
    }
    return result;
  }

  private static StreamEx<PsiElement> findInImports(@NotNull String name,
                                                    @NotNull PsiElement myContext,
                                                    boolean function,
                                                    boolean constant) {
    // Without a scope that can hold use statements there is nothing to search and the stream is
    // empty.
    final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(myContext);
    if (scope != null) {
      // Flattens every use declaration in scope and keeps only function or const imports when the
      // matching flag is set. It compares the alias name ignoring case, except for constants, and
      // resolves each target reference to all its candidates. Callers narrow the mixed elements by
      // type with select.
      return StreamEx.of(PhpCodeInsightUtil.collectImports(scope))
        .map(PhpUseList::getDeclarations)
        .flatMap(Arrays::stream)
        .filter(use -> !function || PhpUseImpl.isOfFunction(use))
        .filter(use -> !constant || PhpUseImpl.isOfConst(use))
        .filter(use -> constant ? name.equals(use.getName()) : name.equalsIgnoreCase(use.getName()))
        .map(PhpUse::getTargetReference)
        .nonNull()
        .map(reference -> reference.multiResolve(false))
        .flatMap(Arrays::stream)
        .map(ResolveResult::getElement);
    }
    return StreamEx.empty();
  }

  /**
   * Holds either a standalone element with no member, or a class together with a member found in
   * it.
   */
  public static class Result {
    private final PsiElement myElement;
    private final PhpClassMember myMember;

    private Result(@NotNull PsiElement element) {
      myElement = element;
      myMember = null;
    }

    private Result(@NotNull PhpClass phpClass, @NotNull PhpClassMember member) {
      myElement = phpClass;
      myMember = member;
    }

    @NotNull
    public PsiElement getElement() {
      // The member, when present, is the element the link points at; the class is then only
      // context.
      return myMember != null ? myMember : myElement;
    }

    @Nullable
    public PhpClass getPhpClass() {
      // Also non-null for a standalone result that is itself a class.
      return myElement instanceof PhpClass ? (PhpClass)myElement : null;
    }

    @Nullable
    public PhpClassMember getMember() {
      return myMember;
    }
  }
}
