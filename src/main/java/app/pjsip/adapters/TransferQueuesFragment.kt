/*
 * Shows a list of queues and lets the user pick at most one, tracked by its queueId. Taps flip the
 * isSelected flag on the shared Queue objects and push the list to the adapter; updateQueues swaps
 * in a new list and reapplies the remembered selection.
 */
package app.pjsip.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.fragment.app.Fragment

import app.api.ClientCallback
import app.pbx.Queue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import se.zalvanix.communicativ.R

class TransferQueuesFragment(private var queues: List<Queue>, private val listener: ClientCallback) : Fragment() {

    private var adapter: QueuesAdapter? = null
    private val tag = TransferQueuesFragment::class.java.simpleName
    /**
     * Empty means no queue is selected.
     */
    private var selectedQueueId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter gets its own list copy, but the Queue objects, and so their isSelected
        // flags, are shared with this fragment.
        adapter = QueuesAdapter(requireContext(), queues.toMutableList(), listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val myView = inflater.inflate(R.layout.transfer_queues_fragment, container, false)
        val listView: ListView = myView.findViewById(R.id.transfer_queues_list_view)

        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            GlobalScope.launch(Dispatchers.Main) {
                // Skips a position past the end of the current list, which updateQueues may have
                // replaced with a shorter one.
                if (position <= (queues.size - 1)) {
                    val queue = queues[position]

                    // Tapping the selected queue clears the selection; tapping another, say B
                    // while A is selected, unmarks A first, then flips B's flag and records its
                    // id.
                    if (selectedQueueId == queue.queueId) {
                        queue.isSelected = false
                        selectedQueueId = ""

                        adapter?.updateQueues(queues)
                    } else {
                        if (selectedQueueId.isNotEmpty()) {
                            queues.firstOrNull { it.queueId == selectedQueueId }?.isSelected = false
                            selectedQueueId = ""
                        }

                        queue.isSelected = !queue.isSelected
                        selectedQueueId = queue.queueId

                        adapter?.updateQueues(queues)
                    }
                }
            }
        }
        return myView
    }

    // Update queues list and keep the current selection marked.
    fun updateQueues(queues: List<Queue>) {
        this.queues = queues

        if (selectedQueueId.isNotEmpty()) {
            // If no queue has the remembered id, nothing is marked but the id is kept, so a later
            // list containing it gets it marked again.
            queues.firstOrNull { it.queueId == selectedQueueId }?.isSelected = true
        }

        adapter?.updateQueues(this.queues.toList())
    }
}
