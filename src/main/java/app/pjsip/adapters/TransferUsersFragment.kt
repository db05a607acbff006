/*
 * Keeps the list it was given, plus an adapter built over a copy of it in onCreate. A tap flips
 * isSelected on the User objects themselves, then hands the list to the adapter. The owner's
 * updateUsers replaces the list and marks the kept id again, so the selection survives new data.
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
import app.pbx.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.zalvanix.communicativ.R

/**
 * Fragment showing the PBX's users for a transfer; tapping a user selects it and shows its
 * buttons, tapping it again clears the selection. At most one user is selected, by userId.
 */
class TransferUsersFragment(private var users: List<User>, private val listener: ClientCallback) : Fragment() {

    private var adapter: UsersAdapter? = null
    /**
     * Empty means no selection. Keeping the id rather than a position lets the selection follow
     * its user when the list is replaced.
     */
    private var selectedUserId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = UsersAdapter(requireContext(), users.toMutableList(), listener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.transfer_users_fragment, container, false)
        val listView = view.findViewById<ListView>(R.id.transfer_users_list_view)
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            GlobalScope.launch(Dispatchers.Main) {
                // Guards against a position beyond the current list.
                if (position < users.size) {
                    val user = users[position]
                    // Unmarks the previous user first. For example, tapping B while A is selected
                    // unmarks A and then marks B.
                    users.firstOrNull { it.userId == selectedUserId }?.isSelected = false
                    // Tapping the selected user again clears the id, so that user ends up
                    // unmarked.
                    selectedUserId = if (selectedUserId == user.userId) "" else user.userId
                    user.isSelected = selectedUserId.isNotEmpty()
                    adapter?.updateUsers(users)
                }
            }
        }
        return view
    }

    // Update users list and keep the current selection marked.
    fun updateUsers(users: List<User>) {
        this.users = users
        // Only the user with the kept id is marked here. The others keep whatever isSelected the
        // new objects carry.
        if (selectedUserId.isNotEmpty()) users.firstOrNull { it.userId == selectedUserId }?.isSelected = true
        // The adapter is null until onCreate, so an earlier call only stores the list.
        adapter?.updateUsers(users.toList())
    }
}
