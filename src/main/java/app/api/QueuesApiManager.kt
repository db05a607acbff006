package app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QueuesApiManager(private val listener: ClientCallback, private val mApiHelper: ApiHelper) {
    private val tag = QueuesApiManager::class.java.simpleName

    /**
     * Runs in GlobalScope on an IO thread, so onQueues is called off the caller's thread and
     * outlives it.
     */
    fun fetchQueues() {
        GlobalScope.launch(Dispatchers.IO) {
            val queues = mApiHelper.getQueues()
            listener.onQueues(queues)
        }
    }
}
