/*
 * Hosts the Compose UI and sets the application's openNotifications flag when an intent carries a
 * true "open_notifications" extra, both on first creation and on later intents.
 */
package com.dorvevex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as FishingApplication
        openNotifications(intent)
        setContent { FishingApp(app) }
    }

    // A tap on a phone notification reaches a running activity here (SINGLE_TOP).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent as the activity's current one, so later reads of intent return it
        // and not the intent that first started the activity.
        setIntent(intent)
        openNotifications(intent)
    }

    private fun openNotifications(intent: Intent?) {
        if (intent?.getBooleanExtra("open_notifications", false) == true) {
            (application as FishingApplication).openNotifications.value = true
        }
    }
}
