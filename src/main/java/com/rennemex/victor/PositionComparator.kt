package com.rennemex.victor

import org.json.JSONObject

/**
 * Orders JSON objects by ascending integer "position"; missing or non-numeric positions count as
 * 0.
 */
class PositionComparator : Comparator<JSONObject> {
    override fun compare(first: JSONObject, second: JSONObject): Int =
        first.optInt("position").compareTo(second.optInt("position"))
}

/**
 * Orders (kind, node) pairs, such as a routine's top-level steps and groups, by the node's position.
 */
class EntityOrderComparator : Comparator<Pair<String, JSONObject>> {
    private val positions = PositionComparator()

    override fun compare(first: Pair<String, JSONObject>, second: Pair<String, JSONObject>): Int =
        positions.compare(first.second, second.second)
}

/**
 * Sort key that orders a group's steps by position.
 */
fun stepSortKey(step: JSONObject): Int = step.optInt("position")
