/*
 * Holds a PHP class's stub data. It keeps the name and namespace as StringRefs, the superclass,
 * interface and trait names, and one short of bit flags. The constructor gives the base stub a
 * type made of the class name alone and takes the deprecated state from the DEPRECATED bit. Each
 * boolean getter tests one bit of myFlags. packFlags builds that short in the form the element
 * type writes to the stream and reads back unchanged.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

// todo: rename
public class PhpClassStubImpl extends PhpTypedStubBase<PhpClass> implements PhpClassStub {
  private final String mySuperclass;
  private final String[] myInterfaces;
  private String[] myTraits;
  private final StringRef myNamespace;
  private final short myFlags;

  /**
   * Each flag has its own bit, and ten of the sixteen bits in a short are used. The values are
   * written to the stream as-is, so changing one alters the meaning of stubs already stored.
   */
  private static final short INTERFACE = 0x01;
  private static final short TRAIT = 0x02;
  private static final short FINAL = 0x04;
  private static final short ABSTRACT = 0x08;
  private static final short HAS_OWN_STATICS  = 0x10;
  private static final short HAS_METHOD_TAGS  = 0x20;
  private static final short HAS_PROP_TAGS  = 0x40;
  private static final short HAS_CON_FIELDS  = 0x80;
  private static final short DEPRECATED = 0x100;
  private static final short HAS_TRAIT_USES = 0x200;

  public PhpClassStubImpl(final StubElement parent,
                          final IStubElementType elementType,
                          final StringRef name,
                          final StringRef namespace,
                          final short flags,
                          final String superclass,
                          final String[] interfaces,
                          final String[] traits
  ) {
    // The stub's type is just the class name, so a stub-backed class resolves its own type to
    // itself.
    super(
      parent,
      elementType,
      name,
      new PhpType().add(StringRef.toString(name)),
      (flags & DEPRECATED) != 0
    );

    myNamespace = namespace;
    myFlags = flags;
    mySuperclass = superclass;
    myInterfaces = interfaces;
    myTraits = traits;
  }

  @Override
  public String toString() {
    // Shows the short name only, which makes stubs easy to tell apart when debugging.
    return "PhpClassStubImpl{" + getName() +
      '}';
  }

  public String getSuperclass() {
    return mySuperclass;
  }

  public String[] getInterfaces() {
    return myInterfaces;
  }

  public String[] getTraits() {
    return myTraits;
  }

  public boolean isInterface() {
    return (myFlags & INTERFACE) != 0;
  }

  public boolean isTrait() {
    return (myFlags & TRAIT) != 0;
  }

  public boolean isAbstract() {
    return (myFlags & ABSTRACT) != 0;
  }

  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  @Override
  public boolean isDeprecated() {
    return (myFlags & DEPRECATED) != 0;
  }

  public boolean hasOwnStaticMembers() {
    return (myFlags & HAS_OWN_STATICS) != 0;
  }

  public boolean hasMethodTags() {
    return (myFlags & HAS_METHOD_TAGS) != 0;
  }

  public boolean hasPropertyTags() {
    return (myFlags & HAS_PROP_TAGS) != 0;
  }

  public boolean hasConstructorFields() {
    return (myFlags & HAS_CON_FIELDS) != 0;
  }

  public boolean hasTraitUses() {
    return (myFlags & HAS_TRAIT_USES) != 0;
  }

  public short getFlags() {
    return myFlags;
  }

  public String getNamespaceName() {
    // A missing namespace is reported as an empty string, never null.
    return myNamespace != null ? myNamespace.getString() : "";
  }

  /**
   * ORs one bit per true argument. For example, isInterface and deprecated alone give 0x01 | 0x100
   * = 0x101, which is 257, and isInterface() then reads true.
   */
  public static short packFlags(boolean isInterface, boolean isTrait, boolean isAbstract, boolean isFinal, boolean hasOwnStaticMembers,
                                boolean hasMethodTags, boolean hasPropertyTags, boolean hasConstructorFields, boolean deprecated,
                                boolean hasTraitUses)
  {
    short f = 0;
    if (isInterface) {
      f |= INTERFACE;
    }

    if (isTrait) {
      f |= TRAIT;
    }

    if (isAbstract) {
      f |= ABSTRACT;
    }

    if (isFinal) {
      f |= FINAL;
    }
    
    if (hasOwnStaticMembers) {
      f |= HAS_OWN_STATICS;
    }

    if (hasMethodTags) {
      f |= HAS_METHOD_TAGS;
    }

    if (hasPropertyTags) {
      f |= HAS_PROP_TAGS;
    }

    if (hasConstructorFields) {
      f |= HAS_CON_FIELDS;
    }

    if (deprecated) {
      f |= DEPRECATED;
    }

    if (hasTraitUses) {
      f |= HAS_TRAIT_USES;
    }
    
    return f;
  }
}
