package com.jetbrains.php.lang.inspections.reference;

/** What a reference graph element records about one reference to it. */
public interface PhpRefMetaData {
}
