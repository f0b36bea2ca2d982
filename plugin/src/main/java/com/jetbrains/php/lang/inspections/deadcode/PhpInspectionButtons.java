/*
 * Provides two custom buttons for inspection options, chosen by ButtonKind, that open dialogs for
 * editing a project's entry-point settings. inspectionButton turns a kind into an OptCustom, and
 * render builds the matching Swing button. On click, the button guesses the current project from
 * itself and opens either the code-patterns dialog or the suppressed-annotations dialog. Each
 * dialog writes to PhpEntryPointsManagerImpl only on OK, then restarts the daemon code analyzer so
 * highlighting picks up the new settings. A kind is stored as its enum name.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInspection.options.OptCustom;
import com.intellij.codeInspection.ui.CustomComponentExtensionWithSwingRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.AddEditRemovePanel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.reference.PhpClassPatternsPanel;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManagerImpl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInspectionButtons extends CustomComponentExtensionWithSwingRenderer<PhpInspectionButtons.ButtonKind> {
  public PhpInspectionButtons() {
    super("php.inspection.buttons");
  }

  public static OptCustom inspectionButton(ButtonKind buttonKind) {
    return new PhpInspectionButtons().component(buttonKind);
  }

  @Override
  public @NotNull JComponent render(ButtonKind buttonKind,
                                    @Nullable Component parent) {
    // Both enum constants have a case, so every current kind gets a button. A constant added
    // without a case would make render return null.
    JButton component = null;
    switch (buttonKind) {
      case CODE_PATTERNS: {
        JButton codePatternsButton = new JButton(PhpBundle.message("inspection.unusedd.description.code.patterns.button.label"));
        codePatternsButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The project is resolved when the button is clicked, not when it is rendered, so the
            // dialog opens for the project that the options UI belongs to at that moment.
            Project project = ProjectUtil.guessCurrentProject(codePatternsButton);
            PhpInspectionButtons.this.showCodePatternsDialog(project);
          }
        });
        component = codePatternsButton;
        break;
      }
      case SUPPRESSED_ANNOTATIONS: {
        JButton suppressedAnnotations =
          new JButton(PhpBundle.message("inspection.unused.description.code.suppressed.annotations"));
        suppressedAnnotations.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            Project project = ProjectUtil.guessCurrentProject(suppressedAnnotations);
            PhpInspectionButtons.this.showSuppressedAnnotationsDialog(project);
          }
        });
        component = suppressedAnnotations;
        break;
      }
    }
    return component;
  }

  private void showCodePatternsDialog(Project project) {
    // The cast requires the project instance to be a PhpEntryPointsManagerImpl. The panel edits
    // the manager's modifiable patterns, and they are stored through updatePatterns only after
    // validation passes.
    PhpEntryPointsManagerImpl entryPointsManager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
    PhpClassPatternsPanel panel = new PhpClassPatternsPanel(entryPointsManager.getModifiablePatterns());
    new DialogWrapper(project) {
      {
        // init() builds the dialog content through createCenterPanel. The panel is created before
        // the dialog, so it already exists when init() asks for it.
        super.init();
        setTitle(PhpBundle.message("dialog.title.configure.code.patterns"));
      }

      @Override
      protected JComponent createCenterPanel() {
        return panel;
      }

      @Override
      protected void doOKAction() {
        final String error = panel.getValidationError();
        // Returning before super.doOKAction keeps the dialog open with the error shown, and
        // nothing is saved.
        if (error != null) {
          Messages.showErrorDialog(panel, error);
          return;
        }
        entryPointsManager.updatePatterns(panel.getPatterns());
        // Restarting the analyzer re-runs highlighting, so dead-code results follow the new
        // patterns without further edits.
        DaemonCodeAnalyzer.getInstance(project).restart();
        super.doOKAction();
      }
    }.show();
  }

  private void showSuppressedAnnotationsDialog(Project project) {
    // The panel works on a new ArrayList. Adds and removals therefore change only this list until
    // OK hands it to updateSuppressedAnnotations.
    List<String> annotationsList =
      new ArrayList<String>(((PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project)).getSuppressedAnnotations());

    AddEditRemovePanel<String> panel = new AddEditRemovePanel<String>(new MySuppressedAnnotationModel(), annotationsList) {
      @Override
      protected @Nullable String addItem() {
        // showInputDialog returns null if the user cancels. Otherwise it returns the typed
        // annotation name.
        return Messages.showInputDialog(project, PhpBundle.message("enter.annotation"),
                                        PhpBundle.message("suppressed.annotation.title"), null);
      }

      @Override
      protected boolean removeItem(String o) {
        // Every entry may be removed.
        return true;
      }

      @Override
      protected @Nullable String editItem(String o) {
        // Editing never produces a replacement value. An annotation is changed by removing it and
        // adding a new one.
        return null;
      }
    };

    new DialogWrapper(project) {
      {
        super.init();
        setTitle(PhpBundle.message("configure.suppressed.annotations"));
      }

      @Override
      protected JComponent createCenterPanel() {
        return panel;
      }

      @Override
      protected void doOKAction() {
        ((PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project)).updateSuppressedAnnotations(panel.getData());
        DaemonCodeAnalyzer.getInstance(project).restart();
        super.doOKAction();
      }
    }.show();
  }

  /**
   * The model has a single column that shows each annotation string as it is.
   */
  private static class MySuppressedAnnotationModel extends AddEditRemovePanel.TableModel<String> {
    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public @Nullable String getColumnName(int columnIndex) {
      return PhpBundle.message("column.name.annotation.name");
    }

    @Override
    public Object getField(String o, int columnIndex) {
      return o;
    }
  }

  @Override
  public @NotNull String serializeData(ButtonKind o) {
    // The enum name is the stored form, so renaming a constant breaks settings already saved under
    // the old name.
    return o.name();
  }

  @Override
  public ButtonKind deserializeData(@NotNull String s) {
    // valueOf throws IllegalArgumentException for a name that matches no constant.
    return ButtonKind.valueOf(s);
  }

  enum ButtonKind {
    CODE_PATTERNS,
    SUPPRESSED_ANNOTATIONS
  }
}
