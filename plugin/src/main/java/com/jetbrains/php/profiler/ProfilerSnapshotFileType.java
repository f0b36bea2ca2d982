/*
 * Describes the in-memory snapshot file type that openProfilerSnapshot assigns explicitly. It
 * marks such files as binary and read-only, with their own icon and name.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerSnapshotFileType implements FileType {

    /**
     * This is the shared instance that openProfilerSnapshot gives to each snapshot file.
     */
    public static final ProfilerSnapshotFileType INSTANCE = new ProfilerSnapshotFileType();

    @NotNull
    @Override
    public String getDefaultExtension() {
        // There is no extension, because snapshot files get this type when they are created rather
        // than by name.
        return "";
    }

    @Override
    public boolean isBinary() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Nullable
    @Override
    public String getCharset(@NotNull VirtualFile file, byte[] content) {
        // No charset applies, since the content is treated as binary.
        return null;
    }

    @Override
    public Icon getIcon() {
        return PhpIcons.PROFILER_SNAPSHOT_FILE_TYPE;
    }

    @NotNull
    @Override
    public String getName() {
        return "Profiler Snapshot";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "Profiler Snapshot";
    }
}
