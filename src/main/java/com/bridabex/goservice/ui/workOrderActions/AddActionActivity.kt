package com.bridabex.goservice.ui.workOrderActions

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderActions.actionFragments.addNoteAction.AddNoteFragment
import com.bridabex.goservice.ui.workOrderActions.actionFragments.addPictureAction.AddPictureFragment
import com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction.AdditionalCostReviewFragment
import com.bridabex.goservice.ui.workOrderActions.actionFragments.rateSatisfactoryWorkOrderAction.RateSatisfactoryWorkOrderFragment
import com.bridabex.goservice.ui.workOrderActions.actionFragments.rateUnsatisfactoryWorkOrderAction.RateUnsatisfactoryWorkOrderFragment
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.passImagePickerResult
import com.bridabex.goservice.utils.replaceFrag
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

/**
 * Hosts the fragment of one work order action, chosen by "action_type": 0 proposal review (with
 * "work_order_quote_id_object"), 2 satisfactory, 3 unsatisfactory, 4 note, 5 picture. The fragment
 * sets the result and finishes this activity.
 */
class AddActionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        // The fragments wrap their own loading views.
        setContentView(R.layout.activity_add_action, false, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()

        compositeDisposable.add(
            findViewById<View>(R.id.toolbar_image).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )

        val workOrder = intent.getParcelableExtra<WorkOrdersItem>("work_order_object")!!
        val actionType = intent.getIntExtra("action_type", -1)

        val titleId: Int
        val fragment: Fragment
        when (actionType) {
            0 -> {
                titleId = R.string.additional_repair_cost_proposal
                fragment = AdditionalCostReviewFragment.newInstance(
                    workOrder,
                    intent.getIntExtra("work_order_quote_id_object", -1)
                )
            }
            2 -> {
                titleId = R.string.satisfactory
                fragment = RateSatisfactoryWorkOrderFragment.newInstance(workOrder)
            }
            3 -> {
                titleId = R.string.unsatisfactory
                fragment = RateUnsatisfactoryWorkOrderFragment.newInstance(workOrder)
            }
            4 -> {
                titleId = R.string.add_note
                fragment = AddNoteFragment.newInstance(workOrder)
            }
            5 -> {
                titleId = R.string.add_picture
                fragment = AddPictureFragment.newInstance(workOrder)
            }
            else -> {
                ZYLog.log("Unknown action type $actionType")
                finish()
                return
            }
        }

        findViewById<TextView>(R.id.toolbar_title).text = getString(titleId)

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            replaceFrag(R.id.action_fragment_container, fragment)
        }
    }

    /**
     * ImagePicker starts the gallery and the camera from this activity, so their
     * results are handed back to it here. super passes every result on to the fragments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        passImagePickerResult(requestCode, resultCode, data)
    }
}
