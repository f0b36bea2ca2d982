/*
 * Records which PHP magic methods are reached by indirect uses, so the dead-code inspection can
 * treat them as used. For a use site, getMagicMethodContext walks up from a class expression to
 * the nearest enclosing construct of a listed kind. getMagicProvider then picks the first
 * registered PhpMagicHandler that accepts that context, and markMagicDeclarations sets a flag on
 * every class the expression's type resolves to. For a declaration, the method name selects a
 * handler and a flag, and ANDing that flag with the class's collected flags shows whether the
 * method was reached.
 */
package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMagicContext {
  /**
   * Magic methods that canHaveExternalReferences still allows to be searched for explicit
   * references, unless magic use has already marked them.
   */
  private static final @NotNull Set<String> MAGIC_SEARCHABLE_METHODS = Set.of(PhpMagicAdditionalInvokeProvider.INVOKE, "__construct");

  /**
   * Element kinds that end the upward search in getMagicMethodContext; the nearest ancestor of one
   * of these kinds becomes the context passed to handlers.
   */
  public static final @NotNull TokenSet classExpressionContextToken = TokenSet.orSet(PhpElementTypes.UNARY_EXPRESSIONS, TokenSet
    .create(PhpElementTypes.NEW_EXPRESSION,
            PhpElementTypes.FUNCTION_CALL,
            PhpElementTypes.ASSIGNMENT_EXPRESSION,
            PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION,
            PhpElementTypes.PRINT_EXPRESSION,
            PhpElementTypes.ECHO,
            PhpElementTypes.CAST_EXPRESSION,
            PhpStubElementTypes.USE_LIST,
            PhpElementTypes.UNSET,
            PhpElementTypes.ISSET_EXPRESSION,
            PhpElementTypes.IF,
            PhpElementTypes.ELSE_IF,
            PhpElementTypes.FOREACH,
            PhpElementTypes.FOR,
            PhpElementTypes.SWITCH,
            PhpElementTypes.WHILE,
            PhpElementTypes.TRY,
            PhpElementTypes.CATCH,
            PhpElementTypes.RETURN,
            PhpElementTypes.YIELD,
            PhpElementTypes.CLONE_EXPRESSION));

  /**
   * Each flag is a distinct bit, so several can be ORed into one int per class; for example, 0x200
   * | 0x800 = 0xA00 records both invoke and debug use.
   */
  public static final int IS_MAGIC_CREATION_REFERENCED = 0x1;
  public static final int IS_MAGIC_CALL_REFERENCED = 0x2;
  public static final int IS_MAGIC_STATIC_CALL_REFERENCED = 0x4;
  public static final int IS_MAGIC_GET_REFERENCED = 0x8;
  public static final int IS_MAGIC_SET_REFERENCED = 0x10;
  public static final int IS_MAGIC_ISSET_REFERENCED = 0x20;
  public static final int IS_MAGIC_UNSET_REFERENCED = 0x40;
  public static final int IS_MAGIC_SERIALIZATION_REFERENCED = 0x80;
  public static final int IS_MAGIC_OUTPUT_REFERENCED = 0x100;

  public static final int IS_MAGIC_INVOKE_REFERENCED = 0x200;
  /**
   * Out of ascending order with its neighbours, but 0x2000 is still a bit no other flag uses.
   */
  public static final int IS_MAGIC_SET_STATE_REFERENCED = 0x2000;
  public static final int IS_MAGIC_CLONE_REFERENCED = 0x400;
  public static final int IS_MAGIC_DEBUG_REFERENCED = 0x800;
  public static final int IS_MAGIC_UNSERIALIZE_REFERENCED = 0x1000;

  public static void markMagicDeclarations(int magicMethodHash, @NotNull PhpExpression phpExpression, @NotNull RefManager refManager) {
    Project project = phpExpression.getProject();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    // Every FQN in the global type is resolved through the index, and every class returned for it
    // receives the flag; for a type \A|\B, both A and B are marked. Results that are not
    // PhpRefClass are dropped, and refManager must be a RefManagerImpl or the cast throws.
    StreamEx.of(phpExpression.getGlobalType().getTypes())
      .flatMap(fqn -> StreamEx.of(phpIndex.getAnyByFQN(fqn)))
      .map(phpClass -> PhpRefUtil.getReferenceEx(phpClass, ((RefManagerImpl)refManager)))
      .select(PhpRefClass.class)
      .forEach(refElement->refElement.setMagicMethodReferenced(magicMethodHash));
  }

  public static boolean isMagicDeclarationReferenced(@NotNull String refMethod, int magicMethodsHash) {
    PhpMagicHandler provider = getMagicProvider(refMethod);
    if (provider != null) {
      // Example: "__debugInfo" gives 0x800; against a class hash of 0xA00, 0x800 & 0xA00 = 0x800 >
      // 0, so it counts as referenced, while against 0x200 the result is 0.
      return (provider.getReferencedHash(refMethod) & magicMethodsHash) > 0;
    }
    return false;
  }

  public static int getMagicDeclarationHash(@NotNull String refMethod) {
    // Returns 0 when the name is not magic or when no handler claims it.
    PhpMagicHandler provider = getMagicProvider(refMethod);
    if (provider != null) {
      return provider.getReferencedHash(refMethod);
    }
    return 0;
  }

  public static @Nullable PhpMagicHandler getMagicProvider(@NotNull String magicName) {
    // Non-magic names skip the extension lookup; otherwise the first handler in extension order
    // whose accept(String) returns true wins.
    if (!PhpLangUtil.isMagicMethod(magicName)) {
      return null;
    }
    return ContainerUtil.find(PhpMagicHandler.EP_NAME.getExtensions(), handler -> handler.accept(magicName));
  }

  public static @Nullable PhpMagicHandler getMagicProvider(@NotNull PhpExpression classExpression, PhpPsiElement magicContext,
                                                           @Nullable Collection<PhpRefMethod> functionDeclarations) {
    // The first handler in extension order that accepts the context wins, so registration order
    // matters when two handlers accept the same use.
    return ContainerUtil.find(PhpMagicHandler.EP_NAME.getExtensions(), handler -> handler.accept(magicContext, classExpression, functionDeclarations));
  }

  public static @Nullable PhpPsiElement getMagicMethodContext(@NotNull PhpPsiElement classExpression) {
    return getMagicMethodContext(classExpression, classExpressionContextToken);
  }

  public static @Nullable PhpPsiElement getMagicMethodContext(@NotNull PhpPsiElement classExpression,@NotNull TokenSet tokenSet) {
    // The second condition bounds the walk at an enclosing class or scope holder.
    return PhpPsiUtil.getParentByCondition(classExpression,
                                    element -> PhpPsiUtil.isOfType(element, tokenSet),
                                    element -> element instanceof PhpClass || element instanceof PhpScopeHolder);
  }

  public static boolean isMagicMethodReferenced(@NotNull PhpRefMethod refMethod, @NotNull String methodName) {
    PhpMagicHandler magicHandler = getMagicProvider(methodName);
    if (magicHandler != null) {
      // Passes the flag derived from the declaration to the handler's own check; the result is
      // false when no handler claims the name.
      return magicHandler.isReferencedByMagic(refMethod, magicHandler.getReferencedHash(refMethod));
    }
    return false;
  }

  public static boolean canHaveExternalReferences(@NotNull PhpRefMethod refMethod) {
    String name = refMethod.getName();
    // Non-magic methods always may have external references. Among magic methods, only __invoke
    // and __construct qualify, and only while no magic use has marked them referenced; any other
    // magic name, such as __get, gives false.
    return !PhpLangUtil.isMagicMethod(name) || (MAGIC_SEARCHABLE_METHODS.contains(name) && !isMagicMethodReferenced(refMethod, name));
  }
}
