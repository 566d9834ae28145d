/*
 * Turns the render block tree into layout blocks with pixel bounds, measuring text with the
 * environment's TextMeasurer and theme. layoutBlocks stacks siblings downward and recurses through
 * layoutBlock, whose local helpers size leaves, containers and framed boxes; stack places groups
 * such as list items and definitions in the same way. Sizes reuse the renderers' constants and
 * header helpers so that measured heights track what is painted.
 */
package com.hrm.markdown.renderer.internal.layout.engine

import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.*
import com.hrm.markdown.renderer.MarkdownTheme
import com.hrm.markdown.renderer.block.*
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.model.*

internal interface MarkdownLayoutEngine {
    fun layout(document: InternalRenderDocumentModel, environment: LayoutEnvironment): InternalLayoutDocumentModel
}

internal data class LayoutEnvironment(val viewportWidth: Float, val textMeasurer: TextMeasurer, val theme: MarkdownTheme, val density: Density)

internal fun InternalLayoutBlockModel.extractRenderBlock(): InternalRenderBlockModel = block

/** Lays [blocks] out downward from [y], blockSpacing apart; returns them and the height they use. */
internal fun layoutBlocks(blocks: List<InternalRenderBlockModel>, x: Float, y: Float, contentWidth: Float, environment: LayoutEnvironment): Pair<List<InternalLayoutBlockModel>, Float> {
    // With spacing 12 from y 0 and heights 20 and 30, the first block spans 0 to 20 and the second
    // 32 to 62, so the height is 62; an empty list gives 0.
    var bottom = y
    val laidOut = blocks.mapIndexed { i, block ->
        environment.layoutBlock(block, x, if (i == 0) y else bottom + environment.spacing, contentWidth).also { bottom = it.bounds.bottom }
    }
    return laidOut to bottom - y
}

private fun LayoutEnvironment.px(dp: Dp) = with(density) { dp.toPx() }
private val LayoutEnvironment.spacing get() = px(theme.blockSpacing)

private fun LayoutEnvironment.stack(groups: List<Pair<Float, List<InternalRenderBlockModel>>>, x: Float, y: Float, width: Float): Pair<List<List<InternalLayoutBlockModel>>, Float> {
    // Starting one spacing above y puts the first group at y, and each group, even an empty one,
    // then adds spacing plus its height: groups of 20 and 30 from y 0 with spacing 12 end at 62,
    // and no groups coerce -12 to 0.
    var bottom = y - spacing
    val laidOut = groups.map { (indent, blocks) ->
        layoutBlocks(blocks, x + indent, bottom + spacing, width - indent, this).also { bottom += spacing + it.second }.first
    }
    return laidOut to (bottom - y).coerceAtLeast(0f)
}

