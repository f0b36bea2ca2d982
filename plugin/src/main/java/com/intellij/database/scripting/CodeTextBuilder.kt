package com.intellij.database.scripting

/**
 * Builds the text of one statement line by line, with indentation; a line stays open for more words until an
 * append ends it.
 */
class CodeTextBuilder {
  private val lines = ArrayList<StringBuilder>()
  private var open = false
  private var indent = 0

  val isEmpty: Boolean get() = lines.isEmpty()

  /**
   * Appends text: to the open line if there is one, else as a new line. With eoln the line is ended. A comment
   * (or description, info) is written after the text as an SQL comment.
   */
  fun append(text: String?, kind: CompositeText.Kind? = null, eoln: Boolean = true, comment: String? = null,
             description: String? = null, info: String? = null, error: String? = null, space: Boolean = true): CodeTextBuilder {
    val note = comment ?: description ?: info ?: error
    val t = (text ?: "") + (note?.let { " /* $it */" } ?: "")
    if (open && lines.isNotEmpty()) {
      val line = lines.last()
      if (space && line.isNotEmpty() && !line.endsWith(' ') && t.isNotEmpty() && !t.startsWith(' ')) line.append(' ')
      line.append(t)
    }
    else {
      lines.add(StringBuilder("    ".repeat(indent)).append(t))
    }
    open = !eoln
    return this
  }

  fun append(fragment: CompositeText.Fragment): CodeTextBuilder = append(fragment.text, fragment.kind, eoln = false, space = false)

  /** Words separated by spaces; null words are left out; the line stays open. */
  fun words(vararg words: String?): CodeTextBuilder = append(words.filterNotNull().joinToString(" "), eoln = false)

  /** A line of the non-null parts; nothing when all are null. */
  fun phrase(vararg parts: String?): CodeTextBuilder {
    val p = parts.filterNotNull().filter { it.isNotEmpty() }
    return if (p.isEmpty()) this else append(p.joinToString(" "))
  }

  /** A name, or a placeholder marked as unknown. */
  fun name(name: String?): CodeTextBuilder = appendOrErr(name, true) { "unknown name" }

  fun appendOrErr(text: String?, eoln: Boolean, error: () -> String): CodeTextBuilder =
    if (text == null) append("???", eoln = eoln, comment = error()) else append(text, eoln = eoln)

  fun appendErrorComment(text: String): CodeTextBuilder {
    ensureEoln()
    return append("-- $text")
  }

  fun ensureEoln(): CodeTextBuilder {
    open = false
    return this
  }

  fun indent() {
    ensureEoln()
    indent++
  }

  /** The depth of indentation; a producer that indents its later lines (a constraint after its name) leaves it raised. */
  var depth: Int
    get() = indent
    set(value) {
      ensureEoln()
      indent = value
    }

  fun unindent() {
    ensureEoln()
    if (indent > 0) indent--
  }

  fun indent(body: CodeTextBuilder.() -> Unit) {
    indent()
    try {
      body()
    }
    finally {
      unindent()
    }
  }

  /** Adds the character to the last line unless it already ends with it. */
  fun addSuffixToTheLastLine(c: Char) {
    val line = lines.lastOrNull() ?: return
    val t = line.trimEnd()
    if (!t.endsWith(c)) {
      line.setLength(t.length)
      line.append(c)
    }
  }

  fun removeSuffixFromTheLastLine(c: Char) {
    val line = lines.lastOrNull() ?: return
    val t = line.trimEnd()
    if (t.endsWith(c)) line.setLength(t.length - 1)
  }

  /** Takes the text written so far (lines joined by line breaks) and starts afresh. */
  fun take(): String {
    val text = lines.joinToString("\n")
    lines.clear()
    open = false
    indent = 0
    return text
  }
}
