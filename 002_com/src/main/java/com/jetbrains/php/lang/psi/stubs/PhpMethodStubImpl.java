/*
 * Stores what indexing captured about one PHP method, so it can be answered without parsing the
 * method's source. The modifiers are packed into one short bit mask. `packFlags` builds the mask
 * from a `Method` PSI, starting from the doc-comment bits of `packDocCommentPresence`. The
 * constructor passes the mask to the superclass, and the `is*` accessors test it through the
 * inherited `myFlags`. Language-level bounds are held as `StringRef` and turned into `String` only
 * when read.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodStubImpl extends PhpMemberStubImpl<Method> implements PhpMethodStub,
                                                                            PhpAvailableInLanguageLevelRangeElement {
  private final @NotNull Collection<String> myDocExceptions;
  private final PhpType myDeclaredType;
  private final @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo myDeprecationInfo;
  /**
   * Either bound may be null, and the matching getter then returns null rather than a string.
   */
  private final @Nullable StringRef myLanguageLevelFrom;
  private final @Nullable StringRef myLanguageLevelTo;
  private final PhpLanguageTypeMap myLanguageTypeMap;

  public PhpMethodStubImpl(StubElement parent,
                           @NotNull IStubElementType elementType,
                           StringRef name,
                           short flags,
                           PhpType type,
                           @NotNull Collection<String> docExceptions,
                           StringRef deprecatedSince,
                           PhpType declaredType,
                           @Nullable PhpDeprecationAttributeOwner.PhpDeprecationInfo deprecationInfo,
                           @Nullable StringRef languageLevelFrom,
                           @Nullable StringRef languageLevelTo,
                           @Nullable PhpLanguageTypeMap languageTypeMap) {
    super(parent, elementType, name, flags, deprecatedSince, type);
    myDocExceptions = docExceptions;
    myDeclaredType = declaredType;
    myDeprecationInfo = deprecationInfo;
    myLanguageLevelFrom = languageLevelFrom;
    myLanguageLevelTo = languageLevelTo;
    myLanguageTypeMap = languageTypeMap;
  }

  @Override
  public boolean isStatic() {
    // Each mask here must equal the bit `packFlags` sets. For example, a static final method packs
    // 0x0001|0x0004 = 0x0005, so `isStatic` and `isFinal` are true and `isAbstract` is false.
    return (myFlags & 0x0001) != 0;
  }

  @Override
  public boolean isFinal() {
    return (myFlags & 0x0004) != 0;
  }

  @Override
  public boolean isAbstract() {
    // Abstract is bit 0x0002 and final is 0x0004, which is not the order in which the accessors
    // appear.
    return (myFlags & 0x0002) != 0;
  }

  @Override
  public boolean isPrivate() {
    // There is no public bit: a public method has neither 0x0008 nor 0x0010 set.
    return (myFlags & 0x0008) != 0;
  }

  @Override
  public boolean isProtected() {
    return (myFlags & 0x0010) != 0;
  }

  @Override
  public boolean isReturningByReference() {
    return (myFlags & 0x0020) != 0;
  }

  @Override
  @Nullable
  public PhpDeprecationAttributeOwner.PhpDeprecationInfo getDeprecationInfo() {
    return myDeprecationInfo;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    return myDeclaredType;
  }

  @Override
  public @NotNull Collection<String> getDocExceptions() {
    return myDocExceptions;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelFrom() {
    // `getString` is called on each read, so the stub keeps only the compact reference.
    return myLanguageLevelFrom != null ? myLanguageLevelFrom.getString() : null;
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelTo() {
    return myLanguageLevelTo != null ? myLanguageLevelTo.getString() : null;
  }

  @Nullable
  @Override
  public PhpLanguageTypeMap getLanguageTypeMap() {
    return myLanguageTypeMap;
  }

  /**
   * The result must fit a short, and the highest bit used here is 0x4000 for the internal flag.
   */
  public static short packFlags(@NotNull Method psi) {
    short flags = packDocCommentPresence(psi);
    if (psi.isStatic()) flags |= 0x0001;
    if (psi.isAbstract()) flags |= 0x0002;
    if (psi.isFinal()) flags |= 0x0004;
    // `getAccess` returns one value, so at most one of the private and protected bits is ever set.
    if (psi.getAccess() == PhpModifier.Access.PRIVATE) flags |= 0x0008;
    if (psi.getAccess() == PhpModifier.Access.PROTECTED) flags |= 0x0010;
    if (psi.isInternal()) flags |= 0x4000;
    if (psi.isReturningByReference()) flags |= 0x0020;
    return flags;
  }
}
