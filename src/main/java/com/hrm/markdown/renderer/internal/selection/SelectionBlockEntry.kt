package com.hrm.markdown.renderer.internal.selection

import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel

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
