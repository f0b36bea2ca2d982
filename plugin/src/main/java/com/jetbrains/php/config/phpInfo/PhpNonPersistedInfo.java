package com.jetbrains.php.config.phpInfo;

/**
 * What a phpinfo run tells about an interpreter beside {@link PhpInfo} that is not saved with the
 * interpreter; kept only while its settings are shown.
 */
public class PhpNonPersistedInfo {
}
