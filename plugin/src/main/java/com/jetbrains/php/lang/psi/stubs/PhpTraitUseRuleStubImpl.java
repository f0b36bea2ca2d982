/*
 * Holds one trait use rule in the stub tree on top of PhpNamedStubBase, which receives the name,
 * type and a short flags value and exposes it as myFlags. packFlags encodes the access level and
 * conflict-resolution marker into that value, and getAccess and isConflictResolution decode it
 * with the same bit constants, so both sides must change together; the trait names are kept as
 * given.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTraitUseRuleStubImpl extends PhpNamedStubBase<PhpTraitUseRule> implements PhpTraitUseRuleStub {
  /**
   * Bit 0 is the conflict-resolution marker and bits 1 to 3 hold one access level each, giving the
   * values 1, 2, 4 and 8.
   */
  private static final byte CONFLICT_RESOLUTION   = 1;
  private static final byte PRIVATE                  = 1 << 1;
  private static final byte PROTECTED                = 1 << 2;
  private static final byte PUBLIC                   = 1 << 3;

  private final String[] myTraitNames;

  public PhpTraitUseRuleStubImpl(StubElement parent,
                                 @NotNull IStubElementType elementType,
                                 StringRef name,
                                 short flags,
                                 PhpType type,
                                 String[] traitNames) {
    super(parent, elementType, name, type, flags);
    myTraitNames = traitNames;
  }

  @Nullable
  @Override
  public PhpModifier.Access getAccess() {
    // PRIVATE is checked before PROTECTED, then PUBLIC; with no access bit set the result is null.
    if ((myFlags & PRIVATE) != 0) {
      return PhpModifier.Access.PRIVATE;
    }
    if ((myFlags & PROTECTED) != 0) {
      return PhpModifier.Access.PROTECTED;
    }
    if ((myFlags & PUBLIC) != 0) {
      return PhpModifier.Access.PUBLIC;
    }
    return null;
  }

  @Override
  public boolean isConflictResolution() {
    return (myFlags & CONFLICT_RESOLUTION) != 0;
  }

  @Override
  public String[] getTraitNames() {
    return myTraitNames;
  }

  /**
   * At most one access bit is set, since access matches only one constant; a null access sets none
   * and reads back as null.
   */
  public static short packFlags(boolean isConflictResolution, PhpModifier.Access access) {
    // For example, protected access in a conflict-resolution rule gives 4 | 1 = 5, which getAccess
    // reads back as PROTECTED.
    short f = 0;
    if (access == PhpModifier.Access.PRIVATE) {
      f |= PRIVATE;
    }
    if (access == PhpModifier.Access.PROTECTED) {
      f |= PROTECTED;
    }
    if (access == PhpModifier.Access.PUBLIC) {
      f |= PUBLIC;
    }
    if (isConflictResolution) {
      f |= CONFLICT_RESOLUTION;
    }
    return f;
  }
}
