// Calls into stdlib and coroutines helpers that are only published for inlining.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Message
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.common.ValueSource

import com.bigkoo.pickerview.adapter.NumericWheelAdapter
import com.contrarywind.view.WheelView
import com.flyingwing.android.net.NetworkAccess
import com.velveria.pclinklibrary.meter.service.MeterCmdService
import com.velvivio.tallavo.model.connect.ConnectAssign

import java.lang.reflect.Type
import java.net.HttpURLConnection

import kotlin.jvm.internal.Ref
import kotlin.throwOnFailure

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.cancelConsumed

/**
 * None of these stateless helpers reads or writes a field of this object, so they can be called in
 * any order from any caller.
 */
object UiHelpers {

fun createObjectRef(o: Any?): Ref.ObjectRef<Any?> {
        // throwOnFailure throws the exception held in o when o is a failed Result value; otherwise
        // a fresh ObjectRef whose element is null is returned.
        o.throwOnFailure()
        return Ref.ObjectRef()
}

fun setWheelRange(start: Int, end: Int, view: WheelView) {
        view.setAdapter(NumericWheelAdapter(start, end))
}

fun restoreCanvasToCount(startMarker: Int, canvas: Canvas, count: Int, endMarker: Int) {
        // Pops canvas saves until the save count equals count.
        canvas.restoreToCount(count)
}

fun addCommandAndSend(command: Int, list: ArrayList<Int>, responses: ArrayList<IntArray>, commands: ArrayList<Int>, flag: Boolean) {
        // The command is added to list before validation; validateResponses receives responses,
        // commands and flag, not list.
        list.add(command)
        MeterCmdService.validateResponses(responses, commands, flag)
}

fun cancelConsumedChannel(startMarker: Int, channel: ReceiveChannel<*>, cause: Throwable?, endMarker: Int) {
        // Cancels the channel, passing cause through, which may be null.
        channel.cancelConsumed(cause)
}

@JvmStatic fun applyContextColor(view: ImageView, colorId: Int, textView: TextView) {
        // The color is resolved with the image view's context but applied to textView; an unknown
        // colorId makes getColor throw.
        textView.setTextColor(ContextCompat.getColor(view.context, colorId))
}

fun logInfo(message: String) {
        // logInfo, logError and logDebug all write under the tag "Measurement".
        Log.i("Measurement", message)
}

fun logError(message: String) {
        Log.e("Measurement", message)
}

@JvmStatic fun createRelativeLayoutParams(width: Int, height: Int, rule: Int): RelativeLayout.LayoutParams {
        val params = RelativeLayout.LayoutParams(width, height)
        // addRule with only a verb adds a rule with no anchor view.
        params.addRule(rule)
        return params
}

fun logDebug(message: String) {
        Log.d("Measurement", message)
}

fun appendJoined(builder: StringBuilder, text: String, separator: Char, suffix: String) {
        builder.append(text)
        builder.append(separator)
        builder.append(suffix)
}

fun addAllToSet(set: HashSet<String>, first: String, second: String, third: String, fourth: String) {
        // Duplicates collapse, so the set gains between zero and four entries.
        set.add(first)
        set.add(second)
        set.add(third)
        set.add(fourth)
}

fun mapCharAt(sequence: CharSequence, index: Int, function: (Char) -> Any?): Any? {
        // Throws IndexOutOfBoundsException unless index is in 0 until sequence.length.
        return function(sequence[index])
}

fun getByConcatKey(first: String, second: String, map: Map<String, Any?>): Any? {
        // The key is the plain concatenation, so "ab"+"c" and "a"+"bc" read the same entry;
        // returns null for a missing key or a null value.
        return map.get(first + second)
}

fun appendExceptionLabel(view: RecyclerView, builder: StringBuilder): String {
        // The builder keeps the appended label, and the whole builder content is returned.
        builder.append(view.exceptionLabel())
        return builder.toString()
}

fun appendClassNames(clazz: Class<*>, builder: StringBuilder, first: String, second: String): String {
        // The simple name is written twice, each time followed by one of the given strings.
        builder.append(clazz.simpleName)
        builder.append(first)
        builder.append(clazz.simpleName)
        builder.append(second)
        return builder.toString()
}

fun appendClassName(obj: Any, builder: StringBuilder, text: String): String {
        // javaClass.name is the fully qualified binary name, unlike the simple names above.
        builder.append(obj.javaClass.name)
        builder.append(text)
        return builder.toString()
}

fun interpolate(value: Float, start: Float, factor: Float, offset: Float): Float {
        // Linear remap: value 5, start 2, factor 3, offset 1 gives (5 - 2) * 3 + 1 = 10.
        return (value - start) * factor + offset
}

@JvmStatic fun heightDifference(bitmap: Bitmap, height: Int): Int {
        // Absolute difference, so bitmap height 120 against 100 and 100 against 120 both give 20.
        return Math.abs(height - bitmap.height)
}

@JvmStatic fun concatStringInt(text: String, value: Int): String {
        return text + value
}

fun concatStringIntString(text: String, value: Int, suffix: String): String {
        return text + value + suffix
}

fun concatStringLong(text: String, value: Long): String {
        return text + value
}

fun concatStringUri(text: String, uri: Uri): String {
        return text + uri
}

fun concatStringFragment(text: String, fragment: Fragment, suffix: String): String {
        return text + fragment + suffix
}

fun concatStringObject(text: String, o: Any?): String {
        // A null o is written as the text "null".
        return text + o
}

@JvmStatic fun concatTwoStrings(first: String, second: String): String {
        return first + second
}

@JvmStatic fun concat(first: String, second: String, third: String): String {
        return first + second + third
}

fun concatStringType(text: String, type: Type): String {
        return text + type
}

fun appendIntChar(builder: StringBuilder, value: Int, separator: Char): String {
        // Returns the builder's entire content, not only the part appended here.
        builder.append(value)
        builder.append(separator)
        return builder.toString()
}

fun sumWithValue(source: ValueSource, first: Int, second: Int): Int {
        // For a value of 10 with first 2 and second 3 the result is 15; Int overflow wraps.
        return source.value() + first + second
}

@JvmStatic fun appendIntString(builder: StringBuilder, value: Int, text: String): String {
        builder.append(value)
        builder.append(text)
        return builder.toString()
}

fun appendTwoStrings(builder: StringBuilder, first: String, second: String): String {
        builder.append(first)
        builder.append(second)
        return builder.toString()
}

fun appendThreeStrings(builder: StringBuilder, first: String, second: String, third: String): String {
        builder.append(first)
        builder.append(second)
        builder.append(third)
        return builder.toString()
}

@JvmStatic fun newBuilderWith(text: String): StringBuilder {
        return StringBuilder().append(text)
}

fun newBuilderWithParts(text: String, value: Int, suffix: String): StringBuilder {
        return StringBuilder().append(text).append(value).append(suffix)
}

@JvmStatic fun newBuilderPair(first: String?, second: String): StringBuilder {
        // A null first is appended as "null".
        return StringBuilder().append(first).append(second)
}

fun putAndCreateList(key: Int, map: HashMap<Int, ArrayList<String>>, list: ArrayList<String>, capacity: Int, text: String): ArrayList<String> {
        // Stores list under key, replacing any earlier entry, and returns a new list holding only
        // text; that new list is not put in the map.
        map.put(key, list)
        val created = ArrayList<String>(capacity)
        created.add(text)
        return created
}

fun addPutNewList(list: ArrayList<String>, text: String, key: Int, map: HashMap<Int, ArrayList<String>>, newList: ArrayList<String>, capacity: Int): ArrayList<String> {
        // text goes into list, newList is stored under key, and an empty list sized by capacity is
        // returned without being stored.
        list.add(text)
        map.put(key, newList)
        return ArrayList<String>(capacity)
}

fun putNewListLinked(map: LinkedHashMap<Any?, ArrayList<Any?>>, key: Any?): ArrayList<Any?> {
        // The returned list is the same instance stored under key, so later additions show through
        // the map; an existing entry for key is replaced.
        val list = ArrayList<Any?>()
        map.put(key, list)
        return list
}

fun putNewListMap(map: MutableMap<Any?, ArrayList<Any?>>, key: Any?): ArrayList<Any?> {
        // Same as the linked-map version, for any mutable map.
        val list = ArrayList<Any?>()
        map.put(key, list)
        return list
}

@JvmStatic fun connectAndGetMessage(context: Context, connection: HttpURLConnection): Message {
        // The connection is run with the application context, and its string response is turned
        // into a Message by ConnectAssign.toMessage.
        return ConnectAssign.toMessage(NetworkAccess.connectUseHttpURLConnectionOutputString(context.applicationContext, connection))
}

fun newListWithArray(values: IntArray): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        // The array is stored as a single element, not spread, so the list has size 1.
        list.add(values)
        return list
}

fun createIntRef(o: Any?): Ref.IntRef {
        // Same check as createObjectRef; the returned IntRef's element starts at 0.
        o.throwOnFailure()
        return Ref.IntRef()
}
}
