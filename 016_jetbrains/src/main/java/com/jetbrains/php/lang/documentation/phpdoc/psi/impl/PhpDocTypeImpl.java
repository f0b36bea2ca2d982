/*
 * Models a type written inside a PHPDoc comment as a PSI element that is also its own soft
 * reference to a PHP class. Resolution first looks the name up as a class in global scope and
 * falls back to doc-tag type aliases, with results held in the project's ResolveCache. Type
 * computation turns the written text into a PhpType. It handles quoted strings, conditional types,
 * parenthesized types, int ranges, array dimensions and callbacks, and otherwise builds a class
 * FQN from local resolution or from the namespace. Name, namespace and FQN helpers feed both
 * paths.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocCallbackTP;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocTagAliasTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTypeImpl extends PhpDocPsiElementImpl implements PhpDocType {

  /**
   * Global class lookup comes first; doc-tag aliases are consulted only when it finds nothing, so
   * a real class always shadows an alias of the same name. Aliases are deduplicated and null
   * identifiers dropped.
   */
  private static final ResolveCache.PolyVariantResolver<PhpDocType> MY_RESOLVER = (expression, incompleteCode) -> {
    ResolveResult[] results = PsiElementResolveResult.createResults(expression.resolveGlobal(incompleteCode));
    if (results.length > 0) {
      return results;
    }
    return resolveDocTypeAliases(expression);
  };

  public PhpDocTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpDocType(this);
  }

  @NotNull
  public PsiElement getElement() {
    return this;
  }

  @Override
  @NotNull
  public TextRange getRangeInElement() {
    // The range is relative to this element: the name node's offset within its parent plus its
    // length. Without a name node, as for a conditional type, the whole text is the reference
    // range.
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      final PsiElement psi = nameNode.getPsi();
      final int startOffset = psi != null ? psi.getStartOffsetInParent() : 0;
      return new TextRange(startOffset, startOffset + nameNode.getTextLength());
    }
    return new TextRange(0, getTextLength());
  }

  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    // Complete-code resolution is cached per element by ResolveCache; incomplete-code requests
    // bypass the cache and call the resolver directly.
    if (!incompleteCode) {
      return ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    return MY_RESOLVER.resolve(this, true);
  }

  @Nullable
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    // Ambiguity yields null: a type matching two classes resolves to nothing here, though
    // multiResolve still returns both.
    if (results.length == 1) {
      return results[0].getElement();
    }
    return null;
  }

  @NotNull
  public String getCanonicalText() {
    // Returns the full text, including any namespace prefix, not just the name node.
    final String text = getText();
    return text;
  }

  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Skipped when there is no name node or the name is unchanged. The new token is made by
    // parsing a throwaway doc comment and taking an element of the same type as the old name node,
    // which then replaces it in the tree.
    if (nameNode != null && !newElementName.equals(nameNode.getText())) {
      final String text = "/** " + newElementName + " */";
      final PsiElement elementType = PhpPsiElementFactory.createFromText(getProject(),
                                                                         nameNode.getElementType(), text);
      nameNode.getTreeParent().replaceChild(nameNode, elementType.getNode());
    }
    return this;
  }

  @Nullable
  public ASTNode getNameNode() {
    final ASTNode node = getNode();
    // Conditional types have no single name, so they report none; getName then returns an empty
    // string.
    if (isConditionalType(node)) {
      return null;
    }

    PsiElement child = getNameIdentifier();

    if (child == null) {
      // A plain identifier is preferred; a doc variable such as $this is the fallback name token.
      child = findChildByType(PhpDocTokenTypes.DOC_VARIABLE);
    }
    return child != null ? child.getNode() : null;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    return findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    return PhpCodeInsightUtil.getLocalType(this);
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull PhpReference docType) {
    final String text = docType.getText();
    if (text == null) {
      return Collections.emptySet();
    }
    String name = docType.getName();
    // For primitive types and callback, return the empty set unless the name may refer to a user-defined class
    if (name != null &&
        (PhpType.isPrimitiveType(name) || "\\callback".equalsIgnoreCase(PhpLangUtil.toFQN(name))) &&
        !PhpLangUtil.mayBeReferenceToUserDefinedClass(name, docType.getProject())) {
      return Collections.emptySet();
    }
    final Collection<PhpNamedElement> classes = ClassReferenceImpl.resolveLocal(docType, name, getNamespaceName(docType, false));
    return classes;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    final String text = getText();
    if (text == null) {
      return Collections.emptySet();
    }
    String name = getName();
    // An unqualified Closure is looked up only in the root namespace, so a namespaced doc comment
    // still finds the built-in class.
    String namespaceName = PhpLangUtil.toFQN(name).equals("\\Closure") && getImmediateNamespaceName().isEmpty() ? "\\" : getNamespaceName(this, false);
    final Collection<PhpClass> phpClasses = ClassReferenceImpl.resolveGlobal(this, name, namespaceName, false);
    return phpClasses;
  }

  private static PsiElementResolveResult[] resolveDocTypeAliases(PhpDocType docType) {
    return StreamEx.of(PhpDocTagAliasTypeProvider.resolveTypeAliases(docType))
      .map(tag -> PhpDocTagAliasTypeProvider.getAliasIdentifier(tag))
      .filter(Objects::nonNull).distinct().map(PsiElementResolveResult::new).toArray(PsiElementResolveResult.class);
  }

  @NotNull
  public Collection<String> getSignatureParts() {
    // Doc types contribute no signature parts; an empty list is always returned.
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public String getName() {
    final ASTNode node = getNameNode();
    return null != node ? node.getText() : "";
  }

  @NotNull
  public String getNamespaceName() {
    return getNamespaceName(this, true);
  }

  @NotNull
  private static String getNamespaceName(@NotNull PhpReference type, boolean checkPrimitives) {
    // The written namespace prefix is passed through PhpReferenceImpl.findNamespaceName, which
    // works out the effective namespace for this reference.
    return PhpReferenceImpl.findNamespaceName(getImmediateNamespaceName(type, checkPrimitives), type);
  }

  @NotNull
  public String getImmediateNamespaceName() {
    return getImmediateNamespaceName(this, true);
  }

  public static String getImmediateNamespaceName(@NotNull PhpReferenceBase type, boolean checkPrimitives) {
    // An explicit namespace child wins. Otherwise, with checkPrimitives set, primitive, resource
    // and number names are treated as living in the root namespace. Anything else has no immediate
    // namespace and yields an empty string.
    final PhpNamespaceReference reference = PhpPsiUtil.getChildByCondition(type, PhpNamespaceReference.INSTANCEOF);
    if (reference != null) {
      return reference.getFullName();
    }
    if (checkPrimitives && (PhpType.isPrimitiveType(type.getName()) || PhpType.isResourceOrNumberType(type.getName()))) {
      return "\\";
    }
    return "";
  }

  public boolean isAbsolute() {
    // True only when the written or implied namespace starts with a backslash; with
    // checkPrimitives on, primitives count as absolute.
    String local = getImmediateNamespaceName();
    if (StringUtil.startsWithChar(local, '\\')) {
      return true;
    }
    return false;
  }

  @NotNull
  public String getFQN() {
    return getNamespaceName() + getName();
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException();
  }

  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (element instanceof PhpClass) {
      // A textual FQN match is checked first, before falling back to a full resolve; any valid
      // multiResolve result identical to the class also counts.
      if (PhpLangUtil.equalsClassNames(getFQN(), ((PhpClass)element).getFQN())) {
        return true;
      }
      return ContainerUtil.exists(multiResolve(false),
                                  result -> result.isValidResult() && result.getElement() == element);
    }
    return false;
  }

  @Override
  public Object @NotNull [] getVariants() {
    // This reference offers no completion variants.
    return PsiElement.EMPTY_ARRAY;
  }

  public boolean isSoft() {
    // Soft, so an unresolved doc type is not reported as an error by the platform.
    return true;
  }

  public PsiReference getReference() {
    return this;
  }

  @NotNull
  public PhpType getType() {
    final PhpType type = PhpTypeInfo.getType(this);
    // Triggered only when the computed type has several members and native analysis of the element
    // yields fewer, meaning type providers added the extras.
    if (type.getTypesWithParametrisedParts().size() > 1 &&
        inferNativeType().getTypesWithParametrisedParts().size() < type.getTypesWithParametrisedParts().size() ) {
      // ambiguous type: take the providers' type with the plural dimension of the text
      final PhpType typeFromProviders = PhpTypeInfo.getTypeFromAST(this, new PhpTypeAnalyserVisitor() {
        @Override
        @NotNull
        public PhpType getType() {
          return new PhpType();
        }
      });
      return typeFromProviders.pluralise(PhpType.getPluralDimension(getText()));
    }
    return type;
  }

  @NotNull
  public PhpType inferNativeType() {
    // Runs the plain type analyser over this element only, without provider contributions.
    final PhpTypeAnalyserVisitor visitor = new PhpTypeAnalyserVisitor();
    accept(visitor);
    return visitor.getType();
  }

  public static boolean isConditionalType(ASTNode node) {
    // Requires an "is" identifier plus both "?" and ":" text tokens among the direct children, as
    // in "$x is int ? string : bool".
    final ASTNode[] docIdentifiers = node.getChildren(TokenSet.create(PhpDocTokenTypes.DOC_IDENTIFIER));
    final ASTNode[] docTexts = node.getChildren(TokenSet.create(PhpDocTokenTypes.DOC_TEXT));
    return ContainerUtil.exists(docIdentifiers, e -> "is".equals(e.getText())) &&
           ContainerUtil.exists(docTexts, e -> "?".equals(e.getText())) &&
           ContainerUtil.exists(docTexts, e -> ":".equals(e.getText()));
  }

  private static PhpType getTypeFromConditionalType(@Nullable PhpDocType type) {
    if (type == null) {
      return new PhpType();
    }
    final ASTNode node = type.getNode();
    if (!isConditionalType(node)) {
      // A non-conditional branch member falls back to its normal type, while nested conditionals
      // recurse.
      return type.getType();
    }
    final ASTNode[] docTexts = node.getChildren(TokenSet.create(PhpDocTokenTypes.DOC_TEXT));
    final ASTNode ifNode = ContainerUtil.find(docTexts, c -> c.getText().equals("?"));
    final ASTNode elseNode = ContainerUtil.find(docTexts, c -> c.getText().equals(":"));
    // The result is the union of the then and else branches; the tested type after "is" is not
    // included.
    return PhpType.from(getTypeFromBranch(ifNode), getTypeFromBranch(elseNode));
  }

  private static PhpType getTypeFromBranch(ASTNode node) {
    if (node == null) {
      return new PhpType();
    }
    PhpType type = new PhpType();
    // Starts at the first sibling after the marker that is neither a leading asterisk nor
    // whitespace.
    PsiElement next = PhpPsiUtil.getNextSibling(node.getPsi(),
                                                e -> PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK) || e instanceof PsiWhiteSpace);
    // Collects a run of doc types joined by pipes and stops at the first other sibling. In
    // "int|string : bool" the then-branch gathers int and string and stops at the whitespace
    // before ":".
    while (next instanceof PhpDocType || PhpPsiUtil.isOfType(next, PhpDocTokenTypes.DOC_PIPE)) {
      if (next instanceof PhpDocType) {
        type.add(getTypeFromConditionalType((PhpDocType)next));
      }
      next = next.getNextSibling();
    }
    return type;
  }

  @NotNull
  public static PhpType getType(@NotNull PhpReference classReference, @NotNull String fullReferenceText) {
    // The checks run in a fixed order: quoted literal, conditional, parenthesized, int range, then
    // class name. The first match returns.
    if (classReference instanceof PhpDocType && StringUtil.isQuotedString(fullReferenceText)) {
      final PhpType string = PhpType.STRING;
      return string;
    }
    if (classReference instanceof PhpDocType && isConditionalType(classReference.getNode())) {
      final PhpType typeFromConditionalType = getTypeFromConditionalType((PhpDocType)classReference);
      return typeFromConditionalType;
    }

    // For a parenthesized type such as "(A|B)[]", the type comes from the inner declaration and is
    // then pluralised by the trailing dimension.
    if (classReference instanceof PhpDocType && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpDocTokenTypes.DOC_LPAREN)) {
      // parenthesized type
      return PhpDocTagImpl.getTypeFromDeclaration(classReference).pluralise(PhpType.getPluralDimension(fullReferenceText));
    }

    String name = classReference.getName();

    if ("int".equals(name)) {
      // check for int<x,y>
      PsiElement attributes = PhpPsiUtil.getChildOfType(classReference, PhpDocElementTypes.phpDocAttributeList);
      PsiElement openTag = attributes != null ? attributes.getFirstChild() : null;
      // The two range bounds are the first two text or identifier siblings after the opening
      // bracket of the attribute list. For "int<0, 100>" these are 0 and 100, and both must pass
      // isIntRangeBound, else plain int handling follows.
      PsiElement leftRangeElement = PhpPsiUtil.getNextSiblingByCondition(openTag, PhpDocTypeImpl::isRangeParameter);
      PsiElement rightRangeElement = PhpPsiUtil.getNextSiblingByCondition(leftRangeElement, PhpDocTypeImpl::isRangeParameter);

      if (leftRangeElement != null && rightRangeElement != null) {
        String leftRange = leftRangeElement.getText();
        String rightRange = rightRangeElement.getText();

        if (PhpDocTagParser.isIntRangeBound(leftRange) && PhpDocTagParser.isIntRangeBound(rightRange)) {
          return PhpType.createParametrized(name, leftRange, rightRange);
        }
      }
    }

    final String aClass = getClassReferenceFQN(classReference, name);

    final PhpType type = new PhpType();
    final int pluralDimension = PhpType.getPluralDimension(fullReferenceText);
    // A negative plural dimension means no array suffix, and the FQN is used unchanged.
    String pluralisedType = pluralDimension >= 0 ? PhpType.pluralise(aClass, pluralDimension) : aClass;
    // Results of zero or one character are not added, so an empty or bare single-character FQN
    // leaves the type empty.
    if (pluralisedType.length() > 1) {
      type.add(pluralisedType);
    }

    // A callback written without a fully qualified name has each member signed by
    // PhpDocCallbackTP; an explicitly qualified text keeps the raw class type.
    if ("callback".equalsIgnoreCase(PhpLangUtil.toShortName(aClass)) && !PhpLangUtil.isFqn(fullReferenceText)) {
      return type.map(PhpDocCallbackTP::sign);
    }

    return type;
  }

  public static String getClassReferenceFQN(@NotNull PhpReference classReference, String name) {
    // "parent" is returned as a literal keyword, without resolving.
    if ("parent".equals(name)) {
      return "parent";
    }
    Collection<? extends PhpNamedElement> elements = resolveLocal(classReference);
    String typeString;
    if (elements.size() > 0) {
      // Only the first locally resolved element is used; its type string becomes the FQN. The
      // result is marked polymorphic when it is a class and the rules below apply.
      PhpNamedElement element = elements.iterator().next();
      typeString = element.getType().toString();
      if (element instanceof PhpClass && isPolymorphicClassReference(name, (PhpClass)element)) {
        typeString = PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(typeString);
      }
    } else {
      // With nothing resolved, special class names are kept without a namespace prefix; others get
      // the namespace computed with primitives treated as root-level.
      typeString = PhpDocUtil.getTypeString(((PhpLangUtil.isClassNameSpecial(name) ? "" : getNamespaceName(classReference, true)) + name), classReference);
    }
    return typeString;
  }

  private static boolean isRangeParameter(PsiElement element) {
    return PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_TEXT, PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  public static boolean isPolymorphicClassReference(@NotNull String name, @Nullable PhpClass containingClass) {
    // Special names are polymorphic except "self", which counts only inside a trait. For example,
    // "static" is always polymorphic, while "self" in an ordinary class is not.
    return PhpLangUtil.isClassNameSpecial(name) && (!"self".equals(name) || containingClass != null && containingClass.isTrait());
  }

  @NotNull
  public static PhpType getLocalType(@NotNull PhpDocType type) {
    // The element's own text serves as the full reference text, so plural suffixes and quotes in
    // it are honored.
    return getType(type, type.getText());
  }
}
