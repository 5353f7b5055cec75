/*
 * Draws a license viewer screen from state holders that the caller owns and passes in: the loaded
 * documents, the chosen document id, a load failure flag, a retry counter and export flags.
 * Composition only reads these holders, and click handlers write to them. The screen shows a retry
 * prompt on failure, a spinner while documents is null, a list of document buttons when nothing
 * valid is selected, or one document. A document is shown as selectable text, or with a save
 * action when it has a download name. The back helper clears a selection before it closes the
 * screen.
 */
package com.dorvevex.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

/**
 * Owns none of its state, so any code holding the same holders sees and changes the same screen.
 */
internal class ThirdPartyLicensesContent(
    private val selected: MutableState<String?>,
    private val open: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val documents: MutableState<List<LicenseDocument>?>,
    private val pendingSourceId: MutableState<String?>,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val saving: MutableState<Boolean>,
    private val exportNotice: MutableState<String>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TextButton(onClick = { thirdPartyLicensesBack(selected, open) }) {
                    BackButtonLabel(selected = selected)
                }
                Text(
                    "Лицензии компонентов",
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                )
                // Failure is checked before documents, so the error wins even when a list is
                // already loaded. Retry only increments attempt. The screen leaves this branch
                // only when something else sets failed back to false.
                if (failed.value) {
                    Text("Не удалось открыть тексты лицензий.")
                    TextButton(onClick = {
                        attempt.intValue++
                    }) {
                        RetryButtonLabel()
                    }
                    return
                }
                val loaded = documents.value
                if (loaded == null) {
                    CircularProgressIndicator()
                    return
                }
                // Document is null both when nothing is selected and when the selected id is not
                // in the list. For example, a selection of "x" with no such id falls back to the
                // button list.
                val document = loaded.firstOrNull { it.id == selected.value }
                // Keyed by the selection so the scroll position resets when switching documents.
                key(selected.value) {
                    // weight(1f) gives the scrolling column only the height left below the title,
                    // so verticalScroll gets bounded constraints.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (document == null) {
                            loaded.forEach { item ->
                                OutlinedButton(
                                    onClick = {
                                        selected.value = item.id
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    DocumentButtonLabel(document = item)
                                }
                            }
                            // Returns from the inner Column lambda only, ending this column's
                            // content for the list case.
                            return@Column
                        }
                        Text(document.title, style = MaterialTheme.typography.titleMedium)
                        // A null downloadName means the text is shown inline, and a non-null one
                        // switches to the export action.
                        if (document.downloadName == null) {
                            SelectionContainer { Text(document.text) }
                            return@Column
                        }
                        Text(
                            "Исходный список Public Suffix List, используемый OkHttp 4.12.0, " +
                                "доступен без интернета. Его можно сохранить на устройстве.",
                        )
                        // Blocks a second launch. For example, with saving false but
                        // pendingSourceId set to this document's id, the button stays disabled.
                        val actionEnabled = !saving.value && pendingSourceId.value == null
                        Button(
                            enabled = actionEnabled,
                            onClick = {
                                exportNotice.value = ""
                                pendingSourceId.value = document.id
                                try {
                                    // The notice is cleared and pendingSourceId set before
                                    // launching, so the button is disabled as soon as the picker
                                    // is requested.
                                    save.launch(document.downloadName)
                                } catch (ex: RuntimeException) {
                                    // CancellationException is a RuntimeException, so it is
                                    // rethrown to keep cancellation from being treated as a picker
                                    // failure.
                                    if (ex is CancellationException) throw ex
                                    // Clearing the pending id re-enables the button, so the user
                                    // can try again after the message.
                                    pendingSourceId.value = null
                                    exportNotice.value = "Не удалось открыть выбор файла. Попробуйте снова."
                                }
                            },
                        ) { Text(if (saving.value) "Сохраняем…" else "Сохранить файл") }
                        // Blank means no message, and each tap on the save button clears the
                        // notice first.
                        if (exportNotice.value.isNotBlank()) Text(exportNotice.value)
                    }
                }
            }
        }
    }
}

// Back first leaves an open document, then closes the dialog.
internal fun thirdPartyLicensesBack(selected: MutableState<String?>, open: MutableState<Boolean>) {
    // Either closes the open document or hides the screen, never both in one call.
    if (selected.value != null) selected.value = null else open.value = false
}

/**
 * The label follows the same selected check as thirdPartyLicensesBack, so it names the action a
 * tap will take.
 */
@Composable
private fun RowScope.BackButtonLabel(selected: MutableState<String?>) = Text(if (selected.value != null) "К списку" else "Закрыть")

/**
 * Declared on RowScope because button content lambdas run in a RowScope.
 */
@Composable
private fun RowScope.RetryButtonLabel() = Text("Повторить")

/**
 * Shows the document title, which is the only text on each list button.
 */
@Composable
private fun RowScope.DocumentButtonLabel(document: LicenseDocument) = Text(document.title)
