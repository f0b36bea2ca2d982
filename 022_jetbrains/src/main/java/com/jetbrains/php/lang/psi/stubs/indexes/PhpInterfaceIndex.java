/*
 * Declares a string-keyed stub index over PHP class elements; getKey returns the KEY under which
 * the platform stores and queries its entries.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpInterfaceIndex extends StringStubIndexExtension<PhpClass> {
   /**
    * stores php interfaces
    */
   public static final StubIndexKey<String, PhpClass> KEY = StubIndexKey.createIndexKey("php.interface.shortName");

   @NotNull
   public StubIndexKey<String, PhpClass> getKey() {
      return KEY;
   }


}
