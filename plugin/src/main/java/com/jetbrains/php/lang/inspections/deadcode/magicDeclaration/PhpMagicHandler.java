package com.jetbrains.php.lang.inspections.deadcode.magicDeclaration;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows some magic methods (__invoke, __clone ...) and the constructs that call them implicitly, so that the unused
 * declaration inspection counts such a call as a use. Each handler marks its methods with flag bits
 * (PhpMagicContext.IS_MAGIC_*); a class collects the bits of the magic uses found for it.
 */
public interface PhpMagicHandler {
  ExtensionPointName<PhpMagicHandler> EP_NAME = ExtensionPointName.create("com.jetbrains.php.magicHandler");

  /** Whether this handler knows the magic method of that name. */
  boolean accept(@NotNull String magicMethodName);

  /** Whether the construct (a call, a clone ...) on the class expression implicitly calls one of this handler's methods. */
  boolean accept(@Nullable PhpPsiElement magicMethodContext, @Nullable PhpExpression classExpression,
                 @Nullable Collection<PhpRefMethod> functionDeclarations);

  /** The flag of the magic method that the construct calls; 0 for none. */
  int getReferencedHash(@Nullable PhpExpression classReference, @Nullable PhpPsiElement referenceContext, boolean isForWrite,
                        boolean isForRead);

  int getReferencedHash(@NotNull PhpRefMethod methodDeclaration);

  /** The flag of a declared magic method of that name; 0 for a name this handler does not know. */
  int getReferencedHash(@NotNull String name);

  /** Whether a magic use with the method's flag was recorded for the class that declares it. */
  default boolean isReferencedByMagic(@NotNull PhpRefMethod refMethod, int referencedHash) {
    PhpRefClass ownerClass = refMethod.getOwnerClass();
    return ownerClass != null && (ownerClass.getMagicMethodsReferenced() & referencedHash) != 0;
  }
}
