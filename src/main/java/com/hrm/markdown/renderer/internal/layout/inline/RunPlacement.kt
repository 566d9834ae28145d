/*
 * Places an inline block's runs in block-local coordinates: each line starts at x 0 below the
 * lines before it, and its runs sit left to right.
 */
package com.hrm.markdown.renderer.internal.layout.inline

import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTextRun

internal data class RunPlacement(val run: LayoutTextRun, val x: Float, val y: Float, val width: Float, val height: Float, val lineIndex: Int, val runIndex: Int)

internal fun runPlacements(block: LayoutInlineBlockModel): List<RunPlacement> {
    var y = 0f
    return block.lines.flatMapIndexed { lineIndex, line ->
        var x = 0f
        // Each run takes its line's height rather than its own, so in twoLineBlock the run "fg"
        // lands at x 0, y 5, with height 6.
        line.runs.mapIndexed { runIndex, run ->
            RunPlacement(run, x, y, run.width, line.height, lineIndex, runIndex).also { x += run.width }
        }.also { y += line.height }
    }
}
