/*
 * Builds the PHP change-signature dialog on top of the platform's base dialog. It fills that
 * dialog with a parameter table model, a visibility combo box (used only for methods), a live
 * signature preview, and renderers and editors for each parameter row. The constructor picks a
 * name-conflict detector once. doValidate and validateAndCommitData then check the new name and
 * the parameter rows against the same table items the preview reads. On confirm,
 * createRefactoringProcessor passes the name, visibility, parameters, methods to propagate to and
 * the constructor-only "initialize parameters" flag into a PhpChangeSignatureProcessor. That
 * flag's checkbox exists only after createCenterPanel has run for a constructor.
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

/**
 * Binds the base dialog to PHP types: parameter infos, Function as the method type, String as the
 * visibility value, and the PHP descriptor, row item and table model.
 */
public class PhpChangeSignatureDialog
    extends ChangeSignatureDialogBase<
    PhpParameterInfo,
    Function,
    String,
    PhpMethodDescriptor,
    PhpParameterTableModelItem,
    PhpParameterTableModel
    >
{
    /**
     * Shared by every row renderer and row editor in every dialog instance, because it is static
     * and set once at class load.
     */
    private static Font defaultTableFont = EditorColorsManager.getInstance().getGlobalScheme().getFont(EditorFontType.PLAIN);

    // to use plain style with smaller font size
    static {
        // Keeps the scheme font's name and style but fixes the size at 12 points, whatever size
        // the colour scheme uses.
        defaultTableFont = new Font(defaultTableFont.getFontName(), defaultTableFont.getStyle(), 12);
    }

    /**
     * Chosen once in the constructor from the function's runtime type and then used by doValidate
     * for the name check.
     */
    private final PhpNameConflictDetector myNameConflictDetector;
    /**
     * Stays null unless createCenterPanel ran for a constructor descriptor; initializeParameters
     * reads null as "not selected".
     */
    private JCheckBox myInitializeParametersCheckBox;

    public PhpChangeSignatureDialog(
        Project project,
        PhpMethodDescriptor method,
        PsiElement defaultValueContext)
    {
        super(project, method, false, defaultValueContext);

        // A Method gets the method conflict detector and any other Function gets the function one;
        // the choice is fixed for the dialog's lifetime.
        final Function function = method.getMethod();
        myNameConflictDetector = function instanceof Method
                ? new PhpMethodConflictDetector((Method) function)
                : new PhpFunctionConflictDetector(function);
    }

    @Override
    protected LanguageFileType getFileType() {
        return PhpFileType.INSTANCE;
    }

    @Override
    protected PhpParameterTableModel createParametersInfoModel(PhpMethodDescriptor method) {
        // The table model is seeded from the PARAMETER_LIST child of the function's PSI, together
        // with the default-value context given to the constructor.
        PsiElement parameterList =
                PhpPsiUtil.getChildOfType(method.getMethod(), PhpElementTypes.PARAMETER_LIST);
        return new PhpParameterTableModel(parameterList, myDefaultValueContext, myProject);
    }

    @Override
    protected BaseRefactoringProcessor createRefactoringProcessor() {
        // The parameters are copied into an exactly sized array, because the processor takes an
        // array rather than a list.
        final List<PhpParameterInfo> parameters = getParameters();
        return new PhpChangeSignatureProcessor(
            myProject,
            (PhpMethodDescriptor) myMethod,
            getVisibility(),
            getMethodName(),
            parameters.toArray(new PhpParameterInfo[parameters.size()]),
            myMethodsToPropagateParameters,
            initializeParameters());
    }

    private boolean initializeParameters() {
        // Gives false for every non-constructor, so the processor receives false whenever the
        // checkbox was never created.
        return myInitializeParametersCheckBox != null && myInitializeParametersCheckBox.isSelected();
    }

    @Nullable
    @Override
    protected PsiCodeFragment createReturnTypeCodeFragment() {
        // Returning null gives the base dialog no return-type code fragment.
        return null;
    }

    @Override
    protected CallerChooserBase<Function> createCallerChooser(String title, Tree treeToReuse, Consumer<Set<Function>> callback) {
        // The chooser is rooted at the descriptor's function, and the callback receives the set of
        // functions the user picks.
        return new PhpCallerChooser(((PhpMethodDescriptor) myMethod).getMethod(), myProject, title, treeToReuse, callback);
    }

    @Nullable
    protected String getVisibility() {
        // Plain functions report null visibility, so calculateSignature adds no modifier prefix
        // and the processor receives null.
        return ((PhpMethodDescriptor) myMethod).getMethod() instanceof Method
                ? super.getVisibility()
                : null;
    }

    /**
     * Builds the preview text as visibility, then "static", then either "abstract" or "final"
     * (abstract wins), then the generated header. For example, a public static final method gives
     * "public static final " followed by the preview generator's output.
     */
    protected String calculateSignature() {
        final StringBuilder builder = new StringBuilder();

        final String visibility = getVisibility();
        if (StringUtil.isNotEmpty(visibility)) {
            builder.append(visibility).append(" ");

            // This cast is reached only for a Method, because getVisibility returns null for
            // anything else and the emptiness check then skips this block.
            final Method method = (Method) ((PhpMethodDescriptor) myMethod).getMethod();
            final PhpModifier modifier = method.getModifier();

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

        // The generator reads the live table items, so the preview reflects unsaved row edits as
        // well as the typed name.
        final String signature = PhpFunctionCodeGenerator.PREVIEW.generate(
            getMethodName(),
            ((PhpParameterTableModel) myParametersTableModel).getItems()
        );
        builder.append(signature);

        return builder.toString();
    }

    @Override
    protected VisibilityPanelBase<String> createVisibilityControl() {
        // The first array holds the values stored as visibility and the second holds the labels
        // shown; both list private, protected and public in the same order.
        return new ComboBoxVisibilityPanel<>(
            new String[]{
                PhpModifier.Access.PRIVATE.toString(),
                PhpModifier.Access.PROTECTED.toString(),
                PhpModifier.Access.PUBLIC.toString()
            },
            new String[]{"private", "protected", "public"}
        );
    }

    @Override
    protected MethodSignatureComponent createSignaturePreviewComponent() {
        return new MethodSignatureComponent(calculateSignature(), getProject(), getFileType()) {
            @Override
            protected String getFileName() {
                // Gives the preview component a file name with the PHP default extension.
                return "dummy." + PhpFileType.INSTANCE.getDefaultExtension();
            }
        };
    }

    @Override
    protected JComponent createCenterPanel() {
        final JComponent panel = super.createCenterPanel();
        // The base panel is asserted to exist because the checkbox is attached to it directly.
        assert panel != null;

        // Only constructors get the "initialize new parameters" checkbox; it starts checked and
        // sits on the NORTH side of the base panel.
        if (((PhpMethodDescriptor) myMethod).isConstructor()) {
            final JPanel subPanel = new JPanel(new BorderLayout());
            myInitializeParametersCheckBox = new JCheckBox(
                PhpBundle.message("change.signature.initialize.new.parameters"),
                true
            );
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
    protected JComponent getRowPresentation(
        ParameterTableModelItemBase<PhpParameterInfo> item,
        boolean selected,
        boolean focused)
    {
        // Renders a row that is not being edited: a leading space, the parameter text, and, when a
        // default exists, padding plus " // default". With a longest parameter of 10 characters
        // and "$a" defaulting to 5, the row shows " $a", then 9 spaces, then " // 5", which lines
        // up the comments across rows.
        assert (item instanceof PhpParameterTableModelItem);

        final JPanel panel = new JPanel(
            new VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 2, 1, true, true)
        );
        final PhpParameterTableModelItem item2 = (PhpParameterTableModelItem) item;

        final StringBuilder text = new StringBuilder(" ");

        final String parameter = item2.getNewParameter();
        text.append(parameter);

        final String defaultValue = item2.defaultValueCodeFragment.getText();
        if (StringUtil.isNotEmpty(defaultValue)) {
            final String separator = StringUtil.repeatSymbol(' ', getParametersMaxLength() - parameter.length() + 1);
            text.append(separator).append(" // ").append(defaultValue);
        }

        final EditorTextField field = new EditorTextField(text.toString(), getProject(), getFileType()) {
            @Override
            protected boolean shouldHaveBorder() {
                return false;
            }
        };
        // Turns off whitespace display in the rendered row text.
        field.addSettingsProvider(EditorSettingsProvider.NO_WHITESPACE);
        field.setFont(defaultTableFont);

        // A row that is selected and focused uses the table's selection colours; a row that is
        // selected but not focused gets a dotted border on the plain background; any other row is
        // plain.
        if (selected && focused) {
            panel.setBackground(UIUtil.getTableSelectionBackground());
            field.setAsRendererWithSelection(
                UIUtil.getTableSelectionBackground(),
                UIUtil.getTableSelectionForeground()
            );
        }
        else {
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
     * Returns the longest parameterCodeFragment length among the current items; null text counts
     * as 0, and an empty table gives 0.
     */
    private int getParametersMaxLength() {
        int len = 0;

        for (ParameterTableModelItemBase<PhpParameterInfo> item :
            ((PhpParameterTableModel) myParametersTableModel).getItems()
        ) {
            final String text = ((PhpParameterTableModelItem) item).parameterCodeFragment;
            len = Math.max(len, text == null ? 0 : text.length());
        }

        return len;
    }

    @Override
    protected JBTableRowEditor getTableEditor(JTable editorTable, ParameterTableModelItemBase<PhpParameterInfo> item) {
        // Builds the inline row editor. The parameter editor is always present, while the
        // default-value editor appears only when the item needs a default. Listener indices 0 and
        // 1 match the columns that getValue returns.
        assert (item instanceof PhpParameterTableModelItem);
        final PhpParameterTableModelItem item2 = (PhpParameterTableModelItem) item;

        return new JBTableRowEditor() {
            private EditorTextField myParameterEditor;
            private EditorTextField myDefaultValueEditor;

            @Override
            public void prepareEditor(JTable table, int row) {
                setLayout(new BorderLayout());

                final JPanel parameterPanel = new JPanel(
                    new VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 5, 2, true, true)
                );

                myParameterEditor = new MyEditorTextField(
                    item2.getNewParameter(),
                    getProject(),
                    getFileType()
                );
                // mySignatureUpdater refreshes the preview on every keystroke in the parameter
                // text.
                myParameterEditor.addDocumentListener(mySignatureUpdater);
                myParameterEditor.addDocumentListener(new RowEditorChangeListener(0));
                myParameterEditor.setBorder(BorderFactory.createLineBorder(UIUtil.getTableBackground()));
                myParameterEditor.setFont(defaultTableFont);
                parameterPanel.setToolTipText(PhpBundle.message("change.signature.tooltip.parameter"));
                myParameterEditor.setToolTipText(PhpBundle.message("change.signature.tooltip.parameter"));
                parameterPanel.add(myParameterEditor);

                add(parameterPanel, BorderLayout.CENTER);

                if (item2.defaultValueNeeded(myProject)) {
                    final BorderLayout layout = new BorderLayout();
                    final JPanel defaultValuePanel = new JPanel(layout);

                    // The default-value editor wraps the document of the item's own
                    // defaultValueCodeFragment, so typing edits the same fragment that getValue
                    // returns for column 1.
                    final Document doc = PsiDocumentManager.getInstance(getProject())
                            .getDocument(item.defaultValueCodeFragment);
                    myDefaultValueEditor = new MyEditorTextField(doc, getProject(), getFileType());

                    final JPanel defaultValueEditorPanel = new JPanel(
                        new VerticalFlowLayout(VerticalFlowLayout.MIDDLE, 2, 1, true, true)
                    );

                    final JBLabel defaultValueLabel = new JBLabel("Default:", UIUtil.ComponentStyle.SMALL);

                    defaultValuePanel.add(defaultValueLabel, BorderLayout.WEST);
                    defaultValueEditorPanel.add(myDefaultValueEditor);
                    defaultValuePanel.add(defaultValueEditorPanel, BorderLayout.EAST);
                    IJSwingUtilities.adjustComponentsOnMac(defaultValueLabel, myDefaultValueEditor);

                    // The editor's width is one third of the table's width at the moment the
                    // editor is prepared; it is not recomputed on resize.
                    myDefaultValueEditor.setPreferredWidth(editorTable.getWidth() / 3);
                    myDefaultValueEditor.addDocumentListener(new RowEditorChangeListener(1));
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
                        // Column 0 maps to the parameter text, column 1 to the default-value
                        // fragment, and any other column to null.
                        switch (column) {
                            case 0: return item2.parameterCodeFragment;
                            case 1: return item2.defaultValueCodeFragment;
                            default: return null;
                        }
                    }
                };
            }

            @Override
            public JComponent getPreferredFocusedComponent() {
                // This depends on prepareEditor having run first, since that is where
                // myParameterEditor is created.
                return myParameterEditor.getFocusTarget();
            }

            @Override
            public JComponent[] getFocusableComponents() {
                final List<JComponent> focusable = new ArrayList<>();
                focusable.add(myParameterEditor.getFocusTarget());
                // The default-value editor exists only when prepareEditor found that the item
                // needs a default value.
                if (myDefaultValueEditor != null) {
                    focusable.add(myDefaultValueEditor.getFocusTarget());
                }

                return focusable.toArray(new JComponent[focusable.size()]);
            }

            // After the base border update, this field replaces the editor border with a line in
            // the table background colour, so the field blends into the row.
            class MyEditorTextField extends EditorTextField {
                public MyEditorTextField(String parameter, Project project, LanguageFileType type) {
                    super(parameter, project, type);
                }

                public MyEditorTextField(Document doc, Project project, LanguageFileType type) {
                    super(doc, project, type);
                }

                @Override
                protected void updateBorder(@NotNull EditorEx editor) {
                    super.updateBorder(editor);
                    editor.setBorder(BorderFactory.createLineBorder(UIUtil.getTableBackground()));
                }
            }
        };
    }

    @Override
    protected boolean mayPropagateParameters() {
        // Returns true as soon as any parameter reports old index -1; an empty list or a list with
        // no such parameter gives false.
        final List<PhpParameterInfo> items = getParameters();
        for (PhpParameterInfo item : items) {
            if (item.getOldIndex() == -1) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean postponeValidation() {
        // Returning false means validation is not postponed.
        return false;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Anonymous functions skip the name check; for the others, a conflict message is attached
        // to the name field.
        if (!((PhpMethodDescriptor) myMethod).isAnonymous()) {
            final String functionValidationMessage = myNameConflictDetector.findConflicts(getMethodName());
            if (functionValidationMessage != null) {
                return new ValidationInfo(functionValidationMessage, myNameField);
            }
        }

        // While a row is being edited, the base validation is used instead of the PHP parameter
        // validator.
        if (getTableComponent().isEditing()) {
            return super.doValidate();
        }

        return PhpParameterValidator.validate(
            myProject,
            ((PhpParameterTableModel) myParametersTableModel).getItems()
        );
    }

    @Nullable
    @Override
    protected String validateAndCommitData() {
        // Anonymous functions skip the identifier check. Otherwise an invalid name is reported
        // before the parameters are validated and committed, and a null return means everything
        // passed.
        final String newName = getMethodName();
        if (!((PhpMethodDescriptor) myMethod).isAnonymous() && !PhpNameUtil.isValidFunctionName(newName)) {
            return PhpBundle.message("validation.invalid.identifier", newName);
        }

        final ValidationInfo validationInfo = PhpParameterValidator.validateAndCommit(
            myProject,
            ((PhpParameterTableModel) myParametersTableModel).getItems()
        );

        return validationInfo == null ? null : validationInfo.message;
    }
}
