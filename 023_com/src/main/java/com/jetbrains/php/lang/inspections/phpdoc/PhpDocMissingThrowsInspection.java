/*
 * Reports PHP functions and methods whose PHPDoc lacks @throws tags for exceptions the function
 * can throw, and holds the options UI for that check. For each visited function, the visitor
 * gathers the documented exception types from its own and inherited @throws tags plus its own
 * @expectedException tags. It passes them with the thrown types from PhpThrownExceptionsAnalyzer
 * to getUndocumentedExceptions, and registers one problem on the doc comment. The options panel
 * writes SKIP_ON_EMPTY_PHPDOC, which the visitor reads on each visit, and its link uses
 * getConsumer to open the PHP project settings on the analysis tab.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.options.ex.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Consumer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowsTagQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Insets;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpDocMissingThrowsInspection extends PhpInspection {

  /**
   * A one-element array holding the update fix from PhpDocSignatureInspection, used when more than
   * one exception lacks a tag and no single add-throws fix fits.
   */
  private static final LocalQuickFix[] UPDATE_PHP_DOC_QUICK_FIX = {PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX};

  private static final String MESSAGE = PhpBundle.message("inspection.doc.throws.problem");

  public boolean SKIP_ON_EMPTY_PHPDOC = true;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {

        // A function without any doc comment is never reported.
        PhpDocComment docComment = function.getDocComment();
        if (docComment == null) {
          return;
        }

        // With the option on, a doc comment is checked only if it has at least one of a return
        // tag, a param tag or a @throws tag.
        if (SKIP_ON_EMPTY_PHPDOC) {
          if (!(docComment.getReturnTag() != null || !docComment.getParamTags().isEmpty() || docComment.getTagElementsByName("@throws").length != 0)) {
            return;
          }
        }

        // Union of @throws tags collected with inheritance and the function's own
        // @expectedException tags, reduced to a set of their types so duplicate types count once.
        Set<PhpType> docExceptions = StreamEx.of(PhpDocUtil.collectTagsConsideringInheritance(function, "@throws"))
          .append(docComment.getTagElementsByName("@expectedException"))
          .map(PhpTypedElement::getType)
          .toSet();
        Set<PhpType> thrownExceptions = PhpThrownExceptionsAnalyzer.getExceptionClasses(function);
        Collection<PhpType> undocumentedExceptions = getUndocumentedExceptions(thrownExceptions, docExceptions, function);
        if (!undocumentedExceptions.isEmpty() ) {
          // With exactly one undocumented type, a fix that adds that one @throws tag is offered
          // next to the general update fix; with two or more, only the update fix is offered.
          if(undocumentedExceptions.size() == 1) {
            PhpType undocumentedException = undocumentedExceptions.iterator().next();
            PhpAddThrowsTagQuickFix addThrowsTagQuickFix = new PhpAddThrowsTagQuickFix(undocumentedException);
            holder.registerProblem(docComment, MESSAGE, addThrowsTagQuickFix, PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
          } else {
            holder.registerProblem(docComment, MESSAGE, UPDATE_PHP_DOC_QUICK_FIX);
          }
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods are routed through the same check as plain functions.
        visitPhpFunction(method);
      }
    };

    return visitor;
  }

  /**
   * Returns the thrown types not covered by the documented ones; the visitor treats an empty
   * result as nothing to report.
   */
  public static Collection<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions,
                                                              @NotNull Collection<PhpType> docExceptions,
                                                              @NotNull Function function) {
    // With no documented types, the thrown collection itself is returned, so every thrown type
    // counts as undocumented.
    if (docExceptions.isEmpty()) {
      return thrownExceptions;
    }
    // Folds all documented types, each resolved relative to the function, into one combined
    // PhpType starting from an empty one.
    PhpType docException = docExceptions.stream()
      .map(type -> type.globalLocationAware(function))
      .reduce(new PhpType(), (acc, type) -> acc.add(type));
    PhpIndex index = PhpIndex.getInstance(function.getProject());
    // A thrown type stays in the result only when the combined documented type is not convertible
    // from it as judged with the project index.
    return StreamEx.of(thrownExceptions).filter(thrownException -> !docException.isConvertibleFrom(thrownException, index)).toList();
  }

  @NotNull
  public static Consumer<DataContext> getConsumer() {
    Consumer<DataContext> consumer = context -> {
      if (context != null) {
        // Inside an open settings dialog, the PHP configurable already registered there is reused
        // and selected after its analysis tab is chosen.
        Settings settings = Settings.KEY.getData(context);
        if (settings != null) {
          final PhpProjectConfigurable configurable = (PhpProjectConfigurable)settings.find(PhpProjectConfigurable.class);
          assert configurable != null;
          selectAnalysisTab(configurable);
          settings.select(configurable);
        }
        else {
          // Outside a settings dialog, a new configurable is created for the project from the
          // context and opened through PhpUiUtil.
          final Project project = CommonDataKeys.PROJECT.getData(context);
          assert project != null;
          final PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
          selectAnalysisTab(configurable);
          PhpUiUtil.editConfigurable(project, configurable);
        }
      }
    };

    return consumer;
  }

  private static void selectAnalysisTab(@NotNull PhpProjectConfigurable configurable) {
    // Builds the configurable's component, finds its tabbed pane and selects the third tab; the
    // asserts check, when assertions are enabled, that the pane exists, has more than two tabs and
    // that tab 2 carries the analysis label.
    final JBTabbedPane pane = UIUtil.findComponentOfType(configurable.createComponent(), JBTabbedPane.class);
    assert  pane != null;
    assert pane.getTabCount() > 2;
    JLabel label = (JLabel)pane.getTabComponentAt(2);
    assert PhpBundle.message("PhpProjectConfigurable.analysis").equals(label.getText());
    pane.setSelectedIndex(2);
  }

  @Override
  public JComponent createOptionsPanel() {
    final OptionsPanel panel = new OptionsPanel();
    return panel.getComponent();
  }

  /**
   * Inner, non-static class, so the checkbox listener writes SKIP_ON_EMPTY_PHPDOC on the enclosing
   * inspection instance.
   */
  private class OptionsPanel {

    private JPanel myOptionsPanel;

    private JCheckBox mySkipOnEmpty;

    private HyperlinkLabel mySettingsLink;

    private void createUIComponents() {
      // Called first from the layout setup so the link exists before it is added to the nested
      // panel.
      mySettingsLink = new HyperlinkLabel(PhpBundle.message("exception.analysis.settings.path"));
    }

    private OptionsPanel() {
      $$$setupUI$$$();
      // The layout setup leaves the box checked, so it is synced here to the inspection's current
      // setting before the listener is attached.
      mySkipOnEmpty.setSelected(SKIP_ON_EMPTY_PHPDOC);
      mySkipOnEmpty.getModel().addChangeListener(e -> SKIP_ON_EMPTY_PHPDOC = mySkipOnEmpty.isSelected());
      // The data context is fetched from the focused component asynchronously, and the settings
      // consumer runs once it is available.
      mySettingsLink.addHyperlinkListener(e -> DataManager.getInstance().getDataContextFromFocus().doWhenDone(getConsumer()));
    }

    private JPanel getComponent() {
      return myOptionsPanel;
    }


    /**
     * Lays out a three-row column: the checkbox in row 0, a nested row with the label, the
     * settings link and a growing horizontal spacer in row 1, and a vertical spacer in row 2 that
     * takes the spare height.
     */
    private void $$$setupUI$$$() {
      createUIComponents();
      myOptionsPanel = new JPanel();
      myOptionsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
      mySkipOnEmpty = new JBCheckBox();
      mySkipOnEmpty.setSelected(true);
      this.$$$loadButtonText$$$(mySkipOnEmpty,
                                ResourceBundle.getBundle("messages/PhpBundle")
                                  .getString("inspection.doc.throws.option.skip.on.empty.phpdoc"));
      myOptionsPanel.add(mySkipOnEmpty, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                            GridConstraints.FILL_NONE,
                                                            GridConstraints.SIZEPOLICY_FIXED,
                                                            GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      myOptionsPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                      GridConstraints.FILL_VERTICAL,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      GridConstraints.SIZEPOLICY_CAN_GROW
                                                      | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
      myOptionsPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                     GridConstraints.FILL_BOTH,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK
                                                     | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK
                                                     | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
      final JLabel label1 = new JLabel();
      label1.setText("Additional settings:");
      panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                             GridConstraints.FILL_NONE,
                                             GridConstraints.SIZEPOLICY_FIXED,
                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer2 = new Spacer();
      panel1.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                                              GridConstraints.FILL_HORIZONTAL,
                                              GridConstraints.SIZEPOLICY_CAN_GROW
                                              | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
      panel1.add(mySettingsLink, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                                                     GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                     GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
      // Strips '&' markers from the text and uses the first marked character as the mnemonic; for
      // example "&Skip" becomes "Skip" with mnemonic 'S' at index 0, "A&&B" becomes "A&B" with no
      // mnemonic, and a trailing '&' is dropped.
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
