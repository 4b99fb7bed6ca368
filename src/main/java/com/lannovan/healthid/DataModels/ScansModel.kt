/*
 * Carries one scan record: a temperature, five symptom flags, an id, en (which the history adapter
 * reads as epoch seconds), and the scanner's identity fields.
 */
package com.lannovan.healthid.DataModels

data class ScansModel(
        var id: Int,
        var en: Int,
        var timestamp: String,
        var temperature: Double,
        var dry_cough: Boolean,
        var fatigue: Boolean,
        var short_breath: Boolean,
        var sore_throat: Boolean,
        var eyes_red: Boolean,
        var scanner_name: String,
        var scanner_surname: String,
        var scanner_id: Int,
        var scanner_id_number: String
)
