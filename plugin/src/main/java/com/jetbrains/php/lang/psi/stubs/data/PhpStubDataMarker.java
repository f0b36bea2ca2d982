/*
 * Declares an empty class with no fields or methods.
 */
package com.jetbrains.php.lang.psi.stubs.data;

public class PhpStubDataMarker {
}
