package com.oblarex.kids.cmk.foundation

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.oblarex.kids.cmk.foundation.i18n.KidsI18n
import com.oblarex.kids.cmk.stubs.AndroidKeyStoreStub
import com.oblarex.kids.cmk.stubs.GatewayStub
import org.junit.rules.ExternalResource

/**
 * The host of each app test: a fresh gateway stand-in on a free loopback port with
 * `GatewayClient` pointed at it by its setting, and the keystore stand-in installed. Every
 * activity it launched is closed after the test, so none carries into the next one.
 */
class CmkTestHost : ExternalResource() {
    lateinit var gateway: GatewayStub
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    val i18n: KidsI18n by lazy { KidsI18n(ApplicationProvider.getApplicationContext(), "en") }

    override fun before() {
        AndroidKeyStoreStub.install()
        gateway = GatewayStub.start(0)
        System.setProperty("cmk.gateway.url", gateway.url())
    }

    override fun after() {
        scenarios.forEach { it.close() }
        gateway.stop()
    }

    /** Starts MainActivity through its launcher intent with the given extras. */
    fun launch(vararg extras: Pair<String, Any>): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
    }

    fun t(key: String) = i18n.t(key)
}

/** Waits until a node shows [text] (background calls land on the main thread), then returns it. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring))[0]
}

/** Scrolls the page (where there is one) to the first node showing [text] and clicks it. */
fun ComposeTestRule.tap(text: String) {
    val node = awaitText(text)
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Every text, field value and content description on screen, dialogs included, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.children.flatMap { collect(it) }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { collect(it) }.filter { it.isNotBlank() }
}
