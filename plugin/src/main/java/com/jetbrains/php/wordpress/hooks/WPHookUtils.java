/*
 * Recognises WordPress hook calls in PHP code and extracts hook names from their first argument.
 * The two getPotentialHook methods accept only plain function calls, not method calls, whose name
 * WPHookType knows. They parse the first argument with parseHookElement into WPHookName parts,
 * each either literal text or a non-literal expression. The presentation methods render those
 * parts for display, and the string-literal helpers climb from a hook-name literal to its call.
 * getHookUsages then reuses WPHookRegistrationLineMarkerProvider's index search to find other
 * calls that use the same name.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.PsiNamePatternCondition;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WPHookUtils {
  private static final Logger LOG = Logger.getInstance(WPHookUtils.class);

  private WPHookUtils() {
  }

  /**
   * Matches the PARAMETER_LIST whose parent is a function call named one of methodNames. For
   * example, with {"add_action"} it matches the argument list of add_action('init', 'cb').
   */
  public static PsiElementPattern.Capture<PsiElement> getHookMethodParameterListCapture(String[] methodNames) {
    PsiElementPattern.Capture<PsiElement> functionCallCapture = PlatformPatterns.psiElement(PhpElementTypes.FUNCTION_CALL)
      .with(new PsiNamePatternCondition<PsiElement>("withFunctionCallName", StandardPatterns.string().oneOf(methodNames)) {
        @Override
        public String getPropertyValue(@NotNull Object o) {
          // Elements that are not FunctionReference yield null and so never match the name
          // condition.
          return o instanceof FunctionReference ? ((FunctionReference)o).getName() : null;
        }
      });
    return PlatformPatterns.psiElement().withElementType(PhpElementTypes.PARAMETER_LIST).withParent(functionCallCapture);
  }

  @Nullable
  public static WPHook getPotentialHookFromRegistration(@Nullable PsiElement psiElement, boolean stringLiteralOnly) {
    // MethodReference is a kind of FunctionReference, so a call such as $obj->add_action('x') is
    // excluded here explicitly.
    if (psiElement instanceof FunctionReference reference) {
      if (psiElement instanceof MethodReference) {
        return null;
      }
      final String functionName = reference.getName();
      final WPHookType type = WPHookType.findByRegistrationMethod(functionName);
      if (type == null) {
        return null;
      }
      final WPHookName hookName = getHookNameFromRegistration(reference, stringLiteralOnly);
      if (hookName == null) {
        return null;
      }
      return new WPHook(hookName, type);
    }
    return null;
  }

  @Nullable
  public static WPHook getPotentialHookFromInvocation(@Nullable PsiElement psiElement, boolean stringLiteralOnly) {
    if (psiElement instanceof FunctionReference reference) {
      if (psiElement instanceof MethodReference) {
        return null;
      }
      final String functionName = reference.getName();
      final WPHookType type = WPHookType.findByInvocationMethod(functionName);
      if (type == null) {
        return null;
      }
      final WPHookName hookName = getHookNameFromInvocation(reference, stringLiteralOnly);
      if (hookName == null) {
        return null;
      }
      return new WPHook(hookName, type);
    }
    return null;
  }

  /**
   * Registration and invocation calls both carry the hook name in their first argument, so both
   * delegate to the same parser.
   */
  @Nullable
  private static WPHookName getHookNameFromRegistration(FunctionReference reference, boolean stringLiteralOnly) {
    return getHookNameFromFirstParameter(reference, stringLiteralOnly);
  }

  @Nullable
  public static WPHookName getHookNameFromInvocation(FunctionReference reference, boolean stringLiteralOnly) {
    return getHookNameFromFirstParameter(reference, stringLiteralOnly);
  }

  @Nullable
  private static WPHookName getHookNameFromFirstParameter(FunctionReference reference, boolean stringLiteralOnly) {
    // A call with no arguments has no hook.
    final PsiElement parameter = reference.getParameter(0);
    if (parameter == null) {
      return null;
    }
    // Level 0 marks the argument itself; nested concatenation operands get higher levels, which
    // the fallback at the end of parseHookElement depends on.
    final List<WPHookNamePart> s = parseHookElement(parameter, 0, stringLiteralOnly);
    if (s == null) {
      if (!stringLiteralOnly) {
        LOG.debug("Found no hook description in " + parameter.getText());
      }
      return null;
    }
    final WPHookName name = new WPHookName(s);
    // In literal-only mode a name survives only if all its parts are literal text, so any name
    // with an expression part is rejected here.
    if (stringLiteralOnly && !name.isPureString()) {
      return null;
    }
    return name;
  }

  @Nullable
  private static List<WPHookNamePart> parseHookElement(@Nullable PsiElement element, int level, boolean stringLiteralOnly) {
    if (element == null) {
      return null;
    }
    if (element instanceof StringLiteralExpression) {
      String text = ((StringLiteralExpression)element).getContents();
      // Names that span several lines are rejected.
      if (text.contains("\n")) {
        return null;
      }
      if (element.getChildren().length == 0) {
        return Collections.singletonList(new WPHookNamePart(text, true));
      }
      // In literal-only mode an interpolated string falls through to the final check, which
      // returns null for it.
      if (!stringLiteralOnly) {
        ASTNode node = element.getNode();
        ASTNode[] nodes = node.getChildren(null);
        List<WPHookNamePart> result = new ArrayList<>(nodes.length);
        final Collection<IElementType> ignoredTypes = Arrays.asList(PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE,
                                                                    PhpTokenTypes.DOLLAR_LBRACE, PhpTokenTypes.chLDOUBLE_QUOTE,
                                                                    PhpTokenTypes.chRDOUBLE_QUOTE);
        // In an interpolated string, composite children become expression parts and STRING_LITERAL
        // tokens become text parts. Braces and quotes are dropped. Any other token type aborts the
        // whole name with a warning.
        for (ASTNode astNode : nodes) {
          final IElementType type = astNode.getElementType();
          final WPHookNamePart part;
          if (astNode instanceof CompositeElement) {
            part = new WPHookNamePart(astNode.getText(), false);
          }
          else if (type == PhpTokenTypes.STRING_LITERAL) {
            part = new WPHookNamePart(astNode.getText(), true);
          }
          else if (ignoredTypes.contains(type)) {
            continue;
          }
          else {
            LOG.warn(new IllegalArgumentException("Unexpected type " + type));
            return null;
          }
          result.add(part);
        }
        return result;
      }
    }
    else if (element instanceof BinaryExpression &&
             element.getNode().getElementType() == PhpElementTypes.CONCATENATION_EXPRESSION) {
      final IElementType operation = ((BinaryExpression)element).getOperationType();
      // Only the concat operator is accepted; a null left side aborts at once.
      if (operation != PhpTokenTypes.opCONCAT) {
        return null;
      }
      List<WPHookNamePart> left = parseHookElement(((BinaryExpression)element).getLeftOperand(), level + 1, stringLiteralOnly);
      if (left == null) {
        return null;
      }
      List<WPHookNamePart> right = parseHookElement(((BinaryExpression)element).getRightOperand(), level + 1,
                                                    stringLiteralOnly);
      // When the right side cannot be parsed, control falls through to the fallback below, which
      // turns the whole nested concatenation into one expression part at level above 0, or returns
      // null at the top level.
      if (right != null) {
        List<WPHookNamePart> result = new ArrayList<>(left.size() + right.size());
        result.addAll(left);
        result.addAll(right);
        return result;
      }
    }
    // Only an operand nested in a concatenation, outside literal-only mode and with a composite
    // node, becomes an opaque part holding its source text. A top-level non-literal argument such
    // as do_action($name) therefore yields no hook name.
    if (level > 0 && !stringLiteralOnly && element.getNode() instanceof CompositeElement) {
      return Collections.singletonList(new WPHookNamePart(element.getText(), false));
    }
    return null;
  }

  /**
   * A pure literal name is returned as is; otherwise each expression part becomes "***". For
   * example, 'save_' . $type renders as "save_***".
   */
  @NotNull
  static String createStarredPresentation(WPHookName name) {
    final String pureStringText = name.getPureStringText();
    if (pureStringText != null) {
      return pureStringText;
    }
    StringBuilder sb = new StringBuilder();
    for (WPHookNamePart part : name.getParts()) {
      if (part.isStringValue()) {
        sb.append(part.getText());
      }
      else {
        sb.append("***");
      }
    }
    return sb.toString();

  }

  /**
   * Like the starred form, but each expression part keeps its source text in braces, so 'save_' .
   * $type renders as "save_{$type}".
   */
  static String createDescriptivePresentation(WPHookName name) {
    final String pureStringText = name.getPureStringText();
    if (pureStringText != null) {
      return pureStringText;
    }
    StringBuilder sb = new StringBuilder();
    for (WPHookNamePart part : name.getParts()) {
      if (part.isStringValue()) {
        sb.append(part.getText());
      }
      else {
        sb.append('{').append(part.getText()).append('}');
      }
    }
    return sb.toString();

  }

  @SuppressWarnings("unused")
  public static boolean isRegistration(PsiElement element) {
    // Climbs from the literal to its parameter list and then to the call, and requires a
    // registration with a purely literal name. It does not check which argument the literal is;
    // isHookRegistration adds the first-argument check.
    StringLiteralExpression hookName = ObjectUtils.tryCast(element, StringLiteralExpression.class);
    if (hookName != null) {
      WPHook registration = getPotentialHookFromRegistration(functionReferenceFromStringLiteral(hookName), true);
      return registration != null;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public static boolean isHookRegistration(PsiElement element) {
    return WPHookCallbackReferenceContributor.isIthParameter(element, 0) && isRegistration(element);
  }

  @SuppressWarnings("unused")
  public static boolean isInvocation(PsiElement element) {
    StringLiteralExpression hookName = ObjectUtils.tryCast(element, StringLiteralExpression.class);
    if (hookName != null) {
      WPHook registration = getPotentialHookFromInvocation(functionReferenceFromStringLiteral(hookName), true);
      return registration != null;
    }
    return false;
  }

  @SuppressWarnings("unused")
  public static boolean isHookInvocation(PsiElement element) {
    return WPHookCallbackReferenceContributor.isIthParameter(element, 0) && isInvocation(element);
  }

  /**
   * Assumes the literal sits directly in a parameter list. The grandparent may not be a call, and
   * the hook getters then return null for it.
   */
  public static @Nullable PsiElement functionReferenceFromStringLiteral(@NotNull StringLiteralExpression hookName) {
    PsiElement paramList = hookName.getParent();
    if (paramList != null) {
      return paramList.getParent();
    }
    return null;
  }

  public static @NotNull Stream<StringLiteralExpression> getHookUsages(@NotNull StringLiteralExpression hookName) {
    return getHookUsages(hookName, GlobalSearchScope.allScope(hookName.getProject()));
  }


  /**
   * Mode ALL collects every call whose first argument parses to the same name, whether it is a
   * registration or an invocation. Calls whose first argument is not a plain string literal are
   * then dropped. A literal that is not a hook call gives an empty stream.
   */
  public static @NotNull Stream<StringLiteralExpression> getHookUsages(@NotNull StringLiteralExpression hookName,
                                                                       @NotNull SearchScope scope) {
    return WPHookRegistrationLineMarkerProvider
      .collectHookInteractions(functionReferenceFromStringLiteral(hookName), WPHookRegistrationLineMarkerProvider.MyHookInteractionsCollector.Mode.ALL, scope).stream()
      .map(fr -> ObjectUtils.tryCast(fr.getParameter(0), StringLiteralExpression.class))
      .filter(Objects::nonNull);
  }
}
