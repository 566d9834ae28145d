/*
 * Turns laid-out markdown block models into Compose UI by dispatching each model variant to its
 * renderer. PaintBlock is the entry point for layout models. Container renderers receive the paint
 * functions below as callbacks, so nested children come back through the same dispatch. Compiled
 * render models go through PaintRenderBlock, either directly from a LayoutRenderBlockModel or
 * wrapped by PaintCompiledBlock. "Column" helpers stack a list with the theme's blockSpacing,
 * while "Children" helpers emit keyed blocks straight into whatever layout the caller provides.
 * The theme, the directive registry and the selection controller are all read from composition
 * locals.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownDirectiveRegistry
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.block.RenderAdmonitionBlockModel
import com.hrm.markdown.renderer.block.RenderBibliographyBlockModel
import com.hrm.markdown.renderer.block.RenderBibliographyLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderBlockQuoteBlockModel
import com.hrm.markdown.renderer.block.FencedCodeBlockRenderer
import com.hrm.markdown.renderer.block.RenderColumnsLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderColumnsLayoutGroupModel
import com.hrm.markdown.renderer.block.RenderCustomContainerBlockModel
import com.hrm.markdown.renderer.block.RenderDiagramBlockWidgetModel
import com.hrm.markdown.renderer.block.RenderDirectiveFallbackBlockModel
import com.hrm.markdown.renderer.block.RenderFigureBlockModel
import com.hrm.markdown.renderer.block.RenderFigureLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderListBlockModel
import com.hrm.markdown.renderer.block.RenderListLayoutBlockModel
import com.hrm.markdown.renderer.block.MathBlockRenderer
import com.hrm.markdown.renderer.block.RenderDefinitionListBlockModel
import com.hrm.markdown.renderer.block.RenderDefinitionListLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderFootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.block.RenderFootnoteLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderHtmlBlockModel
import com.hrm.markdown.renderer.block.RenderTocLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderTabBlockModel
import com.hrm.markdown.renderer.block.RenderTabLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderTableBlockModel
import com.hrm.markdown.renderer.block.RenderTableLayoutBlockModel
import com.hrm.markdown.renderer.block.PageBreakRenderer
import com.hrm.markdown.renderer.block.ThematicBreakRenderer
import com.hrm.markdown.renderer.internal.adapter.createDirectiveBlockRenderScope
import com.hrm.markdown.renderer.internal.core.model.AdmonitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.BibliographyDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.BlockQuoteBlockModel
import com.hrm.markdown.renderer.internal.core.model.CodeBlockModel
import com.hrm.markdown.renderer.internal.core.model.CodeBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.ColumnsLayoutBlockModel
import com.hrm.markdown.renderer.internal.core.model.CustomContainerBlockModel
import com.hrm.markdown.renderer.internal.core.model.DefinitionListBlockModel
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockModel
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.DirectiveBlockModel
import com.hrm.markdown.renderer.internal.core.model.FallbackContainerBlockModel
import com.hrm.markdown.renderer.internal.core.model.FallbackLeafBlockModel
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.core.model.FootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.HeadingBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.ListBlockModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.PageBreakBlockModel
import com.hrm.markdown.renderer.internal.core.model.ParagraphBlockModel
import com.hrm.markdown.renderer.internal.core.model.TabBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableBlockModel
import com.hrm.markdown.renderer.internal.core.model.ThematicBreakBlockModel
import com.hrm.markdown.renderer.internal.core.model.TocBlockModel
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutBibliographyBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutColumnsBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutDefinitionListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFootnoteBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRect
import com.hrm.markdown.renderer.internal.layout.model.LayoutRenderBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTabBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTocBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutWidgetBlockModel
import com.hrm.markdown.renderer.internal.selection.LocalMarkdownSelectionController
import com.hrm.markdown.renderer.internal.selection.selectableBlock
import kotlin.ranges.coerceAtLeast

/**
 * Each branch is sized with fillMaxWidth. Only the table, widget and inline branches attach
 * selectableBlock here. Other variants leave selection to whatever their renderers or nested
 * blocks do.
 */
