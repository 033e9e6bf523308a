// Device stand-in (not app code): what a phone does around the app and Robolectric leaves undone —
// the screen and a finger (through the Compose semantics tree), system dialogs, a SIM, the radio
// (Radio) and the system's part of starting and stopping services and delivering broadcasts.
package com.calvemex.app.device

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import android.view.View
import android.view.ViewGroup
import com.calvemex.app.MainActivity
import com.calvemex.app.SmsServerApp
import com.calvemex.app.service.SmsPollingService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.Shadows.shadowOf

class Phone(private val say: (String) -> Unit = {}) {
    /** A system dialog or screen waiting for the user's allow or deny. */
    class Question(val text: String, val answer: (allow: Boolean) -> Unit)

    val app = RuntimeEnvironment.getApplication() as SmsServerApp
    val questions = ArrayDeque<Question>()
    var service: ServiceController<SmsPollingService>? = null
        private set
    private var activityController: ActivityController<MainActivity>? = null
    private var startId = 0

    init {
        Radio.reset()
        // Each phone runs the app in a new process: the view-model factory that lifecycle caches
        // statically must not hand the previous application to this one's view models.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // One active SIM in slot 0.
        val sim = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
            .setDisplayName("SIM 1").setCarrierName("Stand-in Carrier").buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(sim)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    val activity: MainActivity get() = checkNotNull(activityController).get()

    /** Opens the app from the launcher. */
    fun launch(): Phone {
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Lets [seconds] of real time pass while the system does its part. */
    fun settle(seconds: Double = 0.3) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            systemWork()
            Thread.sleep(25)
        } while (System.nanoTime() < end)
    }

    // A boot here is only the broadcast sent into the running app. A real device starts a new
    // process first, so in-memory state carries over here, unlike on a phone.
    fun boot() = app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

    private fun systemWork() {
        val shadowApp = shadowOf(app)
        while (shadowApp.nextStoppedService != null) {
            // A stopped service's foreground notification goes with it.
            service?.let { app.getSystemService(NotificationManager::class.java).cancel(shadowOf(it.destroy().get()).lastForegroundNotificationId) }
            service = null
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // Every started-service intent runs as SmsPollingService, whatever component it names,
            // and reuses the one controller while it lives. Android starts the component the
            // intent names.
            val controller = service ?: Robolectric.buildService(SmsPollingService::class.java, intent).create()
            service = controller
            // Start flags are always 0, and startId keeps counting across service instances.
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        Radio.transmit(app).forEach { sms ->
            val result = if (Radio.resultCode == Activity.RESULT_OK) "sent" else "failed (code ${Radio.resultCode})"
            say("radio: SMS to ${sms.recipient} in ${sms.parts.size} part(s) $result")
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            openSystemScreen(intent)
        }
    }

    /** The system's permission dialog, answered the way the system returns its result. */
    private fun askForPermissions(request: Intent) {
        val names = request.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
        ask("Allow SMS Server to use ${names.joinToString { it.substringAfterLast('.') }}?") { allow ->
            if (allow) grant(*names) else shadowOf(app).denyPermissions(*names)
            val results = names.map { app.checkSelfPermission(it) }.toIntArray()
            val data = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data)
        }
    }

    private fun openSystemScreen(intent: Intent) {
        // Activities that match no case here are only logged and never started.
        when (intent.action) {
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->
                ask("System screen \"Install unknown apps\" for ${intent.data}: allow this source?") { allow ->
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(allow)
                }
            // The installer is only reported and nothing is installed. Android would start an
            // activity to handle this intent.
            Intent.ACTION_VIEW -> {
                val readable = intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
                say("system installer: got ${intent.data} (${intent.type}, read permission ${if (readable) "granted" else "missing"})")
            }
            "android.content.pm.action.REQUEST_PERMISSIONS" -> askForPermissions(intent)
            else -> say("system: activity started: $intent")
        }
    }

    private fun ask(text: String, answer: (Boolean) -> Unit) {
        questions.addLast(Question(text, answer))
        say("dialog: $text (allow/deny)")
    }

    /** Answers the oldest open dialog. */
    fun answer(allow: Boolean) {
        val question = questions.removeFirstOrNull() ?: return say("no dialog is open")
        question.answer(allow)
        settle()
    }

    // The screen, read and touched through the Compose semantics tree.

    private fun composeRoot(view: View = activity.window.decorView): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        composeRoot()?.semanticsOwner?.rootSemanticsNode?.let(::walk)
        return all
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The screen's texts after pending main-thread work, a node a line; each text field shows its label and value. */
    fun screen(): String = run { shadowOf(Looper.getMainLooper()).idle(); nodes() }.mapNotNull { node ->
        val texts = node.texts().joinToString(" ")
        val editable = node.config.getOrNull(SemanticsProperties.EditableText)
        val toggle = node.config.getOrNull(SemanticsProperties.ToggleableState)
        val selected = node.config.getOrNull(SemanticsProperties.Selected)
        val clickable = node.config.getOrNull(SemanticsActions.OnClick) != null
        when {
            editable != null -> "$texts: \"$editable\""
            toggle != null -> "[${if (toggle == ToggleableState.On) "on" else "off"}] $texts"
            selected != null -> "(${if (selected) "x" else " "}) $texts"
            texts.isEmpty() -> null
            clickable -> "[$texts]"
            else -> texts
        }
    }.joinToString("\n")

    fun notifications(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}"
        }

    /** Taps the node whose text is [text], or else the first whose text holds it. */
    fun tap(text: String) {
        val clickable = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = clickable.firstOrNull { n -> n.texts().any { it == text } }
            ?: clickable.firstOrNull { n -> n.texts().any { it.contains(text) } }
            ?: error("Nothing to tap shows \"$text\"")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** Replaces the text of the field labelled [label]. */
    fun type(label: String, value: String) {
        val node = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it == label }
        } ?: error("No text field is labelled \"$label\"")
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        settle()
    }

    fun savePng(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        val RUNTIME_PERMISSIONS = arrayOf(
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
}
