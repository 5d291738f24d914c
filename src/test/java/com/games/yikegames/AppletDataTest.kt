/*
 * Drives a launched applet's service through its JS bridge the way its service script would, and
 * checks each answer. Async calls go in through bridge.call, and their answer is read back from
 * the last JavaScript the service's web view evaluated: an invokeCallbackHandler call carrying the
 * callback id. Sync calls return their JSON directly, and events are read from the last
 * subscribeHandler call. Only the last evaluated script is inspected, so each answer or event must
 * be read before a later call or event replaces it. The first test covers local data, scripts,
 * sub-packages, workers and performance; the second covers network calls against a loopback
 * MockWebServer.
 */
package com.games.yikegames

import com.syvonix.lib.applet.api.worker.WorkerRegistry
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.AppService
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

/** A launched applet's data APIs (storage and its kin; network and WebSocket), called as its service script calls them. */
@RunWith(RobolectricTestRunner::class)
class AppletDataTest {

    /** The service's async call [event]: its answer, as the script's callback [id] gets it. */
    private fun call(service: AppService, event: String, params: String, id: Int): JSONObject {
        // The id goes over as a string, and the answer is then matched by that same id.
        service.bridge.call(event, params, id.toString())
        return answer(service, id)
    }

    private fun answer(service: AppService, id: Int): JSONObject {
        // Robolectric's shadow of the platform web view records lastEvaluatedJavascript, which is
        // the only place the callback can be seen.
        val web = shadowOf(service.webView.platform)
        // The trailing comma makes the match exact, so waiting for id 1 does not accept the
        // callback "(13," for id 13.
        val answered = { web.lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.invokeCallbackHandler($id,") }
        if (!answered()) AppStart.idle(0, done = answered) // a sync answer is there at once, before the events that follow it
        // The payload is the text after "(id," with the closing parenthesis removed:
        // "ServiceJSBridge.invokeCallbackHandler(5,{\"errMsg\":\"x\"})" yields {"errMsg":"x"}.
        return JSONObject(web.lastEvaluatedJavascript.substringAfter("($id,").removeSuffix(")"))
    }

    /** The service's sync call [event]: its answer. */
    private fun sync(service: AppService, event: String, params: String) = JSONObject(service.bridge.callSync(event, params)!!)

    /** The next event [event] the service hears: its data. */
    private fun heard(service: AppService, event: String): JSONObject {
        val web = shadowOf(service.webView.platform)
        val sent = { web.lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler('$event',") }
        if (!sent()) AppStart.idle(0, done = sent)
        // The data runs from after "'event'," to the last comma, so anything after the last comma
        // is dropped; this holds only while the data is followed by a further argument.
        return JSONObject(web.lastEvaluatedJavascript.substringAfter("'$event',").substringBeforeLast(","))
    }

    @Test
    fun theServiceStoresItsDataWithinTheLimitsCachesRequestsLoadsScriptsSubpackagesAndWorkersAndAddsPerformance() {
        // The stub store is stopped in finally even if an assertion fails.
        val store = AppletStart.store()
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0001").host
            // The host must have a service by now; !! fails the test if it does not.
            val service = host.appService!!

            // Storage, sync and async, read back both ways.
            assertEquals("setStorageSync:ok", sync(service, "setStorageSync", """{"key":"level","data":{"n":3}}""").getString("errMsg"))
            // The stored object comes back as JSON text in data, so it is compared as the string
            // {"n":3}.
            assertEquals("{\"n\":3}", call(service, "getStorage", """{"key":"level"}""", 1).getString("data"))
            assertEquals("setStorage:ok", call(service, "setStorage", """{"key":"name","data":"Ann"}""", 2).getString("errMsg"))
            assertEquals("Ann", sync(service, "getStorageSync", """{"key":"name"}""").getString("data"))
            val info = sync(service, "getStorageInfoSync", "{}")
            // The keys are compared as a set because their order is not fixed.
            assertEquals(setOf("level", "name"), List(info.getJSONArray("keys").length()) { info.getJSONArray("keys").getString(it) }.toSet())
            assertEquals(10240, info.getInt("limitSize"))
            // Past the 1 MB of one key, or without a key, nothing is stored.
            val big = JSONObject().put("key", "big").put("data", "x".repeat(600_000)).toString()
            assertEquals("setStorageSync:fail One stored key with its data may take at most 1 MB", sync(service, "setStorageSync", big).getString("errMsg"))
            // The failed set left nothing behind under "big".
            assertEquals("getStorageSync:fail data not found", sync(service, "getStorageSync", """{"key":"big"}""").getString("errMsg"))
            // The expected message "key is" is asserted exactly as the service words it.
            assertEquals("setStorageSync:fail key is", sync(service, "setStorageSync", """{"data":1}""").getString("errMsg"))
            // removeStorage answers with the value it removed.
            assertEquals("{\"n\":3}", call(service, "removeStorage", """{"key":"level"}""", 3).getString("data"))
            assertEquals("getStorageSync:fail data not found", sync(service, "getStorageSync", """{"key":"level"}""").getString("errMsg"))
            assertEquals("clearStorageSync:ok", sync(service, "clearStorageSync", "{}").getString("errMsg"))
            // After clearStorageSync, the async info lists no keys at all.
            assertEquals(0, call(service, "getStorageInfo", "{}", 4).getJSONArray("keys").length())

            // The request cache: kept by cacheId until deleted.
            assertEquals("addRequestCache:ok", call(service, "addRequestCache", """{"cacheId":"list","data":"[1,2]","maxAge":60000}""", 5).getString("errMsg"))
            // The cached entry is read back by its cacheId while it is within its maxAge of 60000.
            assertEquals("[1,2]", sync(service, "getRequestCache", """{"cacheId":"list"}""").getString("data"))
            assertEquals("deleteRequestCache:ok", call(service, "deleteRequestCache", """{"cacheId":"list"}""", 6).getString("errMsg"))
            // Only the fail prefix is checked, so the wording of the reason is free.
            assertTrue(sync(service, "getRequestCache", """{"cacheId":"list"}""").getString("errMsg").startsWith("getRequestCache:fail"))

            // The package's scripts, by path: those it has.
            val scripts = sync(service, "loadJsFiles", """{"paths":["utils/util.js","utils/none.js"]}""").getJSONArray("scripts")
            // Of the two paths, only the file the package has yields a script; the missing one is
            // left out without failing the call.
            assertEquals(1, scripts.length())
            // The script text must equal the stub package's file, which is read relative to the
            // test's working directory.
            assertEquals(File("stubs/appletstore/data/applets/fa0001/utils/util.js").readText(), scripts.getString(0))

            // A sub-package of the package the store served loads by name; one it lacks fails.
            val sub = call(service, "createLoadSubPackageTask", """{"moduleName":"moreLevels"}""", 11)
            // The task id equals the module name's String.hashCode(), so the same name always
            // gives the same id.
            assertEquals("moreLevels".hashCode(), sub.getInt("loadTaskId"))
            assertTrue(call(service, "createLoadSubPackageTask", """{"moduleName":"bonus"}""", 12).getString("errMsg").startsWith("createLoadSubPackageTask:fail"))

            // A worker: its script loads in a web view of its own; a message sent before it loaded waits for it.
            service.bridge.call("createWorker", """{"workerId":1,"scriptPath":"workers/index.js"}""", "13")
            // The worker's web view is held in a lazy delegate field, reached by reflection;
            // .value forces it into existence.
            val worker = ReflectionHelpers.getField<Lazy<FinWebView>>(WorkerRegistry.getRegistry(host).get(1)!!, "webView\$delegate").value
            val workerPage = shadowOf(worker.platform)
            // The worker page is HTML loaded with a base URL whose script tag points at the
            // worker's script path.
            assertTrue(workerPage.lastLoadDataWithBaseURL.data.contains("src=\"workers/index.js\""))
            assertEquals("postMessageToWorker:ok", call(service, "postMessageToWorker", """{"workerId":1,"round":2}""", 14).getString("errMsg"))
            // The accepted message has not been evaluated yet, because the worker page has not
            // finished loading.
            assertEquals(null, workerPage.lastEvaluatedJavascript)
            // Calling onPageFinished by hand stands in for the page load Robolectric never
            // completes.
            workerPage.webViewClient.onPageFinished(worker.platform, workerPage.lastLoadDataWithBaseURL.baseUrl)
            // createWorker is answered only once the worker page has loaded, with the worker's id.
            assertEquals(1, answer(service, 13).getInt("workerId"))
            AppStart.idle(0) { workerPage.lastEvaluatedJavascript != null }
            // The queued message is delivered as a javascript: URL passing the params, without
            // workerId, to onWorkerMessage.
            assertEquals("javascript:window.WorkerBridge.subscribeHandler('onWorkerMessage', {\"round\":2})", workerPage.lastEvaluatedJavascript)
            (workerPage.getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsInterface).handleAction("postWorkerMessage", """{"score":7}""")
            val fromWorker = heard(service, "onWorkerMessage")
            // The service receives the worker's data with the workerId added.
            assertEquals(1, fromWorker.getInt("workerId"))
            assertEquals(7, fromWorker.getInt("score"))
            assertEquals("terminateWorker:ok", call(service, "terminateWorker", """{"workerId":1}""", 15).getString("errMsg"))
            assertTrue(workerPage.wasDestroyCalled()) // a terminated worker's web view stops running its script
            // Once terminated, the id is unknown, so posting to it fails.
            assertTrue(call(service, "postMessageToWorker", """{"workerId":1}""", 16).getString("errMsg").startsWith("postMessageToWorker:fail"))

            // The console is for debug applets only; performance entries reach the applet's list.
            assertTrue(call(service, "initVConsole", "{}", 7).getString("errMsg").startsWith("initVConsole:fail"))
            val entry = """{"performances":[{"entryType":"custom","name":"levelLoaded","duration":12,"startTime":1}]}"""
            assertEquals("addPerformance:ok", call(service, "addPerformance", entry, 8).getString("errMsg"))
            // The entry is checked by name in the host context's performance list.
            assertTrue(host.getFinContext().performanceManager.getPerformanceList().any { it.name == "levelLoaded" })
            // Params without a performances list are rejected.
            assertTrue(call(service, "addPerformance", "{}", 9).getString("errMsg").startsWith("addPerformance:fail"))
            assertEquals("preloadWebview:ok", call(service, "preloadWebview", "{}", 10).getString("errMsg"))

            // An unknown sync API is answered with "not supported" rather than a null.
            assertEquals("noSuchApiSync:fail not supported", sync(service, "noSuchApiSync", "{}").getString("errMsg"))
        } finally {
            store.stop()
        }
    }

    @Test
    fun theServiceRequestsDownloadsUploadsAndTalksOverAWebSocketWithALoopbackServer() {
        val store = AppletStart.store()
        val server = MockWebServer()
        // The dispatcher answers by path, so requests may arrive in any order; any other path gets
        // a 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/scores" -> MockResponse().setBody("""{"top":9}""").addHeader("X-Count", "1")
                "/files/level.bin" -> MockResponse().setBody("LEVEL-DATA")
                "/upload" -> MockResponse().setBody("stored ${request.body.clone().readUtf8().contains("LEVEL-DATA")}")
                "/socket" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send("echo:$text") }
                    // The server answers the close with the same code and reason, which is how
                    // 1000 and "bye" come back in onSocketClose.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
                })
                else -> MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        try {
            AppletStart.initAndBindTheRuntimesService()
            val host = AppletStart.startBehindTheCheck("fa0001").host
            val service = host.appService!!

            // The data object is sent as the JSON body of the POST, and header entries become
            // request headers.
            val reply = call(service, "request", """{"url":"${server.url("/scores")}","method":"POST","data":{"user":"ann"},"header":{"X-Game":"puzzle"}}""", 1)
            assertEquals(200, reply.getInt("statusCode"))
            assertEquals("""{"top":9}""", reply.getString("data"))
            assertEquals("1", reply.getJSONObject("header").getString("X-Count"))
            // takeRequest returns requests in arrival order, so this is the POST just made.
            val sent = server.takeRequest()
            assertEquals("POST", sent.method)
            assertEquals("""{"user":"ann"}""", sent.body.readUtf8())
            assertEquals("puzzle", sent.getHeader("X-Game"))
            // The Referer carries the applet's id as a path segment.
            assertTrue(sent.getHeader("Referer")!!.contains("/fa0001/"))

            val download = call(service, "downloadFile", """{"url":"${server.url("/files/level.bin")}"}""", 2)
            val path = download.getString("tempFilePath")
            assertTrue(path.startsWith("finfile://tmp_"))
            assertEquals("LEVEL-DATA", File(host.appConfig.getFinFileAbsolutePath(host.activity, path)).readText())
            // The download's request is drained so the next takeRequest returns the upload.
            server.takeRequest()

            // The file just downloaded is uploaded, and formData fields go as extra multipart
            // parts.
            val upload = call(service, "uploadFile", """{"url":"${server.url("/upload")}","filePath":"$path","name":"level","formData":{"round":"2"}}""", 3)
            assertEquals("stored true", upload.getString("data"))
            assertTrue(server.takeRequest().body.readUtf8().contains("name=\"round\""))

            // Mistakes and a server that isn't there answer the call's failure.
            assertTrue(call(service, "request", "{}", 4).getString("errMsg").startsWith("request:fail"))
            // An upload of a temp path that does not exist fails.
            assertTrue(call(service, "uploadFile", """{"url":"${server.url("/upload")}","filePath":"finfile://tmp_none"}""", 5).getString("errMsg").startsWith("uploadFile:fail"))
            // Starting and then shutting down a server gives a URL whose port nothing listens on.
            val closed = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0); shutdown() }
            assertTrue(call(service, "request", """{"url":"${closed.url("/scores")}"}""", 6).getString("errMsg").startsWith("request:fail"))

