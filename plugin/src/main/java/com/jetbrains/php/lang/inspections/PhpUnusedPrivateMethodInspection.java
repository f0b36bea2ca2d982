/*
 * Reports private PHP methods that nothing refers to, and offers a quick fix that removes them.
 * The visitor checks each private method that has a non-empty name. Constructors and __clone are
 * governed by two options and count as used only when a `new` or a clone of the class appears
 * inside the class body. Any other method is searched for references in a local scope: for a
 * class, the class plus the traits it uses; for a trait, the trait plus every class that uses it,
 * followed through nested traits. The two public flags hold the options, and the options panel's
 * checkboxes write them back. A static helper answers the same reference question for other
 * callers while ignoring references inside one given method.
 */
package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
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
import com.jetbrains.php.PhpBundle;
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

import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedPrivateMethodInspection extends PhpInspection {
  /**
   * Cap on how far nested trait usages are followed: users found at this depth are still added to
   * the scope, but their own users are not searched.
   */
  private static final int MAX_TRAIT_INVESTIGATION_DEPTH = 20;
  private static final String DESCRIPTION_TEMPLATE = PhpBundle.message("inspection.unused.private.method.problem.batch");
  /** Removes a method (the fix of this inspection), for callers that remove methods themselves. */
  public static final PhpRemoveStatementQuickFix BATCH_FIX = new PhpRemoveStatementQuickFix("method", Method.INSTANCEOF);
  /**
   * One fix instance is shared by every reported problem.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[] {BATCH_FIX};
  /**
   * When true, the default, private constructors are never reported; the options panel writes this
   * field.
   */
  public boolean SKIP_CONSTRUCT_METHOD = true;
  /**
   * When true, the default, a private __clone is never reported; the options panel writes this
   * field.
   */
  public boolean SKIP_CLONE_METHOD = true;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    final PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        final PsiElement namePsiElement = method.getNameIdentifier();
        // With no name to highlight, nothing is reported.
        if (namePsiElement == null || namePsiElement.getTextLength() == 0) {
          return;
        }
        if (method.getAccess().isPrivate()) {
          final CharSequence name = method.getNameCS();
          PhpClass clazz = method.getContainingClass();
          if (clazz == null) {
            return;
          }
          Method.MethodType methodType = method.getMethodType(false);
          if (methodType == Method.MethodType.CONSTRUCTOR) {
            // With the option off, a private constructor counts as used only if the class body
            // itself contains a `new` of this class's fully qualified name; either way the method
            // is not searched further.
            if (!SKIP_CONSTRUCT_METHOD && !isObjectCreationExist(clazz)) {
              registerProblem(namePsiElement);
            }
            return;
          }
          else if (PhpLangUtil.equalsMethodNames("__clone", name)) {
            // Likewise, __clone counts as used only if a clone expression typed as this class
            // appears inside the class body.
            if (!SKIP_CLONE_METHOD && !isObjectCloneExist(clazz)) {
              registerProblem(namePsiElement);
            }
            return;
          }
          final SearchScope searchScope = constructSearchScope(clazz);
          // The FindProcessor accepts every reference unconditionally, so any single hit in scope
          // makes the method count as used.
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

      // A trait's private method may be called from any class using the trait
      @NotNull
      private SearchScope constructSearchScope(@NotNull PhpClass clazz) {
        if (clazz.isTrait()) {
          // The trait seeds the set, so the recursion below never adds it again.
          final HashSet<PhpClass> allUsages = ContainerUtil.newHashSet(clazz);
          processTraitUsage(clazz, allUsages, 0);
          return new LocalSearchScope(allUsages.toArray(PsiElement.EMPTY_ARRAY));
        }
        else {
          // A class's private method may be called from the bodies of the traits it uses, so those
          // traits join the class in the scope.
          return new LocalSearchScope(clazz).union(new LocalSearchScope(clazz.getTraits()));
        }
      }

      // Adds to allUsages every class that uses the trait, recursing into users that are
      // themselves traits. The contains check skips duplicates and keeps cyclic trait usage from
      // looping. Example: trait A is used by trait B, which is used by class C, giving the set {A,
      // B, C}.
      private void processTraitUsage(@NotNull PhpClass clazz, @NotNull Collection<PhpClass> allUsages, int depth) {
        final Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getTraitUsages(clazz);
        for (PhpClass aClass : classes) {
          if (!allUsages.contains(aClass)) {
            allUsages.add(aClass);
            if (depth < MAX_TRAIT_INVESTIGATION_DEPTH) {
              if (aClass.isTrait()) {
                processTraitUsage(aClass, allUsages, depth + 1);
              }
            }
          }
        }
      }

      private void registerProblem(@NotNull PsiElement namePsiElement) {
        holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, ProblemHighlightType.LIKE_UNUSED_SYMBOL, FIXES);
      }
    };
    return visitor;
  }

  /** Whether the member is referenced in its class (or the traits it uses) anywhere outside the given method. */
  public static boolean hasRefs(@NotNull PhpClassMember member, @NotNull Method except, @NotNull PhpClass clazz) {
    SearchScope scope = new LocalSearchScope(clazz).union(new LocalSearchScope(clazz.getTraits()));
    return PhpPsiUtil.hasReferencesInSearchScope(scope, member, new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        // The check is non-strict, so a reference anywhere within except, including except itself,
        // is not counted; a member used only inside that method therefore reads as unreferenced.
        return !PsiTreeUtil.isAncestor(except, reference.getElement(), false);
      }
    });
  }

  private static boolean isObjectCreationExist(@NotNull final PhpClass clazz) {
    final String fqn = clazz.getFQN();
    final PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        final ClassReference reference = expression.getClassReference();
        // The `new` target's FQN is compared by class name. Only this class's own body is visited,
        // because the visitor is passed to clazz.accept, so creations elsewhere are not seen.
        if (reference != null && PhpLangUtil.equalsClassNames(fqn, reference.getFQN())) {
          foundRef.set(true);
        }
        super.visitPhpNewExpression(expression);
      }
    };

    clazz.accept(visitor);
    return visitor.isReferenceFound();
  }

  private static boolean isObjectCloneExist(@NotNull final PhpClass clazz) {
    final String fqn = clazz.getFQN();
    final PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        ASTNode node = expr.getNode();
        // Only unary expressions of the clone element type count. The operand matches if any of
        // its resolved types names this class.
        if (node != null && node.getElementType() == PhpElementTypes.CLONE_EXPRESSION) {
          PhpPsiElement value = expr.getValue_2();
          if (value instanceof PhpTypedElement) {
            final PhpType phpType = ((PhpTypedElement)value).getType();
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

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * Being a non-static inner class, the panel's listeners write the flags of the inspection
   * instance that created it.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox constructMethodCheckBox;
    private JCheckBox cloneMethodCheckBox;

    public OptionsPanel() {
      // setupUI must run first, because it creates the checkboxes. It also leaves the constructor
      // box unchecked, which the next line overrides with the stored option.
      setupUI();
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

    private void setupUI() {
        myOptionsPanel = new JPanel();
        // The grid has three rows and two columns: the constructor box sits in row 0, the clone
        // box spans row 1, and a vertically growing spacer in row 2 keeps both boxes at the top.
        myOptionsPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        cloneMethodCheckBox = new JCheckBox();
        // ResourceBundle.getBundle and getString throw MissingResourceException if the bundle or
        // the key is absent.
        loadButtonText(cloneMethodCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.private.method.option.ignore.clone"));
        myOptionsPanel.add(cloneMethodCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        myOptionsPanel.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        constructMethodCheckBox = new JCheckBox();
        constructMethodCheckBox.setSelected(false);
        loadButtonText(constructMethodCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.unused.private.method.option.ignore.constructor"));
        myOptionsPanel.add(constructMethodCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /** @noinspection ALL */
    public JComponent getRootComponent() { return myOptionsPanel; }

      /** @noinspection ALL */
      private void loadButtonText(AbstractButton component, String text) {
          StringBuffer result = new StringBuffer();
          boolean haveMnemonic = false;
          char mnemonic = '\0';
          int mnemonicIndex = -1;
          // Strips '&' markers from the text. The first '&' followed by another character makes
          // that character the mnemonic, at its index in the stripped text; '&&' yields a literal
          // '&', and a lone trailing '&' is dropped. Example: "Ignore &clone" becomes "Ignore
          // clone", with mnemonic 'c' at index 7.
          for (int i = 0; i < text.length(); i++) {
              if (text.charAt(i) == '&') {
                  i++;
                  if (i == text.length()) break;
                  // A later '&x' marker loses its '&' but does not replace the first mnemonic.
                  if (!haveMnemonic && text.charAt(i) != '&') {
                      haveMnemonic = true;
                      mnemonic = text.charAt(i);
                      mnemonicIndex = result.length();
                  }
              }
              result.append(text.charAt(i));
          }
          component.setText(result.toString());
          // When the text has no marker, this method sets no mnemonic.
          if (haveMnemonic) {
              component.setMnemonic(mnemonic);
              component.setDisplayedMnemonicIndex(mnemonicIndex);
          }
      }
  }
}
