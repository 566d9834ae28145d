package com.hrm.markdown.renderer.block

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.compose.PaintRenderBlockChildren
import com.hrm.markdown.renderer.internal.core.model.BibliographyDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutBibliographyBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTocBlockModel
import java.io.File
import javax.imageio.ImageIO

/** Padding of a table cell; the layout engine uses it too. */
internal val CellPadding = 8.dp

/** Height of a figure's image; the layout engine uses it too. */
internal val FigureHeight = 120.dp

/** No HTML engine: an HTML block shows its text with the tags removed. */
internal fun htmlText(html: String) = html.replace(Regex("<[^>]*>"), "").trim()

@Composable
internal fun RenderHtmlBlockModel(block: HtmlBlockModel, modifier: Modifier = Modifier) =
    Text(htmlText(block.html), modifier, style = LocalMarkdownTheme.current.bodyStyle)

/** The header row, then the rows, each cut or padded to the header's width. */
internal fun tableRows(block: TableBlockModel): List<List<String>> =
    (listOf(block.header) + block.rows).map { row -> List(block.header.size) { row.getOrElse(it) { "" } } }

@Composable
internal fun RenderTableBlockModel(block: TableBlockModel, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    Column(modifier.border(theme.dividerThickness, theme.dividerColor)) {
        tableRows(block).forEachIndexed { index, cells ->
            if (index > 0) HorizontalDivider(thickness = theme.dividerThickness, color = theme.dividerColor)
            Row {
                val style = if (index == 0) theme.boldBody() else theme.bodyStyle
                cells.forEach { Text(it, Modifier.weight(1f).padding(CellPadding), style = style) }
            }
        }
    }
}

@Composable
internal fun RenderTableLayoutBlockModel(block: LayoutTableBlockModel, modifier: Modifier = Modifier) = RenderTableBlockModel(block.block, modifier)

/** Draws the entries as the painter draws a compiled TOC. */
@Composable
internal fun RenderTocLayoutBlockModel(block: LayoutTocBlockModel, modifier: Modifier = Modifier) =
    Box(modifier) { PaintRenderBlockChildren(listOf(block.block)) }

internal fun bibliographyText(block: BibliographyDefinitionBlockModel) = "[${block.key}] ${block.text}"

@Composable
internal fun RenderBibliographyBlockModel(block: BibliographyDefinitionBlockModel, modifier: Modifier = Modifier) =
    Text(bibliographyText(block), modifier, style = LocalMarkdownTheme.current.bodyStyle)

@Composable
internal fun RenderBibliographyLayoutBlockModel(block: LayoutBibliographyBlockModel, modifier: Modifier = Modifier) =
    RenderBibliographyBlockModel(block.block, modifier)

/** The image read from the file at `source`, else a plain shape; the caption below. */
@Composable
internal fun RenderFigureBlockModel(block: FigureBlockModel, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    val image = remember(block.source) { runCatching { ImageIO.read(File(block.source))?.toComposeImageBitmap() }.getOrNull() }
    Column(modifier, Arrangement.spacedBy(theme.blockSpacing / 2), Alignment.CenterHorizontally) {
        val box = Modifier.height(FigureHeight)
        if (image != null) Image(image, block.caption, box) else Box(box.aspectRatio(4f / 3f).background(theme.dividerColor))
        Text(block.caption, style = theme.bodyStyle)
    }
}

@Composable
internal fun RenderFigureLayoutBlockModel(block: LayoutFigureBlockModel, modifier: Modifier = Modifier) = RenderFigureBlockModel(block.block, modifier)

@Composable
fun ThematicBreakRenderer(modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    HorizontalDivider(modifier, theme.dividerThickness, theme.dividerColor)
}

@Composable
fun PageBreakRenderer(modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    Canvas(modifier.height(theme.dividerThickness)) {
        val dash = PathEffect.dashPathEffect(floatArrayOf(8.dp.toPx(), 4.dp.toPx()))
        drawLine(theme.dividerColor, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), size.height, pathEffect = dash)
    }
}
