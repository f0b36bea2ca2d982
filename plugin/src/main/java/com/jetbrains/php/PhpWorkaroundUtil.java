/*
 * Helpers that read PHP syntax trees by their shape: they find the parts of for headers, foreach
 * statements, binary expressions and assignments by scanning child tokens and sibling elements,
 * and they map call arguments to the parameters of the functions those calls resolve to. Sibling
 * lookups all go through findNextPhpPsiElement and findPrevPhpPsiElement, which skip leaf nodes,
 * doc comments and HTML; the foreach, operand and sibling getters build on them. Argument mapping
 * first picks the reference to resolve (a call, or the class reference of a new expression or
 * attribute), then matches by position or by name. All members are static, and the only shared
 * state is a fixed, immutable set of generic array type names.
 */
package com.jetbrains.php;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpWorkaroundUtil {

  /**
   * The initial part of a for header is the PHP elements between "(" and the first ";". If either
   * token is missing, as in incomplete code, an empty array comes back instead of null.
   */
  @NotNull
  public static PhpPsiElement[] getInitialForExpressions(@NotNull For forStatement) {
    PsiElement lParen = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.chLPAREN);
    PsiElement semicolon = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.opSEMICOLON);

    PhpPsiElement[] psiElementsInRange = null;
    if (lParen == null || semicolon == null) {
      psiElementsInRange = PhpPsiUtil.PHP_PSI_ELEMENT_EMPTY_ARRAY;
    } else {
      psiElementsInRange = PhpPsiUtil.getPhpPsiElementsInRange(lParen, semicolon);
    }

    return psiElementsInRange;
  }

  /**
   * The condition part lies between the first ";" and the next ";" searched from it, so for ($i =
   * 0; $i < 3; $i++) this yields $i < 3. If either semicolon is missing, the result is an empty
   * array.
   */
  @NotNull
  public static PhpPsiElement[] getConditionalForExpressions(@NotNull For forStatement) {
    PhpPsiElement[] ret = null;
    PsiElement semicolon = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.opSEMICOLON);
    if (semicolon != null) {
      PsiElement semicolon2 = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.opSEMICOLON, semicolon);
      if (semicolon2 == null) {
        ret = PhpPsiUtil.PHP_PSI_ELEMENT_EMPTY_ARRAY;
      } else {
        ret = PhpPsiUtil.getPhpPsiElementsInRange(semicolon, semicolon2);
      }
    } else {
      ret = PhpPsiUtil.PHP_PSI_ELEMENT_EMPTY_ARRAY;
    }
    return ret;
  }

  /**
   * The step part runs from the second ";" to the ")" that follows it, giving $i++ in for ($i = 0;
   * $i < 3; $i++). A missing semicolon or parenthesis at any stage gives an empty array.
   */
  @NotNull
  public static PhpPsiElement[] getRepeatedForExpressions(@NotNull For forStatement) {
    PhpPsiElement[] ret = null;
    PsiElement semicolon = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.opSEMICOLON);
    if (semicolon != null) {
      PsiElement semicolon2 = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.opSEMICOLON, semicolon);
      if (semicolon2 != null) {
        PsiElement rParen = PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.chRPAREN, semicolon2);
        if (rParen != null) {
          ret = PhpPsiUtil.getPhpPsiElementsInRange(semicolon2, rParen);
        } else {
          ret = PhpPsiUtil.PHP_PSI_ELEMENT_EMPTY_ARRAY;
        }
      } else {
        ret = PhpPsiUtil.PHP_PSI_ELEMENT_EMPTY_ARRAY;
      }
    } else {
      ret = PhpPsiUtil.PHP_PSI_ELEMENT_EMPTY_ARRAY;
    }
    return ret;
  }

  /**
   * The name of a generic doc type such as Foo<Bar> (its "<...>" list follows the name), or null
   * when the doc type has no such list.
   */
  public static @Nullable String getGenericDocTypeName(@NotNull PhpDocType type) {
    PsiElement list = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    // A generic name needs both an attribute list and the DOC_LAB token as its first child. An
    // attribute list that starts with anything else also yields null.
    if (list == null || !PhpPsiUtil.isOfType(list.getFirstChild(), PhpDocTokenTypes.DOC_LAB)) {
      return null;
    }
    return type.getName();
  }

  /**
   * A separate & token among the assignment's children, as in $a = &$b, means by-reference.
   * Without one, the assignment operator's own text is compared with "=&", which covers = and &
   * arriving as a single token.
   */
  public static boolean isAssignByReference(@NotNull AssignmentExpression assignmentExpression) {
    PsiElement bitAnd = PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.opBIT_AND);
    if (bitAnd == null) {
      PsiElement assign = PhpPsiUtil.getChildOfType(assignmentExpression, PhpTokenTypes.opASGN);
      if (assign != null) {
        return "=&".equalsIgnoreCase(assign.getText());
      }
      return false;
    }
    return true;
  }

  /**
   * The check goes by text alone: the constant counts as a define when PhpPsiUtil finds a child
   * matching "define".
   */
  public static boolean isDefine(@NotNull Constant constant) {
    return PhpPsiUtil.getFirstChildMatchedText(constant, "define", true) != null;
  }

  /**
   * Only a Variable that is the base of an array access qualifies; its value must be the anchor
   * itself, not an index. For $a['x']['y'] = 1, the access kind comes from the outermost enclosing
   * ArrayAccessExpression, so the whole chain is judged as one write. Any other anchor shape
   * returns false.
   */
  public static boolean isArrayWriteAccess(@NotNull PhpAccessVariableInstruction instruction) {
    PhpPsiElement anchor = instruction.getAnchor();

    if (anchor instanceof Variable) {
      PsiElement parent = anchor.getParent();
      if (parent instanceof ArrayAccessExpression) {
        ArrayAccessExpression accessExpression = (ArrayAccessExpression)parent;

        if (accessExpression.getValue() == anchor) {
          ArrayAccessExpression outerArrayAccessExpression =
            PhpPsiUtil.getOuterParentOfType(accessExpression, ArrayAccessExpression.class);
          PhpAccessInstruction.Access access = PhpControlFlowBuilder.getAccess(outerArrayAccessExpression);

          return !access.isRead();
        }
      }
    }

    return false;
  }

  /**
   * True when the element's first child is the & token, as with &$x. Elements without children
   * return false.
   */
  public static boolean isReadReference(@NotNull PsiElement anchor) {
    PsiElement firstChild = anchor.getFirstChild();
    return firstChild != null && PhpTokenTypes.opBIT_AND == firstChild.getNode().getElementType();
  }

  /**
   * The first PHP PSI child of the member reference, which comes before the member access itself,
   * or null when there is none.
   */
  @Nullable
  public static PhpPsiElement getClassReference(@NotNull MemberReference memberReference) {
    return memberReference.getFirstPsiChild();
  }

  /**
   * The iterated expression is taken as the first PHP element after the foreach's first child.
   * Keyword and parenthesis tokens are skipped because they are leaves.
   */
  @Nullable
  public static PhpPsiElement getForeachArray(@NotNull ForeachStatement foreachStatement) {
    return findNextPhpPsiElement(foreachStatement.getFirstChild());
  }

  /**
   * A key exists only when two PHP elements that are both Variables follow the array. In foreach
   * ($arr as $k => $v) the array is followed by $k and then $v, so $k is returned. With only $v,
   * the second sibling is null and the result is null.
   */
  @Nullable
  public static Variable getForeachKey(@NotNull ForeachStatement foreachStatement) {
    Variable foreachKey = null;

    PhpPsiElement foreachArray = getForeachArray(foreachStatement);

    if (foreachArray != null) {
      PhpPsiElement parentElement1 = getNextPsiSibling(foreachArray);
      PhpPsiElement parentElement2 = parentElement1 != null ? getNextPsiSibling(parentElement1) : null;

      if (parentElement2 != null && parentElement2 instanceof Variable && parentElement1 instanceof Variable) {
        foreachKey = (Variable)parentElement1;
      }
    }

    return foreachKey;
  }

  /**
   * Children are scanned from the last one backwards, and the last Variable child is returned,
   * such as $v in foreach ($a as $k => $v). Statement bodies are not Variables and are passed
   * over; with no Variable child the result is null.
   */
  @Nullable
  public static Variable getForeachValue(@NotNull ForeachStatement foreachStatement) {
    for (PsiElement element = foreachStatement.getLastChild(); element != null; element = element.getPrevSibling()) {
      if (element instanceof Variable) {
        return (Variable)element;
      }
    }
    return null;
  }

  /**
   * Doc comments and HTML blocks are PhpPsiElements too, so this filter is what lets the sibling
   * walks step over them.
   */
  private static boolean isPhpPsiElement(@NotNull PhpPsiElement currElement) {
    return !(currElement instanceof PhpDocComment || currElement.getNode().getElementType() == PhpElementTypes.HTML);
  }

  /**
   * Returns the next sibling PHP PSI element, skipping leaf nodes, doc comments and HTML.
   */
  @Nullable
  public static PhpPsiElement getNextPsiSibling(@NotNull PhpPsiElement psiElement) {
    return findNextPhpPsiElement(psiElement.getNextSibling());
  }

  /**
   * The walk starts at element itself, so it is inclusive, and moves forward. Leaf nodes are
   * skipped, and so are doc comments and HTML. The first composite node that is not a
   * PhpPsiElement ends the search with null rather than being skipped. Running out of siblings
   * also gives null.
   */
  @Nullable
  public static PhpPsiElement findNextPhpPsiElement(@Nullable PsiElement element) {
    PsiElement currElement = element;
    while (currElement != null) {
      if (!(currElement.getNode() instanceof CompositeElement)) {
        currElement = currElement.getNextSibling();
      } else if (!(currElement instanceof PhpPsiElement)) {
        return null;
      } else if (isPhpPsiElement((PhpPsiElement)currElement)) {
        return (PhpPsiElement)currElement;
      } else {
        currElement = currElement.getNextSibling();
      }
    }
    return null;
  }

  @Nullable
  public static PhpPsiElement getPrevPsiSibling(@NotNull PhpPsiElement psiElement) {
    return findPrevPhpPsiElement(psiElement.getPrevSibling());
  }

  /**
   * The same rules as findNextPhpPsiElement, walking backwards through previous siblings and
   * starting at curElement itself.
   */
  @Nullable
  public static PhpPsiElement findPrevPhpPsiElement(@Nullable PsiElement curElement) {
    PsiElement currElement = curElement;
    while (currElement != null) {
      if (!(currElement.getNode() instanceof CompositeElement)) {
        currElement = currElement.getPrevSibling();
      } else if (!(currElement instanceof PhpPsiElement)) {
        return null;
      } else if (isPhpPsiElement((PhpPsiElement)currElement)) {
        return (PhpPsiElement)currElement;
      } else {
        currElement = currElement.getPrevSibling();
      }
    }
    return null;
  }

  @Nullable
  public static PhpPsiElement getLeftOperand(@NotNull BinaryExpression binaryExpression) {
    return findNextPhpPsiElement(binaryExpression.getFirstChild());
  }

  /**
   * The right operand is the next PHP sibling after the left one, so the operator token, being a
   * leaf, is skipped: for $a + $b it is $b. Without a left operand, the result is null.
   */
  @Nullable
  public static PhpPsiElement getRightOperand(@NotNull BinaryExpression binaryExpression) {
    PhpPsiElement leftOperand = getLeftOperand(binaryExpression);

    return leftOperand != null ? getNextPsiSibling(leftOperand) : null;
  }

  /**
   * Intentions are not offered inside PHP expression code fragments.
   */
  public static boolean isIntentionAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return !(element.getContainingFile() instanceof PhpExpressionCodeFragment);
  }

  /**
   * Delegates with the element's own project and no editor.
   */
  public static boolean isIntentionAvailable(@NotNull PsiElement element) {
    return isIntentionAvailable(element.getProject(), null, element);
  }

  /**
   * The index of the parameter an argument of a call stands for: its position among the arguments, or for a named
   * argument the position of the parameter of that name in the called function; -1 where it can't be told.
   */
  public static int resolveMappedParameterIndex(@NotNull PsiElement argument) {
    PsiElement list = argument.getParent();
    // Arguments that are not direct children of a ParameterList cannot be mapped and give -1.
    if (!(list instanceof ParameterList)) return -1;
    PsiElement name = com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl.getNameIdentifier(argument);
    // A positional argument maps to its own index among the arguments, found by equality; in f(1,
    // 2) the second argument gives 1.
    if (name == null) return java.util.Arrays.asList(((ParameterList)list).getParameters()).indexOf(argument);
    // Names are matched only when the call is a FunctionReference that resolves to a Function, so
    // other callers of a named argument get -1. When the name equals the second declared
    // parameter's name, 1 is returned.
    if (list.getParent() instanceof FunctionReference && ((FunctionReference)list.getParent()).resolve() instanceof Function) {
      Parameter[] parameters = ((Function)((FunctionReference)list.getParent()).resolve()).getParameters();
      for (int i = 0; i < parameters.length; i++) {
        if (name.getText().equals(parameters[i].getName())) return i;
      }
    }
    return -1;
  }

  @Nullable
  public static Parameter getFunctionParameter(@NotNull PsiElement position) {
    // The search for the enclosing argument list stops at a statement boundary, so a position
    // inside a closure's statement body is not treated as an argument of the outer call.
    ParameterList parameterList = (ParameterList)PhpPsiUtil.getParentByCondition(position, false, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
    if (parameterList != null) {
      PsiElement parent = parameterList.getParent();
      PhpReference ref = null;
      if (parent instanceof FunctionReference) {
        ref = (FunctionReference)parent;
      } else if (parent instanceof NewExpression) {
        ref = ((NewExpression) parent).getClassReference();
      }
      if (ref != null) {
        int index = -1;
        PsiElement[] refParameters = parameterList.getParameters();
        for (int i = 0; i < refParameters.length; i++) {
          // The ancestor test is strict, so the position must lie inside an argument. A position
          // that is the argument element itself leaves index at -1 and ends in null.
          if (PsiTreeUtil.isAncestor(refParameters[i], position, true)) {
            index = i;
            break;
          }
        }
        // Candidates are tried in the order resolveGlobal returns them, and the first Function
        // that fits wins. For f(1, 2, 3) against function f($a, ...$rest), index 2 is past both
        // parameters, so the variadic $rest is returned.
        if (index != -1) {
          for (PhpNamedElement element : ref.resolveGlobal(true)) {
            if (element instanceof Function) {
              Parameter[] funcParameters = ((Function)element).getParameters();
              if (index < funcParameters.length) {
                return funcParameters[index];
              }
              // arguments beyond the declared parameters map onto a trailing variadic parameter
              if (funcParameters.length > 0) {
                Parameter lastParameter = funcParameters[funcParameters.length - 1];
                if (lastParameter.isVariadic()) {
                  return lastParameter;
                }
              }
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Position of the argument that is or holds {@code element} among the arguments of {@code list},
   * or -1 when the element is outside the list.
   */
  public static int getArgumentIndex(@NotNull PsiElement element, @NotNull ParameterList list) {
    PsiElement argument = element;
    while (argument != null && argument.getParent() != list) argument = argument.getParent();
    return argument == null ? -1 : Arrays.asList(list.getParameters()).indexOf(argument);
  }

  /**
   * Index of the parameter named {@code name} (written with or without $), or -1.
   */
  public static int resolveMappedParameterIndex(@NotNull String name, @NotNull List<Parameter> parameters) {
    // At most one leading "$" is removed, and the first parameter with that exact name wins. "$b"
    // against parameters a, b yields 1; no match yields -1.
    String plainName = StringUtil.trimStart(name, "$");
    return ContainerUtil.indexOf(parameters, p -> plainName.equals(p.getName()));
  }

  /**
   * The functions a call resolves to: the targets of a function or method reference, or the
   * constructors of the classes of a new expression.
   */
  public static @NotNull Collection<Function> resolveTargetFunctions(@Nullable PsiElement reference) {
    List<Function> result = new ArrayList<>();
    // A bare ClassReference is handled like the class of a new expression, so both lead to
    // constructors.
    if (reference instanceof NewExpression || reference instanceof ClassReference) {
      PhpReference classReference = reference instanceof NewExpression ? ((NewExpression)reference).getClassReference() : (ClassReference)reference;
      if (classReference == null) return result;
      for (PhpNamedElement element : classReference.resolveGlobal(false)) {
        // Resolved elements that are not classes, and classes without a constructor, add nothing.
        // A null or unsupported reference leaves the list empty.
        Method constructor = element instanceof PhpClass ? ((PhpClass)element).getConstructor() : null;
        if (constructor != null) result.add(constructor);
      }
    }
    else if (reference instanceof FunctionReference) {
      for (PhpNamedElement element : ((FunctionReference)reference).resolveGlobal(false)) {
        if (element instanceof Function) result.add((Function)element);
      }
    }
    return result;
  }

  /**
   * The reference that resolves to the function taking the call's arguments: the call itself, or the class
   * reference of a new expression or of an attribute (whose constructor takes them).
   */
  public static @Nullable PhpReference getFunctionReferenceToResolve(@Nullable PsiElement call) {
    if (call instanceof FunctionReference) return (FunctionReference)call;
    if (call instanceof NewExpression) return ((NewExpression)call).getClassReference();
    if (call instanceof PhpAttribute) return ((PhpAttribute)call).getClassReference();
    // Any other element, including null, has nothing to resolve.
    return null;
  }

  /**
   * Names of the array types that take generic parameters in doc types, such as {@code list<int>}.
   */
  public static @NotNull Collection<String> getGenericArraysNames() {
    return GENERIC_ARRAYS_NAMES;
  }

  /**
   * Set.of makes the set immutable with no defined iteration order. The getter returns it
   * directly, so callers cannot change it: any attempt to modify it throws
   * UnsupportedOperationException.
   */
  private static final Collection<String> GENERIC_ARRAYS_NAMES = Set.of(
    "array", "list", "iterable", "non-empty-array", "non-empty-list");

  /**
   * The private constructor means the class is used only through its static members.
   */
  private PhpWorkaroundUtil() {
  }
}
