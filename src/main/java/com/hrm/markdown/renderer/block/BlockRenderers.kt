/*
 * Draws each kind of block with Compose, using the current theme. Container renderers do not draw
 * their nested blocks themselves; callers pass composable callbacks for them. Generic helpers such
 * as ListItems, Tabs, Definitions and Footnote serve both the render-model and the layout-model
 * variants. The layout engine also uses the string, table and LaTeX helpers and the size constants
 * here, so measured heights follow what these functions paint.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.MarkdownTheme
import com.hrm.markdown.renderer.internal.compose.PaintRenderBlockChildren
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.model.*
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// Sizes that the layout engine measures with too.
internal val BlockIndent = 24.dp
/**
 * Inner padding of framed and code boxes; added to the border thickness, it gives the layout
 * engine's frame inset.
 */
internal val BoxPadding = 12.dp
/**
 * Padding on each side of a table cell, so it counts twice in each dimension.
 */
internal val CellPadding = 8.dp
/**
 * Figure image height, and also the width of the placeholder square when no image can be read.
 */
internal val FigureHeight = 120.dp

private typealias RenderBlocks = List<InternalRenderBlockModel>
private typealias LayoutBlocks = List<InternalLayoutBlockModel>

internal fun MarkdownTheme.boldBody() = bodyStyle.copy(fontWeight = FontWeight.Bold)
/**
 * A non-null title wins even when it is empty, and an empty result becomes null: (null, "kt")
 * gives "kt", while ("", "kt") and (null, "") give no header.
 */
internal fun codeHeader(title: String?, language: String): String? = (title ?: language).ifEmpty { null }
/**
 * Joins the tag and the key=value pairs in map order, so tag note with a=1 and b=2 gives "note a=1
 * b=2".
 */
internal fun directiveHeader(tagName: String, args: Map<String, String>) = (listOf(tagName) + args.map { (k, v) -> "$k=$v" }).joinToString(" ")
internal fun bibliographyText(block: BibliographyDefinitionBlockModel) = "[${block.key}] ${block.text}"

/**
 * Removes every angle-bracket tag and trims, so "<p>Hi <b>there</b></p>" becomes "Hi there";
 * entities stay as written.
 */
internal fun htmlText(html: String) = html.replace(Regex("<[^>]*>"), "").trim()

/**
 * Puts the header first, then pads each row with empty strings or cuts it to the header's width:
 * with three header cells, row ["x"] becomes ["x", "", ""].
 */
internal fun tableRows(block: TableBlockModel) = (listOf(block.header) + block.rows).map { row -> List(block.header.size) { row.getOrElse(it) { "" } } }

/**
 * Renders in display style at the given pixel size and color with no background; any exception
 * from parsing or drawing yields null, so callers fall back to text.
 */
internal fun renderLatex(latex: String, sizePx: Float, color: Color): BufferedImage? = runCatching {
    TeXFormula(latex).createBufferedImage(TeXConstants.STYLE_DISPLAY, sizePx, java.awt.Color(color.toArgb(), true), null) as BufferedImage
}.getOrNull()

/**
 * Draws one unwrapped row per line inside a horizontal scroll; IntrinsicSize.Max makes every row
 * as wide as the longest one, so highlight bands cover the full width.
 */
@Composable
fun FencedCodeBlockRenderer(code: String, language: String, title: String?, showLineNumbers: Boolean, startLine: Int, highlightedLines: Set<Int>, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    val lines = code.lines()
    // The digit count of the last line number right-aligns all numbers: startLine 98 with 5 lines
    // ends at 102, so 98 prints as " 98".
    val digits = "${startLine + lines.size - 1}".length
    Column(modifier.background(theme.codeBackground).padding(BoxPadding)) {
        codeHeader(title, language)?.let { Text(it, style = theme.codeStyle.copy(fontWeight = FontWeight.Bold)) }
        Column(Modifier.horizontalScroll(rememberScrollState()).width(IntrinsicSize.Max)) {
            lines.forEachIndexed { i, line ->
                val number = startLine + i
                // Highlighted lines are matched by absolute number, which is startLine plus the
                // line's index.
                Row(Modifier.fillMaxWidth().background(if (number in highlightedLines) theme.linkColor.copy(alpha = 0.15f) else Color.Transparent)) {
                    if (showLineNumbers) Text("$number".padStart(digits) + "  ", style = theme.codeStyle, color = theme.codeStyle.color.copy(alpha = 0.5f))
                    Text(line, style = theme.codeStyle, softWrap = false)
                }
            }
        }
    }
}

