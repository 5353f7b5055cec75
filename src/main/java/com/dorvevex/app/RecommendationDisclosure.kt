/*
 * Shows a recommendation-technology notice as a tappable link, followed by a button that opens a
 * full-screen dialog with the rules read from a bundled asset. The rules are read by
 * loadRecommendationRules off the main thread, and only while the dialog is open. The result is
 * kept as RecommendationRules with its sections. The composable's local state ties the pieces
 * together: open survives recreation, incrementing attempt restarts the load, and siteFailed
 * reports a failed browser launch both under the notice and inside the dialog.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * The loader rejects any asset whose notice field differs from this exact string, so the linked
 * text and the asset must match character for character.
 */
const val RECOMMENDATION_NOTICE = "На информационном ресурсе применяются рекомендательные технологии"

// Parses and validates the bundled rules: size limits, the exact notice text and non-blank fields.
internal fun loadRecommendationRules(read: () -> ByteArray): RecommendationRules {
    val data = read()
    // Accepts 1 to 65,536 bytes; an empty or larger file fails with IllegalArgumentException
    // before any parsing.
    require(data.size in 1..<65_537)
    // Malformed JSON, a missing key or a wrong value type throws here or in the getters below, and
    // the caller treats every exception as a load failure.
    val json = JSONObject(data.toString(Charsets.UTF_8))
    require(json.getString("notice") == RECOMMENDATION_NOTICE)
    val sections = json.getJSONArray("sections").also {
        // Allows 1 to 20 sections; each section's paragraphs get the same 1 to 20 bound.
        require(it.length() in 1..<21)
    }
    return RecommendationRules(
        version = json.getString("version").nonEmpty(),
        title = json.getString("title").nonEmpty(),
        description = json.getString("description").nonEmpty(),
        statutoryStatement = json.getString("statutoryStatement").nonEmpty(),
        sections = (0 until sections.length()).map { index ->
            val section = sections.getJSONObject(index)
            val paragraphs = section.getJSONArray("paragraphs").also { require(it.length() in 1..<21) }
            RecommendationRuleSection(
                title = section.getString("title").nonEmpty(),
                paragraphs = (0 until paragraphs.length()).map { paragraphs.getString(it).nonEmpty() },
            )
        },
    )
}

/**
 * Returns the string unchanged if it has any non-whitespace character; otherwise require throws
 * and the whole load fails, so "  " is rejected just like "".
 */
private fun String.nonEmpty(): String {
    require(isNotBlank())
    return this
}

@Composable
fun RecommendationDisclosure() {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Only open is saved across recreation; rules and the other flags use plain remember and
    // reset, so a reopened dialog after recreation reads the asset again.
    var open by rememberSaveable { mutableStateOf(false) }
    var rules by remember { mutableStateOf<RecommendationRules?>(null) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    var siteFailed by remember { mutableStateOf(false) }
    // siteFailed is cleared first so a successful launch hides an earlier error; any exception
    // from openUri sets it instead of propagating.
    fun openSite(url: String) {
        siteFailed = false
        try {
            uriHandler.openUri(url)
        } catch (e: Exception) {
            siteFailed = true
        }
    }

    val siteLinkStyles = TextLinkStyles(
        SpanStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
        ),
    )
    val recommendationSiteUrl = "https://fishing-app.example/legal/recommendations/"

    Text(
        buildAnnotatedString {
            withLink(
                LinkAnnotation.Url(
                    url = recommendationSiteUrl,
                    styles = siteLinkStyles,
                    ) {
                        // The link's own listener routes the click through openSite, so a failed
                        // launch is caught and shown as text.
                        openSite(recommendationSiteUrl)
                    },
                ) {
                    append(RECOMMENDATION_NOTICE)
                }
            },
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
    )
    TextButton(
        onClick = {
            siteFailed = false
            open = true
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Правила рекомендаций") }
    // While closed, only the notice, the button and any browser error render; returning here keeps
    // the load effect and the dialog out of composition.
    if (!open) {
        if (siteFailed) Text("Не удалось открыть браузер.", Modifier.padding(horizontal = 20.dp))
        return
    }
    // Keyed on attempt, the load reruns when Retry increments it, and also on every reopen,
    // because the effect left composition when the dialog closed.
    LaunchedEffect(attempt) {
        // Clearing failed first shows the loading text during a retry, since rules is still null
        // after the failed run.
        failed = false
        try {
            rules = withContext(Dispatchers.IO) { loadRecommendationRules { context.assets.open("recommendation-rules.json").use { it.readBytes() } } }
        } catch (error: Exception) {
            // Cancellation, such as closing the dialog mid-load, is rethrown so the coroutine ends
            // normally instead of being recorded as a failure.
            if (error is CancellationException) throw error
            rules = null
            failed = true
        }
    }
    Dialog(onDismissRequest = { open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TextButton(onClick = { open = false }) { Text("Закрыть") }
                Text("Рекомендательные технологии", Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Copying the delegated state into a local lets the else branch smart-cast it
                    // to non-null.
                    val value = rules
                    // failed is tested before rules so the error view wins; rules is null whenever
                    // failed is set, so null without failed means still loading.
                    if (failed) {
                        Text("Не удалось открыть правила. Попробуйте снова.")
                        TextButton(onClick = { attempt++ }) { Text("Повторить") }
                    } else if (value == null) {
                        Text("Открываем правила…")
                    } else {
                        Text(value.statutoryStatement)
                        Text(value.description)
                        Text("Редакция ${value.version}", style = MaterialTheme.typography.bodySmall)
                        value.sections.forEach { section ->
                            Text(section.title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
                            section.paragraphs.forEach { Text(it) }
                        }
                    }
                    // These buttons sit outside the state branches, so they appear during loading
                    // and on error as well.
                    TextButton(onClick = { openSite(recommendationSiteUrl) }) { Text("Сайт") }
                    TextButton(
                        onClick = {
                        openSite("https://fishing-app.example/contacts/")
                        }
                    ) { Text("Контакты") }
                    // The same siteFailed flag drives the message under the notice, so an error
                    // set here still shows there after the dialog closes.
                    if (siteFailed) {
                        Text("Не удалось открыть браузер. Попробуйте открыть fishing-app.example в другом браузере.")
                    }
                }
            }
        }
    }
}
