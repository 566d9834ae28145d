package com.hrm.markdown.renderer.internal.selection

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.LayoutDirection
import com.hrm.markdown.renderer.*
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.*
import org.junit.Rule
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlin.test.*

/** Runs of widths 10 and 20 on a line 5 high, then one of width 7 on a line 6 high. */
/** Runs of widths 10 and 20 on a line 5 high, then one of width 7 on a line 6 high. */
private val twoLineBlock = listOf(listOf("ab" to 10f, "cde" to 20f) to 5f, listOf("fg" to 7f) to 6f)
    .map { (runs, height) -> LayoutLine(runs.map { (text, width) -> LayoutTextRun(text, TextStyle(), width) }, height) }
    .let { LayoutInlineBlockModel(LayoutRect(0f, 0f, 30f, 11f), paragraph("abcdefg"), it, false) }

class SelectionTest {
    @get:Rule
    val rule = createComposeRule()

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun dragAndCtrlCCopyTheTextCrossed() {
        var copied: ClipEntry? = null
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
        var chars = 0
        val spans = runPlacements(twoLineBlock).map { SelectionRunSpan(it, chars, chars + it.run.text.length).also { chars = it.charEnd } }
        fun slices(start: Int, end: Int) = runRangeForBlock(SelectionBlockEntry(1L, 0, twoLineBlock, spans, 7, "abcdefg"), start, end)
            .map { listOf(it.span.charStart, it.charStartInRun, it.charEndInRun) }
        assertEquals(listOf(listOf(0, 1, 2), listOf(2, 0, 2)), slices(1, 4))
        assertEquals(listOf(listOf(0, 0, 2), listOf(2, 0, 3), listOf(5, 0, 2)), slices(-3, 99))
        assertEquals(emptyList(), slices(3, 3))
    }
}
