package app.backstack

import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import back.BackHandler
import com.navercorp.nng.android.sdk.ui.WebViewFragment
import core.SdkCore
import dialog.ConfirmDialog
import editor.UnsavedChecker
import java.util.Stack

/**
 * 라이프사이클에 맞춰 화면(프래그먼트) 백스택을 관리하는 FragmentStack.
 */
class FragmentStack(private val lifecycle: Lifecycle) : LifecycleListener, StackingListener {
    val fragments = HashMap<String, BaseStackView>()
    val backStack  = Stack<BackStackRecord>()

    // 프래그먼트 변경 이벤트 관찰자(리스너) 리스트
    private var observers = ArrayList<StackObserver>()

    // 라이프사이클이 STARTED 이전일 때 명령어를 대기시키는 큐
    var pendingTasks = Stack<Runnable>()

    init {
        // The stack hears the lifecycle it is given, so a push queued before STARTED runs on start.
        lifecycle.addObserver(LifecycleEventObserver { owner, event ->
            when (event) {
                Lifecycle.Event.ON_CREATE -> onCreate(owner)
                Lifecycle.Event.ON_START -> onStart(owner)
                Lifecycle.Event.ON_RESUME -> onResume(owner)
                Lifecycle.Event.ON_PAUSE -> onPause(owner)
                Lifecycle.Event.ON_STOP -> onStop(owner)
                Lifecycle.Event.ON_DESTROY -> onDestroy(owner)
                else -> {}
            }
        })
    }

