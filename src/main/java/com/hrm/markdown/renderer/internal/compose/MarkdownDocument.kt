/*
 * Lays a document out at the available width, paints it in a scrolling column and drives text
 * selection over it. The layout is rebuilt only when the document, width, theme, density or
 * controller changes, and each new layout goes to the selection controller before painting.
 * PaintInlineLayoutContent reads that controller through a composition local to draw highlights
 * under each paragraph's text.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.*
import androidx.compose.ui.geometry.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.*
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.InternalRenderDocumentModel
import com.hrm.markdown.renderer.internal.layout.engine.*
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.selection.*

/** Lays [document] out at the width it is given and paints it; a drag selects, a tap clears, Ctrl+C copies. */
@Composable
internal fun MarkdownDocument(document: InternalRenderDocumentModel, modifier: Modifier = Modifier) = BoxWithConstraints(modifier) {
    val theme = LocalMarkdownTheme.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val controller = rememberMarkdownSelectionController(rememberCoroutineScope(), textMeasurer)
    val clipboard = LocalClipboard.current
    val focusRequester = remember { FocusRequester() }
    // Holds the column's latest coordinates, written on each placement and read by the gesture
    // loop; a one-slot array keeps one object across recompositions without being state.
    val container = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val width = constraints.maxWidth.toFloat()
    val layout = remember(document, width, theme, density, controller) {
        DefaultMarkdownLayoutEngine.layout(document, LayoutEnvironment(width, textMeasurer, theme, density)).also(controller::setDocument)
    }
    CompositionLocalProvider(LocalMarkdownSelectionController provides controller, LocalTextStyle provides theme.bodyStyle) {
        // The key handler returns true only for a Ctrl+C key-down, so it consumes that event
        // alone; each press requests focus so that key events reach the column.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .onKeyEvent { (it.type == KeyEventType.KeyDown && it.isCtrlPressed && it.key == Key.C).also { copy -> if (copy) controller.copy(clipboard) } }
                .focusRequester(focusRequester).focusable()
                .onGloballyPositioned { container[0] = it }
                .pointerInput(controller) {
                    // A press starts a selection, each drag move extends it and is consumed, and a
                    // press released without moving clears it, so a tap deselects. Presses before
                    // the column has been placed are ignored.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val coordinates = container[0] ?: return@awaitEachGesture
                        focusRequester.requestFocus()
                        controller.startSelection(coordinates, down.position)
                        var moved = false
                        drag(down.id) {
                            moved = true
                            controller.extendSelection(coordinates, it.position)
                            it.consume()
                        }
                        if (!moved) controller.clear()
                    }
                },
            Arrangement.spacedBy(theme.blockSpacing),
        ) { PaintLayoutBlockChildren(layout.blocks) }
    }
}

/**
 * Measures each placed run unwrapped once per block, reserves the summed line heights, and exposes
 * the joined run texts to semantics. Without a controller, nothing is highlighted.
 */
@Composable
internal fun PaintInlineLayoutContent(block: LayoutInlineBlockModel, modifier: Modifier = Modifier) {
    val controller = LocalMarkdownSelectionController.current
    val textMeasurer = rememberTextMeasurer()
    val runs = remember(block, textMeasurer) { runPlacements(block).associateWith { textMeasurer.measure(it.run.text, it.run.style, softWrap = false) } }
    val blockText = remember(block) { AnnotatedString(runs.keys.joinToString("") { it.run.text }) }
    val height = with(LocalDensity.current) { block.lines.map { it.height }.sum().toDp() }
    Spacer(modifier.height(height).semantics { text = blockText }.drawBehind {
        controller?.selectedSlices(block.identity.stableId)?.forEach { slice ->
            val placement = slice.span.placement
            // Turns the slice's character offsets within its run into x positions in that run's
            // measured text, then shifts them by the placement; highlights are drawn before the
            // text so they sit underneath it.
            val (from, to) = listOf(slice.charStartInRun, slice.charEndInRun).map { runs.getValue(placement).getHorizontalPosition(it, true) }
            drawRect(SelectionHighlight, Offset(placement.x + from, placement.y), Size(to - from, placement.height))
        }
        runs.forEach { (placement, layout) -> drawText(layout, topLeft = Offset(placement.x, placement.y)) }
    })
}
