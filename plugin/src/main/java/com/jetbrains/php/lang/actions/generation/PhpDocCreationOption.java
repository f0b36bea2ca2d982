package com.jetbrains.php.lang.actions.generation;

/**
 * Only NONE, INHERIT, COPY_ALWAYS and DEFAULT (an empty doc block) can be picked in the options form;
 * COPY_IF_ABSTRACT never is.
 */
public enum PhpDocCreationOption {
  NONE, INHERIT, COPY_IF_ABSTRACT, COPY_ALWAYS, DEFAULT
}
