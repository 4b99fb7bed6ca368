/*
 * Data class holding one screening entry, with temperature and symptom answers kept as strings and
 * uploaded as a flag.
 */
package com.lannovan.healthid.DataModels

data class ScreeningModel(
    var scannedName: String,
    var timestamp: Long,
    var temperature: String,
    var dry_cough: String,
    var fatigue: String,
    var short_breath: String,
    var sore_throat: String,
    var eyes_red: String,
    var uploadURL: String,
    var uploaded: Boolean
    )
