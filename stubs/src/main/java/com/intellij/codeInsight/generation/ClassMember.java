// Stand-in for the IDE platform's ClassMember: a member entry of the chooser, grouped under its parent node.
package com.intellij.codeInsight.generation;

public interface ClassMember extends MemberChooserObject {
  MemberChooserObject getParentNodeDelegate();
}
