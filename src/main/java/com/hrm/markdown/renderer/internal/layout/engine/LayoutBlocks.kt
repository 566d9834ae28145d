package com.hrm.markdown.renderer.internal.layout.engine

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.MarkdownTheme
import com.hrm.markdown.renderer.block.BlockIndent
import com.hrm.markdown.renderer.block.BoxPadding
import com.hrm.markdown.renderer.block.CellPadding
import com.hrm.markdown.renderer.block.FigureHeight
import com.hrm.markdown.renderer.block.bibliographyText
import com.hrm.markdown.renderer.block.boldBody
import com.hrm.markdown.renderer.block.codeHeader
import com.hrm.markdown.renderer.block.directiveHeader
import com.hrm.markdown.renderer.block.htmlText
import com.hrm.markdown.renderer.block.renderLatex
import com.hrm.markdown.renderer.block.tableRows
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.model.*

internal interface MarkdownLayoutEngine {
    fun layout(document: InternalRenderDocumentModel, environment: LayoutEnvironment): InternalLayoutDocumentModel
}

internal data class LayoutEnvironment(val viewportWidth: Float, val textMeasurer: TextMeasurer, val theme: MarkdownTheme, val density: Density)

internal fun InternalLayoutBlockModel.extractRenderBlock(): InternalRenderBlockModel = block

/** Lays [blocks] out downward from [y], blockSpacing apart; returns them and the height they use. */
internal fun layoutBlocks(
    blocks: List<InternalRenderBlockModel>,
    x: Float,
    y: Float,
    contentWidth: Float,
    environment: LayoutEnvironment,
): Pair<List<InternalLayoutBlockModel>, Float> {
    val spacing = environment.px(environment.theme.blockSpacing)
    var bottom = y
    val laidOut = blocks.mapIndexed { index, block ->
        environment.layoutBlock(block, x, if (index == 0) y else bottom + spacing, contentWidth).also { bottom = it.bounds.bottom }
    }
    return laidOut to bottom - y
}

private fun LayoutEnvironment.px(dp: Dp) = with(density) { dp.toPx() }

private fun LayoutEnvironment.textHeight(text: String, style: TextStyle, width: Float) =
    textMeasurer.measure(text, style, constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(0))).size.height.toFloat()

/** Groups laid out one below another, each at its start indent; returns them and the height used. */
private fun LayoutEnvironment.stack(groups: List<Pair<Float, List<InternalRenderBlockModel>>>, x: Float, y: Float, width: Float) =
    px(theme.blockSpacing).let { spacing ->
        var bottom = y - spacing
        val laidOut = groups.map { (indent, blocks) ->
            layoutBlocks(blocks, x + indent, bottom + spacing, width - indent, this).also { bottom += spacing + it.second }.first
        }
        laidOut to (bottom - y).coerceAtLeast(0f)
    }

private fun headingStyle(body: TextStyle, level: Int) =
    body.merge(TextStyle(fontSize = body.fontSize * listOf(2f, 1.5f, 1.25f).getOrElse(level - 1) { 1.1f }, fontWeight = FontWeight.Bold))

/** Each measured line of [content], its text cut into runs where the span styles change. */
internal fun LayoutEnvironment.measureLines(content: AnnotatedString, style: TextStyle, width: Float): List<LayoutLine> {
    val result = textMeasurer.measure(content, style, constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(0)))
    return (0 until result.lineCount).map { line ->
        val start = result.getLineStart(line)
        val end = result.getLineEnd(line).let { if (it > start && content.text[it - 1] == '\n') it - 1 else it }
        val cuts = (content.spanStyles.flatMap { listOf(it.start, it.end) }.filter { it > start && it < end } + start + end).distinct().sorted()
        val runs = cuts.zipWithNext { from, to ->
            val runStyle = content.spanStyles.filter { it.start <= from && it.end >= to }.fold(style) { merged, span -> merged.merge(span.item) }
            val text = content.text.substring(from, to)
            LayoutTextRun(text, runStyle, textMeasurer.measure(text, runStyle, softWrap = false).size.width.toFloat())
        }
        LayoutLine(runs, result.getLineBottom(line) - result.getLineTop(line))
    }
}

private fun LayoutEnvironment.widgetHeight(widget: BlockWidgetModel, width: Float): Float {
    val inset = px(BoxPadding + theme.dividerThickness)
    return when (widget) {
        is CodeBlockWidgetModel -> 2 * px(BoxPadding) + textHeight(widget.code, theme.codeStyle, Float.POSITIVE_INFINITY) +
            (codeHeader(widget.title, widget.language)?.let { textHeight(it, theme.codeStyle.copy(fontWeight = FontWeight.Bold), width) } ?: 0f)
        is MathBlockWidgetModel -> renderLatex(widget.latex, with(density) { theme.bodyStyle.fontSize.toPx() }, theme.bodyStyle.color)
            ?.height?.toFloat() ?: textHeight(widget.latex, theme.codeStyle, width)
        is DiagramBlockWidgetModel -> 2 * inset + textHeight(widget.kind, theme.boldBody(), width - 2 * inset) +
            px(theme.blockSpacing) / 2 + textHeight(widget.source, theme.codeStyle, width - 2 * inset)
    }
}

