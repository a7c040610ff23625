/*
 * Lets the user pick a listed serial number for an equipment model, or type one, before a quick
 * service request is opened. onCreate reads the type id, type name and model from the intent and
 * wires throttled clicks. Then populateUi fills serialNmbrList with the model's store equipment
 * that has serials and shows it in a horizontal list. A row tap, the next button and the next menu
 * item all end in requestServicingOnEquipment, which starts CreateWorkOrderActivity or shows a
 * refusal dialog. serialNmbrList is shared by the adapter and proceedWithCustomSN.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingSerialNumber

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.RequestServicingEquipmentModelsItem
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class RequestServicingSerialNumberActivity : BaseActivity() {

    /**
     * This is the model passed as "equip_details_data"; onCreate assigns it before populateUi or
     * any click handler reads it.
     */
    private lateinit var equip: RequestServicingEquipmentModelsItem
    private lateinit var recyclerAdapter: EquipSerialsRecyclerAdapter
    private var equipTypeName = ""
    /**
     * This stays -1 when the intent carries no "equip_type_id".
     */
    private var equipTypeId = -1
    /**
     * populateUi fills this once and hands it to the adapter by reference, so the adapter and
     * proceedWithCustomSN see the same entries.
     */
    private val serialNmbrList = arrayListOf<EquipmentDetailsResponse>()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)

        setContentView(
            R.layout.activity_request_servicing_serial_number,
            false,
            true,
            R.layout.toolbar_custom_with_menu,
            false
        )

        setHomeButtonEnabled()

        findViewById<TextView>(R.id.toolbar_title).apply {
            // The title is empty when no store is chosen or the chosen store has no key.
            text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""
        }

        //tapping the toolbar image or title goes home
        compositeDisposable.add(
            findViewById<ImageView>(R.id.toolbar_image).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }
        )

        compositeDisposable.add(
            findViewById<TextView>(R.id.toolbar_title).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }
        )

        //reading the intent extras and assigning them to variables

        equipTypeId = intent.getIntExtra("equip_type_id", -1)

        // The intent must carry "equip_type_name"; otherwise the !! throws before the UI is built.
        equipTypeName = intent.getStringExtra("equip_type_name")!!

        // The model extra is required too, since populateUi and every request path read equip.
        equip = intent.getParcelableExtra("equip_details_data")!!

        compositeDisposable.add(
            findViewById<LoggedButton>(R.id.nextButton).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The typed serial is read when the button is clicked, not when the screen
                    // opens.
                    proceedWithCustomSN()
                }
        )

        //and finally populating the UI
        populateUi()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.next_menu, menu)
        // Returning true makes the inflated next_menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_next -> {
                // The next menu action does the same as the next button.
                proceedWithCustomSN()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A copy of the first item in serialNmbrList, or the model itself when it has no listed
     * equipment, carries the typed serial.
     */
    @SuppressLint("SetTextI18n")
    private fun proceedWithCustomSN() {
        //reuses a copy of the first listed equipment, or the model, with the typed serial number
        val equipmentDetailsResponse = serialNmbrList.firstOrNull()?.copy() ?: EquipmentDetailsResponse(
            manufacturerName = equip.manufacturerName, manufacturerId = equip.manufacturerId,
            equipmentModelName = equip.equipmentModelName, equipmentModelId = equip.equipmentModelId,
            equipmentModelPath = equip.equipmentModelPath, equipmentTypeName = equipTypeName, equipmentTypeId = equipTypeId)

        // The typed text is used as it is, so an empty field gives an empty serial number.
        equipmentDetailsResponse.serialNumber =
            findViewById<EditText>(R.id.serial_number_custom_text).text.toString()
        // Forcing this to true sends the custom serial straight to CreateWorkOrderActivity, never
        // to the refusal dialog, even if the copied entry had it false.
        equipmentDetailsResponse.canRequestService = true
        // This keeps the copied entry's store equipment id from being carried over to the typed
        // serial.
        equipmentDetailsResponse.storeEquipmentId = null
        requestServicingOnEquipment(equipmentDetailsResponse)
    }

    private fun populateUi() {
        //setting the recycler view adapter when the model has store equipment

        equip.storeEquipment?.let { equipments ->
            if (equipments.isNotEmpty()) {

                // The type label comes from the first store equipment entry, even if that entry
                // has no serial number.
                findViewById<TextView>(R.id.equi_type).text = equipments[0].equipmentTypeName

                for (item in equipments) {
                    // Entries without serials are skipped. For example, three entries with one
                    // null serial give a two-row list, and the adapter's !! relies on this filter.
                    if (item.serialNumber != null) {
                        serialNmbrList.add(item)
                    }
                }
                recyclerAdapter = EquipSerialsRecyclerAdapter(serialNmbrList, object :
                    RowClickedCallback {
                    // The callback takes Any?, so the type check ignores anything that is not an
                    // EquipmentDetailsResponse.
                    override fun rowClicked(equip: Any?) {

                        if (equip is EquipmentDetailsResponse) {
                            requestServicingOnEquipment(equip)
                        }
                    }
                })

                findViewById<RecyclerView>(R.id.recycler_view).apply {
                    layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                    adapter = recyclerAdapter
                    isNestedScrollingEnabled = false
                }
            }
        }

        // The model name is set even when the store equipment list is null or empty and no adapter
        // was attached.
        findViewById<TextView>(R.id.equi_name).text =
            "${equip.manufacturerName} ${equip.equipmentModelName}"

        loadUri(activity, equip.equipmentModelPath, findViewById(R.id.equip_image), true, R.drawable.equip_image_not_found_placeholder)
    }

    private fun requestServicingOnEquipment(equipDetails: EquipmentDetailsResponse) {
        // When service is allowed, the record goes to the work order screen as a quick request,
        // and the owner-approval flag is computed from the model rather than from the record.
        if (equipDetails.canRequestService) {
            val intent = Intent(activity, CreateWorkOrderActivity::class.java).apply {
                putExtra("equip_details_data", equipDetails)
                putExtra("quick_request", true)
                putExtra("owner_must_approve_po", equip.ownerMustApprovePo(prefs))
            }
            startActivity(intent)
        } else {
            // When service is refused and no reason is given, no dialog is shown.
            val cannotRequestServiceReason = equipDetails.cannotRequestServiceReason
            val alertBuilder = AlertDialog.Builder(activity)
            if (cannotRequestServiceReason != null) {
                // Literal backslash-n sequences in the reason become <br/> tags before fromHtml,
                // and the dialog shows the text form of the result; the only button just closes
                // it.
                alertBuilder.setTitle(getString(R.string.cannot_request_servicing))
                    .setMessage(
                        cannotRequestServiceReason.replace("\\n", "<br/>").fromHtml()
                            .toString()
                    )
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok)) { dialog, id ->
                    }
                val alert: AlertDialog = alertBuilder.create()
                alert.show()
            }
        }
    }
}
