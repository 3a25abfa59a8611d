package app.common

/**
 * Supplies an Int value; UiHelpers.sumWithValue adds its two operands to it.
 */
interface ValueSource {
    fun value(): Int
}
