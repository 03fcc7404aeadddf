/*
 * Flat JSON form of a card; Moshi's reflective Kotlin adapter uses these capitalized property
 * names as the JSON keys.
 */
package com.talnotro.kulhydrat.model

data class ObjectCardDto(

    val Title: String,
    val UnitOfMeasurement: String,
    val Amount: Double,
    val CarbohydrateAmount: Double,
    val ImageData: String?
)
