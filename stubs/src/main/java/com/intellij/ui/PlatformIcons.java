// Stand-in for the IDE platform's PlatformIcons enum: names of the stock icons IconManager hands out.
package com.intellij.ui;

public enum PlatformIcons {
  AbstractClass, Class, FinalMark, Function, Interface, Method, Package, Parameter, Private, Property, Protected, StaticMark
}
