package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch

/**
 * Counts the latch down once the task completes, whether it succeeded or failed. The mode is kept
 * as the merged listeners keep theirs; every mode counts down.
 */
class CountDownAction(private val latch: CountDownLatch, private val mode: Int) :
    OnCompleteListener<Void?> {
    override fun onComplete(task: Task<Void?>) {
        latch.countDown()
    }
}
