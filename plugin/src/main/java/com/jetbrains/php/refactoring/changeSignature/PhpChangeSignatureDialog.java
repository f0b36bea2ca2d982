/*
 * Builds the PHP change-signature dialog on top of the platform's generic one, mapping the edited
 * name, visibility, return type and parameter rows into a PhpChangeSignatureProcessor. Parameter
 * rows are shown and edited with PHP-highlighted editors, and a signature preview is regenerated
 * from the table model. calculateSignature writes each row's parsed type back onto its parameter
 * before generating text, so computing the preview also updates the model. Validation combines a
 * name conflict detector fixed in the constructor, the return type validator and the parameter
 * validator. validateAndCommitData is a separate path that also commits parameter data and reports
 * failures as plain message strings.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.changeSignature.CallerChooserBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureDialogBase;
import com.intellij.refactoring.changeSignature.ParameterTableModelItemBase;
import com.intellij.refactoring.ui.ComboBoxVisibilityPanel;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.intellij.refactoring.ui.VisibilityPanelBase;
import com.intellij.ui.EditorTextFieldCellRenderer;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.Consumer;
import com.intellij.util.ui.table.EditorTextFieldJBTableRowRenderer;
import com.intellij.util.ui.table.JBTableRowEditor;
import com.intellij.util.ui.table.JBTableRowRenderer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.ui.PhpCodeComponentsFactory;
import com.jetbrains.php.refactoring.validation.PhpFunctionConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpMethodConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpNameConflictDetector;
import com.jetbrains.php.refactoring.validation.PhpParameterValidator;
import com.jetbrains.php.refactoring.validation.PhpReturnTypeValidator;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@ApiStatus.Internal
public class PhpChangeSignatureDialog
    extends ChangeSignatureDialogBase<PhpParameterInfo, Function, String, PhpMethodDescriptor, PhpParameterTableModelItem, PhpParameterTableModel> {

  private final Font defaultTableFont = EditorUtil.getEditorFont();
  /**
   * Created only when showInitializeParametersCheckbox is true, so it stays null otherwise;
   * initializeParameters treats null as unchecked.
   */
  private JCheckBox myInitializeParametersCheckBox;
  private final PhpNameConflictDetector myNameConflictDetector;

  public PhpChangeSignatureDialog(Project project, PhpMethodDescriptor method, PsiElement defaultValueContext) {
    super(project, method, false, defaultValueContext);
    Function function = method.getMethod();
    // Methods get a method-scoped conflict detector and any other Function the function-level one;
    // the choice is made once because the target function does not change.
    myNameConflictDetector = function instanceof Method ? new PhpMethodConflictDetector((Method)function) : new PhpFunctionConflictDetector(function);
  }

  @Override
  protected LanguageFileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Override
  protected @NotNull PhpParameterTableModel createParametersInfoModel(@NotNull PhpMethodDescriptor method) {
    PsiElement parameterList = PhpPsiUtil.getChildOfType(method.getMethod(), PhpElementTypes.PARAMETER_LIST);
    return new PhpParameterTableModel(parameterList, myDefaultValueContext, myProject);
  }

  @VisibleForTesting
  public BaseRefactoringProcessor createRefactoringProcessor() {
    List<PhpParameterInfo> parameters = getParameters();
    // The return type is passed as null when the dialog has no return type field, whereas the
    // preview uses an empty string in that case.
    return new PhpChangeSignatureProcessor(myProject,
                                           myMethod,
                                           getVisibility(),
                                           getMethodName(),
                                           myReturnTypeField != null ? myReturnTypeField.getText() : null,
                                           parameters.toArray(new PhpParameterInfo[0]),
                                           myMethodsToPropagateParameters,
                                           initializeParameters(),
                                           true);
  }

  private boolean initializeParameters() {
    return myInitializeParametersCheckBox != null && myInitializeParametersCheckBox.isSelected();
  }

  @Override
  protected @Nullable PsiCodeFragment createReturnTypeCodeFragment() {
    // Seeds the fragment with the current return type text, or an empty string when there is none,
    // and passes the function being changed as the fragment's context element.
    return PhpPsiElementFactory.createTypeCodeFragment(myProject,
                                                StringUtil.notNullize(myMethod.getReturnTypeText()),
                                                myMethod.getMethod(),
                                                true);
  }

  @Override
  protected CallerChooserBase<Function> createCallerChooser(String title, Tree treeToReuse, Consumer<? super Set<Function>> callback) {
    return new PhpCallerChooser(myMethod.getMethod(), myProject, title, treeToReuse, callback);
  }

  @Override
  protected @Nullable String getVisibility() {
    // Plain functions report null, which makes calculateSignature skip the whole modifier prefix
    // and passes null visibility to the processor.
    return myMethod.getMethod() instanceof Method ? super.getVisibility() : null;
  }

  @Override
  protected String calculateSignature() {
    // Each row's typed text is parsed against the function's namespace and stored on its
    // parameter, so the preview and later processing see the edited types.
    for (PhpParameterTableModelItem item : myParametersTableModel.getItems()) {
      String typeText = item.typeCodeFragment.getText().trim();
      item.parameter.setType(getTypeFromPresentation(typeText, myMethod.getMethod().getNamespaceName()), typeText);
    }
    @NonNls StringBuilder builder = new StringBuilder();
    String visibility = getVisibility();
    if (StringUtil.isNotEmpty(visibility)) {
      builder.append(visibility).append(" ");
      // The cast holds because getVisibility is non-empty only for a Method; choosing the empty
      // "default" visibility also drops static, abstract and final from the preview.
      PhpModifier modifier = ((Method)myMethod.getMethod()).getModifier();
      if (modifier.isStatic()) builder.append("static ");
      // Abstract and final are treated as exclusive, with abstract taking precedence; a public
      // static method gets the prefix "public static ".
      if (modifier.isAbstract()) builder.append("abstract ");
      else if (modifier.isFinal()) builder.append("final ");
    }
    // Although the variable is called returnType, it holds the method name; the actual return type
    // text goes in as the third generator argument.
    String returnType = getMethodName();
    String signature = PhpFunctionCodeGenerator.PREVIEW
      .generate(returnType, myParametersTableModel.getItems(), myReturnTypeField != null ? myReturnTypeField.getText() : "",
                PhpFunctionCodeGenerator.useTrailingCommaInParametersList(myMethod.getMethod()));
    builder.append(signature);
    return builder.toString();
  }

  @Override
  protected VisibilityPanelBase<String> createVisibilityControl() {
    // The empty-string value, labelled "default", means no explicit modifier, and
    // calculateSignature then omits the visibility prefix.
    return new ComboBoxVisibilityPanel(
      new String[]{
        PhpModifier.Access.PRIVATE.toString(),
        PhpModifier.Access.PROTECTED.toString(),
        PhpModifier.Access.PUBLIC.toString(),
        ""
      },
      new String[]{
        "private",
        "protected",
        "public",
        "default"
      }
    );
  }

  @Override
  protected MethodSignatureComponent createSignaturePreviewComponent() {
    MethodSignatureComponent preview = PhpCodeComponentsFactory.createPhpMethodSignaturePreview(myProject);
    preview.setText(calculateSignature());
    return preview;
  }

  @Override
  protected JComponent createCenterPanel() {
    JComponent panel = super.createCenterPanel();
    assert panel != null;
    // Only constructors get this checkbox, which starts checked and sits at the top of the base
    // panel.
    if (showInitializeParametersCheckbox()) {
      JPanel subPanel = new JPanel(new BorderLayout());
      myInitializeParametersCheckBox = new JCheckBox(PhpBundle.message("change.signature.initialize.new.parameters"), true);
      subPanel.add(myInitializeParametersCheckBox, BorderLayout.CENTER);
      panel.add(subPanel, BorderLayout.NORTH);
    }
    return panel;
  }

  /**
   * Overridable hook that controls whether the initialize-parameters checkbox is created.
   */
  protected boolean showInitializeParametersCheckbox() {
    return myMethod.isConstructor();
  }

  @Override
  protected boolean isListTableViewSupported() {
    return true;
  }

  @Override
  protected ParametersListTable createParametersListTable() {
    return new ParametersListTable(this) {
      @Override
      protected @NotNull JBTableRowEditor getRowEditor(final ParameterTableModelItemBase<PhpParameterInfo> item) {
        // Rows always come from a PhpParameterTableModel, so every item is expected to be a PHP
        // item.
        assert item instanceof PhpParameterTableModelItem;
        PhpParameterTableModelItem phpItem = (PhpParameterTableModelItem)item;
        return new PhpParameterRowEditor(this, phpItem, item);
      }

      @Override
      protected JBTableRowRenderer getRowRenderer(int row) {
        return new EditorTextFieldJBTableRowRenderer(PhpChangeSignatureDialog.this.getProject(), PhpLanguage.INSTANCE,
                                                     PhpChangeSignatureDialog.this.getDisposable()) {
          @Override
          protected String getText(JTable table, int row) {
            PhpParameterTableModelItem phpItem = getRowItem(row);
            String defaultValue = phpItem.defaultValueCodeFragment.getText();
            String defaultValuePresentationTail = getDefaultValuePresentation(phpItem, defaultValue);
            // A leading space, the new parameter text and, when a default value exists, padding
            // plus a "// default" tail form the rendered row.
            return " " + phpItem.getNewParameter() + defaultValuePresentationTail;
          }

          private @NotNull String getDefaultValuePresentation(PhpParameterTableModelItem phpItem, String defaultValue) {
            if (StringUtil.isNotEmpty(defaultValue)) {
              // Pads so that the default-value tails line up; for example, with a longest preview
              // text of 10 characters and a 6-character parameter, 5 spaces come before " // ".
              int numberOfSpaces = getParametersMaxLength() - phpItem.getNewParameter().length() + 1;
              return StringUtil.repeatSymbol(' ', numberOfSpaces) + " // " + defaultValue;
            }
            return "";
          }

          @Override
          protected EditorTextFieldCellRenderer.@NotNull RendererComponent createRendererComponent(@Nullable Project project,
                                                                                                   @Nullable Language language,
                                                                                                   boolean inheritFontFromLaF) {
            EditorTextFieldCellRenderer.RendererComponent component = super.createRendererComponent(project, language, inheritFontFromLaF);
            PhpCodeComponentsFactory.setPhpCodeFragmentHighlighter(component.getEditor());
            return component;
          }
        };
      }

      @Override
      protected boolean isRowEmpty(int row) {
        // No row is ever reported as empty.
        return false;
      }
    };
  }

  /**
   * Returns the length of the longest parameter preview text, or 0 when the table has no rows.
   */
  final int getParametersMaxLength() {
    return StreamEx.of(myParametersTableModel.getItems())
                   .mapToInt(item -> item.getParameterPreviewText().length())
                   .max()
                   .orElse(0);
  }

  @Override
  protected boolean mayPropagateParameters() {
    // Propagation to callers is offered only when at least one parameter is new, since existing
    // parameters need no caller updates.
    List<PhpParameterInfo> items = getParameters();
    for (PhpParameterInfo item : items) {
      if (item.isNew()) return true;
    }
    return false;
  }

  @Override
  protected boolean postponeValidation() {
    return false;
  }

  @VisibleForTesting
  @Override
  public @Nullable ValidationInfo doValidate() {
    // Anonymous functions have no name to check, so the name-conflict check runs only for named
    // functions.
    if (!myMethod.isAnonymous()) {
      final String functionValidationMessage = myNameConflictDetector.findConflicts(getMethodName());
      if (functionValidationMessage != null) {
        return new ValidationInfo(functionValidationMessage, myNameField);
      }
    }
    // While a cell is being edited, the return type and parameter checks are skipped and only the
    // base validation runs.
    if (getTableComponent().isEditing()) {
      return super.doValidate();
    }
    if (myReturnTypeField != null) {
      String returnType = myReturnTypeField.getText();
      ValidationInfo validate = PhpReturnTypeValidator.validate(myMethod.getMethod().getProject(), returnType, myMethod.getMethod());
      if (validate != null) return validate;
    }
    // Checks run in order (name, return type, parameters) and the first failure is returned; null
    // means everything passed.
    return PhpParameterValidator.validate(myProject, myParametersTableModel.getItems(), myMethod.getMethod());
  }

  @VisibleForTesting
  public @Nullable String validateAndCommitData() {
    String newName = getMethodName();
    // Returns a message instead of a ValidationInfo, with null meaning success.
    if (!myMethod.isAnonymous() && !PhpNameUtil.isValidFunctionName(newName)) {
      return PhpBundle.message("validation.invalid.identifier", newName);
    }
    // Parameters are validated and committed first, against the namespace name; the return type is
    // checked only if that step passes.
    ValidationInfo validationInfo = PhpParameterValidator.validateAndCommit(myProject,
                                                                            myParametersTableModel.getItems(),
                                                                            myMethod.getMethod().getNamespaceName());
    if (validationInfo == null) {
      return validateReturnType();
    }
    return validationInfo.message;
  }

  private @Nullable @NlsContexts.DialogMessage String validateReturnType() {
    if (myReturnTypeField != null) {
      ValidationInfo validateReturn = PhpReturnTypeValidator.validate(myProject, myReturnTypeField.getText(), myMethod.getMethod());
      if (validateReturn != null) {
        return validateReturn.message;
      }
    }
    return null;
  }

  /**
   * Example: "?Foo|int" with namespace "\A" has its "?" stripped and is split into Foo and int;
   * Foo is joined to the namespace via PhpLangUtil.concat, int stays as is, and NULL is added for
   * the "?". A null namespace counts as empty.
   */
  public static PhpType getTypeFromPresentation(@NotNull String typePresentation, @Nullable String namespace) {
    boolean hasQuestionMark = typePresentation.startsWith("?");
    String typeWithoutQuestionMark = hasQuestionMark ? typePresentation.substring(1) : typePresentation;
    PhpType type = StreamEx.of(StringUtil.split(typeWithoutQuestionMark, "|"))
                            .map(t -> !t.startsWith("\\") && !PhpType.isPrimitiveType(t) ?
                                       PhpLangUtil.concat(Strings.notNullize(namespace), t) : t)
                            .foldLeft(new PhpType(), (acc, t) -> acc.add(t));
    return hasQuestionMark ? type.add(PhpType.NULL) : type;
  }
}
