/*
 * Defines the immutable tree that a layout pass produces: a document holds positioned blocks, and
 * each block pairs its bounds with the render block it came from. Container kinds nest further
 * block lists, such as list items, columns, tabs, definition pairs and footnote children. Inline
 * blocks instead carry measured lines of styled text runs. Hit testing and selection read these
 * values; nothing here computes them.
 */
package com.hrm.markdown.renderer.internal.layout.model

import androidx.compose.ui.text.TextStyle
import com.hrm.markdown.renderer.internal.core.model.*

internal data class LayoutRect(val left: Float, val top: Float, val right: Float, val bottom: Float)
internal data class LayoutSize(val width: Float, val height: Float)

internal data class InternalLayoutDocumentModel(val identity: RenderIdentity, val blocks: List<InternalLayoutBlockModel>, val size: LayoutSize, val metadata: InternalLayoutDocumentMetadata)

/**
 * Maps a footnote label to an index into the document's blocks. In the layout test, two
 * definitions labelled "1" leave a single entry, which points at the last block.
 */
internal data class InternalLayoutDocumentMetadata(val footnoteIndex: Map<String, Int>)

internal sealed interface InternalLayoutBlockModel {
    val bounds: LayoutRect
    val block: InternalRenderBlockModel
    // Identity defaults to that of the wrapped render block; among the shown kinds, only
    // LayoutRenderBlockModel overrides it with a constructor value.
    val identity: RenderIdentity get() = block.identity
}

private typealias LayoutBlocks = List<InternalLayoutBlockModel>

/**
 * Generic wrapper that carries a clipBounds rectangle apart from its bounds, plus optional nested
 * children that default to none.
 */
internal data class LayoutRenderBlockModel(override val identity: RenderIdentity, override val bounds: LayoutRect, val clipBounds: LayoutRect, override val block: InternalRenderBlockModel, val children: LayoutBlocks = emptyList()) : InternalLayoutBlockModel
/**
 * The layout test expects showDivider to be true for the sample's first block, a level-1 heading.
 */
internal data class LayoutInlineBlockModel(override val bounds: LayoutRect, override val block: InternalRenderBlockModel, val lines: List<LayoutLine>, val showDivider: Boolean) : InternalLayoutBlockModel
internal data class LayoutWidgetBlockModel(override val bounds: LayoutRect, override val block: InternalRenderBlockModel, val widget: BlockWidgetModel) : InternalLayoutBlockModel
internal data class LayoutListBlockModel(override val bounds: LayoutRect, override val block: ListBlockModel, val items: List<LayoutBlocks>) : InternalLayoutBlockModel
internal data class LayoutColumnsBlockModel(override val bounds: LayoutRect, override val block: ColumnsLayoutBlockModel, val columns: List<LayoutBlocks>) : InternalLayoutBlockModel
internal data class LayoutTabBlockModel(override val bounds: LayoutRect, override val block: TabBlockModel, val tabs: List<LayoutBlocks>) : InternalLayoutBlockModel
/**
 * Each pair holds a term's blocks first and its definition's blocks second.
 */
internal data class LayoutDefinitionListBlockModel(override val bounds: LayoutRect, override val block: DefinitionListBlockModel, val items: List<Pair<LayoutBlocks, LayoutBlocks>>) : InternalLayoutBlockModel
internal data class LayoutFootnoteBlockModel(override val bounds: LayoutRect, override val block: FootnoteDefinitionBlockModel, val children: LayoutBlocks) : InternalLayoutBlockModel
internal data class LayoutTableBlockModel(override val bounds: LayoutRect, override val block: TableBlockModel) : InternalLayoutBlockModel
internal data class LayoutFigureBlockModel(override val bounds: LayoutRect, override val block: FigureBlockModel) : InternalLayoutBlockModel
internal data class LayoutTocBlockModel(override val bounds: LayoutRect, override val block: TocBlockModel) : InternalLayoutBlockModel
internal data class LayoutBibliographyBlockModel(override val bounds: LayoutRect, override val block: BibliographyDefinitionBlockModel) : InternalLayoutBlockModel

/**
 * Height belongs to the whole line: runPlacements gives every run on the line this height and
 * advances y by it.
 */
internal data class LayoutLine(val runs: List<LayoutTextRun>, val height: Float)

/**
 * Width is the run's measured advance; runPlacements sums these widths to get each run's x.
 */
internal data class LayoutTextRun(val text: String, val style: TextStyle, val width: Float)
