// Stand-in for the RegExp plugin's PSI implementations: the element of each node type of a parsed regular expression
// (RegExpElementTypes), answering from its text and children.
package org.intellij.lang.regexp.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import org.intellij.lang.regexp.RegExpElementTypes;
import org.intellij.lang.regexp.psi.*;
import org.jetbrains.annotations.NotNull;

public class RegExpElementImpl extends ASTWrapperPsiElement implements RegExpElement {
  public RegExpElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  public static @NotNull PsiElement create(@NotNull ASTNode node) {
    IElementType type = node.getElementType();
    if (type == RegExpElementTypes.PATTERN) return new Pattern(node);
    if (type == RegExpElementTypes.GROUP) return new Group(node);
    if (type == RegExpElementTypes.CLASS) return new ClassImpl(node);
    if (type == RegExpElementTypes.CHAR) return new CharImpl(node);
    if (type == RegExpElementTypes.CHAR_RANGE) return new CharRange(node);
    if (type == RegExpElementTypes.SIMPLE_CLASS) return new SimpleClass(node);
    if (type == RegExpElementTypes.PROPERTY) return new Property(node);
    return new RegExpElementImpl(node);
  }

  private static final class Pattern extends RegExpElementImpl implements RegExpPattern {
    Pattern(ASTNode node) {
      super(node);
    }
  }

  /** A Unicode property or a POSIX bracket expression. */
  private static final class Property extends RegExpElementImpl implements RegExpClassElement {
    Property(ASTNode node) {
      super(node);
    }
  }

  private static final class Group extends RegExpElementImpl implements RegExpGroup {
    Group(ASTNode node) {
      super(node);
    }
  }

  private static final class ClassImpl extends RegExpElementImpl implements RegExpClass {
    ClassImpl(ASTNode node) {
      super(node);
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
      // Only the class node calls RegExpElementVisitor here; the other nodes go to the plain
      // visitor, whereas the platform's regexp elements each call their own visit method.
      if (visitor instanceof RegExpElementVisitor regExpVisitor) regExpVisitor.visitRegExpClass(this);
      else super.accept(visitor);
    }

    @Override
    public boolean isNegated() {
      return getText().startsWith("[^");
    }

    @Override
    public RegExpClassElement[] getElements() {
      return findChildrenByClass(RegExpClassElement.class);
    }
  }

  private static final class CharImpl extends RegExpElementImpl implements RegExpChar {
    private static final int[] CONTROL = {'\n', '\t', '\r', '\f', 27, 7};

    CharImpl(ASTNode node) {
      super(node);
    }

    /** The character, or that of its escape: \n and the like, \xhh, \x{h...}, \0oo, or an escaped sign; -1 for others. */
    @Override
    public int getValue() {
      String text = getText();
      if (!text.startsWith("\\")) return text.codePointAt(0);
      char c = text.length() < 2 ? 'z' : text.charAt(1);
      if ("ntrfea".indexOf(c) >= 0) return CONTROL["ntrfea".indexOf(c)];
      if (c == 'x') return Integer.parseUnsignedInt("0" + text.substring(2).replaceAll("[{}]", ""), 16);
      if (c == '0') return Integer.parseInt(text.substring(1), 8);
      return Character.isLetterOrDigit(c) ? -1 : c;
    }
  }

  private static final class CharRange extends RegExpElementImpl implements RegExpCharRange {
    CharRange(ASTNode node) {
      super(node);
    }

    @Override
    public RegExpChar getFrom() {
      return findChildrenByClass(RegExpChar.class)[0];
    }

    @Override
    public RegExpChar getTo() {
      RegExpChar[] chars = findChildrenByClass(RegExpChar.class);
      return chars.length > 1 ? chars[1] : null;
    }
  }

  private static final class SimpleClass extends RegExpElementImpl implements RegExpSimpleClass {
    SimpleClass(ASTNode node) {
      super(node);
    }

    /** The dot is ANY; \d, \D, \w, ... the kinds in their order. */
    @Override
    public Kind getKind() {
      String text = getText();
      // \i, \I, \c and \C are not in the string, so here they map to ANY (index -1 plus one),
      // unlike the platform's XML name kinds.
      return Kind.values()["dDwWsShHvV".indexOf(text.charAt(text.length() - 1)) + 1];
    }
  }
}
