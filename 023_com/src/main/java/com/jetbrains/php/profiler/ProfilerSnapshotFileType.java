/*
 * File type for profiler snapshots, shared through the single INSTANCE. It marks files as binary
 * and read-only, declares no default extension and no charset, and shows the profiler snapshot
 * icon, with the same text for its name and description.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ProfilerSnapshotFileType implements FileType {
    public static final ProfilerSnapshotFileType INSTANCE = new ProfilerSnapshotFileType();

    @NotNull
    public String getDefaultExtension() {
        return "";
    }

    public boolean isBinary() {
        return true;
    }

    public boolean isReadOnly() {
        return true;
    }

    public String getCharset(@NotNull VirtualFile file, @NotNull byte[] content) {
        return null;
    }

    public Icon getIcon() {
        return PhpIcons.PROFILER_SNAPSHOT_FILE_TYPE;
    }

    @Override
    @NotNull
    public String getName() {
        return "Profiler Snapshot";
    }

    @NotNull
    public String getDescription() {
        return "Profiler Snapshot";
    }
}
