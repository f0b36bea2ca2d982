// Stand-in for the IDE platform's RefManagerImpl: the reference graph's implementation.
package com.intellij.codeInspection.reference;

public class RefManagerImpl extends RefManager {
}
