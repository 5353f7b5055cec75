// Stand-in for the MapLibre SDK's Expression: keeps an expression's operator and arguments; nothing evaluates them.
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, vararg val arguments: Any) {
    companion object {
        @JvmStatic
        fun get(key: String) = Expression("get", key)

        @JvmStatic
        fun has(key: String) = Expression("has", key)
    }
}
