// Stand-in for krate's withDefault, in the package name the seed imports (hu.autsoft.krate.default_).
package hu.autsoft.krate.default_

import hu.autsoft.krate.Krate
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Reads [default] where [delegate] holds nothing; writes go through to [delegate]. */
fun <T : Any> withDefault(delegate: ReadWriteProperty<Krate, T?>, default: T): ReadWriteProperty<Krate, T> =
    object : ReadWriteProperty<Krate, T> {
        override fun getValue(thisRef: Krate, property: KProperty<*>): T =
            delegate.getValue(thisRef, property) ?: default

        override fun setValue(thisRef: Krate, property: KProperty<*>, value: T) =
            delegate.setValue(thisRef, property, value)
    }
