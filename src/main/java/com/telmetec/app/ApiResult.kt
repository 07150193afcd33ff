/*
 * Holds one API call's outcome: success flag, JSON body, error, cookie, status.
 */
package com.telmetec.app

import org.json.JSONObject

data class ApiResult(val ok: Boolean, val json: JSONObject? = null, val error: String? = null, val cookie: String? = null, val statusCode: Int = 0)
