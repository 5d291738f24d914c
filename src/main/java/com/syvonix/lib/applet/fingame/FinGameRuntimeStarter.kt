/*
 * Receives the loader's connect callback and launches the game. onConnected copies the launch
 * Bundle, adds the package content path, writes the ftpkg.json manifest there and only then calls
 * launch with a FinGameRuntimeHandleImpl, which it keeps for gameHandle and dispose.
 */
package com.syvonix.lib.applet.fingame

import android.os.Bundle
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.game.GameEngine
import com.syvonix.lib.game.GameLoader
import org.json.JSONObject
import java.io.File

class FinGameRuntimeStarter(
    private val host: Host,
    private val launchBundle: Bundle
) : GameLoader.ConnectCallback, GameLoader.LoadCallback {

    private var runtimeHandle: FinGameRuntimeHandleImpl? = null

    /**
     * Null until onConnected has run, and again after dispose.
     */
    val gameHandle: GameEngine?
        get() = runtimeHandle?.getFinGameHandle()

    fun dispose() {
        runtimeHandle?.destroyGame()
        runtimeHandle = null
    }

    override fun onConnected(launcher: GameLoader) {
        val packageFile = host.context.packageManager.sourceFile.parentFile!!

        val bundle = Bundle(launchBundle)
        val packageContentPath = "${packageFile.absolutePath}/source"
        bundle.putString(
            "rt_package_content_path",
            packageContentPath
        )
        writePackageManifest(packageContentPath)

        val handle = FinGameRuntimeHandleImpl(host, launcher, bundle)
        runtimeHandle = handle
        launcher.launch(host.activity, bundle, handle)
    }

    private fun writePackageManifest(packageContentPath: String) {
        val packages = host.finAppInfo.packages
        val json = JSONObject()
        if (packages != null) {
            // Maps each package root to {"name": name}; packages without a root are skipped and a
            // repeated root keeps the last name.
            for (package0 in packages) {
                val root = package0.root
                if (root.isNullOrEmpty()) {
                    continue
                }
                json.put(package0.root, JSONObject().apply { put("name", package0.name) })
            }
        }
        val file = File("$packageContentPath/ftpkg.json")
        // Undoes the \/ escaping in the JSON text, so a root "a/b" is written as a/b.
        file.writeText(json.toString().replace("\\/", "/"))
    }

    override fun onLoaded(engine: GameEngine) {

    }

    override fun onError(err: Throwable?) {
        err?.printStackTrace()
    }

}
