/*
 * Shows storyboard rows in the platform's two-line list item, with the title in the upper text and
 * the subtitle in the lower one.
 */
package com.norbero.camjam.screen

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.norbero.camjam.montage.Storyboard

internal class RowAdapter(
    context: Context,
    rows: List<Storyboard.Row>,
) : ArrayAdapter<Storyboard.Row>(context, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter inflates or reuses the row and fills text1 with the item's toString,
        // which the next lines overwrite.
        val row = super.getView(position, convertView, parent)
        val item = getItem(position)!!
        row.findViewById<TextView>(android.R.id.text1).text = item.title
        row.findViewById<TextView>(android.R.id.text2).text = item.subtitle
        return row
    }
}
