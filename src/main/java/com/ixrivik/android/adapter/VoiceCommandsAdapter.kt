/*
 * Shows the VoiceCommands in listObjects as rows from list_voice_commands, each with a command
 * text and an options text. onCreateViewHolder inflates the single row type into a
 * VoiceCommandsHolder, onBindViewHolder copies the two strings for a position, and getItemCount
 * follows the list. Rows have no click handling.
 */
package com.ixrivik.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.model.VoiceCommands

class VoiceCommandsAdapter(var listObjects: List<VoiceCommands>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder?
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false so RecyclerView can add the row itself.
        val view: View = layoutInflater.inflate(R.layout.list_voice_commands, parent, false)
        holder = VoiceCommandsHolder(view)

        return holder
    }

    override fun onBindViewHolder(holderBase: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because this adapter creates only VoiceCommandsHolder.
        val holder: VoiceCommandsHolder = holderBase as VoiceCommandsHolder
        val command = listObjects[position]
        holder.command.text = command.command
        holder.options.text = command.options
    }

    /**
     * Replacing listObjects shows only after RecyclerView is notified.
     */
    override fun getItemCount(): Int {
        return this.listObjects.size
    }

    inner class VoiceCommandsHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        internal var convertView: View
        internal var command: TextView
        internal var options: TextView

        init {
            this.convertView = convertView
            this.command = convertView.findViewById(R.id.command)
            this.options = convertView.findViewById(R.id.options)
        }
    }

    /**
     * A single view type, so viewType in onCreateViewHolder is never needed.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
