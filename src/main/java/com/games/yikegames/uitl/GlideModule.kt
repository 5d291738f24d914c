package com.games.yikegames.uitl

import z0.a_2

class GlideModule : a_2()
