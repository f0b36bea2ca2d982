package com.jetbrains.php.debug;

/**
 * Marks the configurable pages that belong to the PHP debug settings.
 */
public interface PhpDebugConfigurableMarker {
}
