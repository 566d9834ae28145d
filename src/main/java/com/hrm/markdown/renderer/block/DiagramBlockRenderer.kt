// Stand-in: no diagram engine can be had here, so a diagram block shows its kind and its source,
// framed, instead of the drawn diagram.
package com.hrm.markdown.renderer.block

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockWidgetModel

@Composable
internal fun RenderDiagramBlockWidgetModel(widget: DiagramBlockWidgetModel, modifier: Modifier = Modifier) =
    FramedBlock(widget.kind, modifier) { Text(widget.source, style = LocalMarkdownTheme.current.codeStyle) }
