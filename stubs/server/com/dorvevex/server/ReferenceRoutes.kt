// Part of the stand-in for the app's backend (stubs/server): reference lists of species and lure types.
package com.dorvevex.server

import org.json.JSONObject

// Ids 1–8 are the species the app has art for (FishArt), in that order.
val fishSpecies = listOf(
    "Щука", "Окунь", "Судак", "Лещ", "Плотва", "Сом", "Жерех", "Налим",
    "Карп", "Карась", "Язь", "Голавль", "Форель", "Хариус", "Линь", "Ёрш",
)

val lureTypes = listOf(
    "Воблер", "Блесна вращающаяся", "Блесна колеблющаяся", "Силиконовая приманка", "Балансир",
    "Мормышка", "Поплавочная снасть", "Фидер", "Твистер", "Джиг-головка", "Живец", "Червь",
)

internal fun StubServer.referenceRoutes() {
    // Top-level arrays: the app keeps the text and parses it with JSONArray.
    route("GET", "reference/fish-species") { call ->
        call.account
        ok(jsonArray(fishSpecies.mapIndexed { i, name ->
            JSONObject().put("id", i + 1).put("localized_name_ru", name).put("active", true)
        }))
    }
    route("GET", "reference/lure-types") { call ->
        call.account
        ok(jsonArray(lureTypes.mapIndexed { i, name ->
            JSONObject().put("id", i + 1).put("name_ru", name).put("active", true)
        }))
    }
}
