/*
 * Collects the whole flow a request returns and checks its shape: a start state, one state for the
 * outcome, then a completion state. The first test covers a refused registration, an empty page
 * and a stopped server. The second covers how AuthGuard decides a session has expired, from a
 * status code and from the stored expiry time.
 */
package com.games.yikegames

import app.data.ApiService
import app.error.ErrorCode
import app.network.AuthGuard
import app.session.AppStorage
import com.games.yikegames.logic.network.model.BaseResponse
import com.games.yikegames.logic.network.model.CompletionResponse
import com.games.yikegames.logic.network.model.EmptyResponse
import com.games.yikegames.logic.network.model.FailureResponse
import com.games.yikegames.logic.network.model.StartResponse
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import request.ApiRepository

/** How server replies and failures become the states the screens collect, and the session expiry. */
@RunWith(RobolectricTestRunner::class)
class RequestTest {

    /**
     * runBlocking lets the flow finish before the list is returned, so index 1 is always the
     * outcome state between start and completion.
     */
    private fun states(request: suspend () -> kotlinx.coroutines.flow.Flow<BaseResponse>) =
        runBlocking { request().toList() }

    @Test
    fun refusedAndEmptyRepliesAndNoServerGiveTheirStates() {
        val server = AppStart.server()
        try {
            val refused = states { ApiRepository.register("player@example.com", "wrong") }
            assertTrue(refused.first() is StartResponse && refused.last() is CompletionResponse)
            val failure = refused[1] as FailureResponse
            assertEquals(1001, failure.code)
            assertTrue(states { ApiService.fetchPage(99, 10) }[1] is EmptyResponse)
        } finally {
            server.stop()
        }
        // With the server stopped, the same page request cannot connect and ends in the network
        // error code.
        val offline = states { ApiService.fetchPage(1, 10) }[1] as FailureResponse
        assertEquals(ErrorCode.NETWORK_ERROR.code, offline.code)
    }

    @Test
    fun sessionExpiresOn401OrOnceItsStoredTimeIsReached() {
        assertTrue(AuthGuard.isSessionExpired(401))
        // The expiry is stored in seconds. One hour ahead counts as live; one second ago counts as
        // expired, even with status 200.
        AppStorage.saveExpire(System.currentTimeMillis() / 1000 + 3600)
        assertFalse(AuthGuard.isSessionExpired(200))
        AppStorage.saveExpire(System.currentTimeMillis() / 1000 - 1)
        assertTrue(AuthGuard.isSessionExpired(200))
    }
}
