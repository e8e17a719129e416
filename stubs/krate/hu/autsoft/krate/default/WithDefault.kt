// Stand-in for krate's withDefault (hu.autsoft.krate.default).
package hu.autsoft.krate.default

import hu.autsoft.krate.Krate
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Reads [default] where this delegate holds nothing; writes go through to it. */
fun <T : Any> ReadWriteProperty<Krate, T?>.withDefault(default: T): ReadWriteProperty<Krate, T> =
    object : ReadWriteProperty<Krate, T> {
        override fun getValue(thisRef: Krate, property: KProperty<*>): T =
            this@withDefault.getValue(thisRef, property) ?: default

        override fun setValue(thisRef: Krate, property: KProperty<*>, value: T) =
            this@withDefault.setValue(thisRef, property, value)
    }
