package com.dorvevex.app

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore allows only one active instance per file name in a process, so this stays a single
 * top-level delegate.
 */
internal val Context.sessionData by preferencesDataStore("session")

/**
 * Order matters: specific codes are checked before the generic status texts. An ApiFailure with
 * any other status, such as 3xx, falls through to the offline text.
 */
internal fun errorText(error: Throwable): String = when {
    error is ApiFailure && error.code == "recommendations_suspended" ->
        "Выдача персональных рекомендаций приостановлена."
    error is LocalVersionConflict ->
        "Запись обновилась на сервере. Вернитесь в журнал и откройте актуальную версию перед правкой."
    error is ApiFailure && error.code == "email_verification_required" ->
        "Подтвердите email по ссылке из письма."
    error is ApiFailure && error.status == 401 ->
        "Войдите снова. Локальные уловы сохранены."
    error is ApiFailure && error.code == "free_limit_exceeded" ->
        "Достигнут лимит бесплатного тарифа: 20 точек или 1 маршрут до 20 целей. Ваши данные сохранены."
    error is ApiFailure && error.code == "entitlement_required" ->
        "Эта возможность доступна в пробном периоде или по подписке."
    error is ApiFailure && error.status == 403 -> "Доступ ограничен сервером."
    error is ApiFailure && error.status == 429 -> "Слишком много запросов. Повторите позже."
    error is ApiFailure && error.status == 409 ->
        "Данные обновились. Обновите совет и повторите действие."
    error is ApiFailure && error.status >= 500 -> "Не удалось обработать запрос. Повторите ещё раз."
    error is ApiFailure && error.status in 400..499 ->
        "Проверьте данные. Действие не принято сервером."
    error is IllegalArgumentException -> "Проверьте поля формы и диапазоны значений."
    else -> "Нет связи с сервером. Локальные уловы сохранены; повторите позже."
}
