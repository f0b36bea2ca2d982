/*
 * Produces documentation for a class member. Most fields are forwarded to a delegate picked by
 * member kind: a function source for methods, a named-element source for fields, and a default
 * source otherwise. The title is the delegate's title with modifier words put in front, based on
 * tags in the member's own doc comment. Package, subpackage and declared-in are taken from the
 * containing class.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassMemberDocSource extends PhpNamedElementDocSource {
  private PhpClassMember myMember;
  /**
   * Fixed at construction by member kind; every forwarding getter depends on it.
   */
  private final PhpDocSource mySourceDelegate;

  public PhpClassMemberDocSource(PhpClassMember member, boolean isGenerationForRenderedDoc) {
    super(member, isGenerationForRenderedDoc);

    myMember = member;
    if (member instanceof Method) {
      mySourceDelegate = new PhpFunctionDocSource((Method)member, isGenerationForRenderedDoc);
    }
    else if (member instanceof Field) {
      mySourceDelegate = new PhpNamedElementDocSource(member, isGenerationForRenderedDoc);
    }
    else {
      mySourceDelegate = new PhpDefaultDocSource(member, isGenerationForRenderedDoc);
    }
  }

  @Nullable
  public PhpDocComment getDocComment() {
    return mySourceDelegate.getDocComment();
  }

  @NotNull
  public String getTitle() {
    String title = mySourceDelegate.getTitle();
    // The modifier tags are read from the member's own comment, not from the delegate's comment.
    PhpDocComment docComment = myMember.getDocComment();
    title = addSuffix(docComment, "abstract", null, title);
    title = addSuffix(docComment, "final", null, title);
    title = addSuffix(docComment, "static", null, title);
    // A "@staticvar" tag also adds "static". The check in addSuffix skips the word when the title
    // already contains it, so @static plus @staticvar gives "static foo()" only once.
    title = addSuffix(docComment, "static", "staticvar", title);
    return title;
  }

  private static String addSuffix(PhpDocComment docComment, String suffix, @Nullable String tag, String declaration) {
    tag = tag != null ? tag : suffix;
    if (docComment != null) {
      PsiElement[] abstractTags = docComment.getTagElementsByName("@" + tag);
      if (abstractTags.length != 0 && !declaration.contains(suffix)) {
        declaration = suffix + " " + declaration;
      }
    }
    return declaration;
  }

  @NotNull
  public String getDescription() {
    return mySourceDelegate.getDescription();
  }

  public String getParameters() {
    return mySourceDelegate.getParameters();
  }

  public String getReturnType() {
    return mySourceDelegate.getReturnType();
  }

  public String getReturn() {
    return mySourceDelegate.getReturn();
  }

  public String getReturnDescription() {
    return mySourceDelegate.getReturnDescription();
  }

  public String getSince() {
    return mySourceDelegate.getSince();
  }

  public String getUses() {
    return mySourceDelegate.getUses();
  }

  public String getLinks() {
    return mySourceDelegate.getLinks();
  }

  public String getSeeItems() {
    return mySourceDelegate.getSeeItems();
  }

  public String getVersion() {
    return mySourceDelegate.getVersion();
  }

  public String getThrows() {
    return mySourceDelegate.getThrows();
  }

  public String getNamespace() {
    // Members never report a namespace, whatever the delegate holds.
    return null;
  }

  public String getPackage() {
    PhpClass phpClass = myMember.getContainingClass();
    if (phpClass != null) {
      // A fresh class source is built on every call, so nothing is cached between calls.
      PhpDocSource classSource = new PhpClassDocSource(phpClass, myIsGenerationForRenderedDoc);
      return classSource.getPackage();
    }
    return null;
  }

  public String getSubpackage() {
    PhpClass phpClass = myMember.getContainingClass();
    if (phpClass != null) {
      PhpDocSource classSource = new PhpClassDocSource(phpClass, myIsGenerationForRenderedDoc);
      return classSource.getSubpackage();
    }
    return null;
  }

  public String getDeclaredIn() {
    PhpClass phpClass = myMember.getContainingClass();

    if (phpClass != null) {
      StringBuilder buffer = new StringBuilder();
      // Shows the containing class as a link built from its fully qualified name.
      appendLink(buffer, phpClass.getFQN(), null);
      return buffer.toString();
    }

    return null;
  }
}
