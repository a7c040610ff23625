/*
 * Pairs the video and manual lists returned together; either may be null.
 */
package com.bridabex.goservice.data.response

data class ManualsAndVideosResponse(
    val videos: List<ManualsVideosItem>? = null,
    val manuals: List<ManualsVideosItem>? = null
)