@Composable
internal fun PaintBlock(block: InternalLayoutBlockModel) {
    when (block) {
        is LayoutRenderBlockModel -> PaintRenderBlock(block)
        is LayoutListBlockModel -> {
            // List items are emitted through PaintLayoutBlockChildren with no wrapping Column, so
            // spacing inside an item is left to the list renderer.
            RenderListLayoutBlockModel(
                block = block,
                renderItem = ::PaintLayoutBlockChildren,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is LayoutColumnsBlockModel -> {
            // Each column is painted with PaintLayoutBlockColumn, so its blocks are stacked with
            // the theme's blockSpacing.
            RenderColumnsLayoutGroupModel(
                block = block,
                renderColumn = ::PaintLayoutBlockColumn,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is LayoutTableBlockModel -> {
            // Selection is attached at the table level, so the whole table registers as one
            // selectable block under its stableId.
            RenderTableLayoutBlockModel(
                block = block,
                modifier = Modifier.fillMaxWidth().selectableBlock(
                    blockId = block.identity.stableId,
                    controller = LocalMarkdownSelectionController.current,
                ),
            )
        }
        is LayoutDefinitionListBlockModel -> {
            // Entries are emitted as bare keyed children, like list items, without an extra
            // Column.
            RenderDefinitionListLayoutBlockModel(
                block = block,
                renderEntry = ::PaintLayoutBlockChildren,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is LayoutFigureBlockModel -> RenderFigureLayoutBlockModel(block, Modifier.fillMaxWidth())
        is LayoutTocBlockModel -> RenderTocLayoutBlockModel(block, Modifier.fillMaxWidth())
        is LayoutBibliographyBlockModel -> RenderBibliographyLayoutBlockModel(block, Modifier.fillMaxWidth())
        is LayoutTabBlockModel -> {
            // Each tab's body is stacked as a spaced column, the same way a column of a columns
            // group is.
            RenderTabLayoutBlockModel(
                block = block,
                renderTab = ::PaintLayoutBlockColumn,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is LayoutFootnoteBlockModel -> {
            // The footnote label is emitted inline through the Children helper, while the
            // definition body is stacked through the Column helper with blockSpacing between
            // blocks.
            RenderFootnoteLayoutBlockModel(
                block = block,
                label = { blocks -> PaintLayoutBlockChildren(blocks) },
                renderDefinition = { blocks -> PaintLayoutBlockColumn(blocks) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        is LayoutWidgetBlockModel -> PaintWidgetBlock(
            block = block,
            modifier = Modifier.fillMaxWidth().selectableBlock(
                blockId = block.identity.stableId,
                controller = LocalMarkdownSelectionController.current,
            ),
        )
        is LayoutInlineBlockModel -> PaintInlineBlock(block)
    }
}

/**
 * Unwraps the compiled model held by a layout wrapper and picks a renderer for it. Some branches
 * paint nested content from the render model itself through the render-list callbacks: lists,
 * columns, definition lists, footnotes and tabs. Others paint the wrapper's layout children: block
 * quotes, admonitions, custom containers, directives and fallback containers. A change to either
 * child source affects only its own group of branches.
 */
@Composable
private fun PaintRenderBlock(block: LayoutRenderBlockModel) {
    // One shared fillMaxWidth modifier is passed to the outer renderer of each branch. Nested
    // Columns build their own modifier instead.
    val modifier = Modifier.fillMaxWidth()
    when (val renderBlock = block.block) {
        is CodeBlockModel -> FencedCodeBlockRenderer(
            code = renderBlock.code,
            language = renderBlock.language,
            title = renderBlock.title,
            showLineNumbers = renderBlock.showLineNumbers,
            startLine = renderBlock.startLine,
            highlightedLines = renderBlock.highlightedLines,
            modifier = modifier,
        )
        is MathBlockModel -> MathBlockRenderer(renderBlock.latex, modifier)
        is BlockQuoteBlockModel -> RenderBlockQuoteBlockModel(renderBlock, modifier) {
            // The quote body comes from the layout wrapper's children, not from the render model.
            PaintLayoutBlockColumn(block.children)
        }
        is ListBlockModel -> {
            RenderListBlockModel(
                block = renderBlock,
                renderItem = ::PaintRenderBlockChildren,
                modifier = modifier,
            )
        }
        is TableBlockModel -> RenderTableBlockModel(renderBlock, modifier)
        is AdmonitionBlockModel -> {
            RenderAdmonitionBlockModel(
                block = renderBlock,
                modifier = modifier,
                content = {
                    if (block.children.isNotEmpty()) {
                        // When there are no layout children, the content lambda emits nothing, so
                        // no empty spaced Column is created inside the admonition.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            PaintLayoutBlockChildren(block.children)
                        }
                    }
                },
            )
        }
        is HtmlBlockModel -> RenderHtmlBlockModel(renderBlock, modifier)
        is CustomContainerBlockModel -> {
            RenderCustomContainerBlockModel(
                block = renderBlock,
                modifier = modifier,
                content = {
                    if (block.children.isNotEmpty()) {
                        // Uses the same pattern as admonitions: children are stacked with
                        // blockSpacing, and the Column is skipped when there are none.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            PaintLayoutBlockChildren(block.children)
                        }
                    }
                },
            )
        }
        is ColumnsLayoutBlockModel -> RenderColumnsLayoutBlockModel(
            block = renderBlock,
            renderColumn = ::PaintRenderBlockColumn,
            modifier = modifier,
        )
        is DefinitionListBlockModel -> {
            RenderDefinitionListBlockModel(
                block = renderBlock,
                renderEntry = ::PaintRenderBlockChildren,
                modifier = modifier,
            )
        }
        is FootnoteDefinitionBlockModel -> RenderFootnoteDefinitionBlockModel(
            block = renderBlock,
            modifier = modifier,
            label = { blocks -> PaintRenderBlockChildren(blocks) },
            renderContent = { blocks -> PaintRenderBlockColumn(blocks) },
        )
        is TocBlockModel -> {
            // Draws the table of contents as plain bulleted Text lines in the link colour. No
            // click handling is attached here.
            val theme = LocalMarkdownTheme.current
            // An empty entry list emits nothing at all, not even an empty Column.
            if (renderBlock.entries.isNotEmpty()) {
                Column(
                    modifier = modifier,
                    verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    renderBlock.entries.forEach { entry ->
                        val indent = "  ".repeat((entry.level - 1).coerceAtLeast(0))
                        Text(
                            text = "$indent• ${entry.text}",
                            color = theme.linkColor,
                            style = theme.bodyStyle,
                        )
                    }
                }
            }
        }
        is PageBreakBlockModel -> PageBreakRenderer(modifier)
        is DirectiveBlockModel -> {
            // Looks up a custom renderer by the directive's tagName. A registered renderer takes
            // over all drawing for this block.
            val renderer = LocalMarkdownDirectiveRegistry.current.findBlockDirectiveRenderer(renderBlock.tagName)
            if (renderer != null) {
                // The registered renderer receives the tag, the args and an optional content
                // lambda. That lambda stacks the layout children in a spaced column.
                renderer(
                    createDirectiveBlockRenderScope(
                        source = renderBlock.tagName,
                        args = renderBlock.args,
                        content = if (block.children.isNotEmpty()) {
                            { PaintLayoutBlockColumn(block.children) }
                        } else {
                            // A null content tells the directive renderer that the block has no
                            // body. An empty lambda would not tell it this.
                            null
                        },
                    ),
                )
            } else {
                // With no registered renderer, the fallback renderer gets the tag and args, plus
                // the children emitted bare through PaintLayoutBlockChildren rather than in a
                // spaced column.
                RenderDirectiveFallbackBlockModel(
                    tagName = renderBlock.tagName,
                    args = renderBlock.args,
                    modifier = modifier,
                    content = if (block.children.isNotEmpty()) {
                        {
                            PaintLayoutBlockChildren(block.children)
                        }
                    } else {
                        null
                    },
                )
            }
        }
        is TabBlockModel -> RenderTabBlockModel(
            block = renderBlock,
            renderTab = ::PaintRenderBlockColumn,
            modifier = modifier,
        )
        is BibliographyDefinitionBlockModel -> RenderBibliographyBlockModel(renderBlock, modifier)
        is FigureBlockModel -> RenderFigureBlockModel(renderBlock, modifier)
        is DiagramBlockModel -> RenderDiagramBlockWidgetModel(renderBlock.widget as DiagramBlockWidgetModel, modifier)
        is ThematicBreakBlockModel -> ThematicBreakRenderer(modifier)
        is FallbackContainerBlockModel -> {
            // A fallback container only stacks its layout children with full blockSpacing. With no
            // children it paints nothing.
            val theme = LocalMarkdownTheme.current
            if (block.children.isNotEmpty()) {
                Column(
                    modifier = modifier,
                    verticalArrangement = Arrangement.spacedBy(theme.blockSpacing),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        }
        is FallbackLeafBlockModel -> Unit
        is ParagraphBlockModel -> Unit
        is HeadingBlockModel -> Unit
    }
}

/**
 * Paints an inline layout block as one selectable unit keyed by its stableId, with an optional
 * divider below it.
 */
@Composable
private fun PaintInlineBlock(block: LayoutInlineBlockModel) {
    val theme = LocalMarkdownTheme.current
    Column(
        modifier = Modifier.fillMaxWidth().selectableBlock(
            blockId = block.identity.stableId,
            controller = LocalMarkdownSelectionController.current,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Inline content comes first, so the divider, when shown, always sits under the text.
        PaintInlineLayoutContent(block, Modifier.fillMaxWidth())
        if (block.showDivider) {
            // The divider is offset 4dp from the content and uses the theme's thickness and
            // colour.
            HorizontalDivider(
                modifier = Modifier.padding(top = 4.dp),
                thickness = theme.dividerThickness,
                color = theme.dividerColor,
            )
        }
    }
}

/**
 * Stacks compiled render blocks in a full-width Column with the theme's blockSpacing between them.
 * Spacing applies only between blocks, so a single block gets none.
 */
@Composable
internal fun PaintRenderBlockColumn(blocks: List<InternalRenderBlockModel>) {
    val theme = LocalMarkdownTheme.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(theme.blockSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        PaintRenderBlockChildren(blocks)
    }
}

/**
 * Emits compiled render blocks into the caller's layout, one keyed group per block. Each block
 * goes through PaintCompiledBlock. Keying by stableId lets Compose keep each block's remembered
 * state tied to that block when the list gains, loses or reorders entries.
 */
@Composable
internal fun PaintRenderBlockChildren(blocks: List<InternalRenderBlockModel>) {
    blocks.forEach { block ->
        key(block.identity.stableId) {
            PaintCompiledBlock(block)
        }
    }
}

/**
 * Layout-model counterpart of PaintRenderBlockColumn. It stacks the blocks with blockSpacing, and
 * each block is routed through PaintBlock.
 */
@Composable
internal fun PaintLayoutBlockColumn(blocks: List<InternalLayoutBlockModel>) {
    val theme = LocalMarkdownTheme.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(theme.blockSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        PaintLayoutBlockChildren(blocks)
    }
}

/**
 * Layout-model counterpart of PaintRenderBlockChildren. Each block is keyed by stableId and sent
 * back into PaintBlock, which gives the recursion for nested containers.
 */
@Composable
internal fun PaintLayoutBlockChildren(blocks: List<InternalLayoutBlockModel>) {
    blocks.forEach { block ->
        key(block.identity.stableId) {
            PaintBlock(block)
        }
    }
}

// Wraps a compiled block in a layout model with empty bounds so it can be painted directly.
@Composable
private fun PaintCompiledBlock(block: InternalRenderBlockModel) {
    // The zero rectangles are enough because PaintRenderBlock reads only the wrapper's block and
    // children, never its bounds or clipBounds. The identity is carried over so that the wrapper
    // keeps the same stableId.
    PaintRenderBlock(
        block = LayoutRenderBlockModel(
            identity = block.identity,
            bounds = LayoutRect(0f, 0f, 0f, 0f),
            clipBounds = LayoutRect(0f, 0f, 0f, 0f),
            block = block,
        ),
    )
}

/**
 * Renders a precomputed widget for a laid-out block. The caller supplies a modifier that already
 * carries the selection registration.
 */
@Composable
private fun PaintWidgetBlock(
    block: LayoutWidgetBlockModel,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    when (val widget = block.widget) {
        is MathBlockWidgetModel -> MathBlockRenderer(widget.latex, modifier)
        is CodeBlockWidgetModel -> {
            // Line-number settings come from the underlying CodeBlockModel when there is one.
            // Otherwise the code is shown with line numbers starting at 1 and no highlighted
            // lines. The code text, language and title always come from the widget.
            val codeModel = block.block as? CodeBlockModel
            FencedCodeBlockRenderer(
                code = widget.code,
                language = widget.language,
                title = widget.title,
                showLineNumbers = codeModel?.showLineNumbers ?: true,
                startLine = codeModel?.startLine ?: 1,
                highlightedLines = codeModel?.highlightedLines ?: emptySet(),
                modifier = modifier,
            )
        }
        is DiagramBlockWidgetModel -> RenderDiagramBlockWidgetModel(widget, modifier)
    }
}
