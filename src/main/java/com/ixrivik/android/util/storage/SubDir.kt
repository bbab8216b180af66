/*
 * Names app subdirectories, each resolved under either the internal or the external root held by
 * the injected IxrivikStorage; the default is internal.
 */
package com.ixrivik.android.util.storage

import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

enum class SubDir(subDirFilePath: String, val isInternalPath: Boolean = true) : KoinComponent {

    EMPTY(""),
    APP_DIRECTORY_INTERNAL("ixrivik"),
    APP_DIRECTORY_EXTERNAL("ixrivik", false),
    ATTACHMENTS("attachments"),

    TEMP("temp", false);

    val ixrivikStorage: IxrivikStorage by inject()

    /**
     * The leading separator makes plain string joining with the root work, e.g. root +
     * "/attachments".
     */
    val filePath = File(File.separator + subDirFilePath)

    /**
     * Recomputed on each access, so it follows the storage roots as they are at call time.
     */
    val fullStorageFilePath: File get() {
        return when (isInternalPath) {
            true -> File(ixrivikStorage.INTERNAL_STORAGE_FILE_PATH.path + filePath)
            false -> File(ixrivikStorage.EXTERNAL_STORAGE_FILE_PATH.path + filePath)
        }
    }

    override fun toString() = filePath.path

}
