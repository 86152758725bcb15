package com.peldafen.sora.core.plan

import kotlin.collections.ArrayDeque

/**
 * Bounded undo/redo over snapshots of some state.
 *
 * [push] is called BEFORE each edit with the state as it was, so undo is "put the most recent
 * snapshot back" and redo is its mirror image. A fresh edit after an undo discards the redo
 * branch.
 */
class UndoStack<T>(private val limit: Int = 50) {
    private val undo = ArrayDeque<T>()
    private val redo = ArrayDeque<T>()

    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    /** Record [before] just ahead of a change to it. */
    fun push(before: T) {
        undo.addLast(before)
        // Drops the oldest snapshots first, so only the newest [limit] survive: after 51 pushes
        // with limit 50, the first is gone.
        while (undo.size > limit) undo.removeFirst()
        redo.clear()
    }

    /** The state to restore, given the state we're leaving behind to redo to. */
    fun undo(current: T): T? {
        // On an empty stack nothing moves. [current] is not saved for redo, and null is returned.
        val restored = undo.removeLastOrNull() ?: return null
        redo.addLast(current)
        return restored
    }

    fun redo(current: T): T? {
        val restored = redo.removeLastOrNull() ?: return null
        // Not trimmed to [limit] here; the next push trims it.
        undo.addLast(current)
        return restored
    }

    fun clear() {
        undo.clear()
        redo.clear()
    }
}
