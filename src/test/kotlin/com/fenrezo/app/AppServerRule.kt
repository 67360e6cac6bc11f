package com.fenrezo.app

import org.junit.rules.ExternalResource
import stubs.AppServer

/** The app server replacement on 127.0.0.1 for one test, with Server.BASE's setting pointed at it. */
class AppServerRule : ExternalResource() {
    lateinit var server: AppServer
        private set

    override fun before() {
        server = AppServer().start()
        System.setProperty("fenrezo.server.base", server.url)
    }

    override fun after() {
        System.clearProperty("fenrezo.server.base")
        server.stop()
    }
}
