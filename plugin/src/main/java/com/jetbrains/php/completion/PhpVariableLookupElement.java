/*
 * Represents a PHP variable as a completion item. It displays "$name", matches typed text with or
 * without the dollar sign, and shows its type beside the name. The type is fixed at creation and
 * the lookup strings are computed lazily and cached. Two items are equal when both the lookup
 * string and the type match, whichever variable element they carry.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariableLookupElement extends LookupElement {
    @NotNull
    private final String myVariableName;
    @Nullable
    private final Variable myVariable;
    @NotNull
    private final PhpType myType;

    private String myLookupString;
    /**
     * Both fields are filled on first use by the getters below and reused afterwards.
     */
    private Set<String> myLookupStrings;

    @NotNull
    public PhpType getType() {
        return myType;
    }

    public static PhpVariableLookupElement create(
        @NotNull String variableName, @NotNull Project project, @Nullable PhpType type, @Nullable Variable variable
    ) {
        // A null type becomes PhpType.EMPTY, so myType is never null. Otherwise the stored type is
        // the result of type.global(project).
        return new PhpVariableLookupElement(variableName, type != null ? type.global(project) : PhpType.EMPTY, variable);
    }

    private PhpVariableLookupElement(@NotNull String variableName, @NotNull PhpType type, @Nullable Variable variable) {
        this.myType = type;
        this.myVariableName = variableName;
        this.myVariable = variable;
    }

    @Override
    @NotNull
    public Object getObject() {
        // The Variable element is preferred when one was given. Otherwise the superclass object is
        // used, and the method throws when neither exists so that it still honours @NotNull.
        if (myVariable != null) {
            return myVariable;
        } else {
            final Object object = super.getObject();
            if (object != null) {
                return object;
            }
        }
        throw new IllegalStateException();
    }

    @Override
    @NotNull
    public String getLookupString() {
        if (myLookupString == null) {
            // For the name "foo" this yields "$foo", built once and cached.
            myLookupString = '$' + myVariableName;
        }
        return myLookupString;
    }

    @Override
    public Set<String> getAllLookupStrings() {
        if (myLookupStrings == null) {
            // For "foo" the set holds "$foo" and "foo", so typing the name without the dollar sign
            // still matches.
            myLookupStrings = new THashSet<String>(2);
            myLookupStrings.add(getLookupString());
            myLookupStrings.add(myVariableName);
            return myLookupStrings;
        } else {
            return myLookupStrings;
        }
    }

    public void renderElement(LookupElementPresentation presentation) {
        presentation.setItemText(getLookupString());
        // Items created with a null type have an empty type, so no type text is shown for them.
        if (!myType.isEmpty()) {
            presentation.setTypeText(myType.toString());
        }
        presentation.setIcon(PhpIcons.VARIABLE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PhpVariableLookupElement element = (PhpVariableLookupElement) o;

        // myVariable is not compared, so items for different Variable elements with the same name
        // and type are equal.
        if (!getLookupString().equals(element.getLookupString())) {
            return false;
        }

        if (!myType.equals(element.myType)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps equal items hashing alike.
        int result = getLookupString().hashCode();
        result = 31 * result + myType.hashCode();
        return result;
    }
}
