/*
 * Parses a draft string with the JSONObject string constructor.
 */
package com.rennemex.victor

import org.json.JSONObject

internal val EntityEditorDraftParser: (String) -> JSONObject = ::JSONObject
