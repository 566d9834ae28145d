package com.hrm.markdown.renderer.internal.adapter

import androidx.compose.runtime.Composable
import com.hrm.markdown.renderer.DirectiveBlockRenderScope

private data class DefaultDirectiveBlockRenderScope(
    override val source: String,
    override val args: Map<String, String>,
    override val content: (@Composable () -> Unit)?,
) : DirectiveBlockRenderScope

internal fun createDirectiveBlockRenderScope(
    source: String,
    args: Map<String, String>,
    content: (@Composable () -> Unit)?,
): DirectiveBlockRenderScope = DefaultDirectiveBlockRenderScope(source, args, content)
