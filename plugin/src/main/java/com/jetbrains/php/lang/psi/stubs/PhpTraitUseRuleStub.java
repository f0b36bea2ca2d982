/*
 * Exposes a trait use rule's optional access modifier, conflict-resolution marker and trait names
 * on top of the typed stub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;

import org.jetbrains.annotations.Nullable;

public interface PhpTraitUseRuleStub extends PhpTypedStub<PhpTraitUseRule> {
  @Nullable
  PhpModifier.Access getAccess();

  boolean isConflictResolution();

  String[] getTraitNames();
}
