/*
 * Holds a fixed list of two identities with index helpers that either clamp a position or cycle
 * through it.
 */
package com.oblarex.kids.cmk.foundation

/** Registry of synthetic child identities. */
object ChildIdentityRegistry {
    val synthetic: List<ChildIdentity> = listOf(
        ChildIdentity("family-synth-a", "android-synth-child-a", "cmk.identity.a"),
        ChildIdentity("family-synth-b", "android-synth-child-b", "cmk.identity.b"),
    )
    fun size(): Int = synthetic.size
    /**
     * An out-of-range index is clamped, so at(5) gives the second entry and at(-1) the first.
     */
    fun at(index: Int): ChildIdentity = synthetic[index.coerceIn(0, synthetic.size - 1)]
    fun next(index: Int): Int = (index + 1) % synthetic.size
}
