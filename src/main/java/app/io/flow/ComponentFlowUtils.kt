// Calls into coroutines helpers that are only published for inlining.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.io.flow

import android.content.Context
import android.net.Uri

import app.components.ComponentNode
import app.components.DependencyKey

import com.google.android.gms.common.util.concurrent.NamedThreadFactory
import com.google.firebase.components.Component
import com.google.firebase.components.DependencyCycleException
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.zxing.qrcode.encoder.ByteMatrix

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.internal.unwrap

import pyxis.uzuki.live.richutilskt.utils.toFile

// Penalty for runs of five or more equal modules along rows or columns.
fun countRunPenalty(matrix: ByteMatrix, rowMajor: Boolean): Int {
    // outerLimit is the number of lines scanned (rows when rowMajor, columns otherwise) and
    // innerLimit is the length of each line; the reads below index the array as array[row][column]
    // in both modes.
    val outerLimit = if (rowMajor) matrix.height else matrix.width
    val innerLimit = if (rowMajor) matrix.width else matrix.height
    val array = matrix.array
    var penalty = 0
    for (outerIndex in 0 until outerLimit) {
        // With runLength at 0, the first cell of each line gives a run of one whichever branch it
        // takes, even if its value is -1, so runs never carry over from the previous line.
        var previousValue: Byte = -1
        var runLength = 0
        for (innerIndex in 0 until innerLimit) {
            val currentValue = if (rowMajor) {
                array[outerIndex][innerIndex]
            } else {
                array[innerIndex][outerIndex]
            }
            if (currentValue == previousValue) {
                runLength++
            } else {
                // A run is scored only when a different value ends it; a run of n ≥ 5 adds n - 2,
                // so a run of 5 adds 3 and a run of 7 adds 5.
                if (runLength >= 5) {
                    penalty += runLength - 5 + 3
                }
                previousValue = currentValue
                runLength = 1
            }
        }
        // A run that reaches the end of the line is never closed by a differing value, so it is
        // scored here; without this, trailing runs would add nothing.
        if (runLength >= 5) {
            penalty += runLength - 5 + 3
        }
    }
    return penalty
}

fun checkNoJobInContext(context: CoroutineContext) {
    // require throws IllegalArgumentException when the context holds any Job element.
    require(context[Job] == null) { "Flow context cannot contain job in it. Had $context" }
}

/**
 * Copies the named asset into the app's external files directory under the same name, overwriting
 * any existing file.
 */
fun copyAssetToExternal(context: Context, name: String) {
    context.assets.open(name).use { inputStream ->
        val outFile = toFile("${context.getExternalFilesDir(null)}/$name")
        // use closes both streams even when the copy throws.
        FileOutputStream(outFile).use { outputStream -> inputStream.copyTo(outputStream) }
    }
}

// Topological pass over the component graph; nodes left over belong to a cycle.
fun checkDependencyCycles(components: List<Component<*>>) {
    // Maps each provided interface key to its provider nodes; each component gets one node, shared
    // by every key it provides.
    val componentIndex = HashMap<DependencyKey, HashSet<ComponentNode>>(components.size)
    for (component in components) {
        val componentNode = ComponentNode(component)
        for (providedInterface in component.providedInterfaces) {
            val key = DependencyKey(providedInterface, !component.isValue)
            val nodes = componentIndex.getOrPut(key) { HashSet() }
            // A second provider for a key is rejected only when key.isSet is false, and here that
            // flag comes from !component.isValue.
            if (nodes.isNotEmpty() && !key.isSet) {
                throw IllegalArgumentException(String.format("Multiple components provide %s.", providedInterface))
            }
            nodes.add(componentNode)
        }
    }
    // Builds the edges: each direct-injection dependency links the node to every provider of the
    // matching key, in both directions; dependencies with no provider in the index are skipped at
    // the continue.
    for (allNodes in componentIndex.values) {
        for (componentNode in allNodes) {
            for (dependency in componentNode.component.dependencies) {
                if (!dependency.isDirectInjection) {
                    continue
                }
                val dependencyKey = DependencyKey(dependency.getInterface(), dependency.isSet)
                val dependencyNodes = componentIndex[dependencyKey] ?: continue
                for (dependencyNode in dependencyNodes) {
                    componentNode.dependencies.add(dependencyNode)
                    dependencyNode.dependents.add(componentNode)
                }
            }
        }
    }
    // A node registered under several keys is collected once, because this is a set.
    val pendingNodes = HashSet<ComponentNode>()
    for (indexedNodes in componentIndex.values) {
        pendingNodes.addAll(indexedNodes)
    }
    val readyNodes = HashSet<ComponentNode>()
    for (currentNode in pendingNodes) {
        if (currentNode.isRoot()) {
            readyNodes.add(currentNode)
        }
    }
    var visitedCount = 0
    // Takes any ready node, counts it, removes it from each dependency's dependents, and marks a
    // dependency ready once isRoot holds for it after that removal.
    while (readyNodes.isNotEmpty()) {
        val currentNode = readyNodes.iterator().next()
        readyNodes.remove(currentNode)
        visitedCount++
        for (neighbor in currentNode.dependencies) {
            neighbor.dependents.remove(currentNode)
            if (neighbor.isRoot()) {
                readyNodes.add(neighbor)
            }
        }
    }
    // Any node never taken from readyNodes leaves visitedCount below the component count; the
    // exception lists the nodes that still fail isRoot and still have dependencies.
    if (visitedCount != components.size) {
        val unresolved = ArrayList<Component<*>>()
        for (node in pendingNodes) {
            if (!node.isRoot() && node.dependencies.isNotEmpty()) {
                unresolved.add(node.component)
            }
        }
        throw DependencyCycleException(unresolved)
    }
}

