/*
 * Turns a nullable config flow into a non-null one, so collectors never need a null check.
 */
package com.example.ui

import com.example.data.local.FirebaseConfigEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the persisted Firebase config, or a default one when none is stored. */
class FirebaseConfigFlow(
    private val upstream: Flow<FirebaseConfigEntity?>
) : Flow<FirebaseConfigEntity> {
    override suspend fun collect(collector: FlowCollector<FirebaseConfigEntity>) {
        // Each null upstream value yields a freshly constructed default entity.
        upstream.collect { config ->
            collector.emit(config ?: FirebaseConfigEntity())
        }
    }
}
