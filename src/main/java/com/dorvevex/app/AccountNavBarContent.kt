/*
 * Draws a bottom navigation bar with five fixed destinations. It marks as selected the item whose
 * route matches the current back stack entry, and it navigates to an item's route when tapped.
 * Each icon comes from VodoIcon, keyed by route, and each label is held to one line.
 */
package com.dorvevex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AccountNavBarContent(nav: NavHostController, entryState: State<NavBackStackEntry?>) {
    // Each pair is a route and its label, and the list order sets the bar order. A route must
    // match its NavHost destination route exactly, or its item is never shown as selected.
    val items = listOf("map" to "Карта", "routes" to "Маршруты", "journal" to "Журнал", "advice" to "Советы", "account" to "Профиль")
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
        items.forEach { (route, label) ->
            val selected = entryState.value?.destination?.route == route
            // popUpTo("map") pops the stack back to the map entry, which stays, so switching tabs
            // does not keep growing the stack. launchSingleTop stops a tap on the current tab from
            // stacking a second copy.
            NavigationBarItem(selected = selected, onClick = { nav.navigate(route) { popUpTo("map"); launchSingleTop = true } }, icon = { AccountNavItemIcon(route) }, label = { AccountNavItemLabel(label) }, colors = NavigationBarItemDefaults.colors(selectedIconColor = MaterialTheme.colorScheme.primary, selectedTextColor = MaterialTheme.colorScheme.primary, indicatorColor = MaterialTheme.colorScheme.primaryContainer))
        }
    }
}

@Composable
private fun AccountNavItemIcon(route: String) = VodoIcon(if (route == "advice") "recommendations" else route)

@Composable
private fun AccountNavItemLabel(label: String) = Text(label, maxLines = 1)
