/*
 * Forwards player events from one controller to WidgetPlayback, ignoring any controller it no
 * longer holds.
 */
package com.telmetec.app;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

class PlayerBindingListener implements Player.Listener {
    private final MediaController source;

    PlayerBindingListener(MediaController source) {
        this.source = source;
    }

    /**
     * Any event batch schedules one publish; removing the pending PUBLISH first merges rapid
     * events.
     */
    @Override public void onEvents(Player player, Player.Events events) {
        if (WidgetPlayback.controller == source && WidgetPlayback.owns) {
            WidgetPlayback.MAIN.removeCallbacks(WidgetPlayback.PUBLISH);
            WidgetPlayback.MAIN.post(WidgetPlayback.PUBLISH);
        }
    }

    /**
     * Shows the error status and stops the meter at once, without waiting for publish.
     */
    @Override public void onPlayerError(PlaybackException error) {
        if (WidgetPlayback.owns && WidgetPlayback.controller == source) {
            WidgetPlayback.updateMeter(false);
            PlaybackWidget.updateStatus(WidgetPlayback.app, WidgetPlayback.errorStatus(error));
        }
    }
}
