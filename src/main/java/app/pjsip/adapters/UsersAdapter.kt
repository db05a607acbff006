/*
 * Shows PBX users as rows with a full name, a status colour, an avatar and, for the selected user,
 * buttons for direct transfer, attended transfer and waiting. getView sets up each row, tints the
 * name by status and rebinds the buttons to the row's current user. loadAvatar then shows a cached
 * PNG avatar, decoded at reduced size through calculateInSampleSize and decodeSampledBitmap, or
 * falls back to a one-letter text avatar. updateUsers swaps the list on the main thread before the
 * rows are rebound.
 */
package app.pjsip.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import app.api.ClientCallback
import app.pbx.User
import io.flutter.util.PathUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.zalvanix.communicativ.R
import tint.ViewTintUtils

/**
 * The users list is the caller's object, so updateUsers clears and refills that same list.
 */
class UsersAdapter(
    private val context: Context,
    private val users: MutableList<User>,
    private val listener: ClientCallback
) : BaseAdapter() {

    private val logTag = "PjsipAndroid ${this::class.java.simpleName}"
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): User {
        return users[position]
    }

    override fun getCount(): Int {
        return users.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val holder: CallViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.user_list_item, parent, false)
            holder = CallViewHolder()
            holder.title = view.findViewById(R.id.user_item_name_text_view)
            holder.avatar = view.findViewById(R.id.user_item_avatar)
            holder.directButton = view.findViewById(R.id.user_item_direct_button)
            holder.attendedButton = view.findViewById(R.id.user_item_attended_button)
            holder.buttonsLayout = view.findViewById(R.id.user_item_buttons_layout)
            holder.waitButton = view.findViewById(R.id.user_item_wait_button)
            holder.waitCardView = view.findViewById(R.id.user_item_wait_card_view)
            holder.avatarTextView = view.findViewById(R.id.user_item_text_avatar)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as CallViewHolder
        }

        val curUser: User = getItem(position)
        // Each name part is inserted as it is, so empty first and last names give a title of one
        // space.
        holder.title.text = "${curUser.firstName} ${curUser.lastName}"
        // The action buttons are shown only for the selected user and are hidden on every other
        // bind.
        holder.buttonsLayout.visibility = if (curUser.isSelected) View.VISIBLE else View.GONE

        // White stays as the tint for any status not listed below.
        var color = Color.WHITE
        when (curUser.status){
            // The status codes are sorted into two groups: one gets the early colour and the other
            // the active colour, and both show the wait card. Any other status hides the wait card
            // and keeps white.
            User.companion.code8, User.companion.code9 -> {
                color = ContextCompat.getColor(context, R.color.call_early)
                holder.waitCardView.visibility = View.VISIBLE
            }
            User.companion.code1, User.companion.code2, User.companion.code16, User.companion.code17 -> {
                color = ContextCompat.getColor(context, R.color.call_active)
                holder.waitCardView.visibility = View.VISIBLE
            }
            else -> {
                holder.waitCardView.visibility = View.GONE
            }
        }

        // The tint is applied after the when block, so the colour chosen there is always the one
        // used.
        ViewTintUtils.setTint(holder.title, color)

        // The lambdas capture this bind's user, so a recycled row acts on the user it now shows.
        holder.directButton.setOnClickListener { callUser(curUser) }
        holder.attendedButton.setOnClickListener { attendUser(curUser) }
        holder.waitButton.setOnClickListener { waitForUser(curUser) }

        // An empty firstName gives an empty text avatar.
        val avatarText: String = curUser.firstName.take(1)
        loadAvatar(holder, curUser.avatarId, avatarText)

        return view
    }

    fun updateUsers(list: List<User>){
        GlobalScope.launch(Dispatchers.Main) {
            users.clear()
            users.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Finds the largest power of two that still keeps both sides at or above the requested size.
     * For example, a 400x400 image with a request of 60: the halves are 200, then 200/1 and 200/2
     * are both at least 60, so the value doubles to 4, and 200/4 = 50 stops the loop. The image is
     * decoded at 100x100. Images no larger than the request get 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            while(halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth){

                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * The first pass only fills outWidth and outHeight without decoding pixels. The second pass
     * decodes with the computed sample size and returns null if the file cannot be decoded.
     */
    private fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options: BitmapFactory.Options = BitmapFactory.Options().apply{
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(file.absolutePath, options)
    }

    // Shows the cached avatar image if present and readable, otherwise the text avatar.
    private fun loadAvatar(holder: CallViewHolder, avatarId: String, fallBackString: String){
        // There are three cases: no avatar id, no cached file, and a cached file. Every case sets
        // the text avatar, so a recycled row always shows this user's letter.
        if (avatarId.isNotEmpty()) {
            val dataDirectory = File(PathUtils.getDataDirectory(context))
            val cacheFile = File(dataDirectory.absolutePath, "unified-app-file-user-avatar-${avatarId}.png")
            if (cacheFile.exists()) {
                Log.i(logTag, "loadAvatar FOUND")
                // The dimension is converted to pixels and cut to an Int, and the same value is
                // used for width and height.
                val size: Int = context.resources.getDimension(R.dimen._30sdp).toInt()
                val bitmap: Bitmap? = decodeSampledBitmap(cacheFile, size, size)
                holder.avatar.setImageBitmap(bitmap)
                // If decoding returns null, the image is hidden and the text avatar is shown
                // instead.
                holder.avatar.visibility = if (bitmap != null) View.VISIBLE else View.GONE
                holder.avatarTextView.visibility = if (bitmap != null) View.GONE else View.VISIBLE
                holder.avatarTextView.text = fallBackString
            } else {
                holder.avatar.visibility = View.GONE
                holder.avatarTextView.visibility = View.VISIBLE
                holder.avatarTextView.text = fallBackString
            }
        } else {
            holder.avatar.visibility = View.GONE
            holder.avatarTextView.visibility = View.VISIBLE
            holder.avatarTextView.text = fallBackString
        }
    }

    /**
     * Unlike the two transfer actions, waiting reports the user's userId rather than the
     * extension.
     */
    private fun waitForUser(user: User) {
        listener.onWaitOnUser(user.userId)
    }

    private fun attendUser(user: User) {
        listener.onAttendedTransfer(user.extension)
    }

    private fun callUser(user: User) {
        // A direct transfer and an attended one both pass the extension; waiting passes the userId
        // instead.
        listener.onTransfer(user.extension)
    }
}
