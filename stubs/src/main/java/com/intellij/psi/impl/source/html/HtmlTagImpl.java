// Stand-in for the IDE platform's HtmlTagImpl: a tag (HTML_TAG) of an HTML tree. Its start tag is one token here: the tag's
// name and attributes are read from it, each attribute with its value element (quotes included) at its place in the file.
package com.intellij.psi.impl.source.html;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTagImpl extends ASTWrapperPsiElement implements XmlTag {
  /** An attribute of a start tag: its name, then "=" and its value, quoted or not, where it has one. */
  private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s\"'<>/=]+)(?:\\s*=\\s*(\"[^\"]*\"?|'[^']*'?|[^\\s\"'<>=`]+))?");

  public HtmlTagImpl(@NotNull ASTNode node) {
    super(node);
  }

  private String getStartTagText() {
    return getNode().getFirstChildNode().getText();
  }

  @Override
  public String getName() {
    return getStartTagText().replaceFirst("(?s)^<([^\\s/>]*).*", "$1");
  }

  @Override
  public String getAttributeValue(String name) {
    // Names are matched case-sensitively here, unlike the IDE's HtmlTagImpl, which matches HTML
    // attribute names ignoring case.
    return Arrays.stream(getAttributes()).filter(attribute -> attribute.getName().equals(name)).map(XmlAttribute::getValue).findFirst()
      .orElse(null);
  }

  @Override
  public XmlAttribute[] getAttributes() {
    String text = getStartTagText();
    List<XmlAttribute> attributes = new ArrayList<>();
    Matcher matcher = ATTRIBUTE.matcher(text).region(1 + getName().length(), text.length());
    while (matcher.find()) {
      Value value = matcher.group(2) == null ? null
                    : new Value(matcher.group(2), TextRange.create(matcher.start(2), matcher.end(2)).shiftRight(getTextRange().getStartOffset()));
      attributes.add(new Attribute(this, matcher.group(1), value));
    }
    return attributes.toArray(new XmlAttribute[0]);
  }

  @Override
  public XmlTag[] getSubTags() {
    return Arrays.stream(getChildren()).filter(XmlTag.class::isInstance).toArray(XmlTag[]::new);
  }

  /**
   * Attributes and their values are new objects on each call and are not in the tree, unlike the
   * IDE's, where they are child elements of the tag.
   */
  private static final class Attribute extends FakePsiElement implements XmlAttribute {
    private final XmlTag myTag;
    private final String myName;
    private final Value myValue;

    Attribute(XmlTag tag, String name, Value value) {
      myTag = tag;
      myName = name;
      myValue = value;
      if (value != null) value.myAttribute = this;
    }

    @Override
    public PsiElement getParent() {
      return myTag;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getValue() {
      return myValue == null ? null : myValue.getValue();
    }

    @Override
    public XmlAttributeValue getValueElement() {
      return myValue;
    }
  }

  private static final class Value extends FakePsiElement implements XmlAttributeValue {
    private final String myText;
    private final TextRange myRange;
    private Attribute myAttribute;

    Value(String text, TextRange range) {
      myText = text;
      myRange = range;
    }

    @Override
    public PsiElement getParent() {
      return myAttribute;
    }

    @Override
    public TextRange getTextRange() {
      return myRange;
    }

    @Override
    public String getText() {
      return myText;
    }

    /** The text without its quotes. */
    @Override
    public String getValue() {
      boolean quoted = myText.startsWith("\"") || myText.startsWith("'");
      return myText.substring(quoted ? 1 : 0, quoted && myText.length() > 1 && myText.endsWith(myText.substring(0, 1)) ? myText.length() - 1 : myText.length());
    }
  }
}
