package com.jetbrains.php.lang.psi.stubs;

import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass.PhpDynamicFieldInitPlace;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of a class, interface or trait: what the index needs to know of it without parsing the
 * file again.
 */
public interface PhpClassStub extends PhpNamedTypedStub<PhpClass> {
  @Nullable
  String getSuperclass();

  String[] getInterfaces();

  String[] getTraits();

  String[] getMixins();

  boolean isInterface();

  boolean isTrait();

  boolean isAbstract();

  boolean isFinal();

  boolean hasOwnStaticMembers();

  boolean hasMethodTags();

  boolean hasPropertyTags();

  boolean hasConstructorFields();

  boolean hasTraitUses();

  boolean isReadonly();

  boolean isEnum();

  /**
   * The type of the cases of a backed enum (int or string); empty otherwise.
   */
  @NotNull
  PhpType getBackedEnumType();

  short getFlags();

  PhpConstructorFieldStubData[] getConstructionFieldsStubData();

  @NotNull
  String getNamespaceName();

  @Nullable
  PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo();

  /**
   * A field that the constructor (or a set-up method) creates by assignment, kept in the stub so
   * that it can be found without the method's body.
   */
  class PhpConstructorFieldStubData {
    private final String myName;
    private final PhpType myType;
    private final TextRange myRange;
    private final boolean myDynamic;
    private final @Nullable PhpDynamicFieldInitPlace myInitPlace;

    public PhpConstructorFieldStubData(String name, PhpType type, TextRange range, boolean dynamic) {
      this(name, type, range, dynamic, null);
    }

    public PhpConstructorFieldStubData(String name, PhpType type, TextRange range, boolean dynamic,
                                       @Nullable PhpDynamicFieldInitPlace initPlace) {
      myName = name;
      myType = type;
      myRange = range;
      myDynamic = dynamic;
      myInitPlace = initPlace;
    }

    public String getName() {
      return myName;
    }

    public PhpType getType() {
      return myType;
    }

    public TextRange getRange() {
      return myRange;
    }

    public boolean isDynamic() {
      return myDynamic;
    }

    public @Nullable PhpDynamicFieldInitPlace getInitPlace() {
      return myInitPlace;
    }
  }
}
