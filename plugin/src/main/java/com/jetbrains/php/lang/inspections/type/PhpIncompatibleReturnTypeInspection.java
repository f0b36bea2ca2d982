/*
 * Checks each return statement against the return type its enclosing function declares in its
 * signature and PHPDoc. The visitor finds the function and splits the returned expression into the
 * expressions it can evaluate to, using collectArgumentsContributingToReturnType. It infers a type
 * for each and registers a problem, with quick fixes, for every one the declared type cannot
 * accept, unless the function looks like a generator. STRICT_TYPE_CHECKING is edited through
 * OptionsPanel. When on, it applies the stricter rules of PhpStrictTypeCheckingInspection to
 * scalar declared types and stops null from being ignored.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInconsistentReturnPointsInspection;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpExtendReturnTypeQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIncompatibleReturnTypeInspection extends PhpInspection {
  /**
   * The flag is read on every visited return, so a change made in the options panel affects later
   * checks by this inspection instance.
   */
  public boolean STRICT_TYPE_CHECKING = false;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // The upward search stops at a class or namespace, so a return outside any function body
        // finds no function and is not checked.
        final Condition<PsiElement> stopAt = Conditions.or(PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        final Function function = (Function)PhpPsiUtil.getParentByCondition(returnStatement, true, Function.INSTANCEOF, stopAt);
        if (function != null) {
          final Project project = returnStatement.getProject();
          // Signature and PHPDoc types are merged into one union, resolved relative to the
          // function's location.
          final PhpType declaredType = new PhpType().add(function.getDeclaredType()).add(function.getDocType()).globalLocationAware(function);
          final List<PsiElement> arguments = collectArguments(returnStatement);
          for (PsiElement argument : arguments) {
            PhpType inferredType;
            if (argument instanceof PhpTypedElement) {
              inferredType = ((PhpTypedElement)argument).getType().globalLocationAware(argument);
              // The condition of a short ternary is returned only where it is true: never null or false.
              if (argument.getParent() instanceof TernaryExpression ternary && ternary.isShort() && ternary.getCondition() == argument) {
                inferredType = inferredType.filterNull().filterFalse();
              }
              // Outside strict mode null is always removed, so returning a nullable value from a
              // function declaring a non-null type is not reported for the null part.
              if (!STRICT_TYPE_CHECKING) {
                inferredType = inferredType.filterNull();
              }
            }
            else if (argument == null) {
              // The single null entry from a bare return stands for void.
              inferredType = PhpType.VOID;
            }
            else {
              // Arguments without a type are skipped entirely.
              inferredType = null;
            }
            if (inferredType != null && !canAccept(project, declaredType, inferredType)) {
              if (!isGenerator(function, declaredType)) {
                final String ns = function.getNamespaceName();
                // With several candidate expressions the problem goes on the one that fails. With
                // one candidate, or for a bare return, it goes on the whole return statement. So
                // for return $c ? $x : $y; only the failing branch is marked. Batch runs use a
                // fixed message without types.
                holder.registerProblem(
                  (arguments.size() != 1) && (argument != null) ? argument : returnStatement,
                  isOnTheFly
                  ? PhpBundle.message(
                    "inspection.incompatible.return.type",
                    declaredType.toStringRelativized(ns),
                    inferredType.toStringRelativized(ns)
                  )
                  : PhpBundle.message(
                    "inspection.incompatible.return.type.batch"
                  ),
                  getQuickFixes(function, declaredType, inferredType)
                );
              }
            }
          }
        }
      }

      // Strict rules apply only when the flag is on and the declared type is scalar. Everything
      // else, including class types, goes through convertibility resolved with the project index.
      private boolean canAccept(@NotNull Project project, @NotNull PhpType declaredType, @NotNull PhpType inferredType) {
        return STRICT_TYPE_CHECKING && PhpStrictTypeCheckingInspection.isScalar(declaredType)
               ? PhpStrictTypeCheckingInspection.canAccept(declaredType, inferredType)
               : declaredType.isConvertibleFrom(inferredType, PhpIndex.getInstance(project));
      }

      // Returns inside a generator are not compared with its declared type. The first test matches
      // a declared generator type directly. The weaker PROBABLY_GENERATOR_TYPE match counts only
      // when the function's inferred type also contains a generator type.
      private boolean isGenerator(@NotNull Function function, @NotNull PhpType declaredType) {
        return PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, declaredType) ||
               (PhpType.intersects(PhpInconsistentReturnPointsInspection.PROBABLY_GENERATOR_TYPE, declaredType) &&
                PhpType.intersects(PhpInconsistentReturnPointsInspection.GENERATOR_TYPE, function.getInferredType()));
      }

      // With a PHPDoc @return tag, both a change fix and an extend fix are offered, and the extend
      // fix declares the union of the declared and inferred types. Without the tag, a change fix
      // is offered only when the inferred type has exactly one member, and otherwise no fix at
      // all.
      private LocalQuickFix[] getQuickFixes(@NotNull Function function, @NotNull PhpType declaredType, @NotNull PhpType inferredType) {
        List<LocalQuickFix> fixes = ContainerUtil.newSmartList();
        final PhpDocComment phpDoc = function.getDocComment();
        if (phpDoc != null && phpDoc.getReturnTag() != null) {
          fixes.add(new PhpChangeReturnTypeQuickFix(function.getProject(), declaredType, inferredType));
          fixes.add(new PhpExtendReturnTypeQuickFix(declaredType, new PhpType().add(declaredType).add(inferredType)));
        }
        else if (inferredType.getTypes().size() == 1) {
          fixes.add(new PhpChangeReturnTypeQuickFix(function.getProject(), declaredType, inferredType));
        }
        return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
      }
    };
    return visitor;
  }

  @NotNull
  static List<PsiElement> collectArguments(@NotNull PhpReturn returnStatement) {
    // A bare return gives one null entry, which the callers check as void.
    final PsiElement argument = returnStatement.getArgument();
    // For a bare return the result is a singleton list, which cannot be modified by callers.
    return argument == null ? Collections.singletonList(null) : collectArgumentsContributingToReturnType(argument);
  }

  /** Whether the function's declared return type is void. */
  public static boolean isVoidDeclaredType(@NotNull Function function) {
    PhpReturnType returnType = function.getReturnType();
    return returnType != null && PhpType.VOID.equals(returnType.getDeclaredType());
  }

  /** The expressions a returned expression may evaluate to: the branches of ?: and ??, without parentheses. */
  @NotNull
  public static List<PsiElement> collectArgumentsContributingToReturnType(@Nullable PsiElement argument) {
    final List<PsiElement> arguments = ContainerUtil.newSmartList();
    if (argument == null) return arguments;
    // The deque works as a stack. Each expression is popped, wrappers are replaced by their parts,
    // and anything else is collected as a leaf. Parts are pushed in order, so later branches come
    // out first: return $a ? $b : $c; yields [$c, $b], and $x ?? $y yields [$y, $x].
    final Deque<PsiElement> expressions = ContainerUtil.newLinkedList(argument);
    while (!expressions.isEmpty()) {
      PsiElement expression = expressions.pop();
      if (expression instanceof ParenthesizedExpression) {
        PhpPsiElement unparenthesized = ((ParenthesizedExpression)expression).unparenthesize();
        if (!(unparenthesized instanceof ParenthesizedExpression)) {
          expressions.push(unparenthesized);
        }
      }
      else if (expression instanceof TernaryExpression) {
        // Only the two variants are pushed; the ternary's condition itself is not collected here.
        expressions.push(((TernaryExpression)expression).getTrueVariant());
        expressions.push(((TernaryExpression)expression).getFalseVariant());
      }
      else if (PhpPsiUtil.isOfType(expression, PhpElementTypes.COALESCE_EXPRESSION)) {
        // Either operand of ?? can be the result, so both are explored.
        expressions.push(((BinaryExpression)expression).getLeftOperand());
        expressions.push(((BinaryExpression)expression).getRightOperand());
      }
      else {
        arguments.add(expression);
      }
    }
    return arguments;
  }

  /**
   * A non-static inner class: it reads and writes the enclosing inspection's STRICT_TYPE_CHECKING,
   * so each panel is bound to one inspection instance.
   */
  public class OptionsPanel {

    private JPanel myOptionsPanel;
    private JCheckBox myStrictTypeChecking;

    public OptionsPanel() {
      super();
      setupUi();

      // The initial state comes from the flag, and the listener keeps the flag in step with every
      // later toggle.
      myStrictTypeChecking.setSelected(STRICT_TYPE_CHECKING);
      myStrictTypeChecking.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          STRICT_TYPE_CHECKING = myStrictTypeChecking.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    private void setupUi() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // The grid has two rows in one column: the checkbox on top and a spacer below it.
      panel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox checkBox = new JBCheckBox();
      myStrictTypeChecking = checkBox;
      // The checkbox label is read from the PhpBundle resource bundle and may carry a mnemonic
      // marker.
      loadButtonText(checkBox, ResourceBundle.getBundle("messages/PhpBundle")
        .getString("inspection.incompatible.return.type.strict.type.checking"));
      panel.add(checkBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

    // '&' marks the mnemonic character, "&&" stands for a literal ampersand
    private void loadButtonText(AbstractButton button, String text) {
      // Trace of "a&b&c": the first '&' makes 'b' the mnemonic at index 1, and the second '&' is
      // simply removed, giving the text "abc". "A&&B" gives "A&B" with no mnemonic, and a trailing
      // '&' is dropped.
      StringBuffer result = new StringBuffer();
      boolean hasMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          // Skips the marker. The character after it is appended below whether or not it becomes
          // the mnemonic.
          i++;
          if (i == text.length()) {
            break;
          }
          if (!hasMnemonic && text.charAt(i) != '&') {
            hasMnemonic = true;
            mnemonic = text.charAt(i);
            // This is the position in the output text, which differs from the input position once
            // earlier markers have been removed.
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      button.setText(result.toString());
      if (hasMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  /**
   * Builds a new panel on each call, and each one writes to this inspection's flag.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }
}
