// Stand-in for the IDE platform's DomExtender: adds children to DOM elements at run time.
package com.intellij.util.xml.reflect;

import com.intellij.util.xml.DomElement;

public abstract class DomExtender<T extends DomElement> {
  public abstract void registerExtensions(T element, DomExtensionsRegistrar registrar);
}
