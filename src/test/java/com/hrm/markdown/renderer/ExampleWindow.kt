package com.hrm.markdown.renderer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import com.hrm.markdown.renderer.internal.core.model.*

private var nextId = 0L

internal fun nextId() = RenderIdentity(nextId++)
internal fun paragraph(text: String) = ParagraphBlockModel(nextId(), AnnotatedString(text))

/** The example's one registered directive: `badge`, drawn as a green label. */
internal val sampleDirectives = MarkdownDirectiveRegistry(
    mapOf<String, @Composable (DirectiveBlockRenderScope) -> Unit>("badge" to { scope ->
        Text("Badge: ${scope.args["label"]}", Modifier.background(Color(0xFF1A7F37)).padding(8.dp, 2.dp), color = Color.White)
    }),
)

/** A small document with a block of each kind, built from the render model. */
internal fun sampleDocument() = InternalRenderDocumentModel(
    nextId(),
    listOf(
        HeadingBlockModel(nextId(), 1, AnnotatedString("Markdown renderer")),
        ParagraphBlockModel(nextId(), buildAnnotatedString {
            append("Documents are built from the render model, with ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("bold") }
            append(" and ")
            withStyle(SpanStyle(color = Color(0xFF0969DA))) { append("coloured") }
            append(" spans. Drag over the text to select it, then press Ctrl+C to copy.")
        }),
        TocBlockModel(nextId(), listOf(TocEntryModel(1, "Introduction"), TocEntryModel(2, "Details"))),
        CodeBlockModel(nextId(), "fun main() {\n    println(\"Hello\")\n}", "kotlin", "Example.kt", true, 10, setOf(11)),
        MathBlockModel(nextId(), "E = mc^2"),
        DiagramBlockModel(nextId(), DiagramBlockWidgetModel("mermaid", "graph TD; A-->B")),
        BlockQuoteBlockModel(nextId(), listOf(paragraph("A quoted paragraph."))),
        AdmonitionBlockModel(nextId(), "note", "Heads up", listOf(paragraph("Admonition body."))),
        CustomContainerBlockModel(nextId(), "details", listOf(paragraph("Container body."))),
        DirectiveBlockModel(nextId(), "badge", mapOf("label" to "stable"), emptyList()),
        DirectiveBlockModel(nextId(), "youtube", mapOf("id" to "abc"), listOf(paragraph("Unregistered directive body."))),
        ListBlockModel(nextId(), true, 3, listOf(listOf(paragraph("Third item")), listOf(paragraph("Fourth item")))),
        ColumnsLayoutBlockModel(nextId(), listOf(listOf(paragraph("Left column")), listOf(paragraph("Right column")))),
        TabBlockModel(nextId(), listOf("Kotlin", "Java"), listOf(listOf(paragraph("Kotlin tab body")), listOf(paragraph("Java tab body")))),
        DefinitionListBlockModel(nextId(), listOf(listOf(paragraph("Term")) to listOf(paragraph("Its definition")))),
        TableBlockModel(nextId(), listOf("Name", "Value"), listOf(listOf("Cell A2", "Cell B2"))),
        HtmlBlockModel(nextId(), "<p>Some <b>HTML</b> text</p>"),
        FallbackContainerBlockModel(nextId(), listOf(FallbackLeafBlockModel(nextId(), AnnotatedString("Fallback leaf")))),
        FigureBlockModel(nextId(), "missing.png", "A figure caption"),
        ThematicBreakBlockModel(nextId()),
        BibliographyDefinitionBlockModel(nextId(), "knuth84", "Literate Programming."),
        PageBreakBlockModel(nextId()),
        FootnoteDefinitionBlockModel(nextId(), "1", listOf(paragraph("Footnote text."))),
    ),
)

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Markdown renderer example") {
        CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides sampleDirectives) {
            MarkdownDocument(sampleDocument(), Modifier.fillMaxSize().background(Color.White).padding(16.dp))
        }
    }
}
