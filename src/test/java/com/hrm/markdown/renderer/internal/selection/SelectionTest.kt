package com.hrm.markdown.renderer.internal.selection

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.LayoutDirection
import com.hrm.markdown.renderer.MarkdownTheme
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.twoLineBlock
import com.hrm.markdown.renderer.nextId
import com.hrm.markdown.renderer.paragraph
import org.junit.Rule
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlin.test.*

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
        val document = InternalRenderDocumentModel(nextId(), listOf(paragraph("Alpha beta"), code, paragraph("Gamma delta")))
        rule.setContent { CompositionLocalProvider(LocalClipboard provides clipboard) { MarkdownDocument(document) } }
        val measurer = TextMeasurer(createFontFamilyResolver(), rule.density, LayoutDirection.Ltr)
        // Just past the given prefix of the paragraph, so the nearest char boundary is its end.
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
    fun hitTestFindsTheRunUnderOrNearestAPoint() {
        assertEquals(listOf(0, 1, 5), hitTestRunInBlock(twoLineBlock, 15f, 2f)!!.let { listOf(it.lineIndex, it.runIndex, it.charOffset.toInt()) })
        // Right of the second line's only run: that run, with the offset clamped to its width.
        assertEquals(listOf(1, 0, 7), hitTestRunInBlock(twoLineBlock, 100f, 8f)!!.let { listOf(it.lineIndex, it.runIndex, it.charOffset.toInt()) })
    }

    @Test
    fun runRangeSlicesAcrossRunsClampsAndSkipsEmptyRanges() {
        var chars = 0
        val spans = runPlacements(twoLineBlock).map { SelectionRunSpan(it, chars, chars + it.run.text.length).also { span -> chars = span.charEnd } }
        val entry = SelectionBlockEntry(1L, 0, twoLineBlock, spans, 7, "abcdefg")
        fun slices(start: Int, end: Int) = runRangeForBlock(entry, start, end).map { Triple(it.span.charStart, it.charStartInRun, it.charEndInRun) }
        assertEquals(listOf(Triple(0, 1, 2), Triple(2, 0, 2)), slices(1, 4))
        assertEquals(listOf(Triple(0, 0, 2), Triple(2, 0, 3), Triple(5, 0, 2)), slices(-3, 99))
        assertEquals(emptyList(), slices(3, 3))
    }
}
