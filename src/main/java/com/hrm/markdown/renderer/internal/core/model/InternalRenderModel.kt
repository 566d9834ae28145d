/*
 * Defines the immutable block tree that the layout engine consumes. A document holds a list of
 * sealed blocks, containers nest further block lists, and leaves carry styled text, code, math,
 * tables or references. Every block carries a RenderIdentity, whose stableId the selection
 * controller uses to find that block's selected slices. Widget models describe leaves that draw
 * themselves: the layout engine builds code and math widgets from their blocks, while
 * DiagramBlockModel carries its widget directly.
 */
package com.hrm.markdown.renderer.internal.core.model

import androidx.compose.ui.text.AnnotatedString

/**
 * Equality and selection lookup depend on stableId alone.
 */
internal data class RenderIdentity(val stableId: Long)

internal data class InternalRenderDocumentModel(val identity: RenderIdentity, val blocks: List<InternalRenderBlockModel>)

internal sealed interface InternalRenderBlockModel {
    val identity: RenderIdentity
}

private typealias Blocks = List<InternalRenderBlockModel>

internal data class ParagraphBlockModel(override val identity: RenderIdentity, val content: AnnotatedString) : InternalRenderBlockModel
/**
 * The level is used as given: the layout scales levels 1 to 3 and gives only levels 1 and 2 a
 * divider.
 */
internal data class HeadingBlockModel(override val identity: RenderIdentity, val level: Int, val content: AnnotatedString) : InternalRenderBlockModel
internal data class FallbackLeafBlockModel(override val identity: RenderIdentity, val content: AnnotatedString) : InternalRenderBlockModel
/**
 * startLine numbers the first line and highlightedLines uses the same absolute numbers; an empty
 * title hides the header even when a language is set, per codeHeader.
 */
internal data class CodeBlockModel(override val identity: RenderIdentity, val code: String, val language: String, val title: String?, val showLineNumbers: Boolean, val startLine: Int, val highlightedLines: Set<Int>) : InternalRenderBlockModel
internal data class MathBlockModel(override val identity: RenderIdentity, val latex: String) : InternalRenderBlockModel
internal data class DiagramBlockModel(override val identity: RenderIdentity, val widget: BlockWidgetModel) : InternalRenderBlockModel
internal data class BlockQuoteBlockModel(override val identity: RenderIdentity, val children: Blocks) : InternalRenderBlockModel
internal data class AdmonitionBlockModel(override val identity: RenderIdentity, val kind: String, val title: String?, val children: Blocks) : InternalRenderBlockModel
internal data class CustomContainerBlockModel(override val identity: RenderIdentity, val name: String, val children: Blocks) : InternalRenderBlockModel
internal data class DirectiveBlockModel(override val identity: RenderIdentity, val tagName: String, val args: Map<String, String>, val children: Blocks) : InternalRenderBlockModel
internal data class FallbackContainerBlockModel(override val identity: RenderIdentity, val children: Blocks) : InternalRenderBlockModel
/**
 * Each item is its own block list; start is the first number of an ordered list, and bullets
 * ignore it.
 */
internal data class ListBlockModel(override val identity: RenderIdentity, val ordered: Boolean, val start: Int, val items: List<Blocks>) : InternalRenderBlockModel
internal data class ColumnsLayoutBlockModel(override val identity: RenderIdentity, val columns: List<Blocks>) : InternalRenderBlockModel
/**
 * Titles and tabs pair by index; a title past the last tab still shows but selects nothing.
 */
internal data class TabBlockModel(override val identity: RenderIdentity, val titles: List<String>, val tabs: List<Blocks>) : InternalRenderBlockModel
/**
 * Each pair holds the term blocks first, then the definition blocks.
 */
internal data class DefinitionListBlockModel(override val identity: RenderIdentity, val items: List<Pair<Blocks, Blocks>>) : InternalRenderBlockModel
internal data class FootnoteDefinitionBlockModel(override val identity: RenderIdentity, val label: String, val children: Blocks) : InternalRenderBlockModel
/**
 * Rows may be shorter or longer than the header; tableRows pads or cuts them to the header size.
 */
internal data class TableBlockModel(override val identity: RenderIdentity, val header: List<String>, val rows: List<List<String>>) : InternalRenderBlockModel
internal data class HtmlBlockModel(override val identity: RenderIdentity, val html: String) : InternalRenderBlockModel
internal data class TocBlockModel(override val identity: RenderIdentity, val entries: List<TocEntryModel>) : InternalRenderBlockModel
internal data class TocEntryModel(val level: Int, val text: String)
internal data class BibliographyDefinitionBlockModel(override val identity: RenderIdentity, val key: String, val text: String) : InternalRenderBlockModel
internal data class FigureBlockModel(override val identity: RenderIdentity, val source: String, val caption: String) : InternalRenderBlockModel
internal data class PageBreakBlockModel(override val identity: RenderIdentity) : InternalRenderBlockModel
internal data class ThematicBreakBlockModel(override val identity: RenderIdentity) : InternalRenderBlockModel

internal sealed interface BlockWidgetModel

internal data class CodeBlockWidgetModel(val code: String, val language: String, val title: String?) : BlockWidgetModel
internal data class MathBlockWidgetModel(val latex: String) : BlockWidgetModel
internal data class DiagramBlockWidgetModel(val kind: String, val source: String) : BlockWidgetModel
