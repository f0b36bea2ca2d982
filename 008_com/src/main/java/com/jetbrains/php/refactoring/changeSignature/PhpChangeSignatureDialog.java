/*
 * Drives the PHP change-signature dialog on top of the platform ChangeSignatureDialogBase. It
 * builds the parameter table from the function's parameter list and draws and edits each row as
 * PHP text, with an optional default value. It keeps a live signature preview and checks the name
 * and parameters before handing everything to PhpChangeSignatureProcessor. Visibility and
 * modifiers apply only to methods; plain functions get a null visibility throughout. A
 * name-conflict detector is picked once in the constructor. For constructors, a checkbox decides
 * whether new parameters get initialized, and its state is passed on to the processor.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureDialogBase;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.refactoring.ui.ComboBoxVisibilityPanel;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.DottedBorder;
import com.intellij.ui.EditorSettingsProvider;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.intellij.util.IJSwingUtilities;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.table.JBTableRow;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.validation.PhpFunctionConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpMethodConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpNameConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpParameterValidator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureDialog extends ChangeSignatureDialogBase<PhpParameterInfo,
  Function,
  String,
  PhpMethodDescriptor,
  PhpParameterTableModelItem,
  PhpParameterTableModel> {
  /**
   * Starts as the global editor scheme's plain font; the static block keeps its name and style but
   * fixes the size at 12. Row renderers and row editors use it so that table text looks like
   * editor text.
   */
  private static Font defaultTableFont = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);

  static {
    defaultTableFont = new Font(defaultTableFont.getFontName(), defaultTableFont.getStyle(), 12);
  }

  /**
   * Created only in createCenterPanel, and only for constructors; for every other target it stays
   * null, which initializeParameters reads as unchecked.
   */
  private JCheckBox myInitializeParametersCheckBox;
  private final PhpNameConflictDetector myNameConflictDetector;

  public PhpChangeSignatureDialog(Project project, PhpMethodDescriptor method, PsiElement defaultValueContext) {
    super(project, method, false, defaultValueContext);
    Function function = method.getMethod();

    // Methods get a detector built from the Method, and any other function gets the function
    // detector; doValidate uses whichever was picked.
    myNameConflictDetector = function instanceof Method ? new PhpMethodConflictDetector((Method)function) : new PhpFunctionConflictDetector(function);
  }

  @Override
  protected LanguageFileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  protected PhpParameterTableModel createParametersInfoModel(PhpMethodDescriptor method) {
    // The table model is seeded from the PARAMETER_LIST child of the function's PSI element, with
    // default values read in the context given to the constructor.
    PsiElement parameterList = PhpPsiUtil.getChildOfType(method.getMethod(), PhpElementTypes.PARAMETER_LIST);
    return new PhpParameterTableModel(parameterList, myDefaultValueContext, myProject);
  }

  @Override
  protected BaseRefactoringProcessor createRefactoringProcessor() {
    List<PhpParameterInfo> parameters = getParameters();
    // Visibility is null for plain functions, and the last argument carries the constructor
    // checkbox state.
    return new PhpChangeSignatureProcessor(myProject, myMethod, getVisibility(), getMethodName(), parameters.toArray(new PhpParameterInfo[parameters.size()]), myMethodsToPropagateParameters, initializeParameters());
  }

  private boolean initializeParameters() {
    // The null check covers non-constructors, where the checkbox is never built.
    return myInitializeParametersCheckBox != null && myInitializeParametersCheckBox.isSelected();
  }

  @Nullable
  @Override
  protected PsiCodeFragment createReturnTypeCodeFragment() {
    // Returning null leaves the dialog with no return-type code fragment.
    return null;
  }

  @Override
  protected CallerChooserBase<Function> createCallerChooser(String description, Tree previewTree, Consumer<Set<Function>> callback) {
    return new PhpCallerChooser(myMethod.getMethod(), myProject, description, previewTree, callback);
  }

  @Nullable
  @Override
  protected String getVisibility() {
    // Only a Method has visibility, so plain functions never get a visibility prefix in the
    // preview or in the processor.
    return myMethod.getMethod() instanceof Method ? super.getVisibility() : null;
  }

  @Override
  protected String calculateSignature() {
    // The result is the visibility, then static, then abstract or final, then the generated name
    // and parameter list. For a public static method it starts "public static ". Abstract wins
    // over final, so final is never added next to abstract.
    StringBuilder builder = new StringBuilder();
    String visibility = getVisibility();
    if (StringUtil.isNotEmpty(visibility)) {
      builder.append(visibility);
      builder.append(" ");
      // The cast relies on getVisibility returning null, which StringUtil treats as empty, for
      // anything that is not a Method.
      PhpModifier modifier = ((Method)myMethod.getMethod()).getModifier();
      if (modifier.isStatic()) {
        builder.append("static ");
      }

      if (modifier.isAbstract()) {
        builder.append("abstract ");
      }
      else if (modifier.isFinal()) {
        builder.append("final ");
      }
    }
    String signature = PhpFunctionCodeGenerator.PREVIEW.generate(getMethodName(), myParametersTableModel.getItems());
    builder.append(signature);

    return builder.toString();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected VisibilityPanelBase<String> createVisibilityControl() {
    // The first array holds the access enum strings used as values, and the second holds the
    // labels shown in the combo box, in the same order.
    return (VisibilityPanelBase<String>)new ComboBoxVisibilityPanel<String>(new String[]{PhpModifier.Access.PRIVATE.toString(), PhpModifier.Access.PROTECTED.toString(), PhpModifier.Access.PUBLIC.toString()}, new String[]{"private", "protected", "public"});
  }

  @Override
  protected MethodSignatureComponent createSignaturePreviewComponent() {
    return new MethodSignatureComponent(calculateSignature(), getProject(), getFileType()) {
      @Override
      protected String getFileName() {
        // The preview document gets a file name with the PHP default extension so that it is
        // handled as a PHP file.
        return "dummy." + PhpFileType.INSTANCE.getDefaultExtension();
      }
    };
  }

  @Override
  protected JComponent createCenterPanel() {
    JComponent panel = super.createCenterPanel();
    // The base class is expected to return a panel here; the constructor option is then added at
    // its NORTH position.
    assert panel != null;
    if (myMethod.isConstructor()) {
      JPanel subPanel = new JPanel(new BorderLayout());
      // The box starts checked, so new constructor parameters are initialized unless the user opts
      // out.
      myInitializeParametersCheckBox = new JCheckBox(PhpBundle.message("change.signature.initialize.new.parameters"), true);
      subPanel.add(myInitializeParametersCheckBox, BorderLayout.CENTER);
      panel.add(subPanel, BorderLayout.NORTH);
    }

    return panel;
  }

  @Override
  protected boolean isListTableViewSupported() {
    return true;
  }

  @Override
  protected JComponent getRowPresentation(ParameterTableModelItemBase<PhpParameterInfo> item, boolean selected, boolean focused) {
    assert  item instanceof PhpParameterTableModelItem;
    JPanel panel = new JPanel(new VerticalFlowLayout(1, 2, 1, true, true));
    PhpParameterTableModelItem phpItem = (PhpParameterTableModelItem)item;
    // The row is drawn as one line of PHP text. If the row has a default value, it is padded into
    // an aligned trailing comment. With a longest parameter of 10 characters and a parameter of
    // "$a", the row gets 9 spaces after "$a", then " // " and the default value.
    StringBuilder text = new StringBuilder(" ");
    String parameter = phpItem.getNewParameter();
    text.append(parameter);
    String defaultValue = phpItem.defaultValueCodeFragment.getText();
    if (StringUtil.isNotEmpty(defaultValue)) {
      String separator = StringUtil.repeatSymbol(' ', getParametersMaxLength() - parameter.length() + 1);
      text.append(separator);
      text.append(" // ");
      text.append(defaultValue);
    }
    EditorTextField field = new EditorTextField(text.toString(), getProject(), getFileType()) {
      @Override
      protected boolean shouldHaveBorder() {
        return false;
      }
    };
    field.addSettingsProvider(EditorSettingsProvider.NO_WHITESPACE);
    field.setFont(defaultTableFont);
    // A selected and focused row uses the selection colours. A row that is selected but not
    // focused keeps the table background and gets a dotted border. Any other row is plain.
    if (selected && focused) {
      panel.setBackground(UIUtil.getTableSelectionBackground());
      field.setAsRendererWithSelection(UIUtil.getTableSelectionBackground(), UIUtil.getTableSelectionForeground());
    } else {
      panel.setBackground(UIUtil.getTableBackground());
      if (selected && !focused) {
        panel.setBorder(new DottedBorder(UIUtil.getTableForeground()));
      }
    }
    panel.add(field);
    panel.setToolTipText(PhpBundle.message("change.signature.tooltip"));

    return panel;
  }

  /**
   * Gives the longest parameterCodeFragment text over all rows, counting null as 0; an empty table
   * gives 0. getRowPresentation uses it as the alignment column.
   */
  private int getParametersMaxLength() {
    int len = 0;
    for (ParameterTableModelItemBase<PhpParameterInfo> item : myParametersTableModel.getItems()) {
      String text = ((PhpParameterTableModelItem)item).parameterCodeFragment;
      len = Math.max(len, text == null ? 0 : text.length());
    }

    return len;
  }

  @Override
  protected JBTableRowEditor getTableEditor(JTable t, ParameterTableModelItemBase<PhpParameterInfo> item) {
    assert item instanceof PhpParameterTableModelItem;
    final PhpParameterTableModelItem phpItem = (PhpParameterTableModelItem) item;
    // The row editor shows the parameter as an editable PHP field. A second field for the default
    // value is added only when the item reports that one is needed.
    return new JBTableRowEditor() {
      private EditorTextField myParameterEditor;
      private EditorTextField myDefaultValueEditor;

      // After the base border update, the editor's border is replaced with a line in the table
      // background colour, so the field blends into the row.
      class MyEditorTextField extends EditorTextField {
        public MyEditorTextField(String parameter, Project project, LanguageFileType fileType) {
          super(parameter, project, fileType);
        }

        public MyEditorTextField(Document doc, Project project, LanguageFileType fileType) {
          super(doc, project, fileType);
        }

        @Override
        protected void updateBorder(@NotNull EditorEx editor) {
          super.updateBorder(editor);
          editor.setBorder(BorderFactory.createLineBorder(UIUtil.getTableBackground()));
        }
      }

      @Override
      public void prepareEditor(JTable table, int row) {
        setLayout(new BorderLayout());
        JPanel parameterPanel = new JPanel(new VerticalFlowLayout(1, 5, 2, true, true));
        myParameterEditor = new MyEditorTextField(phpItem.getNewParameter(), getProject(), getFileType());
        // One listener refreshes the signature preview as the user types, and the other reports
        // edits as column 0 of the row.
        myParameterEditor.addDocumentListener(mySignatureUpdater);
        myParameterEditor.addDocumentListener(new RowEditorChangeListener(this, 0));
        myParameterEditor.setBorder(BorderFactory.createLineBorder(UIUtil.getTableBackground()));
        myParameterEditor.setFont(defaultTableFont);
        parameterPanel.setToolTipText(PhpBundle.message("change.signature.tooltip.parameter"));
        myParameterEditor.setToolTipText(PhpBundle.message("change.signature.tooltip.parameter"));
        parameterPanel.add(myParameterEditor);
        add(parameterPanel, BorderLayout.CENTER);
        if (phpItem.defaultValueNeeded(myProject)){
          BorderLayout layout = new BorderLayout();
          JPanel defaultValuePanel = new JPanel(layout);
          // This field edits the document behind the item's default value code fragment, so typing
          // changes that fragment directly. It takes a third of the table width and reports edits
          // as column 1.
          Document doc = PsiDocumentManager.getInstance(getProject()).getDocument(item.defaultValueCodeFragment);
          myDefaultValueEditor = new MyEditorTextField(doc, getProject(), getFileType());
          JPanel defaultValueEditorPanel = new JPanel(new VerticalFlowLayout(1, 2, 1, true, true));
          JBLabel defaultValueLabel = new JBLabel("Default:", UIUtil.ComponentStyle.SMALL);
          defaultValuePanel.add(defaultValueLabel, BorderLayout.WEST);
          defaultValueEditorPanel.add(myDefaultValueEditor);
          defaultValuePanel.add(defaultValueEditorPanel, BorderLayout.EAST);
          IJSwingUtilities.adjustComponentsOnMac(defaultValueLabel, myDefaultValueEditor);
          myDefaultValueEditor.setPreferredWidth(t.getWidth() / 3);
          myDefaultValueEditor.addDocumentListener(new RowEditorChangeListener(this, 1));
          defaultValuePanel.setToolTipText(PhpBundle.message("change.signature.tooltip.default.value"));
          myDefaultValueEditor.setToolTipText(PhpBundle.message("change.signature.tooltip.default.value"));
          myDefaultValueEditor.setFont(defaultTableFont);
          add(defaultValuePanel, BorderLayout.EAST);
        }
      }

      @Override
      public JBTableRow getValue() {
        return new JBTableRow() {
          @Nullable
          @Override
          public Object getValueAt(int column) {
            // Columns 0 and 1 match the listener indices set in prepareEditor; any other column
            // gives null.
            switch (column) {
              case 0:
                return phpItem.parameterCodeFragment;
              case 1:
                return phpItem.defaultValueCodeFragment;
            }
            return null;
          }
        };
      }

      @Override
      public JComponent getPreferredFocusedComponent() {
        // This depends on prepareEditor having run first, because that is where myParameterEditor
        // is created.
        return myParameterEditor.getFocusTarget();
      }

      @Override
      public JComponent[] getFocusableComponents() {
        List<JComponent> focusable = new ArrayList<JComponent>();
        focusable.add(myParameterEditor.getFocusTarget());
        // This field is null when the row needed no default value editor, so only the parameter
        // field can take focus then.
        if (myDefaultValueEditor != null) {
          focusable.add(myDefaultValueEditor.getFocusTarget());
        }

        return focusable.toArray(new JComponent[focusable.size()]);
      }
    };
  }

  @Override
  protected boolean mayPropagateParameters() {
    // Propagation to callers is offered only when at least one parameter has an old index of -1,
    // which marks it as newly added; reordering or renaming alone gives false.
    List<PhpParameterInfo> items = getParameters();
    for (PhpParameterInfo item : items) {
      if (item.getOldIndex() == -1){
        return true;
      }
    }

    return false;
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false makes validation run without delay as the dialog changes.
    return false;
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    // Checks run in order: name conflicts first (skipped for anonymous functions) and shown on the
    // name field, then the base checks while a row is still being edited, and only then the PHP
    // parameter validator over all rows.
    if (!myMethod.isAnonymous()) {
      String functionValidationMessage = myNameConflictDetector.findConflicts(getMethodName());
      if (functionValidationMessage != null) {
        return new ValidationInfo(functionValidationMessage, myNameField);
      }
    }
    if (getTableComponent().isEditing()) {
      return super.doValidate();
    }
    return PhpParameterValidator.validate(myProject, myParametersTableModel.getItems());
  }

  @Nullable
  @Override
  protected String validateAndCommitData() {
    // This returns an error message or null. An invalid identifier stops it before any parameter
    // is committed; otherwise the validator checks and commits the rows and its message, if any,
    // is returned.
    String newName = getMethodName();
    if (!myMethod.isAnonymous() && !PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }
    ValidationInfo validationInfo = PhpParameterValidator.validateAndCommit(myProject, myParametersTableModel.getItems());
    return validationInfo == null ? null : validationInfo.message;
  }
}
