/*
 * Provides the shared behaviour of stub-backed named PHP elements: name, fully qualified name,
 * deprecation, the internal flag, attributes and an availability range. Most queries read the
 * green stub when one is loaded and otherwise fall back to the AST and the doc comment. For
 * deprecation, the version is taken from a deprecation attribute, then the stub, then the doc
 * comment, then the comments fed through processDocs. PhpDeprecationProvider instances then decide
 * whether that version makes the element deprecated. The availability range comes from the
 * parameters of one fixed attribute, which are cached per element through
 * StubBuildCachedValuesManager.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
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
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStub;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedElementImpl<T extends NamedStub> extends PhpTypedElementImpl<T> implements PhpNamedElement {

  /**
   * Caches, per element, the parameter elements of the first attribute with the fixed availability
   * name, or an empty array when there is none; the cached value depends only on the element
   * itself.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<PsiElement[], PhpNamedElement> AVAILABLE_IN_RANGE_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<PsiElement[], PhpNamedElement>("php.stub.available.in.range", element -> {
      PsiElement[] res = PsiElement.EMPTY_ARRAY;

      if (element instanceof PhpAttributesOwner) {
        PhpAttribute item = ContainerUtil.getFirstItem(((PhpAttributesOwner)element).getAttributes("\\JetBrains\\PhpStorm\\Internal\\PhpStormStubsElementAvailable"));
        if (item != null) {
          res = item.getParameters();
        }
      }

      return CachedValueProvider.Result.createSingleDependency(res, element);
    });

  public PhpNamedElementImpl(ASTNode node) {
    super(node);
  }

  protected PhpNamedElementImpl(final T stub, @NotNull IElementType nodeType) {
    super(stub, nodeType);
  }

  /** Typed by T, so that raw subclasses still answer the NamedStub their interfaces ask for. */
  @Override
  public @Nullable T getStub() {
    return super.getStub();
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getPresentation(this);
  }

  public PsiElement getNameIdentifier() {
    ASTNode node = getNameNode();
    return node != null ? node.getPsi() : null;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @Override
  @NotNull
  public @NlsSafe String getName() {
    // A green stub gives the name without loading the AST; a stub with a null name yields "", so
    // the result is never null.
    final NamedStub stub = getGreenStub();
    if (stub != null) {
      String stubName = stub.getName();
      return stubName != null ? stubName : "";
    }
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      String name = nameNode.getText();
      // The text-based name drops a leading "PS_UNRESERVE_PREFIX_", so that prefix followed by
      // "list" becomes "list"; names taken from the stub are returned as stored.
      name = StringUtil.trimStart(name, "PS_UNRESERVE_PREFIX_");
      return name;
    }
    return "";
  }

  @Override
  @NotNull
  public CharSequence getNameCS() {
    final NamedStub stub = getGreenStub();
    if (stub != null) {
      String stubName = stub.getName();
      return stubName != null ? stubName : "";
    }
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      CharSequence name = nameNode.getChars();
      // Applies the same prefix stripping as getName, but on the node's chars, so no String is
      // built.
      if (StringUtil.startsWith(name, "PS_UNRESERVE_PREFIX_")) {
        name = name.subSequence("PS_UNRESERVE_PREFIX_".length(), name.length());
      }
      return name;
    }
    return "";
  }

  public int getTextOffset() {
    ASTNode nameNode = getNameNode();
    // Makes the element's text offset the start of its name identifier; elements without one use
    // the inherited offset.
    if (nameNode != null) {
      return nameNode.getStartOffset();
    }
    return super.getTextOffset();
  }

  @Nullable
  public PhpDocComment getDocComment() {
    return PhpPsiUtil.getDocCommentFor(this);
  }

  public void processDocs(Processor<PhpDocComment> processor) {
    // The base implementation feeds only the element's own doc comment, which may be null, and
    // ignores the processor's result; overriding this widens what the deprecation lookup sees.
    processor.process(getDocComment());
  }


  @NotNull
  public @NlsSafe String getFQN() {
    // The namespace name always starts and ends with a backslash, so Foo in namespace A\B gives
    // "\A\B\Foo", and in the global namespace gives "\Foo".
    return this.getNamespaceName() + this.getName();
  }

  @NotNull
  public @NlsSafe String getNamespaceName() {
    return getNamespace(this);
  }

  @NotNull
  public static String getNamespace(@NotNull PsiElement psiElement) {
    // The file's main namespace name wins; otherwise the nearest enclosing PhpNamespace is used,
    // or "" when there is none. "" becomes "\" and "A\B" becomes "\A\B\".
    String name = ((PhpFile)psiElement.getContainingFile()).getMainNamespaceName();
    if (name == null) {
      PhpNamespace namespace = PhpPsiUtil.getParentOfClass(psiElement, false, PhpNamespace.class);
      name = namespace != null ? namespace.getFQN() : "";
    }
    if (!name.endsWith("\\")) {
      name = name + "\\";
    }
    return StringUtil.startsWithChar(name, '\\') ? name : "\\" + name;
  }

  public boolean isDeprecated() {
    // The element's own version is used first and the doc comments from processDocs only when it
    // has none; the element is deprecated only when some version is found and the providers agree.
    String version = getDeprecatedSinceVersion(this);
    if (version == null) {
      version = getDeprecatedSinceVersionFromSuperCommentsSkippingInheritDoc();
    }
    if (version == null) {
      return false;
    }
    return isDeprecated(this, version);
  }

  @Nullable
  protected String getDeprecatedSinceVersionFromSuperCommentsSkippingInheritDoc() {
    Ref<String> minVersion = new Ref<>(null);
    // The processor continues only past a comment that has no @deprecated tag but has an
    // inheritDoc tag; a null comment or a found version stops it. The lowest version seen is kept,
    // compared as PhpLanguageLevel values.
    processDocs(c -> {
      if (c == null) {
        return false;
      }
      String sinceVersion = getDeprecatedSinceVersion(c);

      if (sinceVersion == null) {
        return c.hasInheritDocTag();
      }

      if (minVersion.isNull() || parseVersion(minVersion.get()).compareTo(parseVersion(sinceVersion)) > 0) {
        minVersion.set(sinceVersion);
      }

      return false;
    });
    return minVersion.get();
  }

  @NotNull
  private static PhpLanguageLevel parseVersion(String set) {
    // Version strings that PhpLanguageLevel cannot parse compare as PhpLanguageLevel.DEFAULT.
    return ObjectUtils.notNull(PhpLanguageLevel.parse(set), PhpLanguageLevel.DEFAULT);
  }

  private static boolean isDeprecated(@NotNull PhpNamedElement element, @NotNull String version) {
    final List<PhpDeprecationProvider> providers = PhpDeprecationProvider.getProvidersForElement(element);
    // With no providers for the element it counts as deprecated; otherwise every provider must
    // agree.
    return providers.isEmpty() || providers.stream().allMatch(provider -> provider.isDeprecated(element, version));
  }

  @Nullable
  protected String getDeprecationVersionFromDocComment() {
    PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      final String deprecatedTag = getDeprecatedSinceVersion(docComment);
      if (deprecatedTag != null) {
        return deprecatedTag;
      }
    }
    return null;
  }

  @Nullable
  private static String getDeprecatedSinceVersion(PhpDocComment docComment) {
    // Only the first @deprecated tag is read; a tag without a version yields the default version.
    PhpDocTag deprecatedTag = ArrayUtil.getFirstElement(docComment.getTagElementsByName("@deprecated"));
    if (deprecatedTag != null) {
      return getVersionString(deprecatedTag);
    }
    return null;
  }

  public static String getDeprecatedSinceVersion(@NotNull PhpNamedElement element) {
    // Doc elements and elements that are not PhpNamedElementImpl give null. When a typed stub
    // exists, its stored version is returned even if it is null, and the doc comment is not read.
    if (element instanceof PhpDocPsiElement || !(element instanceof PhpNamedElementImpl)) {
      return null;
    }

    PhpDeprecationAttributeOwner.PhpDeprecationInfo info = null;
    if (element instanceof PhpDeprecationAttributeOwner) {
      info = ((PhpDeprecationAttributeOwner)element).getDeprecationInfo();

      if (info != null) {
        // An attribute whose version is empty or null falls back to the default version.
        return getOrHistoricallyDefaultVersion(info.getVersion());
      }
    }

    PhpNamedTypedStub<?> stub = ObjectUtils.tryCast(((PhpNamedElementImpl<?>)element).getGreenStub(), PhpNamedTypedStub.class);
    if (stub != null) return stub.getDeprecatedSinceVersion();
    return ((PhpNamedElementImpl<?>)element).getDeprecationVersionFromDocComment();
  }

  @NotNull
  public static String getVersionString(PhpDocTag tag) {
    return getOrHistoricallyDefaultVersion(getVersionString(tag.getTagValue()));
  }

  @NotNull
  private static String getOrHistoricallyDefaultVersion(String deprecatedVersionFromTag) {
    // nullize maps "" to null, so both null and an empty version give the version string of
    // PhpLanguageLevel.PHP560.
    return ObjectUtils.notNull(StringUtil.nullize(deprecatedVersionFromTag), PhpLanguageLevel.PHP560.getVersionString());
  }

  private static String getVersionString(String value) {
    // Keeps only the leading run of digits and dots after trimming: "  7.4 use foo()" gives "7.4",
    // and "use bar()" gives "".
    value = value.trim();

    int index = 0;
    while (index < value.length() && (Character.isDigit(value.charAt(index)) || value.charAt(index) == '.')) {
      index++;
    }

    return value.substring(0, index);
  }

  @Override
  public boolean isInternal() {
    // Stub flags take precedence. Without a stub, only an @internal tag with an empty value marks
    // the element: "@internal" alone gives true, while "@internal some text" does not count.
    final NamedStub stub = getGreenStub();
    if (stub instanceof PhpNamedTypedStub) {
      PhpNamedTypedStub<?> phpNamedTypedStub = (PhpNamedTypedStub<?>) stub;
      return phpNamedTypedStub.isInternal();
    }
    if (stub instanceof PhpNamedStub) {
      return ((PhpNamedStub<?>) stub).isInternal();
    }

    PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      PsiElement[] elements = docComment.getTagElementsByName("@internal");
      for (PsiElement element : elements) {
        if (!(element instanceof PhpDocTag)) continue;
        if (StringUtil.isEmpty(((PhpDocTag)element).getTagValue()))
          return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return PhpPsiElementImpl.toStringWithValue(this, getName());
  }

  protected static Collection<PhpAttribute> getAttributesStubAware(StubBasedPsiElementBase<?> element) {
    // With a stub, the attribute children stored in the stub are returned, or an empty list.
    StubElement stub = element.getGreenStub();
    if (stub != null) {
      PhpAttribute[] attributes =
        (PhpAttribute[])stub.getChildrenByType(PhpStubElementTypes.ATTRIBUTE,
                                               count -> count == 0 ? PhpAttribute.EMPTY_ARRAY : new PhpAttribute[count]);
      return attributes.length > 0
             ? Arrays.asList(attributes)
             : Collections.emptyList();
    }
    // Without a stub, attributes are gathered from PhpAttributesList children, with a predicate
    // keyed on the name identifier; when the element has no name identifier, that predicate never
    // matches.
    PsiElement nameIdentifier = element instanceof PhpNamedElement ? ((PhpNamedElement)element).getNameIdentifier() : null;

    return PhpPsiUtil.<PhpAttributesList>getChildren(element,
                                  PhpAttributesList.class::isInstance,
                                  child -> nameIdentifier != null && nameIdentifier == child)
      .stream()
      .flatMap(list -> list.getAttributes().stream())
      .collect(Collectors.toList());
  }

  @Nullable
  protected String getAvailableInLanguageLevelFromAstBased() {
    // Reads the argument named "from", or else positional argument 0, and returns its contents
    // only when it is a string literal.
    return findParameterByNameOrIndex(getAvailableInLanguageLevelRangeParameter(this), "from", 0);
  }

  @Nullable
  protected String getAvailableInLanguageLevelToAstBased() {
    // Same lookup as the "from" bound, using the name "to" or positional argument 1.
    return findParameterByNameOrIndex(getAvailableInLanguageLevelRangeParameter(this), "to", 1);
  }

  private static PsiElement[] getAvailableInLanguageLevelRangeParameter(PhpNamedElement element) {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(element, AVAILABLE_IN_RANGE_PROVIDER);
  }

  protected static String findParameterByNameOrIndex(PsiElement[] parameters, String name, int index) {
    PsiElement s = getElement(parameters, name, index);
    return s instanceof StringLiteralExpression ? ((StringLiteralExpression)s).getContents() : null;
  }

  @Nullable
  static PsiElement getElement(PsiElement[] parameters, String name, int index) {
    // A named match wins. The positional fallback applies only when the index is in range and that
    // argument is unnamed: asking for "to" at index 1 on ("7.4") gives null, and asking for "from"
    // at index 0 on (to: "8.0") also gives null.
    PsiElement byName = ContainerUtil.find(parameters, p -> {
      PsiElement identifier = ParameterListImpl.getNameIdentifier(p);
      return identifier != null && identifier.getText().equals(name);
    });
    return byName != null
           ? byName
           : index < parameters.length && ParameterListImpl.getNameIdentifier(parameters[index]) == null
             ? parameters[index]
             : null;
  }
}
