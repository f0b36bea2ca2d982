/*
 * Shows the options for pulling a selected PHP code fragment out into a new function or method,
 * and hands the chosen settings back through PhpExtractMethodSettings so the code generator can
 * read them from the dialog itself. One of the two static factories builds it in a fixed order:
 * the constructor lays out the form and applies the starting state, the private init derives
 * parameter rows from the input and output variables and wires listeners, and the inherited init
 * assembles the north and center panels. Changes to the name, visibility, static flag, output mode
 * or any parameter cell regenerate the signature preview through PhpFunctionCodeGenerator.PREVIEW.
 * The full parameter list lives in myParameters, while the table model shows only the rows that
 * fit the current output mode. On OK, pending cell edits are stopped, the name and parameters are
 * validated and committed, and the chosen visibility is stored as the default for the next
 * extraction.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.validation.PhpNameConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpParameterValidator;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMethodDialog extends RefactoringDialog implements PhpExtractMethodSettings {
  private static final String HELP_ID = "refactoring.extractMethod";
  private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.extractMethod.PhpExtractMethodDialog#";

  /**
   * Shared by every dialog instance and set once when the class loads; it keeps the editor
   * scheme's plain font family and style.
   */
  private static Font defaultTableFont;

  static {
    defaultTableFont = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);
    // Only family and style are taken from the editor font; the size is pinned to 12 so that text
    // fits the 20-pixel row height set in createUIComponents.
    defaultTableFont = new Font(defaultTableFont.getFontName(), defaultTableFont.getStyle(), 12);
  }

  private JTextField myNameTextField;
  private JCheckBox myDeclareStaticCheckBox;
  private JRadioButton myPublicRadioButton;
  private JRadioButton myProtectedRadioButton;
  private JRadioButton myPrivateRadioButton;
  private JBTable myParametersTable;
  private JTextArea mySignaturePreviewArea;
  private JPanel myVisibilityPanel;
  private JPanel myNamePanel;
  private JCheckBox myReplaceBreakContinueWithReturnCheckBox;
  private JRadioButton myOutputByParametersRadioButton;
  private JRadioButton myOutputByReturnRadioButton;
  private JPanel myTransformationOptionsPanel;
  private JTextArea myOutputVariablesArea;
  private JPanel myOutputVariablesPanel;
  private JPanel mySignaturePreviewPanel;
  private JPanel myTopPanel;
  private JCheckBox myGeneratePhpDoc;
  /**
   * Source of the function body text returned by getFunctionBody, and of the scope holder whose
   * own parameters seed the parameter rows.
   */
  private final PhpExtractMethodCodeFragment myFragment;
  /**
   * Checks the typed name against existing names in doValidate; a non-null result is shown as an
   * error on the name field.
   */
  private final PhpNameConflictDetector myNameConflictDetector;
  /**
   * Every parameter row built by getParameterItems, whatever the output mode; the table model may
   * show only a subset, and the output-mode listener filters this full list, not the visible rows.
   */
  private List<PhpExtractMethodParameterInfo> myParameters;
  /**
   * Created in createUIComponents during setupUI, so it exists before init fills it.
   */
  private PhpExtractMethodDialog.ParametersTableModel myParametersTableModel;
  /**
   * The same set passed in by the caller; getOutputVariables returns it without copying.
   */
  private final Set<CharSequence> myOutputVariables;
  /**
   * Key under which the dialog size is remembered; it differs between function and method dialogs
   * and between fragments with and without output variables, since those layouts differ in height.
   */
  private final String myDimensionServiceKey;
  private final Project myProject;

  /**
   * Visibility drives the visibility panel: null hides it, while PUBLIC, PROTECTED and PRIVATE
   * preselect a radio button. The boolean pairs decide whether the static checkbox and the
   * break/continue option are shown, enabled and checked.
   */
  protected PhpExtractMethodDialog(@NotNull Project project,
                                   @NotNull Set<CharSequence> outputVariables,
                                   @NotNull PhpExtractMethodCodeFragment fragment,
                                   @NotNull PhpNameConflictDetector nameConflictDetector,
                                   boolean isReplaceBreakContinueWithReturnAllowed,
                                   boolean isReplaceBreakContinueWithReturn,
                                   boolean isDeclareStaticAllowed,
                                   boolean isDeclareStaticEnabled,
                                   boolean isDeclareStatic,
                                   @Nullable Access visibility,
                                   @NotNull String nameBorderTitle,
                                   @NotNull String dimensionServiceKeyPrefix) {
    super(project, false);
    myProject = project;
    myFragment = fragment;
    myNameConflictDetector = nameConflictDetector;
    myOutputVariables = outputVariables;
    // Must run first, because every statement below touches components that setupUI creates and
    // assigns to the fields.
    setupUI();
    final int outputVariablesSize = outputVariables.size();
    boolean isOutputValuesExists = outputVariablesSize > 0;
    // For example, a method dialog whose fragment writes two variables gets the base key plus
    // "method1", while a function dialog with no output variables gets the base key plus
    // "function0".
    myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + dimensionServiceKeyPrefix + (isOutputValuesExists ? "1" : "0");
    // Joins the names with a leading "$" and ", " between them, so {a, b} shows as "$a, $b"; the
    // order is the set's iteration order, and an empty set leaves the area blank.
    final StringBuilder outputVariablesBuilder = new StringBuilder();
    final Iterator<CharSequence> iterator = outputVariables.iterator();
    while (iterator.hasNext()) {
      CharSequence outputVariable = iterator.next();
      outputVariablesBuilder.append("$").append(outputVariable);
      if (iterator.hasNext()) {
        outputVariablesBuilder.append(", ");
      }
    }
    myOutputVariablesArea.setText(outputVariablesBuilder.toString());
    // Output through return is the starting mode; this matches the table model, which init
    // switches to non-reference mode.
    myOutputByReturnRadioButton.setSelected(true);
    // With no output variables the output mode choice means nothing, so the whole panel, radio
    // buttons included, is hidden.
    myOutputVariablesPanel.setVisible(isOutputValuesExists);
    myTransformationOptionsPanel.setVisible(isReplaceBreakContinueWithReturnAllowed);
    myReplaceBreakContinueWithReturnCheckBox.setSelected(isReplaceBreakContinueWithReturn);
    myDeclareStaticCheckBox.setVisible(isDeclareStaticAllowed);
    myDeclareStaticCheckBox.setEnabled(isDeclareStaticEnabled);
    myDeclareStaticCheckBox.setSelected(isDeclareStatic);
    // A PUBLIC argument acts as "no constraint" and defers to the stored default visibility,
    // whereas PROTECTED and PRIVATE force that button; a visibility outside the three leaves no
    // button selected.
    if (visibility != null) {
      switch (visibility) {
        case PUBLIC:
          // This setting is written back in doAction, so the last visibility confirmed in a method
          // dialog becomes the preselection for the next one that allows public.
          Access defaultVisibility = PhpRefactoringSettings.getInstance().EXTRACT_METHOD_DEFAULT_VISIBILITY;
          switch (defaultVisibility) {
            case PUBLIC:
              myPublicRadioButton.setSelected(true);
              break;
            case PROTECTED:
              myProtectedRadioButton.setSelected(true);
              break;
            case PRIVATE:
              myPrivateRadioButton.setSelected(true);
              break;
            default:
          }
          break;
        case PROTECTED:
          myProtectedRadioButton.setSelected(true);
          break;
        case PRIVATE:
          myPrivateRadioButton.setSelected(true);
          break;
        default:
      }
    }
    else {
      // With the panel hidden no radio button is ever selected, so getVisibility returns null and
      // doAction leaves the stored default untouched.
      myVisibilityPanel.setVisible(false);
    }
    // Titled "function" or "method" according to the factory that built the dialog.
    myNamePanel.setBorder(IdeBorderFactory.createTitledBorder(nameBorderTitle, true));
  }

  /**
   * Invoked as the first step of setupUI, so the table and its model exist before the form layout
   * places the table in its scroll pane.
   */
  private void createUIComponents() {
    myParametersTableModel = new ParametersTableModel();
    myParametersTable = new PhpExtractMethodParamsTable(myParametersTableModel);
    // A fixed 20-pixel row height goes with the 12-point table font set in createParametersPanel.
    myParametersTable.setRowHeight(20);
  }

  /**
   * Builds a dialog for a plain function: visibility and the static option are hidden by passing
   * false, false, false and a null visibility.
   */
  @NotNull
  public static PhpExtractMethodDialog createExtractFunctionDialog(@NotNull Project project,
                                                                   @NotNull PhpExtractMethodCodeFragment fragment,
                                                                   @NotNull Set<CharSequence> inputVariables,
                                                                   @NotNull Set<CharSequence> outputVariables,
                                                                   @NotNull PhpNameConflictDetector nameConflictDetector,
                                                                   boolean isReplaceBreakContinueWithReturnEnabled,
                                                                   boolean isReplaceBreakContinueWithReturn) {
    PhpExtractMethodDialog dialog = new PhpExtractMethodDialog(
      project,
      outputVariables,
      fragment,
      nameConflictDetector,
      isReplaceBreakContinueWithReturnEnabled,
      isReplaceBreakContinueWithReturn,
      false,
      false,
      false,
      null,
      PhpBundle.message("PhpExtractMethodDialog.function"),
      "function"
    );
    // Parameter rows and listeners must be in place before the inherited init builds the north and
    // center panels, because those panels wrap the already configured table.
    dialog.init(fragment.getScopeHolder(), inputVariables, outputVariables);
    dialog.setTitle(PhpBundle.message("PhpExtractMethodDialog.extract.function"));
    dialog.init();
    return dialog;
  }

  /**
   * Builds a dialog for a class method: the static checkbox is always shown, and its enabled and
   * checked state plus the visibility come from the caller.
   */
  @NotNull
  public static PhpExtractMethodDialog createExtractMethodDialog(@NotNull Project project,
                                                       @NotNull PhpExtractMethodCodeFragment fragment,
                                                       @NotNull Set<CharSequence> inputVariables,
                                                       Set<CharSequence> outputVariables,
                                                       @NotNull PhpNameConflictDetector nameConflictDetector,
                                                       boolean isReplaceBreakContinueWithReturnEnabled,
                                                       boolean isReplaceBreakContinueWithReturn,
                                                       boolean isDeclareStaticEnabled,
                                                       boolean isDeclareStatic,
                                                       @NotNull Access visibility) {
    PhpExtractMethodDialog dialog = new PhpExtractMethodDialog(
      project,
      outputVariables,
      fragment,
      nameConflictDetector,
      isReplaceBreakContinueWithReturnEnabled,
      isReplaceBreakContinueWithReturn,
      true,
      isDeclareStaticEnabled,
      isDeclareStatic,
      visibility,
      PhpBundle.message("PhpExtractMethodDialog.method"),
      "method"

    );
    // Same order as the function factory: parameters and listeners first, then the title, then the
    // inherited init that builds the panels.
    dialog.init(fragment.getScopeHolder(), inputVariables, outputVariables);
    dialog.setTitle(PhpBundle.message("PhpExtractMethodDialog.extract.method"));
    dialog.init();
    return dialog;
  }

  /**
   * Wires the dialog's state: builds the full parameter list, loads it into the table model, and
   * registers listeners that keep the signature preview and visible rows in step with the
   * controls. It ends with one preview so the area is filled before any user action.
   */
  private void init(@NotNull final PhpScopeHolder scopeHolder,
                    @NotNull final Set<CharSequence> inputVariables,
                    @NotNull final Set<CharSequence> outputVariables) {
    myParameters = getParameterItems(scopeHolder, inputVariables, outputVariables);
    // The model's init starts from all rows and switches to non-reference mode, hiding rows that
    // are not enabled for output through return.
    myParametersTableModel.init(myParameters);
    myParametersTable.setModel(myParametersTableModel);
    configureTableSelectionModel();
    // Any edit to the name text, including deleting it all, regenerates the preview.
    myNameTextField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        updateSignaturePreview();
      }
    });
    ActionListener updateActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateSignaturePreview();
      }
    };
    // When the output mode changes, each parameter applicable to the new mode is told the mode,
    // then the model hides or restores rows and the preview is rebuilt. The parameters must be
    // updated before the model switch, since the model decides which rows to hide through
    // isEnabled.
    ActionListener updateTableModelListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        final boolean isPassByReference = isPassOutputByReference();
        List<PhpExtractMethodParameterInfo> infos = getParametersByReturnType(isPassByReference);
        updateParameters(infos, isPassByReference);
        myParametersTableModel.setReturnByRefMode(isPassByReference);
        updateSignaturePreview();
      }
    };
    myOutputByParametersRadioButton.addActionListener(updateTableModelListener);
    myOutputByReturnRadioButton.addActionListener(updateTableModelListener);
    myDeclareStaticCheckBox.addActionListener(updateActionListener);
    myPublicRadioButton.addActionListener(updateActionListener);
    myProtectedRadioButton.addActionListener(updateActionListener);
    myPrivateRadioButton.addActionListener(updateActionListener);
    // Fires for cell edits, through setValueAt, and for row changes made by setReturnByRefMode,
    // since both call fireTableDataChanged.
    myParametersTable.getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        updateSignaturePreview();
      }
    });
    // Fills the preview once for the starting state, since no listener has fired yet.
    updateSignaturePreview();
  }

  /**
   * Only one row can be selected, and the first row and first column start out selected so the
   * table opens with a focused cell.
   */
  private void configureTableSelectionModel() {
    ListSelectionModel model = myParametersTable.getSelectionModel();
    model.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    model.setSelectionInterval(0, 0);
    myParametersTable.setSelectionModel(model);

    TableColumnModel columnModel = myParametersTable.getColumnModel();
    ListSelectionModel columnSelectionModel = columnModel.getSelectionModel();
    columnSelectionModel.setSelectionInterval(0, 0);
    myParametersTable.setColumnModel(columnModel);
  }

  /**
   * Adding the top panel and output variables panel here moves them out of the root panel that
   * setupUI built, as a Swing component has only one parent; the hidden output panel takes no
   * space.
   */
  protected JComponent createNorthPanel() {
    JPanel northPanel = new JPanel(new BorderLayout(0, 2));
    northPanel.add(myTopPanel, BorderLayout.NORTH);
    northPanel.add(myOutputVariablesPanel, BorderLayout.SOUTH);
    return northPanel;
  }

  /**
   * Parameter table in the middle, with transformation options above the signature preview at the
   * bottom and a 5-pixel empty gap at the top.
   */
  @Override
  protected JComponent createCenterPanel() {
    final JPanel centerPanel = new JPanel(new BorderLayout());
    JPanel parametersPanel = createParametersPanel();
    centerPanel.add(parametersPanel, BorderLayout.CENTER);
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(myTransformationOptionsPanel, BorderLayout.NORTH);
    bottom.add(createSignaturePanel(), BorderLayout.SOUTH);
    centerPanel.add(bottom, BorderLayout.SOUTH);
    centerPanel.setBorder(JBUI.Borders.empty(5, 0, 0, 0));
    return centerPanel;
  }

  /**
   * The table gets the fixed-size editor font and striped rows before it is wrapped.
   */
  private JPanel createParametersPanel() {
    myParametersTable.setFont(defaultTableFont);
    myParametersTable.setStriped(true);

    // Rows come only from the fragment's variables, so add and remove are turned off on the
    // decorator's toolbar.
    ToolbarDecorator decorator = ToolbarDecorator.createDecorator(myParametersTable);
    decorator.disableAddAction();
    decorator.disableRemoveAction();
    return decorator.createPanel();
  }

  /**
   * Uses the editor's plain font and the caret-row color so the preview looks like a line of code
   * in the editor.
   */
  private JComponent createSignaturePanel() {
    mySignaturePreviewArea.setFont(EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN));
    mySignaturePreviewArea.setBackground(EditorColorsManager.getInstance().getGlobalScheme().getColor(EditorColors.CARET_ROW_COLOR));
    // A width of -1 leaves the width to the layout while holding the preview at 130 pixels high.
    Dimension d = new Dimension(-1, 130);
    mySignaturePreviewPanel.setPreferredSize(d);
    mySignaturePreviewPanel.setMinimumSize(d);
    return mySignaturePreviewPanel;
  }

  /**
   * Focus opens on the name field, since the name is the one value the user must type.
   */
  public JComponent getPreferredFocusedComponent() {
    return myNameTextField;
  }

  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  /**
   * Tells each given parameter which output mode is active; the project is passed along with the
   * flag.
   */
  private void updateParameters(@NotNull List<PhpExtractMethodParameterInfo> parameters, boolean isReturnByRef) {
    for (PhpExtractMethodParameterInfo parameter : parameters) {
      parameter.setIsReturnByRefMode(myProject, isReturnByRef);
    }

  }

  /**
   * The generator reads the name, visibility, static flag, parameters and output settings back
   * from this dialog through the PhpExtractMethodSettings methods.
   */
  private void updateSignaturePreview() {
    mySignaturePreviewArea.setText(PhpFunctionCodeGenerator.PREVIEW.generate(this));
  }

  /**
   * Returns the key built in the constructor, so the four combinations of dialog kind and output
   * presence each keep their own stored size.
   */
  protected String getDimensionServiceKey() {
    return myDimensionServiceKey;
  }

  /**
   * Returning false asks the dialog not to postpone doValidate, so problems appear as the user
   * types.
   */
  protected boolean postponeValidation() {
    return false;
  }

  /**
   * Runs while the dialog is open; the first problem found is returned, with the name checked
   * before the parameters.
   */
  @Override
  protected ValidationInfo doValidate() {
    // The name is checked unless the field has focus and is empty, so clearing the field while
    // typing raises no error; once focus leaves, even an empty name goes to the conflict detector.
    if (!myNameTextField.hasFocus() || StringUtil.isNotEmpty(getName())) {
      String conflicts = myNameConflictDetector.findConflicts(getName());
      if (conflicts != null) {
        return new ValidationInfo(conflicts, myNameTextField);
      }
    }
    // Parameter validation waits until a cell edit ends, because the model holds the old text
    // until then.
    if (!myParametersTable.isEditing()) {
      // Checks only the rows the table model currently shows, which are the parameters of the
      // active output mode.
      return PhpParameterValidator.validate(myProject, myParametersTableModel.getItems());
    }
    return null;
  }

  /**
   * Final check at OK time: returns an error message, or null when both the name and the
   * parameters pass; unlike doValidate it commits the parameter text through validateAndCommit.
   */
  private String validateAndCommitData() {
    String newName = getName();
    // A blank name fails here, since getName returns the trimmed text.
    if (!PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }
    final ValidationInfo validationInfo = PhpParameterValidator.validateAndCommit(myProject, myParametersTableModel.getItems());
    return  validationInfo == null ? null : validationInfo.message;
  }

  /**
   * OK handler: commits any open cell edit, validates, and either shows an error while keeping the
   * dialog open or stores the visibility and closes with the OK code.
   */
  @Override
  protected void doAction() {
    // Stopping the edit first pushes the text in an open cell into the model, so validation sees
    // what the user typed.
    if (myParametersTable != null) {
      TableUtil.stopEditing(myParametersTable);
    }
    String message = validateAndCommitData();
    if (StringUtil.isNotEmpty(message)) {
      CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
    }
    else {
      // Null for the function dialog, whose visibility panel is hidden, so only method dialogs
      // update the saved default.
      Access visibility = getVisibility();
      if (visibility != null) {
        PhpRefactoringSettings.getInstance().EXTRACT_METHOD_DEFAULT_VISIBILITY = visibility;
      }
      close(OK_EXIT_CODE);
    }
  }

  protected boolean hasPreviewButton() {
    return false;
  }

  /**
   * Trimmed, so "  foo " yields "foo"; both validation and the preview see the trimmed name.
   */
  @NotNull
  @Override
  public String getName() {
    return myNameTextField.getText().trim();
  }

  /**
   * Returns the rows the table currently shows, not myParameters, so in return mode the hidden
   * parameters are left out.
   */
  @NotNull
  @Override
  public List<PhpExtractMethodParameterInfo> getParameters() {
    List<PhpExtractMethodParameterInfo> items = ((ListTableModel)myParametersTable.getModel()).getItems();
    return items;
  }

  /**
   * Filters the full list kept since init, not the visible rows, so parameters hidden by the
   * previous mode can be included again.
   */
  private List<PhpExtractMethodParameterInfo> getParametersByReturnType(boolean returnByRef) {
    return filterParametersByReturnType(myParameters, returnByRef);
  }

  /**
   * Keeps the original order and returns a new list, so the input list is never changed; an empty
   * input gives an empty list.
   */
  protected static List<PhpExtractMethodParameterInfo> filterParametersByReturnType(List<PhpExtractMethodParameterInfo> parameters,
                                                                                  boolean returnByRef) {
    List<PhpExtractMethodParameterInfo> parameterForReturnType = new ArrayList<PhpExtractMethodParameterInfo>(parameters.size());
    for (PhpExtractMethodParameterInfo parameter : parameters) {
      if (parameter.isEnabled(returnByRef)) {
        parameterForReturnType.add(parameter);
      }
    }
    return parameterForReturnType;
  }

  /**
   * Checked in public, protected, private order, though the button group allows only one; null
   * when none is selected, as when the panel is hidden.
   */
  @Nullable
  @Override
  public Access getVisibility() {
    if (myPublicRadioButton.isSelected()) {
      return Access.PUBLIC;
    }
    if (myProtectedRadioButton.isSelected()) {
      return Access.PROTECTED;
    }
    if (myPrivateRadioButton.isSelected()) {
      return Access.PRIVATE;
    }
    return null;
  }

  @Override
  public boolean isDeclareStatic() {
    return myDeclareStaticCheckBox.isSelected();
  }

  /**
   * The body text comes from the fragment, whatever options the dialog shows.
   */
  @NotNull
  @Override
  public String getFunctionBody() {
    return myFragment.generateCodeText();
  }

  /**
   * Always empty: this dialog offers no return type input.
   */
  @NotNull
  @Override
  public String getReturnType() {
    return "";
  }

  /**
   * True only when output through reference parameters is chosen; output through return is the
   * starting choice.
   */
  @Override
  public boolean isPassOutputByReference() {
    return myOutputByParametersRadioButton.isSelected();
  }

  @Override
  public boolean isReplaceBreakContinueWithReturn() {
    return myReplaceBreakContinueWithReturnCheckBox.isSelected();
  }

  @Override
  public boolean generatePhpDoc() {
    return myGeneratePhpDoc.isSelected();
  }

  /**
   * The same set passed at construction, including when it is empty.
   */
  @NotNull
  @Override
  public Set<CharSequence> getOutputVariables() {
    return myOutputVariables;
  }

  /**
   * Builds one row per variable, without duplicates, in this order: the enclosing function's own
   * parameters in declared order, then other input variables, then other output variables.
   * Example: for function f($a, $b) with input {a, c} and output {b, c}, $a becomes NOT_FOR_RETURN
   * with its declared type, $b becomes RETURN_BY_REF by reference, and $c becomes
   * RETURN_BY_REF_OR_VALUE with an empty type.
   */
  @NotNull
  public static List<PhpExtractMethodParameterInfo> getParameterItems(@NotNull PhpScopeHolder scopeHolder,
                                                                      @NotNull Set<CharSequence> input,
                                                                      @NotNull Set<CharSequence> output) {
    List<PhpExtractMethodParameterInfo> parameterInfos = new ArrayList<PhpExtractMethodParameterInfo>();
    // Records names already turned into rows, so a variable that is both input and output, or also
    // a function parameter, yields exactly one row.
    Set<CharSequence> addedVariables = new THashSet<CharSequence>();
    // Only when the fragment sits inside a function can existing parameters supply declared types
    // and their reference flag; elsewhere every row starts with an empty type.
    if (scopeHolder instanceof Function) {
      Parameter[] parameters = ((Function)scopeHolder).getParameters();
      for (Parameter parameter : parameters) {
        String name = parameter.getName();
        boolean isInOutput = output.contains(name);
        if (input.contains(name)) {
          String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
          // A variable read and written by the fragment may come back either way, while one only
          // read is never returned; the existing by-reference flag of the parameter is kept.
          PhpExtractMethodParameterInfo.ParameterType parameterType = isInOutput? PhpExtractMethodParameterInfo.ParameterType.RETURN_BY_REF_OR_VALUE: PhpExtractMethodParameterInfo.ParameterType.NOT_FOR_RETURN;
          parameterInfos.add(new PhpExtractMethodParameterInfo(parameterType, type, name, parameter.isPassByRef()));
          addedVariables.add(name);
        }
        else if (isInOutput) {
          String type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
          parameterInfos.add(new PhpExtractMethodParameterInfo(PhpExtractMethodParameterInfo.ParameterType.RETURN_BY_REF, type, name, true));
          addedVariables.add(name);
        }
      }
    }
    // Input variables that are not parameters of the enclosing function get no declared type and
    // pass by value.
    for (CharSequence inputVariable : input) {
      if (!addedVariables.contains(inputVariable)) {
        PhpExtractMethodParameterInfo.ParameterType parameterType = output.contains(inputVariable)? PhpExtractMethodParameterInfo.ParameterType.RETURN_BY_REF_OR_VALUE: PhpExtractMethodParameterInfo.ParameterType.NOT_FOR_RETURN;
        parameterInfos.add(new PhpExtractMethodParameterInfo(parameterType, "", inputVariable, false));
        addedVariables.add(inputVariable);
      }
    }
    // Only-written variables not seen so far become by-reference return rows with no type.
    for (CharSequence outputVariable : output) {
      if (!addedVariables.contains(outputVariable)) {
        parameterInfos.add(new PhpExtractMethodParameterInfo(PhpExtractMethodParameterInfo.ParameterType.RETURN_BY_REF, "", outputVariable, true));
      }
    }
    return parameterInfos;
  }


    // Builds the dialog's form components and binds them to the fields.
    private void setupUI() {
        // Must come first, because the table created there is placed into a scroll pane further
        // down.
        createUIComponents();
        final JPanel rootPanel;
        rootPanel = new JPanel();
        // Five rows, top to bottom: name and visibility, output variables, parameters,
        // transformation options, signature preview; the panels are later moved into the dialog's
        // own north and center panels.
        rootPanel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel topPanel;
        topPanel = new JPanel();
        myTopPanel = topPanel;
        // Name panel in the left column and visibility panel in the right.
        topPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel namePanel;
        namePanel = new JPanel();
        myNamePanel = namePanel;
        // Rows hold the label, the name field, and the static and PHPDoc checkboxes side by side.
        namePanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        topPanel.add(namePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel nameLabel;
        nameLabel = new JBLabel();
        // Label texts come from the PhpBundle resource bundle and may hold an "&" before the
        // mnemonic letter, which loadLabelText strips.
        loadLabelText(nameLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.name"));
        namePanel.add(nameLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JCheckBox declareStaticCheckBox;
        declareStaticCheckBox = new JCheckBox();
        myDeclareStaticCheckBox = declareStaticCheckBox;
        loadButtonText(declareStaticCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.declare.static"));
        namePanel.add(declareStaticCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JTextField nameTextField;
        nameTextField = new JTextField();
        myNameTextField = nameTextField;
        namePanel.add(nameTextField, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JCheckBox generatePhpDocCheckBox;
        generatePhpDocCheckBox = new JCheckBox();
        myGeneratePhpDoc = generatePhpDocCheckBox;
        // PHPDoc generation starts checked, so generatePhpDoc returns true unless the user clears
        // it.
        generatePhpDocCheckBox.setSelected(true);
        loadButtonText(generatePhpDocCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.generate.php.doc"));
        namePanel.add(generatePhpDocCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel visibilityPanel;
        visibilityPanel = new JPanel();
        myVisibilityPanel = visibilityPanel;
        visibilityPanel.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        visibilityPanel.putClientProperty("BorderFactoryClass", "");
        topPanel.add(visibilityPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final com.intellij.uiDesigner.core.Spacer visibilityHorizontalSpacer;
        visibilityHorizontalSpacer = new com.intellij.uiDesigner.core.Spacer();
        visibilityPanel.add(visibilityHorizontalSpacer, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final com.intellij.uiDesigner.core.Spacer visibilityVerticalSpacer;
        visibilityVerticalSpacer = new com.intellij.uiDesigner.core.Spacer();
        visibilityPanel.add(visibilityVerticalSpacer, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JRadioButton publicRadioButton;
        publicRadioButton = new JRadioButton();
        myPublicRadioButton = publicRadioButton;
        loadButtonText(publicRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.public"));
        visibilityPanel.add(publicRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JRadioButton protectedRadioButton;
        protectedRadioButton = new JRadioButton();
        myProtectedRadioButton = protectedRadioButton;
        loadButtonText(protectedRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.protected"));
        visibilityPanel.add(protectedRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JRadioButton privateRadioButton;
        privateRadioButton = new JRadioButton();
        myPrivateRadioButton = privateRadioButton;
        loadButtonText(privateRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.private"));
        visibilityPanel.add(privateRadioButton, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel visibilityLabel;
        visibilityLabel = new JBLabel();
        loadLabelText(visibilityLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.visibility"));
        visibilityPanel.add(visibilityLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel signaturePreviewPanel;
        signaturePreviewPanel = new JPanel();
        mySignaturePreviewPanel = signaturePreviewPanel;
        signaturePreviewPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        signaturePreviewPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
        rootPanel.add(signaturePreviewPanel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        signaturePreviewPanel.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.signature.preview"), 0, 0, null, null));
        final JScrollPane signatureScrollPane;
        signatureScrollPane = new JBScrollPane();
        signaturePreviewPanel.add(signatureScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JTextArea signaturePreviewArea;
        signaturePreviewArea = new JTextArea();
        mySignaturePreviewArea = signaturePreviewArea;
        signaturePreviewArea.setColumns(10);
        // The preview is read-only and wraps at word boundaries, so long signatures stay readable
        // in the fixed-height panel.
        signaturePreviewArea.setEditable(false);
        signaturePreviewArea.setLineWrap(true);
        signaturePreviewArea.setRows(2);
        signaturePreviewArea.setVisible(true);
        signaturePreviewArea.setWrapStyleWord(true);
        signatureScrollPane.setViewportView(signaturePreviewArea);
        final JPanel parametersPanel;
        parametersPanel = new JPanel();
        parametersPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        parametersPanel.setVisible(true);
        parametersPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
        rootPanel.add(parametersPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        parametersPanel.setBorder(IdeBorderFactory.PlainSmallWithoutIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.parameters"), 0, 0, null, null));
        final JPanel parametersTablePanel = new JPanel();
        parametersTablePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        parametersPanel.add(parametersTablePanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JScrollPane parametersScrollPane;
        parametersScrollPane = new JBScrollPane();
        parametersTablePanel.add(parametersScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        // Reuses the table built in createUIComponents instead of making a new one.
        final JBTable parametersTable = this.myParametersTable;
        parametersTable.setShowVerticalLines(true);
        parametersTable.setToolTipText(ResourceBundle.getBundle("messages/PhpBundle").getString("refactoring.extract.method.tooltip"));
        parametersScrollPane.setViewportView(parametersTable);
        final JPanel transformationOptionsPanel;
        transformationOptionsPanel = new JPanel();
        myTransformationOptionsPanel = transformationOptionsPanel;
        transformationOptionsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        transformationOptionsPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
        rootPanel.add(transformationOptionsPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        transformationOptionsPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.transformation.options"), 0, 0, null, null));
        final JCheckBox replaceBreakContinueCheckBox;
        replaceBreakContinueCheckBox = new JCheckBox();
        myReplaceBreakContinueWithReturnCheckBox = replaceBreakContinueCheckBox;
        loadButtonText(replaceBreakContinueCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.replace.tail.break.continue.with.return"));
        transformationOptionsPanel.add(replaceBreakContinueCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel outputVariablesPanel;
        outputVariablesPanel = new JPanel();
        myOutputVariablesPanel = outputVariablesPanel;
        outputVariablesPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        outputVariablesPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
        rootPanel.add(outputVariablesPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        outputVariablesPanel.setBorder(IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.output.variables"), 0, 0, null, null));
        final JScrollPane outputVariablesScrollPane;
        outputVariablesScrollPane = new JBScrollPane();
        outputVariablesPanel.add(outputVariablesScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JTextArea outputVariablesArea;
        outputVariablesArea = new JTextArea();
        myOutputVariablesArea = outputVariablesArea;
        outputVariablesArea.setColumns(10);
        // Read-only: the constructor fills it with the joined output variable names.
        outputVariablesArea.setEditable(false);
        outputVariablesArea.setRows(1);
        outputVariablesArea.setText("");
        outputVariablesArea.setWrapStyleWord(true);
        outputVariablesScrollPane.setViewportView(outputVariablesArea);
        final JPanel outputModePanel;
        outputModePanel = new JPanel();
        outputModePanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        outputVariablesPanel.add(outputModePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel outputModeLabel;
        outputModeLabel = new javax.swing.JLabel();
        loadLabelText(outputModeLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.return.output.through"));
        outputModePanel.add(outputModeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final com.intellij.uiDesigner.core.Spacer outputModeSpacer;
        outputModeSpacer = new com.intellij.uiDesigner.core.Spacer();
        outputModePanel.add(outputModeSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JRadioButton outputByReturnRadioButton;
        outputByReturnRadioButton = new javax.swing.JRadioButton();
        myOutputByReturnRadioButton = outputByReturnRadioButton;
        loadButtonText(outputByReturnRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.return.output.through.return"));
        outputModePanel.add(outputByReturnRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        final JRadioButton outputByParametersRadioButton;
        outputByParametersRadioButton = new javax.swing.JRadioButton();
        myOutputByParametersRadioButton = outputByParametersRadioButton;
        loadButtonText(outputByParametersRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpExtractMethodDialog.return.output.through.ref.parameters"));
        outputModePanel.add(outputByParametersRadioButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
        // Pressing the name label's mnemonic moves focus to the name field.
        nameLabel.setLabelFor(nameTextField);
        // Button groups make the visibility buttons, and separately the output mode buttons,
        // mutually exclusive.
        final javax.swing.ButtonGroup visibilityGroup;
        visibilityGroup = new javax.swing.ButtonGroup();
        visibilityGroup.add(publicRadioButton);
        visibilityGroup.add(protectedRadioButton);
        visibilityGroup.add(privateRadioButton);
        final javax.swing.ButtonGroup outputModeGroup;
        outputModeGroup = new javax.swing.ButtonGroup();
        outputModeGroup.add(outputByReturnRadioButton);
        outputModeGroup.add(outputByParametersRadioButton);
    }

    /**
     * Sets a label's text from a resource string in which "&" marks the mnemonic letter. For
     * example "&Name" gives text "Name" with mnemonic 'N' at index 0, and "a&&b" gives "a&b" with
     * no mnemonic.
     */
    private void loadLabelText(final JLabel component, final String text) {
        final StringBuffer result;
        result = new java.lang.StringBuffer();
        boolean haveMnemonic;
        haveMnemonic = false;
        char mnemonic;
        mnemonic = '\0';
        int mnemonicIndex;
        mnemonicIndex = (-1);
        int i;
        i = 0;
        // Each "&" is skipped and the character after it is appended as plain text.
        while (i < text.length()) {
            if (text.charAt(i) == '&') {
                i = i + 1;
                // A lone trailing "&" is dropped and ends the scan.
                if (i == text.length())
                    break;
                // Only the first marked letter becomes the mnemonic; "&&" adds a literal "&" and
                // marks nothing. The index is the letter's position in the stripped text, e.g. 5
                // for "Save &as".
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
            i = i + 1;
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * Same parsing as loadLabelText, but for buttons and checkboxes, which take the mnemonic
     * through setMnemonic.
     */
    private void loadButtonText(final AbstractButton component, final String text) {
        final StringBuffer result;
        result = new java.lang.StringBuffer();
        boolean haveMnemonic;
        haveMnemonic = false;
        char mnemonic;
        mnemonic = '\0';
        int mnemonicIndex;
        mnemonicIndex = (-1);
        int i;
        i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '&') {
                i = i + 1;
                if (i == text.length())
                    break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
            i = i + 1;
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }


  /**
   * List model for the parameter table that can hide rows not applicable to the current output
   * mode and restore them at their original positions later.
   */
  private static class ParametersTableModel extends ListTableModel<PhpExtractMethodParameterInfo> {
    /**
     * Hidden rows, keyed by their index in the full list, so each can go back to the same place.
     */
    private final Map<Integer,PhpExtractMethodParameterInfo> rowNumToParameter = new THashMap<Integer, PhpExtractMethodParameterInfo>();
    /**
     * Size of the full list set in init; restoring rebuilds a list of exactly this length.
     */
    private int rowCount = 0;
    /**
     * Starts as true so that init's switch to false is seen as a change and actually filters the
     * rows.
     */
    private boolean myReturnByRefMode = true;

    public ParametersTableModel() {
      super(new ColumnInfo[]{
        new ParambleColumnInfo()
      });
    }

    /**
     * Loads the full list and records its length before hiding rows, so the hidden indices refer
     * to full-list positions.
     */
    public void init(@NotNull List<PhpExtractMethodParameterInfo> parameterInfos) {
      rowCount = parameterInfos.size();
      setItems(parameterInfos);
      setReturnByRefMode(false);
    }

    // Hides rows not used in the given mode, remembering their positions so they can be restored later.
    public void setReturnByRefMode(boolean returnByRefMode) {
      // A call with the current mode does nothing, so repeated clicks on the same radio button
      // leave the rows alone.
      if (returnByRefMode != this.myReturnByRefMode) {
        final List<PhpExtractMethodParameterInfo> infos = getItems();
        final ArrayList<PhpExtractMethodParameterInfo> listTableModel = new ArrayList<PhpExtractMethodParameterInfo>(10);
        // Restoring walks every full-list index: saved rows go back at their own index and the
        // remaining slots take the visible rows in order. Example: rows [a, b, c] with b hidden
        // hold items [a, c] and map {1: b}; i=0 takes a, i=1 takes b from the map, i=2 takes c.
        if (returnByRefMode) {
          int j = 0;
          for (int i = 0; i < rowCount; i++) {
            if (rowNumToParameter.containsKey(i)) {
              listTableModel.add(rowNumToParameter.remove(i));
            } else {
              listTableModel.add(infos.get(j));
              j++;
            }
          }
          setItems(listTableModel);
        }
        else {
          // Hiding keeps rows enabled for the target mode and saves the rest under their current
          // index, which is their full-list index because the list is complete at this point.
          for (int i = 0; i < infos.size(); i++) {
            PhpExtractMethodParameterInfo parameterInfo = infos.get(i);
            if (parameterInfo.isEnabled(returnByRefMode)) {
              listTableModel.add(parameterInfo);
            } else {
              rowNumToParameter.put(i,parameterInfo);
            }
          }
        }
        // Replacing the items and then firing a full data change makes the dialog's table listener
        // rebuild the signature preview.
        setItems(listTableModel);
        this.myReturnByRefMode = returnByRefMode;
        fireTableDataChanged();
      }
    }

    /**
     * After the column stores the edited text, a full data change is fired so that the dialog's
     * listener regenerates the preview for every cell edit.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
      super.setValueAt(value, rowIndex, columnIndex);
      fireTableDataChanged();
    }
  }

  /**
   * The table's single column, titled "Parameter": it shows each row's preview text, and any edit
   * is passed to the row as the new parameter text.
   */
  private static class ParambleColumnInfo extends ColumnInfo<PhpExtractMethodParameterInfo, String> {
    private ParambleColumnInfo() {
      super("Parameter");
    }

    @Override
    public String valueOf(PhpExtractMethodParameterInfo item) {
      return item.getParameterPreviewText();
    }

    @Override
    public boolean isCellEditable(PhpExtractMethodParameterInfo item) {
      // Every row is editable, including rows that came from the enclosing function's parameters.
      return true;
    }

    /**
     * The typed string goes to the row as-is; its validity is only checked later by
     * PhpParameterValidator.
     */
    @Override
    public void setValue(PhpExtractMethodParameterInfo item, String parametersString) {
      item.setParameterText(parametersString);
    }
  }
}
