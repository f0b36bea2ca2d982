/*
 * Base for named PHP stubs that keeps the element's type, a short of flag bits and an optional
 * deprecation version. Subclasses add their own low bits to the same short, while this class owns
 * the deprecated, internal and doc-comment bits. packFlags and packDocCommentPresence build the
 * short from the parse tree, and the stub then answers isDeprecated and isInternal from it.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public abstract class PhpNamedStubBase<T extends PhpNamedElement> extends NamedStubBase<T> implements PhpNamedTypedStub<T> {
    private final PhpType myType;

    /**
     * One short is shared by this class and its subclasses; the bits set here must stay clear of
     * the subclass bits 1 through 16.
     */
    protected final short myFlags;

    private final StringRef myDeprecatedSince;

    /**
     * 1 << 14 is 16384, 1 << 13 is 8192 and 256 is 1 << 8; all fit in a signed short, whose
     * largest value is 32767.
     */
    static final short DEPRECATED = 1 << 14;
    static final short INTERNAL = 1 << 13;
    static final short HAS_DOC_COMMENT = 256;

    protected PhpNamedStubBase(StubElement parent, @NotNull IStubElementType elementType,
                               StringRef name, @NotNull PhpType type, short flags) {
        // This constructor records no deprecation version.
        this(parent, elementType, name, type, flags, null);
    }

    protected PhpNamedStubBase(StubElement parent, @NotNull IStubElementType elementType,
                               StringRef name, @NotNull PhpType type, short flags, StringRef deprecatedSince) {
        super(parent, elementType, name);
        myType = type;
        myFlags = flags;
        myDeprecatedSince = deprecatedSince;
    }

    /**
     * The version given by the element's deprecation, if any.
     */
    @Override
    public String getDeprecatedSinceVersion() {
        return StringRef.toString(myDeprecatedSince);
    }

    /**
     * The shared bits of an element: deprecated, internal and whether it has a doc comment.
     */
    public static short packDocCommentPresence(@NotNull PhpNamedElement psi) {
        // A deprecated element with a doc comment gives 16384 | 256 = 16640; an element with
        // neither gives 0.
        short f = packFlags(psi.isDeprecated(), psi.isInternal());
        if (psi.getDocComment() != null) f |= HAS_DOC_COMMENT;
        return f;
    }

    /**
     * Whether the element may have a doc comment; only stubs packed with packDocCommentPresence
     * know, the others answer true.
     */
    public boolean hasDocComment() {
        return true;
    }

    @Override
    @NotNull
    public PhpType getType() {
        return myType;
    }

    @Override
    public boolean isDeprecated() {
        return (myFlags & DEPRECATED) != 0;
    }

    @Override
    public boolean isInternal() {
        return (myFlags & INTERNAL) != 0;
    }

    public short getFlags() {
        return myFlags;
    }

    /**
     * A deprecated element that is also internal gives 16384 | 8192 = 24576.
     */
    public static short packFlags(boolean isDeprecated, boolean isInternal) {
        short f = 0;
        if (isDeprecated) {
            f |= DEPRECATED;
        }
        if (isInternal) {
            f |= INTERNAL;
        }
        return f;
    }
}
