/*
 * Tracks a text selection across a laid-out markdown document. setDocument flattens blocks into
 * ordered entries, and selectableBlock registers each block's on-screen coordinates. Pointer
 * positions passed to startSelection or extendSelection become (block order, char offset) points.
 * range turns the two points into per-block char ranges, which drive run slices, whole-block
 * highlights and copied text. Because anchor and focus are Compose state, readers of them update
 * whenever the selection changes.
 */
package com.hrm.markdown.renderer.internal.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.*
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.text.TextMeasurer
import com.hrm.markdown.renderer.block.tableRows
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.datatransfer.StringSelection

/**
 * A null default makes selectableBlock a no-op outside a provider.
 */
internal val LocalMarkdownSelectionController = staticCompositionLocalOf<MarkdownSelectionController?> { null }

@Composable
internal fun rememberMarkdownSelectionController(
    coroutineScope: CoroutineScope,
    textMeasurer: TextMeasurer
): MarkdownSelectionController = remember(coroutineScope, textMeasurer) {
    MarkdownSelectionController(coroutineScope = coroutineScope, textMeasurer = textMeasurer)
}

internal val SelectionHighlight = Color(0x550969DA)

internal data class SelectionPoint(val order: Int, val offset: Int) : Comparable<SelectionPoint> {
    // Orders by block first, then by char offset, so (2, 50) sorts before (3, 0).
    override fun compareTo(other: SelectionPoint) = compareValuesBy(this, other, { it.order }, { it.offset })
}

internal class MarkdownSelectionController(private val coroutineScope: CoroutineScope, private val textMeasurer: TextMeasurer) {
    private var entries: List<SelectionBlockEntry> = emptyList()
    /**
     * Keyed by stableId and only overwritten per id, so setDocument does not reset it.
     */
    private val coordinates = HashMap<Long, LayoutCoordinates>()
    private var anchor by mutableStateOf<SelectionPoint?>(null)
    private var focus by mutableStateOf<SelectionPoint?>(null)

    fun setDocument(document: InternalLayoutDocumentModel) {
        entries = selectionEntries(document.blocks)
        // Old points index into the previous entries, so they must be dropped.
        clear()
    }

    fun register(blockId: Long, layoutCoordinates: LayoutCoordinates) {
        coordinates[blockId] = layoutCoordinates
    }

    fun startSelection(container: LayoutCoordinates, point: Offset) {
        // If no registered block is attached, both points become null and nothing is selected.
        anchor = pointAt(container, point)
        focus = anchor
    }

    fun extendSelection(container: LayoutCoordinates, point: Offset) {
        // A drag that never started a selection is ignored.
        if (anchor != null) focus = pointAt(container, point)
    }

    fun clear() {
        anchor = null
        focus = null
    }

    fun selectedSlices(blockId: Long): List<RunCharSlice> {
        val entry = entries.find { it.stableId == blockId } ?: return emptyList()
        // Offsets are relative to each run; the result is empty for an unknown block or one
        // outside the range.
        return range(entry)?.let { (start, end) -> runRangeForBlock(entry, start, end) }.orEmpty()
    }

    /**
     * Only run-less blocks such as tables and widgets get a full-block highlight; inline blocks
     * are highlighted through selectedSlices.
     */
    fun isWholeBlockSelected(blockId: Long) = entries.find { it.stableId == blockId }?.let { it.runs.isEmpty() && range(it) != null } == true

    /**
     * Entries that are not attached, such as hidden tabs, are skipped even when they fall inside
     * the range; each block's text is joined by newlines.
     */
    fun selectedText() = shown().mapNotNull { (entry, _) -> range(entry)?.let { (start, end) -> entry.text.substring(start, end) } }.joinToString("\n")

    @OptIn(ExperimentalComposeUiApi::class)
    fun copy(clipboard: Clipboard) {
        val text = selectedText()
        // setClipEntry suspends, so it runs on the controller's scope; an empty selection leaves
        // the clipboard untouched.
        if (text.isNotEmpty()) coroutineScope.launch { clipboard.setClipEntry(ClipEntry(StringSelection(text))) }
    }

    private fun range(entry: SelectionBlockEntry): Pair<Int, Int>? {
        // Sorting makes this independent of drag direction.
        val (first, last) = listOfNotNull(anchor, focus).sorted().takeIf { it.size == 2 } ?: return null
        if (entry.order !in first.order..last.order) return null
        // For example, with first (1, 4) and last (3, 2): block 1 gets 4 to its end, block 2 gets
        // all of its text, and block 3 gets 0 to 2.
        val start = if (entry.order == first.order) first.offset else 0
        val end = if (entry.order == last.order) last.offset else entry.totalChars
        return (start to end).takeIf { end > start }
    }

