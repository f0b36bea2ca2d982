package com.jetbrains.php.lang.inspections;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpRemoveParametersQuickFix;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;
import gnu.trove.TIntIntHashMap;

import java.awt.Insets;
import java.util.HashSet;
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

public class PhpUnusedParameterInspection extends PhpInspection {
  private static final PhpRemoveParametersQuickFix REMOVE_PARAMETER = new PhpRemoveParametersQuickFix();

  private static final TIntIntHashMap EMPTY_MAP = new TIntIntHashMap();

  private final PhpRemoveAllUnusedParametersQuickFix REMOVE_ALL_UNUSED_PARAMETERS = new PhpRemoveAllUnusedParametersQuickFix();

  private static final String ALL_PARAMETER_ACCESS_FUNCTION = "func_get_args";
  private static final String PARAMETER_ACCESS_FUNCTION = "func_get_arg";
  private static final String PARAMETER_COUNT_ACCESS_FUNCTION = "func_num_args";

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        final PhpClass aClass = method.getContainingClass();

        if (aClass == null || aClass.isInterface()) return;
        if (isDontReportAbstractClass() && aClass.isAbstract()) {
          return;
        }

        final CharSequence methodName = method.getNameCS();

        if (StringUtil.isEmpty(methodName)) {
          return;
        }

        if (PhpLangUtil.isMagicMethod(methodName) && !PhpLangUtil.isNewStyleConstructor(methodName)) {
          return;
        }

        if (method.isAbstract()) return;

        final Parameter[] allParams = method.getParameters();
        if (allParams.length == 0) return;

        final TIntIntHashMap unused = getUnusedParameters(allParams, method);
        if (unused.isEmpty()) return;
        if (isDontReportEmptyBody() && PhpCodeInsightUtil.isEmptyBody(method)) return;

        if (isDontReportOverride()) {
          final Ref<Boolean> isOverride = new Ref<>(false);
          final Processor<PhpClass> processor = phpClass -> {
            final Method right = phpClass.findMethodByName(methodName);
            if (right != null && right.getMethodType(false) != Method.MethodType.CONSTRUCTOR) {
              isOverride.set(true);
              return false;
            }
            return true;
          };

          PhpClassHierarchyUtils.processSuperClasses(aClass, false, true, processor);
          if (!isOverride.get()) PhpClassHierarchyUtils.processSuperInterfaces(aClass, false, true, processor);
          if (isOverride.get()) return;
        }

