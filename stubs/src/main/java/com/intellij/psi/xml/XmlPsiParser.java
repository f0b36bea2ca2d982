// Stand-in for the IDE platform's XML parser: builds the XML PSI of a text (tags and attributes; text, comments
// and prologue are skipped). Each node is a java.lang.reflect.Proxy of the PSI interface it stands for.
package com.intellij.psi.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.tree.IElementType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class XmlPsiParser {
  private final String myText;
  private final Project myProject;
  private final VirtualFile myFile;
  private int myPos;

  private XmlPsiParser(String text, Project project, VirtualFile file) {
    myText = text;
    myProject = project;
    myFile = file;
  }

  public static XmlFile parse(String text, Project project, VirtualFile file) {
    XmlPsiParser parser = new XmlPsiParser(text, project, file);
    Node fileNode = new Node(parser, XmlFile.class, null, 0, text.length());
    Node document = new Node(parser, XmlDocument.class, fileNode, 0, text.length());
    fileNode.children.add(document);
    parser.parseContent(document);
    return (XmlFile)fileNode.psi;
  }

  private void parseContent(Node parent) {
    while (myPos < myText.length()) {
      int lt = myText.indexOf('<', myPos);
      if (lt < 0) {
        myPos = myText.length();
        return;
      }
      myPos = lt;
      // Comments, CDATA, processing instructions and declarations are skipped, and text between
      // tags is never read, so unlike the platform's XML PSI the tree holds only tags, attributes
      // and attribute values.
      if (myText.startsWith("<!--", lt)) skipPast("-->");
      else if (myText.startsWith("<![CDATA[", lt)) skipPast("]]>");
      else if (myText.startsWith("<?", lt)) skipPast("?>");
      else if (myText.startsWith("<!", lt)) skipPast(">");
      else if (myText.startsWith("</", lt)) {
        if (parent.type == XmlTag.class) parent.endTagStart = lt;
        skipPast(">");
        return;
      }
      else parent.children.add(parseTag(parent));
    }
  }

  private void skipPast(String end) {
    int i = myText.indexOf(end, myPos);
    myPos = i < 0 ? myText.length() : i + end.length();
  }

  private Node parseTag(Node parent) {
    Node tag = new Node(this, XmlTag.class, parent, myPos, myPos);
    myPos++;
    tag.name = readName();
    while (myPos < myText.length()) {
      skipSpaces();
      char c = myText.charAt(myPos);
      if (c == '/' || c == '>') break;
      int start = myPos;
      String name = readName();
      if (name.isEmpty()) {
        myPos++;
        continue;
      }
      skipSpaces();
      Node attribute = new Node(this, XmlAttribute.class, tag, start, myPos);
      attribute.name = name;
      if (myPos < myText.length() && myText.charAt(myPos) == '=') {
        myPos++;
        skipSpaces();
        char quote = myText.charAt(myPos);
        int end = quote == '"' || quote == '\'' ? myText.indexOf(quote, myPos + 1) + 1 : myPos;
        attribute.children.add(new Node(this, XmlAttributeValue.class, attribute, myPos, end));
        attribute.end = myPos = end;
      }
      tag.children.add(attribute);
    }
    if (myText.startsWith("/>", myPos)) {
      myPos += 2;
    }
    else {
      myPos++;
      parseContent(tag);
    }
    tag.end = myPos;
    return tag;
  }

  private String readName() {
    int start = myPos;
    while (myPos < myText.length() && !Character.isWhitespace(myText.charAt(myPos)) && "=/>\"'".indexOf(myText.charAt(myPos)) < 0) myPos++;
    return myText.substring(start, myPos);
  }

  private void skipSpaces() {
    while (myPos < myText.length() && Character.isWhitespace(myText.charAt(myPos))) myPos++;
  }

  private static final class Node implements InvocationHandler {
    final XmlPsiParser parser;
    final Class<?> type;
    final Node parent;
    final int start;
    int end;
    int endTagStart = -1;
    String name;
    final List<Node> children = new ArrayList<>();
    final Object psi;

    Node(XmlPsiParser parser, Class<?> type, Node parent, int start, int end) {
      this.parser = parser;
      this.type = type;
      this.parent = parent;
      this.start = start;
      this.end = end;
      psi = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    Node file() {
      return parent == null ? this : parent.file();
    }

    String text() {
      return parser.myText.substring(start, end);
    }

    String unquoted() {
      String text = text();
      return text.length() >= 2 ? text.substring(1, text.length() - 1) : text;
    }

    List<Object> psiChildren(Class<?> childType) {
      List<Object> result = new ArrayList<>();
      for (Node child : children) {
        if (child.type == childType) result.add(child.psi);
      }
      return result;
    }

    Node attribute(String attributeName) {
      for (Node child : children) {
        if (child.type == XmlAttribute.class && child.name.equals(attributeName)) return child;
      }
      return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
        case "equals": return proxy == args[0];
        case "hashCode": return System.identityHashCode(proxy);
        case "toString": return type.getSimpleName() + (name == null ? "" : ":" + name);
        case "getProject": return parser.myProject;
        case "getLanguage": return com.intellij.lang.xml.XMLLanguage.INSTANCE;
        case "getParent":
        case "getContext": return parent == null ? null : parent.psi;
        case "getLastChild": return children.isEmpty() ? null : children.get(children.size() - 1).psi;
        case "getContainingFile": return file().psi;
        case "getTextRange": return new TextRange(start, end);
        case "getTextOffset": return start;
        case "getText": return text();
        case "getName": return type == XmlFile.class ? (parser.myFile == null ? null : parser.myFile.getName()) : name;
        case "getVirtualFile": return parser.myFile;
        // Each call builds a new view provider that answers only these five methods and gives null
        // for the rest, while the platform returns the file's single provider.
        case "getViewProvider": return Proxy.newProxyInstance(FileViewProvider.class.getClassLoader(), new Class<?>[]{FileViewProvider.class},
                                                              (p, m, a) -> switch (m.getName()) {
                                                                case "getVirtualFile" -> parser.myFile;
                                                                case "getBaseLanguage" -> com.intellij.lang.xml.XMLLanguage.INSTANCE;
                                                                case "getLanguages" -> java.util.Set.of(com.intellij.lang.xml.XMLLanguage.INSTANCE);
                                                                case "getPsi" -> a[0] == com.intellij.lang.xml.XMLLanguage.INSTANCE ? file().psi : null;
                                                                case "getAllFiles" -> List.of(file().psi);
                                                                default -> null;
                                                              });
        case "getFirstChild": return children.isEmpty() ? null : children.get(0).psi;
        case "getNextSibling": {
          int index = parent == null ? -1 : parent.children.indexOf(this);
          return index < 0 || index + 1 >= parent.children.size() ? null : parent.children.get(index + 1).psi;
        }
        case "getTextLength": return end - start;
        case "getStartOffsetInParent": return parent == null ? 0 : start - parent.start;
        // Nodes are always valid and physical here, while the platform's elements can turn invalid
        // once their text changes.
        case "isValid":
        case "isPhysical": return true;
        // Unlike the platform, which returns a leaf token, this gives the innermost tag, attribute
        // or attribute value at the offset, counted from this node's start.
        case "findElementAt": return elementAt(start + (Integer)args[0]);
        case "accept": {
          ((com.intellij.psi.PsiElementVisitor)args[0]).visitElement((com.intellij.psi.PsiElement)proxy);
          return null;
        }
        // An attribute value has the references that the DOM converter of its attribute gives.
        case "getReferences": return type == XmlAttributeValue.class
                                     ? com.intellij.util.xml.DomManager.getDomManager(parser.myProject).getValueReferences((XmlAttributeValue)proxy)
                                     : com.intellij.psi.PsiReference.EMPTY_ARRAY;
        case "getReference": {
          com.intellij.psi.PsiReference[] references = ((com.intellij.psi.PsiElement)proxy).getReferences();
          return references.length == 0 ? null : references[0];
        }
        case "getDocument":
        case "getRootTag": {
          Node node = this;
          if (type == XmlFile.class) node = children.get(0);
          if (method.getName().equals("getDocument")) return node.psi;
          List<Object> tags = node.psiChildren(XmlTag.class);
          return tags.isEmpty() ? null : tags.get(0);
        }
        case "getAttributes": return psiChildren(XmlAttribute.class).toArray(new XmlAttribute[0]);
        case "getSubTags": return psiChildren(XmlTag.class).toArray(new XmlTag[0]);
        case "getAttributeValue": {
          Node attribute = attribute((String)args[0]);
          return attribute == null ? null : attribute.children.isEmpty() ? "" : attribute.children.get(0).unquoted();
        }
        case "getValueElement": return children.isEmpty() ? null : children.get(0).psi;
        case "getValue": return type == XmlAttribute.class ? (children.isEmpty() ? "" : children.get(0).unquoted()) : unquoted();
        case "getNode": return astNode();
      }
      // Any other abstract method gives false, 0 or null by its return type instead of doing what
      // the platform's element would.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      Class<?> returnType = method.getReturnType();
      return returnType == boolean.class ? false : returnType == int.class ? 0 : null;
    }

    /** The innermost node at the file offset, or null outside this one. */
    private Object elementAt(int offset) {
      if (offset < start || offset >= end) return null;
      for (Node child : children) {
        Object found = child.elementAt(offset);
        if (found != null) return found;
      }
      return psi;
    }

    /**
     * getElementType and every other method not handled here give null, unlike the platform's
     * nodes, so PsiUtilCore.getElementType yields null for these elements.
     */
    private ASTNode astNode() {
      return astNode(new TextRange(start, end), endTagStart < 0 ? null : astNode(new TextRange(endTagStart, endTagStart + 2), null));
    }

    /** A syntax node over the range; its only child that can be asked for is the end tag start. */
    private ASTNode astNode(TextRange range, ASTNode endTagStart) {
      return (ASTNode)Proxy.newProxyInstance(ASTNode.class.getClassLoader(), new Class<?>[]{ASTNode.class}, (p, m, a) -> {
        switch (m.getName()) {
          case "getTextRange": return range;
          case "getText": return range.substring(parser.myText);
          case "findChildByType": return a[0] == XmlTokenType.XML_END_TAG_START ? endTagStart : null;
          case "equals": return p == a[0];
          case "hashCode": return System.identityHashCode(p);
        }
        return null;
      });
    }
  }
}