    // 트랜잭션으로 새 화면을 추가하는 메서드. STARTED 이전이면 대기 큐에 저장.
    fun transact(run: Transaction.() -> Unit) {
        // The commit is wrapped so it can be deferred. Queued tasks later run oldest first,
        // because java.util.Stack iterates in push order.
        val commitTask = Runnable { commitPush(run) }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            commitTask.run()    // 즉시 실행
        } else {
            pendingTasks.push(commitTask)   // 큐에 대기 상태로 저장
        }
    }

    // 프래그먼트 교체를 위한 별도의 트랜잭션 메서드.
    fun replace(run: Transaction.() -> Unit) {
        val commitTask = Runnable { commitReplace(run) }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            commitTask.run()
        } else {
            pendingTasks.push(commitTask)
        }
    }

    // 새로운 프래그먼트 화면을 추가하는 내부 트랜잭션 메서드.
    private fun commitPush(run: Transaction.() -> Unit) {
        val transaction = Transaction(this)
        run(transaction)

        // 대기 중인 작업 실행.
        transaction.actions.forEach { it() }
        transaction.actions.clear()

        // 트랜잭션에서 부착된 프래그먼트를 등록.
        transaction.pendingFragment?.let { fragment ->
            // 트랜잭션의 명시적 태그 사용
            if (fragment.getTagName().isNotEmpty()) {
                // show() is skipped while the stack is empty, so the first fragment pushed is not
                // shown here.
                if (getTopRecord() != null) {
                    fragment.show()
                }
                // The map key is fragment.getTagName(), but removal uses the record's toString(). An
                // entry is dropped only when the record tag equals this tag.
                fragments[fragment.getTagName()] = fragment
            }
        }

        // 백스택 레코드 등록
        transaction.pendingRecord?.let { record ->
            // 이전 상단 프래그먼트 접근
            getTopRecord()?.fragment?.let { topFrag ->
                topFrag.visibility = View.GONE
                topFrag.onHide()
                topFrag.viewPagerCallback?.onActiveChanged(false)
                topFrag.setVisibility(View.GONE)
            }

            backStack.push(record) // 백스택 추가
            // The size passed is taken after the push, so the first screen reports 1.
            notifyAdded(record, backStack.size)
        }

        transaction.pendingFragment = null
    }

    // 현재 화면을 새로운 화면으로 교체하는 내부 트랜잭션 메서드.
    private fun commitReplace(run: Transaction.() -> Unit) {
        val transaction = Transaction(this)
        run(transaction)

        // 대기 중인 작업 실행.
        transaction.actions.forEach { it() }
        transaction.actions.clear()

        // 트랜잭션에서 부착된 프래그먼트를 태그 이름으로 등록.
        transaction.pendingFragment?.let { fragment ->
            if (fragment.getTagName().isNotEmpty()) {
                if (getTopRecord() != null) {
                    fragment.show()
                }
                fragments[fragment.getTagName()] = fragment
            }
        }

        // 백스택 레코드 등록
        transaction.pendingRecord?.let { record ->
            // 현재 상단 화면 가져오기 (빈 스택이면 없음)
            val topFrag = getTopRecord()?.fragment

            // 현재 화면 제거
            if (topFrag != null) {
                val currentRecord = backStack.pop()
                topFrag.visibility = View.GONE
                topFrag.onHide()
                topFrag.viewPagerCallback?.onActiveChanged(false)
                topFrag.parentView?.removeView(topFrag)

                // 상태 및 현재 화면 정보 삭제.
                fragments.remove(currentRecord.toString())
                notifyRemoved(currentRecord, backStack.size)
            }

            // 신규 이름 등록 및 표시
            backStack.push(record)
            notifyAdded(record, backStack.size)
        }

        transaction.pendingFragment = null
    }

    // 뒤로 가기 처리.
    fun onBackPressed(): Boolean {
        // 1. 최우선: BackHandler로 다른 처리가 등록된 경우 위임하여 처리
        // An active BackHandler takes precedence and consumes the press before any stack handling.
        if (BackHandler.isActive) {
            BackHandler.consume()
            return true
        }

        // An empty stack or a top record without a fragment returns false, leaving the press to
        // the caller.
        val topFrag = getTopRecord()?.fragment ?: return false

        // 2. 현재 화면이 WebViewFragment이며, 웹 뷰 자체적으로 이전 페이지 기능이 있는 경우
        if (topFrag is WebViewFragment && topFrag.historyBackEnabled && topFrag.webView.canGoBack()) {
            if (topFrag.historyBackEnabled) {
                topFrag.webView.goBack()
            }
            return true
        }

        // 3. 현재 화면이 저장되지 않은 내용이 있는 경우
        if (topFrag is UnsavedChecker && topFrag.hasUnsavedText()) {
            val activity = SdkCore.currentActivity
            if (activity != null) {
                // 확인 팝업을 띄우고, 실제 pop 수행은 onPopConfirmed에서 처리
                ConfirmDialog.show(
                    activity,
                    "글작성을 취소하시겠습니까?",
                    this::onPopConfirmed
                )
            }
            // The press is consumed even when no activity is available and no dialog appears.
            return true // 리스너가 처리하도록 true 반환
        }

        // 4. 그 외의 경우: 백스택에 화면이 2개 이상 쌓여 있으면 Pop 수행
        if (backStack.size <= 1) {
            return false
        }

        popTop()
        return true
    }

    // 최상단 화면을 제거(Pop)하고 다음 화면을 활성화.
    fun popTop() {
        // Only a quick exit. Emptiness is checked again inside the main-thread block, because the
        // stack can change before that block runs.
        if (backStack.size == 0) return

        SdkCore.runOnMainThread {
            synchronized(this) {
                if (backStack.isNotEmpty()) {
                    val currentFrag = backStack.peek().fragment
                    // A record with a null fragment is not popped, so the stack stays unchanged.
                    if (currentFrag != null) {
                        val currentRecord = backStack.pop()

                        // 리소스 해제 및 상태 정리
                        fragments.remove(currentRecord.toString())
                        val parent = currentFrag.parentView
                        if (parent != null) {
                            parent.removeView(currentFrag)
                        }
                        notifyRemoved(currentRecord, backStack.size)

                       // 다음 화면 활성화
                        if (getTopRecord() != null) {
                            val nextFrag = getTopRecord()?.fragment
                            if (nextFrag != null) {
                                nextFrag.show()
                                // This reverses the GONE set on this view when a screen was pushed
                                // above it.
                                nextFrag.visibility = View.VISIBLE

                            }
                        }
                    }
                }
            }
        }
    }

    // 화면 전환 이벤트 관찰자 등록 메서드.
    fun addObserver(observer: StackObserver) {
        observers.add(observer)
    }

    // 화면 변경(추가) 알림 수행.
    fun notifyAdded(record: BackStackRecord, size: Int) {
        for (observer in observers) {
            observer.onRecordPushed(record, size)
        }
    }

    // 화면 변경(삭제) 알림 수행.
    fun notifyRemoved(record: BackStackRecord, size: Int) {
        for (observer in observers) {
            observer.onRecordPopped(record, size)
        }
    }

    // 백스택의 변경 사항을 외부에 전파하기 위한 인터페이스.
    interface StackObserver {
        fun onRecordPushed(record: BackStackRecord, size: Int)
        fun onRecordPopped(record: BackStackRecord, size: Int)
    }

    /**
     * 백스택 작업(Push/Replace) 시 사용하는 트랜잭션 클래스.
     * 보류된 작업(pendingRecord, pendingFragment) 및 정렬된 람다 작업(actions) 포함.
     */
    class Transaction(val stackingListener: StackingListener) {
        // 트랜잭션에 연결된 프래그먼트 슬롯. (소비 후 초기화)
        var pendingRecord: BackStackRecord? = null
        var pendingFragment: BaseStackView? = null

        // 명령어 큐.
        val actions = ArrayList<() -> Unit>()

        // 프래그먼트에 새 이름(식별 TagName) 할당.
        fun withTag(tagName: String): Transaction {
            // pendingFragment is read when the action runs, not when withTag is called.
            actions.add {
                pendingRecord = BackStackRecord(tagName, pendingFragment)
            }

            return this
        }
    }
    class BackStackRecord(var tagName: String?, var fragment: BaseStackView?) {
        /**
         * A null tagName falls back to a fixed string, and that string is also the key used for
         * fragments.remove.
         */
        override fun toString(): String = tagName ?: "BackStack TagName"
    }

    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        SdkCore.finishTask(true)
    }

    private fun onPopConfirmed(dialog: DialogInterface, which: Int) {
        // Confirming on the last screen finishes the task instead of emptying the stack.
        if (backStack.size <= 1) {
            SdkCore.finishTask(true)
        } else {
            popTop()
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // 별도 처리 없음.
    }

    override fun onStart(owner: LifecycleOwner) {
        // 대기 중인 트랜잭션 일괄 수행.
        SdkCore.runOnMainThread(FlushPendingTasks(this))
    }

    override fun onResume(owner: LifecycleOwner) {
        // 활성화 상태의 프래그먼트 호출 설정.
        getTopRecord()?.fragment?.onShow()
    }

    override fun onPause(owner: LifecycleOwner) {
        // 뷰가중단될 경우 호출 설정 해제.
        getTopRecord()?.fragment?.onHide()
    }

    override fun onStop(owner: LifecycleOwner) {
        // 상단 프래그먼트에 일시 정지 알림.
        getTopRecord()?.fragment?.onViewPaused()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // 리소스 해제 및 스택 초기화
        // 리소스 해제.
        val fragList = ArrayList<BaseStackView>()
        for (key in fragments.keys) {
            val frag = fragments[key]
            if (frag != null) {
                fragList.add(frag)
            }
        }

        for (frag in fragList) {
            val parent = frag.parentView
            if (parent != null) {
                parent.removeView(frag)
            }
        }
        fragList.clear()
        // Pending tasks are dropped, so nothing queued runs after destroy.
        pendingTasks.clear()
        backStack.clear()
        fragments.clear()
    }

    fun canGoBack(): Boolean {
        val frag = getTopRecord()?.fragment ?: return false
        if (frag is WebViewFragment && frag.historyBackEnabled && frag.webView.canGoBack()) return true
        // The WebView check matches onBackPressed; BackHandler and unsaved text are not
        // considered.
        return backStack.size > 1
    }

    fun handleBackWithDialog(): Boolean {
        val frag = getTopRecord()?.fragment
        if (frag is UnsavedChecker && frag.hasUnsavedText()) {
            val activity = SdkCore.currentActivity
            if (activity != null) {
                // Confirming here finishes the task instead of popping one screen.
                ConfirmDialog.show(activity, "글작성을 취소하시겠습니까?", this::onExitConfirmed)
            }
            return true
        }
        return false
    }

    fun getTopRecord(): BackStackRecord? {
        if (backStack.isEmpty()) return null
        return backStack.peek()
    }
}
