/*
 * Groups a versioned rules text: its titles, description, statutory statement and ordered
 * sections.
 */
package com.dorvevex.app

data class RecommendationRules(
    val version: String,
    val title: String,
    val description: String,
    val statutoryStatement: String,
    val sections: List<RecommendationRuleSection>,
)
