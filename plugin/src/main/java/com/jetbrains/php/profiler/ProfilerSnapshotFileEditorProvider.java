/*
 * Plugs profiler snapshots into the editor system: accept claims files carrying a model,
 * createEditor builds the matching view, and that view replaces the default editor in the tab.
 * Editor state is not persisted: readState hands back a fresh state that merges with nothing, and
 * writeState stores nothing. Being DumbAware, the provider stays available while indexes are being
 * built.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.ui.ProfilerView;
import com.jetbrains.php.profiler.ui.xmodel.XProfilerView;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Opens profiler snapshots in a custom view; a file qualifies only when a ProfilerModelWrapper or an
 * Xdebug XModel is attached as user data, never by name or extension.
 */
public class ProfilerSnapshotFileEditorProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        return file.getUserData(ProfilerModelWrapper.KEY) != null || XModel.find(file) != null;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        final ProfilerModelWrapper wrapper = file.getUserData(ProfilerModelWrapper.KEY);
        // The wrapper wins if both models are attached. ProfilerView handles the wrapped model,
        // and XProfilerView handles the Xdebug one.
        if (wrapper != null) {
            return new ProfilerView(project, file, wrapper);
        }
        else {
            final XModel xModel = XModel.find(file);
            // accept already required one of the two models, so the XModel is present whenever the
            // wrapper is absent.
            assert xModel != null;
            return new XProfilerView(project, file, xModel);
        }
    }

    @Override
    public void disposeEditor(@NotNull FileEditor editor) {
        // Disposer releases the view together with any children registered under it.
        Disposer.dispose(editor);
    }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element sourceElement, @NotNull Project project, @NotNull VirtualFile file) {
        return new FileEditorState() {
            @Override
            public boolean canBeMergedWith(FileEditorState fileEditorState, FileEditorStateLevel fileEditorStateLevel) {
                return false;
            }
        };
    }

    @Override
    public void writeState(@NotNull FileEditorState state, @NotNull Project project, @NotNull Element targetElement) {
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        // The class name keeps the id distinct from other providers and the same across sessions.
        return getClass().getName();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The default editor is hidden, so a snapshot tab shows only the profiler view.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
