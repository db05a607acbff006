/*
 * Shows PBX queues as rows with a name, a number and an available-to-total member count. A
 * transfer button appears only for the selected queue, and its click reports that queue's number
 * to the ClientCallback. updateQueues replaces the rows on the main thread and then triggers a
 * rebind.
 */
package app.pjsip.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.api.ClientCallback
import app.pbx.Queue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.zalvanix.communicativ.R

/**
 * The queues list is the caller's own object, so updateQueues empties and refills that same list,
 * and the caller sees those changes too.
 */
class QueuesAdapter(
    private val context: Context,
    private val queues: MutableList<Queue>,
    private val listener: ClientCallback
) : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Queue {
        return queues[position]
    }

    /**
     * This runs later on the main thread, so the contents of the given list are copied at that
     * moment, and getCount keeps the old size until then.
     */
    fun updateQueues(list: List<Queue>){
        GlobalScope.launch(Dispatchers.Main) {
            queues.clear()
            queues.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return queues.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: DirectCallViewHolder
        // The holder's views are looked up only when a new row is inflated; recycled rows reuse
        // the holder stored in their tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.queue_list_item, parent, false)
            holder = DirectCallViewHolder()
            holder.title = view.findViewById(R.id.queue_item_title)
            holder.directCardView = view.findViewById(R.id.queue_item_direct_cardView)
            holder.number = view.findViewById(R.id.queue_item_number)
            holder.directButton = view.findViewById(R.id.queue_item_direct_button)
            holder.membersAvailable = view.findViewById(R.id.queue_item_members_available)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as DirectCallViewHolder
        }

        val curQueue: Queue = getItem(position)
        // An empty name is shown as "?" so the row never has a blank title.
        holder.title.text = if (curQueue.name.isNotEmpty()) curQueue.name else "?"
        holder.number.text = "(${curQueue.number})"
        // For example, 2 of 5 members available is shown as "2 / 5".
        holder.membersAvailable.text = "${curQueue.memberAvailable} / ${curQueue.memberTotal}"
        // Visibility is set on every bind, so a recycled row hides the button unless its current
        // queue is selected.
        holder.directCardView.visibility = if (curQueue.isSelected) View.VISIBLE else View.GONE
        // The listener is rebound on each bind so a recycled row transfers to its current queue's
        // number.
        holder.directButton.setOnClickListener { listener.onTransfer(curQueue.number) }

        return view
    }
}
