package com.dorvevex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Both buttons stay disabled while an action is busy or while library reconciliation is pending,
 * so neither can start twice or run during sync. A server document flagged deleted is shown the same
 * as a missing one.
 */
@Composable
fun WaterRecoveryCard(row:CacheEntry,document:JSONObject?,scope:CoroutineScope,repo:JournalRepository,kind:String,id:String,session:Session,app:FishingApplication,recoveryPending:State<String?>,busy:MutableState<Boolean>,notice:MutableState<String?>){Column(Modifier.padding(16.dp)){Text(row.value,style=MaterialTheme.typography.titleMedium);Text("Данные устройства сохранены полностью. Новая копия приватна и учитывается в лимитах тарифа.");Text(when{recoveryPending.value!=null->"Идёт сверка библиотеки. Дождитесь завершения синхронизации.";document!=null&&!document.optBoolean("deleted")->"На сервере: ${document.getJSONObject("payload").optString("name")}";else->"На сервере запись отсутствует или удалена."});val enabled=!busy.value&&recoveryPending.value==null;Button(onClick={perform(scope,busy,notice){resolveWaterRecoveryKeepingLocal(repo,kind,id,session,app)}},enabled=enabled){ Text("Сохранить в библиотеку") };TextButton(onClick={perform(scope,busy,notice){resolveWaterRecoveryDiscardingLocal(repo,kind,id,session,app)}},enabled=enabled){ Text("Не отправлять заново") }}}
