package com.syvonix.lib.applet.main.host

/** What a host's running applet is doing now (for a game: whether it runs). */
class RuntimeState {

    class GameState {
        @Volatile
        var isRunning = false
            private set

        fun setRunning(running: Boolean) {
            isRunning = running
        }
    }

    private val gameState = GameState()

    fun gameState(): GameState = gameState
}
