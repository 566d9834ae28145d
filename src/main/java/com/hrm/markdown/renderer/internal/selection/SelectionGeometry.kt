package com.hrm.markdown.renderer.internal.selection

import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTextRun
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Find which run (and intra-run offset) a local [localX]/[localY] point lands on.
 *
 * Returns the first run whose bbox contains the point; if none does, returns the nearest run by
 * vertical-then-horizontal distance, so dragging outside the block still yields a sane endpoint.
 */
internal fun hitTestRunInBlock(
    block: LayoutInlineBlockModel,
    localX: Float,
    localY: Float
): RunHit? {
    val placements = runPlacements(block)
    var bestFallback: RunHit? = null
    var bestFallbackScore = Float.MAX_VALUE

    for (p in placements) {
        // Non-text runs are skipped, so a block without text runs yields null.
        val run = p.run as? LayoutTextRun ?: continue
        val x0 = p.x
        val y0 = p.y
        val x1 = p.x + p.width
        val y1 = p.y + p.height

        // Bounds are inclusive, so a point on a shared edge hits the earlier placement.
        val contains = localY in y0..y1 && localX in x0..x1
        if (contains) {
            return RunHit(
                lineIndex = p.lineIndex,
                runIndex = p.runIndex,
                run = run,
                charOffset = localX - x0,
                fractionY = localY - y0
            )
        }

        // Distance to bbox (Manhattan-ish, weighted toward y to favor line co-linearity).
        val dy = when {
            localY < y0 -> y0 - localY
            localY > y1 -> localY - y1
            else -> 0f
        }
        // Clamping keeps the fallback charOffset within 0..width of the run.
        val clampedX = localX.coerceIn(x0, x1)
        val dx = abs(localX - clampedX)
        // Any vertical gap dominates: a run 1px above scores 1000 and loses to a same-line run
        // 900px away.
        val score = dy * 1000f + dx
        if (score < bestFallbackScore) {
            bestFallbackScore = score
            bestFallback = RunHit(
                lineIndex = p.lineIndex,
                runIndex = p.runIndex,
                run = run,
                charOffset = clampedX - x0,
                fractionY = (localY - y0).coerceIn(0f, p.height)
            )
        }
    }

    return bestFallback
}

/**
 * Slice a block's runs down to the parts that intersect [blockCharStart, blockCharEnd),
 * with offsets relative to each run.
 */
internal fun runRangeForBlock(
    entry: SelectionBlockEntry,
    blockCharStart: Int,
    blockCharEnd: Int
): List<RunCharSlice> {
    val s = blockCharStart.coerceIn(0, entry.totalChars)
    val e = blockCharEnd.coerceIn(0, entry.totalChars)
    // Out-of-range ends are clamped; an empty or reversed range yields no slices.
    if (e <= s) return emptyList()

    val out = ArrayList<RunCharSlice>()
    for (span in entry.runs) {
        // Example: range 3..8 over a span 5..10 gives the run-relative slice 0..3.
        val rs = maxOf(s, span.charStart)
        val re = minOf(e, span.charEnd)
        // Ends are half-open, so a span that only touches the range is skipped.
        if (re <= rs) continue
        out += RunCharSlice(
            span = span,
            charStartInRun = rs - span.charStart,
            charEndInRun = re - span.charStart
        )
    }
    return out
}
