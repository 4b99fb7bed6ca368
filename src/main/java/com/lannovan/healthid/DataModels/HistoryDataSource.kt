/*
 * Builds ScansModel objects from a map whose keys are slash-separated strings, reading each field
 * by its position counted back from the end of the key. The map's Boolean values are never read.
 */
package com.lannovan.healthid.DataModels

import android.util.Log

class HistoryDataSource {
    companion object{
        fun createDataSet(scans: Map<String,Boolean>): ArrayList<ScansModel> {
            val list = ArrayList<ScansModel>()
            for(s in scans){
                var scanArray = s.key.split("/").toTypedArray()
                Log.e("SCANARRAY-----",scanArray.toString())
               // A key needs at least twelve segments, or indexing fails. The segments at end
               // offsets eleven, ten and five must parse as numbers, or a NumberFormatException is
               // thrown. Offsets six to nine are skipped. Timestamp and scanner fields are filled
               // with empty strings or zero.
               list.add(ScansModel(
                       scanArray[scanArray.lastIndex-11].toInt(),
                       scanArray[scanArray.lastIndex-10].toInt(),
                       "",
                       scanArray[scanArray.lastIndex-5].toDouble(),
                       scanArray[scanArray.lastIndex-4].toBoolean(),
                       scanArray[scanArray.lastIndex-3].toBoolean(),
                       scanArray[scanArray.lastIndex-2].toBoolean(),
                       scanArray[scanArray.lastIndex-1].toBoolean(),
                       scanArray[scanArray.lastIndex].toBoolean(),
                       "","", 0,""))
            }
            Log.d("SESS===================: ",list.toString())
            return list
        }
    }
}
