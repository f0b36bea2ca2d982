/*
 * Offers basic code completion inside Smarty templates. A static initializer reads the bundled
 * functions.xml with a SAX handler into shared static tables: predefined tag functions with their
 * arguments, uniqueness and flags, plus a set of modifier names; it then adds a fixed list of
 * `smarty.` variable names. Static query helpers expose these tables to other code. The
 * constructor registers five providers, and each one is keyed to an identifier token in a
 * particular position. They offer function names after a tag opener, missing attribute names with
 * `=""` inserted, modifiers and PHP functions after a pipe, `smarty.` variables inside a smarty
 * reference, and PHP functions with parentheses everywhere else.
 */
package com.jetbrains.smarty;

import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.TailTypeDecorator;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PatternCondition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyAttribute;
import com.jetbrains.smarty.lang.psi.SmartyConfigReference;
import com.jetbrains.smarty.lang.psi.SmartyReference;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import static com.intellij.patterns.PlatformPatterns.psiElement;

public class SmartyCompletionContributor extends CompletionContributor {

  /**
   * Describes one argument of a predefined function. The parser builds every instance with
   * ANY_TYPE and an empty description, so only the name and the required flag come from the XML.
   */
  public static class Attribute {

    /**
     * Type codes returned by getType; ANY_TYPE is the only one the parser assigns.
     */
    public static final int ANY_TYPE = 0;
    public static final int STRING_TYPE = 1;
    public static final int BOOLEAN_TYPE = 2;
    public static final int ARRAY_TYPE = 3;
    public static final int NUMBER_TYPE = 4;
    /**
     * An immutable empty list that getFunctionAttributes returns for unknown function names.
     */
    public static List EMPTY_LIST = Collections.EMPTY_LIST;
    private final String myName;
    private final int myType;
    private final boolean myIsRequired;
    private final String myDescription;

    private Attribute(String name, int type, boolean isRequired, String description) {
      myName = name;
      myType = type;
      myIsRequired = isRequired;
      myDescription = description;
    }

    public String getName() {
      return myName;
    }

    public int getType() {
      return myType;
    }

    /**
     * True only when the XML argument carried required="yes".
     */
    public boolean isIsRequired() {
      return myIsRequired;
    }

    public String getDescription() {
      return myDescription;
    }
  }

  /**
   * One predefined tag function. Its attribute map and flag set are the same objects the parser
   * keeps filling while it reads the function's child elements.
   */
  private static class Function {
    private final Map<String, Attribute> myAttributes;
    private final boolean myIsUnique;
    private final String myName;
    /**
     * Holds the names of the function's <flag> children, and is returned as-is by
     * getFunctionFlags.
     */
    private Set<String> myFlags;

    private Function(String name, boolean isUnique, Map<String, Attribute> attributes, Set<String> flags) {
      myIsUnique = isUnique;
      myAttributes = attributes;
      myName = name;
      myFlags = flags;
    }

    public Map<String, Attribute> getAttributes() {
      return myAttributes;
    }

    public String getName() {
      return myName;
    }

    public boolean isUnique() {
      return myIsUnique;
    }

    public Set<String> getFlags() {
      return myFlags;
    }
  }

  /**
   * Keyed by function name and filled once at class load. If the XML repeats a name, the later
   * entry replaces the earlier one.
   */
  @NonNls
  public static Map<String, Function> predefinedFunctions = new HashMap<String, Function>();
  /**
   * Global modifier names from <modifier> elements, offered after a pipe.
   */
  public static Set<String> modifiers = new HashSet<String>();
  /**
   * Name suffixes offered as full `smarty.<name>` completions, e.g. "now" becomes "smarty.now".
   */
  public static Set<String> smartyVariables = new HashSet<String>();


  /**
   * A null attribute name yields false before any lookup. Otherwise functionName is expected to be
   * registered, because its entry is dereferenced directly.
   */
  public static boolean isFunctionAttribute(@NotNull String functionName, @Nullable String attributeName) {
    if (attributeName == null) {
      return false;
    }
    return predefinedFunctions.get(functionName).getAttributes().get(attributeName) != null;
  }

