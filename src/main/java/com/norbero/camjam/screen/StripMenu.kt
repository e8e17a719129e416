/*
 * Each item's list index serves as its menu id and order, so a click maps back to that item to run
 * its action; popup tracks the one menu currently open.
 */
package com.norbero.camjam.screen

import android.view.Menu
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu

/**
 * A popup menu of icon items anchored to a view. Showing a new one dismisses the previous.
 */
class StripMenu {
    private var popup: PopupMenu? = null

    fun show(anchor: View, items: List<Item>) {
        dismiss()
        if (items.isEmpty()) return
        val pm = PopupMenu(anchor.context, anchor)
        items.forEachIndexed { i, item -> pm.menu.add(Menu.NONE, i, i, item.title).setIcon(item.icon) }
        pm.setForceShowIcon(true)
        pm.setOnMenuItemClickListener { items.getOrNull(it.itemId)?.action?.invoke(); true }
        // Clears the field only if it still holds this popup, so a late dismissal of an earlier
        // menu cannot drop a newer one.
        pm.setOnDismissListener { if (popup === it) popup = null }
        pm.show()
        popup = pm
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }

    class Item(
        @StringRes val title: Int,
        @DrawableRes val icon: Int,
        val action: () -> Unit,
    )
}
