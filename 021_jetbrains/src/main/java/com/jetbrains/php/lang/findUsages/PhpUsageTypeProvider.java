/*
 * Sorts a PHP usage into a category for the usages view. A class reference is categorised by the
 * element type of its direct parent node: extends or implements list, new, instanceof, cast,
 * catch, static member access or parameter type hint. Method and function references are
 * categorised by their own PSI class. Anything else gets null, meaning no category.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

public class PhpUsageTypeProvider implements UsageTypeProvider {
    /**
     * Custom categories are shared static instances, so every matching usage receives the same
     * UsageType object.
     */
    private final static UsageType FUNCTION_CALL = new UsageType("Function call");
    private final static UsageType METHOD_CALL = new UsageType("Method call");

    private final static UsageType CLASS_EXTENDS_LIST = new UsageType("Usage in extends clause");
    private final static UsageType CLASS_IMPLEMENTS_LIST = new UsageType("Usage in implements clause");
    private final static UsageType TYPE_HINTING = new UsageType("Usage in type hinting");

    public UsageType getUsageType(PsiElement element) {
        if (!(element instanceof PhpPsiElement)) {
            return null;
        }
        // Only the direct parent decides the category. A class reference sitting under any node
        // type not listed below falls through to null.
        PsiElement parent = element.getParent();
        if (parent == null) {
            return null;
        }
        if (element instanceof ClassReference) {
            IElementType elementType = parent.getNode().getElementType();
            // Element types are compared by identity, because each IElementType constant is a
            // single shared instance.
            if (PhpElementTypes.EXTENDS_LIST == elementType) {
                return CLASS_EXTENDS_LIST;
            } else if (PhpElementTypes.IMPLEMENTS_LIST == elementType) {
                return CLASS_IMPLEMENTS_LIST;
            } else if (PhpElementTypes.NEW_EXPRESSION == elementType) {
                return UsageType.CLASS_NEW_OPERATOR;
            } else if (PhpElementTypes.INSTANCEOF_EXPRESSION == elementType) {
                return UsageType.CLASS_INSTANCE_OF;
            } else if (PhpElementTypes.CAST_EXPRESSION == elementType) {
                return UsageType.CLASS_CAST_TO;
            } else if (PhpElementTypes.CATCH == elementType) {
                return UsageType.CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION;
            } else if (PhpElementTypes.FIELD_REFERENCE == elementType || PhpElementTypes.METHOD_REFERENCE == elementType ||
                       PhpElementTypes.CLASS_CONSTANT_REFERENCE == elementType) {
                return UsageType.CLASS_STATIC_MEMBER_ACCESS;
            } else if (PhpStubElementTypes.PARAMETER == elementType) {
                // A class reference directly under a parameter node is that parameter's type hint.
                return TYPE_HINTING;
            }
        } else {
            // MethodReference is tested first, so an element matching both classes is reported as
            // a method call.
            if (element instanceof MethodReference) {
                return METHOD_CALL;
            } else if (element instanceof FunctionReference) {
                return FUNCTION_CALL;
            }
        }
        return null;
    }
}
