/*
 * Pairs an editor's scroll state with mutable bounds that start as Rect.Zero.
 */
package com.rennemex.victor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Rect

class EditorViewport(val scroll: ScrollState) { var bounds: Rect = Rect.Zero }
