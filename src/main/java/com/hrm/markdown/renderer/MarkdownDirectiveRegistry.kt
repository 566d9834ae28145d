/*
 * Maps directive tag names to composable renderers that the caller supplies, reached through a
 * composition local whose default registry has no entries.
 */
package com.hrm.markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

interface DirectiveBlockRenderScope {
    val source: String
    val args: Map<String, String>
    val content: (@Composable () -> Unit)?
}

/** Block directive renderers by tag name; the library's caller fills it. */
class MarkdownDirectiveRegistry(
    private val blockRenderers: Map<String, @Composable (DirectiveBlockRenderScope) -> Unit> = emptyMap(),
) {
    /**
     * Returns null when the tag has no entry, and the lookup is an exact string match.
     */
    fun findBlockDirectiveRenderer(tagName: String): (@Composable (DirectiveBlockRenderScope) -> Unit)? = blockRenderers[tagName]
}

val LocalMarkdownDirectiveRegistry = staticCompositionLocalOf { MarkdownDirectiveRegistry() }