    /** The entries on screen now (not a hidden tab's), with their coordinates. */
    private fun shown() = entries.mapNotNull { entry -> coordinates[entry.stableId]?.takeIf { it.isAttached }?.let { entry to it } }

    /** (block, char) at [point], in the nearest block when none is under it. */
    private fun pointAt(container: LayoutCoordinates, point: Offset): SelectionPoint? {
        // Maps the container point into each block's space and scores how far it lies outside that
        // block, weighting vertical distance by 1000 so the nearest row wins; a block under the
        // point scores 0.
        val (entry, local, size) = shown().map { (entry, coordinates) -> Triple(entry, coordinates.localPositionOf(container, point), coordinates.size) }
            .minByOrNull { (_, local, size) -> outside(local.y, size.height) * 1000f + outside(local.x, size.width) } ?: return null
        // Blocks without runs snap to their start in the upper half and to their end in the lower
        // half.
        val block = entry.block as? LayoutInlineBlockModel
            ?: return SelectionPoint(entry.order, if (local.y < size.height / 2f) 0 else entry.totalChars)
        val hit = hitTestRunInBlock(block, local.x, local.y) ?: return SelectionPoint(entry.order, 0)
        val span = entry.runs.first { it.placement.lineIndex == hit.lineIndex && it.placement.runIndex == hit.runIndex }
        // The run text is re-measured unwrapped to turn the x offset into a char index, which is
        // then shifted by the run's start in the block; for example, char 3 of a run starting at
        // 10 gives 13.
        return SelectionPoint(entry.order, span.charStart + textMeasurer.measure(hit.run.text, hit.run.style, softWrap = false).getOffsetForPosition(Offset(hit.charOffset, 0f)))
    }

    /**
     * Distance outside [0, extent]: -5 gives 5, and 120 with extent 100 gives 20.
     */
    private fun outside(value: Float, extent: Int) = if (value < 0f) -value else (value - extent).coerceAtLeast(0f)
}

internal fun selectionEntries(blocks: List<InternalLayoutBlockModel>) = buildList { collectEntries(blocks) }

private fun MutableList<SelectionBlockEntry>.collectEntries(blocks: List<InternalLayoutBlockModel>) {
    // The list size before adding becomes the order, so orders run 0, 1, 2 in depth-first document
    // order.
    fun add(block: InternalLayoutBlockModel, runs: List<SelectionRunSpan>, text: String) = add(SelectionBlockEntry(block.identity.stableId, size, block, runs, text.length, text))
    for (block in blocks) when (block) {
        is LayoutInlineBlockModel -> {
            var chars = 0
            // Spans tile the text end to end; for example, runs "ab" and "cde" give [0, 2) and [2,
            // 5).
            val runs = runPlacements(block).map { SelectionRunSpan(it, chars, chars + it.run.text.length).also { span -> chars = span.charEnd } }
            add(block, runs, runs.joinToString("") { it.placement.run.text })
        }
        is LayoutTableBlockModel -> add(block, emptyList(), tableRows(block.block).joinToString("\n") { it.joinToString("\t") })
        is LayoutWidgetBlockModel -> add(block, emptyList(), when (val widget = block.widget) {
            is CodeBlockWidgetModel -> widget.code
            is MathBlockWidgetModel -> widget.latex
            is DiagramBlockWidgetModel -> widget.source
        })
        is LayoutRenderBlockModel -> collectEntries(block.children)
        is LayoutListBlockModel -> collectEntries(block.items.flatten())
        is LayoutColumnsBlockModel -> collectEntries(block.columns.flatten())
        is LayoutTabBlockModel -> collectEntries(block.tabs.flatten())
        is LayoutDefinitionListBlockModel -> collectEntries(block.items.flatMap { it.first + it.second })
        is LayoutFootnoteBlockModel -> collectEntries(block.children)
        is LayoutFigureBlockModel, is LayoutTocBlockModel, is LayoutBibliographyBlockModel -> Unit
    }
}

/**
 * Registers fresh coordinates on every positioning pass and overlays the highlight after the
 * content is drawn.
 */
internal fun Modifier.selectableBlock(blockId: Long, controller: MarkdownSelectionController?): Modifier =
    if (controller == null) this else onGloballyPositioned { controller.register(blockId, it) }.drawWithContent {
        drawContent()
        if (controller.isWholeBlockSelected(blockId)) drawRect(SelectionHighlight)
    }
