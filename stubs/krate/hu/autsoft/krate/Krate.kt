// Stand-in for hu.autsoft:krate (not served here): SharedPreferences property delegates, only what Preferences calls.
package hu.autsoft.krate

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface Krate {
    val sharedPreferences: SharedPreferences
}

/** Over the app's default preferences file, the one androidx.preference's settings rows write. */
open class SimpleKrate(context: Context) : Krate {
    override val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}

/** A nullable value under [key]: null when absent; writing null removes the key. */
class NullablePref<T : Any>(
    private val key: String,
    private val read: SharedPreferences.(String) -> T,
    private val write: SharedPreferences.Editor.(String, T) -> Unit,
) : ReadWriteProperty<Krate, T?> {
    override fun getValue(thisRef: Krate, property: KProperty<*>): T? =
        thisRef.sharedPreferences.run { if (contains(key)) read(key) else null }

    override fun setValue(thisRef: Krate, property: KProperty<*>, value: T?) {
        thisRef.sharedPreferences.edit().apply { if (value == null) remove(key) else write(key, value) }.apply()
    }
}

fun Krate.stringPref(key: String): ReadWriteProperty<Krate, String?> =
    NullablePref(key, { getString(it, null)!! }, { k, v -> putString(k, v) })

fun Krate.intPref(key: String): ReadWriteProperty<Krate, Int?> =
    NullablePref(key, { getInt(it, 0) }, { k, v -> putInt(k, v) })

fun Krate.longPref(key: String): ReadWriteProperty<Krate, Long?> =
    NullablePref(key, { getLong(it, 0L) }, { k, v -> putLong(k, v) })

fun Krate.booleanPref(key: String): ReadWriteProperty<Krate, Boolean?> =
    NullablePref(key, { getBoolean(it, false) }, { k, v -> putBoolean(k, v) })
