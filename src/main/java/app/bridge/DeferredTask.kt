/*
 * Kills the current process by its own pid when kind is 1; other kinds do nothing.
 */
package app.bridge

import android.os.Process

/** Work posted to run later: [kind] 1 ends the app's process. */
class DeferredTask(@JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> Process.killProcess(Process.myPid())
        }
    }
}
