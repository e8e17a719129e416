/*
 * Creates the decoded file on disk; false when it already exists.
 */
package com.norbero.camjam.service

import java.io.File

internal suspend fun createDecodedFile(decoded: File) = decoded.createNewFile()
