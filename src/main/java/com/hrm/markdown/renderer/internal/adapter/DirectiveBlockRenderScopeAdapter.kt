/*
 * Wraps a directive's source, arguments and optional child content in an anonymous
 * DirectiveBlockRenderScope that returns them as given.
 */
package com.hrm.markdown.renderer.internal.adapter

import androidx.compose.runtime.Composable
import com.hrm.markdown.renderer.DirectiveBlockRenderScope

internal fun createDirectiveBlockRenderScope(source: String, args: Map<String, String>, content: (@Composable () -> Unit)?) =
    object : DirectiveBlockRenderScope {
        override val source = source
        override val args = args
        override val content = content
    }
