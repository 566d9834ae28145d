/*
 * Carries the spacing, colors and text styles that the block renderers and the layout engine read,
 * provided through a composition local that defaults to these values.
 */
package com.hrm.markdown.renderer

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Data-class equality lets an equal theme keep MarkdownDocument's remembered layout in place,
 * since the theme is one of its keys.
 */
data class MarkdownTheme(
    val blockSpacing: Dp = 12.dp,
    val bodyStyle: TextStyle = TextStyle(color = Color(0xFF1F2328), fontSize = 16.sp),
    val linkColor: Color = Color(0xFF0969DA),
    val dividerThickness: Dp = 1.dp,
    val dividerColor: Color = Color(0xFFD0D7DE),
    val codeStyle: TextStyle = TextStyle(color = Color(0xFF1F2328), fontFamily = FontFamily.Monospace, fontSize = 14.sp),
    val codeBackground: Color = Color(0xFFF6F8FA),
)

val LocalMarkdownTheme = staticCompositionLocalOf { MarkdownTheme() }
