/*
 * Builds the PHPDoc page of the PHP code style settings: a column of options beside a preview of a
 * sample doc comment. resetImpl copies PhpCodeStyleSettings values into the controls, apply writes
 * them back, and isModified compares the two with the same mappings. The constructor first runs
 * setupUI, which calls createUIComponents to build the order list, its toolbar and the three
 * spacing fields from the settings given at construction; it then wires listeners and titled
 * borders. The nested PhpDocMemberOrderList keeps a static table from tag names such as @param to
 * getter and setter lambdas for their weight fields, and turns the list's order into those
 * weights. Tags whose weight equals UNKNOWN_TAG_WEIGHT are left out of the list and offered by its
 * add popup instead.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.DynamicBundle;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.ListSpeedSearch;
import com.intellij.ui.ListUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.fields.IntegerField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * Overrides the CodeStyleAbstractPanel hooks. The base class uses getPreviewText,
 * createHighlighter, getFileType and getRightMargin to show the preview, and resetImpl, apply and
 * isModified to move values between the controls and a CodeStyleSettings.
 */
public class PhpDocCodeStylePanel extends CodeStyleAbstractPanel {
  /**
   * Prefix for the IllegalArgumentException message thrown when a tag name has no entry in
   * PhpDocMemberOrderList.PROPERTIES; the tag name is appended to it.
   */
  public static final String UNEXPECTED = "unexpected ";
  /**
   * Settings passed at construction. In this class it is read only by createUIComponents, to seed
   * the spacing fields and to give the order list's add action the settings it filters tags by.
   */
  private final CodeStyleSettings mySettings;

  /**
   * Root of the page, returned by both getPanel and getRootComponent.
   */
  private JPanel myMainPanel;
  /**
   * Empty host panel built by setupUI and handed to installPreviewPanel in the constructor.
   */
  private JPanel myPreviewPanel;
  private JCheckBox myAlignPhpDocParamsBox;
  private JCheckBox myAlignCommentsBox;
  private JCheckBox myKeepBlankLines;
  private JCheckBox myBlankLinesAroundParamTags;
  private JCheckBox myBlankLineBeforeTags;
  private JCheckBox myWrapLongLinesBox;
  private JCheckBox myUseFQCNCheckBox;
  private JPanel myGeneratedPhpDocPanel;
  /**
   * Turns the null-position radio buttons on or off. When it is cleared, apply stores DONT_FORCE
   * whichever radio button is selected.
   */
  private JCheckBox myForceNullPositionCheckBox;
  /**
   * The two radio buttons share one ButtonGroup, so selecting one deselects the other. They are
   * enabled only while myForceNullPositionCheckBox is selected.
   */
  private JRadioButton myNullInTheFrontRadioButton;
  private JRadioButton myNullAtTheEndRadioButton;
  private JPanel myPhpDocElementsOrderPanel;
  private JBCheckBox mySortPHPDocBlocksJBCheckBox;
  private JPanel myPhpDocOrderPanel;
  /**
   * Built in createUIComponents, not in setupUI, because it has to exist before the
   * ToolbarDecorator wraps it into myPhpDocElementsOrderPanel.
   */
  private PhpDocMemberOrderList myPhpDocMemberOrderList;
  /**
   * Inclusive bounds given to each of the three IntegerField spacing fields, so each field accepts
   * 1 through 8.
   */
  private static final int PHPDOC_PARAM_MIN_SPACES = 1;
  private static final int PHPDOC_PARAM_MAX_SPACES = 8;
  private JPanel myPhpDocParamSpacesPanel;
  /**
   * The three spacing fields map one to one onto the PHPDOC_PARAM_SPACES_* settings in apply,
   * isModified and resetImpl.
   */
  private IntegerField myPhpDocParamSpacesBetweenTagAndTypeField;
  private IntegerField myPhpDocParamSpacesBetweenTypeAndNameField;
  private IntegerField myPhpDocParamSpacesBetweenNameAndDescriptionField;

