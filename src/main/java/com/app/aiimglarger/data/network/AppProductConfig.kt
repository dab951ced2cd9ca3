package com.app.aiimglarger.data.network

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Settings of the upscale endpoints, each read from a system property when asked for; the code
 * carries no values of its own for them, so each defaults to empty (unset).
 */
@Singleton
class AppProductConfig @Inject constructor() {
    /** Base URL that "/upload" and "/status" are appended to. */
    val u2BaseUrl: String
        get() = System.getProperty("u2.baseUrl") ?: ""

    /** Sent as the X-Api-Key header. */
    val apiKey: String
        get() = System.getProperty("u2.apiKey") ?: ""

    /** Base URL that a result file name is appended to when the server returns a server path. */
    val u2ResultsPublicBaseUrl: String
        get() = System.getProperty("u2.resultsPublicBaseUrl") ?: ""
}
