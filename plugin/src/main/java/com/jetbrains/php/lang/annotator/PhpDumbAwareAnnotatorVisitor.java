/*
 * Runs syntax and structure checks over PHP PSI elements and reports errors, warnings and
 * information highlights into the one AnnotationHolder given at construction. Most visit methods
 * call the superclass visit first, then inspect the element's children, siblings or ancestors and
 * create annotations through static helpers on PhpAnnotatorVisitor. Visiting a file, namespace,
 * function or method also runs checkControlFlow on that scope. Visiting a file also walks it with
 * the nested duplicate-declaration visitor, which keeps its own sets for that one walk. Private
 * quick-fix classes attached to some annotations rewrite the PSI when the user applies them.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.SmartHashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.PhpTargetElementEvaluator;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowImpl;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpGotoLabelDefinitionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.completion.PhpKeywordsCompletionContributor;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.PhpDynamicFieldDeclarationInspection;
import com.jetbrains.php.lang.inspections.attributes.PhpRemoveAttributeQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpDefaultMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StatementWithArgument;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForeachImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.IDENTIFIER;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.PHP_CLOSING_TAG;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.kwSTATIC;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOALESCE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.ARRAY_VALUE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLASS_REFERENCES_GROUP;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CLOSURE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.CONSTANTS;
import static com.jetbrains.php.lang.parser.PhpElementTypes.DECLARE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.EMPTY_INPUT;
import static com.jetbrains.php.lang.parser.PhpElementTypes.HTML;
import static com.jetbrains.php.lang.parser.PhpElementTypes.NUMBER;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARAMETER_DEFAULT_VALUE;
import static com.jetbrains.php.lang.parser.PhpElementTypes.PARAMETER_LIST;
import static com.jetbrains.php.lang.parser.parsing.expressions.UnaryExpression.INC_DEC_OPERATORS;
import static com.jetbrains.php.lang.psi.PhpPsiElementFactory.createPhpPsiFromText;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

/**
 * Holds no state besides the holder, so the outcome of one visit never depends on an earlier one;
 * every finding goes straight into that holder.
 */
public class PhpDumbAwareAnnotatorVisitor extends PhpElementVisitor {
  /**
   * Read once when the class loads; highlightInfo uses it to decide whether an information
   * highlight carries a visible message or is silent.
   */
  private static final boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
  /**
   * Element types whose contents are evaluated at compile time: parameter defaults, static
   * variable statements, class constants and class fields. visitPhpClassReference rejects `static`
   * anywhere inside one of them.
   */
  private static final TokenSet COMPILE_TIME_CONSTANTS =
    TokenSet.create(PARAMETER_DEFAULT_VALUE, PhpElementTypes.STATIC_STATEMENT, PhpElementTypes.CLASS_CONSTANTS, PhpElementTypes.CLASS_FIELDS);
  private final AnnotationHolder holder;

  /**
   * The holder receives every annotation that this visitor and its nested duplicate checker
   * produce.
   */
  public PhpDumbAwareAnnotatorVisitor(final AnnotationHolder holder) {
    this.holder = holder;
  }

