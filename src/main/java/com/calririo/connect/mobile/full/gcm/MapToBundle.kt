/*
 * Copies each entry of a string-keyed map into an Android Bundle, picking the typed put call from
 * the value's runtime class, and returns that Bundle: either the one passed in or a new one. A
 * null or unlisted value throws IllegalArgumentException.
 */
package com.calririo.connect.mobile.full.gcm

import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import java.io.Serializable

fun <V> Map<String, V>.toBundle(bundle: Bundle = Bundle()): Bundle {
    // Branches are tried in order, so a String goes to putString before the CharSequence case, and
    // a Bundle goes to putBundle before the Parcelable case; entries put before a throw stay in
    // the bundle.
    forEach { (key, value) ->
        when (value) {

            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is String -> bundle.putString(key, value)
            is IBinder -> bundle.putBinder(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Byte -> bundle.putByte(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is Char -> bundle.putChar(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Float -> bundle.putFloat(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is Serializable -> bundle.putSerializable(key, value)
            is Short -> bundle.putShort(key, value)
            is ShortArray -> bundle.putShortArray(key, value)

            else -> throw IllegalArgumentException("$value is of a type that is not currently supported")
        }
    }

    return bundle
}
