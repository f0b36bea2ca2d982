/*
 * Reports private PHP methods that nothing appears to call, offering a quick fix that removes the
 * method. The visitor handles each private method in a class or trait in one of three ways: a
 * constructor is reported when no `new` of the class occurs inside the class, `__clone` is
 * reported when no clone of a value typed as the class occurs inside it, and any other method is
 * reported when a reference search finds nothing. For traits, that search covers every class and
 * trait that uses it, directly or indirectly. The two skip flags turn off the constructor and
 * clone checks, and the options panel writes straight into them.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveStatementQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedPrivateMethodInspection extends PhpInspection {

  /**
   * Caps the recursion in processTraitUsage so that a long chain of traits using traits cannot
   * recurse without limit.
   */
  private static final int MAX_TRAIT_INVESTIGATION_DEPTH = 20;

  /**
   * Both flags default to true, so constructor and clone checks run only after the user clears
   * them; visitPhpMethod reads them on each visit.
   */
  public boolean SKIP_CONSTRUCT_METHOD = true;
  public boolean SKIP_CLONE_METHOD = true;

  /**
   * The #ref placeholder is filled in with the text of the highlighted name element.
   */
  private static final String DESCRIPTION_TEMPLATE = "Unused private method #ref";

  /**
   * One shared array is passed with every problem this inspection registers.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {
    new PhpRemoveStatementQuickFix("method", Method.INSTANCEOF)
  };

  /**
   * Inner, not static, so its listeners write into the enclosing inspection's flags; each panel
   * edits the instance that created it.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox cloneMethodCheckBox;
    private JCheckBox constructMethodCheckBox;

    public OptionsPanel() {
      // Must run first, since it creates the check boxes; the setSelected calls below then
      // override the false default that it sets on the constructor box.
      $$$setupUI$$$();
      constructMethodCheckBox.setSelected(SKIP_CONSTRUCT_METHOD);
        constructMethodCheckBox.getModel().addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            SKIP_CONSTRUCT_METHOD = constructMethodCheckBox.isSelected();
          }
        });
      cloneMethodCheckBox.setSelected(SKIP_CLONE_METHOD);
        cloneMethodCheckBox.getModel().addChangeListener(new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            SKIP_CLONE_METHOD = cloneMethodCheckBox.isSelected();
          }
        });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    // Builds the form layout: two option check boxes above a vertical spacer
    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // Three rows and two columns: construct box in row 0, clone box in row 1 spanning both
      // columns, spacer in row 2, column 1 (the first four GridConstraints arguments are row,
      // column, row span, column span).
      panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));

      JCheckBox cloneBox = new JCheckBox();
      cloneMethodCheckBox = cloneBox;
      cloneBox.setText("Don't report method __clone usage");
      panel.add(cloneBox, new GridConstraints(1, 0, 1, 2, 8, 0, 3, 0, null, null, null));

      panel.add(new Spacer(), new GridConstraints(2, 1, 1, 1, 0, 2, 1, 6, null, null, null));

      JCheckBox constructBox = new JCheckBox();
      constructMethodCheckBox = constructBox;
      constructBox.setText("Don't report method __construct usage");
      constructBox.setSelected(false);
      panel.add(constructBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethod(Method method) {
        PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(method);

        // A missing or empty name means there is nothing to highlight, so the method is skipped.
        if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
          return;
        }

        if (!method.getAccess().isPrivate()) {
          return;
        }

        CharSequence name = method.getNameCS();
        PhpClass clazz = method.getContainingClass();
        // Private methods outside any class (or trait) are ignored.
        if (clazz == null) {
          return;
        }

        Method.MethodType methodType = method.getMethodType(false);
        if (methodType == Method.MethodType.CONSTRUCTOR) {
          if (!SKIP_CONSTRUCT_METHOD && !isObjectCreationExist(clazz)) {
            registerProblem(namePsiElement);
          }
        }
        else if (PhpLangUtil.equalsMethodNames("__clone", name)) {
          if (!SKIP_CLONE_METHOD && !isObjectCloneExist(clazz)) {
            registerProblem(namePsiElement);
          }
        }
        else {
          SearchScope searchScope = constructSearchScope(clazz);
          // The processor accepts the first reference it sees, so the search stops as soon as one
          // call is found and hasRefs is true.
          boolean hasRefs = PhpPsiUtil.hasReferencesInSearchScope(searchScope, method, new CommonProcessors.FindProcessor<PsiReference>() {
            @Override
            protected boolean accept(PsiReference psiReference) {
              return true;
            }
          });

          if (!hasRefs) {
            registerProblem(namePsiElement);
          }
        }

      }

      @NotNull
      private SearchScope constructSearchScope(@NotNull PhpClass clazz) {
        // A trait's private method may be called from any class that uses the trait
        if (clazz.isTrait()) {
          // The set starts with the trait itself and doubles as the visited set for
          // processTraitUsage.
          HashSet<PhpClass> allUsages = ContainerUtil.newHashSet(clazz);
          processTraitUsage(clazz, allUsages, 0);

          return new LocalSearchScope(allUsages.toArray(new PsiElement[allUsages.size()]));
        }

        // A class's own private method may be called from the traits it uses, so their bodies are
        // searched along with the class.
        return new LocalSearchScope(clazz).union(new LocalSearchScope(clazz.getTraits()));
      }

      // Adds every user of the trait to allUsages, recursing only into users that are themselves
      // traits. Example: trait A used by trait B, used by class C; depth 0 adds B, then B is a
      // trait, so depth 1 adds C. Entries already present are skipped, which stops cycles from
      // looping.
      private void processTraitUsage(@NotNull PhpClass clazz, @NotNull Collection<PhpClass> allUsages, int depth) {
        Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getTraitUsages(clazz);
        for (PhpClass aClass : classes) {
          if (!allUsages.contains(aClass)) {
            allUsages.add(aClass);
            if (depth < MAX_TRAIT_INVESTIGATION_DEPTH && aClass.isTrait()) {
              processTraitUsage(aClass, allUsages, depth + 1);
            }
          }
        }
      }

      private void registerProblem(@NotNull PsiElement namePsiElement) {
        holder
          .registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
      }
    };
  }

  /**
   * Base for the two in-class searches; subclasses set foundRef when they match, and a Ref lets
   * the anonymous subclasses update that flag.
   */
  private static abstract class PhpReferenceSearchVisitor extends PhpRecursiveElementVisitor {
    protected final Ref<Boolean> foundRef = new Ref<Boolean>(false);

    public boolean isReferenceFound() {
      return foundRef.get();
    }

    @Override
    public void visitElement(PsiElement element) {
      // Once a match is found, descent into further children stops, which ends the walk early.
      if (!foundRef.get()) {
        super.visitElement(element);
      }
    }
  }

  /**
   * Looks only inside the class's own subtree for a `new` whose class reference has the same FQN.
   */
  private static boolean isObjectCreationExist(@NotNull PhpClass clazz) {
    final String fqn = clazz.getFQN();

    PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference reference = expression.getClassReference();
        if (reference != null && PhpLangUtil.equalsClassNames(fqn, reference.getFQN())) {
          foundRef.set(true);
        }
        // Still descends, so `new` expressions nested in the arguments are checked too.
        super.visitPhpNewExpression(expression);
      }
    };

    clazz.accept(visitor);
    return visitor.isReferenceFound();
  }

  /**
   * Matches clone expressions inside the class whose operand type includes the class's FQN; for a
   * union type, one matching member is enough.
   */
  private static boolean isObjectCloneExist(@NotNull PhpClass clazz) {
    final String fqn = clazz.getFQN();

    PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        ASTNode node = expr.getNode();
        if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
          PhpPsiElement value = expr.getValue();

          if (value instanceof PhpTypedElement) {
            PhpType phpType = ((PhpTypedElement)value).getType();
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

  /**
   * Builds a fresh panel on each call, bound to this inspection's flags.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }
}
