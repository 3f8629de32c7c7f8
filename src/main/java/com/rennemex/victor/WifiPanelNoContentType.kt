/*
 * Content-type function that gives every item a null content type.
 */
package com.rennemex.victor

private object WifiPanelNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
