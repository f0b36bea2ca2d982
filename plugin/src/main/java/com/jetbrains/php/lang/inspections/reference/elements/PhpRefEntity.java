package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefEntity;

/** A node of the PHP reference graph that the unused declaration inspection builds. */
public interface PhpRefEntity extends RefEntity {
}
