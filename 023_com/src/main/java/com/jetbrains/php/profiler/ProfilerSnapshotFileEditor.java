/*
 * Base editor for a profiler snapshot file. It keeps the project and file it was opened for,
 * reports the file's name, and gives fixed answers to the rest of the editor interface: it is
 * never modified, it is valid, it ignores state and listeners, and it offers no highlighter,
 * location or structure view. Subclasses supply the actual view. On disposal it detaches both
 * snapshot model kinds from the file.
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

public abstract class ProfilerSnapshotFileEditor extends UserDataHolderBase implements FileEditor {
    @NotNull private final VirtualFile myFile;
    @NotNull private final Project myProject;

    public ProfilerSnapshotFileEditor(@NotNull Project project, @NotNull VirtualFile file) {
        myFile = file;
        myProject = project;
    }

    @NotNull
    public Project getProject() {
        return myProject;
    }

    @NotNull
    public String getName() {
        return myFile.getName();
    }

    public void setState(@NotNull FileEditorState state) {
    }

    public boolean isModified() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    @Override
    public void selectNotify() {

    }

    @Override
    public void deselectNotify() {

    }

    public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
    }

    /**
     * Returning null here and in the next two methods means a snapshot editor offers no background
     * highlighting, caret location or structure view.
     */
    public BackgroundEditorHighlighter getBackgroundHighlighter() {
        return null;
    }

    public FileEditorLocation getCurrentLocation() {
        return null;
    }

    public StructureViewBuilder getStructureViewBuilder() {
        return null;
    }

    /**
     * Removing both models means the provider's accept check no longer matches this file after the
     * editor closes, so the file opens in a snapshot view again only if a model is attached to it
     * anew.
     */
    public void dispose() {
        ProfilerModelWrapper.removeFrom(myFile);
        XModel.removeFrom(myFile);
    }

}
