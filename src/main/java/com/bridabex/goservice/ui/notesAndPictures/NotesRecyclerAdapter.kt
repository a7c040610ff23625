/*
 * Feeds a list of notes-and-pictures items into a RecyclerView, building one NotesAndPicturesRow
 * per entry in code. Each bind passes the item and whether it sits at position 0, so the row knows
 * which entry is first.
 */
package com.bridabex.goservice.ui.notesAndPictures

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bridabex.goservice.data.response.NotesAndPicturesItem
import com.bridabex.goservice.ui.uiComponents.NotesAndPicturesRow

class NotesRecyclerAdapter(private var notesList: List<NotesAndPicturesItem>) : RecyclerView.Adapter<NotesRecyclerAdapter.ViewHolder>() {
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The parent's context is stored in context on every holder creation, so it holds the last
        // one seen.
        this.context = parent.context
        return ViewHolder(NotesAndPicturesRow(parent.context, null, 0))
    }

    override fun getItemCount(): Int {
        return notesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.populateHolder(notesList[position], position == 0)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * This cast holds because onCreateViewHolder only ever creates NotesAndPicturesRow views.
         */
        private val noteRow: NotesAndPicturesRow = itemView as NotesAndPicturesRow

        fun populateHolder(noteModel: NotesAndPicturesItem, topRow: Boolean) {
            noteRow.populateRow(noteModel, topRow)

        }
    }

    /**
     * This only swaps the list reference without notifying the adapter, so the caller must call a
     * notify method before the RecyclerView shows the new items.
     */
    fun changeList(notesList: List<NotesAndPicturesItem>) {
        this.notesList = notesList
    }

}