/**
 * Reads the "_data" column of the first row matching selection; returns "" when the query returns
 * null or no rows.
 */
fun queryFilePath(
    context: Context,
    uri: Uri,
    selection: String?,
    selectionArgs: Array<String?>?
): String {
    var filePath = ""
    context.contentResolver.query(uri, arrayOf("_data"), selection, selectionArgs, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            // Throws IllegalArgumentException when the provider's cursor has no "_data" column.
            val columnIndex = cursor.getColumnIndexOrThrow("_data")
            filePath = cursor.getString(columnIndex)
        }
    }
    return filePath
}

fun gzipStreamToFile(inputStream: InputStream?, destination: File) {
    // The input is copied through this 8192-byte buffer, one read at a time.
    val bytes = ByteArray(8192)
    var gzipOutputStream: GZIPOutputStream? = null
    try {
        // The destination is created or truncated before the input is read, so a failure later
        // leaves a partial file.
        gzipOutputStream = GZIPOutputStream(FileOutputStream(destination))
        while (true) {
            // A null inputStream throws NullPointerException here, after the output file is
            // opened; the input stream is never closed by this function.
            val readCount = inputStream!!.read(bytes)
            // read returns -1 at end of stream; a read of 0 also stops the loop.
            if (readCount <= 0) {
                break
            }
            gzipOutputStream.write(bytes, 0, readCount)
        }
        // finish writes the gzip trailer; the finally block closes the stream whether or not the
        // copy succeeded.
        gzipOutputStream.finish()
    } finally {
        CommonUtils.closeQuietly(gzipOutputStream)
    }
}

// Runs the block; if it fails, the original cause is attached as suppressed.
suspend fun <T> collectWithCatch(
    collector: FlowCollector<T>,
    block: suspend (FlowCollector<T>, Throwable?) -> Unit,
    cause: Throwable?
) {
    try { block(collector, cause) } catch (caught: Throwable) {
        if (cause != null) caught.addSuppressed(cause)
        // The block's own exception is rethrown, not cause; when the block completes normally,
        // cause is not thrown.
        throw caught
    }
}

/**
 * False when e is null; otherwise true when both throwables are equal after unwrap.
 */
fun isSameUnwrapped(e0: Throwable, e: Throwable?): Boolean =
    e != null && unwrap(e) == unwrap(e0)

fun isRangeClear(values: ByteArray, from: Int, to: Int): Boolean {
    // The half-open range is clamped to the array: from -2, to 3 on 10 bytes checks indices 0 to
    // 2. True when no checked byte equals 1, including an empty range.
    for (index in maxOf(from, 0) until minOf(to, values.size)) {
        if (values[index].toInt() == 1) {
            return false
        }
    }
    return true
}

fun isColumnClear(values: Array<ByteArray>, column: Int, yStart: Int, yEnd: Int): Boolean {
    // Scans rows yStart until yEnd, clamped to the row count, at one column; the column index
    // itself is not clamped.
    for (y in maxOf(yStart, 0) until minOf(yEnd, values.size)) {
        if (values[y][column].toInt() == 1) {
            return false
        }
    }
    return true
}

/**
 * Returning Nothing lets callers use this where any type is expected.
 */
fun throwNotImplemented(): Nothing {
    throw UnsupportedOperationException("Not implemented, should not be called")
}

fun createNamedExecutor(name: String): Executor {
    // Core size 0 with an unbounded queue: one thread is started when the pool is empty, tasks run
    // one at a time in submission order, and the thread ends after 30 idle seconds.
    return ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue(), NamedThreadFactory(name))
}
