/*
 * Links the PHP magic methods __invoke, __clone, __set_state and __debugInfo to bit flags from
 * PhpMagicContext, and decides which use sites can reach them. accept(String) claims a declaration
 * by its name, while the context overload of accept decides whether a call site or clone
 * expression is a use. On the use side, getReferencedHash maps the call's name to a flag. On the
 * declaration side, it maps the method name to the same flag, so the two can later be matched with
 * a bitwise AND.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClone;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicAdditionalInvokeProvider implements PhpMagicHandler {
  public static final @NotNull String INVOKE = "__invoke";
  public static final @NotNull String CLONE_DECL = "__clone";
  public static final @NotNull String SET_STATE = "__set_state";
  public static final @NotNull String DEBUG_INFO = "__debugInfo";

  public static final @NotNull String VAR_DUMP = "var_dump";
  public static final @NotNull String CLONE = "clone";
  public static final @NotNull String VAR_EXPORT = "var_export";

  /**
   * Declaration names this handler claims through accept(String); each one has a case in
   * getReferencedHash(String), so a claimed name never maps to 0.
   */
  public static final @NotNull Set<String> HANDLERS = ContainerUtil.newHashSet(INVOKE, SET_STATE, CLONE_DECL, DEBUG_INFO);

  /**
   * Function names that, called with an object whose type is not primitive, count as reaching one
   * of the handled methods; the empty name is handled on its own.
   */
  public static final @NotNull Set<String> INVOCATORS = ContainerUtil.newHashSet(VAR_DUMP, CLONE, VAR_EXPORT);

  @Override
  public boolean accept(@NotNull String magicMethodName) {
    return HANDLERS.contains(magicMethodName);
  }

  @Override
  public int getReferencedHash(@Nullable PhpExpression classReference, @Nullable PhpPsiElement referenceContext, boolean isForWrite, boolean isForRead) {
    // Example: a context named "var_dump" yields IS_MAGIC_DEBUG_REFERENCED (0x800), the same flag
    // getReferencedHash("__debugInfo") returns, so a var_dump call marks __debugInfo as used. A
    // null context, a null name or any other name yields 0, meaning no flag.
    if (referenceContext != null) {
      String referenceName = referenceContext.getName();
      if(referenceName != null) {
        switch (referenceName) {
          // calling the object itself has an empty reference name
          case "":
            return PhpMagicContext.IS_MAGIC_INVOKE_REFERENCED;
          case VAR_DUMP:
            return PhpMagicContext.IS_MAGIC_DEBUG_REFERENCED;
          case VAR_EXPORT:
            return PhpMagicContext.IS_MAGIC_SET_STATE_REFERENCED;
          case CLONE:
            return PhpMagicContext.IS_MAGIC_CLONE_REFERENCED;
        }
      }
    }
    return 0;
  }

  @Override
  public int getReferencedHash(@NotNull PhpRefMethod methodDeclaration) {
    // Delegates by declaration name so that the PhpRefMethod and String overloads always agree.
    return getReferencedHash(methodDeclaration.getName());
  }

  @Override
  public int getReferencedHash(@NotNull String name) {
    // Names outside HANDLERS give 0, and 0 ANDed with any hash is 0, so such a method is never
    // treated as reached by this handler.
    switch (name) {
      case INVOKE:
        return PhpMagicContext.IS_MAGIC_INVOKE_REFERENCED;
      case CLONE_DECL:
        return PhpMagicContext.IS_MAGIC_CLONE_REFERENCED;
      case SET_STATE:
        return PhpMagicContext.IS_MAGIC_SET_STATE_REFERENCED;
      case DEBUG_INFO:
        return PhpMagicContext.IS_MAGIC_DEBUG_REFERENCED;
    }
    return 0;
  }

  @Override
  public boolean accept(@Nullable PhpPsiElement magicMethodContext, @Nullable PhpExpression phpExpression,
                        @Nullable Collection<PhpRefMethod> functionDeclarations) {
    // Only function references get the type check; a clone expression is accepted whatever its
    // operand's type.
    boolean isCallable = magicMethodContext instanceof FunctionReference;
    if (isCallable && phpExpression != null) {
      Project project = magicMethodContext.getProject();
      // The first type that is not a plain primitive decides the result and ends the loop.
      // Primitive types that PhpLangUtil counts as special are treated as non-primitive here. If
      // every type is primitive or the call has no name, the result is false.
      for (String typeName : phpExpression.getType().getTypes()) {
        boolean isPrimitiveType = PhpType.isPrimitiveType(typeName) && !PhpLangUtil.isSpecialPrimitiveType(typeName, project);
        String functionReferenceName = magicMethodContext.getName();
        if (!isPrimitiveType && functionReferenceName != null) {
          // An empty name matches the empty-name case in getReferencedHash, so direct invocation
          // of the object is accepted.
          boolean accepted = functionReferenceName.isEmpty();
          if (!accepted) {
            accepted = INVOCATORS.contains(functionReferenceName);
          }
          return accepted;
        }
      }
    }
    else if (magicMethodContext instanceof PhpClone) {
      return true;
    }
    return false;
  }
}