private fun LayoutEnvironment.layoutBlock(block: InternalRenderBlockModel, x: Float, y: Float, width: Float): InternalLayoutBlockModel {
    val indent = px(BlockIndent)
    // Border plus padding on one side, matching FramedBlock's border and padding.
    val inset = px(BoxPadding + theme.dividerThickness)
    fun rect(height: Float) = LayoutRect(x, y, x + width, y + height)
    fun render(height: Float, children: List<InternalLayoutBlockModel> = emptyList()) = LayoutRenderBlockModel(block.identity, rect(height), rect(height), block, children)
    // Gives the height when wrapped at a width clamped to at least 0; an infinite width converts
    // to Int.MAX_VALUE, which measures without wrapping.
    fun textHeight(text: String, style: TextStyle = theme.bodyStyle, inWidth: Float = width) =
        textMeasurer.measure(text, style, constraints = Constraints(maxWidth = inWidth.toInt().coerceAtLeast(0))).size.height.toFloat()
    // Children are inset by start and top and narrowed by start and end; the block's height is top
    // plus the children plus end.
    fun container(children: List<InternalRenderBlockModel>, start: Float, top: Float = 0f, end: Float = 0f) =
        layoutBlocks(children, x + start, y + top, width - start - end, this).let { (laidOut, height) -> render(top + height + end, laidOut) }
    // The top inset is border and padding, the bold header at the inner width, and half a spacing.
    fun framed(header: String, children: List<InternalRenderBlockModel>) =
        container(children, inset, inset + textHeight(header, theme.boldBody(), width - 2 * inset) + spacing / 2, inset)
    // Each measured line's text is cut into runs where the span styles change.
    fun inline(content: AnnotatedString, style: TextStyle, showDivider: Boolean = false): InternalLayoutBlockModel {
        val result = textMeasurer.measure(content, style, constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(0)))
        val lines = (0 until result.lineCount).map { line ->
            val start = result.getLineStart(line)
            val end = result.getLineEnd(line).let { if (it > start && content.text[it - 1] == '\n') it - 1 else it }
            // For a line from 0 to 10 with a span from 3 to 6, the cuts are 0, 3, 6 and 10, giving
            // three runs; an empty line has one cut, so it gets no runs but keeps its height.
            val cuts = (content.spanStyles.flatMap { listOf(it.start, it.end) }.filter { it > start && it < end } + start + end).distinct().sorted()
            LayoutLine(cuts.zipWithNext { from, to ->
                val runStyle = content.spanStyles.filter { it.start <= from && it.end >= to }.fold(style) { merged, span -> merged.merge(span.item) }
                val text = content.text.substring(from, to)
                LayoutTextRun(text, runStyle, textMeasurer.measure(text, runStyle, softWrap = false).size.width.toFloat())
            }, result.getLineBottom(line) - result.getLineTop(line))
        }
        return LayoutInlineBlockModel(rect(lines.map { it.height }.sum() + if (showDivider) px(4.dp + theme.dividerThickness) else 0f), block, lines, showDivider)
    }
    // Code is measured unwrapped, plus padding and the optional header; math uses the rendered
    // image's height, or else the source's code-style height; diagrams add up a framed box with
    // the source inside.
    fun widget(widget: BlockWidgetModel) = LayoutWidgetBlockModel(rect(when (widget) {
        is CodeBlockWidgetModel -> 2 * px(BoxPadding) + textHeight(widget.code, theme.codeStyle, Float.POSITIVE_INFINITY) +
            (codeHeader(widget.title, widget.language)?.let { textHeight(it, theme.codeStyle.copy(fontWeight = FontWeight.Bold)) } ?: 0f)
        is MathBlockWidgetModel -> renderLatex(widget.latex, with(density) { theme.bodyStyle.fontSize.toPx() }, theme.bodyStyle.color)?.height?.toFloat() ?: textHeight(widget.latex, theme.codeStyle)
        is DiagramBlockWidgetModel -> 2 * inset + textHeight(widget.kind, theme.boldBody(), width - 2 * inset) + spacing / 2 + textHeight(widget.source, theme.codeStyle, width - 2 * inset)
    }), block, widget)
    return when (block) {
        is ParagraphBlockModel -> inline(block.content, theme.bodyStyle)
        is HeadingBlockModel -> inline(block.content, theme.bodyStyle.merge(TextStyle(
            fontSize = theme.bodyStyle.fontSize * listOf(2f, 1.5f, 1.25f).getOrElse(block.level - 1) { 1.1f }, fontWeight = FontWeight.Bold,
        )), block.level <= 2)
        is FallbackLeafBlockModel -> inline(block.content, theme.bodyStyle)
        is CodeBlockModel -> widget(CodeBlockWidgetModel(block.code, block.language, block.title))
        is MathBlockModel -> widget(MathBlockWidgetModel(block.latex))
        is DiagramBlockModel -> widget(block.widget)
        is BlockQuoteBlockModel -> container(block.children, indent)
        is AdmonitionBlockModel -> framed(block.title ?: block.kind, block.children)
        is CustomContainerBlockModel -> framed(block.name, block.children)
        is DirectiveBlockModel -> framed(directiveHeader(block.tagName, block.args), block.children)
        is FallbackContainerBlockModel -> container(block.children, 0f)
        is ListBlockModel -> stack(block.items.map { indent to it }, x, y, width).let { (items, height) -> LayoutListBlockModel(rect(height), block, items) }
        is ColumnsLayoutBlockModel -> {
            // Width 300, three columns and spacing 12 give (300 - 24) / 3 = 92 per column, each
            // starting 104 after the last; the height is that of the tallest column.
            val columnWidth = (width - spacing * (block.columns.size - 1)) / block.columns.size
            val columns = block.columns.mapIndexed { i, column -> layoutBlocks(column, x + i * (columnWidth + spacing), y, columnWidth, this) }
            LayoutColumnsBlockModel(rect(columns.maxOfOrNull { it.second } ?: 0f), block, columns.map { it.first })
        }
        is TabBlockModel -> {
            // All tabs start below the tallest title plus half a spacing, and the block reserves
            // the tallest tab's height.
            val top = (block.titles.maxOfOrNull { textHeight(it, theme.boldBody()) } ?: 0f) + spacing / 2
            val tabs = block.tabs.map { layoutBlocks(it, x, y + top, width, this) }
            LayoutTabBlockModel(rect(top + (tabs.maxOfOrNull { it.second } ?: 0f)), block, tabs.map { it.first })
        }
        is DefinitionListBlockModel -> stack(block.items.flatMap { listOf(0f to it.first, indent to it.second) }, x, y, width)
            .let { (groups, height) -> LayoutDefinitionListBlockModel(rect(height), block, groups.chunked(2) { it[0] to it[1] }) }
        is FootnoteDefinitionBlockModel -> container(block.children, indent).let { LayoutFootnoteBlockModel(it.bounds, block, it.children) }
        is TableBlockModel -> {
            val border = px(theme.dividerThickness)
            val cell = px(CellPadding)
            // Splits the inner width evenly by the header cell count, at least one, less padding
            // on both sides.
            val cellWidth = (width - 2 * border) / block.header.size.coerceAtLeast(1) - 2 * cell
            val rows = tableRows(block)
            val heights = rows.mapIndexed { i, cells -> (cells.maxOfOrNull { textHeight(it, if (i == 0) theme.boldBody() else theme.bodyStyle, cellWidth) } ?: 0f) + 2 * cell }
            // Adds rows + 1 border thicknesses: top, bottom and one divider between each pair of
            // rows.
            LayoutTableBlockModel(rect(heights.sum() + (rows.size + 1) * border), block)
        }
        is HtmlBlockModel -> render(textHeight(htmlText(block.html)))
        // TOC entries as the painter draws them.
        is TocBlockModel -> LayoutTocBlockModel(rect(block.entries.map { textHeight("  ".repeat((it.level - 1).coerceAtLeast(0)) + "• " + it.text) }.sum() +
            spacing / 2 * (block.entries.size - 1).coerceAtLeast(0)), block)
        is BibliographyDefinitionBlockModel -> LayoutBibliographyBlockModel(rect(textHeight(bibliographyText(block))), block)
        is FigureBlockModel -> LayoutFigureBlockModel(rect(px(FigureHeight) + spacing / 2 + textHeight(block.caption)), block)
        is PageBreakBlockModel, is ThematicBreakBlockModel -> render(px(theme.dividerThickness))
    }
}
