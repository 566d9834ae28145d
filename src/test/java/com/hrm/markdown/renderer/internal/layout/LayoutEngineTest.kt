package com.hrm.markdown.renderer.internal.layout

import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.*
import androidx.compose.ui.unit.*
import com.hrm.markdown.renderer.*
import com.hrm.markdown.renderer.block.BlockIndent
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
        // Nothing lost, and the bold runs hold exactly the bold span, which crosses a line end.
        val runs = lines.flatMap { it.runs }
        assertEquals(sampleText.text, runs.joinToString("") { it.text })
        val bold = runs.filter { it.style.fontWeight == FontWeight.Bold }
        assertTrue(bold.size > 1)
        assertEquals(sampleText.spanStyles.single().run { sampleText.text.substring(start, end) }, bold.joinToString("") { it.text })
        assertEquals(BlockIndent.value, layout.blocks.firstNotNullOf { it as? LayoutListBlockModel }.items[0][0].bounds.left)
        assertEquals(layout.blocks.last().bounds.bottom, layout.size.height)
        assertEquals(mapOf("1" to layout.blocks.lastIndex), layout.metadata.footnoteIndex)
    }
}
