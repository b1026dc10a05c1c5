/*
 * Turns a map into the text of a JSON object.
 */
package com.landaren.combo.utils

import org.json.JSONObject

object JSONHelper {
    fun toJSONString(map: Map<String, *>): String = JSONObject(map).toString()
}