/**
 * Shows the formula as an image sized to the body font in pixels, or as its raw source in code
 * style when rendering fails.
 */
@Composable
fun MathBlockRenderer(latex: String, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    val sizePx = with(LocalDensity.current) { theme.bodyStyle.fontSize.toPx() }
    val image = remember(latex, sizePx) { renderLatex(latex, sizePx, theme.bodyStyle.color)?.toComposeImageBitmap() }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (image != null) Image(image, contentDescription = latex) else Text(latex, style = theme.codeStyle)
    }
}

/**
 * A full-width column with the theme's block spacing between children, the same gap that
 * layoutBlocks inserts.
 */
@Composable
private fun SpacedColumn(modifier: Modifier = Modifier, content: @Composable () -> Unit) = Column(modifier.fillMaxWidth(), Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) { content() }

/**
 * Stacks border, padding, a bold header and half a block spacing before the content, the same
 * pieces the layout engine's framed measure adds up. Null content draws only the header.
 */
@Composable
internal fun FramedBlock(header: String, modifier: Modifier, content: (@Composable () -> Unit)?) {
    val theme = LocalMarkdownTheme.current
    Column(modifier.border(theme.dividerThickness, theme.dividerColor).padding(BoxPadding), Arrangement.spacedBy(theme.blockSpacing / 2)) {
        Text(header, style = theme.boldBody())
        if (content != null) SpacedColumn(content = content)
    }
}

/**
 * Paints a 4dp bar in the divider color down the left edge, behind content indented by
 * BlockIndent, which is the indent the layout gives quotes.
 */
@Composable
internal fun RenderBlockQuoteBlockModel(block: BlockQuoteBlockModel, modifier: Modifier, content: @Composable () -> Unit) {
    val color = LocalMarkdownTheme.current.dividerColor
    Box(modifier.drawBehind { drawRect(color, size = Size(4.dp.toPx(), size.height)) }.padding(start = BlockIndent)) { content() }
}

@Composable
internal fun RenderAdmonitionBlockModel(block: AdmonitionBlockModel, modifier: Modifier, content: @Composable () -> Unit) = FramedBlock(block.title ?: block.kind, modifier, content)

@Composable
internal fun RenderCustomContainerBlockModel(block: CustomContainerBlockModel, modifier: Modifier, content: @Composable () -> Unit) = FramedBlock(block.name, modifier, content)

@Composable
fun RenderDirectiveFallbackBlockModel(tagName: String, args: Map<String, String>, modifier: Modifier = Modifier, content: (@Composable () -> Unit)?) = FramedBlock(directiveHeader(tagName, args), modifier, content)

/**
 * Each item gets a BlockIndent-wide marker beside its blocks: ordered lists number from list.start
 * (start 3 gives 3., 4.), other lists show a bullet.
 */
@Composable
private fun <T> ListItems(list: ListBlockModel, items: List<T>, renderItem: @Composable (T) -> Unit, modifier: Modifier) = SpacedColumn(modifier) {
    items.forEachIndexed { index, item ->
        Row {
            Text(if (list.ordered) "${list.start + index}." else "•", Modifier.width(BlockIndent))
            SpacedColumn(Modifier.weight(1f)) { renderItem(item) }
        }
    }
}

@Composable
internal fun RenderListBlockModel(block: ListBlockModel, renderItem: @Composable (RenderBlocks) -> Unit, modifier: Modifier) = ListItems(block, block.items, renderItem, modifier)

