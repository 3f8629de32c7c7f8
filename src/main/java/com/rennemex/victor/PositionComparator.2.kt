package com.rennemex.victor

import org.json.JSONObject
import java.util.Comparator

class PositionComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        // Casts without checking, so a non-JSONObject element throws ClassCastException; a missing
        // "position" sorts as 0.
        val firstNode = first as JSONObject
        val secondNode = second as JSONObject
        return compareValues(firstNode.optInt("position"), secondNode.optInt("position"))
    }
}
