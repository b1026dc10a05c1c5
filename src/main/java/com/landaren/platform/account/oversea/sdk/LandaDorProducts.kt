/*
 * A closed set of two product values, with DEFAULT first in ordinal order.
 */
package com.landaren.platform.account.oversea.sdk

enum class LandaDorProducts {
    DEFAULT,
    HOYOLAB
}