@Composable
internal fun RenderListLayoutBlockModel(block: LayoutListBlockModel, renderItem: @Composable (LayoutBlocks) -> Unit, modifier: Modifier) = ListItems(block.block, block.items, renderItem, modifier)

/**
 * Columns share the width equally after the spacing gaps, as the layout engine's column width
 * does.
 */
@Composable
private fun <T> ColumnsRow(columns: List<T>, renderColumn: @Composable (T) -> Unit, modifier: Modifier) = Row(modifier, Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) { columns.forEach { Box(Modifier.weight(1f)) { renderColumn(it) } } }

@Composable
internal fun RenderColumnsLayoutBlockModel(block: ColumnsLayoutBlockModel, renderColumn: @Composable (RenderBlocks) -> Unit, modifier: Modifier) = ColumnsRow(block.columns, renderColumn, modifier)

@Composable
internal fun RenderColumnsLayoutGroupModel(block: LayoutColumnsBlockModel, renderColumn: @Composable (LayoutBlocks) -> Unit, modifier: Modifier) = ColumnsRow(block.columns, renderColumn, modifier)

/**
 * The selected index is composition state that starts at 0; clicking a title selects it, and the
 * selected title takes the link color.
 */
@Composable
private fun <T> Tabs(titles: List<String>, tabs: List<T>, renderTab: @Composable (T) -> Unit, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    var selected by remember { mutableIntStateOf(0) }
    Column(modifier, Arrangement.spacedBy(theme.blockSpacing / 2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
            titles.forEachIndexed { i, title ->
                Text(title, Modifier.clickable { selected = i }, if (i == selected) theme.linkColor else Color.Unspecified, style = theme.boldBody())
            }
        }
        // Nothing is drawn below the titles when the index has no tab, as when there are more
        // titles than tabs.
        tabs.getOrNull(selected)?.let { renderTab(it) }
    }
}

@Composable
internal fun RenderTabBlockModel(block: TabBlockModel, renderTab: @Composable (RenderBlocks) -> Unit, modifier: Modifier) = Tabs(block.titles, block.tabs, renderTab, modifier)

@Composable
internal fun RenderTabLayoutBlockModel(block: LayoutTabBlockModel, renderTab: @Composable (LayoutBlocks) -> Unit, modifier: Modifier) = Tabs(block.block.titles, block.tabs, renderTab, modifier)

/**
 * Each term is followed by its definition indented by BlockIndent, matching the 0 and indent
 * offsets the layout stacks them with.
 */
@Composable
private fun <T> Definitions(items: List<Pair<T, T>>, renderEntry: @Composable (T) -> Unit, modifier: Modifier) = SpacedColumn(modifier) {
    items.forEach { (term, definition) ->
        renderEntry(term)
        SpacedColumn(Modifier.padding(start = BlockIndent)) { renderEntry(definition) }
    }
}

@Composable
internal fun RenderDefinitionListBlockModel(block: DefinitionListBlockModel, renderEntry: @Composable (RenderBlocks) -> Unit, modifier: Modifier) = Definitions(block.items, renderEntry, modifier)

@Composable
internal fun RenderDefinitionListLayoutBlockModel(block: LayoutDefinitionListBlockModel, renderEntry: @Composable (LayoutBlocks) -> Unit, modifier: Modifier) = Definitions(block.items, renderEntry, modifier)

/**
 * The label sits in a BlockIndent-wide slot in the link color. The first block goes to one
 * callback and the rest go to another, which runs only when more blocks follow.
 */
@Composable
private fun <T> Footnote(label: String, blocks: List<T>, modifier: Modifier, first: @Composable (List<T>) -> Unit, rest: @Composable (List<T>) -> Unit) {
    val theme = LocalMarkdownTheme.current
    Row(modifier) {
        Text(label, Modifier.width(BlockIndent), theme.linkColor)
        SpacedColumn(Modifier.weight(1f)) {
            first(blocks.take(1))
            if (blocks.size > 1) rest(blocks.drop(1))
        }
    }
}

