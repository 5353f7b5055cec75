/*
 * Holds one titled section of rules as an ordered list of paragraphs.
 */
package com.dorvevex.app

data class RecommendationRuleSection(
    val title: String,
    val paragraphs: List<String>,
)
