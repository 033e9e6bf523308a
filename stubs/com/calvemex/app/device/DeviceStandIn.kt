// Device stand-in (not app code): starts the app as a phone would, under Robolectric, and lets a
// person use it by commands, one a line, from the file named by -Ddevice.script or from standard
// input. stubs/run-app.sh starts it; the README lists the commands.
package com.calvemex.app.device

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceStandIn {
    @Test
    fun run() {
        val phone = Phone { println("  * $it") }
        println("> booting SmsServerApp and opening MainActivity")
        phone.launch()
        val input = System.getProperty("device.script")?.takeIf { it.isNotBlank() }?.let { File(it).bufferedReader() }
            ?: System.`in`.bufferedReader()
        for (raw in input.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "show" -> {
                        phone.settle()
                        println(phone.screen().prependIndent("  | "))
                        phone.notifications().forEach { println("  notification: $it") }
                    }
                    "tap" -> phone.tap(rest)
                    "type" -> phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
                    "wait" -> phone.settle(rest.toDouble())
                    "allow", "deny" -> phone.answer(command == "allow")
                    "radio" -> rest.substringAfter("fail").trim().split(' ').let { codes ->
                        Radio.resultCode = if (rest == "ok") Activity.RESULT_OK else codes[0].toInt()
                        Radio.errorCode = codes.getOrNull(1)?.toInt() ?: -1
                    }
                    "boot" -> phone.boot().also { phone.settle() }
                    "png" -> phone.savePng(File(rest)).also { println("  saved $rest") }
                    "quit" -> break
                    else -> println("  unknown command; use show, tap TEXT, type LABEL = VALUE, wait SECONDS, allow, deny, radio ok|fail CODE [ERROR], boot, png FILE, quit")
                }
            } catch (e: Exception) {
                println("  ! ${e.message}")
            }
        }
        phone.service?.destroy()
    }
}
