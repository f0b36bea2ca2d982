/*
 * Provides a settings page for PHP code generation: how variable names are styled, the default
 * visibility of generated fields, and the order and naming of getters and setters, plus the
 * commenter options of a CommenterForm. The constructor first builds every widget through setupUI
 * and then puts each set of radio buttons into its own ButtonGroup, so only one choice per set can
 * be on. resetImpl copies the stored PhpCodeStyleSettings values onto the buttons. The private
 * getters turn the button state back into enum values, which apply writes back and isModified
 * compares. Every label and button caption from the bundle passes through loadLabelText or
 * loadButtonText, which strip the '&' mnemonic markers.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.DynamicBundle;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.application.options.codeStyle.CommenterForm;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpNameStyle;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

public class PhpGenerationCodeStylePanel extends CodeStyleAbstractPanel {
  private JPanel myMainPanel;
  private JPanel myVariableNamingStylePanel;
  private JRadioButton myMixedRadioButton;
  private JRadioButton myCamelCaseRadioButton;
  private JRadioButton mySnakeCaseRadioButton;
  private JBScrollPane myScrollPane;
  private JPanel myOptionsPanel;
  private JPanel myDefaultFieldsVisibilityPanel;
  private JRadioButton myPrivateVisibilityRadioButton;
  private JRadioButton myProtectedVisibilityRadioButton;
  private JRadioButton myPublicVisibilityRadioButton;
  private JPanel myCodeCommentingPanel;
  private JRadioButton myGettersFirstRadioButton;
  private JRadioButton mySettersFirstRadioButton;
  private JPanel myGettersSettersPanel;
  private JRadioButton myAccessorsCamelCaseRadioButton;
  private JRadioButton myAccessorsSnakeCaseRadioButton;
  /**
   * Built in createUIComponents before any other widget; it supplies myCodeCommentingPanel and
   * handles its own reset, apply and modification check against the whole CodeStyleSettings.
   */
  private CommenterForm myCommenterForm;

  protected PhpGenerationCodeStylePanel(CodeStyleSettings settings) {
    super(settings);
    // Must run first: every widget field used below stays null until setupUI assigns it.
    setupUI();

    // Without the group, setupUI's buttons would toggle independently and several styles could be
    // selected at once; the getters below would then resolve the conflict silently by their
    // precedence order.
    final ButtonGroup variableNamingStyleButtonGroup = new ButtonGroup();
    variableNamingStyleButtonGroup.add(myMixedRadioButton);
    variableNamingStyleButtonGroup.add(myCamelCaseRadioButton);
    variableNamingStyleButtonGroup.add(mySnakeCaseRadioButton);
    // This replaces the titled border built in setupUI with one whose text comes from
    // PhpFrontBackBundle.message.
    myVariableNamingStylePanel.setBorder(IdeBorderFactory.createTitledBorder(PhpFrontBackBundle.message("variable.naming.style.panel")));

    final ButtonGroup defaultFieldsVisibilityButtonGroup = new ButtonGroup();
    defaultFieldsVisibilityButtonGroup.add(myPrivateVisibilityRadioButton);
    defaultFieldsVisibilityButtonGroup.add(myProtectedVisibilityRadioButton);
    defaultFieldsVisibilityButtonGroup.add(myPublicVisibilityRadioButton);
    myDefaultFieldsVisibilityPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpFrontBackBundle.message("fields.default.visibility.panel")));

    final ButtonGroup gettersSettersOrderingPanelButtonGroup = new ButtonGroup();
    gettersSettersOrderingPanelButtonGroup.add(myGettersFirstRadioButton);
    gettersSettersOrderingPanelButtonGroup.add(mySettersFirstRadioButton);
    myGettersSettersPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpFrontBackBundle.message("getters.setters.style")));

    // This group gets no border of its own; it sits inside myGettersSettersPanel and shares the
    // getters/setters title set just above.
    final ButtonGroup gettersSettersNamingStylePanelButtonGroup = new ButtonGroup();
    gettersSettersNamingStylePanelButtonGroup.add(myAccessorsCamelCaseRadioButton);
    gettersSettersNamingStylePanelButtonGroup.add(myAccessorsSnakeCaseRadioButton);

    // The minimum width fits the options panel plus a vertical scroll bar plus 5 pixels, so a
    // vertical bar never forces a horizontal one; e.g. 400 + 15 + 5 = 420 pixels, while -1 leaves
    // the height unconstrained.
    myScrollPane.setMinimumSize(new Dimension(myOptionsPanel.getPreferredSize().width + myScrollPane.getVerticalScrollBar().getPreferredSize().width + 5, -1));
    // The preferred size is pinned to that same minimum, so the layout starts at exactly the
    // computed width.
    myScrollPane.setPreferredSize(myScrollPane.getMinimumSize());
  }

  @Override
  protected int getRightMargin() {
    return 80;
  }

  @Override
  protected EditorHighlighter createHighlighter(@NotNull EditorColorsScheme scheme) {
    // The light file's ".php" name lets the factory choose the highlighter by file extension; no
    // project is passed.
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(new LightVirtualFile("a.php"), scheme, null);
  }

  @NotNull
  @Override
  protected FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  protected String getPreviewText() {
    // An empty preview text means the preview editor has no sample code to show for these
    // settings.
    return "";
  }

  @Override
  public void apply(@NotNull CodeStyleSettings settings) {
    // Each field is overwritten with the value derived from the current button state, so whatever
    // the panel shows becomes the stored setting.
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpCodeStyleSettings.VARIABLE_NAMING_STYLE = getVariableNamingStyle();
    phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY = getFieldsDefaultVisibility();
    phpCodeStyleSettings.GETTERS_SETTERS_ORDER_STYLE = getGettersSettersOrderStyle();
    phpCodeStyleSettings.GETTERS_SETTERS_NAMING_STYLE = getGettersSettersNamingStyle();

    myCommenterForm.apply(settings);
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    // Enum constants are singletons, so != compares them correctly; the check stops at the first
    // difference and only asks the commenter form when all four PHP values match.
    return phpCodeStyleSettings.VARIABLE_NAMING_STYLE != getVariableNamingStyle() ||
           phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY != getFieldsDefaultVisibility() ||
           phpCodeStyleSettings.GETTERS_SETTERS_ORDER_STYLE != getGettersSettersOrderStyle() ||
           phpCodeStyleSettings.GETTERS_SETTERS_NAMING_STYLE != getGettersSettersNamingStyle() ||
           myCommenterForm.isModified(settings);
  }

  @NotNull
  private PhpNameStyle.Style getVariableNamingStyle() {
    // Precedence is camel case, then snake case, and MIXED is the fallback, so with no button
    // selected the result is MIXED.
    return myCamelCaseRadioButton.isSelected() ? PhpNameStyle.Style.CAMEL_CASE
                                               : mySnakeCaseRadioButton.isSelected() ? PhpNameStyle.Style.SNAKE_CASE : PhpNameStyle.Style.MIXED;
  }

  @NotNull
  private PhpModifier.Access getFieldsDefaultVisibility() {
    // Same fallback scheme: private wins, then protected, and any other state, including none
    // selected, yields PUBLIC.
    if (myPrivateVisibilityRadioButton.isSelected()) {
      return PhpModifier.Access.PRIVATE;
    }
    else if (myProtectedVisibilityRadioButton.isSelected()) {
      return PhpModifier.Access.PROTECTED;
    }
    else {
      return PhpModifier.Access.PUBLIC;
    }
  }

  private PhpCodeStyleSettings.GettersSettersOrderStyle getGettersSettersOrderStyle() {
    // Only two outcomes: any state other than getters-first being selected, even none, gives
    // SETTERS_FIRST.
    if (myGettersFirstRadioButton.isSelected()) {
      return PhpCodeStyleSettings.GettersSettersOrderStyle.GETTERS_FIRST;
    }
    return PhpCodeStyleSettings.GettersSettersOrderStyle.SETTERS_FIRST;
  }

  private PhpNameStyle.Style getGettersSettersNamingStyle() {
    // Camel case is the fallback, so a group with neither accessor button selected reads as
    // CAMEL_CASE.
    if (myAccessorsSnakeCaseRadioButton.isSelected()) {
      return PhpNameStyle.Style.SNAKE_CASE;
    }
    return PhpNameStyle.Style.CAMEL_CASE;
  }

  @Override
  public JComponent getPanel() {
    return myMainPanel;
  }

  @Override
  protected void resetImpl(@NotNull CodeStyleSettings settings) {
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    // Within a ButtonGroup, setSelected(false) cannot clear the group's current choice; only the
    // one call passing true moves the selection, so a stored value matching no button leaves the
    // previous selection in place.
    myMixedRadioButton.setSelected(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == PhpNameStyle.Style.MIXED);
    myCamelCaseRadioButton.setSelected(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == PhpNameStyle.Style.CAMEL_CASE);
    mySnakeCaseRadioButton.setSelected(phpCodeStyleSettings.VARIABLE_NAMING_STYLE == PhpNameStyle.Style.SNAKE_CASE);
    myPrivateVisibilityRadioButton.setSelected(phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY == PhpModifier.Access.PRIVATE);
    myProtectedVisibilityRadioButton.setSelected(phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY == PhpModifier.Access.PROTECTED);
    myPublicVisibilityRadioButton.setSelected(phpCodeStyleSettings.FIELDS_DEFAULT_VISIBILITY == PhpModifier.Access.PUBLIC);
    myGettersFirstRadioButton.setSelected(phpCodeStyleSettings.GETTERS_SETTERS_ORDER_STYLE == PhpCodeStyleSettings.GettersSettersOrderStyle.GETTERS_FIRST);
    mySettersFirstRadioButton.setSelected(phpCodeStyleSettings.GETTERS_SETTERS_ORDER_STYLE == PhpCodeStyleSettings.GettersSettersOrderStyle.SETTERS_FIRST);
    myAccessorsSnakeCaseRadioButton.setSelected(phpCodeStyleSettings.GETTERS_SETTERS_NAMING_STYLE == PhpNameStyle.Style.SNAKE_CASE);
    myAccessorsCamelCaseRadioButton.setSelected(phpCodeStyleSettings.GETTERS_SETTERS_NAMING_STYLE == PhpNameStyle.Style.CAMEL_CASE);

    // The commenter form reads its own options from the same settings object.
    myCommenterForm.reset(settings);
  }

  @Override
  public Language getDefaultLanguage() {
    return PhpLanguage.INSTANCE;
  }

  private void createUIComponents() {
    // Must run before the layout code adds myCodeCommentingPanel to the options panel, because
    // that panel is taken from the form and would otherwise still be null.
    myCommenterForm = new CommenterForm(PhpLanguage.INSTANCE);
    myCodeCommentingPanel = myCommenterForm.getCommenterPanel();
  }

  @Override
  @NotNull
  @NlsContexts.TabTitle
  protected String getTabTitle() {
    // The tab caption comes from the message bundle under the key for the PHP generation title.
    return PhpFrontBackBundle.message("php.generation.code.style.title");
  }

  // Builds the form layout: naming style, field visibility, accessor options and commenter settings
  private void setupUI() {
    // The commenter panel has to exist before layout starts, since it is placed into the options
    // grid further down.
    createUIComponents();
    myMainPanel = new JPanel();
    // A 1x1 grid whose single cell holds the scroll pane; the options panel below becomes its
    // viewport.
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myScrollPane = new JBScrollPane();
    myMainPanel.add(myScrollPane, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    myOptionsPanel = new JPanel();
    // Five rows by two columns with 10-pixel insets: row 0 variable naming, row 1 field
    // visibility, row 2 getters and setters, row 3 commenting, row 4 a vertical spacer.
    myOptionsPanel.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
    myScrollPane.setViewportView(myOptionsPanel);

    myVariableNamingStylePanel = new JPanel();
    myVariableNamingStylePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The client property names the border factory class for this titled panel; the same property
    // is set on each titled section.
    myVariableNamingStylePanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myOptionsPanel.add(myVariableNamingStylePanel, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    // The first border built here is later replaced in the constructor by one built from
    // PhpFrontBackBundle.message with the same key.
    myVariableNamingStylePanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("variable.naming.style.panel"),
      0, 0, null, null));
    Container variableNamingStyleButtons = new JPanel();
    // One row of four cells: mixed in column 0, camel case in 1, snake case in 2, and a spacer in
    // 3 that takes up the extra width so the buttons stay packed on the left.
    variableNamingStyleButtons.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myVariableNamingStylePanel.add(variableNamingStyleButtons, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    variableNamingStyleButtons.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    mySnakeCaseRadioButton = new JRadioButton();
    loadButtonText(mySnakeCaseRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("variable.naming.style.snake.case"));
    variableNamingStyleButtons.add(mySnakeCaseRadioButton, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    myCamelCaseRadioButton = new JRadioButton();
    myCamelCaseRadioButton.setSelected(false);
    loadButtonText(myCamelCaseRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("variable.naming.style.camel.case"));
    variableNamingStyleButtons.add(myCamelCaseRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    myMixedRadioButton = new JRadioButton();
    // Mixed starts selected, so until resetImpl runs the group reads as MIXED.
    myMixedRadioButton.setSelected(true);
    loadButtonText(myMixedRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("variable.naming.style.mixed"));
    variableNamingStyleButtons.add(myMixedRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    myDefaultFieldsVisibilityPanel = new JPanel();
    myDefaultFieldsVisibilityPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myDefaultFieldsVisibilityPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myOptionsPanel.add(myDefaultFieldsVisibilityPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    myDefaultFieldsVisibilityPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("fields.default.visibility.panel"),
      0, 0, null, null));
    Container visibilityButtons = new JPanel();
    // Two rows are declared, but only row 0 holds widgets: private, protected and public buttons,
    // then a spacer in column 3.
    visibilityButtons.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myDefaultFieldsVisibilityPanel.add(visibilityButtons, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    myPrivateVisibilityRadioButton = new JRadioButton();
    // Private is the initial selection until resetImpl loads the stored value.
    myPrivateVisibilityRadioButton.setSelected(true);
    loadButtonText(myPrivateVisibilityRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("fields.default.visibility.private"));
    visibilityButtons.add(myPrivateVisibilityRadioButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    myProtectedVisibilityRadioButton = new JRadioButton();
    loadButtonText(myProtectedVisibilityRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("fields.default.visibility.protected"));
    visibilityButtons.add(myProtectedVisibilityRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    myPublicVisibilityRadioButton = new JRadioButton();
    loadButtonText(myPublicVisibilityRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("fields.default.visibility.public"));
    visibilityButtons.add(myPublicVisibilityRadioButton, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    visibilityButtons.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));

    // The spacer in row 4 takes up the leftover height, so the sections stay packed at the top.
    myOptionsPanel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    myOptionsPanel.add(myCodeCommentingPanel, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));

    myGettersSettersPanel = new JPanel();
    myGettersSettersPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myGettersSettersPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    myOptionsPanel.add(myGettersSettersPanel, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    myGettersSettersPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("getters.setters.style"),
      0, 0, null, null));
    Container gettersSettersButtons = new JPanel();
    // Row 0 holds the order label and the getters-first and setters-first buttons, row 1 the
    // naming label and the camel and snake case buttons; column 3 of row 0 is a spacer.
    gettersSettersButtons.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myGettersSettersPanel.add(gettersSettersButtons, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    myGettersFirstRadioButton = new JRadioButton();
    // Getters-first starts selected; neither accessor naming button is selected here, so that
    // group reads as CAMEL_CASE until a reset.
    myGettersFirstRadioButton.setSelected(true);
    loadButtonText(myGettersFirstRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("getters.setters.getters.first"));
    gettersSettersButtons.add(myGettersFirstRadioButton, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    mySettersFirstRadioButton = new JRadioButton();
    loadButtonText(mySettersFirstRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("getters.setters.setters.first"));
    gettersSettersButtons.add(mySettersFirstRadioButton, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    gettersSettersButtons.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    myAccessorsCamelCaseRadioButton = new JRadioButton();
    // Both accessor naming captions reuse the variable naming bundle keys, so they show the same
    // camel and snake case text as the first section.
    loadButtonText(myAccessorsCamelCaseRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("variable.naming.style.camel.case"));
    gettersSettersButtons.add(myAccessorsCamelCaseRadioButton, new GridConstraints(1, 1, 1, 1, 8, 0, 3, 0, null, null, null));
    myAccessorsSnakeCaseRadioButton = new JRadioButton();
    loadButtonText(myAccessorsSnakeCaseRadioButton,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("variable.naming.style.snake.case"));
    gettersSettersButtons.add(myAccessorsSnakeCaseRadioButton, new GridConstraints(1, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    JBLabel orderLabel = new JBLabel();
    loadLabelText(orderLabel,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("getters.setters.order"));
    gettersSettersButtons.add(orderLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    JLabel namingStyleLabel = new JLabel();
    loadLabelText(namingStyleLabel,
      DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpGenerationCodeStylePanel.class).getString("getters.setters.naming.style"));
    gettersSettersButtons.add(namingStyleLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
  }

  public JComponent getRootComponent() {
    // Returns the same root panel as getPanel.
    return myMainPanel;
  }

  // '&' marks the mnemonic character, "&&" stands for a literal ampersand
  private void loadLabelText(JLabel label, String text) {
    // For "Snake &case" the loop gives the text "Snake case", the mnemonic 'c' and the index 6;
    // "A&&B" gives "A&B" with no mnemonic, and a trailing '&' is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the marker so that the character after it is the one examined and then appended
        // below.
        i++;
        if (i == text.length()) {
          break;
        }
        // Only the first marked character becomes the mnemonic; a later "&x" just loses its '&',
        // and "&&" appends one literal '&'.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is the result length before the append, which is the mnemonic's position in
          // the stripped text rather than in the source string.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    // Without a marker the label gets plain text and its mnemonic settings are left untouched.
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  // '&' marks the mnemonic character, "&&" stands for a literal ampersand
  private void loadButtonText(AbstractButton button, String text) {
    // Same parsing as loadLabelText, applied to a button instead of a label.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        // As with labels, the first single '&' picks the mnemonic, and its index points into the
        // stripped caption.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      // AbstractButton.setMnemonic(char) turns a lowercase letter into the matching uppercase key
      // code, so 'c' and 'C' behave the same; the index still marks the exact character shown.
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
