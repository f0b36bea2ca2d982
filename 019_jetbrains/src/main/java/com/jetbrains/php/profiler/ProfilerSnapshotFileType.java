/*
 * Describes a binary, read-only file type for profiler snapshots. It is exposed as one shared
 * instance with a fixed name, a localized description and a profiler icon.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ProfilerSnapshotFileType implements FileType {
    public static final ProfilerSnapshotFileType INSTANCE = new ProfilerSnapshotFileType();

    /**
     * The private constructor keeps other classes from creating instances, so they use INSTANCE.
     */
    private ProfilerSnapshotFileType() {
    }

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

    public String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
        // No charset is derived from the snapshot bytes, so callers always get null here.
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
        return PhpBundle.message("profiler.snapshot");
    }

}
