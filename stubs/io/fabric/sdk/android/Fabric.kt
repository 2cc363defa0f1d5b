// Stand-in for the Fabric SDK's entry point (not served by any reachable registry): it keeps the
// kits it was started with and reports nothing.
package io.fabric.sdk.android

import android.content.Context

open class Kit

class Fabric private constructor(val kits: List<Kit>) {
    companion object {
        var singleton: Fabric? = null

        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(kits.toList()).also { singleton = it }
    }
}
