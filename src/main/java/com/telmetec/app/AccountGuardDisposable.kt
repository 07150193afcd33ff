package com.telmetec.app

import androidx.compose.runtime.DisposableEffectResult

class AccountGuardDisposable(
    private val guard: AccountGuard?
) : DisposableEffectResult {
    /**
     * Called when the effect is disposed. A null guard is ignored.
     */
    override fun dispose() {
        guard?.close()
    }
}
