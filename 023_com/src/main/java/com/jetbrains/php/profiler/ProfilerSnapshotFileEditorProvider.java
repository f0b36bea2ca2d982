/*
 * Opens profiler snapshot files in a dedicated view that hides the default editor. A file
 * qualifies only when one of two model kinds is attached to it. createEditor prefers a
 * ProfilerModelWrapper and builds a ProfilerView over it; otherwise it builds an XProfilerView
 * over the XModel. Being DumbAware lets it run while indexing is in progress.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.ui.ProfilerView;
import com.jetbrains.php.profiler.ui.xmodel.XProfilerView;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import org.jetbrains.annotations.NotNull;

public class ProfilerSnapshotFileEditorProvider implements FileEditorProvider, DumbAware {
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        return ProfilerModelWrapper.find(file) != null || XModel.find(file) != null;
    }

    @NotNull
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile file) {
        final ProfilerModelWrapper wrapper = ProfilerModelWrapper.find(file);
        if (wrapper != null) {
            return new ProfilerView(project, file, wrapper);
        }
        else {
            final XModel xModel = XModel.find(file);
            // accept required one of the two models, so a missing wrapper implies an XModel; if
            // the model was removed in between, this assert fails when assertions are enabled.
            assert xModel != null;
            return new XProfilerView(project, file, xModel);
        }
    }

    @NotNull
    public String getEditorTypeId() {
        return getClass().getName();
    }

    @NotNull
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }
}
