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

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Opens profiler snapshots in a custom view; a file qualifies only when a ProfilerModelWrapper is
 * attached as user data, never by name or extension.
 */
public class ProfilerSnapshotFileEditorProvider implements FileEditorProvider, DumbAware {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        return file.getUserData(ProfilerModelWrapper.KEY) != null;
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        ProfilerModelWrapper wrapper = file.getUserData(ProfilerModelWrapper.KEY);
        // Only files carrying a wrapper are accepted (see accept), so the wrapper is present here.
        assert wrapper != null;
        ProfilerView view = new ProfilerView(project, file, wrapper);

        return view;
    }

    @Override
    public void disposeEditor(@NotNull FileEditor editor) {
        Disposer.dispose(editor);
    }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element sourceElement, @NotNull Project project, @NotNull VirtualFile file) {
        // Nothing is persisted (writeState is empty), so a fresh state that refuses merging is
        // returned every time.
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
        // The class name doubles as the editor type id, so renaming the class changes the id.
        return getClass().getName();
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The snapshot view replaces the default editor instead of sitting beside it as a tab.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
