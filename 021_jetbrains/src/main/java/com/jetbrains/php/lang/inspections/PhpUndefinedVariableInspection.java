/*
 * Reports PHP variables that are read where no preceding write, parameter, closure use entry or
 * predefined name can define them, and separately flags reads that are defined on some paths but
 * not others. The visitor picks each scope (function, method, file, namespace), builds the set of
 * names defined on entry, and hands it to analyzeScope. analyzeScope walks the scope's control
 * flow back from its exit, and for each read walks back again from that read to decide whether it
 * can be defined or undefined. Condition instructions consult MyDFAnalyzer, so reads guarded by
 * isset or empty count as defined. Three public option fields, edited through OptionsPanel, steer
 * the analysis, and two quick fixes insert an initializer or a new function parameter.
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
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Query;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpIncludeInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpDFAMap;
import com.jetbrains.php.codeInsight.dataFlow.PhpDefinedDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.awt.Insets;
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
  private static final String DISPLAY_NAME = PhpBundle.message("inspection.undefined.variable.display.name");

  /**
   * The fix objects hold no per-problem state, so single static instances are shared by every
   * registered problem; their names are exposed as public constants.
   */
  private static final InitializeVarQuickFix INITIALIZE_FIX = new InitializeVarQuickFix();
  public static final String INITIALIZE_FIX_NAME = INITIALIZE_FIX.getName();
  private static final CreateParameterQuickFix CREATE_PARAMETER_FIX = new CreateParameterQuickFix();
  public static final String CREATE_PARAMETER_FIX_NAME= CREATE_PARAMETER_FIX.getName();

  /**
   * FIXES holds only the initializer; FIXES_AND_CREATE_PARAMETER_FIX appends the create-parameter
   * fix and is used for Function scope holders (see getUndefinedFixes).
   */
  public static final LocalQuickFix[] FIXES = new LocalQuickFix[]{INITIALIZE_FIX};
  public static final LocalQuickFix[] FIXES_AND_CREATE_PARAMETER_FIX = ArrayUtil.append(FIXES, CREATE_PARAMETER_FIX);


  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_UNDEFINED;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // Each visit method chooses the names that count as defined when control enters the scope,
    // then hands the scope to analyzeScope.
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        // Stays null until a use-clause name or a parameter is found, so a scope with neither
        // falls back to the function's own predefined variables.
        Set<String> predefined = null;

        // For a closure, names listed in its use clause are defined on entry; empty names are
        // skipped.
        if (function.isClosure()) {
          PhpUseList useList = PhpPsiUtil.findStrictChildOfClass(function, PhpUseList.class);

          if (useList != null) {
            for (Variable variable : PhpPsiUtil.findChildrenByClass(useList, Variable.class)) {
              String variableName = variable.getName();

              if (!StringUtil.isEmpty(variableName)) {
                if (predefined == null) {
                  predefined = new THashSet<String>();
                }

                predefined.add(variableName);
              }
            }
          }
        }

        Parameter[] parameters = function.getParameters();
        // With no parameters, a use-clause set already built is kept as it is; otherwise the
        // function's predefined variables are used. For example, function() use ($a) {} yields
        // {a}.
        if (parameters.length == 0) {
          if (predefined == null) {
            predefined = function.getPredefinedVariables();
          }
        }
        else {
          if (predefined == null) {
            predefined = new THashSet<String>();
          }

          // Parameters are added on top of any use-clause names, so function($x) use ($a) yields
          // {a, x}; in this branch the set holds only those names.
          for (Parameter parameter : parameters) {
            predefined.add(parameter.getName());
          }
        }

        analyzeScope(function, predefined, holder, isOnTheFly);
      }

      @Override
      public void visitPhpMethod(Method method) {
        Parameter[] parameters = method.getParameters();
        Set<String> predefined;
        // With no parameters the method's predefined set is used directly; otherwise parameters go
        // into a new set and the predefined names are merged into it, so the set returned by
        // getPredefinedVariables is not changed here.
        if (parameters.length == 0) {
          predefined = method.getPredefinedVariables();
        }
        else {
          predefined = new THashSet<String>();
          for (Parameter parameter : parameters) {
            predefined.add(parameter.getName());
          }
          predefined.addAll(method.getPredefinedVariables());
        }
        analyzeScope(method, predefined, holder, isOnTheFly);
      }

      @Override
      public void visitPhpFile(PhpFile file) {
        // When file scope is disabled, the base visitor runs instead of the analysis, so top-level
        // code is not checked by this method.
        if (ENABLE_IN_FILE_SCOPE) {
          analyzeScope(file, file.getPredefinedVariables(), holder, isOnTheFly);
        }
        else {
          super.visitPhpFile(file);
        }
      }

      @Override
      public void visitPhpNamespace(PhpNamespace namespace) {
        // Namespace bodies are analyzed whatever the value of ENABLE_IN_FILE_SCOPE.
        analyzeScope(namespace, namespace.getPredefinedVariables(), holder, isOnTheFly);
      }
    };
  }

  /**
   * Two nested backward walks: the outer one offers each predecessor of the scope's exit to the
   * processor, and the inner one, started at each variable read, collects whether a definition, an
   * unset or the entry is reached first along each path. A read with no defining path gets
   * problem1 with fixes; a read with both a defining and an undefined path gets problem2.
   */
  private void analyzeScope(@NotNull final PhpScopeHolder scopeHolder, @NotNull final Set<String> predefinedVariables,
                            @NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    final PhpControlFlow controlFlow = scopeHolder.getControlFlow();
    final PhpInstructionProcessor instructionProcessor = new PhpInstructionProcessor() {

      @Override
      public boolean processAccessVariableInstruction(@NotNull final PhpAccessVariableInstruction instruction) {
        final PhpAccessInstruction.Access access = instruction.getAccess();
        // Only reads are checked; writes and unsets are never reported themselves.
        if (!access.isRead()) {
          return true;
        }

        final String variableName = instruction.getVariableName();

        // Reads of $this are never reported.
        if (PhpLangUtil.equalsVariableNames("this", variableName)) {
          return true;
        }

        final PhpPsiElement anchor = instruction.getAnchor();
        // Accesses that the helper classifies as an array write are skipped.
        if (PhpWorkaroundUtil.isArrayWriteAccess(instruction)) {
          return true;
        }

        // Gives the isset/empty analysis of MyDFAnalyzer for each condition instruction met on the
        // walk; a new map is made for each read.
        final PhpDFAMap<PhpDefinedDFAnalyzer.Result> dfaMap = PhpDFAMap.create(new MyDFAnalyzer());
        // can be defined
        final Ref<Boolean> canBeDefined = new Ref<Boolean>(false);
        // canBeDefined becomes true when some backward path reaches a definition; canBeUndefined
        // when some path reaches an unset, or the entry without the name being predefined.
        final Ref<Boolean> canBeUndefined = new Ref<Boolean>(false);
        // Returning false from a handler ends the search along that path; returning true keeps
        // walking further back.
        PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpInstructionProcessor() {
          @Override
          public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction curInstruction) {
            if (PhpLangUtil.equalsVariableNames(variableName, curInstruction.getVariableName())) {
              PhpAccessInstruction.Access curAccess = curInstruction.getAccess();
              // The nearest access to the same name settles the path: an unset makes it undefined,
              // a light read is looked past, any other access defines it. Trace: $a = 1;
              // unset($a); echo $a; reaches the unset first, so only canBeUndefined is set and the
              // read is reported as undefined.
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
          public boolean processEntryPointInstruction(@NotNull PhpEntryPointInstruction instruction) {
            // Reaching the entry means no access on this path defined the name, so it counts as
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
          public boolean processIncludeInstruction(@NotNull PhpIncludeInstruction instruction) {
            // When includes are not ignored, an include may define any variable, so it marks the
            // path defined and ends it.
            if (!IGNORE_INCLUDE) {
              canBeDefined.set(true);
              return false;
            }
            else {
              return super.processIncludeInstruction(instruction);
            }
          }

          @Override
          public boolean processConditionInstruction(@NotNull PhpConditionInstruction instruction) {
            PsiElement condition = instruction.getCondition();
            // A condition instruction with no PSI condition carries no information and is walked
            // past.
            if (condition == null) {
              return true;
            }
            // The analysis result for this condition updates the two flags for the name, and its
            // return value decides whether the walk continues along this path.
            PhpDefinedDFAnalyzer.Result dfaResult = dfaMap.get(instruction);
            return dfaResult.apply(variableName, canBeDefined, canBeUndefined);
          }
        });
        // A read that no path defines is undefined, but it is reported only if the read is
        // reachable from the entry.
        if (!canBeDefined.get()) {
          if ( !isReachableCode(instruction, controlFlow)) {
            return true;
          }
  
          // Fix list and severity both depend on the kind of scope holder and on whether the
          // inspection runs in the editor.
          final LocalQuickFix[] fixes = getUndefinedFixes(scopeHolder, isOnTheFly);
          final ProblemHighlightType highlightType = getUndefinedHighlightType(scopeHolder);
          holder.registerProblem(anchor, PhpBundle.message("inspection.undefined.variable.problem1", variableName), highlightType,
                                 fixes);
        }
        else if (canBeUndefined.get() && REPORT_CAN_BE_UNDEFINED) {
          if (!isReachableCode(instruction, controlFlow)) {
            return true;
          }
          holder.registerProblem(anchor, PhpBundle.message("inspection.undefined.variable.problem2", variableName),
                                 ProblemHighlightType.GENERIC_ERROR_OR_WARNING, LocalQuickFix.EMPTY_ARRAY);
        }
        return true;
      }

    };

    // Starts the outer walk; the processor above always returns true so every predecessor of the
    // exit is visited.
    PhpControlFlowUtil.processPredecessors(controlFlow.getExitPoint(), false, instructionProcessor);
  }

  /**
   * Check if given instruction is reachable, i.e. it has path to entry-point.
   */
  private static boolean isReachableCode(@NotNull PhpAccessVariableInstruction instruction, @NotNull PhpControlFlow controlFlow) {
    // A read that cannot be reached from the entry has no entry on its backward path either, so
    // without this check dead code would look undefined.
    return PhpControlFlowUtil.isPredecessor(instruction, controlFlow.getEntryPoint());
  }

  @NotNull
  private static LocalQuickFix[] getUndefinedFixes(@NotNull final PhpScopeHolder scopeHolder, final boolean isOnTheFly) {
    // Batch runs get no fixes; in the editor, Function scope holders also get the create-parameter
    // fix, and other scopes only the initializer.
    if (!isOnTheFly) {
      return LocalQuickFix.EMPTY_ARRAY;
    }
    else if (scopeHolder instanceof Function) {
      return FIXES_AND_CREATE_PARAMETER_FIX;
    }
    else {
      return FIXES;
    }
  }

  @NotNull
  private static ProblemHighlightType getUndefinedHighlightType(@NotNull final PhpScopeHolder scopeHolder) {
    // Undefined reads at file level use the default configurable severity, while in functions,
    // methods and namespaces they are errors.
    return (scopeHolder instanceof PhpFile) ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING : ProblemHighlightType.GENERIC_ERROR;
  }

  private static boolean isPredefinedVariable(@NotNull String variableName, @NotNull Set<String> predefinedVariables) {
    // A name is defined on entry if it is a superglobal, a magic predefined variable, or in the
    // scope's own set.
    return isPredefinedVariable(variableName) || predefinedVariables.contains(variableName);
  }

  private static boolean isPredefinedVariable(@NotNull String variableName) {
    return PhpLangUtil.isSuperGlobal(variableName) || PhpLangUtil.isMagicPredefinedVariable(variableName);
  }

  /**
   * Extends the base analysis for two condition kinds: on the branch where isset(...) is true, and
   * on the branch where empty(...) is false, each plain variable named in it is defined; other
   * conditions fall back to the base rules. Example: if (isset($a)) echo $a; does not report $a.
   */
  private static class MyDFAnalyzer extends PhpDefinedDFAnalyzer {

      @NotNull
    @Override
    protected Result performDFA(@Nullable final PsiElement condition, boolean result) {
      if (condition instanceof PhpIsset) {
        final Result dfaResult = new Result();
        for (PhpExpression expression : ((PhpIsset)condition).getVariables()) {
          if (expression instanceof Variable) {
            final Variable var = (Variable)expression;
            final String var_name = var.getName();
            // Only the true branch of isset proves definition; arguments that are not plain
            // Variables, such as $a['k'], are ignored, and blank names are skipped.
            if (result && !StringUtil.isEmptyOrSpaces(var_name)) {
              dfaResult.addDefined(var_name);
            }
          }
        }
        return dfaResult;
      }
      else if (condition instanceof PhpEmpty) {
        final Result dfaResult = new Result();
        // Only the false branch of empty proves definition; the true branch returns an empty
        // result.
        if (!result) {
          for (PhpExpression expression : ((PhpEmpty)condition).getVariables()) {
            if (expression instanceof Variable) {
              final Variable var = (Variable)expression;
              final String var_name = var.getName();
              if (!StringUtil.isEmptyOrSpaces(var_name)) {
                dfaResult.addDefined(var_name);
              }
            }
          }
        }
        return dfaResult;
      }
      else {
        return super.performDFA(condition, result);
      }
    }
  }

  /**
   * Option fields read during analysis and written by OptionsPanel; by default file scope is
   * analyzed, may-be-undefined reads are reported and includes are ignored.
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
      $$$setupUI$$$();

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

    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // One column with four rows, filled in this order: enable-in-file-scope in row 0,
      // report-can-be-undefined in row 1, ignore-include in row 2, and a spacer in row 3.
      panel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

      JCheckBox reportCanBeUndefinedCheckBox = new JCheckBox();
      myReportCanBeUndefinedCheckBox = reportCanBeUndefinedCheckBox;
      // Label text comes from the PhpBundle resource bundle and may mark a mnemonic with '&'.
      $$$loadButtonText$$$(reportCanBeUndefinedCheckBox,
                           ResourceBundle.getBundle("messages/PhpBundle")
                             .getString("inspection.undefined.variable.option.description.report.can.be.undefined"));
      panel.add(reportCanBeUndefinedCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

      panel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));

      JCheckBox enableInFileScopeCheckBox = new JCheckBox();
      myEnableInFileScopeCheckBox = enableInFileScopeCheckBox;
      $$$loadButtonText$$$(enableInFileScopeCheckBox,
                           ResourceBundle.getBundle("messages/PhpBundle")
                             .getString("inspection.undefined.variable.option.description.enable.in.file.scope"));
      panel.add(enableInFileScopeCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

      JCheckBox ignoreIncludeCheckBox = new JCheckBox();
      myIgnoreIncludeCheckBox = ignoreIncludeCheckBox;
      $$$loadButtonText$$$(ignoreIncludeCheckBox,
                           ResourceBundle.getBundle("messages/PhpBundle")
                             .getString("inspection.undefined.variable.option.description.ignore.include"));
      panel.add(ignoreIncludeCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    // Sets the button text; the first character marked with a single '&' becomes the mnemonic.
    private void $$$loadButtonText$$$(AbstractButton button, String text) {
      StringBuffer buffer = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int index = 0; index < text.length(); index++) {
        if (text.charAt(index) == '&') {
          // An '&' consumes the next character: a trailing '&' is dropped, '&&' yields one literal
          // '&', and only the first other '&x' sets the mnemonic. Trace: "Re&port" gives text
          // "Report" with mnemonic 'p' at index 2.
          index++;
          if (index == text.length()) {
            break;
          }
          if (!haveMnemonic && text.charAt(index) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(index);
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

  public JComponent createOptionsPanel() {
    // Each call builds a new panel bound to this inspection instance.
    return new OptionsPanel().getComponent();
  }

  /**
   * Inserts an assignment with an empty right-hand side before the statement that holds the read,
   * then opens the editor with the caret on its semicolon so the value can be typed.
   */
  private static class InitializeVarQuickFix implements LocalQuickFix {
    @NotNull
    @Override
    public String getName() {
      return "Initialize with a value";
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The cast relies on the problem element being a Variable, which holds for problems
      // registered with this fix.
      Variable variable = (Variable)descriptor.getPsiElement();

      //add variable declaration
      StringBuilder builder = new StringBuilder();
      builder.append("$");
      builder.append(variable.getName());
      builder.append("=;");

      Statement statement = PhpPsiElementFactory.createFromText(variable.getProject(), Statement.class, builder.toString());
      // Inserts the new statement before the one containing the variable.
      statement = PhpCodeEditUtil.putStatementBefore(variable, statement);
      // If the new statement has no semicolon token, the text is still inserted but no editor is
      // opened.
      PsiElement semicolon = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.opSEMICOLON);
      if (semicolon != null) {
        OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, statement.getContainingFile().getVirtualFile(), semicolon.getTextRange().getStartOffset());
        FileEditorManager.getInstance(project).openTextEditor(openFileDescriptor, true);
      }
    }
  }

  /**
   * Adds the undefined variable as a parameter of the innermost enclosing function, but only when
   * the project has no references to that function, so no existing call site is left without the
   * argument.
   */
  private static class CreateParameterQuickFix implements LocalQuickFix {
    private static final String NAME = PhpBundle.message("quickfix.create.parameter");

    @NotNull
    @Override
    public String getName() {
      return NAME;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();
      assert element instanceof Variable;
      Variable variable = (Variable) element;

      // When blocked, the user gets an error hint in the selected editor, or a warning
      // notification if no editor is selected, and nothing is changed.
      if (!isAvailable(variable)) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();

        final String title = PhpBundle.message("quickfix.cannot.apply.quick.fix");
        final String error = PhpBundle.message("quickfix.create.parameter.selected.function.method.has.usages");

        if (editor != null) {
          final String errorHint = title + "\n" + error;

          HintManager.getInstance().showErrorHint(editor, errorHint);
        }
        else {
          Notifications.Bus.notify(new Notification("Cannot apply quick fix", title, error, NotificationType.WARNING), project);
        }

        return;
      }

      Function function = (Function) PsiTreeUtil.getParentOfType(variable, Function.class);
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

      //add new Parameter to function parameter list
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
          ParameterList parameterList = (ParameterList) PsiTreeUtil.getChildOfType(function, ParameterList.class);
          assert parameterList != null;

          parameterList.add(newParameter);
        }
      }
      else {
        // Inserted after the anchor with a comma between, e.g. ($a, $b = 1) becomes ($a, $x, $b =
        // 1).
        PsiElement comma = PhpPsiElementFactory.createComma(project);

        comma = anchor.getParent().addAfter(comma, anchor);
        comma.getParent().addAfter(newParameter, comma);
      }
    }

    private static boolean isAvailable(@NotNull Variable variable) {
      // Not available when there is no enclosing function or when a reference search over all
      // scopes finds one reference; findFirst stops at the first hit.
      Function function = (Function) PsiTreeUtil.getParentOfType(variable, Function.class, true);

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
}
