package com.dorvevex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** AdvisorEntry while recommendations are suspended: nothing else of the advisor is offered. */
val AdviceSuspendedContent: @Composable ColumnScope.() -> Unit = {
    ExperienceHeading("Следующий шаг", "Советы", "Условия и ваш опыт. Подсказка с понятной причиной.")
    Text(RECOMMENDATIONS_SUSPENDED_MESSAGE)
}

/** AdvisorEntry until the advisor availability is known, from the cache or the server. */
val AdviceDefaultContent: @Composable ColumnScope.() -> Unit = {
    ExperienceHeading("Следующий шаг", "Советы", "Условия и ваш опыт. Подсказка с понятной причиной.")
    Text("Проверяем, какой советник доступен для аккаунта…")
    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
}
