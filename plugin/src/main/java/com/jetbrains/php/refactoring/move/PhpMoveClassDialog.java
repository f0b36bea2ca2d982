package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.move.MoveHandler;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.ui.EditorComboBoxEditor;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.StringComboboxEditor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpFileCreator;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.PhpPsrDirectoryUtils;
import com.jetbrains.php.refactoring.ui.PhpDestinationDirectoryComboBox;
import com.jetbrains.php.ui.PhpUiUtil;

import gnu.trove.THashSet;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassDialog extends RefactoringDialog {
    private static final String DIMENSION_SERVICE_KEY_BASE = "#com.jetbrains.php.refactoring.move.PhpMoveClassDialog#";

    private JPanel myMainPanel;
    private DestinationNamespaceComboBox myTargetNamespace;
    private PhpDestinationDirectoryComboBox myTargetDirectoryField;
    private JBCheckBox myCreateNewFile;
    private JLabel myClassLabel;
    private JBLabel myTargetNamespaceCompletionLabel;
    private JBLabel myTargetDirectoryCompletionLabel;
    private DocumentAdapter myTargetDirectoryListener;

    private PhpClass myClass;
    private boolean myIsScopeContainsMultipleClasses;
    private PsiDirectory myBaseDirectory;
    private List<PhpPsrDirectoryUtils.PhpPsrDirectory> myVendorDirectories;

    private final String myDimensionServiceKey;

    @NotNull final Alarm myAlarm;
    boolean myDisposed;

    protected PhpMoveClassDialog(@NotNull Project project, @NotNull PhpClass clazz, boolean canBeParent) {
        super(project, canBeParent);
        final Alarm.ThreadToUse thread = Alarm.ThreadToUse.SWING_THREAD;
        setupUI();
        myAlarm = new Alarm(thread);
        myClass = clazz;
        myBaseDirectory = PsiManager.getInstance(myProject).findDirectory(myProject.getBaseDir());
        myIsScopeContainsMultipleClasses = isScopeHolderContainsMultipleClasses(clazz);
        myDimensionServiceKey = DIMENSION_SERVICE_KEY_BASE + (myIsScopeContainsMultipleClasses ? "0" : "1");
        Disposer.register(getDisposable(), new Disposable() {
            public void dispose() {
                myAlarm.cancelAllRequests();
                myDisposed = true;
            }
        });
        setTitle(MoveHandler.REFACTORING_NAME);
        myClassLabel.setText(PhpBundle.message("refactoring.move.class.title", myClass.getName()));

        final String initialNamespace = StringUtil.trimEnd(PhpLangUtil.toPresentableFQN(myClass.getNamespaceName()), "\\");
        configureVendorDirectories(myProject, clazz, initialNamespace);

        setTargetNamespaceData(initialNamespace);
        setTargetDirectoryData();
        init();
    }

    private void configureVendorDirectories(@NotNull Project project, @NotNull PhpClass clazz, @NotNull String namespaceName) {
        PsiFile mainFile = clazz.getContainingFile();
        PhpPsrDirectoryUtils.PhpPsrDirectory mainDirectory = mainFile instanceof PhpFile
                ? PhpPsrDirectoryUtils.getRootDirectory((PhpFile)mainFile) : null;
        myVendorDirectories = new SmartList<>();
        if (mainDirectory != null) {
            myVendorDirectories.add(mainDirectory);
        }
        Collection<PhpNamespace> namespaces = PhpIndex.getInstance(project).getNamespacesByName(PhpLangUtil.toFQN(namespaceName));
        for (PhpNamespace namespace : namespaces) {
            PsiFile file = namespace.getContainingFile();
            if (file instanceof PhpFile && file != mainFile) {
                PhpPsrDirectoryUtils.PhpPsrDirectory directory = PhpPsrDirectoryUtils.getRootDirectory((PhpFile)file);
                if (directory != null) {
                    myVendorDirectories.add(directory);
                }
            }
        }
    }

    public void setTargetNamespaceData(@NotNull String initialNamespace) {
        myTargetNamespace.setInitialNamespace(initialNamespace, getDisposable());
        myTargetNamespace.setEditable(true);
        myTargetNamespaceCompletionLabel.setText(PhpBundle.message("0.completion.shortcut", "namespace", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));
    }

    public void setTargetDirectoryData() {
        PsiDirectory initialDirectory = myClass.getContainingFile().getContainingDirectory();
        assert initialDirectory != null;
        final String initialPath = initialDirectory.getVirtualFile().getPresentableUrl();
        myTargetDirectoryField.setInitialDirectory(initialDirectory);

        updateSuggestedDirectories();

        myTargetDirectoryField.setTextFieldPreferredWidth(initialPath.length());
        myCreateNewFile.setSelected(true);
        myCreateNewFile.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                myTargetDirectoryField.setEnabled(myCreateNewFile.isSelected());
            }
        });

        if (myVendorDirectories != null && !myVendorDirectories.isEmpty()) {
            myTargetDirectoryListener = new DocumentAdapter() {
                @Override
                public void documentChanged(DocumentEvent e) {
                    addUpdateRequest(new Runnable() {
                        public void run() {
                            updateSuggestedDirectories();
                        }
                    });
                }
            };
            myTargetNamespace.getEditorTextField().addDocumentListener(myTargetDirectoryListener);
        }
        myTargetDirectoryCompletionLabel.setText(PhpBundle.message("refactoring.move.class.target.directory.edit"));
    }

    private void updateSuggestedDirectories() {
        if (myVendorDirectories != null && !myVendorDirectories.isEmpty()) {
            final String targetNamespace = getTargetNamespaceName();
            Set<String> suggestedDirs = new THashSet<>();
            String mainDir = myVendorDirectories.get(0).getFilePath(targetNamespace);
            for (int size = myVendorDirectories.size(), i = 1; i < size; ++i) {
                PhpPsrDirectoryUtils.PhpPsrDirectory vendorDirectory = myVendorDirectories.get(i);
                suggestedDirs.add(vendorDirectory.getFilePath(targetNamespace));
            }
            // remove directory already existed in the main combobox editor if any
            suggestedDirs.remove(mainDir);
            myTargetDirectoryField.updateDirectories(mainDir, suggestedDirs);
        }
    }

    private void createUIComponents() {
        myTargetNamespace = new DestinationNamespaceComboBox(myProject);
        myTargetDirectoryField = new PhpDestinationDirectoryComboBox(myProject);
    }

    public static boolean isScopeHolderContainsMultipleClasses(@NotNull PhpClass clazz) {
        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
        GroupStatement groupStatement = PsiTreeUtil.findChildOfType(scopeHolder, GroupStatement.class);
        for (PhpPsiElement child = groupStatement == null ? null : groupStatement.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
            if (child != clazz && (child instanceof PhpClass || child instanceof Function)) {
                return true;
            }
        }
        return false;
    }

    private String getTargetNamespaceName() {
        return PhpLangUtil.toPresentableFQN(StringUtil.trimEnd(myTargetNamespace.getSelectedNamespace(), "\\"));
    }

    protected boolean hasHelpAction() {
        return false;
    }

    protected void doAction() {
        final String newNamespaceName = getTargetNamespaceName();
        if (PhpLangUtil.equalsClassNames(newNamespaceName, myClass.getNamespaceName())) return;
        boolean shouldCreateNewFile = shouldCreateNewFile();
        String filePath = shouldCreateNewFile ? getFilePath(PsiManager.getInstance(myProject)) : null;
        String message = validateInput(newNamespaceName, filePath);
        if (StringUtil.isNotEmpty(message)) {
            CommonRefactoringUtil.showErrorMessage(getTitle(), message, getHelpId(), myProject);
        } else {
            PsiDirectory baseDir = shouldCreateNewFile ? myBaseDirectory : null;
            PhpMoveClassSettings settings = new PhpMoveClassSettings(myClass, newNamespaceName, baseDir,
                    filePath, shouldCreateNewFile, myIsScopeContainsMultipleClasses);
            invokeRefactoring(new PhpMoveClassProcessor(myProject, settings));
        }
    }

    private boolean shouldCreateNewFile() {
        return myCreateNewFile.isSelected();
    }

    @Override
    protected JComponent createCenterPanel() {
        return myMainPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return (JComponent)myTargetNamespace.getEditor().getEditorComponent();
    }

    @Override
    protected String getDimensionServiceKey() {
        return myDimensionServiceKey;
    }

    protected void dispose() {
        if (myTargetDirectoryListener != null) {
            myTargetNamespace.getEditorTextField().removeDocumentListener(myTargetDirectoryListener);
        }
        myTargetNamespace.removeDocumentListeners();
        super.dispose();
    }

    @Nullable
    private String validateInput(@NotNull final String newNamespace, @Nullable String filePath) {
        if (StringUtil.isNotEmpty(newNamespace)) {
            List<String> namespaceParents = StringUtil.split(newNamespace, "\\", true, false);
            for (String parent : namespaceParents) {
                if (!PhpNameUtil.isValidNamespaceName(parent)) {
                    return PhpBundle.message("refactoring.validation.namespace.name", newNamespace);
                }
            }
        }
        if (!shouldCreateNewFile()) {
            return null;
        }
        if (filePath == null) {
            return PhpBundle.message("refactoring.move.class.target.directory.is.not.valid");
        }
        final String baseDir = myProject.getBaseDir().getPresentableUrl();
        if (!myBaseDirectory.getVirtualFile().getPresentableUrl().startsWith(baseDir)) {
            return PhpBundle.message("refactoring.move.class.target.directory.not.inside.project");
        }
        return PhpFileCreator.isValidFilePath(filePath, myBaseDirectory);
    }

    @Nullable
    private String getFilePath(@NotNull PsiManager manager) {
        String path = myTargetDirectoryField.getSelectedPath();
        String existingPath = path;
        PsiDirectory directory = null;
        // walk up until an existing directory is found
        while (existingPath != null && directory == null && existingPath.length() > 0) {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(existingPath);
            if (file != null) {
                directory = manager.findDirectory(file);
            }
            if (directory == null) {
                existingPath = getParentPath(existingPath);
            }
        }

        if (directory == null) {
            return null;
        }
        myBaseDirectory = directory;
        String targetDirectory = getTargetDirectoryByBaseDirectory(existingPath, path);
        return targetDirectory + suggestFileName(myBaseDirectory, targetDirectory, myClass);
    }

    private static String getParentPath(@NotNull String path) {
        if (StringUtil.endsWithChar(path, '/')) {
            path = path.substring(0, path.length() - 1);
            if (SystemInfo.isWindows && path.length() == 2 && path.charAt(1) == ':') {
                return null;
            }
        }
        int index = path.lastIndexOf('/');
        if (index == -1) {
            return null;
        }
        return path.substring(0, index);
    }

    private static String getTargetDirectoryByBaseDirectory(@NotNull String existingPath, @NotNull String fullPath) {
        if (existingPath.equals(fullPath)) return "";
        String targetDirectory = fullPath.substring(existingPath.length() + 1, fullPath.length());
        if (!StringUtil.endsWith(targetDirectory, "/")) {
            targetDirectory += "/";
        }
        return targetDirectory;
    }

    private static String suggestFileName(@NotNull PsiDirectory baseDirectory, @NotNull String targetDirectory, @NotNull PhpClass clazz) {
        VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
        String extension = "." + PhpFileType.INSTANCE.getDefaultExtension();
        String fileName = clazz.getName();
        VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(targetDirectory + fileName + extension);
        int counter = -1;
        while (fileByRelativePath != null) {
            counter++;
            fileByRelativePath = baseDirectoryFile.findFileByRelativePath(targetDirectory + fileName + counter + extension);
        }
        return fileName + (counter == -1 ? "" : counter) + extension;
    }

    protected void addUpdateRequest(@NotNull final Runnable runnable) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (myDisposed) return;
                myAlarm.cancelAllRequests();
                myAlarm.addRequest(runnable, 100);
            }
        });
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI() {
        createUIComponents();
        myMainPanel = new JPanel();
        myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new CardLayout(0, 0));
        myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 1, new Insets(7, 0, 7, 0), -1, -1, false, false));
        panel1.add(panel2, "Class");
        myClassLabel = new JLabel();
        myClassLabel.setText("");
        panel2.add(myClassLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final DestinationNamespaceComboBox _new;
        _new = this.myTargetNamespace;
        panel2.add(_new, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), null));
        myTargetNamespaceCompletionLabel = new JBLabel();
        myTargetNamespaceCompletionLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
        panel2.add(myTargetNamespaceCompletionLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel3.putClientProperty("html.disable", Boolean.FALSE);
        panel3.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
        myMainPanel.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        this.loadLabelText(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("refactoring.move.class.target.directory"));
        panel3.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final PhpDestinationDirectoryComboBox _new1;
        _new1 = this.myTargetDirectoryField;
        panel3.add(_new1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myCreateNewFile = new JBCheckBox();
        this.loadButtonText(myCreateNewFile, ResourceBundle.getBundle("messages/PhpBundle").getString("refactoring.move.class.new.file"));
        myCreateNewFile.setSelected(true);
        myCreateNewFile.setActionCommand("");
        myCreateNewFile.setHideActionText(false);
        panel3.add(myCreateNewFile, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myTargetDirectoryCompletionLabel = new JBLabel();
        myTargetDirectoryCompletionLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
        panel3.add(myTargetDirectoryCompletionLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myMainPanel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        myClassLabel.setLabelFor(_new);
        label1.setLabelFor(_new1);
        new ButtonGroup();
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
        return myMainPanel;
    }

    /**
     * @noinspection ALL
     */
    private void loadLabelText(JLabel component, String text) {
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
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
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

    private static class DestinationNamespaceComboBox extends ComboBox {

        private Project myProject;
        private String myInitialNamespaceItem;
        private String myEditedNamespace = null;
        private Set<String> mySuggestionsByDirectory = null;
        private PopupMenuListener myTargetNamespaceListener = null;

        public DestinationNamespaceComboBox(Project project) {
            myProject = project;
        }

        public void updateItems() {
            removeAllItems();
            addItem(myInitialNamespaceItem);
            if (myEditedNamespace != null) {
                addItem(myEditedNamespace);
            }
            if (mySuggestionsByDirectory != null) {
                for (String suggestion : mySuggestionsByDirectory) {
                    addItem(suggestion);
                }
            }
        }

        public void setInitialNamespace(@NotNull String initialNamespace, @NotNull final Disposable disposable) {
            setRenderer(new DefaultListCellRenderer());
            myInitialNamespaceItem = initialNamespace;
            final EditorComboBoxEditor comboEditor = new StringComboboxEditor(myProject, PhpFileType.INSTANCE, this);
            comboEditor.setItem(myInitialNamespaceItem);

            myTargetNamespaceListener = new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                    String newItem = (String)comboEditor.getItem();
                    if (!StringUtil.equals(myInitialNamespaceItem, newItem) && !StringUtil.equals(myEditedNamespace, newItem)) {
                        myEditedNamespace = newItem;
                        updateItems();
                        setSelectedItem(myEditedNamespace);
                    }
                }

                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                }

                @Override
                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            };
            addPopupMenuListener(myTargetNamespaceListener);

            PhpCompletionUtil.installNamespaceCompletion(comboEditor.getEditorComponent(), initialNamespace, disposable);
            setEditor(comboEditor);

            updateItems();
            setSelectedItem(myInitialNamespaceItem);
        }

        public EditorTextField getEditorTextField() {
            return (EditorTextField)getEditor().getEditorComponent();
        }

        public String getSelectedNamespace() {
            return getEditorTextField().getText();
        }

        public void removeDocumentListeners() {
            if (myTargetNamespaceListener != null) {
                removePopupMenuListener(myTargetNamespaceListener);
            }
        }
    }
}
