/*
 * Starts the stand-in servers (stubs/servers) once per JVM for the tests and the launcher. They are
 * loaded by the system class loader, outside Robolectric's sandboxes, so every sandbox of the JVM
 * talks to the same servers and the same data; the members below reach them there.
 */
package com.example.standins

object StandIns {
    private fun standIn(name: String): Class<*> =
        Class.forName("com.example.stubs.servers.$name", true, ClassLoader.getSystemClassLoader())

    /** Starts the servers (once) and returns the loopback address the outside host names resolve to. */
    fun start(): String = standIn("StandInServers").getMethod("start").invoke(null) as String
}
