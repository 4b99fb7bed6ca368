/*
 * Shows a list of ScansModel entries in a RecyclerView. Each row is inflated from
 * scan_history_item and filled by ScansViewHolder.bind. Bind turns the symptom flags into a status
 * mark and turns en into a formatted date. Callers supply the data through submitList.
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

class HistoryRecyclerAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so the list shows no rows until submitList is called.
     */
    private var items: List<ScansModel> = ArrayList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.scan_history_item,parent,false)
        return ScansViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Only ScansViewHolder instances are filled. Any other holder type is left untouched.
        when(holder){
            is ScansViewHolder -> {
                holder.bind(items[position])
            }
        }
    }

    /**
     * Stores the caller's list reference as it is, without copying it. No change notification is
     * sent from here.
     */
    fun submitList(scansList: List<ScansModel>){
        items = scansList
    }

    class ScansViewHolder constructor(
        itemView: View
    ): RecyclerView.ViewHolder(itemView){
        val scanStatus = itemView.findViewById<TextView>(R.id.textViewStatus)
        val scanDate = itemView.findViewById<TextView>(R.id.textViewDate)
        val scanTimeSince = itemView.findViewById<TextView>(R.id.textViewTimeSince)

        /**
         * A temperature above 38 (38.0 itself does not count) or any symptom flag gives a cross;
         * otherwise the row gets a check mark. For example, temperature 38.5 with dry cough gives
         * "❌ 38.5, cough". If only eyes_red is set, the row shows the cross with no label.
         */
        fun bind(scansModel: ScansModel){
            //Checking scan status for all symptoms
            if(scansModel.temperature > 38 || scansModel.dry_cough || scansModel.eyes_red || scansModel.fatigue || scansModel.short_breath || scansModel.sore_throat){
                scanStatus.text = "\u274C"
                if(scansModel.temperature > 38){ scanStatus.text = scanStatus.text.toString() + " " + scansModel.temperature.toString()}
                if(scansModel.dry_cough){scanStatus.text = scanStatus.text.toString() + ", cough"}
                if(scansModel.fatigue){scanStatus.text = scanStatus.text.toString() + ", fatigue"}
                if(scansModel.short_breath){scanStatus.text = scanStatus.text.toString() + ", breathless"}
                if(scansModel.sore_throat){scanStatus.text = scanStatus.text.toString() + ", sore throat"}
            }else{
                scanStatus.text = "\u2705"
            }

            //Scan date
            val dateFormat = SimpleDateFormat("EEE d MMM yyyy hh:mm a")
            // en is read as seconds since the epoch and multiplied by 1000 to get the milliseconds
            // Date expects. SimpleDateFormat uses the device's default locale and time zone.
            var dt = dateFormat.format(getDateTimeFromEpocLongOfSeconds((scansModel.en).toLong()))
            scanDate.text = dt
        }
        private fun getDateTimeFromEpocLongOfSeconds(epoc: Long): Date {


            return Date(epoc * 1000);

        }
    }
}
