/*
 * Lays out the document's top-level blocks starting at the origin, using the viewport width as the
 * content width. It then indexes footnote definitions by label and packages the blocks, overall
 * size and that index into a layout document.
 */
package com.hrm.markdown.renderer.internal.layout.engine

import com.hrm.markdown.renderer.internal.core.model.FootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderDocumentModel
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutDocumentMetadata
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutDocumentModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutSize
import kotlin.ranges.coerceAtLeast

internal object DefaultMarkdownLayoutEngine : MarkdownLayoutEngine {
    override fun layout(
        document: InternalRenderDocumentModel,
        environment: LayoutEnvironment
    ): InternalLayoutDocumentModel {
        val (blocks, height) = layoutBlocks(
            blocks = document.blocks,
            x = 0f,
            y = 0f,
            contentWidth = environment.viewportWidth,
            environment = environment
        )
        // Only top-level laid-out blocks are scanned; if a label repeats, toMap keeps the index of
        // the last block with that label.
        val footnoteIndex = blocks.withIndex().mapNotNull { (index, layoutBlock) ->
            (layoutBlock.extractRenderBlock() as? FootnoteDefinitionBlockModel)
                ?.label
                ?.let { label -> label to index }
        }.toMap()
        // The width is always the viewport width, and a negative computed height is clamped to
        // zero.
        return InternalLayoutDocumentModel(
            identity = document.identity,
            blocks = blocks,
            size = LayoutSize(width = environment.viewportWidth, height = height.coerceAtLeast(0f)),
            metadata = InternalLayoutDocumentMetadata(footnoteIndex = footnoteIndex)
        )
    }
}
