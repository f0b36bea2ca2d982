package com.jetbrains.php.tools.quality;

/**
 * Base of the per-project option settings of a quality tool (PHP CS Fixer, PHP_CodeSniffer, Mess
 * Detector, Laravel Pint); each subclass is its own persisted state.
 */
public abstract class QualityToolsOptionsConfiguration {
}
