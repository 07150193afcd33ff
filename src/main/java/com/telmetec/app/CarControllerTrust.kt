/*
 * Admits a media controller that runs under this app's own UID or that the session marks as
 * trusted.
 */
package com.telmetec.app

import android.os.Process
import androidx.media3.session.MediaSession

class CarControllerTrust {
    fun allows(controller: MediaSession.ControllerInfo): Boolean =
        internal(controller) || controller.isTrusted

    fun internal(controller: MediaSession.ControllerInfo): Boolean =
        controller.uid == Process.myUid()
}
