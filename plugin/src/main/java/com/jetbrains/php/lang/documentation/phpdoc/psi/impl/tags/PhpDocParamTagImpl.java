/*
 * Gives a @param doc tag its parameter-specific reads on top of the general tag element: the
 * variable it names, whether it is marked optional or variadic, and its type. Each read looks at
 * the tag's parsed children at call time. getType builds on the inherited type, which comes from
 * the stub when one is loaded.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocParamTagImpl extends PhpDocTagImpl implements PhpDocParamTag {
    public PhpDocParamTagImpl(ASTNode node) {
        super(node);
    }

    public PhpDocParamTagImpl(PhpDocTagStub stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
    }

    /**
     * This body never returns null: a tag with no PhpDocVariable child yields an empty string, and
     * otherwise the first such child's name is returned.
     */
    @Nullable
    public String getVarName() {
        PhpDocVariable phpDocVariable = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
        return phpDocVariable != null ? phpDocVariable.getName() : "";
    }

    /**
     * The variable any tag names (custom @...-var tags too), by the same rule as getVarName().
     */
    public static @NotNull String getVarName(@NotNull com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag tag) {
        PhpDocVariable phpDocVariable = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);
        return phpDocVariable != null ? phpDocVariable.getName() : "";
    }

    /**
     * True when the text of the tag's last child starts with the literal marker "[optional]", as
     * in a description that begins "[optional] the limit".
     */
    public boolean isOptional() {
        return getLastChild().getText().startsWith("[optional]");
    }

    /**
     * Checks only the first child of the variable, so "...$ids" counts as variadic while "$ids"
     * does not, and a tag with no variable is never variadic.
     */
    public boolean isVariadic() {
        PhpDocVariable phpDocVariable = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
        return phpDocVariable != null && phpDocVariable.getFirstChild().getText().equals("...");
    }

    @Override
    @NotNull
    public PhpType getType() {
        // A variadic parameter receives its values as an array of the declared type
        PhpType type = isVariadic() ? super.getType().pluralise() : super.getType();
        return type;
    }
}
