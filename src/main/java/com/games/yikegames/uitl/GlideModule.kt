/*
 * Registers an AppGlideModule subclass that keeps Glide's default settings and adds no
 * configuration.
 */
package com.games.yikegames.uitl

import com.bumptech.glide.module.AppGlideModule

class GlideModule : AppGlideModule()
