/*
 * Holds the indexed data of a PHP class, keeping ten boolean properties in a single short bit
 * mask. packFlags builds that mask on the creation side, and the is/has accessors each test one
 * bit of it. getFlags hands the raw mask to the serializer, so the bit values below form part of
 * the stored stub format. The name and a type built from it go to the base class, while the
 * namespace and the superclass, interface, trait and mixin names are kept here as given.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

public class PhpClassStubImpl extends PhpTypedStubBase<PhpClass> implements PhpClassStub {
    private final String mySuperclass;
    private final String[] myInterfaces;
    private String[] myTraits;
    private String[] myMixins;
    private final StringRef myNamespace;
    /**
     * Only bits 0x0001 through 0x0200 are defined, so the mask never reaches the sign bit of the
     * short.
     */
    private final short myFlags;

    /**
     * Each constant is a distinct single bit, so flags combine with OR and are tested with AND.
     * Changing a value reinterprets flags already written by serialize.
     */
    private final static short INTERFACE = 0x0001;
    private final static short TRAIT = 0x0002;
    private final static short FINAL = 0x0004;
    private final static short ABSTRACT = 0x0008;
    private final static short HAS_OWN_STATICS = 0x0010;
    private final static short HAS_METHOD_TAGS = 0x0020;
    private final static short HAS_PROP_TAGS = 0x0040;
    private final static short HAS_CON_FIELDS = 0x0080;
    private final static short DEPRECATED = 0x0100;
    private final static short HAS_TRAIT_USES = 0x0200;

    public PhpClassStubImpl(StubElement parent, IStubElementType elementType, StringRef name, StringRef namespace, short flags,
                            String superclass, String[] interfaces, String[] traits, String[] mixins) {
        // The type holds only the short name, and the deprecated argument comes from the
        // DEPRECATED bit. For example, flags 0x0101 give a deprecated interface.
        super(parent, elementType, name, new PhpType().add(StringRef.toString(name)), (flags & DEPRECATED) != 0);
        myNamespace = namespace;
        myFlags = flags;
        mySuperclass = superclass;
        // The arrays are stored by reference, so any change a caller makes to them later shows
        // through the getters.
        myInterfaces = interfaces;
        myTraits = traits;
        myMixins = mixins;
    }

    @Override
    public String toString() {
        return "PhpClassStubImpl{" + getName() + '}';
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
    public boolean isDeprecated() {
        return (myFlags & DEPRECATED) != 0;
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
    public boolean hasTraitUses() {
        return (myFlags & HAS_TRAIT_USES) != 0;
    }

    @Override
    public short getFlags() {
        return myFlags;
    }

    @Override
    public String getNamespaceName() {
        // A null namespace reference yields an empty string instead of null.
        return myNamespace != null ? myNamespace.getString() : "";
    }

    public static short packFlags(boolean isInterface, boolean isTrait, boolean isAbstract, boolean isFinal,
                                  boolean hasOwnStaticMembers, boolean hasMethodTags, boolean hasPropertyTags,
                                  boolean hasConstructorFields, boolean deprecated, boolean hasTraitUses) {
        // The arguments are positional and list abstract before final, while FINAL has the lower
        // bit, so callers must keep the parameter order. For example, isInterface and deprecated
        // alone give 0x0001 | 0x0100 = 0x0101.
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
