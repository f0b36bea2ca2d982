/*
 * Backs a settings form for a PHP interpreter, made of a home path field, a debugger choice and an
 * editable table of include paths. For a local interpreter, each edit of the home field validates
 * the path. It then runs an analysis script under a blocking progress dialog, which yields a
 * version string and detected include paths cached in myLastDetected. The update button copies
 * those detected paths into the table, after asking when they differ from what is there. Callers
 * fill the controls with reset and read them back with applyTo, which writes into the passed
 * config and list.
 */
package com.jetbrains.php.config.sdk;

import com.intellij.CommonBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.LocalPathCellEditor;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.ValidatingTableEditor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpSdkConfig;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.ui.PhpDebuggerComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkForm {
  private JPanel myContentPane;
  private TextFieldWithBrowseButton myHomeField;
  private JLabel myMessageLabel;
  private JButton myUpdatePathsButton;
  private JLabel myVersionLabel;
  private JLabel myPlaceholderLabel;
  private JPanel myTablePanel;
  private PhpDebuggerComboBox myDebuggerComboBox;
  private JPanel myInterpreterPanel;
  private TitledSeparator myPhpHomeTitledSeparator;
  private TitledSeparator myIncludePathsTitledSeparator;
  private TitledSeparator myDebuggerTitledSeparator;

  private ValidatingTableEditor<PhpSdkForm.Item> myTableEditor;
  private final Project myProject;
  @Nullable private final Component myRootComponent;
  /**
   * When false, the interpreter panel and the update button are hidden and updateOnPathChange
   * returns at once, so no analysis ever runs.
   */
  private final boolean myIsLocal;

  /**
   * Path handed to the last analysis; set before the script runs and cleared by showError, so a
   * failed or invalid path is analyzed again on the next change.
   */
  private String myLastCheckedPath;
  /**
   * Result of the last successful analysis: first is the version string, second the detected
   * include paths; null until an analysis succeeds.
   */
  private Pair<String, List<String>> myLastDetected;

  /**
   * Mutable table row; LocalPathColumnInfo.setValue writes path directly when a cell is edited.
   */
  private static class Item {
    public String path;

    public Item(String path) {
      this.path = path;
    }
  }

  /**
   * Returns null when findPhpBinary locates a binary for the given home, otherwise the exception's
   * message, so a non-null result is the error text to show.
   */
  @Nullable
  public static String validatePhpHome(@Nullable String phpHome) {
    try {
      PhpCommandSettingsBuilder.findPhpBinary(phpHome);
      return null;
    }
    catch (ExecutionException e) {
      return e.getMessage();
    }
  }

  public PhpSdkForm(Project project, final @Nullable Component rootComponent, final boolean isLocal) {
    myProject = project;
    myRootComponent = rootComponent;
    myIsLocal = isLocal;

    // Interpreter controls and path detection only make sense for a local interpreter; a server
    // form shows just the stored version.
    myInterpreterPanel.setVisible(isLocal);
    myIncludePathsTitledSeparator.setText(PhpBundle.message(isLocal ? "include.paths.label.local" : "include.paths.label.server"));
    myUpdatePathsButton.setVisible(isLocal);

    myPhpHomeTitledSeparator.setLabelFor(myHomeField);
    myDebuggerTitledSeparator.setLabelFor(myDebuggerComboBox);

    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor();
    // The browse dialog accepts a single file or folder and replaces the whole field text with the
    // choice.
    myHomeField.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<>(PhpBundle.message("choose.php.home"), "",
                                                                                       myHomeField, null, descriptor,
                                                                                       TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));
    myHomeField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(final DocumentEvent e) {
        // Non-forced, so a keystroke that leaves the path equal to the last analyzed one does not
        // start another analysis.
        updateOnPathChange(false);
      }
    });

    myMessageLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myVersionLabel.setIcon(UIUtil.getBalloonInformationIcon());

    // cloneOf gives the editor an independent copy of each row. validate rejects an empty path or
    // one the local file system cannot find, and null means the row is accepted.
    myTableEditor = new ValidatingTableEditor<Item>() {
      protected Item cloneOf(final Item item) {
        return new Item(item.path);
      }

      @Nullable
      protected String validate(final Item item) {
        if (StringUtil.isEmpty(item.path)) {
          return PhpBundle.message("include.path.is.empty");
        }
        final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(item.path);
        if (file == null || !file.isValid()) {
          return PhpBundle.message("include.path.is.not.found", item.path);
        }
        return null;
      }

      protected Item createItem() {
        return new Item("");
      }
    };
    myTablePanel.add(myTableEditor.getContentPane(), BorderLayout.CENTER);
    // The table has one self-explanatory column, so its header is dropped.
    myTableEditor.setTableHeader(null);
    myUpdatePathsButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        final List<String> existingPaths = getPaths();
        // With an empty table the detected paths are copied in without asking.
        if (existingPaths.isEmpty()) {
          setItems(myLastDetected.second);
        }
        else if (!Comparing.haveEqualElements(existingPaths, myLastDetected != null ? myLastDetected.second : Collections.<String>emptyList())) {
          final int result = Messages.showYesNoCancelDialog(myContentPane, PhpBundle.message("overwrite.include.paths.dialog.text"),
                                                            PhpBundle.message("overwrite.include.paths.dialog.title"),
                                                            PhpBundle.message("overwrite.include.paths.dialog.overwrite"),
                                                            PhpBundle.message("overwrite.include.paths.dialog.merge"),
                                                            CommonBundle.getCancelButtonText(), Messages.getQuestionIcon());
          if (result == Messages.YES) {
            setItems(myLastDetected.second);
          }
          else if (result == Messages.NO) {
            // Merge keeps the existing order and appends only detected paths not yet present, e.g.
            // existing [a, b] and detected [b, c] give [a, b, c]; Cancel leaves the table as is.
            final List<String> newItems = new ArrayList<String>(existingPaths);
            for (String newPath : myLastDetected.second) {
              if (!newItems.contains(newPath)) {
                newItems.add(newPath);
              }
            }
            setItems(newItems);
          }
        }
      }
    });
    // The placeholder reserves the version label's height so the row keeps its size when one label
    // is swapped for the other.
    myPlaceholderLabel.setPreferredSize(new Dimension(-1, myVersionLabel.getPreferredSize().height));
  }

  /**
   * Rebuilds the whole model with a single path column; duplicates in paths are kept as separate
   * rows.
   */
  private void setItems(final Collection<String> paths) {
    final List<Item> items = new ArrayList<Item>(paths.size());
    for (String path : paths) {
      items.add(new Item(path));
    }
    myTableEditor.setModel(new ColumnInfo[]{new LocalPathColumnInfo()}, items);
  }

  // Suppresses re-analysis while the home field is being filled programmatically
  private boolean myIsMuted;
  /**
   * force skips the same-path shortcut, which reset uses so a freshly loaded config is always
   * analyzed.
   */
  private void updateOnPathChange(final boolean force) {
    if (myIsMuted || !myIsLocal) return;

    final String path = getPhpHomeFromPath();
    // Validation runs on every call, even for an unchanged path, so a binary that has disappeared
    // is reported.
    final String error = validatePhpHome(path);
    if (error != null) {
      showError(error);
    }
    else {
      // Paths are compared as File objects rather than raw strings; an empty path never
      // short-circuits.
      if (!force && StringUtil.isNotEmpty(path) && StringUtil.isNotEmpty(myLastCheckedPath) &&
          new File(path).equals(new File(myLastCheckedPath))) return;
      if (ApplicationManager.getApplication().isDispatchThread()) {
        myLastCheckedPath = path;
        // The runnable runs on a background thread, so its result and any exception are passed
        // back through Refs and inspected after the blocking call returns.
        final Ref<Pair<String, List<String>>> info = new Ref<Pair<String, List<String>>>();
        final Ref<Exception> ex = new Ref<Exception>();
        final Runnable r = new Runnable() {
          public void run() {
            try {
              final VirtualFile exePath = LocalFileSystem.getInstance().findFileByPath(path);
              // Runs the analysis script under a random file name in the temp directory against
              // the located home; the result pairs the version with the include paths.
              info.set(PhpLocalScriptRunner.executeScriptLocally(PhpConfigScript.ANALYZE_SDK, PhpLocalScriptRunner.getRandomScriptFileName(),
                                                                 FileUtil.getTempDirectory(), exePath, myProject, null));
            }
            catch (Exception e) {
              ex.set(e);
            }
          }
        };
        // Blocks the caller until the script finishes; the false argument makes the progress
        // dialog non-cancelable.
        ProgressManager.getInstance().runProcessWithProgressSynchronously(r, PhpBundle.message("analyzing.php.sdk"), false, myProject, myContentPane);
        myPlaceholderLabel.setVisible(false);
        if (ex.isNull()) {
          myMessageLabel.setVisible(false);
          myVersionLabel.setVisible(true);
          myLastDetected = info.get();
          myVersionLabel.setText(PhpBundle.message("php.sdk.version.local", myLastDetected.first));
          myUpdatePathsButton.setEnabled(true);
        }
        else {
          // The exception message is decapitalized so it reads as the tail of the surrounding
          // sentence.
          showError(PhpBundle.message("failed.to.read.php.sdk.info.0", StringUtil.decapitalize(ex.get().getMessage())));
        }
      }
      else {
        // Off the event thread the whole update is re-posted, with the modality of the root
        // component or the content pane, so it runs while the dialog is open.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            updateOnPathChange(force);
          }
        }, ModalityState.stateForComponent(myRootComponent != null ? myRootComponent : myContentPane));
      }
    }
  }

  /**
   * When the text names an existing file, such as the binary itself, its parent directory is
   * returned, e.g. /usr/bin/php gives /usr/bin; otherwise the raw text is returned, even when
   * nothing exists there.
   */
  private String getPhpHomeFromPath() {
    final String path = myHomeField.getText();
    final VirtualFile root = LocalFileSystem.getInstance().findFileByPath(path);
    if (root != null && root.isValid() && !root.isDirectory()) {
      return root.getParent().getPresentableUrl();
    }
    return path;
  }

  public void showError(final String m) {
    myPlaceholderLabel.setVisible(false);
    myMessageLabel.setText(m);
    myMessageLabel.setVisible(true);
    myVersionLabel.setVisible(false);
    // Detection results are disabled while an error is shown, so stale paths cannot be applied to
    // the table.
    myUpdatePathsButton.setEnabled(false);
    myLastCheckedPath = null;
  }

  public JComponent getPreferredFocusedComponent() {
    return myHomeField;
  }

  public JComponent getContentPane() {
    return myContentPane;
  }

  /**
   * For a local interpreter this sets the debugger, falling back to the XDebug id, writes the home
   * with myIsMuted set so the document listener stays quiet, and then forces one analysis. For a
   * server it shows the stored version. The include path table is replaced in both cases.
   */
  public void reset(@NotNull PhpSdkConfig sdk, @NotNull List<String> includePath) {
    if (myIsLocal) {
      myDebuggerComboBox.setSelectedDebuggerId(sdk != null ? sdk.getDebuggerId() : "php.debugger.XDebug");
      myUpdatePathsButton.setEnabled(false);
      myVersionLabel.setVisible(false);
      final String newHome = sdk != null ? sdk.home : null;
      myPlaceholderLabel.setVisible(true);
      if (Comparing.strEqual(myHomeField.getText(), newHome)) {
        myMessageLabel.setVisible(false);
      }
      else {
        myMessageLabel.setVisible(false);
        // The finally block clears the flag even if setText throws, so later edits are not
        // silently ignored.
        myIsMuted = true;
        try {
          myHomeField.setText(sdk != null ? sdk.home : null);
        }
        finally {
          myIsMuted = false;
        }
      }
      updateOnPathChange(true);
    }
    else if (sdk != null) {
      myVersionLabel.setVisible(true);
      myVersionLabel.setText(PhpBundle.message("php.sdk.version.server", sdk.version));
      myMessageLabel.setVisible(false);
      myPlaceholderLabel.setVisible(false);
    }

    setItems(includePath);
  }

  /**
   * The home is stored as a directory via getPhpHomeFromPath. The version comes from the last
   * detection or becomes null. includePath is emptied and refilled in place, in table order.
   */
  public void applyTo(@NotNull PhpSdkConfig sdk, @NotNull List<String> includePath) {
    sdk.home = getPhpHomeFromPath();
    sdk.setDebuggerId(myDebuggerComboBox.getSelectedDebuggerId());
    sdk.version = myLastDetected != null ? myLastDetected.first : null;
    includePath.clear();
    includePath.addAll(getPaths());
  }

  private List<String> getPaths() {
    final List<Item> items = myTableEditor.getItems();
    final List<String> result = new ArrayList<String>(items.size());
    for (Item item : items) {
      result.add(item.path);
    }
    return result;
  }

  /**
   * The single table column: every row is editable through a new LocalPathCellEditor per edit, and
   * rows are one pixel taller than a plain text field.
   */
  private class LocalPathColumnInfo extends ColumnInfo<Item, String> implements ValidatingTableEditor.RowHeightProvider {
    public LocalPathColumnInfo() {
      super(PhpBundle.message("include.path.column.info"));
    }

    @Override
    public String valueOf(final Item item) {
      return item.path;
    }

    @Override
    public void setValue(final Item item, final String value) {
      item.path = value;
    }

    @Override
    public boolean isCellEditable(final Item item) {
      return true;
    }

    @Override
    public TableCellEditor getEditor(final PhpSdkForm.Item o) {
      return new LocalPathCellEditor(myProject);
    }

    public int getRowHeight() {
      return new JTextField().getPreferredSize().height + 1;
    }
  }
}
