package com.rennemex.victor

import org.json.JSONObject

/**
 * Parses draft text through the JSONObject constructor, which throws on malformed input.
 */
private val EntityEditorDraftParser: (String) -> JSONObject = ::JSONObject
