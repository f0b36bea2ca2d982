/*
 * Supplies code completion for Smarty templates: tag names after an opening delimiter, attribute
 * and flag names inside a known tag, modifiers and PHP functions after a pipe, `smarty.`
 * variables, and PHP function calls in other identifier positions. A static initializer parses a
 * bundled functions.xml with SAX when the class loads. It fills shared static tables of functions
 * (each with its attributes and flags) and modifiers, then adds a hard-coded list of variable
 * names. The constructor registers five pattern/provider pairs that read these tables and the PHP
 * function list. The static query helpers expose the same tables to other code.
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
import com.intellij.util.containers.HashMap;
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

public class SmartyCompletionContributor extends CompletionContributor
{
  /**
   * One argument of a predefined function as read from functions.xml; the parser always creates it
   * with ANY_TYPE and an empty description, so only the name and the required flag carry data.
   */
  public static class Attribute
  {
    public static final int ANY_TYPE = 0;
    public static final int STRING_TYPE = 1;
    public static final int BOOLEAN_TYPE = 2;
    public static final int ARRAY_TYPE = 3;
    public static final int NUMBER_TYPE = 4;
    /**
     * Raw, shared, immutable empty list returned by getFunctionAttributes for names that have no
     * entry in predefinedFunctions.
     */
    public static List EMPTY_LIST = Collections.EMPTY_LIST;

    private final String myName;
    private final int myType;
    private final boolean myIsRequired;
    private final String myDescription;

    private Attribute(String name, int type, boolean isRequired, String description)
    {
      myName = name;
      myType = type;
      myIsRequired = isRequired;
      myDescription = description;
    }

    public String getName()
    {
      return myName;
    }

    public int getType()
    {
      return myType;
    }

    public boolean isIsRequired()
    {
      return myIsRequired;
    }

    public String getDescription()
    {
      return myDescription;
    }
  }

  /**
   * A predefined tag: its argument map keyed by name, its value-less flags, and whether it is
   * unique.
   */
  private static class Function
  {
    /**
     * The parser passes in its live map and keeps adding to it after construction, so the map
     * fills as later argument elements arrive.
     */
    private final Map<String, Attribute> myAttributes;
    private final boolean myIsUnique;
    private final String myName;
    /**
     * Also handed over live from the parser, which adds to it as flag elements arrive.
     */
    private Set<String> myFlags;

    private Function(String name, boolean isUnique, Map<String, Attribute> attributes, Set<String> flags)
    {
      myIsUnique = isUnique;
      myAttributes = attributes;
      myName = name;
      myFlags = flags;
    }

    public Map<String, Attribute> getAttributes()
    {
      return myAttributes;
    }

    public String getName()
    {
      return myName;
    }

    public boolean isUnique()
    {
      return myIsUnique;
    }

    public Set<String> getFlags()
    {
      return myFlags;
    }
  }

  /**
   * Function name to definition, filled once by FunctionsParser during static initialization; a
   * repeated function name in the XML replaces the earlier entry.
   */
  @NonNls
  public static Map<String, Function> predefinedFunctions = new HashMap<String, Function>();
  /**
   * Modifier names offered after a pipe, collected from modifier elements anywhere in
   * functions.xml.
   */
  public static Set<String> modifiers = new HashSet<String>();
  /**
   * Names offered after `smarty.` by the fourth provider, such as `block.child`, which completes
   * to `smarty.block.child`.
   */
  public static Set<String> smartyVariables = new HashSet<String>();

  static
  {
    // The resource name is resolved relative to this class's package. Any failure while opening or
    // parsing is printed and swallowed, so the function and modifier tables may be empty or partly
    // filled. The variable list below is still populated.
    try (InputStream stream = SmartyCompletionContributor.class.getResourceAsStream("functions.xml"))
    {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      xr.setContentHandler(new FunctionsParser());
      xr.parse(new InputSource(stream));
    }
    catch (Exception e)
    {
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
   * Builds the tables in document order. A function element creates the Function and registers it
   * at once. Argument and flag elements that follow are added to that function's map and set until
   * the next function element starts.
   */
  private static class FunctionsParser extends DefaultHandler
  {
    /**
     * Parser state carried between startElement callbacks; it describes the most recently opened
     * function element.
     */
    private String myCurrentFunctionName;
    private boolean myIsFunctionTagUnique;
    private String myCurrentAttributeName;
    private Map<String, Attribute> myCurrentAttributes;
    private Set<String> myCurrentFlags;

    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void endDocument() throws SAXException
    {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attr) throws SAXException
    {
      // Matches on localName and ignores qName, so the element names must be seen without a
      // prefix.
      if (localName.equals("function"))
      {
        myCurrentFunctionName = attr.getValue("name");
        // A missing `unique` attribute gives null, which parseBoolean turns into false.
        myIsFunctionTagUnique = Boolean.parseBoolean(attr.getValue("unique"));
        myCurrentAttributes = new HashMap<String, Attribute>();
        myCurrentFlags = new HashSet<String>();
        predefinedFunctions.put(myCurrentFunctionName,
                                new Function(myCurrentFunctionName, myIsFunctionTagUnique, myCurrentAttributes, myCurrentFlags));
      }
      else if (localName.equals("argument"))
      {
        myCurrentAttributeName = attr.getValue("name");
        String required = attr.getValue("required");
        // Only the exact text `yes` marks an argument as required; `true`, `Yes` or an absent
        // value all give false.
        boolean isRequired = "yes".equals(required);

        // A repeated argument name within one function replaces the earlier Attribute.
        myCurrentAttributes.put(myCurrentAttributeName, new Attribute(myCurrentAttributeName, Attribute.ANY_TYPE, isRequired, ""));
      }
      else if (localName.equals("flag"))
      {
        myCurrentFlags.add(attr.getValue("name"));
      }
      else if (localName.equals("modifier"))
      {
        // Modifiers are not tied to the current function; every modifier element lands in the one
        // global set.
        modifiers.add(attr.getValue("name"));
      }

    }

    @Override
    public void endElement(String namespaceURI, String localName,
                           String qName) throws SAXException
    {
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
    }
  }

  /**
   * Returns false for a null attribute name. Otherwise the function lookup is dereferenced
   * directly, so functionName must be a key of predefinedFunctions.
   */
  public static boolean isFunctionAttribute(@NotNull String functionName, @Nullable String attributeName)
  {
    if (attributeName == null)
      return false;

    return predefinedFunctions.get(functionName).getAttributes().get(attributeName) != null;
  }

  public static Set<String> getPredefinedFunctions()
  {
    return predefinedFunctions.keySet();
  }

  /**
   * Like isFunctionAttribute, this expects functionName to be a known predefined function.
   */
  public static Set<String> getFunctionFlags(String functionName)
  {
    return predefinedFunctions.get(functionName).getFlags();
  }

  public static boolean isPredefinedFunction(String functionName)
  {
    return predefinedFunctions.get(functionName) != null;
  }

  public static Collection<Attribute> getFunctionAttributes(String functionName)
  {
    Function function = predefinedFunctions.get(functionName);
    if (function == null)
      return Attribute.EMPTY_LIST;
    return function.myAttributes.values();
  }

  /**
   * Names with no entry in predefinedFunctions are reported as unique (true), not as non-unique.
   */
  public static boolean isUnique(String functionName)
  {
    Function function = predefinedFunctions.get(functionName);
    if (function == null)
      return true;
    return function.isUnique();
  }


  public SmartyCompletionContributor()
  {
    // Tag-name completion: an identifier directly after the tag opener is offered every predefined
    // function name with an XML tag icon. Matching ignores case, so typing `FOR` still matches
    // `foreach`.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .afterLeaf(PlatformPatterns.psiElement().withElementType(SmartyTokenTypes.START_TAG_START))
             .withLanguage(SmartyLanguage.INSTANCE),
           new CompletionProvider<CompletionParameters>()
           {
             protected void addCompletions(@NotNull final CompletionParameters parameters,
                                           final ProcessingContext context,
                                           @NotNull final CompletionResultSet result)
             {
               for (String s : predefinedFunctions.keySet())
               {
                 result.addElement(LookupElementBuilder.create(s).withCaseSensitivity(false).withIcon(PlatformIcons.XML_TAG_ICON));
               }
             }
           }
    );

    // Attribute-name completion: fires when the identifier is the first child of a
    // SmartyAttribute, that is, the name part of `name=value`.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withLanguage(SmartyLanguage.INSTANCE)
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .with(new PatternCondition<PsiElement>("")
             {
               @Override
               public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context)
               {
                 PsiElement parent = psiElement.getParent();
                 if (parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement)
                   return true;
                 else
                   return false;
               }
             }),
           new CompletionProvider<CompletionParameters>()
           {
             protected void addCompletions(@NotNull final CompletionParameters parameters,
                                           final ProcessingContext context,
                                           @NotNull final CompletionResultSet result)
             {
               PsiElement position = parameters.getPosition();
               // Returns without results rather than failing when there is no position element.
               if (position == null)
                 return;
               SmartyTag tag;
               PsiElement parent = position.getParent();

               // The caret identifier may sit directly in the tag or inside an attribute. In the
               // second case the attribute's parent is cast to SmartyTag, so an attribute is
               // expected to be a child of a tag.
               if (parent instanceof SmartyTag)
                 tag = (SmartyTag)parent;
               else if (parent instanceof SmartyAttribute)
                 tag = (SmartyTag)parent.getParent();
               else
                 return;

               // Collects names already written in this tag so they are not offered again;
               // attributes with empty names are ignored.
               PsiElement[] attributes = PsiTreeUtil.getChildrenOfType(tag, SmartyAttribute.class);
               Set<String> attributeNames = new HashSet<String>();

               if (attributes != null)
               {
                 for (PsiElement attribute : attributes)
                 {
                   String s = ((SmartyAttribute)attribute).getName();
                   if (!StringUtil.isEmpty(s))
                   {
                     attributeNames.add(s);
                   }
                 }
               }

               // Tags not found in functions.xml, such as user plugins, get no attribute
               // suggestions.
               final Function function = predefinedFunctions.get(tag.getName());
               if (function == null)
                 return;
               // Merging into one set means a name listed both as an argument and as a flag is
               // offered only once.
               Set<String> attributesAndFlags = new HashSet<String>();
               attributesAndFlags.addAll(function.getAttributes().keySet());
               attributesAndFlags.addAll(function.getFlags());

               for (final String s : attributesAndFlags)
               {
                 if (attributeNames.contains(s))
                 {
                   continue;
                 }

                 result.addElement(TailTypeDecorator.withTail(LookupElementBuilder.create(s), new TailType()
                 {
                   // Flags take no value; attributes get an empty quoted value with the caret inside it.
                   public int processTail(final Editor editor, final int tailOffset)
                   {
                     if (!function.getFlags().contains(s))
                     {
                       // Looks at the highlighter tokens that follow the inserted name. This
                       // requires the editor to be an EditorEx.
                       HighlighterIterator iterator = ((EditorEx)editor).getHighlighter().createIterator(tailOffset);
                       if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE)
                         iterator.advance();
                       // When an `=` is already present, offset becomes the start of the token
                       // after it. For `file =x` with the name ending at T, the whitespace is at T
                       // and `=` at T+1, so offset is T+2.
                       if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.EQ)
                       {
                         iterator.advance();
                         int offset = iterator.getStart();
                         if (!iterator.atEnd() && iterator.getTokenType() == SmartyTokenTypes.WHITE_SPACE)
                           iterator.advance();
                         // If a quoted value already follows, nothing is inserted and the caret
                         // stays after the name.
                         if (!iterator.atEnd() && SmartyTokenTypes.STRING_LITERALS.contains(iterator.getTokenType()))
                           return tailOffset;
                         // Continuing the example, `""` goes in at T+2 and the caret moves by
                         // T+2-T+1 = 3, to T+3, between the quotes.
                         editor.getDocument().insertString(offset, "\"\"");
                         return moveCaret(editor, tailOffset, offset - tailOffset + 1);
                       }
                       // With no `=` after the name, `=""` is appended and the caret moves two
                       // characters, so `file` becomes `file=""` with the caret inside the quotes.
                       editor.getDocument().insertString(tailOffset, "=\"\"");
                       return moveCaret(editor, tailOffset, 2);
                     }
                     return moveCaret(editor, tailOffset, 0);
                   }
                 }));
               }
             }
           }
    );

    // Pipe completion: an identifier right after `|` gets the modifiers followed by every PHP
    // function name. Unlike the last provider, it adds no insert handler, so only the bare name is
    // inserted.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement()
      .withElementType(SmartyTokenTypes.IDENTIFIER)
      .afterLeaf("|")
      .withLanguage(SmartyLanguage.INSTANCE),
           new CompletionProvider<CompletionParameters>()
           {
             protected void addCompletions(@NotNull final CompletionParameters parameters,
                                           final ProcessingContext context,
                                           @NotNull final CompletionResultSet result)
             {
               for (String s : modifiers)
               {
                 result.addElement(LookupElementBuilder.create(s));
               }
               for (String s : PhpCompletionContributor.predefinedFunctions)
               {
                 result.addElement(LookupElementBuilder.create(s).withIcon(PhpIcons.FUNCTION));
               }
             }
           }
    );

    // Variable completion: the identifier's parent must be a SmartyReference whose first child is
    // itself a reference whose text is exactly `smarty`, as in `$smarty.now`.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .withLanguage(SmartyLanguage.INSTANCE)
             .with(new PatternCondition<PsiElement>("")
             {
               @Override
               public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context)
               {
                 PsiElement parent = psiElement.getParent();
                 if (parent instanceof SmartyReference)
                 {
                   PsiElement firstChild = parent.getFirstChild();
                   if (firstChild instanceof SmartyReference && "smarty".equals(firstChild.getText()))
                     return true;
                 }
                 return false;
               }
             }),
           new CompletionProvider<CompletionParameters>()
           {
             protected void addCompletions(@NotNull final CompletionParameters parameters,
                                           final ProcessingContext context,
                                           @NotNull final CompletionResultSet result)
             {
               for (String s : smartyVariables)
               {
                 // Each item carries the full `smarty.` prefix rather than just the member name.
                 result.addElement(LookupElementBuilder.create("smarty." + s));
               }
             }
           }
    );

    // Fallback for identifiers not claimed by the more specific patterns. It rejects identifiers
    // after a pipe, config references, attribute names and any SmartyReference. These conditions
    // do not test for a preceding tag opener, so a tag-name position can match both this pattern
    // and the first one.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement()
             .withElementType(SmartyTokenTypes.IDENTIFIER)
             .withLanguage(SmartyLanguage.INSTANCE)
             .with(new PatternCondition<PsiElement>("")
             {
               @Override
               public boolean accepts(@NotNull PsiElement psiElement, ProcessingContext context)
               {
                 PsiElement prevSibling = psiElement.getPrevSibling();
                 if (prevSibling != null && "|".equals(prevSibling.getText()))
                   return false;
                 PsiElement parent = psiElement.getParent();
                 if (parent instanceof SmartyConfigReference)
                   return false;
                 if (parent instanceof SmartyAttribute && parent.getFirstChild() == psiElement)
                   return false;
                 if (parent instanceof SmartyReference)
                   return false;
                 return true;
               }
             }),
           new CompletionProvider<CompletionParameters>()
           {
             protected void addCompletions(@NotNull final CompletionParameters parameters,
                                           final ProcessingContext context,
                                           @NotNull final CompletionResultSet result)
             {
               for (String s : PhpCompletionContributor.predefinedFunctions)
               {
                 // WITH_PARAMETERS adds parentheses after the name and places the caret between
                 // them, ready for arguments.
                 result.addElement(LookupElementBuilder.create(s).withIcon(PhpIcons.FUNCTION).withInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS));
               }
             }
           }
    );
  }
}
