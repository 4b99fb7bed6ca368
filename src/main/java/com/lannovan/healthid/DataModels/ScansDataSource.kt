/*
 * Converts a JSONArray of scan objects into ScansModel instances in the same order as the array,
 * one model per element.
 */
package com.lannovan.healthid.DataModels

import org.json.JSONArray

class ScansDataSource {
    companion object{
        fun createDataSet(scans: JSONArray): ArrayList<ScansModel> {
            val list = ArrayList<ScansModel>()
            for(index in 0 until scans.length()){
                val scanObject = scans.getJSONObject(index)
                // Every key shown here must be present with a compatible type; otherwise org.json
                // throws a JSONException and the whole conversion stops. Note that the boolean
                // keys are passed in the constructor's order: dry_cough, fatigue, short_breath,
                // sore_throat, eyes_red.
                list.add(ScansModel(scanObject.getInt("id"),
                        scanObject.getInt("en"),
                        scanObject.getString("timestamp"),
                        scanObject.getDouble("temperature"),
                        scanObject.getBoolean("dry_cough"),
                        scanObject.getBoolean("fatigue"),
                        scanObject.getBoolean("short_breath"),
                        scanObject.getBoolean("sore_throat"),
                        scanObject.getBoolean("eyes_red"),
                        scanObject.getString("scanner_name"),
                        scanObject.getString("scanner_surname"),
                        scanObject.getInt("scanner_id"),
                        scanObject.getString("scanner_id_number")))
            }
            return list
        }
    }
}
