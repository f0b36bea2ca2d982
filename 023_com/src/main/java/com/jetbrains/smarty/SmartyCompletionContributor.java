/*
 * Builds a catalog of Smarty functions, with their arguments and flags, and a set of modifiers by
 * reading the functions.xml resource once during class initialization; a SAX handler fills shared
 * static collections as it goes. A fixed list of built-in smarty variable names is added
 * afterwards. Static lookup methods answer questions about that catalog for other code. The
 * constructor registers five basic-completion providers, each keyed on where an identifier sits:
 * tag names, attribute names and flags, modifiers and PHP functions after a pipe, smarty.*
 * variables, and PHP functions elsewhere. Attribute completion also inserts or skips an ="" value
 * through a custom tail.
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
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.psi.SmartyAttribute;
import com.jetbrains.smarty.lang.psi.SmartyConfigReference;
import com.jetbrains.smarty.lang.psi.SmartyReference;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

public class SmartyCompletionContributor extends CompletionContributor {

  /**
   * Describes one argument of a function; the parser always builds it with ANY_TYPE and an empty
   * description, so the other type constants and the description are never set from the XML.
   */
  public static class Attribute {
    public static final int ANY_TYPE = 0;
    public static final int STRING_TYPE = 1;
    public static final int BOOLEAN_TYPE = 2;
    public static final int ARRAY_TYPE = 3;
    public static final int NUMBER_TYPE = 4;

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

    public boolean isIsRequired() {
      return myIsRequired;
    }

    public String getDescription() {
      return myDescription;
    }
  }

  /**
   * Holds the live map and set that the parser keeps filling after construction, so an instance is
   * complete only once the whole XML document has been read.
   */
  private static class Function {
    private final Map<String, Attribute> myAttributes;
    private final boolean myIsUnique;
    private final String myName;
    private final Set<String> myFlags;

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
   * Keyed by function name; a repeated name in the XML replaces the earlier entry, because
   * HashMap.put overwrites it.
   */
  @NonNls
  public static final Map<String, Function> predefinedFunctions = new HashMap<String, Function>();
  public static final Set<String> modifiers = new HashSet<String>();
  public static final Set<String> smartyVariables = new HashSet<String>();

  static {
    // Any exception from creating the reader, parsing or closing is printed and swallowed, so the
    // catalog may be empty or only partly filled, while the variable names below are still added
    // because they come after the catch.
    try {
      final XMLReader reader = XMLReaderFactory.createXMLReader();
      reader.setContentHandler(new FunctionsParser());
      InputStream stream = SmartyCompletionContributor.class.getResourceAsStream("functions.xml");
      try {
        reader.parse(new InputSource(stream));
      } finally {
        // getResourceAsStream returns null when the resource is absent, hence the guard before
        // close.
        if (stream != null) stream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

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
    smartyVariables.add("ldelim");
    smartyVariables.add("rdelim");
  }

  /**
   * Stateful handler that depends on document order: argument and flag elements write into the
   * collections of the most recent function element, so one that appears before any function would
   * find those fields still null.
   */
  private static class FunctionsParser extends DefaultHandler {
    private String myCurrentFunctionName;
    private boolean myIsFunctionTagUnique;
    private String myCurrentAttributeName;
    private Map<String, Attribute> myCurrentAttributes;
    private Set<String> myCurrentFlags;

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
      // A missing unique attribute gives parseBoolean(null), which is false, so a function is
      // unique only when the XML says "true" in any letter case.
      if (localName.equals("function")) {
        myCurrentFunctionName = attr.getValue("name");
        myIsFunctionTagUnique = Boolean.parseBoolean(attr.getValue("unique"));
        myCurrentAttributes = new HashMap<String, Attribute>();
        myCurrentFlags = new HashSet<String>();

        // The entry is stored right away with the same map and set objects that later argument and
        // flag elements fill, which is why endElement has nothing to do.
        predefinedFunctions.put(myCurrentFunctionName, new Function(myCurrentFunctionName, myIsFunctionTagUnique, myCurrentAttributes, myCurrentFlags));
      } else if (localName.equals("argument")) {
        myCurrentAttributeName = attr.getValue("name");
        String required = attr.getValue("required");
        // Only the exact string "yes" marks an argument as required; "true", "Yes" or a missing
        // attribute all give false.
        boolean isRequired = "yes".equals(required);

        // A repeated argument name inside one function overwrites the earlier Attribute.
        myCurrentAttributes.put(myCurrentAttributeName, new Attribute(myCurrentAttributeName, Attribute.ANY_TYPE, isRequired, ""));
      } else if (localName.equals("flag")) {
        myCurrentFlags.add(attr.getValue("name"));        
      } else if (localName.equals("modifier")) {
        // Modifiers are collected globally and are not tied to the current function.
        modifiers.add(attr.getValue("name"));
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }
  }

  /**
   * functionName must be in the catalog, because the lookup result is dereferenced without a null
   * check; a null attributeName short-circuits to false first.
   */
  public static boolean isFunctionAttribute(@NotNull final String functionName, @Nullable final String attributeName) {
    if (attributeName == null) return false;

    final Function function = predefinedFunctions.get(functionName);
    return function.getAttributes().get(attributeName) != null;
  }

  /**
   * Returns the map's key set view, so it reflects later changes to the map.
   */
  public static Set<String> getPredefinedFunctions() {
    return predefinedFunctions.keySet();
  }

  /**
   * Like isFunctionAttribute, this assumes the function exists; an unknown name leads to a
   * NullPointerException.
   */
  public static Set<String> getFunctionFlags(String functionName) {
    final Function function = predefinedFunctions.get(functionName);
    return function.getFlags();
  }

  public static boolean isPredefinedFunction(String functionName) {
    return predefinedFunctions.get(functionName) != null;
  }

  /**
   * Unknown names yield an empty list instead of failing; known names return the attribute map's
   * values view.
   */
  public static Collection<Attribute> getFunctionAttributes(String functionName) {
    final Function function = predefinedFunctions.get(functionName);
    if (function == null) {
      return Collections.emptyList();
    }

    return function.myAttributes.values();
  }

  /**
   * Unknown functions count as unique, so callers treat any name outside the catalog as allowed
   * once.
   */
  public static boolean isUnique(String functionName) {
    final Function function = predefinedFunctions.get(functionName);
    if (function == null) {
      return true;
    }

    return function.isUnique();
  }

  public SmartyCompletionContributor() {

    // Offers every catalog function name when the identifier directly follows the start-of-tag
    // token; matching ignores case.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withElementType(SmartyTokenTypes.IDENTIFIER)
             .afterLeaf(PlatformPatterns.psiElement().withElementType(SmartyTokenTypes.START_TAG_START)).withLanguage(SmartyLanguage.INSTANCE),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
               for (String s:predefinedFunctions.keySet()) {
                 result.addElement(LookupElementBuilder.create(s).withCaseSensitivity(false).withIcon(PlatformIcons.XML_TAG_ICON));
               }
             }
           }
    );

    // Fires only when the identifier is the first child of an attribute, meaning the caret is on
    // an attribute name rather than its value.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withLanguage(SmartyLanguage.INSTANCE).withElementType(SmartyTokenTypes.IDENTIFIER).with(new PatternCondition<PsiElement>("") {
             public boolean accepts(@NotNull final PsiElement psiElement, final ProcessingContext context) {
               final PsiElement parent = psiElement.getParent();
               if (parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement) {
                 return true;
               }
               return false;
             }
           }),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
               final PsiElement position = parameters.getPosition();
               if (position == null) return;

               // The identifier may hang off the tag itself or off an attribute; in the latter
               // case the attribute's parent is cast to SmartyTag, which assumes attributes are
               // direct children of a tag.
               PsiElement parent = position.getParent();
               final SmartyTag tag;
               if (parent instanceof SmartyTag) {
                 tag = (SmartyTag)parent;
               } else {
                 if (!(parent instanceof SmartyAttribute)) {
                   return;
                 }
                 tag = (SmartyTag)parent.getParent();
               }

               // Names already written in the tag are gathered so they are not offered again;
               // empty names are ignored.
               PsiElement[] attributes = PsiTreeUtil.getChildrenOfType(tag, SmartyAttribute.class);
               Set<String> attributeNames = new HashSet<String>();

               if (attributes != null) {
                 for (PsiElement attribute : attributes) {
                   String s = ((SmartyAttribute)attribute).getName();
                   if (StringUtil.isEmpty(s)) continue;
                   attributeNames.add(s);
                 }
               }

               final Function function = predefinedFunctions.get(tag.getName());
               if (function == null) return;
        
               // Merging into one set means a name that is both an argument and a flag is offered
               // only once.
               final Set<String> attributesAndFlags = new HashSet<String>();
               attributesAndFlags.addAll(function.getAttributes().keySet());
               attributesAndFlags.addAll(function.getFlags());
        
               for (final String s:attributesAndFlags) {
                 if (attributeNames.contains(s)) continue;
                 result.addElement(TailTypeDecorator.withTail(LookupElementBuilder.create(s), new TailType() {
                   public int processTail(Editor editor, int tailOffset) {
                     // Flags take no value, so the caret stays right after the name and nothing is
                     // inserted.
                     if (function.getFlags().contains(s)) {
                       return moveCaret(editor, tailOffset, 0);
                     }

                     // Reads lexer tokens from the end of the name; at most one whitespace token
                     // is skipped before looking for '='.
                     final EditorEx editorEx = (EditorEx)editor;
                     HighlighterIterator iterator = editorEx.getHighlighter().createIterator(tailOffset);
                     if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE) {
                       iterator.advance();
                     }

                     if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.EQ) {
                       iterator.advance();
                       // Taken before skipping any whitespace, so inserted quotes go directly
                       // after '='.
                       final int attrValuePosition = iterator.getStart();

                       if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE) {
                         iterator.advance();
                       }

                       // An already quoted value is left alone and the caret stays after the name.
                       if (!iterator.atEnd() && SmartyTokenTypes.STRING_LITERALS.contains(iterator.getTokenType())) {
                         // value is already quoted
                         return tailOffset;
                       }

                       // insert empty quotes after '='
                       editor.getDocument().insertString(attrValuePosition, "\"\"");
                       // Example: name ends at offset 10 and '=' sits at 10, so attrValuePosition
                       // is 11; quotes go to 11..12 and the caret moves by 11 - 10 + 1 = 2 to
                       // offset 12, between them.
                       return moveCaret(editor, tailOffset, attrValuePosition - tailOffset + 1);
                     }

                     // insert '=""' after the attribute name
                     editor.getDocument().insertString(tailOffset, "=\"\"");
                     // Example: with tailOffset 10, the text becomes =\"\" at 10..12 and a delta
                     // of 2 puts the caret at 12, between the quotes.
                     return moveCaret(editor, tailOffset, 2);
                   }
                 }));
               }
             }
           }
    );

    // After a pipe, both Smarty modifiers and PHP predefined functions are offered, the latter
    // with no parentheses inserted.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withElementType(SmartyTokenTypes.IDENTIFIER).afterLeaf("|").withLanguage(SmartyLanguage.INSTANCE),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
               for (String s:modifiers) {
                 result.addElement(LookupElementBuilder.create(s));
               }
               for (String f:PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS) {
                 result.addElement(LookupElementBuilder.create(f).withIcon(PhpIcons.FUNCTION));
               }
             }
           }
    );

    // Matches a name inside a reference whose first child is itself a reference reading "smarty",
    // such as the part after the dot in a smarty.now access.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .withLanguage(SmartyLanguage.INSTANCE)
             .with(new PatternCondition<PsiElement>("") {
               public boolean accepts(@NotNull final PsiElement psiElement, final ProcessingContext context) {
                 final PsiElement parent = psiElement.getParent();
                 if (parent instanceof SmartyReference) {
                   final PsiElement firstChild = parent.getFirstChild();
                   if (firstChild instanceof SmartyReference && "smarty".equals(firstChild.getText())) {
                     return true;
                   }
                 }
                 return false;
               }
             }),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
               for (String s:smartyVariables) {
                 // Each suggestion carries the "smarty." prefix, for example "smarty.now".
                 result.addElement(LookupElementBuilder.create("smarty." + s));
               }
             }
           }
    );

    // Fallback for plain identifiers: skips positions after a pipe, config references, attribute
    // names and any reference, and offers PHP functions with parentheses and a parameter hint.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .withLanguage(SmartyLanguage.INSTANCE)
             .with(new PatternCondition<PsiElement>("") {
               public boolean accepts(@NotNull final PsiElement psiElement, final ProcessingContext context) {
                 final PsiElement prevSibling = psiElement.getPrevSibling();
                 // Checks the previous sibling's text, so only a pipe directly before the
                 // identifier in the same parent excludes it.
                 if (prevSibling != null && "|".equals(prevSibling.getText())) return false;

                 final PsiElement parent = psiElement.getParent();
                 if (parent instanceof SmartyConfigReference) {
                   return false;
                 }
                 if (parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement) {
                   return false;
                 }
                 if (parent instanceof SmartyReference) {
                   return false;
                 }

                 return true;
               }
             }),
           new CompletionProvider<CompletionParameters>() {
             protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
               for (String f:PhpCompletionContributor.PHP_PREDEFINED_FUNCTIONS) {
                 result.addElement(LookupElementBuilder.create(f).withIcon(PhpIcons.FUNCTION).withInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS));
               }
             }
           }
    );
  }

}
