/*
 * Base PSI implementation for named PHP elements that reads names, namespaces and flags from the
 * green stub when one exists and otherwise from the AST and doc comment. The name comes from the
 * IDENTIFIER child. getFQN combines it with a namespace prefix built by getNamespace. Deprecation
 * is resolved in a fixed order: attribute, then stub, then the @deprecated doc tag. A found
 * version is then confirmed by deprecation providers. Attributes are collected either from stub
 * children or from attribute-list PSI children.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpDeprecationProvider;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedElementImpl<T extends PhpNamedStub> extends PhpTypedElementImpl<T> implements PhpNamedElement {
  public PhpNamedElementImpl(ASTNode node) {
    super(node);
  }

  protected PhpNamedElementImpl(final T stub, final @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getPresentation(this);
  }

  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode node = getNameNode();
    return node != null ? node.getPsi() : null;
  }

  @Nullable
  @Override
  public ASTNode getNameNode() {
    // The name node is the first direct IDENTIFIER child of this element's own node, and it is
    // null when the element has no such token.
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    // The green stub is preferred so the name can be read without loading the AST. A stub with a
    // null name yields an empty string rather than null.
    final NamedStub stub = (NamedStub)getGreenStub();
    if (stub != null) {
      final String stubName = (String)stub.getName();
      return stubName != null ? stubName : "";
    }

    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      String name = nameNode.getText();
      final String unreserved = "PS_UNRESERVE_PREFIX_";
      // trimStart removes the prefix only at the very start. For example,
      // "PS_UNRESERVE_PREFIX_list" becomes "list" and "list" stays unchanged.
      name = StringUtil.trimStart(name, unreserved);
      return name;
    }

    return "";
  }

  @Override
  public @NotNull CharSequence getNameCS() {
    final NamedStub stub = (NamedStub)getGreenStub();
    if (null != stub) {
      final String stubName = (String)stub.getName();
      return stubName != null ? stubName : "";
    }

    final ASTNode nameNode = getNameNode();
    if (null != nameNode) {
      CharSequence name = nameNode.getChars();
      final String unreserved = "PS_UNRESERVE_PREFIX_";

      if (StringUtil.startsWith(name, unreserved)) {
        name = name.subSequence(unreserved.length(), name.length());
      }

      return name;
    }

    return "";
  }

  @Override
  public int getTextOffset() {
    // Pointing the text offset at the identifier makes navigation land on the name. Without an
    // identifier the element's own offset is used.
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      return nameNode.getStartOffset();
    }
    return super.getTextOffset();
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return PhpPsiUtil.getDocCommentFor(this);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // Hands the processor exactly one doc comment, which may be null.
    processor.process(getDocComment());
  }

  @Override
  public @NotNull @NlsSafe String getFQN() {
    // getNamespaceName always starts and ends with a backslash, so plain concatenation works:
    // "\\Foo\\" + "Bar" gives "\\Foo\\Bar".
    return getNamespaceName() + getName();
  }

  @Override
  public @NotNull @NlsSafe String getNamespaceName() {
    return getNamespace(this);
  }

  /**
   * The containing file must be a PhpFile or the cast throws. The file's main namespace wins.
   * Otherwise the nearest enclosing PhpNamespace is used, excluding the element itself. With
   * neither, the name is empty, which normalizes to "\\". A name of "A\\B" becomes "\\A\\B\\".
   */
  public static @NotNull String getNamespace(@NotNull PsiElement psiElement) {
    String name = ((PhpFile)psiElement.getContainingFile()).getMainNamespaceName();
    if (name == null) {
      final PhpNamespace namespace = PhpPsiUtil.getParentByCondition(psiElement, true, PhpNamespace.INSTANCEOF);
      name = namespace != null ? namespace.getFQN() : "";
    }

    if (!name.endsWith("\\")) {
      name += "\\";
    }

    return StringUtil.startsWithChar(name, '\\') ? name : "\\" + name;
  }

  @Override
  public boolean isDeprecated() {
    final String version = PhpNamedElementImpl.getDeprecatedSinceVersion(this);
    // A null version means no deprecation source was found, so the providers are never consulted.
    return version == null ? false : isDeprecated(this, version);
  }

  private static boolean isDeprecated(@NotNull PhpNamedElement element, @NotNull String version) {
    List<PhpDeprecationProvider> providers = PhpDeprecationProvider.getProvidersForElement(element);
    // With no registered providers, a found version alone marks the element deprecated. Otherwise
    // every provider must agree.
    return providers.isEmpty() || providers.stream().allMatch(provider -> provider.isDeprecated(element, version));
  }

  protected @Nullable String getDeprecationVersionFromDocComment() {
    final PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      // Only the first @deprecated tag is read; later ones are ignored.
      final PhpDocTag phpDocTag = ArrayUtil.getFirstElement(docComment.getTagElementsByName("@deprecated"));
      if (phpDocTag != null) {
        return getVersionString(phpDocTag);
      }
    }
    return null;
  }

  public static String getDeprecatedSinceVersion(@NotNull PhpNamedElement element) {
    // Doc PSI elements and named elements outside this hierarchy always report null.
    if (!(element instanceof PhpDocPsiElement) && element instanceof PhpNamedElementImpl) {
      if (element instanceof PhpDeprecationAttributeOwner) {
        var deprecationInfo = ((PhpDeprecationAttributeOwner)element).getDeprecationInfo();
        if (deprecationInfo != null) {
          // A deprecation attribute takes precedence over the stub and the doc comment. Its
          // missing or empty version falls back to the default language level.
          return getOrDefaultVersion(deprecationInfo.getVersion());
        }
      }
      final PhpNamedStub<?> stub = ObjectUtils.tryCast(((PhpNamedElementImpl<?>)element).getGreenStub(), PhpNamedStub.class);
      if (stub != null) {
        return stub.getDeprecatedSinceVersion();
      }
      else {
        return ((PhpNamedElementImpl<?>)element).getDeprecationVersionFromDocComment();
      }
    }
    return null;
  }

  public static @NotNull String getVersionString(PhpDocTag phpDocTag) {
    return getOrDefaultVersion(getVersionString(phpDocTag.getTagValue()));
  }

  private static @NotNull String getOrDefaultVersion(String deprecatedVersionFromTag) {
    // nullize turns "" into null, so both an empty and an absent version resolve to the default
    // language level's version string.
    return ObjectUtils.notNull(StringUtil.nullize(deprecatedVersionFromTag), PhpLanguageLevel.DEFAULT.getVersionString());
  }

  /**
   * Keeps the leading run of digits and dots after trimming. " 7.4 use foo()" gives "7.4", while
   * "use foo()" gives "", which the caller then replaces with the default.
   */
  private static String getVersionString(String value) {
    value = value.trim();
    int digitCount;
    for (digitCount = 0; digitCount < value.length(); digitCount++) {
      char c = value.charAt(digitCount);
      if (!Character.isDigit(c) && c != '.') break;
    }
    return value.substring(0, digitCount);
  }

  @Override
  public boolean isInternal() {
    // With a stub, its stored flag decides. On the AST path the element is internal only if some
    // @internal tag has an empty value, so tags carrying text do not count.
    final PhpNamedStub stub = (PhpNamedStub)getGreenStub();
    if (stub != null) {
      return stub.isInternal();
    }

    final PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      final PsiElement[] elements = docComment.getTagElementsByName("@internal");
      for (PsiElement element : elements) {
        if (element instanceof PhpDocTag) {
          final String tagValue = ((PhpDocTag)element).getTagValue();
          if (StringUtil.isEmpty(tagValue)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public String toString() {
    return toStringWithValue(this, getName());
  }

  protected static Collection<PhpAttribute> getAttributesStubAware(StubBasedPsiElementBase<?> element) {
    // On the stub path the factory returns the shared empty array for size 0, and an empty result
    // maps to an immutable empty list. The AST path flattens every attribute list child in
    // document order.
    final StubElement stub = element.getGreenStub();
    if (stub != null) {
      final PhpAttribute[] attributes = (PhpAttribute[])stub.getChildrenByType(
        PhpStubElementTypes.ATTRIBUTE,
        size -> size == 0 ? PhpAttribute.EMPTY_ARRAY : new PhpAttribute[size]);

      return attributes.length > 0 ? Arrays.asList(attributes) : Collections.emptyList();
    }

    return PhpPsiUtil.getChildren(element, PhpAttributesList.class::isInstance)
      .stream()
      .flatMap(attributesList -> attributesList.getAttributes().stream())
      .collect(Collectors.toList());
  }
}
