package com.rennemex.victor

import org.json.JSONObject

/**
 * Orders JSON objects by ascending integer "position"; missing or non-numeric positions count as
 * 0.
 */
class PositionComparator : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject): Int {
        val position1 = first.optInt("position")
        val position2 = second.optInt("position")
        return position1.compareTo(position2)
    }
}
