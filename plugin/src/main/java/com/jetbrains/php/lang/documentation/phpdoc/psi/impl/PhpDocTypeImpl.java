/*
 * A PHPDoc type reference, such as the Post[] in "@return Post[]", that is both a PSI element and
 * its own soft reference. multiResolve sends resolution through ResolveCache to MY_RESOLVER. That
 * resolver first tries resolveGlobal, where @template names from the surrounding doc comments win
 * over class lookup, and falls back to @type-style aliases only when nothing is found. The static
 * getType turns a reference plus its full text into a PhpType by running ordered checks for
 * literals, conditional, generic, pseudo, class-string and int-range forms before ordinary class
 * names. getKeyType reads declared key types from generic arrays and iterators. Conditional and
 * negated types report no name node, so their name is empty and their range covers the whole text.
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
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocTagParser;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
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
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocTypeImpl extends PhpDocPsiElementImpl implements PhpDocType, PhpReferenceBase {
  /**
   * Token sets are built once and passed to ASTNode.getChildren, which then returns only the
   * direct children of that token type.
   */
  private static final @NotNull TokenSet DOC_IDENTIFIER_TS = TokenSet.create(PhpDocTokenTypes.DOC_IDENTIFIER);
  private static final @NotNull TokenSet DOC_TEXT_TS = TokenSet.create(PhpDocTokenTypes.DOC_TEXT);
  /** The generic arrays whose keys are 0, 1, 2 ... */
  private static final Set<String> LISTS = Set.of("list", "non-empty-list");
  /** The PHPDoc pseudo-types that narrow a native type, with that type. */
  private static final Map<String, PhpType> PSEUDO_TYPES = new HashMap<>();
  static {
    // getType pluralises these entries by the text's array suffix count, so "positive-int[]"
    // becomes int[] and "non-empty-list[]" becomes array[].
    for (String name : List.of("list", "non-empty-list", "non-empty-array")) PSEUDO_TYPES.put(name, PhpType.ARRAY);
    for (String name : List.of("positive-int", "non-positive-int", "negative-int", "non-negative-int", "int-mask", "int-mask-of")) {
      PSEUDO_TYPES.put(name, PhpType.INT);
    }
    for (String name : List.of("callable-string", "numeric-string", "lowercase-string", "non-empty-lowercase-string", "non-empty-string",
                               "non-falsy-string", "truthy-string", "trait-string", "literal-string")) {
      PSEUDO_TYPES.put(name, PhpType.STRING);
    }
    for (String name : List.of("never-return", "never-returns", "no-return")) PSEUDO_TYPES.put(name, PhpType.NEVER);
    // array-key is the union int|string rather than a single native type.
    PSEUDO_TYPES.put("array-key", PhpType.from(PhpType.INT, PhpType.STRING));
    PSEUDO_TYPES.put("closed-resource", PhpType.RESOURCE);
    // The pseudo-type "empty" carries no narrower native type, so it maps to mixed.
    PSEUDO_TYPES.put("empty", PhpType.MIXED);
  }

  public PhpDocTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    // Visitors reach this element through visitPhpDocType and not through a generic element
    // callback.
    phpElementVisitor.visitPhpDocType(this);
  }

  @Override
  public @NotNull PsiElement getElement() {
    // This element is its own reference: getElement returns this here, and getReference returns
    // this as well.
    return this;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    // The range covers only the name token, so a prefixed "\App\Post" highlights and renames just
    // "Post". If the prefix is 5 characters, the name starts at offset 5 and the range is (5, 8).
    ASTNode node = getNameNode();

    if (node != null) {
      PsiElement psiElement = node.getPsi();
      // getNameNode looks only at direct children, so the offset of the name in this element is
      // relative to this element.
      int offset = psiElement != null ? psiElement.getStartOffsetInParent() : 0;
      return new TextRange(offset, offset + node.getTextLength());
    } else {
      // Conditional types, negations and types with no identifier or variable token span their
      // whole text.
      return new TextRange(0, getTextLength());
    }
  }

  /**
   * Class and template resolution goes first, and type aliases are consulted only when it finds
   * nothing, so a real class hides an alias with the same name.
   */
  private static final ResolveCache.PolyVariantResolver<PhpDocType> MY_RESOLVER = (expression, incompleteCode) -> {
    ResolveResult[] results = PsiElementResolveResult.createResults(expression.resolveGlobal(incompleteCode));
    if (results.length > 0) {
      return results;
    }
    else {
      return resolveDocTypeAliases(expression);
    }
  };

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    if (!incompleteCode) {
      // Complete-code results are cached by ResolveCache, with recursion prevention on, until the
      // PSI changes.
      return ResolveCache.getInstance(getProject())
        .resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    // Incomplete-code requests skip the cache and call the resolver directly with incompleteCode
    // set.
    return MY_RESOLVER.resolve(this, true);
  }

  @Override
  public @Nullable PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);

    // A name that matches several elements, such as two classes with one FQN, counts as unresolved
    // here.
    return results.length == 1 ? results[0].getElement() : null;
  }

  @Override
  public @NotNull String getCanonicalText() {
    // The canonical text is the full text, with namespace prefix and array suffix included.
    return getText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // A rename replaces only the name node, so the namespace prefix, generic arguments and "[]"
    // suffixes stay as written; when the new name is the same, nothing changes.
    ASTNode node = getNameNode();
    if (node != null && !newElementName.equals(node.getText())) {
      // The factory parses the name inside a throwaway doc comment and takes the first element
      // with the name node's type, which yields a token of the same kind.
      String text = "/** " + newElementName + " */";
      PsiElement newElement = PhpPsiElementFactory.createFromText(getProject(), node.getElementType(), text);
      node.getTreeParent().replaceChild(node, newElement.getNode());
    }

    return this;
  }


  @Override
  public @Nullable ASTNode getNameNode() {
    ASTNode node = getNode();
    // A conditional type such as "($x is string ? int : bool)" has several type names, so none is
    // reported.
    if (isConditionalType(node)) {
      return null;
    }
    // A negated type such as "!null" has no single name either.
    if (isNegationType(node.getText())) {
      return null;
    }
    PsiElement name = getNameIdentifier();
    if (name == null) {
      // When there is no identifier, a doc variable token takes the name's place.
      name = findChildByType(PhpDocTokenTypes.DOC_VARIABLE);
    }
    return name != null ? name.getNode() : null;
  }

  public @Nullable PsiElement getNameIdentifier() {
    return findChildByType(PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveLocal() {
    // The work is done by a static helper, so getClassReferenceFQN can run the same rules on any
    // PhpReference.
    return resolveLocal(this);
  }

  @Override
  public @NotNull PhpType resolveLocalType() {
    return PhpCodeInsightUtil.getLocalType(this);
  }

  private static @NotNull Collection<? extends PhpNamedElement> resolveLocal(@NotNull final PhpReference docType) {
    // A null text yields no candidates and is not passed on to class lookup.
    final String text = docType.getText();
    if (text == null) {
      return Collections.emptySet();
    }
    String name = docType.getName();

    // Primitive names and "\callback" resolve to nothing unless the project declares a class with
    // that name; self, static and $this are the class around.
    if (name != null && !name.equals(PhpLangUtil.SELF) && !name.equals(PhpType._STATIC) && !name.equals(PhpType._THIS) &&
        (PhpType.isPrimitiveType(name) || PhpLangUtil.toFQN(name).equalsIgnoreCase("\\callback")) &&
        !PhpLangUtil.mayBeReferenceToUserDefinedClass(name, docType.getProject())) {
      return Collections.emptySet();
    }

    // removePrimitives is false, so an unprefixed name keeps an empty namespace and resolves
    // against the current namespace and imports.
    return ClassReferenceImpl.resolveLocal(docType, name, getNamespaceName(docType, false));
  }

  @Override
  public @NotNull Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // As in resolveLocal, a null text yields no candidates.
    final String text = getText();
    if (text == null) {
      return Collections.emptySet();
    }

    String name = getName();

    // Template parameters take precedence: with "@template T", a later "T" resolves to that
    // template even when a class named T exists.
    Collection<? extends PhpNamedElement> templparams = tryResolveTemplates(this, name);
    if (!templparams.isEmpty()) {
      return templparams;
    }

    // An unqualified "Closure" is looked up in the root namespace; inside namespace App it
    // resolves to \Closure and not to \App\Closure.
    String namespace = PhpLangUtil.toFQN(name).equals("\\Closure") && getImmediateNamespaceName().isEmpty()
                       ? "\\" : getNamespaceName(this, false);

    return ClassReferenceImpl.resolveGlobal(this, name, namespace, false);
  }

  public static boolean isTemplateType(PhpDocType element) {
    String name = element.getName();
    if (name == null) {
      return false;
    }
    Collection<? extends PhpNamedElement> templparams = tryResolveTemplates(element, name);
    return !templparams.isEmpty();
  }

  private static @NotNull Collection<? extends PhpNamedElement> tryResolveTemplates(PsiElement element, String name) {
    PhpDocComment docComment = PhpPsiUtil.getParentOfClass(element, PhpDocComment.class);
    if (docComment != null) {
      PhpDocTemplateParameter templparam = findTemplatesWithName(name, docComment);
      if (templparam != null) {
        return Collections.singletonList(templparam);
      }
      Function function = PhpPsiUtil.getParentOfClass(docComment, Function.class);
      if (function != null && function.getDocComment() != null) {
        PhpDocComment cmnt = function.getDocComment();
        templparam = findTemplatesWithName(name, cmnt);
        if (templparam != null) {
          return Collections.singletonList(templparam);
        }
      }
      PhpClass containingClass = PhpPsiUtil.getParentOfClass(docComment, PhpClass.class);
      if (containingClass != null && containingClass.getDocComment() != null) {
        PhpDocComment cmnt = containingClass.getDocComment();
        templparam = findTemplatesWithName(name, cmnt);
        if (templparam != null) {
          return Collections.singletonList(templparam);
        }
      }
    }
    return Collections.emptyList();
  }

  private static @Nullable PhpDocTemplateParameter findTemplatesWithName(String name, PhpDocComment docComment) {
    // The names come from every tag the generics provider treats as a template declaration, and
    // their PSI is returned in comment order.
    Stream<PsiElement> templnames = PhpGenericsTemplatesCustomDocTagValueStubProvider.getTypeNamesPsi(docComment,
                                                                                                      PhpGenericsBaseExtendedWithGenericTypeProvider
                                                                                                        .getTemplateNames());

    // The comparison is exact and case-sensitive, so "t" does not match "@template T".
    PsiElement found = StreamEx.of(templnames).findFirst(templateName -> templateName.getText().equals(name)).orElse(null);
    if (found != null) {
      // The matched name token sits inside its template parameter element, which is what gets
      // returned.
      return (PhpDocTemplateParameter)found.getParent();
    }
    return null;
  }

  /**
   * Each alias the provider finds becomes its identifier element; aliases without an identifier
   * are dropped, and the same identifier is reported only once.
   */
  private static PsiElementResolveResult[] resolveDocTypeAliases(PhpDocType expression) {
    return StreamEx.of(PhpDocTagAliasTypeProvider.resolveTypeAliases(expression))
      .map(alias -> PhpDocTagAliasTypeProvider.getAliasIdentifier(alias))
      .nonNull()
      .distinct()
      .map(PsiElementResolveResult::new)
      .toArray(PsiElementResolveResult.class);
  }

  @Override
  public @NotNull Collection<String> getSignatureParts() {
    // A doc type carries no signature parts.
    return Collections.emptyList();
  }

  @Override
  public @NotNull String getName() {
    ASTNode node = getNameNode();
    // A nameless type, conditional or negated, gives the empty string and not null.
    return node != null ? node.getText() : "";
  }

  @Override
  public @NotNull String getNamespaceName() {
    // Public callers get primitives forced to the root namespace, so "int" reads as "\int".
    return getNamespaceName(this, true);
  }

  /**
   * The immediate prefix, which may be relative or empty, is turned into a full namespace by
   * PhpReferenceImpl.findNamespaceName, using the context of the reference.
   */
  private static @NotNull String getNamespaceName(@NotNull PhpReference type, boolean removePrimitives) {
    return PhpReferenceImpl.findNamespaceName(getImmediateNamespaceName(type, removePrimitives), type);
  }

  @Override
  public @NotNull String getImmediateNamespaceName() {
    return getImmediateNamespaceName(this, true);
  }

  public static String getImmediateNamespaceName(@SuppressWarnings("deprecation") @NotNull PhpReference type,
                                                 boolean removePrimitives) {
    // An explicit prefix such as "\App\Models\" is a namespace-reference child, and its full name
    // wins over every other rule.
    PhpNamespaceReference reference = PhpPsiUtil.getChildByCondition(type, PhpNamespaceReference.INSTANCEOF);

    if (reference != null) {
      return reference.getFullName();
    } else if (removePrimitives && (PhpType.isPrimitiveType(type.getName()) || PhpType.isResourceOrNumberType(type.getName()))) {
      // Without a prefix, primitive, resource and number names are treated as global: "int" yields
      // "\" and so is never read as App\int.
      return "\\";
    } else {
      // An empty result means unqualified, and resolution through the current namespace is left to
      // the caller.
      return "";
    }
  }

  @Override
  public boolean isAbsolute() {
    // An unprefixed primitive is absolute too, because getImmediateNamespaceName gives "\" for it.
    String local = getImmediateNamespaceName();

    if (StringUtil.startsWithChar(local, '\\')) {
      return true;
    }
    return false;
  }

  @Override
  public @NotNull String getFQN() {
    // Namespace and name are joined directly; for "int" that gives "\" plus "int", which is
    // "\int".
    return getNamespaceName() + getName();
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // This reference cannot be rebound to another element.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    // Class names are compared first; if they differ, the element still counts when it is one of
    // the valid resolve results, as through an alias.
    if (element instanceof PhpClass) {
      if (PhpLangUtil.equalsClassNames(getFQN(), ((PhpClass)element).getFQN())) {
        return true;
      }
      else {
        return ContainerUtil.exists(multiResolve(false), result -> result.isValidResult() && result.getElement() == element);
      }
    }
    else if (element instanceof PhpDocTemplateParameterImpl) {
      // A template parameter is matched by exact name only, with no check of which @template
      // declared it.
      return getName().equals(((PhpDocTemplateParameterImpl)element).getName());
    }

    return false;
  }

  @Override
  public Object @NotNull [] getVariants() {
    // This reference supplies no completion variants.
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public boolean isSoft() {
    // The reference is soft, so the platform's generic unresolved-reference check does not flag
    // doc types it cannot resolve.
    return true;
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  public @NotNull PhpType getType() {
    // The type is taken as is unless it has two or more parts and the native inference of this
    // element yields fewer.
    PhpType type = PhpTypeInfo.getType(this);
    if (type.getTypesWithParametrisedParts().size() > 1 &&
        inferNativeType().getTypesWithParametrisedParts().size() < type.getTypesWithParametrisedParts().size()) {
      // annotation is more specific than native declaration
      PhpType typeFromProviders = PhpTypeInfo.getTypeFromAST(this, new PhpTypeAnalyserVisitor() {
        // The anonymous visitor always reports an empty type in place of the analyser's own
        // result.
        @Override
        public @NotNull PhpType getType() {
          return new PhpType();
        }
      });
      // The rebuilt type is pluralised by the "[]" count of the text, for example twice for
      // "Foo[][]".
      return typeFromProviders.pluralise(PhpType.getPluralDimension(getText()));
    }
    else {
      return type;
    }
  }

  public @NotNull PhpType inferNativeType() {
    // The native type is what a plain PhpTypeAnalyserVisitor collects by visiting this element.
    PhpTypeAnalyserVisitor visitor = new PhpTypeAnalyserVisitor();
    this.accept(visitor);
    return visitor.getType();
  }

  public static boolean isConditionalType(ASTNode node) {
    // A conditional type needs all three parts: an "is" identifier together with "?" and ":" text
    // tokens among the direct children, as in "($x is string ? int : bool)".
    ASTNode[] ids = node.getChildren(DOC_IDENTIFIER_TS);
    ASTNode[] text = node.getChildren(DOC_TEXT_TS);
    return ContainerUtil.exists(ids, e -> "is".equals(e.getText())) &&
           ContainerUtil.exists(text, e -> "?".equals(e.getText())) &&
           ContainerUtil.exists(text, e -> ":".equals(e.getText()));
  }

  public static boolean isFloatArrayShapeType(String text) {
    // Shape keys like "1.5", "-.5" or "42" match, but "1." does not, because at least one digit
    // must follow any dot.
    return text.matches("[-+]?[0-9]*\\.?[0-9]+");
  }

  public static boolean isNegationType(String fullReferenceText) {
    // Only a leading "!" counts, so text with a "!" further along is not a negation.
    return fullReferenceText.startsWith("!");
  }


  public static boolean isAdvancedCallable(PhpDocType type) {
    // A ":" text child marks the return part of a callable written as "callable(int): string".
    return ContainerUtil.exists(type.getNode().getChildren(DOC_TEXT_TS), e->e.getText().equals(":"));
  }

  public static boolean isClassStringType(String fullReferenceText) {
    // "class-string" matches only alone or followed by "<", so "class-string[]" fails here;
    // getType passes the text after stripping the array suffix.
    return fullReferenceText.equals("class-string") || fullReferenceText.startsWith("class-string<");
  }

  /**
   * Passes non-conditional types to the consumer as they are. For a conditional type it passes
   * every type in both branches, recursing into nested conditionals, and never passes the
   * conditional itself.
   */
  public static void visitPhpDocTypeConditionalTypesAware(@Nullable PhpDocType phpDocType,
                                                          @NotNull Consumer<PhpDocType> typeAccepter) {

    if (phpDocType == null) {
      return;
    }
    if (!isConditionalType(phpDocType.getNode())) {
      typeAccepter.accept(phpDocType);
    }
    else {
      ASTNode[] docTexts = phpDocType.getNode().getChildren(DOC_TEXT_TS);
      // The first "?" and the first ":" among the direct text children are used; the markers of a
      // nested conditional sit inside child types and are handled when recursion reaches them.
      ASTNode mainBranch = ContainerUtil.find(docTexts, c -> c.getText().equals("?"));
      ASTNode elseBranch = ContainerUtil.find(docTexts, c -> c.getText().equals(":"));
      visitConditionalTypeBranch(mainBranch, typeAccepter);
      visitConditionalTypeBranch(elseBranch, typeAccepter);
    }
  }

  private static void visitConditionalTypeBranch(@Nullable ASTNode branch,
                                                 Consumer<PhpDocType> typeAccepter) {
    if (branch == null) {
      return;
    }
    // skip leading asterisks and whitespace after the branch marker
    PsiElement type = PhpPsiUtil.getNextSibling(branch.getPsi(),
                                                e -> PhpPsiUtil.isOfType(e, PhpDocTokenTypes.DOC_LEADING_ASTERISK) ||
                                                     e instanceof PsiWhiteSpace);
    // Types joined by pipes are walked until the first sibling that is neither a type nor a pipe,
    // so the ":" marker ends the main branch.
    while (type instanceof PhpDocType || PhpPsiUtil.isOfType(type, PhpDocTokenTypes.DOC_PIPE)) {
      if (type instanceof PhpDocType) {
        visitPhpDocTypeConditionalTypesAware((PhpDocType)type, typeAccepter);
      }
      type = type.getNextSibling();
    }
  }

  /**
   * The key types that the generic arrays and iterators among a tag's types declare (string for array<string, Post>
   * or Generator<string, Post>, int for list<Post>), or empty.
   */
  public static @NotNull PhpType getKeyType(@NotNull PsiElement tag) {
    PhpType keyType = new PhpType();
    // A doc type is skipped unless it is generic and is either a known generic array name or a
    // type with a \Traversable supertype.
    for (PhpDocType docType : PsiTreeUtil.getChildrenOfTypeAsList(tag, PhpDocType.class)) {
      if (PhpWorkaroundUtil.getGenericDocTypeName(docType) == null ||
          !PhpWorkaroundUtil.getGenericArraysNames().contains(docType.getName()) &&
          // A Traversable class's first of two or more arguments is the key (Generator<string, int>, ArrayIterator<string, int>).
          !ContainerUtil.exists(getLocalType(docType).getTypes(), t -> PhpType.findSuper("\\Traversable", t, PhpIndex.getInstance(tag.getProject())))) continue;
      // list and non-empty-list always have int keys, whatever their arguments.
      if (LISTS.contains(docType.getName())) {
        keyType.add(PhpType.INT);
        continue;
      }
      PhpType type = new PhpType();
      // The types before the comma are the key's; with no comma (array<Post>, Generator<Post>) no key is declared.
      for (PsiElement child = PhpPsiUtil.getChildOfType(docType, PhpDocElementTypes.phpDocAttributeList).getFirstChild(); child != null; child = child.getNextSibling()) {
        // Everything before the first comma is the key, so for "array<int|string, Post>" the key
        // type is int|string; with no comma, nothing is added for this type.
        if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_COMMA)) {
          keyType.add(type);
          break;
        }
        // Union members of the key are gathered as separate child types and merged into one
        // PhpType.
        if (child instanceof PhpDocType) type.add(((PhpDocType)child).getType());
      }
    }
    return keyType;
  }

  /**
   * Maps a class reference and its full text to a type. The checks run in a fixed order: list
   * keyword, quoted string, negation, wildcard, conditional type, parenthesised type, generic
   * array, pseudo-type, class-string, int range, then class name. Each earlier form returns before
   * array suffixes are stripped, so moving a check below the unpluralize step would change what it
   * sees.
   */
  public static @NotNull PhpType getType(@NotNull PhpReference classReference, @NotNull String fullReferenceText) {
    // PHP code has the keyword list; the PHPDoc lexer gives it as an identifier (a pseudo-type, below).
    if (PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpTokenTypes.kwLIST)) {
      // This check comes first because it tests the first token of the reference and ignores the
      // text.
      return PhpType.ARRAY;
    }

    if (classReference instanceof PhpDocType && StringUtil.isQuotedString(fullReferenceText)) {
      // A quoted literal type such as 'draft' is a string.
      return PhpType.STRING;
    }

    if (classReference instanceof PhpDocType && isNegationType(fullReferenceText)) {
      // A negated type like "!null" only excludes values, so it widens to mixed.
      return PhpType.MIXED;
    }

    if (classReference instanceof PhpDocType && "*".equals(fullReferenceText.trim())) {
      // The wildcard "*" also stands for mixed; whitespace around it is ignored.
      return PhpType.MIXED;
    }

    if (classReference instanceof PhpDocType && isConditionalType(classReference.getNode())) {
      // A conditional type is the union of every type in both branches; "($x is string ? int :
      // bool)" gives int|bool.
      PhpType type = new PhpType();
      visitPhpDocTypeConditionalTypesAware((PhpDocType)classReference, phpDocType -> {
        type.add(phpDocType.getType());
      });
      return type;
    }

    if (classReference instanceof PhpDocType && PhpPsiUtil.isOfType(classReference.getFirstChild(), PhpDocTokenTypes.DOC_LPAREN)
    ) {
      // A parenthesised type such as "(int|string)[]" takes its inner declaration and then the one
      // suffix, giving int[]|string[].
      return PhpDocTagImpl.getTypeFromDeclaration(classReference)
        .pluralise(PhpType.getPluralDimension(fullReferenceText));
    }


    // For "Post[][]", arrayLevel is 2 and typeName is "Post"; every check below sees the stripped
    // name.
    int arrayLevel = PhpType.getPluralDimension(fullReferenceText);
    String typeName = PhpType.unpluralize(fullReferenceText, arrayLevel);

    if (classReference instanceof PhpDocType docType && PhpPsiUtil.isOfType(docType.getFirstChild(), PhpDocTokenTypes.DOC_IDENTIFIER)) {
      // A generic array (list<Post>, array<int, Post>) is an array of its last type argument, as Post[] is.
      if (PhpWorkaroundUtil.getGenericDocTypeName(docType) != null && PhpWorkaroundUtil.getGenericArraysNames().contains(docType.getName())) {
        PhpType elementType = new PhpType();
        PsiElement list = PhpPsiUtil.getChildOfType(docType, PhpDocElementTypes.phpDocAttributeList);
        for (PsiElement child = list.getFirstChild(); child != null; child = child.getNextSibling()) {
          // Each comma starts a new argument, so only the last argument survives: "array<int,
          // Post>" yields Post, and "array<int, Post>[]" yields Post[][].
          if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_COMMA)) elementType = new PhpType();
          if (child instanceof PhpDocType) elementType = elementType.add(((PhpDocType)child).getType());
        }
        return elementType.pluralise(arrayLevel + 1);
      }
      // A pseudo-type (positive-int, array-key, non-empty-list) is the native type it narrows.
      PhpType nativeType = PSEUDO_TYPES.get(docType.getName());
      if (nativeType != null) {
        return nativeType.pluralise(arrayLevel);
      }
    }

    // class-string is handled only inside a doc comment; in other places the text falls through to
    // the int-range and class-name handling.
    if (classReference instanceof PhpDocType && isClassStringType(typeName)) {
      PhpDocComment parent = PhpPsiUtil.getParentOfClass(classReference, PhpDocComment.class);
      if (parent != null) {
        Collection<String> templates;
        PsiElement owner = parent.getOwner();
        if (owner instanceof PhpNamedElement) {
          // Templates come from the named element that owns the comment, so "class-string<T>" can
          // refer to a @template of that function or class.
          templates = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates((PhpNamedElement)owner);
        }
        else {
          templates = Collections.emptyList();
        }
        List<String> fqnTemplates = PhpGenericsTemplatesCustomDocTagValueStubProvider
          .getTemplateFQNs(classReference, templates, e -> (ObjectUtils.tryCast(e, PhpDocType.class)));

        // The template FQNs become the parameters of a "\class-string" type, pluralised by the
        // stripped suffix count.
        PhpType type = PhpType.from(PhpType.createParametrizedType("\\class-string", fqnTemplates));
        return type.pluralise(arrayLevel);
      }
    }

    String shortReferenceText = classReference.getName();
    // "int<0, max>" becomes a parametrised int with bounds "0" and "max" when both tokens pass
    // isIntRangeBound; otherwise, including for a plain "int", it goes on as a class name.
    if ("int".equals(shortReferenceText)) {
      PsiElement rangeAttributes = PhpPsiUtil.getChildOfType(classReference, PhpDocElementTypes.phpDocAttributeList);
      PsiElement attrLeftBracket = rangeAttributes != null ? rangeAttributes.getFirstChild() : null;
      // The first two bound tokens after the opening bracket are used; the comma between them is
      // of neither type and so is skipped.
      PsiElement leftBorder = PhpPsiUtil.getNextSiblingByCondition(attrLeftBracket, element -> isRangeParameter(element));
      PsiElement rightBorder = PhpPsiUtil.getNextSiblingByCondition(leftBorder, element -> isRangeParameter(element));

      if (leftBorder != null && rightBorder != null) {
        String left = leftBorder.getText();
        String right = rightBorder.getText();
        if (PhpDocTagParser.isIntRangeBound(left) && PhpDocTagParser.isIntRangeBound(right)) {
          return PhpType.createParametrized(shortReferenceText, left, right);
        }
      }
    }

    // Special names and resolved classes are turned into an FQN, which may be signed as
    // polymorphic, by getClassReferenceFQN.
    String classFqn = getClassReferenceFQN(classReference, shortReferenceText);
    PhpType ret = new PhpType();

    // In case of self type and the absence of the template declaration inside brackets we also add a parametrized type
    // for polymorphic using available templates, for example, type `self` from @return also gets type `self<T>`, if T is template,
    // declared in class doc
    if (PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(classFqn) && !fullReferenceText.contains("<") &&
        classReference.getParent() instanceof PhpDocReturnTag) {
      PhpClass phpClass = PhpPsiUtil.getParentOfClass(classReference, PhpClass.class);
      if (phpClass != null) {
        Collection<String> templateNames = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(phpClass);
        // Each template name is signed with the generics key, so later type inference can
        // substitute the actual argument.
        List<String> templates = ContainerUtil.map(templateNames, t-> PhpGenericsExtendedTypeProvider.KEY.sign(t));
        if (!templates.isEmpty()) {
          String arg = PhpType.createParametrizedType(classFqn, templates.toArray(String[]::new));
          // The parametrised self type gets the same array depth as the written text.
          ret.add(arrayLevel >= 0 ? PhpType.pluralise(arg, arrayLevel) : arg);
        }
      }
    }

    String pluralisedFqn = arrayLevel >= 0 ? PhpType.pluralise(classFqn, arrayLevel) : classFqn;
    // An FQN of one character or none, such as a bare "\", is not added as a type.
    if (pluralisedFqn.length() > 1) {
      ret.add(pluralisedFqn);
    }

    // An unqualified or relative "callback" is signed for PhpDocCallbackTP and resolved later,
    // while a fully qualified "\callback" stays a class type.
    if ("callback".equalsIgnoreCase(PhpLangUtil.toShortName(classFqn)) && !PhpLangUtil.isFqn(fullReferenceText)) {
      return ret.map(PhpDocCallbackTP::sign);
    }
    else {
      return ret;
    }
  }

  /**
   * Resolves a short name to an FQN string. "parent" stays literal; a locally resolved name takes
   * its first element's type, signed as polymorphic where needed; an unresolved name is built from
   * namespace and name by PhpDocUtil.getTypeString.
   */
  public static String getClassReferenceFQN(@NotNull PhpReference classReference, String shortReferenceText) {
    String classFqn;
    if ("parent".equals(shortReferenceText)) {
      classFqn = "parent";
    }
    else {
      final Collection<? extends PhpNamedElement> phpNamedElements = PhpDocTypeImpl.resolveLocal(classReference);

      if (!phpNamedElements.isEmpty()) {
        // When several elements match, the first one returned is used and the rest are ignored.
        PhpNamedElement element = phpNamedElements.iterator().next();

        classFqn = element.getType().toString();
        if (element instanceof PhpClass && isPolymorphicClassReference(shortReferenceText, (PhpClass)element)) {
          classFqn = PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(classFqn);
        }
      }
      else {
        // A special class name gets no namespace prefix; any other name gets the namespace with
        // primitives forced to root, so an unresolved "int" becomes "\int".
        classFqn = PhpDocUtil.getTypeString((PhpLangUtil.isClassNameSpecial(shortReferenceText) ? "" :
                                            getNamespaceName(classReference, true)) + shortReferenceText,
                                            classReference);
      }
    }
    return classFqn;
  }

  private static boolean isRangeParameter(PsiElement element) {
    // Range bounds may lex as either text or identifier tokens, so both kinds are accepted.
    return PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_TEXT, PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  /**
   * "$this" is polymorphic in any class, and so is any special class name other than "self";
   * "self" is polymorphic only when the resolved class is a trait, and a null class makes it
   * non-polymorphic.
   */
  public static boolean isPolymorphicClassReference(@NotNull String referenceName, @Nullable PhpClass referenceClass) {
    // `self` is polymorphic only inside a trait
    return (PhpLangUtil.isClassNameSpecial(referenceName) || PhpType._THIS.equals(referenceName)) &&
           (!"self".equals(referenceName) ||
            (referenceClass != null && referenceClass.isTrait()));
  }

  public static @NotNull PhpType getLocalType(@NotNull PhpDocType type) {
    // The full text, with namespace prefix and "[]" suffixes, is the input that getType parses.
    return getType(type, type.getText());
  }

}
