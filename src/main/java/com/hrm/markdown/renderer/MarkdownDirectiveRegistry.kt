package com.hrm.markdown.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

/** What a directive renderer gets: the directive's source, its arguments and its painted body. */
interface DirectiveBlockRenderScope {
    val source: String
    val args: Map<String, String>
    val content: (@Composable () -> Unit)?
}

/** Block directive renderers by tag name, filled by the library's caller. */
class MarkdownDirectiveRegistry(
    private val blockRenderers: Map<String, @Composable (DirectiveBlockRenderScope) -> Unit> = emptyMap(),
) {
    fun findBlockDirectiveRenderer(tagName: String): (@Composable (DirectiveBlockRenderScope) -> Unit)? = blockRenderers[tagName]
}

val LocalMarkdownDirectiveRegistry = staticCompositionLocalOf { MarkdownDirectiveRegistry() }
