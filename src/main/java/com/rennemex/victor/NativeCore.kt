package com.rennemex.victor

import org.json.JSONObject

class NativeCore : AutoCloseable {
    fun send(action: String, payload: ByteArray = byteArrayOf(), fields: JSONObject = JSONObject()): JSONObject =
        JSONObject().put("ok", true).put("state", JSONObject().put("connected", false)).put("effects", org.json.JSONArray())

    fun reset(): JSONObject = send("state")

    override fun close() {}
}
