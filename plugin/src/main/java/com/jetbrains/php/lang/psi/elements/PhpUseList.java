package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.Nullable;

/**
 * A use statement together with its entries.
 */
public interface PhpUseList extends PhpPsiElement {
    /**
     * The array may be null, so check it before iterating.
     */
    public
    @Nullable
    PhpUse[] getDeclarations();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpUseList;

    /**
     * Whether this is a use of traits inside a class rather than an import.
     */
    boolean isTraitImport();

    /**
     * The common namespace of a group use (use A\{B, C}), or null.
     */
    @Nullable
    PhpNamespaceReference getNamespaceReference();

    /**
     * Whether this is an import of constants (use const ...).
     */
    boolean isOfConst();

    /**
     * Whether this is an import of functions (use function ...).
     */
    boolean isOfFunction();
}
