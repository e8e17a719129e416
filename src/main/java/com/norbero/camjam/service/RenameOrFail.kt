/*
 * Moves tmp onto output, throwing IllegalStateException naming tmp when rename fails.
 */
package com.norbero.camjam.service

import java.io.File

internal suspend fun renameOrFail(
    tmp: File,
    output: File
) {
    check(tmp.renameTo(output)) { "cannot rename ${tmp.name}" }
}
