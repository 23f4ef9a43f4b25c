/*
 * The user's region as the ranking code reads it: the region UserLocationManager publishes.
 */
package com.example.data

typealias RegionInfo = UserRegionInfo
