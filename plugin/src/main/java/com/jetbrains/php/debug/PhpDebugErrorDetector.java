package com.jetbrains.php.debug;

/**
 * Tells, for one kind of interpreter, why a debug session could not connect back to the IDE; a
 * remote interpreter's process manager makes one per project, or none.
 */
public interface PhpDebugErrorDetector {
}