@Composable
internal fun RenderFootnoteDefinitionBlockModel(block: FootnoteDefinitionBlockModel, modifier: Modifier, label: @Composable (RenderBlocks) -> Unit, renderContent: @Composable (RenderBlocks) -> Unit) = Footnote(block.label, block.children, modifier, label, renderContent)

@Composable
internal fun RenderFootnoteLayoutBlockModel(block: LayoutFootnoteBlockModel, label: @Composable (LayoutBlocks) -> Unit, renderDefinition: @Composable (LayoutBlocks) -> Unit, modifier: Modifier) = Footnote(block.block.label, block.children, modifier, label, renderDefinition)

@Composable
internal fun RenderHtmlBlockModel(block: HtmlBlockModel, modifier: Modifier) = Text(htmlText(block.html), modifier)

/**
 * Draws a bold header row, a divider between rows and equal-weight cells, so every column gets the
 * same width, as the layout's cellWidth assumes.
 */
@Composable
internal fun RenderTableBlockModel(block: TableBlockModel, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    Column(modifier.border(theme.dividerThickness, theme.dividerColor)) {
        tableRows(block).forEachIndexed { index, cells ->
            if (index > 0) HorizontalDivider(thickness = theme.dividerThickness, color = theme.dividerColor)
            Row { cells.forEach { Text(it, Modifier.weight(1f).padding(CellPadding), fontWeight = if (index == 0) FontWeight.Bold else null) } }
        }
    }
}

@Composable
internal fun RenderTableLayoutBlockModel(block: LayoutTableBlockModel, modifier: Modifier) = RenderTableBlockModel(block.block, modifier)

@Composable
internal fun RenderTocLayoutBlockModel(block: LayoutTocBlockModel, modifier: Modifier) = Box(modifier) { PaintRenderBlockChildren(listOf(block.block)) }

@Composable
internal fun RenderBibliographyBlockModel(block: BibliographyDefinitionBlockModel, modifier: Modifier) = Text(bibliographyText(block), modifier)

@Composable
internal fun RenderBibliographyLayoutBlockModel(block: LayoutBibliographyBlockModel, modifier: Modifier) = RenderBibliographyBlockModel(block.block, modifier)

/**
 * Reads the source as a local file path, once per source; a missing or unreadable file, or any
 * read exception, shows a FigureHeight square in the divider color.
 */
@Composable
internal fun RenderFigureBlockModel(block: FigureBlockModel, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    val image = remember(block.source) { runCatching { ImageIO.read(File(block.source))?.toComposeImageBitmap() }.getOrNull() }
    Column(modifier, Arrangement.spacedBy(theme.blockSpacing / 2), Alignment.CenterHorizontally) {
        val box = Modifier.height(FigureHeight)
        if (image != null) Image(image, block.caption, box) else Box(box.width(FigureHeight).background(theme.dividerColor))
        Text(block.caption)
    }
}

@Composable
internal fun RenderFigureLayoutBlockModel(block: LayoutFigureBlockModel, modifier: Modifier) = RenderFigureBlockModel(block.block, modifier)

// Stand-in: no diagram engine can be had here, so a diagram shows its kind and source, framed.
@Composable
internal fun RenderDiagramBlockWidgetModel(widget: DiagramBlockWidgetModel, modifier: Modifier) =
    FramedBlock(widget.kind, modifier) { Text(widget.source, style = LocalMarkdownTheme.current.codeStyle) }

@Composable
fun ThematicBreakRenderer(modifier: Modifier = Modifier) = LocalMarkdownTheme.current.let { HorizontalDivider(modifier, it.dividerThickness, it.dividerColor) }

/**
 * Draws 8dp dashes with 4dp gaps, stroked as thick as the canvas is tall, along the middle of a
 * canvas one divider thickness high.
 */
@Composable
fun PageBreakRenderer(modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    Canvas(modifier.height(theme.dividerThickness)) {
        val y = size.height / 2
        drawLine(theme.dividerColor, Offset(0f, y), Offset(size.width, y), size.height, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 4.dp.toPx())))
    }
}
