/*
 * Shows a list of scan records, one row per record, in the scan_history_item layout. submitList
 * swaps in the list, and onBindViewHolder pairs each record with the one after it.
 * ScansViewHolder.bind then fills in a symptom summary, the formatted scan time and the time
 * between the two records. The last row is compared with previousItemScan instead.
 */
package com.lannovan.healthid.DataModels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannovan.healthid.R
import java.text.SimpleDateFormat
import java.util.Date

class ScansRecyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Replaced as a whole by submitList, and holds the caller's list itself rather than a copy.
     */
    private var items: List<ScansModel> = ArrayList()
    /**
     * Public, so callers can set the record that the last row is compared with. By default it is a
     * ScansModel built from zeros, empty strings and false flags.
     */
    var previousItemScan: ScansModel = ScansModel(0,0,"",0.0,false,false,false,false,false,"","",0,"")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ScansViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.scan_history_item, parent, false)
    )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is ScansViewHolder -> {
                val i = position+1
                // For the last position no later item exists, so the fallback previousItemScan is
                // used.
                holder.bind(items[position], if (i < items.size) items[i] else previousItemScan)
            }
        }
    }

    fun submitList(scansList: List<ScansModel>){
        items = scansList
    }

    class ScansViewHolder
    constructor(
        itemView: View
    ): RecyclerView.ViewHolder(itemView){
        val scanStatus = itemView.findViewById<TextView>(R.id.textViewStatus)
        val scanDate = itemView.findViewById<TextView>(R.id.textViewDate)
        val scanTimeSince = itemView.findViewById<TextView>(R.id.textViewTimeSince)
        fun bind(scansModel: ScansModel, previousScan: ScansModel){
            // Temperature must be strictly above 38 to count. For example, 38.5 with dry_cough set
            // gives "❌ 38.5, cough", and each further symptom adds ", name" in the order below.
            if (scansModel.temperature > 38 || scansModel.dry_cough || scansModel.eyes_red || scansModel.fatigue || scansModel.short_breath || scansModel.sore_throat) {
                scanStatus.text = "❌"
                if(scansModel.temperature > 38){
                    scanStatus.text = "${scanStatus.text} ${scansModel.temperature}"
                }
                if(scansModel.dry_cough){
                    scanStatus.text = "${scanStatus.text}, cough"
                }
                if(scansModel.fatigue){
                    scanStatus.text = "${scanStatus.text}, fatigue"
                }
                if(scansModel.short_breath){
                    scanStatus.text = "${scanStatus.text}, breathless"
                }
                if(scansModel.sore_throat){
                    scanStatus.text = "${scanStatus.text}, sore throat"
                }

            }else{
                scanStatus.text = "✅"
            }
            // en is read as seconds since the epoch and multiplied by 1000 for Date. It is
            // formatted with the device's default time zone and locale.
            val utcFormatted = SimpleDateFormat("EEE d MMM yyyy hh:mm a").format(getDateTimeFromEpocLongOfSeconds(scansModel.en.toLong()))
            scanDate.text = utcFormatted
            // Subtracts the compared record's en from this record's en, so the result is positive
            // only when the compared value is smaller.
            val timeSincePreviousScanSeconds = scansModel.en - previousScan.en
            scanTimeSince.text = calculateTime(timeSincePreviousScanSeconds)
        }

        private fun getDateTimeFromEpocLongOfSeconds(epoc:Long):Date {
            return Date(epoc * 1000);
        }
        // Splits the seconds into whole days, hours and minutes using division and remainders. For
        // example, 90061 gives "1 days 1 hrs 1 mins since previous scan".
        fun calculateTime(seconds: Int): String {
            val sec = seconds % 60
            val mins = seconds % 3600 / 60
            val hours = seconds % 86400 / 3600
            val days = seconds / 86400
            return days.toString() + " days " + hours + " hrs " + mins + " mins since previous scan"
        }
    }


}
