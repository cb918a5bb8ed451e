// Stand-in for the Mobile Ads SDK's ad request, which can't run here: it only holds the test
// devices it was built with.
package com.google.android.gms.ads

class AdRequest private constructor(val testDevices: List<String>) {
    class Builder {
        private val testDevices = mutableListOf<String>()

        fun addTestDevice(deviceId: String): Builder {
            testDevices.add(deviceId)
            return this
        }

        fun build() = AdRequest(testDevices.toList())
    }

    companion object {
        const val DEVICE_ID_EMULATOR = "emulator"
    }
}
