/*
 * Runs each task queued in the stack's pendingTasks, then empties the queue so none runs twice.
 */
package app.backstack

class FlushPendingTasks(private val fragmentStack: FragmentStack) : () -> Unit {

    /**
     * 보류된 백스택 작업을 일괄 수행.
     */
    override fun invoke() {
        // Stack iterates from the bottom, so tasks run in the order they were pushed.
        for (runnable in fragmentStack.pendingTasks) {
            runnable?.run();
        }

        fragmentStack.pendingTasks.clear();
    }
}
