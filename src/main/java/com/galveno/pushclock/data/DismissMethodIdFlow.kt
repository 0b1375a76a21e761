package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 `prefs[DISMISS_METHOD_ID] ?: "pushups"` 的映射封装成 [Flow]。
 * 业务逻辑在 [collect] 内，构造函数只负责构造对象。
 */
internal class DismissMethodIdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An absent key falls back to "pushups". Equal consecutive values are emitted again.
        upstream.collect { prefs ->
            collector.emit(prefs[DISMISS_METHOD_ID] ?: "pushups")
        }
    }
}
