package com.galveno.pushclock.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 上游 [Preferences] 流的投影：把 `prefs[ONBOARDING_COMPLETED] ?: false`
 * 的映射封装成 [Flow]。业务逻辑在 [collect] 内，构造函数只负责构造对象。
 */
internal class OnboardingCompletedFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key reads as false. Every upstream value emits once, so repeats are not
        // filtered.
        upstream.collect { prefs -> collector.emit(prefs[ONBOARDING_COMPLETED] ?: false) }
    }
}
