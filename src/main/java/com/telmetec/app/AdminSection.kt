/*
 * It names the three admin sections: dashboard, users and artist studio.
 */
package com.telmetec.app

enum class AdminSection { DASHBOARD, USERS, ARTIST_STUDIO }
