/*
 * Defines the "php-exception" breakpoint type: its label, its icons and how the user creates one.
 * addBreakpoint opens a modal dialog containing a PHP editor field. That field offers class-name
 * completion, filtered by IS_EXCEPTION and given three extra names. If the user presses OK with
 * non-empty text, the type adds a breakpoint carrying that text through the project's breakpoint
 * manager inside a write action. The text is used exactly as typed, and nothing checks that it
 * names an existing class.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Processor;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExceptionBreakpointType extends XBreakpointType<XBreakpoint<PhpExceptionBreakpointProperties>, PhpExceptionBreakpointProperties> {

  protected PhpExceptionBreakpointType() {
    super("php-exception", PhpBundle.message("debug.php.exception.breakpoint.title"));
  }

  @Nullable
  @Override
  public XDebuggerEditorsProvider getEditorsProvider(@NotNull XBreakpoint<PhpExceptionBreakpointProperties> breakpoint, @NotNull Project project) {
    // One provider instance is shared by every breakpoint and project.
    return myEditorsProvider;
  }

  private final XDebuggerEditorsProvider myEditorsProvider = new PhpDebuggerEditorsProvider();

  @Override
  public String getDisplayText(XBreakpoint<PhpExceptionBreakpointProperties> breakpoint) {
    final String text = breakpoint.getProperties().getExceptionName();
    // Unnamed breakpoints, such as ones built from createProperties, are listed as "No name".
    return StringUtil.notNullize(text, "No name");
  }

  @Nullable
  @Override
  public PhpExceptionBreakpointProperties createProperties() {
    return new PhpExceptionBreakpointProperties();
  }

  public boolean isAddBreakpointButtonVisible() {
    return true;
  }

  @Override
  public XBreakpoint<PhpExceptionBreakpointProperties> addBreakpoint(final Project project, JComponent parentComponent) {
    final PhpExceptionBreakpointDialog dialog = new PhpExceptionBreakpointDialog(project);
    dialog.show();

    if (dialog.isOK()) {
      final String name = dialog.getExceptionName();
      // Cancelling or leaving the field empty both fall through to null, and no breakpoint is
      // added.
      if (StringUtil.isNotEmpty(name)) {
        // The manager call runs inside a write action, and the breakpoint it creates is returned
        // from that action.
        return ApplicationManager.getApplication().runWriteAction(new Computable<XBreakpoint<PhpExceptionBreakpointProperties>>() {
          public XBreakpoint<PhpExceptionBreakpointProperties> compute() {
            return XDebuggerManager.getInstance(project).getBreakpointManager()
              .addBreakpoint(PhpExceptionBreakpointType.this, new PhpExceptionBreakpointProperties(name));
          }
        });
      }
    }
    return null;
  }

  @Nullable
  public XBreakpointCustomPropertiesPanel<XBreakpoint<PhpExceptionBreakpointProperties>> createCustomPropertiesPanel() {
    // This type offers no extra properties editor.
    return null;
  }

  @NotNull
  @Override
  public Icon getEnabledIcon() {
    return AllIcons.Debugger.Db_exception_breakpoint;
  }

  @NotNull
  @Override
  public Icon getDisabledIcon() {
    return AllIcons.Debugger.Db_disabled_exception_breakpoint;
  }

  @NotNull
  @Override
  public Icon getDisabledDependentIcon() {
    return AllIcons.Debugger.Db_dep_exception_breakpoint;
  }

  private static class PhpExceptionBreakpointDialog extends DialogWrapper {
    /**
     * These three names are passed to class completion alongside the IS_EXCEPTION filter.
     */
    private static final String WARNING = "Warning";
    private static final String NOTICE = "Notice";
    private static final String DEPRECATED = "Deprecated";
    private static final String EXCEPTION = "Exception";

    /**
     * Walks the class and the superclasses that processSuperClasses reports, comparing each name
     * to Exception with equalsClassNames, and yields true once any of them matches.
     */
    private static final Condition<PhpClass> IS_EXCEPTION = new Condition<PhpClass>() {
      @Override
      public boolean value(PhpClass clazz) {
        final Ref<Boolean> isExceptionClassRef = new Ref<Boolean>(false);

        PhpClassHierarchyUtils.processSuperClasses(clazz, true, true, new Processor<PhpClass>() {
          @Override
          public boolean process(PhpClass aClass) {
            if (PhpLangUtil.equalsClassNames(EXCEPTION, aClass.getNameCS())) {
              isExceptionClassRef.set(true);
            }

            // Returning false stops the walk as soon as a match has been found.
            return !isExceptionClassRef.get();
          }
        });

        return isExceptionClassRef.get();
      }
    };

    private Project myProject;
    private EditorTextField myExceptionNameField;

    protected PhpExceptionBreakpointDialog(@Nullable Project project) {
      super(project, false);
      myProject = project;
      setTitle(PhpBundle.message("debug.php.exception.breakpoint.dialog.title"));
      // init builds the content through createCenterPanel, which reads myProject, so it must come
      // after the field is set.
      init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
      JPanel panel = new JPanel(new GridBagLayout());
      final GridBagConstraints gbConstraints = new GridBagConstraints();
      // Label in column 0 with no horizontal weight and editor in column 1 with weightx 1.0, so
      // only the editor grows; both sit in row 1.
      gbConstraints.insets = new Insets(4, 4, 4, 4);
      gbConstraints.anchor = GridBagConstraints.WEST;
      gbConstraints.fill = GridBagConstraints.BOTH;
      gbConstraints.gridwidth = 1;
      gbConstraints.gridheight = 1;
      gbConstraints.weightx = 0;
      gbConstraints.weighty = 0;
      gbConstraints.gridx = 0;
      gbConstraints.gridy = 1;

      panel.add(new JLabel(PhpBundle.message("debug.php.exception.breakpoint.exception.name")), gbConstraints);

      final JPanel subPanel = new JPanel(new BorderLayout());
      // The field starts empty and uses the PHP file type; a mini label below it shows the
      // code-completion shortcut.
      myExceptionNameField = new EditorTextField("", myProject, PhpFileType.INSTANCE);
      myExceptionNameField.setPreferredWidth(200);

      // getDisposable ties the completion setup to the dialog's lifetime.
      PhpCompletionUtil.installClassCompletion(myExceptionNameField, null, getDisposable(), IS_EXCEPTION, WARNING, NOTICE, DEPRECATED);
      final JBLabel editKeyLabel = new JBLabel(PhpBundle.message("0.completion.shortcut", "class", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));
      subPanel.add(myExceptionNameField, BorderLayout.CENTER);
      editKeyLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
      subPanel.add(editKeyLabel, BorderLayout.SOUTH);

      gbConstraints.weightx = 1.0;
      gbConstraints.gridx = 1;
      gbConstraints.gridy = 1;
      panel.add(subPanel, gbConstraints);


      return panel;
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
      // Focus starts in the name field so the user can type at once.
      return myExceptionNameField;
    }

    @Nullable
    public String getExceptionName() {
      // Returned untrimmed, so text made only of spaces still counts as non-empty in
      // addBreakpoint.
      return myExceptionNameField.getText();
    }
  }
}