  public static Set<String> getPredefinedFunctions() {
    return predefinedFunctions.keySet();
  }

  /**
   * Expects a registered name, and returns the stored flag set itself rather than a copy.
   */
  public static Set<String> getFunctionFlags(String functionName) {
    return predefinedFunctions.get(functionName).getFlags();
  }

  public static boolean isPredefinedFunction(String functionName) {
    return predefinedFunctions.get(functionName) != null;
  }

  /**
   * An unknown name yields the empty list; a known name yields the values view of its attribute
   * map.
   */
  public static Collection<Attribute> getFunctionAttributes(String functionName) {
    Function function = predefinedFunctions.get(functionName);
    if (function == null) {
      return Attribute.EMPTY_LIST;
    }
    return function.myAttributes.values();
  }

  /**
   * Unknown names count as unique, so isUnique("nosuch") returns true.
   */
  public static boolean isUnique(String functionName) {
    Function function = predefinedFunctions.get(functionName);
    if (function == null) {
      return true;
    }

    return function.isUnique();
  }

  /**
   * Writes straight into the static tables and depends on document order. A <function> start
   * creates the current attribute map and flag set, and each <argument> or <flag> after it
   * attaches to that function until the next <function>. So arguments and flags must follow a
   * function element.
   */
  private static class FunctionsParser extends DefaultHandler {
    private String myCurrentFunctionName;
    private boolean myIsFunctionTagUnique;
    private String myCurrentAttributeName;
    private Map<String, Attribute> myCurrentAttributes;
    private Set<String> myCurrentFlags;

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
      if (localName.equals("function")) {
        myCurrentFunctionName = attr.getValue("name");

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing attribute
        // gives false.
        myIsFunctionTagUnique = Boolean.parseBoolean(attr.getValue("unique"));

        myCurrentAttributes = new HashMap<String, Attribute>();
        myCurrentFlags = new HashSet<String>();

        // The function is registered at once with its empty map and set, which later argument and
        // flag elements fill in place.
        predefinedFunctions
            .put(myCurrentFunctionName, new Function(myCurrentFunctionName, myIsFunctionTagUnique, myCurrentAttributes, myCurrentFlags));
      }
      else if (localName.equals("argument")) {
        myCurrentAttributeName = attr.getValue("name");

        String required = attr.getValue("required");
        // Only the exact string "yes" marks an argument as required; "true" or a missing value
        // gives false.
        boolean isRequired = "yes".equals(required);
        // A repeated argument name within one function replaces the earlier entry in the map.
        myCurrentAttributes.put(myCurrentAttributeName, new Attribute(myCurrentAttributeName, Attribute.ANY_TYPE, isRequired, ""));
      }
      else if (localName.equals("flag")) {
        myCurrentFlags.add(attr.getValue("name"));
      }
      else if (localName.equals("modifier")) {
        // Modifiers are collected globally and are not tied to the current function.
        modifiers.add(attr.getValue("name"));
      }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }
  }

  static {
    // Runs once when the class loads. The resource name is resolved relative to this class's
    // package. Any parse or load failure is printed and swallowed, so the function and modifier
    // tables may stay partly or fully empty.
    InputStream stream = null;
    try {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      xr.setContentHandler(new FunctionsParser());
      stream = SmartyCompletionContributor.class.getResourceAsStream("functions.xml");
      xr.parse(new InputSource(stream));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      // Closes the stream only if the resource was found, and ignores close errors.
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException ignored) {
        }
      }
    }

    // These names are added whether or not the XML parse succeeded.
    smartyVariables.add("now");
    smartyVariables.add("const");
    smartyVariables.add("capture");
    smartyVariables.add("config");
    smartyVariables.add("section");
    smartyVariables.add("template");
    smartyVariables.add("current_dir");
    smartyVariables.add("version");
    smartyVariables.add("block.child");
    smartyVariables.add("block.parent");

    // Dotted entries such as "block.child" surface as "smarty.block.child".
    smartyVariables.add("ldelim");
    smartyVariables.add("rdelim");
  }

  public SmartyCompletionContributor() {
    // Tag-name position is an identifier right after the tag-start token, e.g. `{inc`. Every
    // predefined function name is offered, matched without regard to case.
    extend(
        CompletionType.BASIC,
        psiElement()
            .withElementType(SmartyTokenTypes.IDENTIFIER)
            .afterLeaf(
                psiElement()
                    .withElementType(SmartyTokenTypes.START_TAG_START)
            ).withLanguage(SmartyLanguage.INSTANCE),
        new CompletionProvider<CompletionParameters>() {
          protected void addCompletions(@NotNull CompletionParameters parameters,
                                        ProcessingContext context,
                                        @NotNull CompletionResultSet result) {


            for (String s : predefinedFunctions.keySet()) {
              result.addElement(LookupElementBuilder.create(s).setCaseSensitive(false).setIcon(PlatformIcons.XML_TAG_ICON));
            }
          }
        }
    );

    // Attribute-name position is an identifier that is the first child of a SmartyAttribute.
    extend(
        CompletionType.BASIC,
        psiElement().withLanguage(SmartyLanguage.INSTANCE)
            .withElementType(SmartyTokenTypes.IDENTIFIER)
            .with(
                new PatternCondition<PsiElement>("") {
                  public boolean accepts(@NotNull PsiElement psiElement,
                                ProcessingContext context) {
                    PsiElement parent = psiElement.getParent();
                    if ((parent instanceof SmartyAttribute) && (parent.getFirstChild() == psiElement)) {
                      return true;
                    }
                    return false;
                  }
                }
            ),
        new CompletionProvider<CompletionParameters>() {
          protected void addCompletions(@NotNull CompletionParameters parameters,
                                        ProcessingContext context,
                                        @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition();
            if (position == null) {
              return;
            }
            // The identifier may sit directly in the tag or inside an attribute, and in the second
            // case the tag is the grandparent. Any other parent gives no suggestions.
            PsiElement parent = position.getParent();
            SmartyTag tag;
            if (parent instanceof SmartyTag) {
              tag = (SmartyTag)parent;
            }
            else if (parent instanceof SmartyAttribute) {
              tag = (SmartyTag)parent.getParent();
            }
            else {
              return;
            }

            // Collects the names already written in this tag so they are not offered again; empty
            // names are skipped.
            PsiElement[] attributes = PsiTreeUtil.getChildrenOfType(tag, SmartyAttribute.class);
            Set<String> attributeNames = new HashSet<String>();
            if (attributes != null) {
              for (PsiElement attribute : attributes) {
                String s = ((SmartyAttribute)attribute).getName();
                if (!StringUtil.isEmpty(s)) {
                  attributeNames.add(s);
                }
              }
            }

            // A tag name that is not a predefined function produces no attribute suggestions.
            Function function = predefinedFunctions.get(tag.getName());
            if (function == null) {
              return;
            }

            // autocomplete tag attributes
            for (String s : function.getAttributes().keySet()) {
              if (attributeNames.contains(s)) {
                continue;
              }
              // tailOffset is the end of the inserted name. With no `=` ahead, `=""` is inserted
              // and the caret moves 2 chars, into the quotes: `file` becomes `file="|"`. With a
              // name ending at 10 followed by ` =x`, the space is 10–11, `=` is 11–12, and offset
              // is 12. Since `x` is not a string, `""` goes in at 12 and the caret moves 12-10+1=3
              // to 13, between the quotes.
              result.addElement(TailTypeDecorator.withTail(LookupElementBuilder.create(s), new TailType() {
                public int processTail(Editor editor, int tailOffset) {
                  HighlighterIterator iterator = ((EditorEx)editor).getHighlighter().createIterator(tailOffset);

                  // At most one whitespace token is skipped before looking for `=`.
                  if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE) {
                    iterator.advance();
                  }

                  if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.EQ) {
                    iterator.advance();

                    // offset is taken before skipping the whitespace after `=`, so inserted quotes
                    // land directly after the `=`.
                    int offset = iterator.getStart();

                    if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE) {
                      iterator.advance();
                    }

                    // An existing string value is left alone and the caret stays at the end of the
                    // name.
                    if (!iterator.atEnd() && SmartyTokenTypes.STRING_LITERALS.contains(iterator.getTokenType())) {
                      return tailOffset;
                    }
                    else {
                      editor.getDocument().insertString(offset, "\"\"");
                      return moveCaret(editor, tailOffset, offset - tailOffset + 1);
                    }
                  }
                  else {
                    editor.getDocument().insertString(tailOffset, "=\"\"");
                    return moveCaret(editor, tailOffset, 2);
                  }
                }
              }));
            }
          }
        }
    );

    // After a `|` leaf, both the Smarty modifiers from the XML and the PHP function names are
    // offered, because either can act as a modifier.
    extend(
        CompletionType.BASIC,
        psiElement()
            .withElementType(SmartyTokenTypes.IDENTIFIER)
            .afterLeaf("|")
            .withLanguage(SmartyLanguage.INSTANCE),
        new CompletionProvider<CompletionParameters>() {
          protected void addCompletions(@NotNull CompletionParameters parameters,
                                        ProcessingContext context,
                                        @NotNull CompletionResultSet result) {
            for (String s : modifiers) {
              result.addElement(LookupElementBuilder.create(s));
            }
            for (String s : PhpCompletionContributor.predefinedFunctions) {
              result.addElement(LookupElementBuilder.create(s).setIcon(PhpIcons.FUNCTION));
            }
          }
        }
    );

    // Matches an identifier inside a SmartyReference whose first child is itself a reference whose
    // text is exactly "smarty".
    extend(
        CompletionType.BASIC,
        psiElement().withLanguage(SmartyLanguage.INSTANCE)
            .withElementType(SmartyTokenTypes.IDENTIFIER)
            .with(
                new PatternCondition<PsiElement>("") {
                  public boolean accepts(@NotNull PsiElement psiElement,
                                         ProcessingContext context) {
                    PsiElement parent = psiElement.getParent();
                    if (parent instanceof SmartyReference) {
                      PsiElement firstChild = parent.getFirstChild();
                      if (firstChild instanceof SmartyReference && "smarty".equals(firstChild.getText())) {
                        return true;
                      }
                    }
                    return false;
                  }
                }
            ),
        new CompletionProvider<CompletionParameters>() {
          protected void addCompletions(@NotNull CompletionParameters parameters,
                                        ProcessingContext context,
                                        @NotNull CompletionResultSet result) {

            for (String s : smartyVariables) {
              // Lookup strings carry the full "smarty." prefix rather than just the suffix.
              result.addElement(LookupElementBuilder.create("smarty." + s));
            }
          }
        }
    );

    // A catch-all that rejects an identifier after a `|` sibling, a config reference, an
    // attribute-name position and any identifier whose parent is a SmartyReference. This keeps it
    // from competing with those providers.
    extend(
        CompletionType.BASIC,
        psiElement().withLanguage(SmartyLanguage.INSTANCE)
            .withElementType(SmartyTokenTypes.IDENTIFIER)
            .with(
                new PatternCondition<PsiElement>("") {
                  public boolean accepts(@NotNull PsiElement psiElement,
                                ProcessingContext context) {
                    PsiElement prevSibling = psiElement.getPrevSibling();
                    // Checks the preceding sibling's text rather than the leaf pattern used above,
                    // so a pipe is detected even when the PSI shape differs.
                    if (prevSibling != null && "|".equals(prevSibling.getText())) {
                      return false;
                    }
                    PsiElement parent = psiElement.getParent();
                    if (parent instanceof SmartyConfigReference) {
                      return false;
                    }
                    
                    if ((parent instanceof SmartyAttribute) && (parent.getFirstChild() == psiElement)) {
                      return false;
                    }
                    
                    if (parent instanceof SmartyReference) {
                      return false;
                    }
                    return true;
                  }
                }
            ),
        new CompletionProvider<CompletionParameters>() {
          protected void addCompletions(@NotNull CompletionParameters parameters,
                                        ProcessingContext context,
                                        @NotNull CompletionResultSet result) {
            for (String s : PhpCompletionContributor.predefinedFunctions) {
              // The insert handler adds parentheses after the name and places the caret between
              // them for arguments.
              result.addElement(LookupElementBuilder.create(s).setIcon(PhpIcons.FUNCTION).setInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS));
            }
          }
        }
    );
  }
}
