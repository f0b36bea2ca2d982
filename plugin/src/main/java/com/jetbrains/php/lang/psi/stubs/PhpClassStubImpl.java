/*
 * Stub data for one PHP class. Names, supertype lists, constructor-field data, deprecation info
 * and the backed enum type sit in final fields, while yes/no properties of the class are packed
 * into one short flags value held by the base class. packFlags builds that short from a PhpClass
 * when the stub is created, and each is/has getter tests one bit of it. The constants below are
 * therefore the bit layout stored in the stub stream.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassStubImpl extends PhpNamedStubBase<PhpClass> implements PhpClassStub {
  private final String mySuperclass;
  private final String[] myInterfaces;
  private final String[] myTraits;
  private final String[] myMixins;
  private final StringRef myNamespace;
  /**
   * Each constant is a single distinct bit: 1, 2, 4, 8 and so on up to 0x1000, plus 0x8000. The
   * bits behind HAS_DOC_COMMENT and INTERNAL, which come from the base class, must differ from all
   * of these.
   */
  private static final short INTERFACE = 1;
  private static final short TRAIT = 2;
  private static final short FINAL = 4;
  private static final short ABSTRACT = 8;
  private static final short HAS_OWN_STATICS = 16;
  private static final short HAS_METHOD_TAGS = 32;
  private static final short HAS_PROP_TAGS = 64;
  private static final short HAS_CON_FIELDS = (short)128;
  private static final short HAS_TRAIT_USES = (short)512;
  /**
   * packFlags below does not set this bit; it is package-visible, unlike the others.
   */
  static final short ALIAS = (short)1024;
  private static final short READONLY = (short)0x0800;
  private static final short ENUM = (short)0x1000;
  /**
   * The top bit: set for a class declared inside if (!class_exists(...)).
   */
  private static final short DECLARED_IF_NOT_EXISTS = (short)0x8000;
  private final PhpClassStub.PhpConstructorFieldStubData[] myConstructorFieldsStubData;
  private final PhpDeprecationAttributeOwner.PhpDeprecationInfo myDeprecationInfo;
  private final @NotNull PhpType myBackedEnumType;

  public PhpClassStubImpl(StubElement parent,
                          @NotNull IStubElementType elementType,
                          StringRef name,
                          StringRef namespace,
                          short flags,
                          String superclass,
                          String[] interfaces,
                          String[] traits,
                          String[] mixins,
                          StringRef deprecatedSinceRef,
                          PhpClassStub.PhpConstructorFieldStubData[] data,
                          PhpDeprecationAttributeOwner.PhpDeprecationInfo info,
                          @NotNull PhpType backedEnumType) {
    // The type passed to the base holds only the short class name, not a namespace-qualified one.
    super(parent, elementType, name, new PhpType().add(StringRef.toString(name)), flags, deprecatedSinceRef);
    myNamespace = namespace;
    mySuperclass = superclass;
    myInterfaces = interfaces;
    myTraits = traits;
    myMixins = mixins;
    myConstructorFieldsStubData = data;
    myDeprecationInfo = info;
    myBackedEnumType = backedEnumType;
  }

  @Override
  public String toString() {
    return "PhpClassStubImpl{" + getName() + "}";
  }

  @Override
  public String getSuperclass() {
    return mySuperclass;
  }

  @Override
  public String[] getInterfaces() {
    return myInterfaces;
  }

  @Override
  public String[] getTraits() {
    return myTraits;
  }

  @Override
  public String[] getMixins() {
    return myMixins;
  }

  @Override
  public boolean isInterface() {
    // For example, flags 9 (INTERFACE | ABSTRACT) make isInterface and isAbstract true and isTrait
    // false.
    return (myFlags & INTERFACE) != 0;
  }

  @Override
  public boolean isTrait() {
    return (myFlags & TRAIT) != 0;
  }

  @Override
  public boolean isAbstract() {
    return (myFlags & ABSTRACT) != 0;
  }

  @Override
  public boolean isFinal() {
    return (myFlags & FINAL) != 0;
  }

  @Override
  public boolean hasOwnStaticMembers() {
    return (myFlags & HAS_OWN_STATICS) != 0;
  }

  @Override
  public boolean hasMethodTags() {
    return (myFlags & HAS_METHOD_TAGS) != 0;
  }

  @Override
  public boolean hasPropertyTags() {
    return (myFlags & HAS_PROP_TAGS) != 0;
  }

  @Override
  public boolean hasConstructorFields() {
    return (myFlags & HAS_CON_FIELDS) != 0;
  }

  @Override
  public PhpClassStub.PhpConstructorFieldStubData[] getConstructionFieldsStubData() {
    return myConstructorFieldsStubData;
  }

  @Override
  public boolean hasTraitUses() {
    return (myFlags & HAS_TRAIT_USES) != 0;
  }

  @Override
  public String getNamespaceName() {
    // A null namespace reference reads as an empty string, so classes in the global namespace give
    // "".
    return myNamespace != null ? myNamespace.getString() : "";
  }

  @Override
  public boolean isReadonly() {
    return (myFlags & READONLY) != 0;
  }

  @Override
  public boolean isEnum() {
    return (myFlags & ENUM) != 0;
  }

  public boolean isDeclaredIfNotExists() {
    return (myFlags & DECLARED_IF_NOT_EXISTS) != 0;
  }

  @Override
  public @NotNull PhpType getBackedEnumType() {
    return myBackedEnumType;
  }

  @Override
  public boolean hasDocComment() {
    return (myFlags & HAS_DOC_COMMENT) != 0;
  }

  public boolean isAlias() {
    return (myFlags & ALIAS) != 0;
  }

  @Override
  @Nullable
  public PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  public static short packFlags(@NotNull PhpClass psi) {
    // Starts from the doc-comment presence bit set by the base class, then ORs in one bit for each
    // property that holds. For example, an abstract class that uses traits gets 8 | 512 = 520,
    // plus the doc-comment bit when a doc comment is present.
    short f = packDocCommentPresence(psi);
    if (psi.isInterface()) f |= INTERFACE;
    if (psi.isTrait()) f |= TRAIT;
    if (psi.isAbstract()) f |= ABSTRACT;
    if (psi.isFinal()) f |= FINAL;
    if (psi.hasOwnStaticMembers()) f |= HAS_OWN_STATICS;
    if (psi.hasMethodTags()) f |= HAS_METHOD_TAGS;
    if (psi.hasPropertyTags()) f |= HAS_PROP_TAGS;
    if (psi.hasConstructorFields()) f |= HAS_CON_FIELDS;
    // marks the class as internal
    if (psi.isInternal()) f |= INTERNAL;
    if (psi.hasTraitUses()) f |= HAS_TRAIT_USES;
    if (psi.isReadonly()) f |= READONLY;
    if (psi.isEnum()) f |= ENUM;
    if (PhpClassImpl.isDeclaredIfNotExists(psi)) f |= DECLARED_IF_NOT_EXISTS;

    return f;
  }
}
