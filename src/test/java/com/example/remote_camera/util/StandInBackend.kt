package com.example.remote_camera.util

import android.os.Looper
import com.example.remote_camera.standin.BackendStandInServer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in (stubs/) inside the test JVM on a free loopback port and points APIService at it
 * through its base-URL setting; stops it after the test.
 */
class StandInBackend : ExternalResource() {
    lateinit var server: BackendStandInServer

    /** [editData] rewrites the text of the stand-in's data file; [make] may give a test's subclass. */
    fun start(
        editData: (String) -> String = { it },
        make: (Path) -> BackendStandInServer = { BackendStandInServer(it) }
    ): BackendStandInServer {
        if (this::server.isInitialized) server.stop()
        val data = Files.createTempFile("standin-data", ".json")
        Files.writeString(data, editData(Files.readString(Paths.get(BackendStandInServer.DEFAULT_DATA))))
        server = make(data).start(0)
        System.setProperty(APIService.BASE_URL_PROPERTY, server.baseUrl())
        return server
    }

    override fun after() {
        System.clearProperty(APIService.BASE_URL_PROPERTY)
        if (this::server.isInitialized) server.stop()
    }
}

/** Runs the main looper, where the app's Main-dispatcher coroutines resume, until [done] (at most ~10 s). */
fun awaitMain(what: String, done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("Timed out waiting for $what")
}
