/*
 * Flags PHP field references with a plain-identifier name that resolve to no field on a receiver
 * that itself resolves, and offers fixes that declare the field or add an @property tag. The
 * visitor first skips receivers typed as stdClass, ArrayObject, mixed or object. It then runs a
 * reaching-definition pass over the control flow, so that reads guarded by isset() or a false
 * empty() test are not reported. Instance accesses are split into access through __get/__set,
 * write-only dynamic declaration, and the general not-found case. The first two are gated by the
 * public boolean options, which the options panel's checkbox listeners write directly and
 * resetOptions sets back to true.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddPropertyQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports field references that cannot be resolved, including access via magic methods
 * and dynamic field declarations, and offers quick-fixes to declare the field.
 */
public class PhpUndefinedFieldInspection extends PhpUndefinedMemberInspection {
  /**
   * The problem holder substitutes the reference text for #ref; on-the-fly runs append the
   * receiver type after "in ", and batch runs use the string as it stands.
   */
  private static final String UNDEFINED_FIELD_REF = "Field '#ref' not found in ";

  public static final String ADD_PROPERTY_FIX_NAME = "Add @property";

  private static final PhpAddPropertyQuickFix ADD_PROPERTY_FIX = new PhpAddPropertyQuickFix();

  /**
   * The two fixes are always offered together, and only when isClassQuickFixApplicable finds the
   * target class inside the project; otherwise an empty fix array is passed.
   */
  private static final LocalQuickFix[] FIXES = {PhpAddFieldDeclarationQuickFix.INSTANCE, ADD_PROPERTY_FIX};

  /**
   * The visitor never reports a reference whose receiver type is convertible to stdClass or
   * ArrayObject.
   */
  private static final PhpType STD_CLASS = new PhpType().add("\\stdClass");

  private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");

