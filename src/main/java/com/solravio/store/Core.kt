/*
 * Small pure rules shared by the rows, the parsers and the view model: whether a release is newer
 * than what is installed, the canonical form of a hex digest, and a download percentage.
 */
package com.solravio.store

object Core {
    /** A release is an update only when its version code is strictly above the installed one. */
    fun isUpdateAvailable(installed: Long, available: Long): Boolean = available > installed

    /** Lowercase hex without separators: "AB:cd 01" gives "abcd01". */
    fun normalizeHex(text: String): String =
        text.filterNot { it == ':' || it.isWhitespace() }.lowercase()

    /** 0..100, or -1 when the total is unknown (the UI then shows a spinner). */
    fun percent(received: Long, total: Long): Int =
        if (total <= 0) -1 else (received.coerceIn(0, total) * 100 / total).toInt()
}
