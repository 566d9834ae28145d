package com.hrm.markdown.renderer.block

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.hrm.markdown.renderer.LocalMarkdownDirectiveRegistry
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import com.hrm.markdown.renderer.sampleDirectives
import com.hrm.markdown.renderer.sampleDocument
import org.junit.Rule
import org.junit.Test

class BlockRenderersTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachBlockFamilyShowsItsTextAndTabsSwitch() {
        rule.setContent {
            CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides sampleDirectives) { MarkdownDocument(sampleDocument()) }
        }
        listOf(
            "Markdown renderer", "Example.kt", "10  ", "11  ", "fun main() {", "graph TD; A-->B", "A quoted paragraph.",
            "Heads up", "details", "Badge: stable", "youtube id=abc", "Unregistered directive body.", "3.", "4.", "Fourth item",
            "Right column", "Its definition", "Name", "Cell B2", "Some HTML text", "Fallback leaf", "A figure caption",
            "[knuth84] Literate Programming.", "• Introduction", "  • Details", "1", "Footnote text.", "Kotlin tab body",
        ).forEach { rule.onNodeWithText(it).assertExists(it) }
        rule.onNodeWithText("Java tab body").assertDoesNotExist()
        rule.onNodeWithText("Java").performScrollTo().performClick()
        rule.onNodeWithText("Java tab body").assertExists()
        rule.onNodeWithText("Kotlin tab body").assertDoesNotExist()
    }
}
