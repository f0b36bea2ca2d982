/*
 * Holds one trait use rule in the stub tree: the name and type go to PhpTypedStubBase with
 * deprecated fixed to false, while the access level and conflict-resolution marker share one flags
 * byte beside the trait names. packFlags builds that byte from an element's values, and getAccess
 * and isConflictResolution decode it, so the bit constants must stay the same for both directions.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nullable;

public class PhpTraitUseRuleStubImpl extends PhpTypedStubBase<PhpTraitUseRule> implements PhpTraitUseRuleStub {
    private final byte myFlags;

    /**
     * Bit 0 marks conflict resolution, and bits 1 to 3 each stand for one access level.
     */
    private static final byte CONFLICT_RESOLUTION = 0x1;
    private static final byte PRIVATE = 0x2;
    private static final byte PROTECTED = 0x4;
    private static final byte PUBLIC = 0x8;

    private String[] myTraitNames;

    public PhpTraitUseRuleStubImpl(StubElement parent, IStubElementType elementType, StringRef name, byte flags, PhpType type, String[] traitNames) {
        super(parent, elementType, name, type, false);
        myFlags = flags;
        myTraitNames = traitNames;
    }

    public byte getFlags() {
        return myFlags;
    }

    @Nullable
    public PhpModifier.Access getAccess() {
        // Checks PRIVATE, then PROTECTED, then PUBLIC, so the first bit found wins; with none set
        // the result is null.
        if ((myFlags & PRIVATE) != 0) {
            return PhpModifier.Access.PRIVATE;
        } else if ((myFlags & PROTECTED) != 0) {
            return PhpModifier.Access.PROTECTED;
        } else if ((myFlags & PUBLIC) != 0) {
            return PhpModifier.Access.PUBLIC;
        }
        return null;
    }

    public boolean isConflictResolution() {
        return (myFlags & CONFLICT_RESOLUTION) != 0;
    }

    public String[] getTraitNames() {
        return myTraitNames;
    }

    /**
     * For example, public access without conflict resolution yields 0x8.
     */
    public static byte packFlags(boolean isConflictResolution, PhpModifier.Access access) {
        byte flags = 0;

        if (access == PhpModifier.Access.PRIVATE) {
            flags |= PRIVATE;
        }

        if (access == PhpModifier.Access.PROTECTED) {
            flags |= PROTECTED;
        }

        if (access == PhpModifier.Access.PUBLIC) {
            flags |= PUBLIC;
        }

        if (isConflictResolution) {
            flags |= CONFLICT_RESOLUTION;
        }

        return flags;
    }
}
