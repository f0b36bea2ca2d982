// Stand-in for the IDE platform's TabbedLanguageCodeStylePanel: a language's code style panel made of tabs (the shared indent tab,
// where the language's code style provider has an indent options editor, then the tabs added), each shown, reset and applied.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  private final Language myLanguage;
  private final List<CodeStyleAbstractPanel> myTabs = new ArrayList<>();
  private final JTabbedPane myTabbedPane = new JTabbedPane();

  protected TabbedLanguageCodeStylePanel(Language language, CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(settings);
    myLanguage = language;
    initTabs(settings);
  }

  protected void initTabs(CodeStyleSettings settings) {
    addIndentOptionsTab(settings);
  }

  protected void addTab(CodeStyleAbstractPanel tab) {
    myTabs.add(tab);
    myTabbedPane.addTab(tab.getTabTitle(), tab.getPanel());
  }

  /** Adds the shared tab for indents, with the indent options editor of the language's code style provider. */
  protected void addIndentOptionsTab(CodeStyleSettings settings) {
    LanguageCodeStyleSettingsProvider provider = LanguageCodeStyleSettingsProvider.forLanguage(myLanguage);
    IndentOptionsEditor editor = provider == null ? null : provider.getIndentOptionsEditor();
    if (editor == null) return;
    JComponent panel = editor.createPanel();
    addTab(new CodeStyleAbstractPanel(settings) {
      @Override
      protected String getTabTitle() {
        return "Tabs and Indents";
      }

      @Override
      public JComponent getPanel() {
        return panel;
      }

      @Override
      public void apply(CodeStyleSettings settings) {
        editor.apply(settings, settings.getCommonSettings(myLanguage).getIndentOptions());
      }

      @Override
      public boolean isModified(CodeStyleSettings settings) {
        return editor.isModified(settings, settings.getCommonSettings(myLanguage).getIndentOptions());
      }

      @Override
      protected void resetImpl(CodeStyleSettings settings) {
        editor.reset(settings, settings.getCommonSettings(myLanguage).getIndentOptions());
      }
    });
  }

  @Override
  public JComponent getPanel() {
    return myTabbedPane;
  }

  @Override
  public void apply(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) tab.apply(settings);
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    return myTabs.stream().anyMatch(tab -> tab.isModified(settings));
  }

  @Override
  protected void resetImpl(CodeStyleSettings settings) {
    for (CodeStyleAbstractPanel tab : myTabs) tab.reset(settings);
  }
}