            // The WebSocket: connect, send and hear the echo, close.
            val socket = server.url("/socket").toString().replace("http:", "ws:")
            assertEquals("createSocketTask:ok", call(service, "createSocketTask", """{"socketTaskId":"s1","url":"$socket"}""", 7).getString("errMsg"))
            assertEquals("s1", heard(service, "onSocketOpen").getString("socketId"))
            assertEquals("operateSocketTask:ok", call(service, "operateSocketTask", """{"socketTaskId":"s1","operationType":"send","data":"hello"}""", 8).getString("errMsg"))
            assertEquals("echo:hello", heard(service, "onSocketMessage").getString("data"))
            assertEquals("operateSocketTask:ok", call(service, "operateSocketTask", """{"socketTaskId":"s1","operationType":"close","code":1000,"reason":"bye"}""", 9).getString("errMsg"))
            val close = heard(service, "onSocketClose")
            assertEquals(1000, close.getInt("code"))
            assertEquals("bye", close.getString("reason"))
            // After the close, the task id no longer accepts sends.
            assertTrue(call(service, "operateSocketTask", """{"socketTaskId":"s1","operationType":"send","data":"late"}""", 10).getString("errMsg").startsWith("operateSocketTask:fail"))
        } finally {
            // The server is shut down before the store, and both run even on failure.
            server.shutdown()
            store.stop()
        }
    }
}
