package com.jetbrains.php.composer.execution;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.List;

/**
 * A way to run Composer that plugins add (for example through a remote interpreter): its name in the Composer
 * settings, the form that edits it, and how a saved execution of this kind is read back.
 */
public interface ComposerExecutionProvider {
  ExtensionPointName<ComposerExecutionProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.composerExecutionProvider");

  static @NotNull List<ComposerExecutionProvider> getProviders() {
    return EP_NAME.getExtensionList();
  }

  @Nls
  @NotNull String getPresentableName();

  @NotNull Form createForm(@NotNull Project project, @NotNull Disposable parentDisposable);

  /** The execution the element describes, or null where it describes another kind. */
  @Nullable ComposerExecution loadExecution(@NotNull Element element);

  /** The settings form of one kind of execution. */
  interface Form {
    @NotNull JComponent getComponent();

    boolean isModified(@NotNull ComposerExecution execution);

    /** Shows the execution's values; false where the execution is of another kind. */
    boolean reset(@NotNull ComposerExecution execution);

    void apply();

    @NotNull ComposerExecution getExecution();

    @Nullable ValidationInfo validate();
  }
}
