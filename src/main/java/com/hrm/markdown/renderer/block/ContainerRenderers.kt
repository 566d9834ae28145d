package com.hrm.markdown.renderer.block

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.MarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.AdmonitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.BlockQuoteBlockModel
import com.hrm.markdown.renderer.internal.core.model.ColumnsLayoutBlockModel
import com.hrm.markdown.renderer.internal.core.model.CustomContainerBlockModel
import com.hrm.markdown.renderer.internal.core.model.DefinitionListBlockModel
import com.hrm.markdown.renderer.internal.core.model.FootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.ListBlockModel
import com.hrm.markdown.renderer.internal.core.model.TabBlockModel
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutColumnsBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutDefinitionListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFootnoteBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTabBlockModel

/** Start indent of nested content (quote, list item, footnote, definition); the layout engine uses it too. */
internal val BlockIndent = 24.dp

/** Inner padding of framed boxes and code blocks; the layout engine uses it too. */
internal val BoxPadding = 12.dp

private typealias RenderBlocks = List<InternalRenderBlockModel>
private typealias LayoutBlocks = List<InternalLayoutBlockModel>

internal fun MarkdownTheme.boldBody() = bodyStyle.copy(fontWeight = FontWeight.Bold)

internal fun directiveHeader(tagName: String, args: Map<String, String>) =
    (listOf(tagName) + args.map { (key, value) -> "$key=$value" }).joinToString(" ")

@Composable
private fun SpacedColumn(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) { content() }
}

/** A bordered box: a bold header, then the content, if any, as a spaced column. */
@Composable
internal fun FramedBlock(header: String, modifier: Modifier, content: (@Composable () -> Unit)?) {
    val theme = LocalMarkdownTheme.current
    Column(
        modifier.border(theme.dividerThickness, theme.dividerColor).padding(BoxPadding),
        verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2),
    ) {
        Text(header, style = theme.boldBody())
        if (content != null) SpacedColumn(content = content)
    }
}

@Composable
internal fun RenderBlockQuoteBlockModel(block: BlockQuoteBlockModel, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val color = LocalMarkdownTheme.current.dividerColor
    Box(modifier.drawBehind { drawRect(color, size = Size(4.dp.toPx(), size.height)) }.padding(start = BlockIndent)) { content() }
}

