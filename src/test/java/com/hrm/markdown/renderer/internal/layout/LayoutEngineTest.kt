package com.hrm.markdown.renderer.internal.layout

import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.*
import com.hrm.markdown.renderer.MarkdownTheme
import com.hrm.markdown.renderer.block.BlockIndent
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.engine.*
import com.hrm.markdown.renderer.internal.layout.inline.runPlacements
import com.hrm.markdown.renderer.internal.layout.model.*
import com.hrm.markdown.renderer.nextId
import com.hrm.markdown.renderer.paragraph
import kotlin.test.*

private val environment = LayoutEnvironment(300f, TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr), MarkdownTheme(), Density(1f))
private val bold = SpanStyle(fontWeight = FontWeight.Bold)

/** Two lines: runs of widths 10 and 20 (height 5), then one of width 7 (height 6). */
internal val twoLineBlock = LayoutInlineBlockModel(LayoutRect(0f, 0f, 30f, 11f), paragraph("abcdefg"), listOf(
    LayoutLine(listOf(LayoutTextRun("ab", TextStyle(), 10f), LayoutTextRun("cde", TextStyle(), 20f)), 5f),
    LayoutLine(listOf(LayoutTextRun("fg", TextStyle(), 7f)), 6f),
), false)

class LayoutEngineTest {
    @Test
    fun layoutStacksBlocksWrapsTextAndIndexesFootnotes() {
        val long = buildAnnotatedString {
            append("A paragraph long enough to wrap over several lines, with a ")
            withStyle(bold) { append("bold") }
            append(" span in the middle of it.")
        }
        val layout = DefaultMarkdownLayoutEngine.layout(InternalRenderDocumentModel(nextId(), listOf(
            HeadingBlockModel(nextId(), 1, AnnotatedString("Title")),
            ParagraphBlockModel(nextId(), long),
            ListBlockModel(nextId(), false, 1, listOf(listOf(paragraph("Item")))),
            FootnoteDefinitionBlockModel(nextId(), "a", listOf(paragraph("First"))),
            FootnoteDefinitionBlockModel(nextId(), "a", listOf(paragraph("Second"))),
        )), environment)
        val tops = layout.blocks.map { it.bounds.top }
        assertEquals(tops.sorted().distinct(), tops)
        assertTrue((layout.blocks[0] as LayoutInlineBlockModel).showDivider)
        val paragraph = layout.blocks[1] as LayoutInlineBlockModel
        assertTrue(paragraph.lines.size > 1)
        assertTrue(paragraph.lines.flatMap { it.runs }.any { it.text == "bold" && it.style.fontWeight == FontWeight.Bold })
        assertEquals(BlockIndent.value, (layout.blocks[2] as LayoutListBlockModel).items[0][0].bounds.left)
        assertEquals(layout.blocks.last().bounds.bottom, layout.size.height)
        assertEquals(mapOf("a" to 4), layout.metadata.footnoteIndex)
    }

    @Test
    fun runsAreCutAtSpanEdgesAndLineBreaks() {
        val content = buildAnnotatedString {
            append("one two ")
            withStyle(bold) { append("three four five six") }
            append(" seven\neight")
        }
        val (blocks, _) = layoutBlocks(listOf(ParagraphBlockModel(nextId(), content)), 0f, 0f, 60f, environment)
        val lines = (blocks.single() as LayoutInlineBlockModel).lines
        assertTrue(lines.size > 3)
        val runs = lines.flatMap { it.runs }
        assertEquals(content.text.replace("\n", ""), runs.joinToString("") { it.text })
        var start = 0
        runs.forEach {
            val inBold = start >= 8 && start + it.text.length <= 27
            assertTrue(inBold || start >= 27 || start + it.text.length <= 8, it.text)
            assertEquals(inBold, it.style.fontWeight == FontWeight.Bold, it.text)
            start += it.text.length
        }
    }

    @Test
    fun runPlacementsGoLeftToRightThenDown() {
        assertEquals(
            listOf(listOf(0f, 0f, 10f, 5f, 0f, 0f), listOf(10f, 0f, 20f, 5f, 0f, 1f), listOf(0f, 5f, 7f, 6f, 1f, 0f)),
            runPlacements(twoLineBlock).map { listOf(it.x, it.y, it.width, it.height, it.lineIndex.toFloat(), it.runIndex.toFloat()) },
        )
    }
}
