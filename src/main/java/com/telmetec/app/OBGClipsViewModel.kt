/*
 * Holds the clips screen state and runs loads through the repository inside viewModelScope. Each
 * load captures a ticket from AccountGuard and takes a new revision number. The guard's callback
 * also bumps the revision and resets the state, so a response whose ticket or revision no longer
 * matches is discarded.
 */
package com.telmetec.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class OBGClipsViewModel @JvmOverloads constructor(
    application: Application,
    private val repo: OBGClipsRepository = OBGClipsRepository()
) : AndroidViewModel(application) {
    private var revision = 0L
    private val mutable = MutableStateFlow(OBGClipsState())
    val state: StateFlow<OBGClipsState> = mutable
    private val guard = AccountGuard(application) {
        revision += 1L
        mutable.value = OBGClipsState()
    }

    fun load() {
        val ticket = guard.capture()
        // The counter is incremented before launching, so a second load() call makes the first
        // request stale: with revisions 1 and 2, only request 2 writes state.
        val requestRevision = ++revision
        mutable.value = OBGClipsState(loading = true)
        viewModelScope.launch {
            repo.load(ticket.cookie).also {
                // Drop results from an outdated request or a switched account.
                if (!guard.isCurrent(ticket) || requestRevision != revision) return@launch
            }
                .onSuccess { mutable.value = OBGClipsState(clips = it, initialized = true) }
                .onFailure { mutable.value = OBGClipsState(error = it.message ?: "CLIPS nicht erreichbar.", initialized = true) }
        }
    }

    override fun onCleared() {
        guard.close()
        super.onCleared()
    }
}
