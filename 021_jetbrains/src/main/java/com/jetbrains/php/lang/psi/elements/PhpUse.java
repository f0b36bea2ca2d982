/*
 * Stub-backed named PSI element for one entry of a PhpUseList, giving the name as originally
 * written and a class reference that may be null.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpUse extends PhpNamedElement, StubBasedPsiElement<NamedStub> {
    public Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
        // Matches only PhpUse instances; a null argument gives false, since instanceof is false
        // for null.
        public boolean value(PsiElement use) {
            return use instanceof PhpUse;
        }
    };

    public @NotNull
    String getOriginal();

    public @Nullable
    ClassReference getClassReference();
}
