// Stand-in for the Crashlytics crash-reporting kit (not served by any reachable registry).
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