  protected PhpDocCodeStylePanel(CodeStyleSettings settings) {
    super(settings);
    // This must be assigned before setupUI runs, because createUIComponents reads mySettings
    // to fill the order list's add action and the spacing fields.
    mySettings = settings;

    // Every component field is null until setupUI assigns it, so installPreviewPanel and the
    // listener calls below must come after this line or they would fail.
    setupUI();

    installPreviewPanel(myPreviewPanel);

    // One shared listener, so a change in any of the six checkboxes below calls somethingChanged.
    ItemListener listener = e -> somethingChanged();
    myAlignPhpDocParamsBox.addItemListener(listener);
    myAlignCommentsBox.addItemListener(listener);
    myBlankLineBeforeTags.addItemListener(listener);
    myKeepBlankLines.addItemListener(listener);
    myBlankLinesAroundParamTags.addItemListener(listener);
    myWrapLongLinesBox.addItemListener(listener);

    // This replaces the border that setupUI already put on myGeneratedPhpDocPanel, so this
    // title is the one shown.
    myGeneratedPhpDocPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpFrontBackBundle.message("phpdoc.code.style.generated.doc.blocks")));
    // These two panels get their titled borders only here; setupUI gives them none.
    myPhpDocOrderPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpFrontBackBundle.message("phpdoc.code.style.sort.doc.blocks")));
    myPhpDocParamSpacesPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpFrontBackBundle.message("phpdoc.code.style.param.spaces.panel")));

    // An ActionListener fires on user clicks, not on setSelected calls, so resetImpl sets the
    // radio buttons' enabled state itself.
    myForceNullPositionCheckBox.addActionListener(event -> {
      myNullInTheFrontRadioButton.setEnabled(myForceNullPositionCheckBox.isSelected());
      myNullAtTheEndRadioButton.setEnabled(myForceNullPositionCheckBox.isSelected());
    });

    // Before resetImpl runs, neither radio button is selected; setupUI explicitly clears the front
    // one.
    ButtonGroup nullPositionGroup = new ButtonGroup();
    nullPositionGroup.add(myNullInTheFrontRadioButton);
    nullPositionGroup.add(myNullAtTheEndRadioButton);

    // An ItemListener fires only when the selection actually changes. A reset that sets the same
    // value leaves the list's enabled state alone, which is why resetImpl also calls setEnabled
    // directly.
    mySortPHPDocBlocksJBCheckBox.addItemListener((e) -> myPhpDocMemberOrderList.setEnabled(mySortPHPDocBlocksJBCheckBox.isSelected()));
  }

  @Override
  protected int getRightMargin() {
    // Fixed right margin reported to the base panel for the preview editor.
    return 60;
  }

  @Override
  protected EditorHighlighter createHighlighter(final @NotNull EditorColorsScheme scheme) {
    // The highlighter is chosen from the file name, so the .php extension of this in-memory file
    // selects PHP highlighting with the given colour scheme.
    return EditorHighlighterFactory.getInstance().createEditorHighlighter(new LightVirtualFile("a.php"), scheme, null);
  }

  @NotNull
  @Override
  protected FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  protected String getPreviewText() {
    // The sample has an untyped @param, a description long enough to wrap, two empty comment lines
    // before @license, and tags in a mixed order. This gives the wrapping, blank-line, alignment
    // and sorting options something visible to change.
    return "<?php\n" +
           "\n" +
           "/**\n" +
           " * This is a sample function to illustrate additional PHP formatter\n" +
           " * options.\n" +
           " * @param $one The first parameter\n" +
           " * @param int $two The second parameter\n" +
           " * @param string $three The third parameter with a longer comment to illustrate wrapping.\n" +
           " * @return void\n" +
           " * @author P.D.\n" +
           " *\n" +
           " *\n" +
           " * @license GPL\n" +
           " */\n" +
           "function foo($one, $two = 0, $three = \"String\")\n{\n" +
           "}\n" +
           "\n?>";
  }

  @Override
  public void apply(@NotNull CodeStyleSettings settings) {
    // All PHPDoc options live in the PHP custom settings object, not in the common settings.
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES = myAlignPhpDocParamsBox.isSelected();
    phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS = myAlignCommentsBox.isSelected();
    phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS = myBlankLineBeforeTags.isSelected();
    phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES = myKeepBlankLines.isSelected();
    phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS = myBlankLinesAroundParamTags.isSelected();
    phpCodeStyleSettings.PHPDOC_WRAP_LONG_LINES = myWrapLongLinesBox.isSelected();
    phpCodeStyleSettings.PHPDOC_USE_FQCN = myUseFQCNCheckBox.isSelected();

    // Example: force checked and "at the end" selected gives IN_THE_END. Force checked with the
    // front button or neither button selected gives IN_THE_BEGINNING. Force cleared gives
    // DONT_FORCE, whatever the radio buttons show.
    phpCodeStyleSettings.NULL_TYPE_POSITION = myForceNullPositionCheckBox.isSelected() ?
                                              (myNullAtTheEndRadioButton.isSelected() ?
                                               PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_END :
                                               PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING) :
                                              PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE;
    // Rewrites every tag weight from the list's current order; see PhpDocMemberOrderList.apply.
    myPhpDocMemberOrderList.apply(phpCodeStyleSettings);
    phpCodeStyleSettings.SORT_PHPDOC_ELEMENTS = mySortPHPDocBlocksJBCheckBox.isSelected();
    // The fields limit input to 1 through 8, so these assignments receive values from that range.
    phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE = myPhpDocParamSpacesBetweenTagAndTypeField.getValue();
    phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME = myPhpDocParamSpacesBetweenTypeAndNameField.getValue();
    phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION =
      myPhpDocParamSpacesBetweenNameAndDescriptionField.getValue();
  }

  @Override
  public boolean isModified(CodeStyleSettings settings) {
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    // Each check here must match a write in apply, including the same three-way null-position
    // expression. Otherwise the Apply button would stay enabled or disabled wrongly after an edit.
    return phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES != myAlignPhpDocParamsBox.isSelected() ||
           myPhpDocMemberOrderList.isModified(phpCodeStyleSettings) ||
           phpCodeStyleSettings.SORT_PHPDOC_ELEMENTS != mySortPHPDocBlocksJBCheckBox.isSelected() ||
           phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS != myAlignCommentsBox.isSelected() ||
           phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS != myBlankLineBeforeTags.isSelected() ||
           phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES != myKeepBlankLines.isSelected() ||
           phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS != myBlankLinesAroundParamTags.isSelected() ||
           phpCodeStyleSettings.PHPDOC_WRAP_LONG_LINES != myWrapLongLinesBox.isSelected() ||
           phpCodeStyleSettings.PHPDOC_USE_FQCN != myUseFQCNCheckBox.isSelected() ||
           phpCodeStyleSettings.NULL_TYPE_POSITION !=
           (myForceNullPositionCheckBox.isSelected() ?
            (myNullAtTheEndRadioButton.isSelected() ?
             PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_END :
             PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING) :
            PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE) ||
           phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE !=
           myPhpDocParamSpacesBetweenTagAndTypeField.getValue() ||
           phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME !=
           myPhpDocParamSpacesBetweenTypeAndNameField.getValue() ||
           phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION !=
           myPhpDocParamSpacesBetweenNameAndDescriptionField.getValue();
  }

  @Override
  public JComponent getPanel() {
    // The same root panel that getRootComponent returns.
    return myMainPanel;
  }

  @Override
  protected void resetImpl(@NotNull CodeStyleSettings settings) {
    // Writes each setting into its control; apply and isModified read the controls back with the
    // same mapping.
    PhpCodeStyleSettings phpCodeStyleSettings = settings.getCustomSettings(PhpCodeStyleSettings.class);
    myAlignPhpDocParamsBox.setSelected(phpCodeStyleSettings.ALIGN_PHPDOC_PARAM_NAMES);
    myAlignCommentsBox.setSelected(phpCodeStyleSettings.ALIGN_PHPDOC_COMMENTS);
    myBlankLineBeforeTags.setSelected(phpCodeStyleSettings.PHPDOC_BLANK_LINE_BEFORE_TAGS);
    myKeepBlankLines.setSelected(phpCodeStyleSettings.PHPDOC_KEEP_BLANK_LINES);
    myBlankLinesAroundParamTags.setSelected(phpCodeStyleSettings.PHPDOC_BLANK_LINES_AROUND_PARAMETERS);
    myWrapLongLinesBox.setSelected(phpCodeStyleSettings.PHPDOC_WRAP_LONG_LINES);
    myUseFQCNCheckBox.setSelected(phpCodeStyleSettings.PHPDOC_USE_FQCN);
    // Any value other than DONT_FORCE checks the force box; the radio buttons below then carry
    // which end.
    myForceNullPositionCheckBox.setSelected(
      phpCodeStyleSettings.NULL_TYPE_POSITION != PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE);

    // The else branch covers both IN_THE_END and DONT_FORCE, so with DONT_FORCE the "at the end"
    // button is preselected but disabled. Checking the force box later then yields IN_THE_END
    // unless the user picks the front button.
    if (phpCodeStyleSettings.NULL_TYPE_POSITION == PhpCodeStyleSettings.PhpDocNullPosition.IN_THE_BEGINNING) {
      myNullInTheFrontRadioButton.setSelected(true);
    } else {
      myNullAtTheEndRadioButton.setSelected(true);
    }

    // Set directly because setSelected above does not fire the force checkbox's ActionListener.
    myNullInTheFrontRadioButton.setEnabled(phpCodeStyleSettings.NULL_TYPE_POSITION != PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE);
    myNullAtTheEndRadioButton.setEnabled(phpCodeStyleSettings.NULL_TYPE_POSITION != PhpCodeStyleSettings.PhpDocNullPosition.DONT_FORCE);

    // Refills the list from the stored weights before the sort checkbox and the list's enabled
    // state are set.
    myPhpDocMemberOrderList.reset(phpCodeStyleSettings);
    mySortPHPDocBlocksJBCheckBox.setSelected(phpCodeStyleSettings.SORT_PHPDOC_ELEMENTS);

    // Needed even though the sort checkbox has a listener for this: setSelected fires no ItemEvent
    // when the value is unchanged, for example on a second reset with the same setting.
    myPhpDocMemberOrderList.setEnabled(phpCodeStyleSettings.SORT_PHPDOC_ELEMENTS);

    // Overwrites the initial values that createUIComponents placed in these fields.
    myPhpDocParamSpacesBetweenTagAndTypeField.setValue(phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE);
    myPhpDocParamSpacesBetweenTypeAndNameField.setValue(phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME);
    myPhpDocParamSpacesBetweenNameAndDescriptionField.setValue(phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION);
  }

  @NotNull
  @Override
  protected @NlsContexts.TabTitle String getTabTitle() {
    // Tab label read from the PhpFrontBackBundle resource bundle.
    return PhpFrontBackBundle.message("phpdoc.code.style.title");
  }

  /**
   * List of PHPDoc tag names whose top-to-bottom order defines the sort weights. A tag shown in
   * the list gets its row index as its weight, and a tag missing from the list gets
   * UNKNOWN_TAG_WEIGHT.
   */
  public static class PhpDocMemberOrderList extends JBList<String> {
    /**
     * Maps each of the 27 tag names filled in by init() to a pair: .first reads that tag's weight
     * field from PhpCodeStyleSettings, and .second writes a weight into it. Being a HashMap, its
     * key order is unspecified, so every caller that needs an order sorts the keys.
     */
    public static final Map<@NlsSafe String, Pair<ToIntFunction<PhpCodeStyleSettings>, BiConsumer<Integer, PhpCodeStyleSettings>>>
      PROPERTIES = new HashMap<>();

    /**
     * Holds the rows actually shown; it is the only state the list's apply and isModified read.
     */
    private final DefaultListModel<@NlsSafe String> myModel = new DefaultListModel<>();

    public PhpDocMemberOrderList() {
      setModel(myModel);
      // The static block has filled PROPERTIES before any instance exists, so the list asks for 27
      // visible rows.
      setVisibleRowCount(PROPERTIES.size());
    }

    public void reset(PhpCodeStyleSettings settings) {
      myModel.removeAllElements();
      for (@NlsSafe String name : getPropertyNames(settings)) {
        if (PROPERTIES.get(name).first.applyAsInt(settings) != settings.UNKNOWN_TAG_WEIGHT) {
          myModel.addElement(name);
        }
      }

      // Selects the first row for the toolbar buttons; JList ignores an index at or past the model
      // size, so an empty list stays unselected.
      setSelectedIndex(0);
    }

    static {
      // Static initializers run in source order, so PROPERTIES is already created by its field
      // initializer when init() fills it.
      init();
    }

    /**
     * One entry per supported tag, each pairing a lambda that reads the matching *_WEIGHT field
     * with one that assigns it. Adding a tag here makes it appear in reset, apply, isModified and
     * the add popup.
     */
    private static void init() {
      PROPERTIES.put("@return",
                     Pair.create(settings -> settings.RETURN_WEIGHT, (value, settings) -> settings.RETURN_WEIGHT = value));
      PROPERTIES.put("@param",
                     Pair.create(settings -> settings.PARAM_WEIGHT, (value, settings) -> settings.PARAM_WEIGHT = value));
      PROPERTIES.put("@throws",
                     Pair.create(settings -> settings.THROWS_WEIGHT, (value, settings) -> settings.THROWS_WEIGHT = value));
      PROPERTIES
        .put("@link", Pair.create(settings -> settings.LINK_WEIGHT, (value, settings) -> settings.LINK_WEIGHT = value));
      PROPERTIES.put("@internal",
                     Pair.create(settings -> settings.INTERNAL_WEIGHT, (value, settings) -> settings.INTERNAL_WEIGHT = value));
      PROPERTIES.put("@uses",
                     Pair.create(settings -> settings.USES_WEIGHT, (value, settings) -> settings.USES_WEIGHT = value));
      PROPERTIES.put("@author",
                     Pair.create(settings -> settings.AUTHOR_WEIGHT, (value, settings) -> settings.AUTHOR_WEIGHT = value));
      PROPERTIES.put("@version",
                     Pair.create(settings -> settings.VERSION_WEIGHT, (value, settings) -> settings.VERSION_WEIGHT = value));
      PROPERTIES
        .put("@api", Pair.create(settings -> settings.API_WEIGHT, (value, settings) -> settings.API_WEIGHT = value));
      PROPERTIES.put("@category",
                     Pair.create(settings -> settings.CATEGORY_WEIGHT, (value, settings) -> settings.CATEGORY_WEIGHT = value));
      PROPERTIES.put("@copyright",
                     Pair.create(settings -> settings.COPYRIGHT_WEIGHT, (value, settings) -> settings.COPYRIGHT_WEIGHT = value));
      PROPERTIES.put("@deprecated",
                     Pair.create(settings -> settings.DEPRECATED_WEIGHT, (value, settings) -> settings.DEPRECATED_WEIGHT = value));
      PROPERTIES.put("@example",
                     Pair.create(settings -> settings.EXAMPLE_WEIGHT, (value, settings) -> settings.EXAMPLE_WEIGHT = value));
      PROPERTIES.put("@filesource",
                     Pair.create(settings -> settings.FILESOURCE_WEIGHT, (value, settings) -> settings.FILESOURCE_WEIGHT = value));
      PROPERTIES
        .put("@global", Pair.create(settings -> settings.GLOBAL_WEIGHT, (value, settings) -> settings.GLOBAL_WEIGHT = value));
      PROPERTIES
        .put("@ignore", Pair.create(settings -> settings.IGNORE_WEIGHT, (value, settings) -> settings.IGNORE_WEIGHT = value));
      PROPERTIES
        .put("@license", Pair.create(settings -> settings.LICENSE_WEIGHT, (value, settings) -> settings.LICENSE_WEIGHT = value));
      PROPERTIES
        .put("@method", Pair.create(settings -> settings.METHOD_WEIGHT, (value, settings) -> settings.METHOD_WEIGHT = value));
      PROPERTIES
        .put("@package",
             Pair.create(settings -> settings.PACKAGE_WEIGHT, (value, settings) -> settings.PACKAGE_WEIGHT = value));
      PROPERTIES.put("@property",
                     Pair.create(settings -> settings.PROPERTY_WEIGHT, (value, settings) -> settings.PROPERTY_WEIGHT = value));
      PROPERTIES.put("@property-read",
                     Pair.create(settings -> settings.PROPERTY_READ_WEIGHT, (value, settings) -> settings.PROPERTY_READ_WEIGHT = value));
      PROPERTIES.put("@property-write",
                     Pair.create(settings -> settings.PROPERTY_WRITE_WEIGHT, (value, settings) -> settings.PROPERTY_WRITE_WEIGHT = value));
      PROPERTIES
        .put("@see", Pair.create(settings -> settings.SEE_WEIGHT, (value, settings) -> settings.SEE_WEIGHT = value));
      PROPERTIES
        .put("@since",
             Pair.create(settings -> settings.SINCE_WEIGHT, (value, settings) -> settings.SINCE_WEIGHT = value));
      PROPERTIES.put("@subpackage",
                     Pair.create(settings -> settings.SUBPACKAGE_WEIGHT, (value, settings) -> settings.SUBPACKAGE_WEIGHT = value));
      PROPERTIES.put("@todo",
                     Pair.create(settings -> settings.TODO_WEIGHT, (value, settings) -> settings.TODO_WEIGHT = value));
      PROPERTIES
        .put("@var", Pair.create(settings -> settings.VAR_WEIGHT, (value, settings) -> settings.VAR_WEIGHT = value));
    }

    /**
     * Returns every tag name, including unknown ones, sorted by the weights currently stored in
     * settings. List.sort is stable, so tags with equal weights keep the HashMap key order among
     * themselves.
     */
    private static Collection<@NlsSafe String> getPropertyNames(final PhpCodeStyleSettings settings) {
      List<String> result = new ArrayList<>(PROPERTIES.keySet());

      result.sort(new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
          // A negative difference puts o1 first, so a lower weight means earlier in the list.
          // Example: weights 2 and 5 give -3, so the weight-2 tag comes first.
          return getWeight(o1) - getWeight(o2);
        }

        private int getWeight(String o) {
          Pair<ToIntFunction<PhpCodeStyleSettings>, BiConsumer<Integer, PhpCodeStyleSettings>> propertyManager =
            PROPERTIES.get(o);
          // Every key comes from PROPERTIES itself, so this lookup finds an entry for each name
          // passed in here.
          if (propertyManager == null) {
            throw new IllegalArgumentException(UNEXPECTED + o);
          }
          return propertyManager.getFirst().applyAsInt(settings);
        }
      });

      return result;
    }

    public void apply(PhpCodeStyleSettings settings) {
      PROPERTIES.keySet().forEach(s -> {
        // A tag the user removed from the list, or never added, is marked unknown, so reset and
        // isModified skip it from then on.
        if (!myModel.contains(s)) {
          PROPERTIES.get(s).getSecond().accept(settings.UNKNOWN_TAG_WEIGHT, settings);
        }
        else {
          Pair<ToIntFunction<PhpCodeStyleSettings>, BiConsumer<Integer, PhpCodeStyleSettings>> propertyManager = PROPERTIES.get(s);
          if (propertyManager == null) {
            throw new IllegalArgumentException(UNEXPECTED + s);
          }
          // The row index becomes the weight, so after apply the listed tags carry the weights 0
          // through size - 1.
          propertyManager.getSecond().accept(myModel.indexOf(s), settings);
        }
      });
    }

    public boolean isModified(PhpCodeStyleSettings settings) {
      Collection<String> names = ContainerUtil
        .filter(getPropertyNames(settings), name -> PROPERTIES.get(name).first.applyAsInt(settings) != settings.UNKNOWN_TAG_WEIGHT);

      // A different count of known tags means a tag was added or removed, so no order check is
      // needed.
      if (myModel.size() != names.size()) {
        return true;
      }

      // Walks the weight-ordered known tags against the rows in step. Example: stored order
      // @param, @return against rows [@return, @param] fails at i = 0 and reports a change.
      if (!myModel.isEmpty()) {
        int i = 0;
        for (String property : names) {
          if (i < myModel.size() && property.equals(myModel.getElementAt(i))) {
            i++;
          }
          else {
            return true;
          }
        }
      }

      return false;
    }

    /**
     * Offers the tags whose weight in the given settings is UNKNOWN_TAG_WEIGHT, sorted
     * alphabetically by name. A chosen tag is appended as the last row; its weight is stored only
     * when apply runs.
     */
    void addDocTag(AnActionButton button, PhpCodeStyleSettings settings) {
      List<String> unknownDocTags = ContainerUtil
        .sorted(ContainerUtil.filter(getPropertyNames(settings),
                                     name -> PROPERTIES.get(name).first.applyAsInt(settings) == settings.UNKNOWN_TAG_WEIGHT));
      final PopupChooserBuilder<String> builder =
        (PopupChooserBuilder<String>)JBPopupFactory.getInstance().createPopupChooserBuilder(unknownDocTags);
      // Speed search is installed only when the chooser is a JBList, since installOn takes a
      // JBList.
      Object obj = builder.getChooserComponent();
      if (obj instanceof JBList) {
        ListSpeedSearch.installOn((JBList<?>)obj);
      }
      // Appends to the shared model directly, so the new row is what the panel's isModified and
      // apply see next.
      JBPopup popup = builder.setItemChosenCallback(myModel::addElement).createPopup();
      popup.show(button.getPreferredPopupPoint());
    }
  }

  /**
   * Builds the components that need arguments before the layout code places them. It is called at
   * the start of setupUI, so these fields are ready when they are added to panels.
   */
  private void createUIComponents() {
    // Created here, before any panel adds it, because setupUI calls this method as its first step.
    myPhpDocMemberOrderList = new PhpDocMemberOrderList();
    // Lets the user jump to a tag by typing its name while the list has focus.
    ListSpeedSearch.installOn(myPhpDocMemberOrderList);

    PhpCodeStyleSettings phpCodeStyleSettings = mySettings.getCustomSettings(PhpCodeStyleSettings.class);
    // Wraps the list in a panel with add and remove buttons. Add opens addDocTag's popup using the
    // construction-time settings captured in phpCodeStyleSettings; remove deletes the selected
    // rows from the model.
    myPhpDocElementsOrderPanel = ToolbarDecorator.createDecorator(myPhpDocMemberOrderList)
      .setAddAction(button -> myPhpDocMemberOrderList.addDocTag(button, phpCodeStyleSettings))
      .setRemoveAction(button -> ListUtil.removeSelectedItems(myPhpDocMemberOrderList))
      .createPanel();

    // A null initial value with bounds 1 to 8; the setValue right after fills in the stored
    // setting.
    myPhpDocParamSpacesBetweenTagAndTypeField = new IntegerField(null, PHPDOC_PARAM_MIN_SPACES, PHPDOC_PARAM_MAX_SPACES);
    myPhpDocParamSpacesBetweenTagAndTypeField.setValue(phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TAG_AND_TYPE);

    myPhpDocParamSpacesBetweenTypeAndNameField = new IntegerField(null, PHPDOC_PARAM_MIN_SPACES, PHPDOC_PARAM_MAX_SPACES);
    myPhpDocParamSpacesBetweenTypeAndNameField.setValue(phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_TYPE_AND_NAME);

    myPhpDocParamSpacesBetweenNameAndDescriptionField = new IntegerField(null, PHPDOC_PARAM_MIN_SPACES, PHPDOC_PARAM_MAX_SPACES);
    myPhpDocParamSpacesBetweenNameAndDescriptionField.setValue(phpCodeStyleSettings.PHPDOC_PARAM_SPACES_BETWEEN_NAME_AND_DESCRIPTION);
  }

  /** @noinspection ALL */
  private void setupUI() {
    // Must run first, because the layout code below adds the order panel and the three spacing
    // fields that it creates.
    createUIComponents();
    myMainPanel = new JPanel();
    // Three rows and two columns: the options scroll pane sits in row 0 of column 0, and the
    // preview fills column 1 across all three rows.
    myMainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPreviewPanel = new JPanel();
    myPreviewPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Both size policies let the preview take whatever space the fixed-width options column
    // leaves.
    myMainPanel.add(myPreviewPanel, new GridConstraints(0, 1, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
    myPreviewPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final com.intellij.uiDesigner.core.Spacer spacer2 = new com.intellij.uiDesigner.core.Spacer();
    myPreviewPanel.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                    GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // The options column has a fixed horizontal size policy and scrolls vertically when the
    // options do not fit.
    final JScrollPane scrollPane1 = new JBScrollPane();
    myMainPanel.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                     GridConstraints.FILL_VERTICAL,
                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                     null));
    final JPanel panel1 = new JPanel();
    // Nine rows, top to bottom: six checkboxes in rows 0 to 5, then the spacing panel, the
    // generated-doc panel, and the sort-order panel in row 8.
    panel1.setLayout(new GridLayoutManager(9, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    scrollPane1.setViewportView(panel1);
    myKeepBlankLines = new JCheckBox();
    // Each control's label comes from the PhpFrontBackBundle resources through loadButtonText,
    // which also sets the keyboard mnemonic.
    loadButtonText(myKeepBlankLines, DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                           .getString("checkbox.keep.blank.lines"));
    panel1.add(myKeepBlankLines, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                     GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myBlankLineBeforeTags = new JCheckBox();
    loadButtonText(myBlankLineBeforeTags, DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                           .getString("checkbox.blank.line.before.the.first.tag"));
    panel1.add(myBlankLineBeforeTags, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                          GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myBlankLinesAroundParamTags = new JCheckBox();
    loadButtonText(myBlankLinesAroundParamTags,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("checkbox.blank.lines.around.parameters"));
    panel1.add(myBlankLinesAroundParamTags, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myWrapLongLinesBox = new JCheckBox();
    loadButtonText(myWrapLongLinesBox,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("checkbox.wrap.long.lines"));
    panel1.add(myWrapLongLinesBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                       GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAlignPhpDocParamsBox = new JCheckBox();
    loadButtonText(myAlignPhpDocParamsBox,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("checkbox.align.parameter.property.names"));
    panel1.add(myAlignPhpDocParamsBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                           GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAlignCommentsBox = new JCheckBox();
    loadButtonText(myAlignCommentsBox,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("checkbox.align.tag.comments"));
    panel1.add(myAlignCommentsBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                       null));
    myPhpDocParamSpacesPanel = new JPanel();
    // Labels go in column 0 and their IntegerFields in column 1, one row per spacing setting.
    myPhpDocParamSpacesPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(myPhpDocParamSpacesPanel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                             GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                             null));
    final JLabel label1 = new JLabel();
    loadLabelText(label1, DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                          .getString("phpdoc.code.style.param.spaces.between.tag.and.type"));
    myPhpDocParamSpacesPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                             null));
    myPhpDocParamSpacesPanel.add(myPhpDocParamSpacesBetweenTagAndTypeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST,
                                                                                               GridConstraints.FILL_NONE,
                                                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel label2 = new JLabel();
    loadLabelText(label2, DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                          .getString("phpdoc.code.style.param.spaces.between.type.and.name"));
    myPhpDocParamSpacesPanel.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                             null));
    final JLabel label3 = new JLabel();
    loadLabelText(label3, DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                          .getString("phpdoc.code.style.param.spaces.between.name.and.description"));
    myPhpDocParamSpacesPanel.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                             GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                             null));
    // The grid places each component by its constraints, not by the order it is added, so adding
    // the row 2 field before the row 1 field does not change the layout.
    myPhpDocParamSpacesPanel.add(myPhpDocParamSpacesBetweenNameAndDescriptionField, new GridConstraints(2, 1, 1, 1,
                                                                                                        GridConstraints.ANCHOR_EAST,
                                                                                                        GridConstraints.FILL_NONE,
                                                                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myPhpDocParamSpacesPanel.add(myPhpDocParamSpacesBetweenTypeAndNameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_EAST,
                                                                                                GridConstraints.FILL_NONE,
                                                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myGeneratedPhpDocPanel = new JPanel();
    // Three rows: the FQCN checkbox, the force-null checkbox, and the radio-button strip.
    myGeneratedPhpDocPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myGeneratedPhpDocPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(myGeneratedPhpDocPanel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                           null));
    // The constructor later replaces this border with its own titled border.
    myGeneratedPhpDocPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null,
                                                                                              DynamicBundle.getBundle("messages" +
                                                                                                                      "/PhpFrontBackBundle",
                                                                                                                      PhpDocCodeStylePanel.class)
                                                                                                      .getString("phpdoc.code.style.generated.doc.blocks"),
                                                                                              0,
                                                                                              0, null, null));
    myUseFQCNCheckBox = new JCheckBox();
    loadButtonText(myUseFQCNCheckBox,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("checkbox.use.fully.qualified.class.names"));
    myGeneratedPhpDocPanel.add(myUseFQCNCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                                                                      null, null, null));
    myForceNullPositionCheckBox = new JCheckBox();
    loadButtonText(myForceNullPositionCheckBox,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("phpdoc.code.style.force.null.position"));
    myGeneratedPhpDocPanel.add(myForceNullPositionCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                                GridConstraints.FILL_NONE,
                                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    // The front button sits in column 0 and the end button in column 1, while the spacer in column
    // 2 takes the extra width so the buttons stay at the left.
    panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The trailing 1 is the indent level, which offsets the radio-button strip under the
    // force-null checkbox.
    myGeneratedPhpDocPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                           null, null, 1));
    myNullAtTheEndRadioButton = new JRadioButton();
    loadButtonText(myNullAtTheEndRadioButton,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("phpdoc.code.style.in.end.position"));
    panel2.add(myNullAtTheEndRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                                                              null, null));
    myNullInTheFrontRadioButton = new JRadioButton();
    myNullInTheFrontRadioButton.setSelected(false);
    loadButtonText(myNullInTheFrontRadioButton,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("phpdoc.code.style.in.beginning.position"));
    panel2.add(myNullInTheFrontRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                                                                null, null));
    final com.intellij.uiDesigner.core.Spacer spacer3 = new com.intellij.uiDesigner.core.Spacer();
    panel2.add(spacer3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    myPhpDocOrderPanel = new JPanel();
    // Row 0 holds the sort checkbox and row 1 holds the decorated order list.
    myPhpDocOrderPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(myPhpDocOrderPanel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                       null, null));
    // Uses the toolbar panel built in createUIComponents; it has to exist before this add.
    myPhpDocOrderPanel.add(myPhpDocElementsOrderPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                           GridConstraints.FILL_BOTH,
                                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                           null, null, null, 1));
    mySortPHPDocBlocksJBCheckBox = new JBCheckBox();
    loadButtonText(mySortPHPDocBlocksJBCheckBox,
                           DynamicBundle.getBundle("messages/PhpFrontBackBundle", PhpDocCodeStylePanel.class)
                                   .getString("checkbox.sort.phpdoc.tags"));
    myPhpDocOrderPanel.add(mySortPHPDocBlocksJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                                                                             GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                                                             GridConstraints.SIZEPOLICY_FIXED, null, null, null));
  }

  /** @noinspection ALL */
  public JComponent getRootComponent() {
    // Returns the same root panel as getPanel.
    return myMainPanel;
  }

  /**
   * Strips '&' mnemonic markers from a label text. The first '&' followed by another character
   * marks that character as the mnemonic, and "&&" becomes a literal '&'. Example: "&Tag && type"
   * shows "Tag & type" with mnemonic 'T' at index 0.
   */
  private void loadLabelText(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for( int i = 0; i < text.length(); i++ ) {
      // Skips the marker itself; the character after it is still appended by the line at the end
      // of the loop.
      if ( text.charAt(i) == '&' ) {
        i++;
        // A trailing single '&' has nothing after it, so it is dropped and the loop ends.
        if ( i == text.length() ) break;
        // Only the first marked character counts. In "&a&b" the result is "ab" with mnemonic 'a',
        // and the second '&' is simply removed.
        if ( !haveMnemonic && text.charAt(i) != '&' ) {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken before the character is appended, so it points at the mnemonic's
          // position in the shown text.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    // The text is set even when no mnemonic was found, in which case the mnemonic is left as it
    // was.
    component.setText(result.toString());

    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Same '&' parsing as loadLabelText, but for buttons and checkboxes: setMnemonic gives the
   * button the Alt shortcut, while the displayed index chooses which occurrence of that character
   * is underlined.
   */
  private void loadButtonText(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for( int i = 0; i < text.length(); i++ ) {
      if ( text.charAt(i) == '&' ) {
        i++;
        if ( i == text.length() ) break;
        // The duplicate check keeps "&&" as a literal '&' and leaves any mnemonic found earlier
        // unchanged.
        if ( !haveMnemonic && text.charAt(i) != '&' ) {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    // Without a marker the button keeps its default mnemonic and index.
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
