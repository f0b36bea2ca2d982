/*
 * Records a trait use rule's access modifier, conflict-resolution marker and trait names. The
 * first two share the flag word built by packFlags and passed to the constructor, while the names
 * are kept as a separate array and returned unchanged by getTraitNames. For example,
 * packFlags(true, PROTECTED) gives 0x01 | 0x04 = 0x05, which reads back as isConflictResolution
 * true and access PROTECTED.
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

public class PhpTraitUseRuleStubImpl extends PhpTypedStubBase<PhpTraitUseRule> implements PhpTraitUseRuleStub {
  private static final byte CONFLICT_RESOLUTION = 0x0001;
  private static final byte PRIVATE = 0x0002;
  private static final byte PROTECTED = 0x0004;
  private static final byte PUBLIC = 0x0008;

  private final String[] myTraitNames;

  public PhpTraitUseRuleStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, short flags, PhpType type,
      String[] traitNames) {
    super(parent, elementType, name, type, flags);
    myTraitNames = traitNames;
  }

  @Override
  @Nullable
  public PhpModifier.Access getAccess() {
    // Bits are tested in the order private, then protected, then public, and null comes back when
    // none of them is set.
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
   * At most one access bit is set, since access can equal only one constant; a null access sets
   * none, and getAccess then reports null.
   */
  public static byte packFlags(boolean isConflictResolution, PhpModifier.Access access) {
    byte f = 0;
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
