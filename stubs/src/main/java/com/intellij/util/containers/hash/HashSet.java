// Stand-in for the IDE platform's own HashSet: a plain java.util.HashSet.
package com.intellij.util.containers.hash;

public class HashSet<E> extends java.util.HashSet<E> {
}
