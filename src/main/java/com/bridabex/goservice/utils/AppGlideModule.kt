package com.bridabex.goservice.utils

import com.bumptech.glide.annotation.GlideModule

/**
 * No need to add any implementations to this class.
 *
 * It only exists so that Glide's generated API is available to the app.
 */
@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
