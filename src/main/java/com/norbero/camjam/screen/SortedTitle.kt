/*
 * Builds a dialog's custom title view with a sort button: it restores the saved sort, reports it
 * to onSort right away, and on each click advances it, saves it and reports it again.
 */
package com.norbero.camjam.screen

import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.norbero.camjam.R
import com.norbero.camjam.data.Preferences
import com.norbero.camjam.databinding.DialogSortedTitleBinding

/**
 * The dialog title of every rich list, together with a button that cycles through [sorts].
 * The chosen sort is kept in [Preferences].
 */
fun AlertDialog.Builder.setSortedTitle(
    title: CharSequence,
    sorts: List<ListSort>,
    onSort: (ListSort) -> Unit,
): AlertDialog.Builder {
    val prefs = Preferences(context)

    val binding = DialogSortedTitleBinding.inflate(LayoutInflater.from(context))
    binding.tvTitle.text = title

    // A saved name not in sorts, including the DATE that ListSort.of returns for unknown names,
    // falls back to the first offered sort; an empty sorts list makes first() throw.
    var sort = ListSort.of(prefs.listSort).takeIf { it in sorts } ?: sorts.first()

    fun show(s: ListSort) {
        binding.btnSort.setText(
            when (s) {
                ListSort.DATE -> R.string.list_sort_date
                ListSort.NAME -> R.string.list_sort_name
                ListSort.SIZE -> R.string.list_sort_size
            },
        )
        onSort(s)
    }

    binding.btnSort.setOnClickListener {
        sort = sort.next(sorts)
        prefs.listSort = sort.name
        show(sort)
    }
    show(sort)

    return setCustomTitle(binding.root)
}
