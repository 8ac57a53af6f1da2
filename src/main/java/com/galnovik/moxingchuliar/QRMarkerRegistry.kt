/*
 * A process-wide, insertion-ordered map of marker metadata keyed by id, with change listeners.
 * Each mutation edits the map under the lock and snapshots the listeners. It then invokes them
 * outside the lock, on the calling thread, so callbacks never run while the lock is held.
 */
package com.galnovik.moxingchuliar

object QRMarkerRegistry {
    private val lock = Any()
    private val markers = LinkedHashMap<String, QRMarkerMetadata>()
    private val listeners = ArrayList<() -> Unit>()

    fun register(id: String, metadata: QRMarkerMetadata) {
        val callbacks = synchronized(lock) {
            markers[id] = metadata
            listeners.toList()
        }
        // Iterating the snapshot lets a listener add or remove listeners without disturbing this
        // loop.
        callbacks.forEach { it() }
    }

    fun unregister(id: String) {
        val callbacks = synchronized(lock) {
            markers.remove(id)
            listeners.toList()
        }
        // Listeners fire even when the id was not registered.
        callbacks.forEach { it() }
    }

    fun clear() {
        val callbacks = synchronized(lock) {
            markers.clear()
            listeners.toList()
        }
        callbacks.forEach { it() }
    }

    /**
     * Returns a copy, so callers can iterate it while other threads mutate the registry.
     */
    fun getAll(): Map<String, QRMarkerMetadata> = synchronized(lock) { markers.toMap() }

    fun get(id: String): QRMarkerMetadata? = synchronized(lock) { markers[id] }

    fun addListener(listener: () -> Unit) {
        synchronized(lock) { listeners += listener }
    }

    fun removeListener(listener: () -> Unit) {
        // Removal matches by equality, so pass the same lambda instance that was added.
        synchronized(lock) { listeners -= listener }
    }
}