private fun LayoutEnvironment.layoutBlock(block: InternalRenderBlockModel, x: Float, y: Float, width: Float): InternalLayoutBlockModel {
    val spacing = px(theme.blockSpacing)
    val indent = px(BlockIndent)
    fun rect(height: Float) = LayoutRect(x, y, x + width, y + height)
    fun render(height: Float, children: List<InternalLayoutBlockModel> = emptyList()) =
        LayoutRenderBlockModel(block.identity, rect(height), rect(height), block, children)
    fun container(children: List<InternalRenderBlockModel>, start: Float, end: Float = 0f, top: Float = 0f, bottom: Float = 0f): InternalLayoutBlockModel {
        val (laidOut, height) = layoutBlocks(children, x + start, y + top, width - start - end, this)
        return render(top + height + bottom, laidOut)
    }
    fun framed(header: String, children: List<InternalRenderBlockModel>): InternalLayoutBlockModel {
        val inset = px(BoxPadding + theme.dividerThickness)
        return container(children, inset, inset, inset + textHeight(header, theme.boldBody(), width - 2 * inset) + spacing / 2, inset)
    }
    fun inline(content: AnnotatedString, style: TextStyle, showDivider: Boolean = false): InternalLayoutBlockModel {
        val lines = measureLines(content, style, width)
        val divider = if (showDivider) px(4.dp + theme.dividerThickness) else 0f
        return LayoutInlineBlockModel(rect(lines.map { it.height }.sum() + divider), block, lines, showDivider)
    }
    fun widget(widget: BlockWidgetModel) = LayoutWidgetBlockModel(rect(widgetHeight(widget, width)), block, widget)
    return when (block) {
        is ParagraphBlockModel -> inline(block.content, theme.bodyStyle)
        is HeadingBlockModel -> inline(block.content, headingStyle(theme.bodyStyle, block.level), block.level <= 2)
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
            val columnWidth = (width - spacing * (block.columns.size - 1)) / block.columns.size
            val columns = block.columns.mapIndexed { index, column -> layoutBlocks(column, x + index * (columnWidth + spacing), y, columnWidth, this) }
            LayoutColumnsBlockModel(rect(columns.maxOfOrNull { it.second } ?: 0f), block, columns.map { it.first })
        }
        is TabBlockModel -> {
            val top = (block.titles.maxOfOrNull { textHeight(it, theme.boldBody(), width) } ?: 0f) + spacing / 2
            val tabs = block.tabs.map { layoutBlocks(it, x, y + top, width, this) }
            LayoutTabBlockModel(rect(top + (tabs.maxOfOrNull { it.second } ?: 0f)), block, tabs.map { it.first })
        }
        is DefinitionListBlockModel -> stack(block.items.flatMap { listOf(0f to it.first, indent to it.second) }, x, y, width)
            .let { (groups, height) -> LayoutDefinitionListBlockModel(rect(height), block, groups.chunked(2) { it[0] to it[1] }) }
        is FootnoteDefinitionBlockModel -> layoutBlocks(block.children, x + indent, y, width - indent, this)
            .let { (children, height) -> LayoutFootnoteBlockModel(rect(height), block, children) }
        is TableBlockModel -> {
            val border = px(theme.dividerThickness)
            val cell = px(CellPadding)
            val rows = tableRows(block)
            val cellWidth = (width - 2 * border) / block.header.size.coerceAtLeast(1) - 2 * cell
            val rowHeights = rows.mapIndexed { index, cells ->
                (cells.maxOfOrNull { textHeight(it, if (index == 0) theme.boldBody() else theme.bodyStyle, cellWidth) } ?: 0f) + 2 * cell
            }
            LayoutTableBlockModel(rect(rowHeights.sum() + (rows.size + 1) * border), block)
        }
        is HtmlBlockModel -> render(textHeight(htmlText(block.html), theme.bodyStyle, width))
        is TocBlockModel -> {
            // Entries as the painter draws them: indented bullets, half the block spacing apart.
            val heights = block.entries.map { textHeight("  ".repeat((it.level - 1).coerceAtLeast(0)) + "• " + it.text, theme.bodyStyle, width) }
            LayoutTocBlockModel(rect(heights.sum() + spacing / 2 * (heights.size - 1).coerceAtLeast(0)), block)
        }
        is BibliographyDefinitionBlockModel -> LayoutBibliographyBlockModel(rect(textHeight(bibliographyText(block), theme.bodyStyle, width)), block)
        is FigureBlockModel -> LayoutFigureBlockModel(rect(px(FigureHeight) + spacing / 2 + textHeight(block.caption, theme.bodyStyle, width)), block)
        is PageBreakBlockModel, is ThematicBreakBlockModel -> render(px(theme.dividerThickness))
    }
}