@Composable
internal fun RenderAdmonitionBlockModel(block: AdmonitionBlockModel, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    FramedBlock(block.title ?: block.kind, modifier, content)

@Composable
internal fun RenderCustomContainerBlockModel(block: CustomContainerBlockModel, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    FramedBlock(block.name, modifier, content)

@Composable
fun RenderDirectiveFallbackBlockModel(tagName: String, args: Map<String, String>, modifier: Modifier = Modifier, content: (@Composable () -> Unit)?) =
    FramedBlock(directiveHeader(tagName, args), modifier, content)

internal fun listMarker(list: ListBlockModel, index: Int) = if (list.ordered) "${list.start + index}." else "•"

@Composable
private fun <T> ListItems(list: ListBlockModel, items: List<T>, renderItem: @Composable (T) -> Unit, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    SpacedColumn(modifier) {
        items.forEachIndexed { index, item ->
            Row {
                Text(listMarker(list, index), Modifier.width(BlockIndent), style = theme.bodyStyle)
                SpacedColumn(Modifier.weight(1f)) { renderItem(item) }
            }
        }
    }
}

@Composable
internal fun RenderListBlockModel(block: ListBlockModel, renderItem: @Composable (RenderBlocks) -> Unit, modifier: Modifier = Modifier) =
    ListItems(block, block.items, renderItem, modifier)

@Composable
internal fun RenderListLayoutBlockModel(block: LayoutListBlockModel, renderItem: @Composable (LayoutBlocks) -> Unit, modifier: Modifier = Modifier) =
    ListItems(block.block, block.items, renderItem, modifier)

@Composable
private fun <T> ColumnsRow(columns: List<T>, renderColumn: @Composable (T) -> Unit, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) {
        columns.forEach { Box(Modifier.weight(1f)) { renderColumn(it) } }
    }
}

@Composable
internal fun RenderColumnsLayoutBlockModel(block: ColumnsLayoutBlockModel, renderColumn: @Composable (RenderBlocks) -> Unit, modifier: Modifier = Modifier) =
    ColumnsRow(block.columns, renderColumn, modifier)

@Composable
internal fun RenderColumnsLayoutGroupModel(block: LayoutColumnsBlockModel, renderColumn: @Composable (LayoutBlocks) -> Unit, modifier: Modifier = Modifier) =
    ColumnsRow(block.columns, renderColumn, modifier)

@Composable
private fun <T> Tabs(titles: List<String>, tabs: List<T>, renderTab: @Composable (T) -> Unit, modifier: Modifier) {
    val theme = LocalMarkdownTheme.current
    var selected by remember { mutableIntStateOf(0) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
        Row(horizontalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
            titles.forEachIndexed { index, title ->
                val color = if (index == selected) theme.linkColor else Color.Unspecified
                Text(title, Modifier.clickable { selected = index }, color = color, style = theme.boldBody())
            }
        }
        tabs.getOrNull(selected)?.let { renderTab(it) }
    }
}

@Composable
internal fun RenderTabBlockModel(block: TabBlockModel, renderTab: @Composable (RenderBlocks) -> Unit, modifier: Modifier = Modifier) =
    Tabs(block.titles, block.tabs, renderTab, modifier)

@Composable
internal fun RenderTabLayoutBlockModel(block: LayoutTabBlockModel, renderTab: @Composable (LayoutBlocks) -> Unit, modifier: Modifier = Modifier) =
    Tabs(block.block.titles, block.tabs, renderTab, modifier)

@Composable
private fun <T> Definitions(items: List<Pair<T, T>>, renderEntry: @Composable (T) -> Unit, modifier: Modifier) {
    SpacedColumn(modifier) {
        items.forEach { (term, definition) ->
            renderEntry(term)
            SpacedColumn(Modifier.padding(start = BlockIndent)) { renderEntry(definition) }
        }
    }
}

@Composable
internal fun RenderDefinitionListBlockModel(block: DefinitionListBlockModel, renderEntry: @Composable (RenderBlocks) -> Unit, modifier: Modifier = Modifier) =
    Definitions(block.items, renderEntry, modifier)

@Composable
internal fun RenderDefinitionListLayoutBlockModel(block: LayoutDefinitionListBlockModel, renderEntry: @Composable (LayoutBlocks) -> Unit, modifier: Modifier = Modifier) =
    Definitions(block.items, renderEntry, modifier)

/** The label in linkColor; beside it the first block, below that the remaining ones. */
@Composable
private fun <T> Footnote(label: String, blocks: List<T>, modifier: Modifier, first: @Composable (List<T>) -> Unit, rest: @Composable (List<T>) -> Unit) {
    val theme = LocalMarkdownTheme.current
    Row(modifier) {
        Text(label, Modifier.width(BlockIndent), color = theme.linkColor, style = theme.bodyStyle)
        SpacedColumn(Modifier.weight(1f)) {
            first(blocks.take(1))
            if (blocks.size > 1) rest(blocks.drop(1))
        }
    }
}

@Composable
internal fun RenderFootnoteDefinitionBlockModel(
    block: FootnoteDefinitionBlockModel,
    modifier: Modifier = Modifier,
    label: @Composable (RenderBlocks) -> Unit,
    renderContent: @Composable (RenderBlocks) -> Unit,
) = Footnote(block.label, block.children, modifier, label, renderContent)

@Composable
internal fun RenderFootnoteLayoutBlockModel(
    block: LayoutFootnoteBlockModel,
    label: @Composable (LayoutBlocks) -> Unit,
    renderDefinition: @Composable (LayoutBlocks) -> Unit,
    modifier: Modifier = Modifier,
) = Footnote(block.block.label, block.children, modifier, label, renderDefinition)
