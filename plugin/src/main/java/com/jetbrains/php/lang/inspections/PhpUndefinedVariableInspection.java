/*
 * Reports PHP variables that are read where no preceding write, parameter, captured outer
 * variable, doc declaration or predefined name can define them, and, as weak warnings, reads that
 * are defined on some paths only. The visitor builds the set of names defined on entry to each
 * function, method, closure, file or namespace and hands it to analyzeScope, which walks back from
 * the exit and, for each read, walks back again from that read to classify it. Condition
 * instructions consult MyDFAnalyzer, which treats isset, empty, bare-variable and null-coalescing
 * checks as proof of definition on the right branch. Three public option fields, edited through
 * OptionsPanel, steer the analysis; three quick fixes insert an initializer, add a function
 * parameter, or add the variable to a closure's use clause. addUseListWithVariables is a separate
 * helper that attaches a use clause to a closure.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Query;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCatchConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpDFAMap;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionsDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedVariableInspection extends PhpInspection {

  /**
   * The fix objects are shared by every registered problem; their names are exposed as public
   * constants.
   */
  private static final InitializeVarQuickFix INITIALIZE_FIX = new InitializeVarQuickFix();

  public static final String INITIALIZE_FIX_NAME = INITIALIZE_FIX.getName();

  private static final CreateParameterQuickFix CREATE_PARAMETER_FIX = new CreateParameterQuickFix();

  public static final String CREATE_PARAMETER_FIX_NAME = CREATE_PARAMETER_FIX.getName();

  public static final AddToUseQuickFix ADD_TO_USE_QUICK_FIX = new AddToUseQuickFix();

  public static final String ADD_TO_USE_QUICK_FIX_NAME = ADD_TO_USE_QUICK_FIX.getName();

  /**
   * Fix sets grow by one each: FIXES has only the initializer, FIXES_AND_CREATE_PARAMETER_FIX adds
   * the parameter fix for functions, and ALL_FIXES adds the use-clause fix for closures (see
   * getUndefinedFixes).
   */
  public static final LocalQuickFix[] FIXES = new LocalQuickFix[]{INITIALIZE_FIX};

  public static final LocalQuickFix[] FIXES_AND_CREATE_PARAMETER_FIX = ArrayUtil.append(FIXES, CREATE_PARAMETER_FIX);

  public static final LocalQuickFix[] ALL_FIXES = ArrayUtil.append(FIXES_AND_CREATE_PARAMETER_FIX, ADD_TO_USE_QUICK_FIX);

  /**
   * The outer walk offers each predecessor of the scope's exit to the processor below; for each
   * variable read it runs an inner backward walk from that read and sets two flags. A read with no
   * defining path gets problem1 with fixes; a read with both a defining and an undefined path gets
   * problem2 with none.
   */
  private void analyzeScope(@NotNull final PhpScopeHolder scopeHolder, @NotNull final Set<CharSequence> predefinedVariables,
                    @NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    PhpControlFlowUtil.processPredecessors(controlFlow.getExitPoint(), false, new PhpInstructionProcessor() {

      @Override
      public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        // Only reads are checked; writes and unsets are never reported themselves.
        if (!access.isRead()) {
          return true;
        }
        final CharSequence variableName = instruction.getVariableName();
        // Reads of $this are never reported.
        if (PhpLangUtil.equalsVariableNames("this", variableName)) {
          return true;
        }
        PhpPsiElement anchor = instruction.getAnchor();
        // Accesses that the helper classifies as an array write are skipped.
        if (PhpWorkaroundUtil.isArrayWriteAccess(instruction)) {
          return true;
        }
        // The name part of a static property access such as Foo::$bar is a Variable node but not a
        // local variable, so it is skipped.
        if (isStaticFieldReference(anchor)) {
          return true;
        }
        final Project project = holder.getProject();
        // At file level, a read whose anchor has a non-empty global type after unknown types are
        // filtered out is not reported.
        if (scopeHolder instanceof PhpFile
            && anchor instanceof PhpTypedElement
            && !((PhpTypedElement)anchor).getType().global(project).filterUnknown().isEmpty()) {
          return true;
        }
        // Gives MyDFAnalyzer's result for each condition instruction met on the walk; a new map is
        // made for each read.
        final PhpDFAMap<PhpReachingDefinitionsDFAnalyzer.Result> dfaMap = PhpDFAMap.create(new MyDFAnalyzer());
        final Ref<Boolean> canBeDefined = new Ref<Boolean>(false);
        // canBeDefined becomes true when some backward path reaches a definition; canBeUndefined
        // when some path reaches an unset, or the entry without the name being predefined.
        final Ref<Boolean> canBeUndefined = new Ref<Boolean>(false);
        // Returning false from a handler ends the search along that path without touching the
        // flags unless the handler set them; returning true keeps walking back.
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processCatchConditionInstruction(PhpCatchConditionInstruction instruction) {
            // A catch condition's result decides whether the walk continues along this path; a
            // false result ends it without setting either flag.
            return instruction.getResult();
          }

          @Override
          public boolean processAccessVariableInstruction(final PhpAccessVariableInstruction curInstruction) {
            // The nearest access to the same name settles the path: an unset makes it undefined, a
            // light read is looked past, any other access defines it. Trace: $a = 1; unset($a);
            // echo $a; reaches the unset first, so only canBeUndefined is set and problem1 is
            // reported.
            if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())) {
              PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
              if (curAccess.isUnset()) {
                canBeUndefined.set(true);
              }
              else if (curAccess.isLightRead()) {
                return true;
              }
              else {
                canBeDefined.set(true);
              }
              return false;
            }
            return true;
          }

          @Override
          public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
            // A doc declaration instruction for the same name counts as a definition and ends the
            // path.
            if (PhpLangUtil.equalsVariableNames(variableName, instruction.getVariableName())) {
              canBeDefined.set(true);
              return false;
            }
            return true;
          }

          @Override
          public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
            // Reaching the entry means nothing on this path defined the name, so it counts as
            // defined only if it is a superglobal, a magic variable or in the scope's set. Trace:
            // if ($c) $x = 1; echo $x; has one path to the write and one to the entry, so both
            // flags are set and problem2 applies.
            if (!isPredefinedVariable(variableName, predefinedVariables)) {
              canBeUndefined.set(true);
            }
            else {
              canBeDefined.set(true);
            }
            return true;
          }

          @Override
          public boolean processIncludeInstruction(PhpIncludeInstruction instruction) {
            // With includes ignored the base handler decides; otherwise an include may define any
            // variable, so it marks the path defined and ends it.
            if (IGNORE_INCLUDE) {
              return super.processIncludeInstruction(instruction);
            }
            canBeDefined.set(true);
            return false;
          }

          @Override
          public boolean processConditionInstruction(PhpConditionInstruction instruction) {
            PsiElement condition = instruction.getCondition();
            // A condition instruction with no PSI condition carries no information and is walked
            // past.
            if (condition == null) {
              return true;
            }
            // The analysis result for this condition updates the flags for the name, and its
            // return value decides whether the walk continues.
            PhpReachingDefinitionsDFAnalyzer.Result dfaResult = dfaMap.get(instruction);
            return dfaResult.apply(variableName, canBeDefined, canBeUndefined);
          }
        });
        // A read that no path defines is undefined, but it is reported only if the read is
        // reachable from the entry.
        if (!canBeDefined.get()) {
          if (!isReachableCode(instruction, controlFlow)) {
            return true;
          }
          // Fixes and severity depend on the kind of scope holder and on whether the inspection
          // runs in the editor.
          final LocalQuickFix[] fixes = getUndefinedFixes(scopeHolder, isOnTheFly);
          ProblemHighlightType highlightType = getUndefinedHighlightType(scopeHolder);
          holder.registerProblem(
            anchor,
            PhpBundle.message("inspection.undefined.variable.problem1", variableName),
            highlightType,
            fixes
          );
        }
        else if (canBeUndefined.get() && REPORT_CAN_BE_UNDEFINED) {
          // Maybe-undefined reads are also limited to reachable code and are shown as weak
          // warnings with no fixes.
          if (!isReachableCode(instruction, controlFlow)) {
            return true;
          }
          holder.registerProblem(
            anchor,
            PhpBundle.message("inspection.undefined.variable.problem2", variableName),
            ProblemHighlightType.WEAK_WARNING,
            LocalQuickFix.EMPTY_ARRAY
          );
        }
        // Always true, so the outer walk visits every predecessor of the exit.
        return true;
      }
    });
  }

  /**
   * check if given element is the field part of a static field reference like $foo::$var
   *
   * @param element element to check
   * @return true if it's a static field reference and false otherwise
   */
  private static boolean isStaticFieldReference(@Nullable PsiElement element) {
    if (element instanceof Variable) {
      final PsiElement parent = element.getParent();
      if (parent instanceof FieldReference) {
        final List<PsiElement> children = PhpPsiUtil.getChildren(parent, Variable.INSTANCEOF);
        // The element must be the second of exactly two Variable children, as in $foo::$var, and
        // must not directly follow an ARROW token, so a two-variable field reference written with
        // that token is not skipped.
        if (children.size() == 2 && children.get(1) == element) {
          return !PhpPsiUtil.isOfType(children.get(1).getPrevSibling(), PhpTokenTypes.ARROW);
        }
      }
    }
    return false;
  }

  /**
   * checks if given instruction is reachable code
   *
   * @param instruction instruction to check
   * @param controlFlow scope from instruction
   * @return true if the entry point of controlFlow is a predecessor of instruction, otherwise false
   */
  private static boolean isReachableCode(@NotNull final PhpAccessVariableInstruction instruction, @NotNull final PhpControlFlow controlFlow) {
    // A read that cannot be reached from the entry has no entry on its backward path either, so
    // without this check dead code would look undefined.
    return PhpControlFlowUtil.isPredecessor(instruction, controlFlow.getEntryPoint());
  }

  @NotNull
  private static LocalQuickFix[] getUndefinedFixes(@NotNull final PhpScopeHolder scopeHolder, final boolean isOnTheFly) {
    // Batch runs get no fixes; in the editor closures get all three, other Function scope holders
    // get initializer and parameter fixes, and files and namespaces only the initializer.
    if (!isOnTheFly) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    else if (scopeHolder instanceof Function) {
      if (((Function)scopeHolder).isClosure()) {
        return ALL_FIXES;
      }
      return FIXES_AND_CREATE_PARAMETER_FIX;
    }
    return FIXES;
  }

  @NotNull
  private static ProblemHighlightType getUndefinedHighlightType(@NotNull final PhpScopeHolder scopeHolder) {
    // Undefined reads at file level use the default configurable severity; in functions, methods,
    // closures and namespaces they are errors.
    return scopeHolder instanceof PhpFile ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING : ProblemHighlightType.GENERIC_ERROR;
  }

  /**
   * Option fields read during analysis and written by OptionsPanel; by default file and namespace
   * scope are analyzed, may-be-undefined reads are reported and includes are ignored.
   */
  public boolean ENABLE_IN_FILE_SCOPE = true;

  public boolean REPORT_CAN_BE_UNDEFINED = true;

  public boolean IGNORE_INCLUDE = true;

  /**
   * Inner class, so its listeners write straight into the owning inspection's option fields; each
   * checkbox starts from the current value and updates the field on every model change.
   */
  public class OptionsPanel {

    private JPanel myOptionsPanel;

    private JCheckBox myReportCanBeUndefinedCheckBox;

    private JCheckBox myEnableInFileScopeCheckBox;

    private JCheckBox myIgnoreIncludeCheckBox;

    public OptionsPanel() {
      // Must run first: it creates the checkboxes that the lines below dereference.
      setupUi();
      myReportCanBeUndefinedCheckBox.setSelected(REPORT_CAN_BE_UNDEFINED);
      myReportCanBeUndefinedCheckBox.getModel().addChangeListener(new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
          REPORT_CAN_BE_UNDEFINED = myReportCanBeUndefinedCheckBox.isSelected();
        }
      });
      myEnableInFileScopeCheckBox.setSelected(ENABLE_IN_FILE_SCOPE);
      myEnableInFileScopeCheckBox.getModel().addChangeListener(new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
          ENABLE_IN_FILE_SCOPE = myEnableInFileScopeCheckBox.isSelected();
        }
      });
      myIgnoreIncludeCheckBox.setSelected(IGNORE_INCLUDE);
      myIgnoreIncludeCheckBox.getModel().addChangeListener(new ChangeListener() {

        @Override
        public void stateChanged(ChangeEvent e) {
          IGNORE_INCLUDE = myIgnoreIncludeCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    private void setupUi() {
      final JPanel panel1 = new JPanel();
      myOptionsPanel = panel1;
      // One column with four rows, filled in this order: enable-in-file-scope in row 0,
      // report-can-be-undefined in row 1, ignore-include in row 2.
      panel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      final JCheckBox checkBox1 = new JCheckBox();
      myReportCanBeUndefinedCheckBox = checkBox1;
      this.loadButtonText(checkBox1, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.undefined.variable.option.description.report.can.be.undefined"));
      panel1.add(checkBox1, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
      // The spacer in row 3 is the only cell that wants to grow, so it takes the extra height and
      // keeps the checkboxes at the top, each anchored west.
      panel1.add(spacer1, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      final JCheckBox checkBox2 = new JCheckBox();
      myEnableInFileScopeCheckBox = checkBox2;
      this.loadButtonText(checkBox2, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.undefined.variable.option.description.enable.in.file.scope"));
      panel1.add(checkBox2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JCheckBox checkBox3 = new JCheckBox();
      myIgnoreIncludeCheckBox = checkBox3;
      this.loadButtonText(checkBox3, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.undefined.variable.option.description.ignore.include"));
      panel1.add(checkBox3, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() { return myOptionsPanel; }

    /** @noinspection ALL */
    private void loadButtonText(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
        // An '&' consumes the next character: a trailing '&' is dropped, '&&' yields one literal
        // '&', and only the first other '&x' sets the mnemonic. Trace: "Re&port" gives text
        // "Report" with mnemonic 'p' at index 2.
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) break;
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
  }

  public JComponent createOptionsPanel() {
    // Each call builds a new panel bound to this inspection instance.
    return new OptionsPanel().getComponent();
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // Each visit method chooses the names that count as defined when control enters the scope,
    // then hands the scope to analyzeScope.
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunction(final Function function) {
        // Stays null unless a closure captures a non-empty name, so a scope with no captured names
        // falls back to a fresh set or the function's own predefined variables.
        Set<CharSequence> predefined = null;
        if (function.isClosure()) {
          // For closures, names from the use clause, or for an arrow function without one the
          // outer variables returned by the control-flow builder, are defined on entry; empty
          // names are skipped.
          PhpUseList useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
          // An arrow function's outer variables are read, and checked, where it is created.
          if (useList != null || FunctionImpl.isShortArrowFunction(function)) {
            List<Variable> variables = useList != null ? PhpPsiUtil.getChildren(useList, Variable.INSTANCEOF)
                                                       : PhpControlFlowBuilder.getArrowFunctionOuterVariables(function);
            for (Variable variable : variables) {
              CharSequence variableName = variable.getNameCS();
              if (!StringUtil.isEmpty(variableName)) {
                if (predefined == null) {
                  predefined = new THashSet<CharSequence>();
                }
                predefined.add(variableName);
              }
            }
          }
        }
        Parameter[] parameters = function.getParameters();
        Set<CharSequence> predefinedVariables;
        if (parameters.length == 0) {
          // With no parameters, captured names replace the function's predefined set; otherwise
          // parameters are added to the captured set or a fresh one. For example, function() use
          // ($a) {} yields {a}, and function($x) use ($a) {} yields {a, x}.
          predefinedVariables = predefined == null ? function.getPredefinedVariables() : predefined;
        }
        else {
          predefinedVariables = predefined == null ? new THashSet<CharSequence>() : predefined;
          for (Parameter parameter : parameters) {
            predefinedVariables.add(parameter.getNameCS());
          }
        }
        analyzeScope(function, predefinedVariables, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(final Method method) {
        // Methods go through the same logic as functions.
        visitPhpFunction(method);
      }

      @Override
      public void visitPhpFile(final PhpFile file) {
        // When file scope is disabled, the base visitor runs instead of the analysis, for files
        // here and for namespaces below.
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(file, file.getPredefinedVariables(), holder, isOnTheFly);
        }
        else {
          super.visitPhpFile(file);
        }
      }

      @Override
      public void visitPhpNamespace(final PhpNamespace namespace) {
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(namespace, namespace.getPredefinedVariables(), holder, isOnTheFly);
        }
        else {
          super.visitPhpNamespace(namespace);
        }
      }
    };
  }

  /**
   * Extends the base analysis: isset(...) on its true branch, empty(...) on its false branch, a
   * bare variable as a true condition, and the left operand of ?? on its true branch each mark
   * their variables defined; anything else uses the base rules. Example: if (isset($a)) echo $a;
   * does not report $a.
   */
  private static class MyDFAnalyzer extends PhpReachingDefinitionsDFAnalyzer {

    @NotNull
    @Override
    protected Result performDFA(@Nullable PsiElement condition, boolean result) {
      if (condition instanceof PhpIsset) {
        Result dfaResult = new Result();
        for (PhpExpression expression : ((PhpIsset)condition).getVariables()) {
          if (expression instanceof Variable) {
            Variable variable = (Variable)expression;
            CharSequence variableName = variable.getNameCS();
            // Only the true branch of isset proves definition; arguments that are not plain
            // Variables, such as $a['k'], are ignored.
            if (result && !StringUtil.isEmpty(variableName)) {
              dfaResult.addDefined(variableName);
            }
          }
        }
        return dfaResult;
      }
      else if (condition instanceof PhpEmpty) {
        Result dfaResult = new Result();
        // Only the false branch of empty proves definition; the true branch returns an empty
        // result.
        if (!result) {
          for (PhpExpression expression : ((PhpEmpty)condition).getVariables()) {
            if (expression instanceof Variable) {
              Variable variable = (Variable)expression;
              CharSequence variableName = variable.getNameCS();
              if (!StringUtil.isEmpty(variableName)) {
                dfaResult.addDefined(variableName);
              }
            }
          }
        }
        return dfaResult;
      }
      else if (result && condition instanceof Variable) {
        Result dfaResult = new Result();
        Variable variable = (Variable)condition;
        CharSequence variableName = variable.getNameCS();
        if (!StringUtil.isEmpty(variableName)) {
          dfaResult.addDefined(variableName);
        }
        return dfaResult;
      }
      else if (result && isCoalesceVariable(condition)) {
        Result dfaResult = new Result();
        condition.accept(new PhpElementVisitor() {
          @Override
          public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
            PhpPsiElement value = expression.getValue_2();
            if (value != null) {
              value.accept(this);
            }
          }

          @Override
          public void visitPhpFieldReference(FieldReference fieldReference) {
            PhpExpression reference = fieldReference.getClassReference();
            if (reference != null) {
              reference.accept(this);
            }
          }

          @Override
          public void visitPhpVariable(Variable variable) {
            String variableName = variable.getName();
            if (StringUtil.isNotEmpty(variableName)) {
              dfaResult.addDefined(variableName);
            }
          }
        });
        return dfaResult;
      }
      return super.performDFA(condition, result);
    }
  }

  private static boolean isPredefinedVariable(@NotNull final CharSequence variableName, @NotNull final Set<CharSequence> predefinedVariables) {
    // A name is defined on entry if it is a superglobal, a magic predefined variable, or in the
    // scope's own set.
    return isPredefinedVariable(variableName) || predefinedVariables.contains(variableName);
  }

  private static boolean isPredefinedVariable(@NotNull final CharSequence variableName) {
    return PhpLangUtil.isSuperGlobal(variableName) || PhpLangUtil.isMagicPredefinedVariable(variableName.toString());
  }

  private static boolean isCoalesceVariable(@Nullable PsiElement element) {
    // True only for an array access, field reference or variable that is the left operand of a ??
    // expression; a right operand or any other element gives false.
    if (element instanceof ArrayAccessExpression || element instanceof FieldReference || element instanceof Variable) {
      PsiElement parent = element.getParent();
      return PhpPsiUtil.isOfType(parent, PhpElementTypes.COALESCE_EXPRESSION) && parent instanceof BinaryExpression && ((BinaryExpression) parent).getLeftOperand() == element;
    }
    return false;
  }

  /**
   * Inserts an assignment with an empty right-hand side before the statement that holds the read,
   * then opens the editor with the caret on its semicolon so the value can be typed.
   */
  private static class InitializeVarQuickFix implements LocalQuickFix {

    @NotNull
    public String getFamilyName() {
      return "Initialize with a value";
    }

    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      // The cast relies on the problem element being a Variable, which holds for problems
      // registered with this fix.
      final Variable variable = (Variable)descriptor.getPsiElement();
      StringBuilder builder = new StringBuilder();
      builder.append("$");
      builder.append(variable.getName());
      builder.append("=;");
      Statement statement = PhpCodeEditUtil.putStatementBefore(variable,
                                                               PhpPsiElementFactory.createFromText(variable.getProject(), Statement.class,
                                                                                                   builder.toString()));
      // If the new statement has no semicolon token, the text is still inserted but no editor is
      // opened.
      final PsiElement semicolon = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.opSEMICOLON);
      if (semicolon != null) {
        OpenFileDescriptor openFileDescriptor =
          new OpenFileDescriptor(project, statement.getContainingFile().getVirtualFile(), semicolon.getTextRange().getStartOffset());
        FileEditorManager.getInstance(project).openTextEditor(openFileDescriptor, true);
      }
    }
  }

  /**
   * Adds the undefined variable as a parameter of the target function, but only when the project
   * has no references to that function, so no existing call site is left without the argument.
   */
  private static class CreateParameterQuickFix implements LocalQuickFix {

    private final static String NAME = PhpBundle.message("quickfix.create.parameter");

    @NotNull
    @Override
    public String getFamilyName() {
      return NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final PsiElement element = descriptor.getPsiElement();
      assert (element instanceof Variable);
      final Variable variable = (Variable)element;
      // When blocked, the user gets an error hint in the selected editor, or a warning
      // notification if no editor is selected, and nothing is changed.
      if (!isAvailable(variable)) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        String title = PhpBundle.message("quickfix.cannot.apply.quick.fix");
        String error = PhpBundle.message("quickfix.create.parameter.selected.function.method.has.usages");
        if (editor != null) {
          String errorHint = title + "\n" + error;
          HintManager.getInstance().showErrorHint(editor, errorHint);
        }
        else {
          Notifications.Bus.notify(new Notification("Cannot apply quick fix", title, error, NotificationType.WARNING), project);
        }
        return;
      }
      PhpUseList useList = PsiTreeUtil.getParentOfType(variable, PhpUseList.class);
      Function function = PsiTreeUtil.getParentOfType(variable, Function.class);
      // If the variable sits in a use clause, the target is the Function found by
      // getParentByCondition from the closure owning that clause, matching isAvailable.
      if (useList != null) {
        function = PhpPsiUtil.getParentByCondition(function, Function.INSTANCEOF);
      }
      assert function != null;
      Parameter anchor = null;
      // anchor ends as the last parameter before the first one with a default value, so the new
      // parameter, which has none, lands among the required ones.
      for (Parameter parameter : function.getParameters()) {
        if (parameter.getDefaultValue() != null) {
          break;
        }
        anchor = parameter;
      }
      Parameter newParameter = PhpPsiElementFactory.createParameter(project, variable.getName());
      // No required parameter: if there are parameters with defaults, the new one goes first
      // followed by a new comma, e.g. ($b = 1) becomes ($x, $b = 1); with no parameters it is
      // added to the empty list.
      if (anchor == null) {
        Parameter[] parameters = function.getParameters();
        if (parameters.length > 0) {
          PsiElement comma = PhpPsiElementFactory.createComma(project);
          comma = parameters[0].getParent().addBefore(comma, parameters[0]);
          comma.getParent().addBefore(newParameter, comma);
        }
        else {
          ParameterList parameterList = PsiTreeUtil.getChildOfType(function, ParameterList.class);
          assert parameterList != null;
          parameterList.add(newParameter);
        }
      }
      else {
        PsiElement comma = PhpPsiElementFactory.createComma(project);
        // A variadic parameter must stay last, so the new one and a comma go before it: ($a,
        // ...$r) becomes ($a, $x, ...$r); otherwise they go after the anchor, so ($a, $b = 1)
        // becomes ($a, $x, $b = 1).
        if (anchor.isVariadic()) {
          comma = anchor.getParent().addBefore(comma, anchor);
          comma.getParent().addBefore(newParameter, comma);
        }
        else {
          comma = anchor.getParent().addAfter(comma, anchor);
          comma.getParent().addAfter(newParameter, comma);
        }
      }
    }

    private static boolean isAvailable(@NotNull Variable variable) {
      // Resolves the target function the same way applyFix does, then is not available when there
      // is none or when a reference search over all scopes finds one reference.
      Function function = PsiTreeUtil.getParentOfType(variable, Function.class, true);
      PhpUseList useList = PhpPsiUtil.getParentByCondition(variable, PhpUseList.INSTANCEOF);
      if (useList != null) {
        function = PhpPsiUtil.getParentByCondition(function, Function.INSTANCEOF);
      }
      if (function == null) {
        return false;
      }
      Query<PsiReference> query = ReferencesSearch.search(function, GlobalSearchScope.allScope(function.getProject()));
      PsiReference functionReference = query.findFirst();
      if (functionReference != null) {
        return false;
      }
      return true;
    }
  }

  /**
   * Adds the undefined variable to the use clause of the target closure, creating the clause if it
   * is missing.
   */
  private static class AddToUseQuickFix extends PhpQuickFixBase {

    private final String NAME = PhpBundle.message("quickfix.add.to.use");

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      Variable variable = (Variable)descriptor.getPsiElement();
      // If the variable is inside a use clause without crossing a function, the target is the
      // function enclosing that clause's closure; otherwise the innermost enclosing function,
      // which must be a closure.
      PhpUseList parentUseList = PsiTreeUtil.getParentOfType(variable, PhpUseList.class, true,
                                                             Function.class);
      Function function;
      if (parentUseList != null) {
        function = PsiTreeUtil.getParentOfType(parentUseList.getParent(), Function.class);
      } else {
        function = PsiTreeUtil.getParentOfType(variable, Function.class);
      }
      assert function != null;
      assert function.isClosure();
      PhpUseList useList = PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF);
      // With '(' and a Variable as first child, the new variable and a comma are inserted right
      // after '(', so use ($b) becomes use ($x, $b); otherwise the whole clause is replaced by one
      // holding only the new variable.
      if (useList != null) {
        PsiElement firstChild = useList.getChildren()[0];
        PsiElement openParen = PhpPsiUtil.getChildOfType(useList, PhpTokenTypes.chLPAREN);
        if (openParen != null && firstChild instanceof Variable) {
          PsiElement comma = PhpPsiElementFactory.createComma(project);
          comma = openParen.getParent().addAfter(comma, openParen);
          Variable newUseParameter = PhpPsiElementFactory.createVariable(project, variable.getName(), true);
          comma.getParent().addBefore(newUseParameter, comma);
        }
        else {
          useList.replace(createUseList(project, variable));
        }
      }
      else {
        // With no use clause, the new one is inserted after ')', else after '(', else after the
        // function keyword.
        PsiElement anchor = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.chRPAREN);
        if (anchor == null) {
          anchor = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.chLPAREN);
        }
        if (anchor == null) {
          anchor = PhpPsiUtil.getChildOfType(function, PhpTokenTypes.kwFUNCTION);
        }
        assert anchor != null;
        PhpUseList phpUseList = createUseList(project, variable);
        function.addAfter(phpUseList, anchor);
      }
    }

    @NotNull
    private static PhpUseList createUseList(@NotNull Project project, Variable variable) {
      // The clause is taken from a small closure parsed from text, so the factory yields correctly
      // formed PSI.
      String useListString = "function() use($" + variable.getName() + ") {}";
      PhpUseList useList = PhpPsiElementFactory.createFromText(project, PhpUseList.class, useListString);
      assert useList != null;
      return useList;
    }
  }

  /**
   * Adds a use clause naming the variables (each once) to a closure, right after its parameter
   * list.
   */
  public static void addUseListWithVariables(@NotNull Project project, @NotNull Function closure, Variable @NotNull [] variables) {
    PsiElement anchor = PhpPsiUtil.getChildOfType(closure, PhpTokenTypes.chRPAREN);
    // Without a ')' or with no variables, the closure is left unchanged.
    if (anchor == null || variables.length == 0) return;
    // Names keep first-seen order and repeats are dropped: variables $a, $b, $a give "$a, $b".
    String names = java.util.Arrays.stream(variables).map(v -> "$" + v.getName()).distinct().collect(java.util.stream.Collectors.joining(", "));
    Function dummy = PhpPsiElementFactory.createPhpPsiFromText(project, Function.class, "function () use (" + names + ") {};");
    PhpUseList useList = PsiTreeUtil.getChildOfType(dummy, PhpUseList.class);
    // If the dummy closure has no use clause, nothing is added.
    if (useList == null) return;
    // The space before the use clause is taken along.
    closure.addRangeAfter(useList.getPrevSibling(), useList, anchor);
  }
}
