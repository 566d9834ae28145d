package com.hrm.markdown.renderer.internal.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextMeasurer
import kotlinx.coroutines.CoroutineScope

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
