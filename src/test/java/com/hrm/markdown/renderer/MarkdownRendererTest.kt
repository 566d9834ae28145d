/*
 * Tests the layout engine, the composed document, mouse selection with Ctrl+C copy, and the inline
 * hit-test and range-slicing helpers. The layout and composition tests run over sampleDocument.
 * The helper tests use twoLineBlock: its first line holds "ab" (width 10) and "cde" (width 20) at
 * height 5, and its second holds "fg" (width 7) at height 6. Each test builds its own documents,
 * so identities differ between tests.
 */
package com.hrm.markdown.renderer

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import com.hrm.markdown.renderer.block.BlockIndent
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.engine.*
import com.hrm.markdown.renderer.internal.layout.model.*
import com.hrm.markdown.renderer.internal.selection.*
import org.junit.Rule
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlin.test.*

private val twoLineBlock = listOf(listOf("ab" to 10f, "cde" to 20f) to 5f, listOf("fg" to 7f) to 6f)
    .map { (runs, height) -> LayoutLine(runs.map { (text, width) -> LayoutTextRun(text, TextStyle(), width) }, height) }
    .let { LayoutInlineBlockModel(LayoutRect(0f, 0f, 30f, 11f), paragraph("abcdefg"), it, false) }

class MarkdownRendererTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun layoutStacksBlocksWrapsTextAndIndexesFootnotes() {
        // With density 1, a pixel equals a dp, so the width of 300 passed below is 300 pixels.
        val measurer = TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr)
        val layout = DefaultMarkdownLayoutEngine.layout(sampleDocument(), LayoutEnvironment(300f, measurer, MarkdownTheme(), Density(1f)))
        val tops = layout.blocks.map { it.bounds.top }
        // Blocks must stack strictly downward: sorting and dropping duplicates leaves the tops
        // unchanged only if they already rise and no two blocks share a top.
        assertEquals(tops.sorted().distinct(), tops)
        assertTrue((layout.blocks[0] as LayoutInlineBlockModel).showDivider)
        // Nothing lost, and the bold runs hold exactly the bold span, which crosses a line end.
        val runs = (layout.blocks[1] as LayoutInlineBlockModel).lines.flatMap { it.runs }
        assertEquals(sampleText.text, runs.joinToString("") { it.text })
        val bold = runs.filter { it.style.fontWeight == FontWeight.Bold }
        assertTrue(bold.size > 1)
        assertEquals(sampleText.spanStyles.single().run { sampleText.text.substring(start, end) }, bold.joinToString("") { it.text })
        // The first block of the first list item must start exactly one BlockIndent in from the
        // left edge.
        assertEquals(BlockIndent.value, layout.blocks.firstNotNullOf { it as? LayoutListBlockModel }.items[0][0].bounds.left)
        // The document's height must end at the last block's bottom.
        assertEquals(layout.blocks.last().bounds.bottom, layout.size.height)
        // Both footnotes use the label "1", yet only one entry remains, and it points at the last
        // block, the second definition.
        assertEquals(mapOf("1" to layout.blocks.lastIndex), layout.metadata.footnoteIndex)
    }

    @Test
    fun eachBlockKindShowsAndTabsSwitch() {
        rule.setContent { CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides sampleDirectives) { MarkdownDocument(sampleDocument()) } }
        listOf(
            "Main.kt", "10  ", "11  ", "fun main() {", "graph TD; A-->B", "Quoted", "Heads up", "details", "Badge: stable",
            "video id=abc", "3.", "4.", "Right", "Definition", "B2", "Some HTML", "Fallback", "Caption", "[knuth84] Literate",
            "  • Details", "Kotlin tab",
        ).forEach { rule.onNodeWithText(it).assertExists(it) }
        rule.onAllNodesWithText("1").assertCountEquals(2)
        // The tab header is scrolled into view before the click; afterwards only the Java tab's
        // content may be present.
        rule.onNodeWithText("Java").performScrollTo().performClick()
        rule.onNodeWithText("Java tab").assertExists()
        rule.onNodeWithText("Kotlin tab").assertDoesNotExist()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun dragAndCtrlCCopyTheTextCrossed() {
        var copied: ClipEntry? = null
        // In-memory clipboard that keeps whatever the copy action sets, so the assertion below can
        // read it back.
        val clipboard = object : Clipboard {
            override suspend fun getClipEntry() = copied
            override suspend fun setClipEntry(clipEntry: ClipEntry?) { copied = clipEntry }
        }
        val code = CodeBlockModel(nextId(), "val x = 1", "", null, false, 1, emptySet())
        rule.setContent {
            CompositionLocalProvider(LocalClipboard provides clipboard) {
                MarkdownDocument(InternalRenderDocumentModel(nextId(), listOf(paragraph("Alpha beta"), code, paragraph("Gamma delta"))))
            }
        }
        val measurer = TextMeasurer(createFontFamilyResolver(), rule.density, LayoutDirection.Ltr)
        // Returns a point one pixel past the measured width of prefix inside the node's bounds,
        // centred vertically, so the pointer lands just after that prefix.
        fun after(text: String, prefix: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
            .let { Offset(it.left + measurer.measure(prefix, MarkdownTheme().bodyStyle).size.width + 1, it.center.y) }
        rule.onRoot().performMouseInput {
            moveTo(after("Alpha beta", "Alpha "))
            press()
            moveTo(after("Gamma delta", "Gamma"))
            release()
        }
        rule.onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        rule.waitForIdle()
        // Dragging from after "Alpha " to after "Gamma" takes the whole code block in between,
        // with the pieces joined by newlines.
        assertEquals("beta\nval x = 1\nGamma", (copied!!.nativeClipEntry as Transferable).getTransferData(DataFlavor.stringFlavor))
    }

    @Test
    fun hitTestTakesTheRunUnderOrNearestAPoint() {
        fun hit(x: Float, y: Float) = hitTestRunInBlock(twoLineBlock, x, y)!!.let { listOf(it.lineIndex, it.runIndex, it.charOffset.toInt()) }
        assertEquals(listOf(0, 1, 5), hit(15f, 2f))
        assertEquals(listOf(1, 0, 7), hit(100f, 8f))
    }

    @Test
    fun runRangeSlicesAcrossRunsClampsAndSkipsEmptyRanges() {
        // The single block yields one selection entry; each slice records the run's start in the
        // block text and the slice's bounds within that run.
        fun slices(start: Int, end: Int) = runRangeForBlock(selectionEntries(listOf(twoLineBlock)).single(), start, end)
            .map { listOf(it.span.charStart, it.charStartInRun, it.charEndInRun) }
        // Characters 1 to 4 of the block take "b" from "ab" (run start 0, slice 1 to 2) and "cd"
        // from "cde" (run start 2, slice 0 to 2).
        assertEquals(listOf(listOf(0, 1, 2), listOf(2, 0, 2)), slices(1, 4))
        // Bounds outside the text clamp to 0 and 7, so every run comes back whole.
        assertEquals(listOf(listOf(0, 0, 2), listOf(2, 0, 3), listOf(5, 0, 2)), slices(-3, 99))
        // An empty range yields no slices at all.
        assertEquals(emptyList(), slices(3, 3))
    }
}
