/*
 * Builds a sample render document that holds one or more blocks of each kind and shows it in a
 * desktop window; the renderer tests reuse these builders. Identities come from a file-level
 * counter, so each call to sampleDocument yields new identities. The directive registry supplies a
 * composable only for "badge", so the "video" directive in the sample is left to however the
 * document renderer treats unregistered names.
 */
package com.hrm.markdown.renderer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.*
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import com.hrm.markdown.renderer.internal.core.model.*

private var lastId = 0L
/**
 * Pre-increments the shared counter, so the first identity is 1 and later ids keep rising across
 * every document built in the same process.
 */
internal fun nextId() = RenderIdentity(++lastId)
/**
 * Shorthand for a span-free paragraph, with each call taking a new identity.
 */
internal fun paragraph(text: String) = ParagraphBlockModel(nextId(), AnnotatedString(text))

/**
 * Keyed by directive name. The badge composable reads its label from the directive's args, so a
 * directive with label "stable" shows "Badge: stable".
 */
internal val sampleDirectives = MarkdownDirectiveRegistry(mapOf<String, @Composable (DirectiveBlockRenderScope) -> Unit>("badge" to {
    Text("Badge: ${it.args["label"]}", Modifier.background(Color(0xFF1A7F37)).padding(8.dp, 2.dp), Color.White)
}))

/**
 * The bold span is expected to wrap at the layout test's 300-pixel width, and that test checks
 * that the bold text arrives as more than one run.
 */
internal val sampleText = buildAnnotatedString {
    append("Built from the render model, with ")
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("a bold span that runs over a line end") }
    append(". Drag over text to select it; Ctrl+C copies it.")
}

/** A block of each kind; its two footnotes share a label. */
internal fun sampleDocument() = InternalRenderDocumentModel(nextId(), listOf(
    HeadingBlockModel(nextId(), 1, AnnotatedString("Markdown renderer")),
    ParagraphBlockModel(nextId(), sampleText),
    TocBlockModel(nextId(), listOf(TocEntryModel(1, "Introduction"), TocEntryModel(2, "Details"))),
    CodeBlockModel(nextId(), "fun main() {\n    run()\n}", "kotlin", "Main.kt", true, 10, setOf(11)),
    MathBlockModel(nextId(), "E = mc^2"),
    DiagramBlockModel(nextId(), DiagramBlockWidgetModel("mermaid", "graph TD; A-->B")),
    BlockQuoteBlockModel(nextId(), listOf(paragraph("Quoted"))),
    AdmonitionBlockModel(nextId(), "note", "Heads up", listOf(paragraph("Body"))),
    CustomContainerBlockModel(nextId(), "details", listOf(paragraph("Inside"))),
    DirectiveBlockModel(nextId(), "badge", mapOf("label" to "stable"), emptyList()),
    DirectiveBlockModel(nextId(), "video", mapOf("id" to "abc"), listOf(paragraph("Unregistered"))),
    ListBlockModel(nextId(), true, 3, listOf(listOf(paragraph("Third")), listOf(paragraph("Fourth")))),
    ColumnsLayoutBlockModel(nextId(), listOf(listOf(paragraph("Left")), listOf(paragraph("Right")))),
    TabBlockModel(nextId(), listOf("Kotlin", "Java"), listOf(listOf(paragraph("Kotlin tab")), listOf(paragraph("Java tab")))),
    DefinitionListBlockModel(nextId(), listOf(listOf(paragraph("Term")) to listOf(paragraph("Definition")))),
    TableBlockModel(nextId(), listOf("Name", "Value"), listOf(listOf("A2", "B2"))),
    HtmlBlockModel(nextId(), "<p>Some <b>HTML</b></p>"),
    FallbackContainerBlockModel(nextId(), listOf(FallbackLeafBlockModel(nextId(), AnnotatedString("Fallback")))),
    FigureBlockModel(nextId(), "missing.png", "Caption"),
    ThematicBreakBlockModel(nextId()),
    BibliographyDefinitionBlockModel(nextId(), "knuth84", "Literate"),
    PageBreakBlockModel(nextId()),
    FootnoteDefinitionBlockModel(nextId(), "1", listOf(paragraph("Footnote"))),
    FootnoteDefinitionBlockModel(nextId(), "1", listOf(paragraph("Again"))),
))

/**
 * Desktop entry point; closing the window exits the application.
 */
fun main() = application {
    Window(::exitApplication, title = "Markdown renderer") {
        // The registry is provided around MarkdownDocument so that directive blocks inside it can
        // find the badge composable.
        CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides sampleDirectives) {
            MarkdownDocument(sampleDocument(), Modifier.fillMaxSize().background(Color.White).padding(16.dp))
        }
    }
}
