package com.hrm.markdown.renderer.internal.selection

import com.hrm.markdown.renderer.internal.layout.inline.RunPlacement
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTextRun

/**
 * One text-bearing block in document order, with its run spans and total char count.
 */
internal data class SelectionBlockEntry(
    val stableId: Long,
    val order: Int,
    val block: InternalLayoutBlockModel,
    val runs: List<SelectionRunSpan>,
    val totalChars: Int,
    /** Concatenated text of all runs in this block. */
    val text: String
)

internal data class SelectionRunSpan(val placement: RunPlacement, val charStart: Int, val charEnd: Int)
internal data class RunHit(val lineIndex: Int, val runIndex: Int, val run: LayoutTextRun, val charOffset: Float, val fractionY: Float)
internal data class RunCharSlice(val span: SelectionRunSpan, val charStartInRun: Int, val charEndInRun: Int)
