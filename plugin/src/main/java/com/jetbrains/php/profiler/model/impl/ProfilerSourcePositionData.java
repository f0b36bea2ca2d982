/*
 * Holds an immutable file path and line pair that marks where a callable is defined. Apart from
 * NULL, instances come only from createSourcePosition, which interns them so that equal positions
 * share one object.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.util.containers.WeakInterner;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ProfilerSourcePositionData implements com.jetbrains.php.profiler.model.ProfilerSourcePosition {
    private final String myFileName;
    private final int myLineNumber;

    /**
     * Weak interning merges equal positions into one instance while still letting unreferenced
     * ones be collected.
     */
    static WeakInterner<ProfilerSourcePositionData> ourInterner = new WeakInterner();

    private ProfilerSourcePositionData(@NotNull String fileName, int lineNumber) {
        myFileName = fileName;
        myLineNumber = lineNumber;
    }

    @NotNull
    public String getFilePath() {
        return myFileName;
    }

    public int getLineNumber() {
        return myLineNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProfilerSourcePositionData that = (ProfilerSourcePositionData) o;

        if (myLineNumber != that.myLineNumber) return false;
        if (!myFileName.equals(that.myFileName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, as interning and hash-based lookups
        // require.
        return Objects.hash(myFileName, myLineNumber);
    }

    public static ProfilerSourcePositionData createSourcePosition(@NotNull final String fileName,
                                                                  final int lineNumber) {
        // A fresh object is built and then swapped for any equal one the interner already holds,
        // so two calls with ("a.php", 10) return the same instance.
        ProfilerSourcePositionData result = new ProfilerSourcePositionData(fileName, lineNumber);
        return ourInterner.intern(result);
    }

    /**
     * Built without the interner, so it need not be identical to an interned instance; compare it
     * with equals.
     */
    public static final ProfilerSourcePositionData NULL = new ProfilerSourcePositionData("", 0);
}
