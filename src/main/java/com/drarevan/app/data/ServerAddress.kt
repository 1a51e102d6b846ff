package com.drarevan.app.data

/**
 * The one place the server address is read: the system property `drarevan.server`
 * (e.g. http://127.0.0.1:8080) points the chat and meeting REST and WebSocket bases at one server;
 * without it each client keeps the URL it names.
 */
fun serverBase(default: String, socket: Boolean = false): String =
    System.getProperty("drarevan.server")?.let { if (socket) "ws" + it.removePrefix("http") else it } ?: default
