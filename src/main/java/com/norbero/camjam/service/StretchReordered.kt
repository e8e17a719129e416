package com.norbero.camjam.service

import java.io.File

/** Whether the recorded clip has reordered frames. */
internal suspend fun stretchReordered(recorded: File) =
    FrameExtractor.hasReorderedFrames(recorded)
