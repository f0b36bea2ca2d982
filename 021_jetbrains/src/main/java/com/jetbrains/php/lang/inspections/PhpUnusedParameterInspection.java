/*
 * Flags parameters of functions and of non-abstract methods whose incoming value is never read,
 * and gives each one a numeric case that says how it is unused. visitPhpMethod and
 * visitPhpFunction both call getUnusedParameters, which scans control-flow accesses from the entry
 * point. They then apply the option filters (empty body, abstract class, override) before
 * reportProblem registers one warning per flagged parameter. Three public boolean fields hold
 * these options, and the visitor reads them through getters. OptionsPanel binds a checkbox to each
 * field, so toggling a box writes straight into the inspection instance. On-the-fly runs show a
 * case-specific description, while batch runs use one generic message.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.TIntIntHashMap;

import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUnusedParameterInspection extends PhpInspection {

  public static final String DISPLAY_NAME = "Unused parameter";

  @Nls
  @NotNull
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  public String[] getGroupPath() {
    return GROUP_PATH_UNUSED;
  }

  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    // Unused parameters are shown as weak warnings unless the profile sets another level.
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethod(Method method) {
        PhpClass containingClass = method.getContainingClass();
        // Methods of interfaces, and methods with no containing class, are never checked.
        if (containingClass == null || containingClass.isInterface()) {
          return;
        }
        if (isDontReportAbstractClass() && containingClass.isAbstract()) {
          return;
        }

        // Kept as a CharSequence because the override lookup below searches supertypes by this
        // name.
        final CharSequence methodName = method.getNameCS();
        if (StringUtil.isEmpty(methodName)) {
          return;
        }
        if (method.isAbstract()) {
          return;
        }

        Parameter[] parameters = method.getParameters();
        if (parameters.length == 0) {
          return;
        }
        // The unused map is built first, so when every parameter is used, none of the option
        // filters below is consulted.
        TIntIntHashMap unused = getUnusedParameters(parameters, method);
        if (unused.size() == 0) {
          return;
        }
        // With this option on, a method with an empty body gets no warnings even though all of its
        // parameters are unused.
        if (isDontReportEmptyBody() && PhpCodeInsightUtil.isEmptyBody(method)) {
          return;
        }
        // A method counts as an override when any superclass or super-interface declares a method
        // of the same name. Parameter lists are not compared.
        if (isDontReportOverride()) {
          final Ref<Boolean> isOverride = new Ref<Boolean>(false);
          Processor<PhpClass> processor = new Processor<PhpClass>() {
            @Override
            public boolean process(PhpClass phpClass) {
              Method methodByName = phpClass.findMethodByName(methodName);
              if (methodByName != null) {
                isOverride.set(true);
                // Returning false stops the hierarchy walk at the first match, because one match
                // is enough to suppress the report.
                return false;
              }
              return true;
            }
          };

          PhpClassHierarchyUtils.processSuperClasses(containingClass, false, true, processor);
          // Super-interfaces are searched only when no superclass matched, which avoids a second
          // walk.
          if (!isOverride.get()) {
            PhpClassHierarchyUtils.processSuperInterfaces(containingClass, false, true, processor);
          }
          if (isOverride.get()) {
            return;
          }
        }

        // Keys are indexes into parameters. Warnings are registered in the map's key order, which
        // is not guaranteed to follow the declaration order.
        for (int index : unused.keys()) {
          reportProblem(holder, parameters[index], unused.get(index), isOnTheFly);
        }
      }

      @Override
      public void visitPhpFunction(Function function) {
        Parameter[] parameters = function.getParameters();
        if (parameters.length == 0) {
          return;
        }
        TIntIntHashMap unused = getUnusedParameters(parameters, function);
        if (unused.size() == 0) {
          return;
        }

        if (isDontReportEmptyBody() && PhpCodeInsightUtil.isEmptyBody(function)) {
          return;
        }
        for (int index : unused.keys()) {
          reportProblem(holder, parameters[index], unused.get(index), isOnTheFly);
        }
      }
    };
  }

  private static void reportProblem(ProblemsHolder holder, Parameter parameter, int unusedCase, boolean isOnTheFly) {
    final PsiElement namePsi = PhpPsiUtil.getNamePsiElement(parameter);
    // Parameters with empty names are skipped in getUnusedParameters, so every parameter that
    // reaches here is expected to have a name element.
    assert namePsi != null;
    // On the fly, the message includes the parameter name and its case description. In batch mode,
    // one message without the name is used for all cases.
    if (isOnTheFly) {
      String description = getDescriptionByNumber(unusedCase);
      holder.registerProblem(namePsi, PhpBundle.message("inspection.unused.parameter.problem", parameter.getName(), description),
                             ProblemHighlightType.LIKE_UNUSED_SYMBOL);
    } else {
      holder.registerProblem(namePsi, PhpBundle.message("inspection.unused.parameter.problem.batch"), ProblemHighlightType.LIKE_UNUSED_SYMBOL);
    }
  }

  // returns indexes with cases
  // 1 - totally unused
  // 2 - assigned before read
  private static TIntIntHashMap  getUnusedParameters(@NotNull Parameter[] parameters, @NotNull PhpScopeHolder scopeHolder) {
    // Maps a parameter index to its case. Besides the cases listed above, 3 marks a by-reference
    // parameter with no accesses, and 4 marks a by-reference parameter that is only written by
    // reference.
    TIntIntHashMap unusedIndexesDescriptions = new TIntIntHashMap();
    for (int i = 0, parametersLength = parameters.length; i < parametersLength; i++) {
      Parameter parameter = parameters[i];
      String parameterName = parameter.getName();
      if (StringUtil.isEmpty(parameterName)) {
        continue;
      }
      // Collects accesses to a variable with the parameter's name, starting from the entry point
      // of the function's control flow.
      PhpAccessVariableInstruction[] followingAccesses = PhpControlFlowUtil.
        getFollowingVariableAccessInstructions(scopeHolder.getControlFlow().getEntryPoint(), parameterName, true);
      // No access at all: a by-reference parameter gets 3 and a by-value parameter gets 1, and the
      // scan moves on to the next parameter.
      if (followingAccesses.length == 0) {
        if (parameter.isPassByRef()) {
          unusedIndexesDescriptions.put(i, 3);
        }
        else {
          unusedIndexesDescriptions.put(i, 1);
        }
        continue;
      }

      // For a by-reference parameter, any access that is not a reference write counts as a use,
      // because such a write can still affect the caller's variable. Code 4 is given only when
      // every access is a reference write.
      if (parameter.isPassByRef()) {
        boolean isUsed = false;
        for (PhpAccessVariableInstruction followingAccess : followingAccesses) {
          if (!followingAccess.getAccess().isWriteRef()) {
            isUsed = true;
            break;
          }
        }
        if (!isUsed) {
          unusedIndexesDescriptions.put(i, 4);
        }
        continue;
      }

      boolean isUsed = false;
      for (PhpAccessVariableInstruction followingAccess : followingAccesses) {
        PhpAccessInstruction.Access access = followingAccess.getAccess();
        // An access that writes without reading overwrites the incoming value. For example, if
        // every path begins with a plain assignment to $x, the parameter $x gets case 2, but a
        // single access that reads it keeps the parameter unflagged.
        if (access.isWrite() && !access.isRead()) {
          continue;
        }
        isUsed = true;
        break;
      }
      if (!isUsed) {
        unusedIndexesDescriptions.put(i, 2);
      }
    }

    return unusedIndexesDescriptions;
  }

  @NotNull
  private static String getDescriptionByNumber(int num) {
    // Each of the codes 1 to 4 that getUnusedParameters produces selects its own bundle message.
    switch (num) {
      case 1:
        return PhpBundle.message("inspection.unused.parameter.problem.case1");
      case 2:
        return PhpBundle.message("inspection.unused.parameter.problem.case2");
      case 3:
        return PhpBundle.message("inspection.unused.parameter.problem.case3");
      case 4:
        return PhpBundle.message("inspection.unused.parameter.problem.case4");
    }

    return null;
  }


  /**
   * These are public fields: the visitor reads them through the getters below, and OptionsPanel
   * writes them. By default the empty-body and override filters are on and the abstract-class
   * filter is off.
   */
  public boolean DONT_REPORT_EMPTY_BODY = true;
  public boolean DONT_REPORT_OVERRIDE = true;
  public boolean DONT_REPORT_ABSTRACT_CLASS = false;

  public boolean isDontReportEmptyBody() {
    return DONT_REPORT_EMPTY_BODY;
  }

  public boolean isDontReportAbstractClass() {
    return DONT_REPORT_ABSTRACT_CLASS;
  }

  public boolean isDontReportOverride() {
    return DONT_REPORT_OVERRIDE;
  }

  @Override
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  /**
   * An inner class, so that its listeners can assign the enclosing inspection's option fields
   * directly.
   */
  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myDontReportEmptyBodyCheckBox;
    private JCheckBox myDontReportOverrideCheckBox;
    private JCheckBox myDontReportAbstractCheckBox;

    public OptionsPanel() {
      // This call must come first, because it creates the checkboxes that the lines below
      // initialise and listen to.
      $$$setupUI$$$();
      myDontReportEmptyBodyCheckBox.setSelected(DONT_REPORT_EMPTY_BODY);
      // The listener is on the button model and fires on every state change, so each click updates
      // the option at once, with no separate apply step.
      myDontReportEmptyBodyCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_EMPTY_BODY = myDontReportEmptyBodyCheckBox.isSelected();
        }
      });
      myDontReportOverrideCheckBox.setSelected(DONT_REPORT_OVERRIDE);
      myDontReportOverrideCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_OVERRIDE = myDontReportOverrideCheckBox.isSelected();
        }
      });
      myDontReportAbstractCheckBox.setSelected(DONT_REPORT_ABSTRACT_CLASS);
      myDontReportAbstractCheckBox.getModel().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
          DONT_REPORT_ABSTRACT_CLASS = myDontReportAbstractCheckBox.isSelected();
        }
      });
    }

    public JPanel getComponent() {
      return myOptionsPanel;
    }

    private void $$$setupUI$$$() {
      JPanel panel = new JPanel();
      myOptionsPanel = panel;
      // Four rows in one column: rows 0 to 2 hold the three checkboxes and row 3 holds a spacer.
      panel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JCheckBox emptyBodyBox = new JCheckBox();
      myDontReportEmptyBodyCheckBox = emptyBodyBox;
      // The label text is read from the bundle and passed through loadButtonText so that an
      // ampersand in it becomes the mnemonic.
      $$$loadButtonText$$$(emptyBodyBox, ResourceBundle.getBundle("messages/PhpBundle")
        .getString("inspection.unused.parameter.option.description.empty.body"));
      panel.add(emptyBodyBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      panel.add(new Spacer(), new GridConstraints(3, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JCheckBox overrideBox = new JCheckBox();
      myDontReportOverrideCheckBox = overrideBox;
      $$$loadButtonText$$$(overrideBox, ResourceBundle.getBundle("messages/PhpBundle")
        .getString("inspection.unused.parameter.option.description.empty.override"));
      panel.add(overrideBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
      JCheckBox abstractBox = new JCheckBox();
      myDontReportAbstractCheckBox = abstractBox;
      $$$loadButtonText$$$(abstractBox, ResourceBundle.getBundle("messages/PhpBundle")
        .getString("inspection.unused.parameter.option.description.empty.abstract"));
      // The constructor later sets this box from DONT_REPORT_ABSTRACT_CLASS, so the saved option
      // replaces this initial state.
      abstractBox.setSelected(false);
      panel.add(abstractBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    // '&' marks the mnemonic character, '&&' stands for a literal ampersand
    private void $$$loadButtonText$$$(AbstractButton button, String text) {
      // Example: "Don't &report" becomes "Don't report" with mnemonic 'r' at index 6. "A&&B"
      // becomes "A&B" with no mnemonic. Only the first single ampersand sets the mnemonic, and any
      // later single ampersands are simply dropped.
      StringBuffer buffer = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      for (int index = 0; index < text.length(); index++) {
        if (text.charAt(index) == '&') {
          index++;
          // A trailing lone ampersand is dropped and the loop ends.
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
}
