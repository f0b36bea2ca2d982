/*
 * Walks the PHP syntax tree and attaches error, weak-warning and highlighting annotations to the
 * holder passed in at construction. Each visit method first calls the superclass visit and then
 * runs its own checks on that one element, so checks never depend on the order elements are
 * visited. Writes through assignments and through ++/-- share one recursive check that rejects
 * `$this`, temporary expressions, non-assignable shapes and nullsafe member access. Some checks
 * are gated by the project's PHP language level or language features, such as match expressions,
 * spread in arrays, and array operands before PHP 8.0.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpCodeValidationUtil;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;

import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.annotation.HighlightSeverity.INFORMATION;
import static com.jetbrains.php.PhpWorkaroundUtil.isAssignByReference;
import static com.jetbrains.php.lang.PhpLangUtil.equalsClassNames;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes.phpDocType;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.LINE_COMMENT;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.OCTAL_INTEGER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.PHP_CLOSING_TAG;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwARRAY;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwCALLABLE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwINSTANCEOF;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwNAMESPACE;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opBIT_AND;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opDIV;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opMINUS;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opMUL;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_CREATION_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_VALUE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ASSIGNABLE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CAST_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLONE_EXPRESSION;
import static com.jetbrains.php.lang.parser.PhpElementTypes.EMPTY_INPUT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.NUMBER;
import static com.jetbrains.php.lang.parser.parsing.expressions.UnaryExpression.INC_DEC_OPERATORS;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isCallableType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isMixedType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isNull;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isObject;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPluralType;
import static com.jetbrains.php.lang.psi.resolve.types.PhpType.isPrimitiveType;

/**
 * Walks PHP PSI elements and reports syntax and semantic errors, plus highlighting hints,
 * through the annotation holder.
 */
