package fr.talraria.acemymusic.donnees

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Background priority for whichever pooled thread runs the work, set at each resume; the
 * thread's own priority comes back at each suspension, so no other coroutine inherits it.
 */
internal object PrioriteBasse : ThreadContextElement<Int>, CoroutineContext.Key<PrioriteBasse> {
    override val key: CoroutineContext.Key<*> get() = this
    override fun updateThreadContext(context: CoroutineContext): Int =
        android.os.Process.getThreadPriority(android.os.Process.myTid())
            .also { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
    override fun restoreThreadContext(context: CoroutineContext, oldState: Int) =
        android.os.Process.setThreadPriority(oldState)
}
