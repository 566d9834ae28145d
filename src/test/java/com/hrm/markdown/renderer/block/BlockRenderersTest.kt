package com.hrm.markdown.renderer.block

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.hrm.markdown.renderer.*
import com.hrm.markdown.renderer.internal.compose.MarkdownDocument
import org.junit.Rule
import org.junit.Test

class BlockRenderersTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachBlockKindShowsAndTabsSwitch() {
        rule.setContent { CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides sampleDirectives) { MarkdownDocument(sampleDocument()) } }
        listOf(
            "Markdown renderer", "Main.kt", "10  ", "11  ", "fun main() {", "graph TD; A-->B", "Quoted", "Heads up", "details", "Badge: stable",
            "video id=abc", "Unregistered", "3.", "4.", "Right", "Definition", "B2", "Some HTML", "Fallback", "Caption", "[knuth84] Literate Programming",
            "• Introduction", "  • Details", "Kotlin tab",
        ).forEach { rule.onNodeWithText(it).assertExists(it) }
        rule.onAllNodesWithText("1").assertCountEquals(2)
        rule.onNodeWithText("Java").performScrollTo().performClick()
        rule.onNodeWithText("Java tab").assertExists()
        rule.onNodeWithText("Kotlin tab").assertDoesNotExist()
    }
}
