package app.backstack

import android.view.View
import android.view.ViewGroup

/**
 * 트랜잭션 수행 시 컨테이너 뷰에 프래그먼트 UI를 부착(Attach)하기 위한 액션.
 */
class AttachViewAction(
    private val fragment: BaseStackView?,
    private val container: ViewGroup?,
    private val transaction: FragmentStack.Transaction,
) : () -> Unit {

    /**
     * 액션 실행. 프래그먼트와 컨테이너가 모두 있을 때만 부착.
     */
    override fun invoke() {
        // When either value is null, pendingFragment stays unset, so a following withTag records a
        // null fragment.
        if (fragment == null || container == null) {
            return
        }

        val layoutParam: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // MATCH_PARENT on both axes makes the fragment fill the container.
        container.addView(fragment, layoutParam);
        fragment.parentView = container;
        fragment.visibility = View.VISIBLE

        // 백스택 등록을 위해 pendingFragment로 지정.
        transaction.pendingFragment = fragment;
    }
}
