// Stand-in for the RichUtilsKt library (pyxis.uzuki.live.richutilskt), which no registry serves.
// Only the members this project calls exist.
package pyxis.uzuki.live.richutilskt.utils

import java.io.File

/** The file at path. */
fun toFile(path: String): File = File(path)
