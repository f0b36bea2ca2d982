/*
 * Serves as an abstract base for editors that display a profiler snapshot file. It holds the
 * project and the file and gives fixed answers for most editor callbacks, leaving the visible
 * component and the rest of FileEditor to subclasses. It ignores view state and property
 * listeners, reports itself as unmodified and valid, and offers no background highlighter,
 * location or structure view. On dispose it drops the models cached on the file, so they are
 * released along with the editor.
 */
package com.jetbrains.php.profiler;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.beans.PropertyChangeListener;

import org.jetbrains.annotations.NotNull;

/**
 * UserDataHolderBase supplies the user-data storage that FileEditor requires.
 */
public abstract class ProfilerSnapshotFileEditor extends UserDataHolderBase implements FileEditor {
    @NotNull
    private final VirtualFile myFile;
    @NotNull
    private final Project myProject;

    public ProfilerSnapshotFileEditor(@NotNull Project project, @NotNull VirtualFile file) {
        this.myFile = file;
        this.myProject = project;
    }

    @NotNull
    public Project getProject() {
        return this.myProject;
    }

    @NotNull
    public String getName() {
        // The editor tab takes its name from the snapshot file.
        return this.myFile.getName();
    }

    /**
     * Incoming state is ignored because this editor keeps no view state to restore.
     */
    public void setState(@NotNull FileEditorState state) {
    }

    /**
     * Nothing is edited here, so the editor always reports itself unmodified.
     */
    public boolean isModified() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public void selectNotify() {
    }

    public void deselectNotify() {
    }

    /**
     * No properties change, so listeners are neither stored nor notified.
     */
    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    public StructureViewBuilder getStructureViewBuilder() {
        return null;
    }

    @Override
    public void dispose() {
        // Drop the models cached on the snapshot file.
        ProfilerModelWrapper.removeFrom(this.myFile);
        // Each model kind is removed by its own call, so any other model cached on the file would
        // need its own removal here.
        XModel.removeFrom(this.myFile);
    }

}
