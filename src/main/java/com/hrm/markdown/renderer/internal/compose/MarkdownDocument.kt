package com.hrm.markdown.renderer.internal.compose

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.InternalRenderDocumentModel
import com.hrm.markdown.renderer.internal.layout.engine.DefaultMarkdownLayoutEngine
import com.hrm.markdown.renderer.internal.layout.engine.LayoutEnvironment
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.selection.LocalMarkdownSelectionController
import com.hrm.markdown.renderer.internal.selection.SelectionHighlight
import com.hrm.markdown.renderer.internal.selection.rememberMarkdownSelectionController

/**
 * Lays [document] out at the width it is given and paints it in a scrolling column; a drag over
 * it selects text, a tap clears the selection and Ctrl+C copies it.
 */
@Composable
internal fun MarkdownDocument(document: InternalRenderDocumentModel, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val controller = rememberMarkdownSelectionController(rememberCoroutineScope(), textMeasurer)
    val clipboard = LocalClipboard.current
    val focusRequester = remember { FocusRequester() }
    val container = remember { arrayOfNulls<LayoutCoordinates>(1) }
    BoxWithConstraints(modifier) {
        val width = constraints.maxWidth.toFloat()
        val layout = remember(document, width, theme, density, controller) {
            DefaultMarkdownLayoutEngine.layout(document, LayoutEnvironment(width, textMeasurer, theme, density)).also(controller::setDocument)
        }
        CompositionLocalProvider(LocalMarkdownSelectionController provides controller) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                    .onKeyEvent { event ->
                        (event.type == KeyEventType.KeyDown && event.isCtrlPressed && event.key == Key.C).also { if (it) controller.copy(clipboard) }
                    }
                    .focusRequester(focusRequester).focusable()
                    .onGloballyPositioned { container[0] = it }
                    .pointerInput(controller) {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            val coordinates = container[0] ?: return@awaitEachGesture
                            focusRequester.requestFocus()
                            controller.startSelection(coordinates, down.position)
                            var moved = false
                            drag(down.id) { change ->
                                moved = true
                                controller.extendSelection(coordinates, change.position)
                                change.consume()
                            }
                            if (!moved) controller.clear()
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(theme.blockSpacing),
            ) {
                PaintLayoutBlockChildren(layout.blocks)
            }
        }
    }
}

/** Draws each run at its place, over a highlight of this block's selected characters. */
@Composable
internal fun PaintInlineLayoutContent(block: LayoutInlineBlockModel, modifier: Modifier = Modifier) {
    val controller = LocalMarkdownSelectionController.current
    val textMeasurer = rememberTextMeasurer()
    val runs = remember(block, textMeasurer) {
        runPlacements(block).associateWith { textMeasurer.measure(it.run.text, it.run.style, softWrap = false) }
    }
    val blockText = remember(block) { AnnotatedString(runs.keys.joinToString("") { it.run.text }) }
    val height = with(LocalDensity.current) { block.lines.map { it.height }.sum().toDp() }
    Spacer(
        modifier.height(height).semantics { text = blockText }.drawBehind {
            controller?.selectedSlices(block.identity.stableId)?.forEach { slice ->
                val placement = slice.span.placement
                val layout = runs.getValue(placement)
                val from = layout.getHorizontalPosition(slice.charStartInRun, true)
                val to = layout.getHorizontalPosition(slice.charEndInRun, true)
                drawRect(SelectionHighlight, Offset(placement.x + from, placement.y), Size(to - from, placement.height))
            }
            runs.forEach { (placement, layout) -> drawText(layout, topLeft = Offset(placement.x, placement.y)) }
        },
    )
}
