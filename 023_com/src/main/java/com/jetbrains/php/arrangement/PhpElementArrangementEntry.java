/*
 * Arrangement entry for PHP elements that adds a name and a set of modifier tokens on top of the
 * base entry's parent, type, offsets and matchability. The visitor fills the modifiers after
 * construction, and arrangement rules read the name and modifiers through the two implemented
 * interfaces.
 */
package com.jetbrains.php.arrangement;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ModifierAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.util.containers.ContainerUtilRt;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpElementArrangementEntry extends PhpElementArrangementEntryBase implements NameAwareArrangementEntry, ModifierAwareArrangementEntry {
    /**
     * Modifiers only accumulate, and getModifiers exposes this same set, so its contents can
     * change after it is handed out.
     */
    private final Set<ArrangementSettingsToken> myModifiers = ContainerUtilRt.newHashSet();
    private final String myName;

    public PhpElementArrangementEntry(@Nullable final ArrangementEntry parent,
                                      @NotNull final ArrangementSettingsToken type,
                                      @NotNull final String name,
                                      final int startOffset, final int endOffset, final boolean canBeMatched) {
        super(parent, type, startOffset, endOffset, canBeMatched);
        myName = name;
    }

    /**
     * Repeated calls merge their sets, and a duplicate token has no further effect.
     */
    public void addModifiers(@NotNull Set<ArrangementSettingsToken> modifiers) {
        myModifiers.addAll(modifiers);
    }

    @Override
    @NotNull
    public Set<ArrangementSettingsToken> getModifiers() {
        return myModifiers;
    }

    @Override
    public String getName() {
        return myName;
    }

    @Override
    public String toString() {
        // Gives a text such as "[6; 22): private static field a". The modifiers appear in hash-set
        // order, so their order is not fixed.
        return String.format("[%d; %d): %s %s %s", getStartOffset(), getEndOffset(), StringUtil.join(myModifiers, " ").toLowerCase(), getType().toString().toLowerCase(), myName);
    }
}
