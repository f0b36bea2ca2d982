/*
 * Models a PHP function or closure in the syntax tree and answers queries about it either from its
 * green stub, when one is loaded, or from the parsed nodes, so most accessors have two paths that
 * must agree. Its return type is built in getLocalType from the doc @return type, the declared
 * hint and, when there is no hint or only a bare array hint, a type inferred by walking the
 * control flow in getInferredControlFlowType. That control flow comes from a scope object created
 * on first use and cleared by subtreeChanged after edits. Static helpers read deprecation data
 * from a Deprecated attribute by argument name or position, and detect arrow functions by their fn
 * keyword.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.PhpScope;
import com.jetbrains.php.codeInsight.PhpScopeImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpReturnInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpYieldInstruction;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.type.PhpMissingReturnTypeInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.stubs.PhpAvailableInLanguageLevelRangeElement;
import com.jetbrains.php.lang.psi.stubs.PhpDeprecationInfoOwnerStub;
import com.jetbrains.php.lang.psi.stubs.PhpFunctionStub;
import com.jetbrains.php.lang.psi.stubs.PhpNamedStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionImpl extends PhpNamedElementImpl<PhpNamedStub> implements Function, StubBasedPsiElement<NamedStub>, PhpDeprecationAttributeOwner, PhpAvailableInLanguageLevelRangeElement {
  /**
   * True for a type that is neither plural nor array; getLocalType filters these out to keep only
   * plural and array types of the inferred type.
   */
  private static final Predicate<String> NOT_PLURAL_OR_ARRAY = t -> !PhpType.isPluralType(t) && !PhpType.isArray(t);

  /**
   * Null until getScope first builds it, despite the not-null use elsewhere; subtreeChanged clears
   * it rather than dropping it.
   */
  @SuppressWarnings("NotNullFieldNotInitialized")
  private PhpScope myScope;

  public FunctionImpl(final ASTNode astNode) {
    super(astNode);
  }

  protected FunctionImpl(PhpNamedStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public PhpDocComment getDocComment() {
    PhpDocComment docComment = null;

    if (isClosure()) {
      PsiElement parent = getParent();
      // If the parent is not a closure node, null is returned without looking any further.
      if (PhpPsiUtil.isOfType(parent, PhpElementTypes.CLOSURE)) {
        docComment = PhpPsiUtil.getDocCommentFor((PhpPsiElement) parent);

        if (docComment == null) {
          parent = parent.getParent();

          if (parent instanceof AssignmentExpression || parent instanceof PhpReturn) {
            docComment = PhpPsiUtil.getDocCommentFor((PhpPsiElement) parent);
            if (docComment == null) {
              parent = parent.getParent();

              if (parent instanceof Statement) {
                docComment = PhpPsiUtil.getDocCommentFor((Statement) parent);
              }
            }
          }
        }
      }

      if (docComment != null) {
        // Marks this function as the owner of a comment that was found on an outer element, so the
        // comment can be traced back to it.
        docComment.putUserData(PhpDocComment.OWNER_KEY, this);
      }

      return docComment;
    }

    return super.getDocComment();
  }

  public FunctionImpl(PhpFunctionStub stub) {
    super(stub, PhpStubElementTypes.FUNCTION);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getFunctionPresentation(this);
  }

  @Override
  public Parameter @NotNull [] getParameters() {
    // With a stub the parameters are read from stub children, which avoids loading the tree.
    if (getGreenStub() != null) {
      return getStubParameters();
    }

    final ParameterList element = getParameterList();
    if (element == null) {
      return Parameter.EMPTY_ARRAY;
    }

    List<Parameter> childrenOfType = PhpPsiUtil.getChildren(element, Parameter.INSTANCEOF);
    // No parameter list or no Parameter children both give the shared empty array.
    return childrenOfType.isEmpty() ? Parameter.EMPTY_ARRAY : childrenOfType.toArray(Parameter.EMPTY_ARRAY);
  }

  private Parameter @NotNull [] getStubParameters() {
    return getStubOrPsiChildren(PhpStubElementTypes.PARAMETER, Parameter.ARRAY_FACTORY);
  }

  private ParameterList getParameterList() {
    return (ParameterList)PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
  }

  @Override
  @Nullable
  public Parameter getParameter(int index) {
    // Negative indexes give null on both paths; the stub path also returns null past the end.
    if (index < 0) {
      return null;
    }

    if (getGreenStub() != null) {
      final Parameter[] parameters = getStubParameters();
      return index < parameters.length ? parameters[index] : null;
    }
    return PhpPsiUtil.getNthChildOfClass(getParameterList(), index, Parameter.class);
  }

  @Override
  public boolean hasRefParams() {
    // Stops at the first pass-by-reference parameter; no parameters gives false.
    boolean hasRefParams = false;
    final Parameter[] parameters = getParameters();

    for (Parameter parameter : parameters) {
      hasRefParams = parameter.isPassByRef();

      if (hasRefParams) {
        break;
      }
    }

    return hasRefParams;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Renaming is skipped when there is no name node or the name is unchanged; otherwise a
    // constant reference is built from the new name and its name node replaces the old one in the
    // tree.
    if (nameNode != null && !getName().equals(name)) {
      final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      final ASTNode node = constantReference.getNameNode();
      assert node != null;
      nameNode.getTreeParent().replaceChild(nameNode, node);
    }
    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpFunction(this);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.FUNCTION;
  }

  @Override
  public boolean isClosure() {
    // Closures have an empty name, and getDocComment and getInferredType rely on this test.
    return getName().length() == 0;
  }

  protected boolean isReturningByReferenceFromAST() {
    ASTNode nameNode = getNameNode();
    // True when an & token precedes the name, as in `function &get()`; nodes without a name node
    // give false.
    return nameNode != null && PhpPsiUtil.findPrevSiblingOfAnyType(nameNode.getPsi(), PhpTokenTypes.opBIT_AND) != null;
  }

  @Override
  public @NotNull @NlsSafe String getFQN() {
    // Namespace name and short name are joined directly, with no separator added here.
    return getNamespaceName() + getName();
  }

  /** The function's type resolved in the project; interactive as for getLocalType. */
  public @NotNull PhpType getType(boolean interactive) {
    // Resolves the local type against the project's indexes.
    return getLocalType(interactive).global(getProject());
  }

  @Override
  public @NotNull PhpType getLocalType(boolean interactive) {
    // A stub stores the finished local type, so doc, hint and inference are all skipped.
    PhpTypedStub stub = (PhpTypedStub)getGreenStub();
    if (stub != null) {
      return stub.getType();
    }

    // Functions tagged @meta get an empty type instead of one built from their body.
    if (stubFunctionWithMetaDirective()) {
      return PhpType.EMPTY;
    }

    PhpType type = new PhpType();

    // Interactive calls leave out the doc type, so only the hint and inference contribute.
    PhpType docType = !interactive ? getDocType() : PhpType.EMPTY;
    type.add(docType);

    PhpType declaredType = getDeclaredType();

    boolean hasPluralDocType = docType.getTypes().stream().anyMatch(PhpType::isPluralType);

    boolean declaredTypeIsArray = declaredType.filterNull().equals(PhpType.ARRAY);
    if (declaredTypeIsArray && hasPluralDocType) {
      if (declaredType.isNullable()) {
        type.add(PhpType.NULL);
      }
    }
    else {
      type.add(declaredType);
    }

    // Hook for subclasses to transform the declared part before inference is merged in.
    type = computeDeclaredType(type);

    // Inference runs only with no hint or with a bare array hint; any other hint is taken as
    // final.
    if (declaredType.isEmpty() || declaredTypeIsArray) {
      PhpType inferredType = getInferredType();

      if (type.isEmpty()) {
        // Nothing declared, so the inferred type is returned unfiltered, including void or mixed.
        return inferredType;
      }

      if (declaredTypeIsArray) {
        // With an array hint, plural or array inferred types such as string[] are more precise, so
        // they replace the inferred type.
        PhpType onlyArrayPluralInferredType = inferredType.filterOut(NOT_PLURAL_OR_ARRAY);
        if (!onlyArrayPluralInferredType.isEmpty()) {
          // Remove array from declared type
          inferredType = onlyArrayPluralInferredType;
          type = type.filter(PhpType.ARRAY);
        }
      }

      // Inferred types are added except null entries, void, mixed and unresolved ones, and except
      // \array when the doc gives a plural type. Example: doc `@return string`, inferred
      // string|mixed adds only string.
      inferredType.getTypes().stream()
        .filter(s -> s != null && !"\\void".equals(s) && !PhpType.isMixedType(s) && !PhpType.isUnresolved(s))
        .filter(s -> !hasPluralDocType || !"\\array".equals(s))
        .forEach(type::add);
    }

    return type;
  }

  /**
   * Returns function return type declared either in signature as return type hint or in attached doc comment.
   * Subclasses may additionally transform type returned by {@link #getLocalType(boolean)}
   * @param typeFromDeclaration type declared either in signature or in doc comment
   * @return function return type declared either in signature as return type hint or in attached doc comment
   */
  @NotNull
  protected PhpType computeDeclaredType(PhpType typeFromDeclaration) {
    return typeFromDeclaration;
  }

  @Override
  public @NotNull PhpType getDeclaredType() {
    PhpNamedStub stub = getGreenStub();
    if (stub != null) {
      return stub.getDeclaredType();
    }
    PhpReturnType returnTypeElement = getTypeDeclaration();
    if (returnTypeElement != null) {
      return returnTypeElement.getType();
    }
    return PhpType.EMPTY;
  }

  /**
   * The tool-prefixed return tags (@psalm-return, @phpstan-return) of the comment.
   */
  public static @NotNull Collection<com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag> getCustomTags(@Nullable PhpDocComment comment) {
    // The lambda turns a tool prefix into its tag name, e.g. psalm gives @psalm-return.
    return com.jetbrains.php.lang.psi.resolve.types.PhpCustomDocTagTypeProvider.getTypeFromCustomTag(comment, prefix -> "@" + prefix + "-return");
  }

  /**
   * The return tags of the function's doc comment: the tool-prefixed ones first, then the @return tag.
   */
  public @NotNull java.util.stream.Stream<com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag> returnTags() {
    PhpDocComment comment = getDocComment();
    // No doc comment gives an empty stream.
    if (comment == null) return java.util.stream.Stream.empty();
    PhpDocReturnTag returnTag = comment.getReturnTag();
    return java.util.stream.Stream.concat(getCustomTags(comment).stream(),
                                          returnTag != null ? java.util.stream.Stream.of(returnTag) : java.util.stream.Stream.empty());
  }

  @Override
  public @NotNull PhpType getDocType() {
    PhpDocComment docComment = getDocComment();
    if (docComment != null) {
      PhpDocReturnTag returnTag = docComment.getReturnTag();
      // Only the plain @return tag is read here, not the tool-prefixed tags.
      return new PhpType().add(returnTag);
    }
    return PhpType.EMPTY;
  }

  private boolean stubFunctionWithMetaDirective() {
    PhpDocComment comment = getDocComment();
    return comment != null && comment.getTagElementsByName("@meta").length > 0;
  }

  @Override
  public @NotNull PhpType getInferredType() {
    final PhpType type = new PhpType();
    // Abstract methods have no body, so their inferred type is empty; nor has a built-in, whose
    // declaration's empty body stands for native code.
    if (this instanceof Method && ((Method)this).isAbstract() || isBuiltIn()) {
      return type;
    }
    // For an arrow function the type is that of the expression after =>; if that expression is
    // missing, the control flow is used instead.
    if (isClosure() && isShortArrowFunction(this)) {
      PsiElement argument = getShortArrowFunctionArgument(this);
      if (argument != null) {
        addType(argument, type);
        return type;
      }
    }

    // Returns of a call that resolves to this same function are skipped, so `return f();` inside f
    // adds nothing of its own type.
    return getInferredControlFlowType(getControlFlow(), this::isSelfReferencedFunction);
  }

  /**
   * The type the returns and yields of a control flow give; returned values that skipReturned
   * accepts add nothing.
   */
  static @NotNull PhpType getInferredControlFlowType(@NotNull PhpControlFlow flow,
                                                    @NotNull java.util.function.Predicate<PsiElement> skipReturned) {
    final PhpType type = new PhpType();
    // A one-element array lets the anonymous processor update the count.
    final int[] returnCount = {0};
    PhpInstructionProcessor processor = new PhpInstructionProcessor() {
      @Override
      public boolean processReturnInstruction(PhpReturnInstruction instruction) {
        returnCount[0]++;
        PsiElement argument = instruction.getArgument();
        // A skipped value still counts as a return, which matters to the void check below.
        if (!skipReturned.test(argument)) {
          addType(argument, type);
        }
        return super.processReturnInstruction(instruction);
      }

      @Override
      public boolean processYieldInstruction(PhpYieldInstruction instruction) {
        returnCount[0]++;
        PsiElement argument = instruction.getArgument();
        if (argument != null) {
          // A yield adds the type of the yield expression (the argument's parent) and always adds
          // \Generator.
          type.add(argument.getParent());
        }
        type.add("\\Generator");
        return super.processYieldInstruction(instruction);
      }
    };
    PhpControlFlowUtil.processFlow(flow, processor);
    // No returns or yields at all gives void; a bare `return;` also gives void through addType's
    // null case.
    if (returnCount[0] == 0 && type.isEmpty()) {
      type.add(PhpType.VOID);
    }

    // Returns existed but all were skipped: e.g. f whose only statement is `return f();` has a
    // count of 1 and an empty type, so it gets mixed.
    if (type.isEmpty()) {
      type.add(PhpType.MIXED);
    }

    return type;
  }

  /** Whether the function is declared in the runtime library (PHP's built-ins). */
  private boolean isBuiltIn() {
    // The original file is used so that copies of the file resolve to the real one; no virtual
    // file gives false.
    VirtualFile file = getContainingFile().getOriginalFile().getVirtualFile();
    return file != null && VfsUtilCore.isUnder(file, PhpRuntimeLibraryRootsProvider.getLibraryRoots(getProject()));
  }

  private boolean isSelfReferencedFunction(PsiElement argument) {
    if (argument instanceof FunctionReference) {
      Collection<? extends PhpNamedElement> elements = ((FunctionReference)argument).resolveLocal();
      // True only when local resolution yields exactly one element and it is this function.
      return ContainerUtil.getOnlyItem(elements) == this;
    }

    return false;
  }

  @Override
  @Nullable
  public PhpReturnType getReturnType() {
    return (PhpReturnType)PhpPsiUtil.getChildByCondition(this, PhpReturnType.INSTANCEOF);
  }

  @Override
  public PhpReturnType getTypeDeclaration() {
    return getReturnType();
  }

  /**
   * Tries the default update first; otherwise adds the type as a return type hint to the signature.
   * @param type complete function return type
   */
  @Override
  public boolean updateType(@NotNull PhpType type) {
    // Always reports success: if the default update fails, the type is added as a return type
    // hint.
    if (Function.super.updateType(type)) {
      return true;
    }
    PhpChangeSignatureProcessor.addReturnType(this, PhpMissingReturnTypeInspection.createTypeHint(this, type));
    return true;
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return getAttributesStubAware(this);
  }

  @Override
  public @Nullable PhpDeprecationInfo getDeprecationInfo() {
    return getDeprecationInfoFromAttribute(this);
  }

  public static @Nullable PhpDeprecationInfo getDeprecationInfoFromAttribute(@NotNull PhpAttributesOwner attributeOwner) {
    // A stub that stores deprecation data answers directly, without reading attributes.
    if (attributeOwner instanceof StubBasedPsiElementBase) {
      final StubElement stub = ((StubBasedPsiElementBase<?>)attributeOwner).getGreenStub();
      if (stub instanceof PhpDeprecationInfoOwnerStub) {
        return ((PhpDeprecationInfoOwnerStub)stub).getDeprecationInfo();
      }
    }

    // Only the first Deprecated attribute is read; without one the element has no deprecation
    // info.
    PhpAttribute attribute = ContainerUtil.getFirstItem(attributeOwner.getAttributes("\\JetBrains\\PhpStorm\\Deprecated"));
    if (attribute == null) {
      return null;
    }
    PsiElement[] parameters = attribute.getParameters();
    // reason, replacement and since sit at positions 0, 1 and 2; non-string values give null for
    // that field.
    String reason = findParameterByNameOrIndex(parameters, "reason", 0);
    final PsiElement replacementDeprecationAttributeParameter = getReplacementDeprecationAttributeParameter(parameters);
    final String replaceWith = replacementDeprecationAttributeParameter instanceof StringLiteralExpression ? 
                               ((StringLiteralExpression)replacementDeprecationAttributeParameter).getContents() : null;
    String version = findParameterByNameOrIndex(parameters, "since", 2);
    return new PhpDeprecationInfo(version, reason, replaceWith);
  }

  public static PsiElement getReplacementDeprecationAttributeParameter(PsiElement[] parameters) {
    return getElement(parameters, "replacement", 1);
  }

  protected static String findParameterByNameOrIndex(PsiElement[] parameters, String name, int index) {
    PsiElement s = getElement(parameters, name, index);
    return s instanceof StringLiteralExpression ? ((StringLiteralExpression)s).getContents() : null;
  }

  static @Nullable PsiElement getElement(PsiElement[] parameters, String name, int index) {
    // A named argument wins; otherwise the positional one is used only if that slot holds an
    // unnamed argument. Example: `#[Deprecated(since: "8.0")]` finds since by name, while reason's
    // slot 0 is named, so reason is null.
    PsiElement byName = ContainerUtil.find(parameters, parameter -> {
      PsiElement identifier = ParameterListImpl.getNameIdentifier(parameter);
      return identifier != null && identifier.getText().equals(name);
    });
    return byName != null ? byName :
           index < parameters.length && ParameterListImpl.getNameIdentifier(parameters[index]) == null ?
           parameters[index] :
           null;
  }

  /**
   * The type a returned value gives, by the rule of addType ($this gives the polymorphic class).
   */
  static @NotNull PhpType getType(@Nullable PsiElement value) {
    PhpType type = new PhpType();
    addType(value, type);
    return type;
  }

  private static void addType(@Nullable PsiElement value, @NotNull PhpType type) {
    if (value != null) {
      // $this gives the polymorphic type of the containing class, so subclasses see their own
      // type; outside a class it adds nothing.
      if (PhpLangUtil.isThisReference(value)) {
        PhpClass aClass = PhpClassImpl.getContainingClass((PhpPsiElement)value);
        if (aClass != null) {
          type.add(PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(aClass.getFQN()));
        }
      }
      else {
        type.add(value);
      }
    }
    else {
      // A null value is a bare return, which counts as void.
      type.add(PhpType.VOID);
    }
  }

  @Override
  public Collection<String> getDocExceptions() {
    PhpTypedStub stub = (PhpTypedStub)getGreenStub();
    // Only a function stub carries the exception list; otherwise the doc comment is read.
    if (stub instanceof PhpFunctionStub) {
      return ((PhpFunctionStub)stub).getDocExceptions();
    }
    return getDocExceptions(this);
  }

  @Override
  public boolean isReturningByReference() {
    // With a stub the flag is read from it; without one the & before the name is checked.
    PhpFunctionStub stub = (PhpFunctionStub)getGreenStub();
    if (stub != null) {
      return stub.isReturningByReference();
    }

    return isReturningByReferenceFromAST();
  }

  protected static @NotNull Collection<String> getDocExceptions(@NotNull Function function) {
    final PhpDocComment docComment = function.getDocComment();
    if (docComment == null) {
      return Collections.emptySet();
    }

    // @throws types are flattened into a case-insensitive set, so \Foo and \foo count once.
    return Arrays.stream(docComment.getExceptionClasses())
      .flatMap(t -> t.getTypes().stream())
      .collect(PhpStringUtil.toCaseInsensitiveSet());
  }

  @Override
  public @NotNull PhpControlFlow getControlFlow() {
    // Built from the lazily created scope, so it follows any clearing done by subtreeChanged.
    return getScope().getControlFlow();
  }

  @Override
  public @NotNull PhpScope getScope() {
    if (myScope == null) {
      myScope = new PhpScopeImpl(this);
    }
    return myScope;
  }

  @Override
  public void subtreeChanged() {
    super.subtreeChanged();
    // Clearing the scope after an edit forces the control flow and its inferred types to be
    // rebuilt.
    if (myScope != null) {
      myScope.clear();
    }
  }

  @Override
  public @NotNull Set<CharSequence> getPredefinedVariables() {
    // Plain functions have no predefined variables.
    return Collections.emptySet();
  }

  /**
   * Calculates function return type based on annotated type hint and doc comment
   *
   * @return union of the types {@code [Function::getDeclaredType(), Function:getDocType()]}
   *
   * @see PhpType
   */
  public static @NotNull PhpType getDeclaredType(@NotNull Function function) {
    // Hint and doc type united, with no inference and no array-hint special case.
    return new PhpType().add(function.getDeclaredType()).add(function.getDocType());
  }

  /**
   * Is short arrow function. The arrow function has special syntax, for example {@code fn($x) => $x + $y}.
   *
   * @param function e.g. {@code fn($x) => $x + $y} code fragment or {@code function($x) {return $x + $y;}}
   *
   * @return true for arrow functions only
   */
  public static boolean isShortArrowFunction(@Nullable Function function) {
    // Only arrow functions contain the fn keyword; `function($x) {…}` closures do not.
    return function != null && function.getNode().findChildByType(PhpTokenTypes.kwFN) != null;
  }

  /**
   * Argument expression for arrow function, for example {@code $x + $y} from
   * {@code fn($x) => $x + $y}.
   *
   * @param function e.g. {@code fn($x) => $x + $y} code fragment or {@code function($x) {return $x + $y;}}
   *
   * @return e.g. {@code $x + $y}, returns {@code null} for non arrow functions or PHP code parsing error
   */
  public static @Nullable PsiElement getShortArrowFunctionArgument(@NotNull Function function) {
    ASTNode hash = function.getNode().findChildByType(PhpTokenTypes.opHASH_ARRAY);
    // Without the => token, as in a parse error or a normal closure, there is no argument.
    if (hash == null) return null;

    return PhpPsiUtil.getNextSiblingIgnoreWhitespace(hash.getPsi(), true);
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelFrom() {
    // Stubs that record the language-level range answer directly; otherwise the tree-based lookup
    // is used.
    StubElement<?> stub = getGreenStub();
    if (stub instanceof PhpAvailableInLanguageLevelRangeElement) {
      return ((PhpAvailableInLanguageLevelRangeElement)stub).getAvailableInLanguageLevelFrom();
    }
    return getAvailableInLanguageLevelFromAstBased();
  }

  @Override
  public @Nullable String getAvailableInLanguageLevelTo() {
    // Same stub-first rule as the lower bound, applied to the upper bound.
    StubElement<?> stub = getGreenStub();
    if (stub instanceof PhpAvailableInLanguageLevelRangeElement) {
      return ((PhpAvailableInLanguageLevelRangeElement)stub).getAvailableInLanguageLevelTo();
    }
    return getAvailableInLanguageLevelToAstBased();
  }
}
