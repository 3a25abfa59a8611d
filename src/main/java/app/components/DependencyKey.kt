package app.components

import com.google.firebase.components.Qualified

/**
 * Graph key of a provided or required interface; a set dependency and a single dependency on the
 * same interface are different keys.
 */
data class DependencyKey(val anInterface: Qualified<*>, val isSet: Boolean)
