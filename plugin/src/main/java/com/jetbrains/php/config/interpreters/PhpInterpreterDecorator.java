package com.jetbrains.php.config.interpreters;

/**
 * Marks how an interpreter of one kind (local or remote) is presented; each kind has one shared
 * instance.
 */
public interface PhpInterpreterDecorator {
}
