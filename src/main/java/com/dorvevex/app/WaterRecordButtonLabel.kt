/*
 * Shows one of two start-button labels, chosen by the record flag.
 */
package com.dorvevex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class WaterRecordButtonLabel(
    private val record: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading record.value inside the composable makes the label recompose and switch text as
        // soon as the flag changes.
        Text(if (record.value) "\u041d\u0430\u0447\u0430\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c \u043f\u0443\u0442\u0438" else "\u041d\u0430\u0447\u0430\u0442\u044c \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044e")
    }
}
