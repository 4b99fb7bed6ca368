/*
 * Lists TMCard items in Android's one-line list row; each row shows its item's toString text.
 */
package com.lannovan.healthid.Adapter

import android.content.Context
import android.widget.ArrayAdapter
import com.lannovan.healthid.DataModels.TMCard

class cardListAdapter(context: Context, cards: List<TMCard>) :
    ArrayAdapter<TMCard>(context, android.R.layout.simple_list_item_1, cards)
