// Stand-in for the library's direct executor: d runs each task on the calling thread.
package J

import java.util.concurrent.Executor

enum class b_2 : Executor {
    d;

    override fun execute(command: Runnable) = command.run()
}
