package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayFactory;

/**
 * A method is both a class member and a function.
 */
public interface Method extends PhpClassMember, Function {
    public boolean isStatic();

    public boolean isFinal();

    public boolean isAbstract();

    /**
     * Shared zero-length array that ARRAY_FACTORY returns for a count of 0, so empty results need
     * no allocation.
     */
    public Method[] EMPTY = new Method[0];

    /**
     * Array factory that reuses EMPTY for a count of 0 and makes a new array for any other count.
     */
    public static ArrayFactory<Method> ARRAY_FACTORY = new ArrayFactory<Method>() {
        public Method[] create(int count) {
            return count == 0 ? EMPTY : new Method[count];
        }
    };

    /**
     * Accepts only Method, so it is narrower than Function.INSTANCEOF.
     */
    public Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
        public boolean value(PsiElement use) {
            return use instanceof Method;
        }
    };

    PhpModifier.Access getAccess();

    /**
     * What kind of method this is; with allowAmbiguity an old-style constructor (named after its
     * class) also counts as a constructor.
     */
    MethodType getMethodType(boolean allowAmbiguity);

    enum MethodType {
        CONSTRUCTOR, REGULAR_METHOD, PROPERTY_HOOK, UNDEFINED
    }
}
