package com.hrm.markdown.renderer.internal.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.TextMeasurer
import com.hrm.markdown.renderer.block.tableRows
import com.hrm.markdown.renderer.internal.core.model.CodeBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockWidgetModel
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutDocumentModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutBibliographyBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutColumnsBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutDefinitionListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFootnoteBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRenderBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTabBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTocBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutWidgetBlockModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.awt.datatransfer.StringSelection

/**
 * Null when no controller is provided, so readers must handle its absence.
 */
internal val LocalMarkdownSelectionController = staticCompositionLocalOf<MarkdownSelectionController?> { null }

@Composable
internal fun rememberMarkdownSelectionController(
    coroutineScope: CoroutineScope,
    textMeasurer: TextMeasurer
): MarkdownSelectionController = remember(coroutineScope, textMeasurer) {
    // Rebuilt whenever the scope or measurer key changes.
    MarkdownSelectionController(coroutineScope = coroutineScope, textMeasurer = textMeasurer)
}

/** Drawn behind selected text, and over a selected table or widget. */
internal val SelectionHighlight = Color(0x550969DA)

/** A place in the document: an entry's order and a char offset in its text. */
internal data class SelectionPoint(val order: Int, val offset: Int) : Comparable<SelectionPoint> {
    override fun compareTo(other: SelectionPoint) = compareValuesBy(this, other, { it.order }, { it.offset })
}

/**
 * Text selection over one laid-out document: its text-bearing blocks in document order, the
 * on-screen coordinates their modifiers register, and the anchor and focus of a drag.
 */
internal class MarkdownSelectionController(
    private val coroutineScope: CoroutineScope,
    private val textMeasurer: TextMeasurer,
) {
    private var entries: List<SelectionBlockEntry> = emptyList()
    private var entriesById: Map<Long, SelectionBlockEntry> = emptyMap()
    private val coordinates = HashMap<Long, LayoutCoordinates>()
    var anchor by mutableStateOf<SelectionPoint?>(null)
        private set
    var focus by mutableStateOf<SelectionPoint?>(null)
        private set

    fun setDocument(document: InternalLayoutDocumentModel) {
        entries = buildList { collectEntries(document.blocks) }
        entriesById = entries.associateBy { it.stableId }
        clear()
    }

    fun register(blockId: Long, layoutCoordinates: LayoutCoordinates) {
        coordinates[blockId] = layoutCoordinates
    }

    fun startSelection(container: LayoutCoordinates, point: Offset) {
        anchor = pointAt(container, point)
        focus = anchor
    }

    fun extendSelection(container: LayoutCoordinates, point: Offset) {
        if (anchor != null) focus = pointAt(container, point)
    }

    fun clear() {
        anchor = null
        focus = null
    }

    /** The slices of this block's runs that the selection covers. */
    fun selectedSlices(blockId: Long): List<RunCharSlice> {
        val entry = entriesById[blockId] ?: return emptyList()
        val (start, end) = range(entry) ?: return emptyList()
        return runRangeForBlock(entry, start, end)
    }

    /** Whether a block without runs (a table or a widget) lies inside the selection. */
    fun isWholeBlockSelected(blockId: Long): Boolean = entriesById[blockId]?.let { it.runs.isEmpty() && range(it) != null } == true

    /** The selected text of the blocks on screen, blocks joined by line breaks. */
    fun selectedText(): String =
        shown().mapNotNull { (entry, _) -> range(entry)?.let { (start, end) -> entry.text.substring(start, end) } }.joinToString("\n")

    @OptIn(ExperimentalComposeUiApi::class)
    fun copy(clipboard: Clipboard) {
        val text = selectedText()
        if (text.isNotEmpty()) coroutineScope.launch { clipboard.setClipEntry(ClipEntry(StringSelection(text))) }
    }

    /** The entry's selected char range, or null when the selection misses it. */
    private fun range(entry: SelectionBlockEntry): Pair<Int, Int>? {
        val anchor = anchor ?: return null
        val focus = focus ?: return null
        val (first, last) = if (anchor <= focus) anchor to focus else focus to anchor
        if (entry.order !in first.order..last.order) return null
        val start = if (entry.order == first.order) first.offset else 0
        val end = if (entry.order == last.order) last.offset else entry.totalChars
        return (start to end).takeIf { end > start }
    }

    /** The entries on screen now (a hidden tab's are not), each with its coordinates. */
    private fun shown() = entries.mapNotNull { entry -> coordinates[entry.stableId]?.takeIf { it.isAttached }?.let { entry to it } }

    /** The (block, char) at [point] in [container]'s coordinates; the nearest block's when none is under it. */
    private fun pointAt(container: LayoutCoordinates, point: Offset): SelectionPoint? {
        val (entry, local, size) = shown().map { (entry, coordinates) -> Triple(entry, coordinates.localPositionOf(container, point), coordinates.size) }
            .minByOrNull { (_, local, size) -> outside(local.y, size.height) * 1000f + outside(local.x, size.width) } ?: return null
        val block = entry.block as? LayoutInlineBlockModel
            ?: return SelectionPoint(entry.order, if (local.y < size.height / 2f) 0 else entry.totalChars)
        val hit = hitTestRunInBlock(block, local.x, local.y) ?: return SelectionPoint(entry.order, 0)
        val span = entry.runs.first { it.placement.lineIndex == hit.lineIndex && it.placement.runIndex == hit.runIndex }
        val offset = textMeasurer.measure(hit.run.text, hit.run.style, softWrap = false).getOffsetForPosition(Offset(hit.charOffset, 0f))
        return SelectionPoint(entry.order, span.charStart + offset)
    }

    private fun outside(value: Float, extent: Int) = if (value < 0f) -value else (value - extent).coerceAtLeast(0f)
}

/** Adds an entry for each text-bearing block, in document order. */
private fun MutableList<SelectionBlockEntry>.collectEntries(blocks: List<InternalLayoutBlockModel>) {
    fun add(block: InternalLayoutBlockModel, runs: List<SelectionRunSpan>, text: String) =
        add(SelectionBlockEntry(block.identity.stableId, size, block, runs, text.length, text))
    for (block in blocks) when (block) {
        is LayoutInlineBlockModel -> {
            var chars = 0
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
        is LayoutListBlockModel -> block.items.forEach { collectEntries(it) }
        is LayoutColumnsBlockModel -> block.columns.forEach { collectEntries(it) }
        is LayoutTabBlockModel -> block.tabs.forEach { collectEntries(it) }
        is LayoutDefinitionListBlockModel -> block.items.forEach { (term, definition) -> collectEntries(term + definition) }
        is LayoutFootnoteBlockModel -> collectEntries(block.children)
        is LayoutFigureBlockModel, is LayoutTocBlockModel, is LayoutBibliographyBlockModel -> Unit
    }
}

/** Registers the block's coordinates with [controller] and tints it when it is a table or widget inside the selection. */
internal fun Modifier.selectableBlock(blockId: Long, controller: MarkdownSelectionController?): Modifier =
    if (controller == null) this else onGloballyPositioned { controller.register(blockId, it) }.drawWithContent {
        drawContent()
        if (controller.isWholeBlockSelected(blockId)) drawRect(SelectionHighlight)
    }
