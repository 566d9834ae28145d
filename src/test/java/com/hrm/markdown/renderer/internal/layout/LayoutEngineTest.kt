package com.hrm.markdown.renderer.internal.layout

import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import com.hrm.markdown.renderer.*
import com.hrm.markdown.renderer.block.BlockIndent
import com.hrm.markdown.renderer.internal.core.model.ParagraphBlockModel
import com.hrm.markdown.renderer.internal.layout.engine.*
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel
import kotlin.test.*

private val environment = LayoutEnvironment(300f, TextMeasurer(createFontFamilyResolver(), Density(1f), LayoutDirection.Ltr), MarkdownTheme(), Density(1f))

class LayoutEngineTest {
    @Test
    fun layoutStacksBlocksWrapsTextAndIndexesFootnotes() {
        val layout = DefaultMarkdownLayoutEngine.layout(sampleDocument(), environment)
        val tops = layout.blocks.map { it.bounds.top }
        assertEquals(tops.sorted().distinct(), tops)
        assertTrue((layout.blocks[0] as LayoutInlineBlockModel).showDivider)
        val lines = (layout.blocks[1] as LayoutInlineBlockModel).lines
        assertTrue(lines.size > 1)
        assertTrue(lines.flatMap { it.runs }.any { it.text == "bold" && it.style.fontWeight == FontWeight.Bold })
        assertEquals(BlockIndent.value, layout.blocks.firstNotNullOf { it as? LayoutListBlockModel }.items[0][0].bounds.left)
        assertEquals(layout.blocks.last().bounds.bottom, layout.size.height)
        assertEquals(mapOf("1" to layout.blocks.lastIndex), layout.metadata.footnoteIndex)
    }

    @Test
    fun runsAreCutAtSpanEdgesAndLineBreaks() {
        val content = buildAnnotatedString {
            append("one two ")
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("three four five") }
            append(" six\nseven")
        }
        val (blocks, _) = layoutBlocks(listOf(ParagraphBlockModel(nextId(), content)), 0f, 0f, 60f, environment)
        val runs = (blocks.single() as LayoutInlineBlockModel).lines.also { assertTrue(it.size > 3) }.flatMap { it.runs }
        assertEquals(content.text.replace("\n", ""), runs.joinToString("") { it.text })
        var start = 0
        runs.forEach {
            val end = start + it.text.length
            assertTrue(end <= 8 || start >= 23 || start >= 8 && end <= 23, it.text)
            assertEquals(start >= 8 && end <= 23, it.style.fontWeight == FontWeight.Bold, it.text)
            start = end
        }
    }
}
