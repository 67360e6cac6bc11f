package com.fenrezo.app

/**
 * The app server's base URL: BuildConfig.SERVER_BASE, unless the "fenrezo.server.base" setting
 * points it elsewhere (for example at the server replacement on this machine). Read on each use.
 */
object Server {
    val BASE: String
        get() = System.getProperty("fenrezo.server.base")?.takeIf { it.isNotBlank() } ?: BuildConfig.SERVER_BASE
}