  @Override
  public void visitElement(final @NotNull PsiElement element) {
    // Only leaf tokens are checked here; composite elements fall through without any work.
    if (element instanceof LeafPsiElement) {
      // `match` is compared case-insensitively and is only an error when the project's language
      // level supports match expressions and the token is not in a context where keywords may be
      // identifiers, such as a member name.
      if (isOfType(element, IDENTIFIER) &&
          "match".equalsIgnoreCase(element.getText()) &&
          PhpLanguageFeature.MATCH_EXPRESSION.isSupported(element.getProject()) &&
          !isAllowedKeywordAsIdentifierContext(element)) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, element, PhpBundle.message("cannot.use.match.as.identifier"));
      }
      // Readonly tokens get a wider set of allowed identifier contexts than `match`; see
      // isAllowedReadonlyKeywordAsIdentifierContext.
      if (PhpAnnotatorVisitor.isReadonlyKeyword(element.getProject(), element.getNode()) &&
          !isAllowedReadonlyKeywordAsIdentifierContext(element)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("cannot.use.readonly.as.identifier"));
      }
      // `__halt_compiler();` is lexed as a closing-tag token, so it is recognised by its exact
      // text rather than by a separate token type.
      if (isOfType(element, PHP_CLOSING_TAG) && "__halt_compiler();".equals(element.getText())) {
        // The token sits inside a group statement, so the grandparent is the scope that holds it;
        // only the file itself or a namespace counts as the outermost scope.
        PsiElement grandParent = element.getParent().getParent();
        if (!(grandParent instanceof PhpFile) && !(grandParent instanceof PhpNamespace)) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, element, PhpBundle.message("halt.compiler.can.only.be.used.from.the.outermost.scope"));
        }
      }
    }
  }

  @Override
  public void visitPhpGroupStatement(GroupStatement groupStatement) {
    // An EMPTY_INPUT first child marks a block the parser did not build a tree for; the weak
    // warning spans just that child.
    super.visitPhpGroupStatement(groupStatement);
    PsiElement child = groupStatement.getFirstChild();
    if (isOfType(child, EMPTY_INPUT)) {
      holder.newAnnotation(HighlightSeverity.WEAK_WARNING, PhpBundle.message("inspection.message.code.fragment.too.complex.to.parse.this.piece.code.will.be.treated.as.plain.text"))
        .range(child)
        .create();
    }
  }

  @Override
  public void visitPhpNamespace(PhpNamespace namespace) {
    super.visitPhpNamespace(namespace);
    // Namespaces are their own control-flow scope, so duplicate goto labels are checked per
    // namespace.
    checkControlFlow(namespace);

    final PsiElement firstChild = namespace.getFirstChild();
    // Skips whitespace after the first child; a second `namespace` token directly after it means
    // the name itself starts with `namespace`.
    final PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);
    if (isOfType(nextSibling, PhpTokenTypes.kwNAMESPACE)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nextSibling,
                                                PhpBundle.message("namespace.cannot.start.with.namespace.due.to.conflict.with.ns.relative.names"));
    }

    // An FQN of a single backslash is the global namespace, which must be written in braced form;
    // the firstChild null check keeps the annotation from getting a null range.
    if ("\\".equals(namespace.getFQN()) && !namespace.isBraced() && firstChild != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, firstChild,
                                                PhpBundle.message("global.namespace.should.use.braced.syntax"));
    }

    PsiElement parent = namespace.getParent();
    // A namespace is only top-level when its parent is a group statement whose own parent is the
    // file; any other placement, even inside another namespace's block, is reported as nesting.
    if ((!(parent instanceof GroupStatement) || !(parent.getParent() instanceof PhpFile))
        && firstChild != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, firstChild,
                                                PhpBundle.message("namespace.declarations.cannot.be.nested"));
    }
  }

  @Override
  public void visitPhpAssignmentExpression(AssignmentExpression expr) {
    super.visitPhpAssignmentExpression(expr);
    // Only the left-hand side is checked; the right-hand value is left to the visits of its own
    // elements.
    checkIsVariableAssignable(expr.getVariable());
  }

  /**
   * Recurses into destructuring shapes: an ARRAY_VALUE is unwrapped to its first PSI child, and a
   * nested assignment has both its target and value checked. The branch order matters, because
   * `$this` is tested before temporariness and general assignability, and the nullsafe test comes
   * last, so only otherwise assignable member references reach it, for example `$a?->b = 1`. Null
   * input does nothing.
   */
  private void checkIsVariableAssignable(@Nullable PsiElement element) {
    if (element == null) return;
    if (isOfType(element, ARRAY_VALUE)) {
      checkIsVariableAssignable(((PhpPsiElement)element).getFirstPsiChild());
    }
    else if (element instanceof AssignmentExpression) {
      // A nested assignment appears in cases like `[$a = 1] = $arr`, where both sides sit in write
      // position.
      checkIsVariableAssignable(((AssignmentExpression)element).getVariable());
      checkIsVariableAssignable(((AssignmentExpression)element).getValue());
    }
    else if (element instanceof Variable && equalsVariableNames("this", ((Variable)element).getName())) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("this.reassignment.is.not.allowed"));
    }
    else if (isTemporaryExpression(element)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("cant.use.temporary.expression.in.write.context"));
    }
    else if (!PhpAnnotatorVisitor.isAssignable(element)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("expression.is.not.assignable"));
    }
    else if (element instanceof MemberReference && ((MemberReference)element).hasNullSafeDereference()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("can.t.use.nullsafe.operator.in.write.context"));
    }
  }

  @Override
  public void visitPhpExpression(PhpExpression expression) {
    super.visitPhpExpression(expression);
    // Only NUMBER literals are inspected; the rest of PhpExpression visits pass through the
    // superclass only.
    if (isOfType(expression, NUMBER)) {
      // Any run of two or more underscores, such as `1__000`, is reported once for the whole
      // literal, with a quick fix attached.
      if (expression.getText().contains("__")) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, expression,
                                                  PhpBundle
                                                    .message("multiple.subsequent.underscores.in.a.numeric.literal.are.not.allowed"),
                                                  new PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix(expression));
      }
      PsiElement child = expression.getFirstChild();
      // The octal check uses the literal text, so `0128` is flagged because of its 8, while `0127`
      // passes.
      if (isOfType(child, PhpTokenTypes.OCTAL_INTEGER)) {
        String text = PhpPsiUtil.getLiteralText(expression);
        if (text.indexOf('8') >= 0 || text.indexOf('9') >= 0) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, expression,
                                                    PhpBundle
                                                      .message("invalid.octal.literal.won.t.be.reported.by.php.but.will.work.incorrectly"));
        }
      }
    }
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
    super.visitPhpArrayCreationExpression(expression);
    // Looks upward for a multi-assignment but stops at the enclosing statement, so an array
    // literal in an unrelated outer statement is not mistaken for a destructuring target.
    final MultiassignmentExpression parent = PhpPsiUtil
      .getParentByCondition(expression, false, MultiassignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
    // Array literals anywhere inside the multi-assignment's first child are destructuring targets,
    // where empty slots like `[, $b] = $arr` are allowed, so they skip the comma scan.
    final boolean multiAssignmentVariable = parent != null && PsiTreeUtil.isAncestor(parent.getFirstPsiChild(), expression, false);
    if (!multiAssignmentVariable) {
      // expectedDelimiter is true once an element has been seen since the last comma. For `[1, ,
      // 2]`, the value 1 sets it, the first comma clears it, and the second comma finds it false
      // and is reported; a leading comma in `[, 1]` is reported the same way, while a trailing
      // comma in `[1,]` is not.
      boolean expectedDelimiter = false;
      for (PsiElement child = expression.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (isOfType(child, PhpTokenTypes.opCOMMA)) {
          if (!expectedDelimiter) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, child, PhpBundle.message("cannot.use.empty.array.elements.in.arrays"));
          }
          expectedDelimiter = false;
        }
        else if (child instanceof ArrayHashElement || isOfType(child, ARRAY_VALUE) || isOfType(child, PhpTokenTypes.opVARIADIC)) {
          expectedDelimiter = true;
        }
      }
    }
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
    super.visitPhpArrayAccessExpression(expression);
    PsiElement index = expression.getIndex();
    // Only the empty-index form like `$a[]` is considered: no index or a zero-length one. The
    // comparison with getValue excludes the case where both accessors return the same element.
    if (index != expression.getValue() && (index == null || index.getTextLength() == 0)) {
      PsiElement parent = expression.getParent();
      // In these parent positions an empty index is accepted without further checks: chained
      // access such as `$a[][0]`, a list, an argument list or a field reference.
      if (parent instanceof ArrayAccessExpression ||
          parent instanceof MultiassignmentExpression ||
          parent instanceof ParameterList ||
          parent instanceof FieldReference) {
        return;
      }
      else {
        // Searches from the parent itself upward, stopping at the statement, for the assignment
        // that may give `$a[]` a write position.
        AssignmentExpression assignmentExpression = PhpPsiUtil
          .getParentByCondition(parent, false, AssignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
        if (assignmentExpression != null) {
          Collection<? extends PsiElement> variables =
            assignmentExpression instanceof MultiassignmentExpression ? ((MultiassignmentExpression)assignmentExpression).getVariables() :
            Collections.singleton(assignmentExpression.getVariable());
          // Being one of the assignment's targets, including any variable of a list assignment, is
          // a write and therefore allowed.
          if (variables.contains(expression)) {
            return;
          }
          // When the empty access is the value of an assignment that is itself the target of an
          // outer assignment, it is accepted as well.
          if (assignmentExpression.getValue() == expression) {
            PsiElement parentOfParent = parent.getParent();
            if (parentOfParent instanceof AssignmentExpression && ((AssignmentExpression)parentOfParent).getVariable() == parent) {
              return;
            }
          }
          // An assignment by reference, such as `$x = &$a[]`, is accepted.
          if (PhpWorkaroundUtil.isAssignByReference(assignmentExpression)) {
            return;
          }
        }
        // Reached when no write position was found, for example `echo $a[];` or `$x = $a[];`.
        PhpAnnotatorVisitor.createErrorAnnotation(holder, expression, PhpBundle.message("cannot.use.for.reading"));
      }
    }
  }

  @Override
  public void visitPhpUnaryExpression(UnaryExpression expr) {
    super.visitPhpUnaryExpression(expr);
    ASTNode node = expr.getNode();
    PhpPsiElement value = expr.getValue();
    // Only `++` and `--` need a writable operand; other unary operators are skipped. `++$a`
    // passes, while a call result as operand is reported.
    if (node != null && value != null && isOfType(expr.getOperation(), INC_DEC_OPERATORS)) {
      checkIsVariableAssignable(value);
    }
  }

  @Override
  public void visitPhpBinaryExpression(BinaryExpression expression) {
    super.visitPhpBinaryExpression(expression);
    // For `instanceof`, a right operand that has a parameter list child is a call, as in `$x
    // instanceof foo()`, and is reported on that operand.
    if (expression.getOperationType() == PhpTokenTypes.kwINSTANCEOF) {
      final PsiElement rightOperand = expression.getRightOperand();
      if (rightOperand != null && isFunction(rightOperand)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, rightOperand, PhpBundle.message("function.call.is.not.allowed.here"));
      }
    }
  }

  @Override
  public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
    // Routes compound assignments such as `$a += 1` through the same left-hand check as a plain
    // assignment.
    visitPhpAssignmentExpression(expression);
  }

  @Override
  public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
    super.visitPhpMultiassignmentExpression(multiassignmentExpression);
    // The first PSI child is the list or array literal being destructured; several checks below
    // use it as their anchor.
    PhpPsiElement child = multiassignmentExpression.getFirstPsiChild();
    checkFullSyntaxArrayDestructing(child);
    final List<PhpPsiElement> variables = multiassignmentExpression.getVariables();
    // Anchors the empty-list error on the array literal when there is one, otherwise on the
    // multi-assignment's first child, such as the `list` keyword.
    if (variables.isEmpty()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, child instanceof ArrayCreationExpression ? child : multiassignmentExpression.getFirstChild(),
                                                PhpBundle.message("cannot.use.empty.list"));
    }
    for (PhpPsiElement expression : variables) {
      checkIsVariableAssignable(expression);
    }
    // If any entry is keyed, every entry must be keyed: for `['a' => $x, $y] = $arr` only `$y` is
    // reported.
    final Collection<PhpPsiElement> keyedEntries = PhpAnnotatorVisitor.getKeyedEntries(variables);
    if (!keyedEntries.isEmpty()) {
      for (PhpPsiElement variable : variables) {
        if (!keyedEntries.contains(variable)) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, variable, PhpBundle.message("cannot.mix.keyed.and.unkeyed.array.entries.in.assignments"));
        }
      }

      // Empty entries are only reported in the keyed form; in the positional form skipped slots
      // are allowed.
      checkEmptyEntries(multiassignmentExpression, child);
    }
    // Runs for every multi-assignment, keyed or not, over the array literal or the whole
    // expression.
    PhpAnnotatorVisitor.checkSameArrayStyle(holder, child instanceof ArrayCreationExpression ? child : multiassignmentExpression);
  }

  @Override
  public void visitPhpVariable(final Variable variable) {
    super.visitPhpVariable(variable);
    // check for parameter
    if (!VariableImpl.isVariableVariable(variable)) {
      // Only the nearest enclosing function is used, so inside a closure only the closure's own
      // parameters are highlighted, not those of the outer function.
      final Function function = PhpPsiUtil.getParentOfClass(variable, Function.class);
      if (function != null) {
        for (Parameter parameter : function.getParameters()) {
          if (equalsVariableNames(parameter.getNameCS(), variable.getNameCS())) {
            highlightInfo(variable.getNameNode(), PhpHighlightingData.PARAMETER);
            // Stops at the first parameter whose name matches, so each variable gets at most one
            // highlight.
            return;
          }
        }
      }
    }
  }

  @Override
  public void visitPhpFunctionCall(FunctionReference reference) {
    super.visitPhpFunctionCall(reference);
    // A call with an empty name has some other callee expression; only an array literal callee, as
    // in `[$obj, 'm']()`, is checked.
    if (StringUtil.isEmpty(reference.getName())) {
      PhpPsiElement name = reference.getFirstPsiChild();
      if (name instanceof ArrayCreationExpression) {
        // Counts the array's element children; the error appears for any count other than two,
        // including zero and three.
        long childrenCount = ArrayCreationExpressionImpl.children((ArrayCreationExpression)name).stream().count();
        if (childrenCount != 2) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, name, PhpBundle.message("array.callback.must.have.exactly.two.elements"));
        }
      }
    }
  }

  @Override
  public void visitPhpParameterList(ParameterList list) {
    super.visitPhpParameterList(list);
    // Incomplete spread operators are not reported in attribute argument lists, nor in a `new`
    // argument list that holds only a variadic operator.
    if (!(list.getParent() instanceof PhpAttribute) &&
        !(list.getParent() instanceof NewExpression && PhpAnnotatorVisitor.hasOnlyVariadicOperator(list))) {
      PhpAnnotatorVisitor.reportIncompleteSpreadOperators(list, holder);
    }

    ParameterListOwner owner = ObjectUtils.tryCast(list.getParent(), ParameterListOwner.class);
    // Argument lists whose parent is not a ParameterListOwner have no named arguments to check.
    if (owner == null) return;

    for (ParameterListImpl.PhpNamedArgumentPart range : ((ParameterListImpl)list).getNamedArgumentsParts()) {
      PsiElement colon = range.getColon();
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(colon, true);
      // A named argument followed by a spread, as in `f(name: ...$x)`, gets the error on the `...`
      // token.
      if (isOfType(nextSibling, PhpTokenTypes.opVARIADIC)) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, nextSibling, PhpBundle.message("spread.operator.on.named.arguments.is.forbidden"));
      }
    }
  }

  @Override
  public void visitPhpIsset(PhpIsset issetExpression) {
    super.visitPhpIsset(issetExpression);
    // Each direct child of the isset is tested on its own, so `isset($a, foo())` reports only
    // `foo()`, each with a fix that rewrites the whole isset.
    for (PsiElement param : issetExpression.getChildren()) {
      if (!allowedForIssetCheck(param)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, param, PhpBundle.message("isset.only.works.with.variables.and.arrays"),
                                                  new PhpReplaceWithNullCheckQuickFix(issetExpression));
      }
    }
  }

  @Override
  public void visitPhpFieldReference(FieldReference reference) {
    super.visitPhpFieldReference(reference);
    // Both field and method references share the same check for a `??` written right after the
    // object expression.
    checkCorrectNullsafeDereferencing(reference);
  }

  @Override
  public void visitPhpMethodReference(MethodReference reference) {
    super.visitPhpMethodReference(reference);
    checkCorrectNullsafeDereferencing(reference);
  }

  @Override
  public void visitPhpFile(PhpFile file) {
    super.visitPhpFile(file);
    // The file is checked as a control-flow scope for its top-level code.
    checkControlFlow(file);
    // A fresh duplicate checker is created per file, so its sets never carry names across files.
    file.accept(new PhpDeclarationDuplicateCheckerVisitor());
    // The namespace style check only looks at the file's first top-level group statement.
    final GroupStatement groupStatement = PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
    checkNamespaceSyntax(groupStatement);
  }

  @Override
  public void visitPhpClassReference(ClassReference classReference) {
    super.visitPhpClassReference(classReference);

    final String referenceText = classReference.getText();
    // self, parent and static are skipped for highlighting, compared without regard to case.
    if (!"self".equalsIgnoreCase(referenceText) &&
        !"parent".equalsIgnoreCase(referenceText) &&
        !"static".equalsIgnoreCase(referenceText)) {
      // A reference that the target evaluator resolves is highlighted as an alias reference; this
      // takes priority over the class highlight.
      if (PhpTargetElementEvaluator.getElementByReference(classReference) != null) {
        highlightInfo(classReference.getNameNode(), PhpHighlightingData.ALIAS_REFERENCE);
      }
      else {
        final PsiElement parent = classReference.getParent();
        IElementType type;
        // The type is assigned inside the condition and then reused; the class highlight applies
        // only when the reference qualifies a method, field or class constant reference.
        if ((type = PsiUtilCore.getElementType(parent)) == PhpElementTypes.METHOD_REFERENCE ||
            type == PhpElementTypes.FIELD_REFERENCE ||
            type == PhpElementTypes.CLASS_CONSTANT_REFERENCE) {
          highlightInfo(classReference.getNameNode(), PhpHighlightingData.CLASS);
        }
      }
    }

    if ("static".equalsIgnoreCase(referenceText)) {
      // Walks upward looking for any compile-time constant context, stopping at a namespace, so
      // `static` in a parameter default or class constant value is reported.
      final PsiElement element = PhpPsiUtil
        .getParentByCondition(classReference, e -> isOfType(e, COMPILE_TIME_CONSTANTS), PhpNamespace.INSTANCEOF);
      if (element != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, classReference.getNode(),
                                                  PhpBundle.message("static.is.not.allowed.in.compile.time.constants"));
      }
    }
  }

  @Override
  public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
    super.visitPhpNamespaceReference(reference);
    // Only the first reference of a namespace reference is resolved; when it resolves, its first
    // child gets the alias highlight.
    final PsiReference firstReference = ArrayUtil.getFirstElement(reference.getReferences());
    if (firstReference != null && PhpTargetElementEvaluator.getElementByReference(firstReference) != null) {
      highlightInfo(reference.getFirstChild().getNode(), PhpHighlightingData.ALIAS_REFERENCE);
    }
  }

  @Override
  public void visitPhpUseList(PhpUseList useList) {
    super.visitPhpUseList(useList);
    PsiElement parent = useList.getParent();
    PsiElement grandParent = parent != null ? parent.getParent() : null;
    // Because && binds tighter than ||, this reads: the parent is none of function, class or group
    // statement, or it is a group statement that is not directly in a file or namespace. Closure
    // `use` and trait `use` pass through their function or class parent.
    if (!(parent instanceof Function) &&
        !(parent instanceof PhpClass) &&
        !(parent instanceof GroupStatement) ||
        parent instanceof GroupStatement && !(grandParent instanceof PhpFile) && !(grandParent instanceof PhpNamespace)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, useList,
                                                PhpBundle.message(
                                                  "the.use.keyword.must.be.declared.in.the.outermost.scope.of.a.file.the.global.scope.or.inside.namespace.declarations"));
    }

    // Duplicate and lexical-variable checks apply only to a closure's `use (...)` list.
    if (parent instanceof Function && ((Function)parent).isClosure()) {
      Set<String> usedVariableNames = new HashSet<>();
      for (Variable variable : PhpPsiUtil.<Variable>getChildren(useList, Variable.INSTANCEOF)) {
        // Set.add returns false on a repeat, so the first occurrence is kept and each later one is
        // reported with a removal fix; `use ($a, $a, $a)` reports two.
        if (!usedVariableNames.add(variable.getName())) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, variable, PhpBundle.message("duplicate.variable.0", variable.getText()), new PhpRemoveVariableIntention(variable));
        }

        if (!PhpAnnotatorVisitor.canBeUsedAsLexicalVariable(variable)) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, variable, PhpBundle.message("cannot.use.0.as.lexical.variable", variable.getName()));
        }
      }
    }
  }

  @Override
  public void visitPhpUse(PhpUse expression) {
    super.visitPhpUse(expression);
    PhpReference reference = expression.getTargetReference();
    if (reference != null) {
      // A leading backslash on the name is only an error inside braces of a group use, as in `use
      // A\{\B};`.
      if (reference.getImmediateNamespaceName().startsWith("\\") &&
          PhpPsiUtil.getParentByCondition(expression, PhpUseImpl.USE_BRACES_CONDITION, PhpUseList.INSTANCEOF) != null) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, reference, PhpBundle.message("absolute.reference.is.not.allowed"));
      }

      String alias = expression.getAliasName();
      // The alias is checked against reserved class names; the message shows both the imported
      // reference and the alias.
      if (PhpLangUtil.isPhpReservedClassName(alias)) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, expression.getNameNode(),
                                 PhpBundle.message("annotator.special.class.name", reference.getText(), alias));
      }
    }
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    super.visitPhpClass(clazz);
    ASTNode nameNode = clazz.getNameNode();
    String className = clazz.getName();
    // Reserved class names are reported on the name node of the declaration.
    if (PhpLangUtil.isPhpReservedClassName(className)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                PhpBundle.message("annotator.reserved.class.name", className));
    }

    // The strict parent search skips the class itself, so only a class found among its ancestors
    // counts as nesting.
    if (PhpPsiUtil.getParentOfClass(clazz, true, PhpClass.class) != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode, PhpBundle.message("class.declarations.may.not.be.nested"));
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    super.visitPhpFunction(function);
    // Each function and closure is its own control-flow scope for goto labels.
    checkControlFlow(function);
    ASTNode nameNode = function.getNameNode();

    // Closures are skipped; both checks below apply only to named functions.
    if (!function.isClosure()) {
      // A named function with a `static` keyword child is reported, as only anonymous functions
      // take it there.
      PsiElement staticKeyword = PhpPsiUtil.getChildOfType(function, kwSTATIC);
      if (staticKeyword != null) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, staticKeyword, PhpBundle.message("anonymous.function.expected"));
      }

      PsiElement parent = function.getParent();
      // A named function placed in a CLOSURE expression is reported on its name.
      if (parent instanceof PhpExpression && isOfType(parent, CLOSURE) && nameNode != null) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, nameNode, PhpBundle.message("anonymous.function.expected"));
      }
    }
  }

  @Override
  public void visitPhpMethod(Method method) {
    // Methods are their own control-flow scope, checked before any method-specific rule.
    checkControlFlow(method);
    ASTNode nameNode = method.getNameNode();

    PhpClass clazz = method.getContainingClass();
    // A body means a direct GroupStatement child; a method ending in `;` has none.
    final boolean hasBody = PsiTreeUtil.getChildOfType(method, GroupStatement.class) != null;
    final boolean isAbstract = method.isAbstract();

    // Reports the two mismatches: a concrete method without a body and an abstract method with
    // one.
    if ((!isAbstract && !hasBody) || (isAbstract && hasBody)) {
      if (nameNode != null) {
        // Inside an interface, a method with a body gets its own message; every other mismatch
        // gets the general one.
        if (clazz != null && clazz.isInterface() && hasBody) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, nameNode, PhpBundle.message("interface.method.can.t.have.body"));
        }
        else {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, nameNode, PhpBundle.message("method.should.either.have.body.or.be.abstract"));
        }
      }
    }

    PsiElement last = method.getLastChild();
    // A non-abstract method whose last child is a `;` leaf is reported on that semicolon.
    if (!method.isAbstract() && last instanceof LeafPsiElement && Objects.equals(last.getText(), ";")) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, last, PhpBundle.message("method.should.not.be.finished.with"));
    }

    CharSequence name = method.getNameCS();

    // enum-specific errors
    if (PhpAnnotatorVisitor.isForbiddenEnumMethodName(name) && clazz != null && clazz.isEnum() && nameNode != null) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, nameNode.getTextRange(), PhpBundle.message("enum.may.not.include.0", name),
                               new PhpDeleteElementQuickFix(method, PhpBundle.message("quick.fix.delete", name)));
    }

    // `__clone` is matched with equalsMethodNames and reported when it declares any parameter,
    // anchored on the parameter list.
    if (nameNode != null && PhpLangUtil.equalsMethodNames("__clone", method.getNameCS()) && method.getParameters().length != 0) {
      final ParameterList parameters = PhpPsiUtil.getChildByCondition(method, ParameterList.INSTANCEOF);
      // A method with parameters is expected to have a ParameterList child, which the assert
      // relies on.
      assert parameters != null;

      // An anonymous or missing class gives an empty name in the message.
      final String className = clazz != null ? clazz.getName() : "";
      PhpAnnotatorVisitor.createErrorAnnotation(holder, parameters, PhpBundle.message("method.0.clone.cannot.accept.any.arguments",
                                                                                      className));
    }
  }

  @Override
  public void visitPhpField(Field field) {
    super.visitPhpField(field);
    PhpClass aClass = field.getContainingClass();
    // A field is expected to always have a containing class here; the assert relies on that.
    assert aClass != null;

    // forbidden to use "class" as constant name
    ASTNode nameNode = field.getNameNode();
    // Only constants are checked for the name `class`; properties may use it.
    if (field.isConstant()) {
      checkClassConstantNamedClass(nameNode);
    }

    // A readonly property without a type declaration is reported on its name.
    if (field.isReadonly() && field.getTypeDeclaration() == null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode, PhpBundle.message("readonly.property.must.have.type"));
    }
  }

  @Override
  public void visitPhpEnumCase(PhpEnumCase enumCase) {
    super.visitPhpEnumCase(enumCase);
    final ASTNode nameNode = enumCase.getNameNode();
    final PhpClass containingClass = enumCase.getContainingClass();
    // An enum case outside an enum offers two fixes: turn the containing class into an enum, or
    // delete the case.
    if (containingClass != null && !containingClass.isEnum()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, enumCase,
                                                PhpBundle.message("enum.case.should.be.located.only.inside.enum.classes"),
                                                new PhpMakeClassEnumQuickFix(
                                                  containingClass),
                                                new PhpDeleteElementQuickFix(enumCase));
    }
    // Enum cases share the constant rule against the name `class`, whatever their container.
    checkClassConstantNamedClass(nameNode);
  }

  @Override
  public void visitPhpBreak(@NotNull PhpBreak breakStatement) {
    super.visitPhpBreak(breakStatement);
    // Break and continue share one check, which resolves the loop their level argument targets.
    checkBreakOrContinue(holder, breakStatement);
  }

  @Override
  public void visitPhpContinue(PhpContinue continueStatement) {
    super.visitPhpContinue(continueStatement);
    checkBreakOrContinue(holder, continueStatement);
  }

  @Override
  public void visitPhpYield(PhpYield element) {
    super.visitPhpYield(element);
    // `from` is non-null only for `yield from`.
    final LeafPsiElement from = PhpYieldImpl.getFrom(element);
    final Function function = PhpPsiUtil.getParentOfClass(element, Function.class);
    // Uses the nearest enclosing function, so a yield inside a closure belongs to the closure.
    if (function == null) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, element, PhpBundle.message("the.yield.expression.can.only.be.used.inside.a.function"));
    }
    else if (function.isReturningByReference() && from != null) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, from, PhpBundle.message("cannot.use.yield.from.inside.a.by.reference.generator"));
    }
  }

  @Override
  public void visitPhpStatement(Statement statement) {
    super.visitPhpStatement(statement);
    if (statement instanceof Declare) {
      // The strict_types rules apply only when the declare contains that directive; directive
      // names are checked for every declare.
      if (DeclareImpl.getStrictTypesDirective((Declare)statement) != null) {
        if (!PhpAnnotatorVisitor.allowedPlaceForStrictTypesDeclareStatement(statement)) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.first.statement"));
        }
        else if (statement.getLastChild() instanceof GroupStatement) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, statement, PhpBundle.message("php.annotator.strict.types.block.mode"));
        }
        PhpExpression value = PhpCodeInsightUtil.getStrictTypeDirectiveValue((Declare)statement);
        // Compared as text, so only the literals `1` and `0` pass; `2` or `true` get two fixes,
        // one per allowed value.
        if (value != null && !"1".equals(value.getText()) && !"0".equals(value.getText())) {
          PhpAnnotatorVisitor
            .createErrorAnnotation(holder, value, PhpBundle.message("strict.types.declaration.must.have.0.or.1.as.its.value"),
                                   new PhpReplaceWithCorrectStrictTypeValueQuickFix(value, 0),
                                   new PhpReplaceWithCorrectStrictTypeValueQuickFix(value, 1));
        }
      }
      checkSupportedDirectiveNames(statement);
    }
  }

  @Override
  public void visitPhpForeach(ForeachStatement foreach) {
    super.visitPhpForeach(foreach);
    final Variable key = foreach.getKey();
    // Both the key and the value are checked as write targets; a null key makes the check do
    // nothing.
    checkIsVariableAssignable(key);
    checkIsVariableAssignable(((ForeachImpl)foreach).getValueExpression());

    // A `&` right before the key means a by-reference key, which is reported.
    PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(key, true);
    if (isOfType(prevSibling, PhpTokenTypes.opBIT_AND)) {
      // The error spans from `&` to the end of the key, and the fix deletes only the `&` token.
      holder.newAnnotation(HighlightSeverity.ERROR, PhpBundle.message("inspection.message.key.element.cannot.be.reference"))
        .range(TextRange.create(prevSibling.getTextRange().getStartOffset(), key.getTextRange().getEndOffset()))
        .withFix(new PhpDeleteElementQuickFix(prevSibling, PhpBundle.message("remove.pass.by.ref.sign")))
        .create();
    }

    checkEmptyListInIteratedValue(foreach);
  }

  /**
   * Scans siblings from the `as` keyword up to the loop body for an empty destructuring target,
   * either `[]` or `list()`, skipping whitespace between the tokens.
   */
  private void checkEmptyListInIteratedValue(ForeachStatement foreach) {
    PsiElement element = PhpPsiUtil.getChildOfType(foreach, PhpTokenTypes.kwAS);
    final Statement statement = foreach.getStatement();
    // The loop ends at the body so tokens inside it are never scanned; with no `as` keyword it
    // does nothing.
    for (; element != null && element != statement; element = element.getNextSibling()) {
      if (isOfType(element, PhpTokenTypes.chLBRACKET)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
        if (isOfType(next, PhpTokenTypes.chRBRACKET)) {
          // The error covers the brackets from the opening to the closing one.
          PhpAnnotatorVisitor.createErrorAnnotation(holder, TextRange.create(element.getTextRange().getStartOffset(),
                                                                             next.getTextRange().getEndOffset()),
                                                    PhpBundle.message("cannot.use.empty.list"));
        }
      }
      else if (isOfType(element, PhpTokenTypes.kwLIST)) {
        PsiElement next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
        // For `list`, the parenthesis must follow the keyword and the closing one must follow
        // that, so `list($a)` is not flagged.
        if (isOfType(next, PhpTokenTypes.chLPAREN)) {
          next = PhpPsiUtil.getNextSiblingIgnoreWhitespace(next, true);
          if (isOfType(next, PhpTokenTypes.chRPAREN)) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, TextRange.create(element.getTextRange().getStartOffset(),
                                                                               next.getTextRange().getEndOffset()),
                                                      PhpBundle.message("cannot.use.empty.list"));
          }
        }
      }
    }
  }

  @Override
  public void visitPhpUnset(PhpUnset unsetStatement) {
    super.visitPhpUnset(unsetStatement);
    for (PhpPsiElement argument : unsetStatement.getArguments()) {
      // Static properties such as `unset(A::$x)` get their own message and skip the generic write
      // check.
      if (argument instanceof FieldReference && ((FieldReference)argument).isStatic()) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, argument, PhpBundle.message("static.property.cannot.be.unset"));
      }
      else {
        // Every other argument must be writable, so `unset(foo())` is reported as a temporary.
        checkIsVariableAssignable(argument);
      }
    }
  }

  @Override
  public void visitPhpDocTag(PhpDocTag tag) {
    super.visitPhpDocTag(tag);
    final String name = tag.getName();
    // Only the first doc variable child of a tag is highlighted.
    final PhpDocVariable docVariable = PsiTreeUtil.getChildOfType(tag, PhpDocVariable.class);
    if (docVariable != null) {
      // The tag name is matched without regard to case: `@param` gets the doc-parameter colour,
      // and any other tag with a variable gets the doc-var colour.
      highlightInfo(docVariable.getNode(), "@param".equalsIgnoreCase(name) ? PhpHighlightingData.DOC_PARAMETER : PhpHighlightingData.DOC_VAR);
    }
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    // An element right after a namespace, or right before one, is top-level code outside any
    // namespace. Namespaces and doc comments are exempt, and DECLARE and HTML elements are exempt
    // only when placed before a namespace.
    if (!(element instanceof PhpNamespace) &&
        !(element instanceof PhpDocComment) &&
        ((element.getPrevPsiSibling() instanceof PhpNamespace) ||
         (!isOfType(element, DECLARE, HTML) && element.getNextPsiSibling() instanceof PhpNamespace))) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element,
                                                PhpBundle.message("global.code.should.be.enclosed.in.global.namespace.declaration"));
    }

    if (isOfType(element, HTML)) {
      // Only the first HTML chunk is checked, found by having no earlier HTML sibling.
      final PsiElement prevSibling = PhpPsiUtil.getPrevSiblingByCondition(element, e -> isOfType(e, HTML));
      if (prevSibling == null) {
        final PsiElement parent = element.getParent();
        // The first HTML chunk is reported only at file top level, when it is not a shebang line
        // and a namespace follows it somewhere later.
        if (parent instanceof GroupStatement &&
            parent.getParent() instanceof PhpFile &&
            !PhpAnnotatorVisitor.isShebang(element) &&
            PhpPsiUtil.getNextSiblingByCondition(element, PhpNamespace.INSTANCEOF) != null) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("no.content.allowed.before.namespace.declaration"));
        }
      }
    }

    // A type group whose parent is also a type group is reported on the inner group.
    if (isOfType(element, CLASS_REFERENCES_GROUP) && isOfType(element.getParent(), CLASS_REFERENCES_GROUP)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, element, PhpBundle.message("nested.type.groups.are.not.allowed"));
    }
  }

  @Override
  public void visitPhpClassFieldsList(PhpClassFieldsList classFieldsList) {
    super.visitPhpClassFieldsList(classFieldsList);
    // Modifiers are shared by the whole list, so checking them against the first field covers
    // every field in it; an empty list returns early.
    final Field field = ContainerUtil.getFirstItem(classFieldsList.getFields());
    if (field == null) return;

    final PhpModifierList modifierList = classFieldsList.getModifierList();
    // Without a modifier list there is nothing to check, and the enum rule below is skipped too.
    if (modifierList == null) return;

    PhpAnnotatorVisitor.checkMemberModifiers(field, modifierList, holder);

    final PhpClass containingClass = field.getContainingClass();
    // Class constant lists are excluded, because enums may declare constants but not properties.
    if (!(classFieldsList instanceof PhpClassConstantsListImpl) && containingClass != null && containingClass.isEnum()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, classFieldsList, PhpBundle.message("enums.may.not.include.properties"),
                                                new PhpDeleteElementQuickFix(classFieldsList));
    }
  }

  @Override
  public void visitPhpMatchExpression(final PhpMatchExpression matchExpression) {
    super.visitPhpMatchExpression(matchExpression);
    // Both checks work on the match expression's own children and arms.
    checkConditionToBodySeparator(matchExpression);
    checkDefaultArms(matchExpression);
  }

  @Override
  public void visitPhpAttributesList(PhpAttributesList attributesList) {
    // Attributes whose parent is a CONSTANTS element are reported, with a fix that deletes the
    // attribute list.
    if (isOfType(attributesList.getParent(), CONSTANTS)) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, attributesList,
                                                PhpBundle.message("attributes.are.inapplicable.for.constants"),
                                                new PhpDeleteElementQuickFix(attributesList));
    }


    // The predicates name the sibling kinds to skip: whitespace, comments and other attribute
    // lists. A non-null result is some other sibling before this list, so the attribute is not at
    // the start of its owner.
    PsiElement prevInvalidSibling = PhpPsiUtil
      .getPrevSibling(attributesList, PsiWhiteSpace.class::isInstance, PsiComment.class::isInstance, PhpAttributesList.class::isInstance);
    if (prevInvalidSibling != null) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, attributesList,
                                                PhpBundle.message("attribute.must.be.first.child.of.parent.element"),
                                                new PhpMoveAttributeToStartOfElementQuickFix(attributesList));
    }
  }

  @Override
  public void visitPhpAttribute(PhpAttribute attribute) {
    // Each `...` token directly in the attribute's argument list is reported separately; an
    // attribute without arguments skips the loop.
    final ParameterList list = attribute.getParameterList();
    for (PsiElement child = list != null ? list.getFirstChild() : null; child != null; child = child.getNextSibling()) {
      if (isOfType(child, PhpTokenTypes.opVARIADIC)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, child, PhpBundle.message("cannot.use.unpacking.in.attribute.argument.list"));
      }
    }
    // FQN comparison uses equalsClassNames, so case differences in the attribute name still match.
    if (PhpLangUtil.equalsClassNames("\\AllowDynamicProperties", attribute.getFQN())) {
      checkValidAllowDynamicPropertiesAttributeOwner(attribute);
    }
  }

  @Override
  public void visitPhpCase(PhpCase phpCase) {
    // `case 1, 2:` parses into several expressions; a single expression is the normal case and
    // returns early.
    List<PsiElement> expressions = PhpPsiUtil.getChildren(phpCase, PhpExpression.INSTANCEOF);
    if (expressions.size() <= 1) {
      return;
    }
    // The comma before the second expression starts the range. For `case 1, 2, 3:` the error spans
    // from the first comma to the end of `3`.
    PsiElement prevComma = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(expressions.get(1), true);
    if (prevComma == null) return;

    PhpAnnotatorVisitor.createErrorAnnotation(holder, TextRange.create(
                                                prevComma.getTextRange().getStartOffset(),
                                                ContainerUtil.getLastItem(expressions).getTextRange()
                                                                                              .getEndOffset()),
                                              PhpBundle.message("invalid.syntax.for.multiple.case.expressions"),
                                              PhpSplitIntoSeparateCasesQuickFix.INSTANCE);
  }

  /**
   * Owners that are not classes are ignored; among classes, the trait, interface and readonly
   * checks are exclusive, so at most one error is created.
   */
  private void checkValidAllowDynamicPropertiesAttributeOwner(PhpAttribute attribute) {
    final PsiElement owner = attribute.getOwner();
    if (!(owner instanceof PhpClass)) return;
    if (((PhpClass)owner).isTrait()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, attribute,
                                                PhpBundle
                                                  .message("cannot.apply.0.to.trait", PhpDynamicFieldDeclarationInspection.ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT),
                                                new PhpRemoveAttributeQuickFix(attribute));
    }
    else if (((PhpClass)owner).isInterface()) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, attribute,
                                                PhpBundle
                                                  .message("cannot.apply.0.to.interface", PhpDynamicFieldDeclarationInspection.ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT),
                                                new PhpRemoveAttributeQuickFix(attribute));
    }
    else if (((PhpClass)owner).isReadonly()) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, attribute,
                               PhpBundle.message("cannot.apply.0.to.readonly.class",
                                                 PhpDynamicFieldDeclarationInspection.ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT),
                               new PhpRemoveAttributeQuickFix(attribute));
    }
  }

  private void checkConditionToBodySeparator(@NotNull PhpMatchExpression matchExpression) {
    for (PhpMatchArm arm : ((PhpMatchExpressionImpl)matchExpression).getAllMatchArms()) {
      // Every colon that is a direct child of an arm is reported separately, each with a fix that
      // turns it into `=>`.
      SyntaxTraverser.psiApi().children(arm).filter(e -> isOfType(e, PhpTokenTypes.opCOLON))
        .forEach(opColon -> PhpAnnotatorVisitor
          .createErrorAnnotation(holder, opColon, PhpBundle.message("invalid.condition.to.body.separator.should.be.used"),
                                 new PhpReplaceWithOpHashFix(opColon)));
    }
  }

  private void checkDefaultArms(@NotNull PhpMatchExpression matchExpression) {
    // Only default arms that are direct children of the match expression are collected.
    List<PhpDefaultMatchArm> defaultArms = PhpPsiUtil.getChildren(matchExpression, PhpDefaultMatchArm.class::isInstance);

    for (PhpDefaultMatchArm defaultArm : defaultArms) {
      // Collects the arm's `default` keyword tokens; an arm without one is skipped.
      List<PsiElement> defaultKeywords =
        ContainerUtil.map(defaultArm.getNode().getChildren(TokenSet.create(PhpTokenTypes.kwDEFAULT)), node -> node.getPsi());
      PsiElement firstDefaultKeyword = ContainerUtil.getFirstItem(defaultKeywords);
      if (firstDefaultKeyword == null) continue;

      // In an arm like `default, 1 =>` every condition and every extra `default` besides the first
      // keyword is reported, each with a delete fix that also removes the adjoining comma.
      for (PsiElement condition : ContainerUtil.concat(defaultArm.getConditions(), defaultKeywords)) {
        if (condition != firstDefaultKeyword) {
          PhpAnnotatorVisitor.createErrorAnnotation(holder, condition, PhpBundle.message("annotator.only.default.condition.allowed"),
                                                    new PhpDeleteElementQuickFix(condition, PhpTokenTypes.opCOMMA));
        }
      }

      // With more than one default arm, each arm, the first included, gets a duplicate error on
      // its first keyword, with a fix that removes that whole arm.
      if (defaultArms.size() > 1) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, firstDefaultKeyword, PhpBundle.message("annotator.duplicate.default.match.condition"),
                                 new PhpDeleteElementQuickFix(defaultArm, PhpBundle.message("quickfix.remove.default.arm"),
                                                              PhpTokenTypes.opCOMMA));
      }
    }
  }

  /**
   * Lives for a single file walk; the sets record names already seen so later declarations with
   * the same name are reported.
   */
  private class PhpDeclarationDuplicateCheckerVisitor extends PsiRecursiveElementWalkingVisitor {
    /**
     * The case-insensitive comparator makes `Foo` and `foo` one entry, both for classes and for
     * functions.
     */
    final Set<String> classes = new TreeSet<>(String::compareToIgnoreCase);
    final Set<String> functions = new TreeSet<>(String::compareToIgnoreCase);
    /**
     * Keys are namespace names compared without case; each value set holds constant names, which
     * SmartHashSet compares by exact string.
     */
    final MultiMap<String, String> constants = new MultiMap<String, String>(new TreeMap<>(String::compareToIgnoreCase)) {
      @Override
      protected @NotNull Collection<String> createCollection() {
        return new SmartHashSet<>();
      }
    };

    @Override
    public void visitElement(final @NotNull PsiElement element) {
      // Dispatches by type itself, as this is a generic PSI walker rather than a PHP visitor.
      if (element instanceof PhpClass) visitPhpClass((PhpClass)element);
      if (element instanceof Function) visitPhpFunction((Function)element);
      if (element instanceof Constant) visitPhpConstant((Constant)element);
      if (element instanceof PhpUse) visitPhpUse((PhpUse)element);

      // The walk does not descend into classes, functions, doc comments, constants, or statements
      // other than group statements and CONSTANTS elements. Only declarations reached through
      // group statements at that level are compared, not members or nested closures.
      if (!((element instanceof PhpClass) || (element instanceof Function) || (element instanceof PhpDocComment) ||
            (element instanceof Constant) ||
            (element instanceof Statement) && !(element instanceof GroupStatement) && !PhpPsiUtil.isOfType(element, PhpElementTypes.CONSTANTS)))
        super.visitElement(element);
    }

    public void visitPhpUse(PhpUse use) {
      // Trait imports inside classes are skipped; only namespace-level imports are compared.
      if (!use.isTraitImport()) {
        final String name = use.getName();
        final String namespace = use.getNamespaceName();
        // Function and class imports are keyed by namespace plus name; constant imports go into
        // the set of their namespace.
        if (PhpUseImpl.isOfFunction(use)) {
          checkUseDupe(use, namespace + name, functions);
        }
        else if (PhpUseImpl.isOfConst(use)) {
          checkUseDupe(use, name, constants.getModifiable(namespace));
        }
        else {
          checkUseDupe(use, namespace + name, classes);
        }
      }
    }

    /**
     * The first occurrence is recorded; a repeated key is reported on the use statement and not
     * added again.
     */
    private void checkUseDupe(@NotNull PhpUse use, @NotNull String name, Collection<String> collection) {
      if (collection.contains(name)) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, use, PhpBundle.message("annotator.duplicate.use.statement", use.getName()));
      }
      else {
        collection.add(name);
      }
    }

    public void visitPhpClass(PhpClass clazz) {
      checkDupe(clazz, classes);
    }

    public void visitPhpFunction(Function function) {
      // Functions with this attribute are neither checked nor recorded, so several of them may
      // share a name.
      if (!function.getAttributes("\\JetBrains\\PhpStorm\\Internal\\PhpStormStubsElementAvailable").isEmpty()) return;
      checkDupe(function, functions);
    }

    /**
     * The namespace's set is filled only by `use const` imports, so this reports a constant
     * declared with the same name as an earlier such import. getModifiable creates an empty set
     * when the namespace has none yet.
     */
    public void visitPhpConstant(@NotNull Constant constant) {
      ASTNode nameNode = constant.getNameNode();
      if (nameNode != null && constants.getModifiable(constant.getNamespaceName()).contains(constant.getName())) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                  PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }

    void checkDupe(PhpNamedElement e, Set<String> set) {
      // Declarations inside else or elseif branches are neither checked nor recorded, so a
      // conditional redefinition does not clash with an earlier one.
      if (PhpPsiUtil.getParentOfClass(e, Else.class) != null) return;
      if (PhpPsiUtil.getParentOfClass(e, ElseIf.class) != null) return;

      @NonNls final String fqn = e.getFQN();
      ASTNode nameNode = e.getNameNode();
      // add returns false on a repeat, so the first declaration is kept and each later one with
      // the same FQN is reported; elements without a name node are recorded only when a name node
      // exists.
      if (nameNode != null && !set.add(fqn)) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                  PhpBundle.message("another.definition.with.same.name.exists.in.this.file"));
      }
    }

  }

  /**
   * The first namespace decides the style and every later namespace with the other style is
   * reported. For braced, unbraced, braced, only the second is flagged. A null group does nothing.
   */
  private void checkNamespaceSyntax(GroupStatement groupStatement) {
    if (groupStatement != null) {
      final PsiElement[] children = groupStatement.getChildren();
      Boolean isBraced = null;
      for (PsiElement it : children) {
        if (it instanceof PhpNamespace namespace) {
          final var text =
            PhpBundle.message("multiple.namespaces.in.a.file.should.use.same.preferably.braced.syntax");
          if (isBraced == null) isBraced = namespace.isBraced();
          if (isBraced != namespace.isBraced()) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, namespace.getFirstChild(), text);
          }
        }
      }
    }
  }

  private void checkCorrectNullsafeDereferencing(MemberReference reference) {
    // A `??` token right after the object expression, skipping whitespace, is reported with a fix
    // that turns it into `?`.
    PsiElement sibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(reference.getClassReference(), true);
    if (isOfType(sibling, PhpTokenTypes.opCOALESCE)) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, sibling, PhpBundle.message("incorrect.null.safe.operator"),
                               PhpReplaceWithQuestionQuickFix.INSTANCE);
    }
  }

  /**
   * Removes a duplicated closure `use` variable together with a neighbouring comma, so the list
   * stays well formed.
   */
  private static class PhpRemoveVariableIntention extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpRemoveVariableIntention(@Nullable PsiElement element) {
      super(element);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {

      PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpTokenTypes.opCOMMA);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
      // Falls back to the family name when the stored element is gone or is no longer a Variable.
      Variable variable = ObjectUtils.tryCast(getStartElement(), Variable.class);
      return variable != null ? PhpBundle.message("annotator.fix.remove", variable.getText()) : getFamilyName();
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("remove.variable");
    }
  }

  /**
   * Replaces an invalid strict_types value with the literal 0 or 1 held in myValue; one instance
   * is created per value.
   */
  private static class PhpReplaceWithCorrectStrictTypeValueQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private final int myValue;

    private PhpReplaceWithCorrectStrictTypeValueQuickFix(PsiElement directiveValue, int value) {
      super(directiveValue);
      myValue = value;
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with", myValue);
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // Builds a throwaway declare with the wanted value and takes its value expression as the
      // replacement node.
      PhpExpression value = PhpCodeInsightUtil.getStrictTypeDirectiveValue(PhpPsiElementFactory
          .createPhpPsiFromText(project, Declare.class, "declare(strict_types=" + myValue + ")"));
      // If the dummy declare yields no value, the fix leaves the code untouched.
      if (value == null) {
        return;
      }
      startElement.replace(value);
    }
  }

  private void checkClassConstantNamedClass(@Nullable ASTNode nameNode) {
    // The exact, case-sensitive text `class` is reserved for the `::class` name fetch.
    if (nameNode != null && "class".equals(nameNode.getText())) {
      PhpAnnotatorVisitor.createErrorAnnotation(holder, nameNode,
                                                PhpBundle.message("a.class.constant.must.not.be.called.class.it.is.reserved.for.class.name.fetching"));
    }
  }

  /**
   * Splits `case 1, 2:` into separate case labels; one shared instance finds its target from the
   * caret, not from a stored element.
   */
  private static class PhpSplitIntoSeparateCasesQuickFix implements IntentionAction {
    static final IntentionAction INSTANCE = new PhpSplitIntoSeparateCasesQuickFix();

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.split.into.separate.case.statements");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // Without a case around the caret the fix does nothing.
      PhpCase phpCase = PhpPsiUtil.getParentOfClass(file.findElementAt(editor.getCaretModel().getOffset()), PhpCase.class);
      if (phpCase == null) return;
      final List<PsiElement> children = PhpPsiUtil.getChildren(phpCase, PhpExpression.INSTANCEOF);
      PsiElement anchor = phpCase;
      // Runs from the second-to-last expression backwards, leaving the last in the original case.
      // Each expression is removed with its comma and a new empty case is inserted before the
      // anchor. For `case 1, 2, 3:` it inserts `case 2:` and then `case 1:` before that, giving
      // `case 1: case 2: case 3:` with the body kept on the last.
      for (int i = children.size() - 2; i >= 0; i--) {
        PsiElement child = children.get(i);
        PhpCodeEditUtil.removeStatementWithDelivery(child, PhpTokenTypes.opCOMMA);
        // Parses a dummy switch and takes its case, so the new label keeps the original expression
        // text.
        PhpCase emptyCase = PhpPsiElementFactory.createPhpPsiFromText(project, PhpCase.class, String.format("switch(){case %s: }", child.getText()));
        // Updating the anchor to the inserted case keeps the new labels in source order.
        anchor = anchor.getParent().addBefore(emptyCase, anchor);
      }
    }

    @Override
    public boolean startInWriteAction() {
      // The fix changes PSI directly, so it must run inside a write action.
      return true;
    }
  }

  /**
   * Rewrites an isset with invalid arguments into isset calls for the valid ones and `!== null`
   * comparisons for the rest.
   */
  private static class PhpReplaceWithNullCheckQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpReplaceWithNullCheckQuickFix(PsiElement issetCheck) {
      super(issetCheck);
    }

    @Override
    public @NotNull String getText() {
      PsiElement element = getStartElement();
      // With exactly one argument the text shows the concrete replacement, such as `foo() !==
      // null`.
      if (element instanceof PhpIsset && ((PhpIsset) element).getVariables().length == 1) {
        return PhpBundle.message("intention.family.name.replace.with", ((PhpIsset)element).getVariables()[0].getText() + " !== null");
      }
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull final Project project,
                       @NotNull final PsiFile file,
                       @Nullable Editor editor,
                       @NotNull final PsiElement startElement,
                       @NotNull final PsiElement endElement) {
      PhpExpression[] variables = ((PhpIsset)startElement).getVariables();

      int i = 0;
      List<String> toCheckInIsset = new ArrayList<>();
      List<PsiElement> finalArguments = new ArrayList<>();
      // Alternates between runs of valid and invalid arguments while keeping their order. For
      // `isset($a, $b, foo(), $c)` it builds `isset($a,$b)`, `foo() !== null` and `isset($c)`.
      while (i < variables.length) {

        while (i < variables.length && allowedForIssetCheck(variables[i])) {
          toCheckInIsset.add(variables[i++].getText());
        }
        if (!toCheckInIsset.isEmpty()) {
          String issetText = "isset(" + StringUtil.join(toCheckInIsset, ",") + ")";

          finalArguments.add(createPhpPsiFromText(project, PhpIsset.class, issetText));
          toCheckInIsset.clear();
        }
        while (i < variables.length && !allowedForIssetCheck(variables[i])) {
          finalArguments.add(createPhpPsiFromText(project, BinaryExpression.class, variables[i++].getText() + " !== null"));
        }
      }

      // A single piece replaces the isset as is; several pieces are joined with `&&` and reparsed
      // as one binary expression.
      PsiElement toReplace = finalArguments.size() == 1 ? finalArguments.get(0) :
                             createPhpPsiFromText(project, BinaryExpression.class, StringUtil.join(finalArguments, e -> e.getText(), "&&"));
      startElement.replace(toReplace);
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.check");
    }
  }

  private static class PhpMakeClassEnumQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    private PhpMakeClassEnumQuickFix(PhpClass containingClass) {
      super(containingClass);
    }

    @Override
    public void invoke(@NotNull final Project project,
                       @NotNull final PsiFile file,
                       @Nullable final Editor editor,
                       @NotNull final PsiElement startElement,
                       @NotNull final PsiElement endElement) {
      // Skips leading attributes to reach the class keyword; if it is not already `enum`, it is
      // swapped for the keyword taken from a dummy `enum a{}`.
      ASTNode firstChild = PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(startElement);
      if (firstChild.getElementType() != PhpTokenTypes.kwENUM) {
        final PsiElement kwEnum = createPhpPsiFromText(project, PhpClass.class, "enum a{}").getFirstChild();
        firstChild.getPsi().replace(kwEnum);
      }
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.make.containing.class.enum");
    }
  }

  private static class PhpReplaceWithOpHashFix extends LocalQuickFixAndIntentionActionOnPsiElement {
    protected PhpReplaceWithOpHashFix(PsiElement quest) {
      super(quest);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The `=>` token is taken from a dummy match expression and replaces the colon.
      startElement.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opHASH_ARRAY, "match(1) { true => 1 };"));
    }

    @IntentionFamilyName
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("replace.with.01", "'=>'");
    }

    @IntentionName
    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }
  }

  private static class PhpReplaceWithQuestionQuickFix implements IntentionAction {
    /**
     * Kept as a one-element array so it can be passed directly as the list of fixes.
     */
    static final IntentionAction[] INSTANCE = {new PhpReplaceWithQuestionQuickFix()};

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("replace.with.quest");
    }

    @Override
    public @NotNull
    @IntentionFamilyName String getFamilyName() {
      return getText();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
      // Works from the caret: finds the member reference around it and the token after its object
      // expression.
      PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());

      MemberReference memberReference = PhpPsiUtil.getParentOfClass(at, false, MemberReference.class);
      PhpExpression classReference = memberReference != null ? memberReference.getClassReference() : null;
      PsiElement coalesce = PhpPsiUtil.getNextSiblingIgnoreWhitespace(classReference, true);

      // Replaces the token only if it is still `??`, so applying the fix twice does nothing the
      // second time.
      if (isOfType(coalesce, opCOALESCE)) {
        coalesce.replace(PhpPsiElementFactory.createQuest(project));
      }
    }

    @Override
    public boolean startInWriteAction() {
      return true;
    }
  }

  private static class PhpMoveAttributeToStartOfElementQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

    private PhpMoveAttributeToStartOfElementQuickFix(PhpAttributesList attribute) {
      super(attribute);
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      final PsiElement parent = startElement.getParent();
      // The copy is inserted before the parent's first child before the original is deleted, so
      // the attribute list is never lost in between.
      parent.addBefore(startElement.copy(), parent.getFirstChild());
      startElement.delete();
    }

    @IntentionName
    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @IntentionFamilyName
    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.move.attribute.to.start.element");
    }
  }

  private void checkFullSyntaxArrayDestructing(PhpPsiElement array) {
    // Searches the destructuring target and every nested array literal, including the target
    // itself. Only the first long-form `array()` in text order is reported, even when there are
    // several.
    PhpPsiUtil.findChildrenNonStrict(array, ArrayCreationExpression.class)
      .stream()
      .sorted(Comparator.comparingInt(PsiElement::getTextOffset))
      .filter(Predicate.not(ArrayCreationExpression::isShortSyntax))
      .findFirst()
      .ifPresent(c -> PhpAnnotatorVisitor
        .createErrorAnnotation(holder, c, PhpBundle.message("array.can.t.be.used.for.array.destructuring.assignment")));
  }

  /**
   * An operand counts as a function call when any direct child is a parameter list.
   */
  private static boolean isFunction(final @NotNull PsiElement operand) {
    for (PsiElement child : operand.getChildren()) {
      if (isOfType(child, PARAMETER_LIST)) return true;
    }
    return false;
  }

  private void checkEmptyEntries(MultiassignmentExpression multiassignmentExpression, PhpPsiElement child) {
    // Collects the commas that are direct children of the array literal, or of the
    // multi-assignment when it has none.
    final Collection<PsiElement> commas = Arrays.stream((child instanceof ArrayCreationExpression
                                                         ? child
                                                         : multiassignmentExpression)
                                                          .getNode()
                                                          .getChildren(TokenSet.create(PhpTokenTypes.opCOMMA)))
      .map(ASTNode::getPsi)
      .filter(Objects::nonNull)
      .toList();
    for (PsiElement comma : commas) {
      final PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(comma, true);
      // A comma whose previous non-whitespace sibling is not a PSI element, such as another comma
      // or the opening bracket, marks an empty entry. In `['a' => $x, , 'b' => $y]` the second
      // comma is reported together with the comma before it.
      if (prev != null && !(prev instanceof PhpPsiElement)) {
        PhpAnnotatorVisitor
          .createErrorAnnotation(holder, TextRange.create(prev.getTextRange().getStartOffset(), comma.getTextRange().getEndOffset()),
                                 PhpBundle.message("cannot.use.empty.array.entries.in.keyed.array.assignment"));
      }
    }
  }

  /**
   * Used both to find bad isset arguments and by the null-check fix to split arguments into runs.
   */
  private static boolean allowedForIssetCheck(PsiElement param) {
    return param instanceof ArrayAccessExpression ||
           param instanceof Variable ||
           param instanceof FieldReference;
  }

  /**
   * A null node does nothing. In unit test mode the annotation carries the key's external name as
   * its message; otherwise it is silent, with only the colour applied.
   */
  private void highlightInfo(@Nullable ASTNode node, TextAttributesKey textAttributeKey) {
    if (node == null) {
      return;
    }
    @NlsSafe
    String name = textAttributeKey.getExternalName();
    (isUnitTestMode ? holder.newAnnotation(HighlightSeverity.INFORMATION, name)
                    : holder.newSilentAnnotation(HighlightSeverity.INFORMATION))
      .range(node.getTextRange())
      .textAttributes(textAttributeKey)
      .create();
  }

  /**
   * Decides whether an expression yields a temporary value that cannot be written to. Variables
   * and class references are not temporary. A member or array access is temporary only when its
   * base is temporary and is not a function call, so `foo()->x` is not temporary while `(1)->x`
   * is. An array literal directly in ARRAY_VALUE is not temporary, as a nested destructuring
   * target. Any unlisted shape, such as a call or a literal, is temporary.
   */
  private static boolean isTemporaryExpression(@Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    else if (element instanceof ParenthesizedExpression) {
      // Parentheses are looked through, so `($a)` behaves like `$a`.
      return isTemporaryExpression(((ParenthesizedExpression)element).getArgument());
    }
    else if (element instanceof Variable) {
      return false;
    }
    else if (element instanceof ClassReference) {
      return false;
    }
    else if (element instanceof MemberReference) {
      final PhpExpression reference = ((MemberReference)element).getClassReference();
      return !(reference instanceof FunctionReference) && isTemporaryExpression(reference);
    }
    else if (element instanceof ArrayAccessExpression) {
      final PhpPsiElement value = ((ArrayAccessExpression)element).getValue_2();
      return !(value instanceof FunctionReference) && isTemporaryExpression(value);
    }
    else if (element instanceof ArrayCreationExpression) {
      // An array literal outside an ARRAY_VALUE falls through to the final true.
      if (isOfType(element.getParent(), ARRAY_VALUE)) {
        return false;
      }
    }
    else if (element instanceof PhpPsiElement && isOfType(element, ARRAY_VALUE)) {
      final PhpPsiElement value = ((PhpPsiElement)element).getFirstPsiChild();
      // An ARRAY_VALUE is judged by its content, unless that content is an array literal.
      return !(value instanceof ArrayCreationExpression) && isTemporaryExpression(value);
    }
    return true;
  }

  /**
   * Public so that each visit of a file, namespace, function or method can check its scope. The
   * EMPTY instance, compared by identity, marks a control flow too large to build; it gets a
   * warning on the scope's first child, or on that child's first child when it is a group
   * statement.
   */
  public void checkControlFlow(PhpScopeHolder scope) {
    PhpInstruction[] instructions = scope.getControlFlow().getInstructions();

    if (instructions == PhpControlFlowImpl.EMPTY) {
      PsiElement mark = scope.getFirstChild();
      if (mark instanceof GroupStatement) mark = mark.getFirstChild();

      holder.newAnnotation(HighlightSeverity.WARNING, PhpBundle.message("inspection.message.control.flow.too.big.to.analyze"))
        .range(mark)
        .create();
    }
    else {
      // Label names are collected per scope, so the same label in two functions is allowed. Within
      // a scope the first definition is kept and each later one is reported.
      Set<String> labels = new HashSet<>();

      for (PhpInstruction instruction : instructions) {
        if (instruction instanceof PhpGotoLabelDefinitionInstruction) {
          final PhpGotoLabel label = ((PhpGotoLabelDefinitionInstruction)instruction).getLabel();
          final String labelName = label.getName();
          if (labels.contains(labelName)) {
            PhpAnnotatorVisitor.createErrorAnnotation(holder, label,
                                                      PhpBundle.message("label.with.same.name.already.defined.in.current.scope"));
          }
          else {
            labels.add(labelName);
          }
        }
      }
    }
  }

  private static boolean isAllowedReadonlyKeywordAsIdentifierContext(@NotNull PsiElement readonlyIdentifier) {
    PsiElement parent = readonlyIdentifier.getParent();
    // Inside a class declaration, `readonly` is allowed anywhere except as the class's own name.
    if (parent instanceof PhpClass) {
      PsiElement nameIdentifier = ((PhpClass)parent).getNameIdentifier();
      if (readonlyIdentifier != nameIdentifier) {
        return true;
      }
    }
    // Beyond the general keyword contexts, readonly may also appear in a modifier list, directly
    // under a function, or in a function reference.
    return isAllowedKeywordAsIdentifierContext(readonlyIdentifier)
           || parent instanceof PhpModifierList
           || parent instanceof Function
           || parent instanceof FunctionReference;
  }

  private static boolean isAllowedKeywordAsIdentifierContext(@NotNull PsiElement matchIdentifier) {
    PsiElement parent = matchIdentifier.getParent();
    // `match` and `readonly` may appear as identifiers when the parent is a class member, member
    // reference, namespace, namespace reference or argument list.
    return parent instanceof PhpClassMember
           || parent instanceof MemberReference
           || parent instanceof PhpNamespace
           || parent instanceof PhpNamespaceReference
           || parent instanceof ParameterList;
  }

  private void checkSupportedDirectiveNames(Statement statement) {
    // Directive names are lowercased before the lookup, so `STRICT_TYPES` is accepted whenever its
    // lowercase form is a known directive; unknown names get the change-directive fixes.
    for (PsiElement directive : DeclareImpl.getDirectivesNames((Declare)statement)) {
      String directiveName = directive.getText();
      if (!PhpKeywordsCompletionContributor.ALL_DIRECTIVES.contains(StringUtil.toLowerCase(directiveName))) {
        PhpAnnotatorVisitor.createErrorAnnotation(holder, directive,
                                                  PhpBundle.message("unsupported.declare.0", directiveName),
                                                  PhpAnnotatorVisitor.PhpChangeToSupportDirectiveQuickFix.getFixes(directive));
      }
    }
  }

  private static void checkBreakOrContinue(AnnotationHolder holder, StatementWithArgument breakOrContinue) {
    PsiElement argument = breakOrContinue.getArgument();
    Integer arg;
    // With no argument, break and continue target level 1, the innermost loop.
    if (argument == null) {
      arg = 1;
    }
    else {
      // toInt returns null for an argument that is not an integer, such as a variable.
      arg = PhpCodeInsightUtil.toInt(argument);
    }
    Statement loopStatement;
    if (arg != null) {
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, arg);
    }
    else {
      // A non-integer level still needs a loop to exist, so the search uses level 1; the message
      // then shows `any` instead of a number.
      loopStatement = PhpPsiUtil.getLoopStatement(breakOrContinue, 1);
    }
    // For `break 2;` inside only one loop no loop is found, and the error names the level 2.
    if (loopStatement == null) {
      PhpAnnotatorVisitor
        .createErrorAnnotation(holder, breakOrContinue, PhpBundle.message("annotator.cannot.break.continue", arg != null ? arg : "any"));
    }
    else {
      // The strict search skips the statement itself; the nearest enclosing finally, or null, is
      // passed on with the loop found for the jump check.
      Finally finallyStatement = PhpPsiUtil.getParentOfClass(breakOrContinue, true, Finally.class);
      PhpAnnotatorVisitor.checkJumpOutOfFinallyStatement(holder, finallyStatement, breakOrContinue, loopStatement);
    }
  }
}
