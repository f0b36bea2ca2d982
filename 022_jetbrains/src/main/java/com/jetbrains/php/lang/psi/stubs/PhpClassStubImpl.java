/*
 * Holds a PHP class's indexed data: its name, namespace, parent, interface, trait and mixin names,
 * and a short of bit flags. packFlags builds the flags from booleans, and each is/has method tests
 * a single bit. Both sides must therefore use the same constants.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpClassStubImpl extends PhpTypedStubBase<PhpClass> implements PhpClassStub {

  private final String mySuperclass;
  private final String[] myInterfaces;
  private final String[] myTraits;
  private final String[] myMixins;
  private final StringRef myNamespace;

  public PhpClassStubImpl(StubElement parent,
                          @NotNull IStubElementType elementType,
                          StringRef name,
                          StringRef namespace,
                          short flags,
                          String superclass,
                          String[] interfaces,
                          String[] traits,
                          String[] mixins
  )
  {
    // The stub's type is built from the class name alone, e.g. a stub named Foo gets a type
    // holding Foo.
    super(parent, elementType, name, new PhpType().add(StringRef.toString(name)), flags);
    myNamespace = namespace;
    mySuperclass = superclass;
    myInterfaces = interfaces;
    myTraits = traits;
    myMixins = mixins;
  }

  public String toString() {
    return "PhpClassStubImpl{" +
           getName() +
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

  public String[] getMixins() {
    return myMixins;
  }

  /**
   * Bit layout: 1 interface, 2 trait, 4 final, 8 abstract, 16 own statics, 32 method tags, 64
   * property tags, 128 constructor fields and 512 trait uses. packFlags sets 0x4000 for deprecated
   * and 0x2000 for internal directly.
   */
  private final static short INTERFACE = 1;
  private final static short TRAIT = INTERFACE << 1;
  private final static short FINAL = INTERFACE << 2;
  private final static short ABSTRACT = INTERFACE << 3;
  private final static short HAS_OWN_STATICS = INTERFACE << 4;
  private final static short HAS_METHOD_TAGS = INTERFACE << 5;
  private final static short HAS_PROP_TAGS = INTERFACE << 6;
  private final static short HAS_CON_FIELDS = INTERFACE << 7;

  private final static short HAS_TRAIT_USES = INTERFACE << 9;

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

  @Override
  public String getNamespaceName() {
    // A missing namespace is reported as an empty string rather than null.
    return myNamespace != null ? myNamespace.getString() : "";
  }

  public static short packFlags(
    boolean isInterface,
    boolean isTrait,
    boolean isAbstract,
    boolean isFinal,
    boolean hasOwnStaticMembers,
    boolean hasMethodTags,
    boolean hasPropertyTags,
    boolean hasConstructorFields,
    boolean isDeprecated,
    boolean isInternal,
    boolean hasTraitUses
  )
  {
    // Each true argument ORs in its bit, e.g. interface plus final gives 1|4 = 5. The argument
    // order differs from the bit order, since isAbstract sets 8 while isFinal sets 4, so callers
    // must pass arguments by position with care.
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

    // deprecated flag
    if (isDeprecated) {
      f |= 0x4000;
    }

    // internal flag
    if (isInternal) {
      f |= 0x2000;
    }

    if (hasTraitUses) {
      f |= HAS_TRAIT_USES;
    }

    return f;
  }
}
