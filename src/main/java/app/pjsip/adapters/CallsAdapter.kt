/*
 * Shows the current SIP calls as list rows, one card per call, with a title, an icon and a
 * background colour chosen from the call's invite state and flags. The list is replaced only
 * through updateCalls, which swaps the contents on the main thread and then asks the list view to
 * rebind. Each bind in getView fills a row from scratch: it reuses a recycled row's cached views
 * when one is given and sets every view again, so no state from an earlier call stays behind.
 */
package app.pjsip.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.sip.CallInfo
import app.sip.SipCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsua2.pjsip_inv_state
import se.zalvanix.communicativ.R

class CallsAdapter(private val context: Context) : BaseAdapter() {

    /**
     * The tag uses the runtime class name, so a subclass would log under its own name.
     */
    private val logTag = "PjsipAndroid ${this::class.java.simpleName}"
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val calls: MutableList<SipCall> = mutableListOf()

    override fun getItem(position: Int): SipCall {
        return calls[position]
    }

    override fun getCount(): Int {
        return calls.size
    }

    /**
     * Ids are just positions, so a row's id points to a different call once updateCalls changes
     * the order or the size of the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Created only when a row is first inflated and then kept in the view's tag, so recycled rows
     * skip the findViewById lookups.
     */
    private class ViewHolder {
        lateinit var title: TextView
        lateinit var cardView: CardView
        lateinit var icon: ImageView
        lateinit var selected: ImageView
    }



    /**
     * The copy happens when the coroutine runs on the main thread, not when this is called. The
     * given list should stay unchanged until then, and getCount still returns the old size right
     * after this returns.
     */
    fun updateCalls(list: List<SipCall>){
        GlobalScope.launch(Dispatchers.Main) {
            calls.clear()
            calls.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val holder: ViewHolder
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is stored; otherwise the holder comes back from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.call_list_item, parent, false)
            holder = ViewHolder()
            holder.title = view.findViewById(R.id.callItemTitle)
            holder.cardView = view.findViewById(R.id.call_list_item_cardView)
            holder.icon = view.findViewById(R.id.call_list_item_icon)
            holder.selected = view.findViewById(R.id.call_list_item_selected)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val curCall: SipCall = getItem(position)
        Log.i(logTag, "getView SIPCALL: \n ID: ${curCall.id} \n STATE: ${curCall.inviteState}")

        val callInfo: CallInfo? = curCall.callInfo
        // With no CallInfo, both name and number fall back to the same unknown text, so the title
        // below shows that text.
        val remoteContact: String = callInfo?.remoteName ?: CallInfo.unknownText()
        val remoteUri: String = callInfo?.remoteNumber ?: CallInfo.unknownText()

        // The number is shown only when it is non-empty and differs from the name, ignoring case.
        // For example, name "Reception" with number "1001" gives "1001", while name "1001" with
        // number "1001", or an empty number, gives the name.
        val title = if(remoteUri.isNotEmpty() && !remoteUri.equals(remoteContact, ignoreCase = true)) remoteUri else remoteContact

        holder.title.text = title

        val inviteState: pjsip_inv_state? = curCall.inviteState
        val icon: ImageView = holder.icon
        // Incoming and outgoing early calls share the early colour and differ only in their arrow
        // icon.
        when (inviteState){
            pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_received_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CALLING -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_made_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                // The checks run in this order, so a call that is recording shows the mic icon
                // even when it is also ringing or on hold, and the paused look is used only when
                // none of the earlier flags apply.
                val color: Int = when {
                    curCall.isRecording -> {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mic_none_white_24dp))
                        ContextCompat.getColor(context, R.color.call_active)
                    }
                    curCall.isRinging -> {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_phone_forwarded_white_24dp))
                        ContextCompat.getColor(context, R.color.call_transfer)
                    }
                    !curCall.isOnHold -> {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
                        ContextCompat.getColor(context, R.color.call_active)
                    }
                    else -> {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp))
                        ContextCompat.getColor(context, R.color.call_paused)
                    }
                }
                holder.cardView.setCardBackgroundColor(color)
            }
            else -> {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_paused))
                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
            }
        }

        // This is set on every bind, so a recycled row never keeps the mark from the call it
        // showed before.
        holder.selected.visibility = if (curCall.isAnswered) View.VISIBLE else View.GONE

        return view
    }
}
