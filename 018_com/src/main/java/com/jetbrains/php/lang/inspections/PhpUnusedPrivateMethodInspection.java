/*
 * Reports private methods of a class that nothing inside that same class appears to call,
 * anchoring the problem on the method name with a quick fix that removes the method. The visitor
 * built by buildVisitor checks each private method. Constructors and __clone are checked only when
 * their skip options are off, by looking for a `new` or a `clone` of the class. Every other name
 * goes to a by-name search. Each search runs a fresh PhpReferenceSearchVisitor over the class's
 * own tree and stops early through its shared found flag. OptionsPanel writes the two skip fields
 * directly as its check boxes change.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedPrivateMethodInspection extends PhpInspection {
  /**
   * In IntelliJ problem descriptions #ref is replaced by the text of the highlighted element, here
   * the method name.
   */
  private static final String DESCRIPTION_TEMPLATE = "Unused private method #ref";
  /**
   * One shared array of fixes is passed with every registered problem; the fix deletes the
   * enclosing Method element.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    new PhpRemoveStatementQuickFix("method", Method.INSTANCEOF)
  };

  /**
   * When true, private constructors are never reported; when false, one is reported only if no
   * `new` of this class appears inside the class itself.
   */
  public boolean SKIP_CONSTRUCT_METHOD = true;
  /**
   * Same rule for a private __clone, which is reported only if no `clone` of a value typed as this
   * class appears inside the class.
   */
  public boolean SKIP_CLONE_METHOD = true;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // The problem is anchored on the name element, so a method without one cannot be reported
        // and is skipped.
        PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(method);
        if (namePsiElement == null) {
          return;
        }

        if (method.getAccess().isPrivate()) {
          CharSequence name = method.getNameCS();

          PhpClass clazz = method.getContainingClass();
          // Methods with no containing class and methods declared in a trait are never reported.
          if (clazz == null || clazz.isTrait()) {
            return;
          }

          Method.MethodType methodType = method.getMethodType(false);
          if (methodType == Method.MethodType.CONSTRUCTOR) {
            if (!SKIP_CONSTRUCT_METHOD && !isObjectCreationExist(clazz)) {
              registerProblem(namePsiElement);
            }
          } else if (PhpLangUtil.equalsMethodNames("__clone", name)) {
            if (!SKIP_CLONE_METHOD && !isObjectCloneExist(clazz)) {
              registerProblem(namePsiElement);
            }
          } else if (!isMethodUsed(clazz, name)) {
            registerProblem(namePsiElement);
          }
        }
      }

      private void registerProblem(@NotNull PsiElement namePsiElement) {
        holder.registerProblem(
          namePsiElement,
          DESCRIPTION_TEMPLATE,
          ProblemHighlightType.LIKE_UNUSED_SYMBOL,
          FIXES
        );
      }
    };
  }

  private static boolean isObjectCreationExist(@NotNull final PhpClass clazz) {
    final String fqn = clazz.getFQN();
    final PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference reference = expression.getClassReference();
        // Matches a `new` whose class reference has the same FQN as this class, as compared by
        // equalsClassNames.
        if (reference != null && PhpLangUtil.equalsClassNames(fqn, reference.getFQN())) {
          foundRef.set(true);
        }

        // Calling super keeps the walk going into nested parts, such as the constructor arguments
        // of this `new`.
        super.visitPhpNewExpression(expression);
      }
    };

    // Only the class's own subtree is walked, so uses from other classes or files never count.
    clazz.accept(visitor);
    return visitor.isReferenceFound();
  }

  private static boolean isObjectCloneExist(@NotNull final PhpClass clazz) {
    final String fqn = clazz.getFQN();
    final PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        final ASTNode node = expr.getNode();
        // UnaryExpression covers several operators, and only nodes of the clone-expression type
        // are inspected.
        if (node != null && node.getElementType() ==  PhpElementTypes.CLONE_EXPRESSION) {
          PhpPsiElement value = expr.getValue();
          if (value instanceof PhpTypedElement) {
            PhpType phpType = ((PhpTypedElement) value).getType();
            // A value with several possible types counts if any one matches; for example, `clone
            // $x` with $x typed A|B counts as a clone of both A and B.
            for (String type : phpType.getTypes()) {
              if (PhpLangUtil.equalsClassNames(type, fqn)) {
                foundRef.set(true);
              }
            }
          }
        }

        super.visitPhpUnaryExpression(expr);
      }
    };

    clazz.accept(visitor);
    return visitor.isReferenceFound();
  }

  private static boolean isMethodUsed(@NotNull final PhpClass clazz, final CharSequence methodName) {
    final PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Matching is by name only, whatever the receiver is, so `$other->helper()` on an
        // unrelated object still counts as a use of the private helper.
        if (PhpLangUtil.equalsMethodNames(methodName, reference.getCanonicalText())) {
          foundRef.set(true);
        }

        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
        // A string counts only as a callback argument inside a function call; for example,
        // 'helper' in `[$this, 'helper']` passed at a parameter that the call treats as a
        // callback.
        FunctionReference function = PhpPsiUtil.getParentByCondition(expression, true, FunctionReference.INSTANCEOF);
        if (function != null) {
          PsiElement selectedParameter = PhpCallbackFunctionUtil.getParentParameterElement(expression);
          if (selectedParameter != null) {
            if (isMethodCallbackCall(function, selectedParameter)) {
              // The literal's text is compared with the method name in the same way as ordinary
              // method references.
              if (PhpLangUtil.equalsMethodNames(methodName, PhpCodeInsightUtil.toString(expression))) {
                foundRef.set(true);
              }
            }
          }
        }
      }

      private boolean isMethodCallbackCall(@NotNull FunctionReference function, @NotNull PsiElement selectedParameter) {
        final int selectedIndex = PhpCallbackFunctionUtil.getSelectedParameterIndex(selectedParameter);

        // Accepts a parameter the call treats as a method callback, or an array literal placed
        // where the call expects a function callback, which is the array form of a method
        // callable.
        return PhpCallbackFunctionUtil.isMethodCallbackFunction(function, selectedIndex) ||
               (selectedParameter instanceof ArrayCreationExpression &&
                PhpCallbackFunctionUtil.isFunctionCallbackFunction(function, selectedIndex));
      }
    };

    clazz.accept(visitor);
    return visitor.isReferenceFound();
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox constructMethodCheckBox;
    private JCheckBox cloneMethodCheckBox;

    public OptionsPanel() {
      // This must run first, because it creates the panel and both check boxes that the lines
      // below use.
      $$$setupUI$$$();

      // Each box starts from the current field value, and its listener writes every change back,
      // so the inspection's public fields hold the settings; as an inner class the panel reaches
      // them directly.
      constructMethodCheckBox.setSelected(SKIP_CONSTRUCT_METHOD);
      constructMethodCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          SKIP_CONSTRUCT_METHOD = constructMethodCheckBox.isSelected();
        }
      });

      cloneMethodCheckBox.setSelected(SKIP_CLONE_METHOD);
      cloneMethodCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          SKIP_CLONE_METHOD = cloneMethodCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    // Form layout: two check boxes stacked above a vertical spacer.
    private void $$$setupUI$$$() {
      final JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // A grid of 3 rows and 2 columns with no insets.
      panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));

      final JCheckBox cloneBox = new JCheckBox();
      cloneMethodCheckBox = cloneBox;
      cloneBox.setText("Don't report method __clone usage");
      panel.add(cloneBox, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null));

      panel.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));

      final JCheckBox constructBox = new JCheckBox();
      constructMethodCheckBox = constructBox;
      constructBox.setText("Don't report method __construct usage");
      // This has no lasting effect, since the constructor sets the box from SKIP_CONSTRUCT_METHOD
      // after this method returns.
      constructBox.setSelected(false);
      panel.add(constructBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }
  }

  // Stops descending into the tree once a matching reference has been found.
  private abstract static class PhpReferenceSearchVisitor extends PhpRecursiveElementVisitor {
    /**
     * The flag is wrapped in a Ref so the anonymous subclasses can set it from their visit
     * methods. It starts false and is never reset, so each search needs a new visitor.
     */
    protected final Ref<Boolean> foundRef = Ref.create(false);

    public boolean isReferenceFound() {
      return foundRef.get();
    }

    @Override
    public void visitElement(PsiElement element) {
      // Once a match is found, no further elements are descended into, which ends the walk early.
      if (!foundRef.get()) {
        super.visitElement(element);
      }
    }
  }
}
