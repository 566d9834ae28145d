package com.hrm.markdown.renderer.block

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import com.hrm.markdown.renderer.LocalMarkdownTheme
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.image.BufferedImage

/** The code block's header: its title, else its language; null when both are empty. */
internal fun codeHeader(title: String?, language: String): String? = (title ?: language).ifEmpty { null }

@Composable
fun FencedCodeBlockRenderer(
    code: String,
    language: String,
    title: String?,
    showLineNumbers: Boolean,
    startLine: Int,
    highlightedLines: Set<Int>,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current
    val lines = code.lines()
    val digits = (startLine + lines.size - 1).toString().length
    Column(modifier.background(theme.codeBackground).padding(BoxPadding)) {
        codeHeader(title, language)?.let { Text(it, style = theme.codeStyle.copy(fontWeight = FontWeight.Bold)) }
        Column(Modifier.horizontalScroll(rememberScrollState()).width(IntrinsicSize.Max)) {
            lines.forEachIndexed { i, line ->
                val number = startLine + i
                val tint = if (number in highlightedLines) theme.linkColor.copy(alpha = 0.15f) else Color.Transparent
                Row(Modifier.fillMaxWidth().background(tint)) {
                    if (showLineNumbers) {
                        Text("$number".padStart(digits) + "  ", style = theme.codeStyle, color = theme.codeStyle.color.copy(alpha = 0.5f))
                    }
                    Text(line, style = theme.codeStyle, softWrap = false)
                }
            }
        }
    }
}

/** The formula drawn by jlatexmath at [sizePx] in [color], or null when it does not parse. */
internal fun renderLatex(latex: String, sizePx: Float, color: Color): BufferedImage? = runCatching {
    TeXFormula(latex).createBufferedImage(TeXConstants.STYLE_DISPLAY, sizePx, java.awt.Color(color.toArgb(), true), null) as BufferedImage
}.getOrNull()

@Composable
fun MathBlockRenderer(latex: String, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    val sizePx = with(LocalDensity.current) { theme.bodyStyle.fontSize.toPx() }
    val image = remember(latex, sizePx) { renderLatex(latex, sizePx, theme.bodyStyle.color)?.toComposeImageBitmap() }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (image != null) Image(image, contentDescription = latex) else Text(latex, style = theme.codeStyle)
    }
}