  /**
   * PROBLEM_1 is the message for access through a magic method, and PROBLEM_2 is the message for a
   * write-only dynamic declaration.
   */
  private static final String PROBLEM_1 = PhpBundle.message("inspection.undefined.field.problem1");
  private static final String PROBLEM_2 = PhpBundle.message("inspection.undefined.field.problem2");
  /**
   * Setting a flag to false only hides that weak warning; the visitor still returns early, so the
   * general not-found report is not issued in its place.
   */
  public boolean NOTIFY_ACCESS_VIA_MAGIC_METHOD = true;
  public boolean NOTIFY_DYNAMIC_DECLARATION = true;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(final FieldReference reference) {
        ASTNode nameNode = reference.getNameNode();
        // A missing name node, or a name that is itself a variable, cannot be checked against
        // declarations.
        if (nameNode == null || isDynamicFieldReference(nameNode)) {
          return;
        }
        final Project project = holder.getProject();
        final PhpExpression classReference = reference.getClassReference();
        final PsiElement psi = nameNode.getPsi();
        // When getDepth returns 200 for the receiver chain, a weak warning asks for the chain to
        // be split and no resolution is attempted.
        if (MemberReferenceImpl.getDepth(classReference) == 200) {
          holder.registerProblem(psi, "Call chain is too long to analyse, please break into fragments of up to 200 calls",
                                 ProblemHighlightType.WEAK_WARNING);
          return;
        }

        // A null receiver, a receiver that is not a reference, or one that resolves to nothing
        // produces no report at all.
        if (classReference instanceof PhpReference &&
            ((PhpReference) classReference).multiResolve(false).length > 0) {
          // The globalised type is checked against the fixed types through the index, and it is
          // also the type named in the not-found message.
          PhpType type = classReference.getType().global(project);
          PhpIndex index = PhpIndex.getInstance(project);
          if (STD_CLASS.isConvertibleFrom(type, index)) {
            return;
          }
          if (ARRAY_OBJECT.isConvertibleFrom(type, index)) {
            return;
          }
          // A receiver whose type relates to mixed or object this way could be any class, so it is
          // skipped.
          if (PhpType.isSubType(PhpType.MIXED, type) || PhpType.isSubType(PhpType.OBJECT, type)) {
            return;
          }

          // If the field reference itself resolves to anything, the field exists and nothing
          // further runs.
          if (reference.multiResolve(false).length == 0) {
            PhpAccessFieldByVariableInstruction accessInstruction =
              PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessFieldByVariableInstruction.class);

            if (accessInstruction != null) {
              // An access that the control-flow instruction marks as a light read is not reported.
              if (accessInstruction.getAccess().isLightRead()) {
                return;
              }

              // The pass fills both refs. The reference is dropped only when some path defines the
              // field and no path leaves it undefined. A missing instruction skips this pass and
              // continues to the reports below.
              Ref<Boolean> canBeDefined = new Ref<Boolean>(false);
              Ref<Boolean> canBeUndefined = new Ref<Boolean>(false);
              MyReachingDefinitionDFAnalyzer analyzer = new MyReachingDefinitionDFAnalyzer(accessInstruction);
              PhpDFAUtil.performReachingDefinition(accessInstruction, canBeDefined, canBeUndefined, analyzer);

              if (canBeDefined.get() && !canBeUndefined.get()) {
                return;
              }
            }

            // Only DYNAMIC references get the magic-method and dynamic-declaration handling; every
            // other kind goes straight to the not-found report.
            if (reference.getReferenceType() == PhpModifier.State.DYNAMIC) {
              // A write looks for __set on the receiver type, and anything else looks for __get.
              boolean hasMagicMethod = PhpCodeInsightUtil.hasMagicMethod(type, index,
                reference.isWriteAccess() ? "__set" : "__get");
              if (hasMagicMethod) {
                // The method returns whether or not the option is on, so turning it off silences
                // these references entirely.
                LocalQuickFix[] fixes = isClassQuickFixApplicable(project, psi) ? FIXES : LocalQuickFix.EMPTY_ARRAY;

                if (isNotifyAccessViaMagicMethod()) {
                  holder.registerProblem(psi, PROBLEM_1, ProblemHighlightType.WEAK_WARNING, fixes);
                }

                return;
              }

              PhpAccessInstruction.Access access = PhpCodeInsightUtil.getAccess(reference);
              // A write that is not also a read is treated as creating the field at runtime, not
              // as using an undefined one.
              if (access.isWrite() && !access.isRead()) {
                if (isNotifyDynamicDeclaration()) {
                  LocalQuickFix[] fixes = isClassQuickFixApplicable(project, psi) ? FIXES : LocalQuickFix.EMPTY_ARRAY;
                  holder.registerProblem(psi, PROBLEM_2, ProblemHighlightType.WEAK_WARNING, fixes);
                }

                return;
              }
            }

            // This general report uses the default highlight type, unlike the two weak warnings
            // above.
            LocalQuickFix[] fixes = isClassQuickFixApplicable(project, psi) ? FIXES : LocalQuickFix.EMPTY_ARRAY;
            holder.registerProblem(psi, isOnTheFly
                                     ? UNDEFINED_FIELD_REF + type.toStringRelativized(reference.getNamespaceName())
                                     : UNDEFINED_FIELD_REF,
                                   fixes);
          }
        }
      }

      // A VARIABLE-typed name that follows '::' counts as dynamic only if it contains a nested
      // VARIABLE, as in Class::$$name. Any other VARIABLE-typed name counts as dynamic, and names
      // of any other type return false.
      private boolean isDynamicFieldReference(@NotNull ASTNode nameNode) {
        if (PhpPsiUtil.isOfType(nameNode, PhpStubElementTypes.VARIABLE)) {
          PsiElement prevSibling = nameNode.getPsi().getPrevSibling();
          if (PhpPsiUtil.isOfType(prevSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
            PsiElement child = PhpPsiUtil.getChildOfType(nameNode.getPsi(), PhpStubElementTypes.VARIABLE);
            return child != null;
          }
          return true;
        }
        return false;
      }
    };
  }

  private boolean isNotifyAccessViaMagicMethod() {
    return NOTIFY_ACCESS_VIA_MAGIC_METHOD;
  }

  private boolean isNotifyDynamicDeclaration() {
    return NOTIFY_DYNAMIC_DECLARATION;
  }

  @Override
  public void resetOptions() {
    super.resetOptions();
    // Reset turns both notifications back on, matching the field defaults.
    NOTIFY_ACCESS_VIA_MAGIC_METHOD = true;
    NOTIFY_DYNAMIC_DECLARATION = true;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    // Each call builds a new panel whose listeners write into this inspection instance's option
    // fields.
    return new PhpUndefinedFieldInspection.OptionsPanel().getComponent();
  }

  /**
   * The class is an inner (non-static) class, so its listeners can assign the enclosing
   * inspection's flags.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JBCheckBox myNotifyAccessMagicCheckBox;
    private JBCheckBox myNotifyDynamicDeclarationCheckBox;

    public OptionsPanel() {
      // This has to run first because it creates the checkboxes that the next lines read and
      // attach listeners to.
      $$$setupUI$$$();
      myNotifyAccessMagicCheckBox.setSelected(NOTIFY_ACCESS_VIA_MAGIC_METHOD);
      // Each toggle is written to the option at once, with no apply step in between.
      myNotifyAccessMagicCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          NOTIFY_ACCESS_VIA_MAGIC_METHOD = myNotifyAccessMagicCheckBox.isSelected();
        }
      });

      myNotifyDynamicDeclarationCheckBox.setSelected(NOTIFY_DYNAMIC_DECLARATION);
      myNotifyDynamicDeclarationCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          NOTIFY_DYNAMIC_DECLARATION = myNotifyDynamicDeclarationCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    private void $$$setupUI$$$() {
      // The root panel is a grid of three rows and one column. Row 0 holds the magic-method
      // checkbox panel, row 1 holds the dynamic-declaration panel, and row 2 holds a spacer. Each
      // row panel is a grid of one row and two columns, with the checkbox followed by a spacer.
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      panel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

      Container magicPanel = new JPanel();
      magicPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel.add(magicPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      magicPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
      JBCheckBox magicCheckBox = new JBCheckBox();
      myNotifyAccessMagicCheckBox = magicCheckBox;
      // Label texts come from the PhpBundle resource bundle and are parsed for an '&' mnemonic
      // marker.
      $$$loadButtonText$$$(magicCheckBox,
                           ResourceBundle.getBundle("messages/PhpBundle")
                             .getString("inspection.undefined.field.notify.access.magic.method"));
      magicPanel.add(magicCheckBox, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));

      panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));

      Container dynamicPanel = new JPanel();
      dynamicPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
      panel.add(dynamicPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
      JBCheckBox dynamicCheckBox = new JBCheckBox();
      myNotifyDynamicDeclarationCheckBox = dynamicCheckBox;
      $$$loadButtonText$$$(dynamicCheckBox,
                           ResourceBundle.getBundle("messages/PhpBundle")
                             .getString("inspection.undefined.field.notify.dynamic.declaration"));
      dynamicPanel.add(dynamicCheckBox, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
      dynamicPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    // Sets the button text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'
    private void $$$loadButtonText$$$(AbstractButton button, String text) {
      // For example, "&Notify" gives the text "Notify" with mnemonic 'N' at index 0. "A && B"
      // gives "A & B" with no mnemonic. A trailing lone '&' is dropped, so "X&" gives "X".
      StringBuffer buffer = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int index = 0; index < text.length(); index++) {
        if (text.charAt(index) == '&') {
          // The marker is skipped, and the next character is examined and then appended like any
          // other.
          index++;
          if (index == text.length()) {
            break;
          }
          if (!haveMnemonic && text.charAt(index) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(index);
            // The mnemonic index is the position in the output text, not in the input, because
            // markers are removed.
            mnemonicIndex = buffer.length();
          }
        }
        buffer.append(text.charAt(index));
      }
      button.setText(buffer.toString());
      if (haveMnemonic) {
        button.setMnemonic(mnemonic);
        button.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  private static boolean isClassQuickFixApplicable(Project project, PsiElement element) {
    // The search includes the element itself and walks up to the enclosing member reference whose
    // class the fixes would edit.
    MemberReference reference = PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
    if (reference == null) {
      return false;
    }

    PhpClass klass = PhpQuickFixBase.resolveClass(reference, true);
    if (klass == null) {
      return false;
    }

    // Fixes are withheld when the resolved class's file is not contained in the project according
    // to ModuleUtil.
    if (!ModuleUtil.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      return false;
    }

    return true;
  }

  /**
   * The analyzer adds field-specific conditions to the reaching-definition pass. isset and empty
   * arguments count only when they match the instruction's variable name and field name.
   */
  private static class MyReachingDefinitionDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {
    @NotNull private final PhpAccessFieldByVariableInstruction myInstruction;

    private MyReachingDefinitionDFAnalyzer(@NotNull PhpAccessFieldByVariableInstruction instruction) {
      myInstruction = instruction;
    }

    @NotNull
    @Override
    protected Result performDFA(@Nullable PsiElement condition, boolean result) {
      // A field named in isset() counts as defined only on the true outcome.
      if (condition instanceof PhpIsset) {
        Result r = new Result();
        if (result) {
          for (PhpExpression expression : ((PhpIsset) condition).getVariables()) {
            if (PhpCodeInsightUtil.isSameElementFieldReference(expression, myInstruction.getVariableName(), myInstruction.getFieldName())) {
              r.setDefined(true);
              break;
            }
          }
        }
        return r;
      }
      // empty() counts as defined only on its false outcome, as in a !empty($o->x) branch. The
      // true outcome, or no matching argument, returns a Result with nothing set.
      if (condition instanceof PhpEmpty) {
        Result r = new Result();
        if (!result) {
          for (PhpExpression expression : ((PhpEmpty) condition).getVariables()) {
            if (PhpCodeInsightUtil.isSameElementFieldReference(expression, myInstruction.getVariableName(), myInstruction.getFieldName())) {
              r.setDefined(true);
              break;
            }
          }
        }
        return r;
      }
      // Any other condition is left to the base analyzer.
      return super.performDFA(condition, result);
    }
  }
}