        PhpRemoveAllUnusedParametersQuickFix removeAllQuickFix = removeAllQuickFix(unused);
        for (int key : unused.keys()) {
          reportProblem(holder, allParams[key], removeAllQuickFix, unused.get(key));
        }
      }

      @Override
      public void visitPhpFunction(final Function function) {
        if (isDontReportAnonymous() && function.isClosure()) return;

        final Parameter[] allParams = function.getParameters();
        if (allParams.length == 0) return;

        final TIntIntHashMap unused = getUnusedParameters(allParams, function);
        if (unused.isEmpty()) return;
        if (isDontReportEmptyBody() && PhpCodeInsightUtil.isEmptyBody(function)) return;

        PhpRemoveAllUnusedParametersQuickFix removeAllQuickFix = removeAllQuickFix(unused);

        for (int key : unused.keys()) {
          reportProblem(holder, allParams[key], removeAllQuickFix, unused.get(key));
        }
      }

      private PhpRemoveAllUnusedParametersQuickFix removeAllQuickFix(@NotNull TIntIntHashMap unused) {
        return unused.keys().length > 1 ? REMOVE_ALL_UNUSED_PARAMETERS : null;
      }
    };
  }

  private static void reportProblem(@NotNull ProblemsHolder holder,
                                    @NotNull Parameter parameter,
                                    @Nullable LocalQuickFix quickFix,
                                    int i) {
    PsiElement namePsi = parameter.getNameIdentifier();
    assert namePsi != null;
    final String localizedMessage = PhpBundle.message("inspection.unused.parameter.problem", parameter.getName(), getDescriptionByNumber(i));
    if (quickFix == null) {
      holder.registerProblem(namePsi, localizedMessage, ProblemHighlightType.LIKE_UNUSED_SYMBOL, REMOVE_PARAMETER);
    } else {
      holder.registerProblem(namePsi, localizedMessage, ProblemHighlightType.LIKE_UNUSED_SYMBOL, REMOVE_PARAMETER, quickFix);
    }
  }

  public TIntIntHashMap getUnusedParameters(final Parameter @NotNull [] parameters,
                                               @NotNull final PhpScopeHolder scopeHolder) {
    return getUnusedParameters(parameters, scopeHolder, isDontReportParametersCountAccess());
  }

  public static @NotNull TIntIntHashMap getUnusedParameters(final Parameter @NotNull [] parameters,
                                                            @NotNull final PhpScopeHolder scopeHolder, boolean dontReportParametersCountAccess) {
    Set<Integer> indirectParameterAccess = new THashSet<>();
    if (collectIndirectAccess(scopeHolder, indirectParameterAccess, dontReportParametersCountAccess)) {
      return EMPTY_MAP;
    }

    TIntIntHashMap unusedIndexesDescriptions = new TIntIntHashMap();
    final int parametersCount = parameters.length;
    parameters:
    for (int i = 0; i < parametersCount; ++i) {
      if (indirectParameterAccess.contains(i)) continue;
      final Parameter parameter = parameters[i];
      final String parameterName = parameter.getName();
      // A promoted constructor parameter is also a field: its value is used as the field's.
      if (StringUtil.isEmpty(parameterName) || parameter.isPromotedField()) continue;
      final PhpAccessVariableInstruction[] instructions =
        PhpControlFlowUtil.getFollowingVariableAccessInstructions(scopeHolder.getControlFlow().getEntryPoint(), parameterName, true);
      if (instructions.length == 0) {
        if (parameter.isPassByRef()) {
          unusedIndexesDescriptions.put(i, 3);
        }
        else {
          unusedIndexesDescriptions.put(i, 1);
        }
        continue;
      }

      if (parameter.isPassByRef()) {
        for (PhpAccessVariableInstruction instruction : instructions) {
          if (!instruction.getAccess().isWriteRef()) {
            continue parameters;
          }
        }
        unusedIndexesDescriptions.put(i, 4);
      }
      else {
        for (PhpAccessVariableInstruction instruction : instructions) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if (!access.isWrite() || access.isRead()) continue parameters;
        }
        unusedIndexesDescriptions.put(i, 2);
      }
    }
    return unusedIndexesDescriptions;
  }

  private static boolean collectIndirectAccess(@NotNull final PhpScopeHolder scopeHolder,
                                               @NotNull final Set<Integer> accessedParameters,
                                               boolean reportParametersCountAccess) {
    final Ref<Boolean> hasAccessToAllParameters = new Ref<>(false);
    PhpControlFlowUtil.processSuccessors(scopeHolder.getControlFlow().getEntryPoint(), false, new PhpInstructionProcessor() {
      @Override
      public boolean processInstruction(final PhpInstruction instruction) {
        if (instruction instanceof PhpCallInstruction) {
          final PhpCallInstruction call = ((PhpCallInstruction)instruction);
          final FunctionReference functionReference = call.getFunctionReference();
          final CharSequence functionName = functionReference.getNameCS();
          if (PhpLangUtil.equalsFunctionNames(functionName, ALL_PARAMETER_ACCESS_FUNCTION) ||
              (reportParametersCountAccess && PhpLangUtil.equalsFunctionNames(functionName, PARAMETER_COUNT_ACCESS_FUNCTION))) {
            hasAccessToAllParameters.set(true);
          }
          else if (PhpLangUtil.equalsFunctionNames(functionName, PARAMETER_ACCESS_FUNCTION)) {
            final ParameterList parameterList = functionReference.getParameterList();
            if (parameterList != null) {
              PsiElement elementIdx = PhpPsiUtil.getChildOfType(parameterList, PhpElementTypes.NUMBER);
              if (elementIdx != null) {
                final Integer indexOfArgument = PhpCodeInsightUtil.toInt(elementIdx);
                if (indexOfArgument != null) {
                  accessedParameters.add(indexOfArgument);
                }
              }
            }
          }
        }
        return !hasAccessToAllParameters.get();
      }
    });
    return hasAccessToAllParameters.get();
  }

  @NotNull
  private static String getDescriptionByNumber(int i) {
    switch (i) {
      case 1:
        return PhpBundle.message("inspection.unused.parameter.problem.case1");
      case 2:
        return PhpBundle.message("inspection.unused.parameter.problem.case2");
      case 3:
        return PhpBundle.message("inspection.unused.parameter.problem.case3");
      case 4:
        return PhpBundle.message("inspection.unused.parameter.problem.case4");
      default:
        return null;
    }
  }

  private class PhpRemoveAllUnusedParametersQuickFix extends PhpRemoveParametersQuickFix {
    @Override
    public @Nls
    @NotNull String getName() {
      return PhpBundle.message("php.remove.all.unused.parameters.quick.fix.text");
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
      final Function function = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), Function.class);
      if (function == null) return;

      Parameter[] allParams = function.getParameters();
      if (allParams.length == 0) return;

      TIntIntHashMap unused = getUnusedParameters(allParams, function);
      if (unused.isEmpty()) return;

      removeParameters(function, getParams(allParams, unused.keys()));
    }

    private Set<Parameter> getParams(Parameter[] allParams, int[] keys) {
      Set<Parameter> unusedParameterSet = new HashSet<>(keys.length);
      for (int key : keys) {
        unusedParameterSet.add(allParams[key]);
      }

      return unusedParameterSet;
    }
  }

  public boolean DONT_REPORT_EMPTY_BODY = true;
  public boolean DONT_REPORT_OVERRIDE = true;
  public boolean DONT_REPORT_ABSTRACT_CLASS = false;
  public boolean DONT_REPORT_ANONYMOUS = false;
  public boolean DONT_REPORT_PARAMETERS_COUNT_ACCESS = false;

  public boolean isDontReportEmptyBody() {
    return DONT_REPORT_EMPTY_BODY;
  }

  public boolean isDontReportAbstractClass() {
    return DONT_REPORT_ABSTRACT_CLASS;
  }

  public boolean isDontReportOverride() {
    return DONT_REPORT_OVERRIDE;
  }

  public boolean isDontReportAnonymous() {
    return DONT_REPORT_ANONYMOUS;
  }

  public boolean isDontReportParametersCountAccess() {
    return DONT_REPORT_PARAMETERS_COUNT_ACCESS;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myDontReportEmptyBodyCheckBox;
    private JCheckBox myDontReportOverrideCheckBox;
    private JCheckBox myDontReportAbstractCheckBox;
    private JCheckBox myDontReportAnonymousCheckBox;
    private JCheckBox myDontReportParametersCountAccess;

    public OptionsPanel() {
      super();

      myDontReportEmptyBodyCheckBox.setSelected(DONT_REPORT_EMPTY_BODY);
      myDontReportEmptyBodyCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_EMPTY_BODY = myDontReportEmptyBodyCheckBox.isSelected();
        }
      });

      myDontReportOverrideCheckBox.setSelected(DONT_REPORT_OVERRIDE);
      myDontReportOverrideCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_OVERRIDE = myDontReportOverrideCheckBox.isSelected();
        }
      });

      myDontReportAbstractCheckBox.setSelected(DONT_REPORT_ABSTRACT_CLASS);
      myDontReportAbstractCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_ABSTRACT_CLASS = myDontReportAbstractCheckBox.isSelected();
        }
      });

      myDontReportAnonymousCheckBox.setSelected(DONT_REPORT_ANONYMOUS);
      myDontReportAnonymousCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_ANONYMOUS = myDontReportAnonymousCheckBox.isSelected();
        }
      });

      myDontReportParametersCountAccess.setSelected(DONT_REPORT_PARAMETERS_COUNT_ACCESS);
      myDontReportParametersCountAccess.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          DONT_REPORT_PARAMETERS_COUNT_ACCESS = myDontReportParametersCountAccess.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
      setupUI();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI() {
      myOptionsPanel = new JPanel();
      myOptionsPanel.setLayout(new GridLayoutManager(6, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      myDontReportEmptyBodyCheckBox = new JCheckBox();
      this.loadButtonText(myDontReportEmptyBodyCheckBox, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                                                                 .getString("inspection.unused.parameter.option.description.empty.body"));
      myOptionsPanel.add(myDontReportEmptyBodyCheckBox,
                         new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      myOptionsPanel.add(spacer1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null));
      myDontReportOverrideCheckBox = new JCheckBox();
      this.loadButtonText(myDontReportOverrideCheckBox, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                                                                .getString("inspection.unused.parameter.option.description.empty.override"));
      myOptionsPanel.add(myDontReportOverrideCheckBox,
                         new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myDontReportAbstractCheckBox = new JCheckBox();
      myDontReportAbstractCheckBox.setSelected(false);
      this.loadButtonText(myDontReportAbstractCheckBox, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                                                                .getString("inspection.unused.parameter.option.description.empty.abstract"));
      myOptionsPanel.add(myDontReportAbstractCheckBox,
                         new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myDontReportAnonymousCheckBox = new JCheckBox();
      myDontReportAnonymousCheckBox.setSelected(false);
      this.loadButtonText(myDontReportAnonymousCheckBox, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                                                                 .getString("inspection.unused.parameter.option.description.empty.anonymous"));
      myOptionsPanel.add(myDontReportAnonymousCheckBox,
                         new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      myDontReportParametersCountAccess = new JCheckBox();
      this.loadButtonText(myDontReportParametersCountAccess, DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class)
                                                                     .getString("inspection.unused.parameter.option.description.parameter.count"));
      myOptionsPanel.add(myDontReportParametersCountAccess,
                         new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    private void loadButtonText(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int i = 0; i < text.length(); i++) {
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
}
