/*
 * Read-only view of a stored trait use rule: raw flags, decoded access and conflict-resolution
 * marker, and the trait names.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;

import org.jetbrains.annotations.Nullable;

public interface PhpTraitUseRuleStub extends PhpTypedStub<PhpTraitUseRule> {
    byte getFlags();

    @Nullable
    PhpModifier.Access getAccess();

    boolean isConflictResolution();

    String[] getTraitNames();
}
