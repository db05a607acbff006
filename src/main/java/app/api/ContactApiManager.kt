/*
 * Fetches contacts and users through ApiHelper in GlobalScope coroutines on the IO dispatcher,
 * then passes each result to the ClientCallback, so onContacts and onUsers run off the caller's
 * thread.
 */
package app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ContactApiManager(private val listener: ClientCallback, private val mApiHelper: ApiHelper) {
    private val tag = ContactApiManager::class.java.simpleName

    fun fetchContacts() {
        GlobalScope.launch(Dispatchers.IO) {
            val contacts = mApiHelper.getContacts()
            listener.onContacts(contacts)
        }
    }

    fun fetchUsers() {
        GlobalScope.launch(Dispatchers.IO) {
            val users = mApiHelper.getUsers()
            listener.onUsers(users)
        }
    }
}
