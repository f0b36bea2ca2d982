package com.jetbrains.php.tools.quality;

/**
 * Base of the project-level options of one quality tool (coding standard, ruleset, rate limits ...): each
 * tool's subclass is its own persisted state.
 */
public abstract class QualityToolsOptionsConfiguration {
}