public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static final TokenSet POSSIBLE_TYPE_HINT = TokenSet.create(kwARRAY, kwCALLABLE, phpDocType,
                                                                     PhpElementTypes.CLASS_REFERENCE);

  /**
   * Every annotation this visitor creates is made on this holder, which is fixed when the visitor
   * is built.
   */
  private final AnnotationHolder holder;

  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();

  public PhpAnnotatorVisitor(AnnotationHolder holder) {
    this.holder = holder;
  }

  /**
   * Only leaf tokens are checked here, and the superclass method is not called. A `match`
   * identifier and a `__halt_compiler();` token are each tested for the context they appear in.
   */
  @Override
  public void visitElement(@NotNull PsiElement element) {
    if (element instanceof LeafPsiElement) {
      // The identifier is matched case-insensitively. For example, a function declared as `Match`
      // is an error once match expressions are supported, while `$obj->match()` is accepted
      // because its parent is a member reference.
      if (isOfType(element, IDENTIFIER) && "match".equalsIgnoreCase(element.getText()) &&
          PhpLanguageFeature.MATCH_EXPRESSION.isSupported(element.getProject()) &&
          !isAllowedMatchIdentifierContext(element)) {
        createErrorAnnotation(holder, element, PhpBundle.message("cannot.use.match.as.identifier"));
      }

      if (isOfType(element, PHP_CLOSING_TAG) && "__halt_compiler();".equals(element.getText())) {
        // The token's parent is the statement holding it, so its grandparent must be the file
        // itself or a namespace body for the call to count as top-level.
        PsiElement grandParent = element.getParent().getParent();
        if (!(grandParent instanceof PhpFile) && !(grandParent instanceof PhpNamespace)) {
          createErrorAnnotation(holder, element, PhpBundle.message("halt.compiler.can.only.be.used.from.the.outermost.scope"));
        }
      }
    }

  }

  /**
   * These are the parents in which `match` may still appear as a plain name: class members, member
   * references, namespace declarations and namespace references.
   */
  private static boolean isAllowedMatchIdentifierContext(@NotNull PsiElement matchIdentifier) {
    PsiElement parent = matchIdentifier.getParent();
    return parent instanceof PhpClassMember ||
           parent instanceof MemberReference ||
           parent instanceof PhpNamespace ||
           parent instanceof PhpNamespaceReference;
  }


  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    super.visitPhpGroupStatement(groupStatement);
    PsiElement child = groupStatement.getFirstChild();
    // An EMPTY_INPUT first child marks a group the parser gave up on, so a weak warning covers
    // exactly that child's range instead of raising an error.
    if (isOfType(child, EMPTY_INPUT)) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message(
        "inspection.message.code.fragment.too.complex.to.parse.this.piece.code.will.be.treated.as.plain.text"))
        .range(child)
        .create();
    }
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    super.visitPhpNamespace(namespace);
    checkControlFlow(namespace);

    PsiElement firstChild = namespace.getFirstChild();

    // The sibling after the first child is the first part of the declared name, so `namespace
    // namespace\Foo;` is caught here.
    PsiElement nextSibling = getNextSiblingIgnoreWhitespace(firstChild, true);
    if (isOfType(nextSibling, kwNAMESPACE)) {
      createErrorAnnotation(holder, nextSibling, PhpBundle.message("namespace.cannot.start.with.namespace.due.to.conflict.with.ns.relative.names"));
    }
    // An FQN of just a backslash is the global namespace, which is accepted only in braced form,
    // as in `namespace { ... }`.
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced() && firstChild != null) {
      createErrorAnnotation(holder, firstChild, PhpBundle.message("global.namespace.should.use.braced.syntax"));
    }

    PsiElement parent = namespace.getParent();
    // A namespace is accepted only as a direct child of a group statement whose parent is the
    // file. Anything deeper counts as nested.
    if (!(parent instanceof GroupStatement && parent.getParent() instanceof PhpFile) && firstChild != null) {
      createErrorAnnotation(holder, firstChild, PhpBundle.message("namespace.declarations.cannot.be.nested"));
    }
    highlightInfo(namespace.getNameNode(), PhpHighlightingData.IDENTIFIER);
  }

  @Override
  public void visitPhpStaticStatement(PhpStaticStatement staticStatement) {
    super.visitPhpStaticStatement(staticStatement);

    // Each `static $x = value;` declaration is checked on its own, and a declaration with no
    // initializer is skipped.
    for (AssignmentExpression expression : staticStatement.getDeclarations()) {
      PhpPsiElement value = expression.getValue();
      if (value != null && !PhpCodeValidationUtil.isAllowedAsStaticValue(value)) {
        createErrorAnnotation(holder, value, PhpBundle.message("expression.is.not.allowed.as.static.initializer"));
      }
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    super.visitPhpAssignmentExpression(expr);
    checkIsVariableAssignable(expr.getVariable());
  }

  /**
   * Branch order matters here: `$this` is rejected first, then temporary expressions, then shapes
   * outside ASSIGNABLE_TOKENS, and last nullsafe member access. Nested assignments in the target,
   * as in `($a = $b) = 1`, are checked on both their sides.
   */
  private void checkIsVariableAssignable(@Nullable PsiElement element) {
    if (element == null) {
      return;
    }
    if (element instanceof AssignmentExpression) {
      checkIsVariableAssignable(((AssignmentExpression)element).getVariable());
      checkIsVariableAssignable(((AssignmentExpression)element).getValue());
    }
    else if (element instanceof Variable && equalsVariableNames("this", ((Variable)element).getName())) {
      createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
    else if (isTemporaryExpression(element)) {
      createErrorAnnotation(holder, element, PhpBundle.message("cant.use.temporary.expression.in.write.context"));
    }
    else if (!isAssignable(element)) {
      createErrorAnnotation(holder, element, PhpBundle.message("expression.is.not.assignable"));
    }
    else if (element instanceof MemberReference && ((MemberReference)element).hasNullSafeDereference()) {
        createErrorAnnotation(holder, element, PhpBundle.message("can.t.use.nullsafe.operator.in.write.context"));
    }
  }


  /**
   * A field reference that `PhpPsiUtil.classConstantReferenceViaVariable` flags, such as
   * `$obj::CONST`, is refused even though its element type may be in the assignable set.
   */
  private static boolean isAssignable(PsiElement element) {
    if (element instanceof FieldReference && PhpPsiUtil.classConstantReferenceViaVariable((FieldReference)element)) {
      return false;
    }
    return isOfType(element, ASSIGNABLE_TOKENS);
  }

  /**
   * Walks a member or array-access chain back to its base. A base that is a variable, a class
   * reference or a function call means the target is not temporary. For example, `(1 + 2)[0]`
   * reaches a binary expression and so is temporary, but `foo()[0]` stops at the call and is not.
   */
  private static boolean isTemporaryExpression(@Nullable PsiElement element) {
    if (element == null) return false;

    if (element instanceof Variable) {
      return false;
    }
    else if (element instanceof ClassReference) {
      return false;
    }
    else if (element instanceof MemberReference) {
      PhpExpression reference = ((MemberReference)element).getClassReference();
      return !(reference instanceof FunctionReference) && isTemporaryExpression(reference);
    }
    else if  (element instanceof ArrayAccessExpression) {
      PhpPsiElement value = ((ArrayAccessExpression)element).getValue();
      return !(value instanceof FunctionReference) && isTemporaryExpression(value);
    }
    else if (element instanceof ArrayCreationExpression && isOfType(element.getParent(), ARRAY_VALUE)) {
      return false;
    }
    else if (element instanceof PhpPsiElement && isOfType(element, ARRAY_VALUE)) {
      // An ARRAY_VALUE wrapper is judged by its first PSI child, and a nested array literal there
      // is allowed.
      PhpPsiElement value = ((PhpPsiElement)element).getFirstPsiChild();
      return !(value instanceof ArrayCreationExpression) && isTemporaryExpression(value);
    }

    // Anything not matched above, such as a literal, a call used directly or an operator
    // expression, is treated as temporary.
    return true;
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    super.visitPhpExpression(expression);
    if (isOfType(expression, NUMBER)) {
      // For example, `1__000` is reported, and the attached quick fix squashes repeated
      // underscores into single ones.
      if (expression.getText().contains("__")) {
        createErrorAnnotation(holder, expression, PhpBundle.message("multiple.subsequent.underscores.in.a.numeric.literal.are.not.allowed"),
                              new PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix(expression));
      }
      PsiElement child = expression.getFirstChild();
      if (isOfType(child, OCTAL_INTEGER)) {
        String text = PhpPsiUtil.getLiteralText(expression);
        // Digits 8 and 9 cannot occur in octal, so a literal such as `0789` is flagged.
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0) {
          createErrorAnnotation(holder, expression, PhpBundle.message("invalid.octal.literal.won.t.be.reported.by.php.but.will.work.incorrectly"));
        }
      }
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);

    PsiElement parent = expression.getParent();
    // The left side of a multi-assignment may contain skipped slots, as in `[, $b] = $arr`, so the
    // empty-element check is skipped for it.
    boolean multiAssignmentVariable = parent instanceof MultiassignmentExpression && ((MultiassignmentExpression)parent).getFirstPsiChild() == expression;

    if (!multiAssignmentVariable) {
      // Every comma must follow an element. Trace `[1,,2]`: the 1 sets the flag to true, the first
      // comma resets it to false, and the second comma finds it false and is reported. A leading
      // comma `[,1]` is reported the same way, while a trailing `[1,]` is accepted.
      boolean expectedDelimiter = false;
      for (PsiElement child = expression.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (isOfType(child, opCOMMA)) {
          if (!expectedDelimiter) {
            createErrorAnnotation(holder, child, PhpBundle.message("cannot.use.empty.array.elements.in.arrays"));
          }
          expectedDelimiter = false;
        }
        else if (child instanceof ArrayHashElement || isOfType(child, ARRAY_VALUE)) {
          expectedDelimiter = true;
        }
      }
    }

    if (PhpLanguageFeature.SPREAD_OPERATOR_IN_ARRAY.isSupported(expression.getProject())) {
      // Each child is checked for `...` spreads, and `multiAssignmentVariable` is passed on so
      // that spreads in destructuring targets can be rejected.
      for (PhpPsiElement child : ArrayCreationExpressionImpl.children(expression)) {
        checkPossibleUnpackedArgument(child, multiAssignmentVariable);
      }
    }
  }

  /**
   * In a `key => value` pair, neither the key nor the value may be unpacked. For a plain element,
   * unpacking is refused inside a destructuring target, and also when `&` directly follows the
   * spread token, as in `[...&$a]`.
   */
  private void checkPossibleUnpackedArgument(PhpPsiElement child, boolean multiAssignmentVariable) {
    if (child instanceof ArrayHashElement) {
      PhpPsiElement key = ((ArrayHashElement)child).getKey();
      if (key != null && ArrayCreationExpressionImpl.isUnpackedArrayArgument(key.getParent())) {
        createErrorAnnotation(holder, key.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.key"));
      }

      PhpPsiElement value = ((ArrayHashElement)child).getValue();
      if (value != null && ArrayCreationExpressionImpl.isUnpackedArrayArgument(value.getParent())) {
        createErrorAnnotation(holder, value.getParent(), PhpBundle.message("it.s.not.possible.to.unpack.array.value.with.associated.key"));
      }
    }
    else if (ArrayCreationExpressionImpl.isUnpackedArrayArgument(child)) {
      if (multiAssignmentVariable) {
        createErrorAnnotation(holder, child, PhpBundle.message("spread.operators.in.arrays.are.not.supported.for.multiassignments.variables"));
      }
      else if (isOfType(child.getFirstChild().getNextSibling(), opBIT_AND)) {
        createErrorAnnotation(holder, child, PhpBundle.message("it.s.not.possible.to.unpack.array.argument.by.reference"));
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    super.visitPhpArrayAccessExpression(expression);
    PsiElement index = expression.getIndex();
    // When the index is the same element as the value, which includes both being null, the access
    // is not treated as an empty-bracket access and nothing is checked.
    if (index != expression.getValue()) {
      // An empty index means the `$a[]` form, which PHP allows only as a write target. Each early
      // return below lists one accepted write context.
      if (index == null || index.getTextLength() == 0) {
        PsiElement parent = expression.getParent();
        if (parent instanceof ArrayAccessExpression || parent instanceof MultiassignmentExpression || parent instanceof ParameterList) {
          return;
        }
        if (parent instanceof FieldReference) {
          return;
        }
        if (parent instanceof AssignmentExpression) {
          AssignmentExpression assignmentExpression = (AssignmentExpression)parent;
          if (assignmentExpression.getVariable() == expression) {
            return;
          }
          // This covers chained writes such as `$x[] = $y[] = 1`, where the inner `$y[]` is the
          // value of an assignment that is itself the target of an outer assignment.
          if (assignmentExpression.getValue() == expression) {
            PsiElement parentOfParent = parent.getParent();
            if (parentOfParent instanceof AssignmentExpression && ((AssignmentExpression)parentOfParent).getVariable() == parent) {
              return;
            }
          }
          // A by-reference assignment such as `$r = &$a[]` creates the element, so the access is
          // not a read.
          if (isAssignByReference(assignmentExpression)) {
            return;
          }
        }
        createErrorAnnotation(holder, expression, PhpBundle.message("cannot.use.for.reading"));
      }
    }
  }

  @Override
  public void visitComment(@NotNull PsiComment comment) {
    // Only line comments whose text begins with `#[` are given the comment highlight.
    if (isOfType(comment, LINE_COMMENT) && comment.getText().startsWith("#[")) {
      highlightInfo(comment.getNode(), PhpHighlightingData.COMMENT);
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();
    PhpPsiElement value = expr.getValue();
    if (node != null) {
      IElementType elementType = node.getElementType();
      if (elementType == CLONE_EXPRESSION) {
        if (value instanceof PhpTypedElement) {
          PhpType phpType = ((PhpTypedElement)value).getType().global(expr.getProject());
          // The check runs only when the operand's global type is fully known, that is not
          // undefined and without unknown parts. This avoids false errors on unresolved types.
          if (!phpType.isUndefined() && !phpType.hasUnknown() && !methodCloneCanBeCalled(expr, phpType)) {
            createErrorAnnotation(holder, value, PhpBundle.message("call.to.method.clone.from.invalid.context"));
          }
        }
      }
      else if (elementType == CAST_EXPRESSION) {
        final PsiElement operation = expr.getOperation();
        if (operation == null) return;
        final TextRange castKeywordRange = getCastKeywordRange(operation);
        if (castKeywordRange == null) return;
        // The keyword range is relative to the cast text, so it is shifted to file offsets. For
        // example, `( int )` at offset 100 yields 2..5 and then 102..105.
        final TextRange rangeToHighlight = castKeywordRange.shiftRight(operation.getTextRange().getStartOffset());
        highlightInfo(rangeToHighlight, PhpHighlightingData.PRIMITIVE_TYPE_HINT);
      }
    }

    // The operand of `++` or `--` goes through the same write checks as an assignment target, so
    // `$this++` or `5++` is reported.
    if (value != null && isOfType(expr.getOperation(), INC_DEC_OPERATORS)) {
      checkIsVariableAssignable(value);
    }
  }

  /**
   * The first and last characters are skipped as brackets, and whitespace is trimmed inward from
   * both ends. For `(int)`, start=1 and end=4 give "int". For `( )` or `()` the bounds meet, so
   * null is returned.
   */
  @Nullable
  public static TextRange getCastKeywordRange(final @NotNull PsiElement operation) {
    final String text = operation.getText();
    int start = 1;
    int end = text.length() - 1;
    while (start < text.length() - 1 && Character.isWhitespace(text.charAt(start))) {
      start++;
    }
    while (end > 1 && Character.isWhitespace(text.charAt(end - 1))) {
      end--;
    }
    if (start >= end) return null; // no keyword present between brackets
    return TextRange.create(start, end);
  }

  /**
   * Returns true as soon as any type in the union allows the call, so a single permissive member
   * is enough. Null, mixed and callable allow it outright. Other primitive and plural types are
   * skipped, so an operand typed only `int` ends the loop with false and is reported. `object`
   * falls through to the index lookup.
   */
  private static boolean methodCloneCanBeCalled(UnaryExpression expr, PhpType phpType) {
    for (String type : phpType.getTypes()) {
      if (isNull(type) || isMixedType(type) || isCallableType(type)) {
        return true;
      }
      else if (isPrimitiveType(type) || isPluralType(type)) {
        if (!isObject(StringUtil.toLowerCase(type))) {
          continue;
        }
      }

      Collection<PhpClass> classes = PhpIndex.getInstance(expr.getProject()).getClassesByFQN(type);
      // A type with no indexed classes cannot be checked, so it is given the benefit of the doubt.
      if (classes.isEmpty()) {
        return true;
      }

      for (PhpClass clazz : classes) {
        Method clone = clazz.findMethodByName("__clone");
        Access access = clone == null ? null : clone.getAccess();
        // A missing `__clone` or a public one allows the call. Otherwise the enclosing class must
        // be the same class, or the method must be protected and `PhpType.findSuper` must hold for
        // the type and the caller. Code outside any class never qualifies.
        if (clone != null && access != Access.PUBLIC) {
          PsiElement callerClass = PhpPsiUtil.getParentByCondition(expr, false, PhpClass.INSTANCEOF);
          String caller = callerClass == null ? null : ((PhpClass)callerClass).getFQN();
          if (caller != null) {
            if (equalsClassNames(caller, type) ||
                access == Access.PROTECTED && PhpType.findSuper(type, caller, PhpIndex.getInstance(expr.getProject()))) {
              return true;
            }
          }
        }
        else {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);

    // Only the outermost concatenation is annotated, so a chain such as `$a . $b . $c` gets one
    // silent information annotation with the concatenation attributes, created without an explicit
    // range.
    if (expression instanceof ConcatenationExpression && !(expression.getParent() instanceof ConcatenationExpression)) {
      holder.newSilentAnnotation(INFORMATION).textAttributes(PhpHighlightingData.PHP_CONCATENATION).create();
    }
    if (expression.getOperationType() == kwINSTANCEOF) {
      PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null) {
        // On the right of `instanceof`, a function call is an error, while a class reference is
        // highlighted as a class.
        if (isFunction(rightOperand)) {
          createErrorAnnotation(holder, rightOperand, PhpBundle.message("function.call.is.not.allowed.here"));
        }
        else if (isOfType(rightOperand, PhpElementTypes.CLASS_REFERENCE)) {
          highlightInfo(rightOperand.getNode(), PhpHighlightingData.CLASS);
        }
      }
    }

    checkOperatorsArraySupport(expression);
  }

  private void checkOperatorsArraySupport(@NotNull BinaryExpression expression) {
    final Project project = expression.getProject();
    final PsiElement operation = expression.getOperation();
    // The language level is read from the project configuration, and the array check applies only
    // below PHP 8.0.
    final boolean level800plus = PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().isAtLeast(PhpLanguageLevel.PHP800);

    if (!level800plus && isOfType(operation, PhpAnnotatorVisitor.UNSUPPORTED_OPERATORS_FOR_ARRAYS)) {
      // Both operands are typed with their global type, and one array operand is enough. For
      // example, `$arr * 2` with `$arr` typed as array is reported below PHP 8.0, naming `*` in
      // the message.
      final boolean arraysExist = StreamEx.of(expression.getLeftOperand(), expression.getRightOperand())
        .map(PhpAnnotatorVisitor::getType)
        .anyMatch(PhpType::isArray);
      if (arraysExist) {
        createErrorAnnotation(holder, expression, PhpBundle.message("arrays.are.not.supported.as.operands.for.0", operation.getText()));
      }
    }
  }

  /**
   * Returns the operand's globally resolved type, or null when the operand is missing or not a
   * typed element.
   */
  @Nullable
  private static PhpType getType(@Nullable PsiElement operand) {
    return operand instanceof PhpTypedElement ? ((PhpTypedElement)operand).getType().global(operand.getProject()) : null;
  }

  @NotNull private static final PhpType ITERATOR_TRAVERSABLE_TYPE = new PhpType().add("\\Traversable").add("\\Iterator");
  private static final PhpType GENERATOR_TYPE = new PhpType().add("\\Generator");
  private static final PhpType PROBABLY_GENERATOR_TYPE = new PhpType().add("\\Iterator").add("\\Traversable").add("\\iterable");
  /**
   * Array literals are added to ASSIGNABLE so that destructuring targets such as `[$a, $b] =
   * $pair` pass isAssignable.
   */
  private static final TokenSet ASSIGNABLE_TOKENS = TokenSet.orSet(ASSIGNABLE,
                                                                   TokenSet.create(ARRAY_CREATION_EXPRESSION));
  /**
   * These are the binary operators that checkOperatorsArraySupport reports when an operand is an
   * array.
   */
  private static final TokenSet UNSUPPORTED_OPERATORS_FOR_ARRAYS = TokenSet.create(opMINUS, opMUL, opDIV);
}
