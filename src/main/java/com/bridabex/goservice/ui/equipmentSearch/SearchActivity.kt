/*
 * Runs the screen for browsing and searching a store's equipment. Equipment comes from
 * EquipmentsSingleton and from an EquipmentListResponse, taken from the intent or reloaded through
 * the view model. A grid lists equipment types, and a list shows equipment narrowed by a left
 * (status) and right (warranty) filter. A view flipper switches between that list and text search
 * results. Picking a type or manufacturer rebuilds initialEquipmentList in applyListFilter, and
 * the filter pop-ups narrow it into filteredEquipmentsList. Results from the details, add or
 * scanner screens mark an item retired, reload the list or look up a scanned code.
 */
package com.bridabex.goservice.ui.equipmentSearch

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.vision.barcode.Barcode
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.data.model.EquipmentsSingleton
import com.bridabex.goservice.data.model.ManufacturerModel
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.EquipmentItem
import com.bridabex.goservice.data.response.EquipmentListResponse
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.data.response.FilterModel
import com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection.AddEquipmentTypeActivity
import com.bridabex.goservice.ui.equipmentDashboard.EquipmentListRecyclerAdapter
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsActivity
import com.bridabex.goservice.ui.home.RC_BARCODE_CAPTURE
import com.bridabex.goservice.ui.uiComponents.QuickAction
import com.bridabex.goservice.ui.uiComponents.QuickActionListeners
import com.bridabex.goservice.ui.uiComponents.SearchBarListeners
import com.bridabex.goservice.utils.ADD_EQUIPMENT
import com.bridabex.goservice.utils.EQUIPMENT_ACTION
import com.bridabex.goservice.utils.FILTER_ALL_STATUSES
import com.bridabex.goservice.utils.FILTER_ALL_WARRANTY
import com.bridabex.goservice.utils.FILTER_EXPIRING_SOON
import com.bridabex.goservice.utils.FILTER_VALID
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.qrScanner.BarcodeCaptureActivity
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.toolbar_custom_with_menu.*

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Child indexes for view_flipper: search results at 0 and the equipment list at 1.
 */
const val SEARCH_RESULT_SCREEN = 0
const val EQUIPMENT_LIST_SCREEN = 1

class SearchActivity : BaseActivity(), SearchBarListeners, EquiTypeGridCallback, RowClickedCallback {

    private lateinit var viewModel: SearchActivityViewModel
    /**
     * initialEquipmentList narrowed by the selected left and right filters;
     * applyEquipmentListFilter sets it and removeListFilter empties it.
     */
    private lateinit var filteredEquipmentsList: List<EquipmentItem>
    /**
     * Equipment in the current scope: the whole singleton list, or only the selected type's or
     * manufacturer's equipment, as chosen by applyListFilter.
     */
    private lateinit var initialEquipmentList: List<EquipmentItem>
    /**
     * Comes from the intent extra in onCreate and is replaced by each successful reload;
     * setupScreen dereferences it with !!, so it must be non-null before setupScreen runs.
     */
    var equipmentListResponse: EquipmentListResponse? = null

    /**
     * Mixed search rows: section header Strings followed by EquipmentTypesItem, ManufacturerModel
     * or EquipmentItem entries, rebuilt on every search change.
     */
    private val filteredSearchList = mutableListOf<Any>()

    private var searchGridRecyclerAdapter: SearchGridRecyclerAdapter? = null
    lateinit var equipmentListRecyclerAdapter: EquipmentListRecyclerAdapter
    lateinit var searchListRecyclerAdapter: SearchListRecyclerAdapter

    /**
     * Narrowing scope for the list; applyListFilter checks the type before the manufacturer, so a
     * selected type takes precedence.
     */
    private var equipmentTypeSelected: EquipmentTypesItem? = null
    private var manufacturerSelectedId: Int? = null
    private var manufacturerSelectedName: String? = null

    /**
     * Filled once from the response; index 0 is the default choice and the value removeListFilter
     * resets to.
     */
    private var leftFilters = arrayListOf<FilterModel>()
    private var rightFilters = arrayListOf<FilterModel>()
    private var leftSelectedFilter: FilterModel? = null
    private var rightSelectedFilter: FilterModel? = null
    private var leftQuickAction: QuickAction? = null
    private var rightQuickAction: QuickAction? = null

    /**
     * While true, the next onTextChanged only clears this flag; applyListFilter and cancel set it
     * back to true.
     */
    private var firstSearchClick = true
    /**
     * Makes the automatic scroll that hides the search bar happen at most once per activity
     * instance.
     */
    private var hideSearchBar = true
    private var searchValue: String? = null
    /**
     * Mirrors view_flipper.displayedChild (SEARCH_RESULT_SCREEN or EQUIPMENT_LIST_SCREEN);
     * previousVisibleChild holds the child to return to when the search text is blanked.
     */
    private var visibleChild = EQUIPMENT_LIST_SCREEN
    private var previousVisibleChild = EQUIPMENT_LIST_SCREEN

    private lateinit var barcode: Barcode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        setContentView(
            R.layout.activity_search,
            false,
            true,
            R.layout.toolbar_custom_with_menu,
            false
        )
        setHomeButtonEnabled()
        // Shows the chosen store's key in upper case, or blank when no store is chosen.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // throttleFirst drops repeat taps within SHORT_THROTTLE_DURATION ms, so a double tap calls
        // goHome once.
        compositeDisposable.add(
            toolbar_image.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        compositeDisposable.add(
            toolbar_title.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        main_title.setTitle(getString(R.string.equipment_search))

        viewModel = ViewModelProvider(
            this,
            ViewModelFactory(application)
        ).get(SearchActivityViewModel::class.java)

        // Subscribes to the view model before any request is made. The response must be read from
        // the intent before setupScreen, which dereferences it.
        setupObserver()
        equipmentListResponse = intent.getParcelableExtra("equipmentList")
        setupScreen()
    }

    private fun displayEmptyListText() {
        // The message is formatted with the facility type from prefs, and the list is hidden in
        // its place.
        no_equipment_available.text =
            String.format(
                getString(R.string.no_equipment_is_available_for_this_),
                prefs.getFacilityType()
            )
        no_equipment_available.visibility = View.VISIBLE
        equipment_list_recycle_view.visibility = View.GONE
    }

    /**
     * Each subject emits an Observable that has not yet been subscribed. It is subscribed on a new
     * thread, delivers on the main thread, and feeds a freshly built observer.
     */
    private fun setupObserver() {
        compositeDisposable.add(
            viewModel.publishQRInfo.subscribe {
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(publishQRInfoObserver)
            }
        )

        compositeDisposable.add(
            viewModel.publishEquipments.subscribe {
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(equipmentsListObserver)
            }
        )
    }

    // A new observer per request, since a DisposableObserver can only be subscribed once
    private val equipmentsListObserver: DisposableObserver<EquipmentListResponse>
        get() {
            val observer = object : DisposableObserver<EquipmentListResponse>() {

                override fun onNext(response: EquipmentListResponse) {
                    // Flattens storeEquipment across all types, skipping null lists and null
                    // entries. For example, type A with 2 items and type B with null gives 2
                    // items.
                    val allEquipmentsList = mutableListOf<EquipmentItem>()
                    equipmentListResponse = response
                    if (equipmentListResponse?.equipmentTypes != null) {
                        val equipmentTypes = equipmentListResponse!!.equipmentTypes
                        if (equipmentTypes!!.isNotEmpty()) {
                            equipmentTypes.forEach {
                                if (it.storeEquipment != null && it.storeEquipment!!.isNotEmpty()) {
                                    it.storeEquipment?.forEach { equipment ->
                                        if (equipment != null) allEquipmentsList.add(equipment)
                                    }
                                }
                            }
                            // The singletons are updated only when the response has a non-empty
                            // type list; setupScreen still runs either way.
                            EquipmentsSingleton.equipmentsTypesSingletonList = equipmentTypes
                            EquipmentsSingleton.equipmentsListSingletonList = allEquipmentsList
                        }
                    }
                    setupScreen()
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get Equipment List Service Error")
                    dismissDialog(pDialog)
                    val errMessage = getErrorMessageFromThrowable(appErrorConverter, e)
                    // The snackbar's retry reissues getEquipmentsList, and the callback returns
                    // true to mark it handled.
                    showServiceErrorSnackbar(status_filter_button, errMessage, R.string.retry, Handler.Callback {
                        getEquipmentsList()
                        true
                    })
                }

                override fun onComplete() {
                    ZYLog.log("Get Equipment List Service Success")
                    dismissDialog(pDialog)
                }
            }
            // Added to compositeDisposable with the activity's other subscriptions.
            compositeDisposable.add(observer)
            return observer
        }

    fun getEquipmentsList() {
        ZYLog.log("Get Equipment List Service Called")
        // This loading dialog is dismissed by the list observer's onError or onComplete.
        appear(pDialog, getString(R.string.loading_equipment_))
        viewModel.getEquipmentsList(
            StoreListSingleton.getStoreNumber(),
            StoreListSingleton.satelliteNumber
        )
    }

    private val publishQRInfoObserver: DisposableObserver<EquipmentDetailsResponse>
        get() {
            val observer = object : DisposableObserver<EquipmentDetailsResponse>() {
                override fun onNext(resp: EquipmentDetailsResponse) {
                    // Dismissed here in onNext, so onComplete does not need to dismiss it.
                    dismissDialog(pDialog)

                    val intent = Intent(activity, EquipmentDetailsActivity::class.java)
                    // Opens details for the equipment id in the response, using the current store
                    // and satellite numbers.
                    intent.putExtra(
                        "equip_details_data",
                        EquipDetailsData(
                            StoreListSingleton.getStoreNumber(),
                            StoreListSingleton.satelliteNumberInt,
                            resp.storeEquipmentId
                        )
                    )
                    // EQUIPMENT_ACTION is handled in onActivityResult, which either marks an item
                    // retired or reloads the list.
                    startActivityForResult(intent, EQUIPMENT_ACTION)
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get QR Info Service Error")
                    dismissDialog(pDialog)
                    val errMessage = getErrorMessageFromThrowable(appErrorConverter, e)
                    // Unlike the list error, this passes -1 and no callback, so no retry is wired
                    // to it.
                    showServiceErrorSnackbar(status_filter_button, errMessage, -1, null)
                }

                override fun onComplete() {
                    ZYLog.log("Get QR Info Service Success")
                }
            }
            compositeDisposable.add(observer)
            return observer
        }

    fun setupScreen() {
        // A null singleton list is treated as empty. Either way the empty text shows or the list
        // becomes visible.
        EquipmentsSingleton.equipmentsSingletonList?.let {
            initialEquipmentList = it
            if (it.isNotEmpty()) {
                no_equipment_available.visibility = View.GONE
                equipment_list_recycle_view.visibility = View.VISIBLE
            } else
                displayEmptyListText()
        } ?: kotlin.run {
            initialEquipmentList = listOf()
            displayEmptyListText()
        }
        // The grid adapter is rebuilt from the response's types on every call, including after a
        // reload.
        searchGridRecyclerAdapter = SearchGridRecyclerAdapter(equipmentListResponse!!.equipmentTypes.orEmpty(), this)
        equipment_types_grid_recycle_view.adapter = searchGridRecyclerAdapter
        setupSearchBar()
        // setupFilter indexes element 0 of both option lists, so it runs only when both are
        // present.
        if (equipmentListResponse!!.leftFilterOptions != null && equipmentListResponse!!.rightFilterOptions != null)
            setupFilter()
        // Rebuilds the list adapter for the current scope and resets the search text.
        applyListFilter(true)
    }

    private fun setupFilter() {
        // Runs only while empty, so a reload keeps the filters already chosen. Each option list
        // must have at least one entry, since element 0 becomes the default.
        if (leftFilters.size == 0) {
            leftFilters = equipmentListResponse?.leftFilterOptions!!
            status_filter_button.text = leftFilters[0].name
            leftSelectedFilter = leftFilters[0]
            // The pop-up is anchored on its button; a pick stores the model and reapplies the
            // filters with a list refresh.
            leftQuickAction = QuickAction(
                activity,
                status_filter_button,
                leftFilters,
                object : QuickActionListeners {
                    override fun onFilterSelected(model: FilterModel) {
                        leftSelectedFilter = model
                        applyEquipmentListFilter()
                    }
                })
        }
        if (rightFilters.size == 0) {
            rightFilters = equipmentListResponse?.rightFilterOptions!!
            warranty_filter_button.text = rightFilters[0].name
            rightSelectedFilter = rightFilters[0]
            rightQuickAction = QuickAction(
                activity,
                warranty_filter_button,
                rightFilters,
                object : QuickActionListeners {
                    override fun onFilterSelected(model: FilterModel) {
                        rightSelectedFilter = model
                        applyEquipmentListFilter()
                    }
                })
        }
        // Computes filteredEquipmentsList without pushing it to the adapter.
        applyEquipmentListFilter(false)
    }

    private fun applyEquipmentListFilter(refresh: Boolean = true) {
        // Does nothing unless the equipment list is the visible child.
        if (visibleChild == EQUIPMENT_LIST_SCREEN) {
            status_filter_button.text = leftSelectedFilter?.name
            warranty_filter_button.text = rightSelectedFilter?.name

            // FILTER_ALL_STATUSES keeps every item; any other left id keeps items whose leftFilter
            // matches it.
            filteredEquipmentsList = if (leftSelectedFilter?.id == FILTER_ALL_STATUSES)
                initialEquipmentList
            else
                initialEquipmentList.filter {
                    it.leftFilter == leftSelectedFilter?.id
                }
            // FILTER_ALL_WARRANTY keeps all, and FILTER_VALID also keeps FILTER_EXPIRING_SOON
            // items. For example, items marked VALID, EXPIRING_SOON and another value leave the
            // first two under VALID.
            filteredEquipmentsList = if (rightSelectedFilter?.id == FILTER_ALL_WARRANTY)
                filteredEquipmentsList
            else if (rightSelectedFilter?.id == FILTER_VALID)
                filteredEquipmentsList.filter {
                    it.rightFilter == rightSelectedFilter?.id || it.rightFilter == FILTER_EXPIRING_SOON
                }
            else
                filteredEquipmentsList.filter { it.rightFilter == rightSelectedFilter?.id }

            if (refresh)
                refreshList()
        }
    }

    /**
     * Applies the filter for the search list by text.
     */
    private fun applyEquipmentListSearch() {
        // Cleared first, so every call rebuilds the results from scratch.
        filteredSearchList.clear()
        if (!searchValue.isNullOrBlank()) {
            // With no scope, up to three sections are built, each with a header only when
            // non-empty. A name matches if it starts with the text or contains it right after a
            // space: "ice" matches "Ice Machine" and "Soft Ice" but not "Device".
            if (equipmentTypeSelected == null && manufacturerSelectedId == null) {
                val equipTypeList =
                    equipmentListResponse?.equipmentTypes?.filter {
                        it.name.orEmpty().startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.name.orEmpty()
                            .contains(" ${searchValue.orEmpty()}", ignoreCase = true)
                    }
                if (!equipTypeList.isNullOrEmpty()) {
                    filteredSearchList.add(getString(R.string.equipment_types))
                    filteredSearchList.addAll(equipTypeList)
                }
                val manuList =
                    EquipmentsSingleton.equipmentsSingletonList?.filter {
                        it.manufacturerName.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.manufacturerName.orEmpty()
                            .contains(" ${searchValue.orEmpty()}", ignoreCase = true)
                    }
                if (manuList != null && manuList.isNotEmpty()) {
                    filteredSearchList.add(getString(R.string.manufacturers))
                    // Keying by manufacturer id gives one row per manufacturer, however many items
                    // match. The !! requires id and name on every matched item, and HashMap order
                    // leaves these rows unsorted.
                    val manufacturerSet = HashMap<Int, String>()
                    manuList.forEach {
                        manufacturerSet[it.manufacturerId!!] = it.manufacturerName!!
                    }
                    manufacturerSet.forEach {
                        filteredSearchList.add(ManufacturerModel(it.value, it.key))
                    }
                }

                // Equipment matches on a model or serial prefix, or at a word start in the
                // manufacturer or type name.
                val equipmentList =
                    EquipmentsSingleton.equipmentsSingletonList?.filter {
                        it.equipmentModelName.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.manufacturerName.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.manufacturerName.orEmpty()
                            .contains(" ${searchValue.orEmpty()}", ignoreCase = true)
                                || it.equipmentTypeName.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.equipmentTypeName.orEmpty()
                            .contains(" ${searchValue.orEmpty()}", ignoreCase = true)
                                || it.serialNumber.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                    }
                if (equipmentList != null && equipmentList.isNotEmpty()) {
                    filteredSearchList.add(getString(R.string.equipment))
                    filteredSearchList.addAll(equipmentList)
                }
            } else if (equipmentTypeSelected != null) {
                // Within a type, only that type's storeEquipment is searched, and type names are
                // not matched.
                val list =
                    equipmentListResponse?.equipmentTypes?.firstOrNull { it.equipmentTypeId == equipmentTypeSelected!!.equipmentTypeId }?.storeEquipment
                        ?: listOf()
                filteredSearchList.addAll((list as List<EquipmentItem>).filter {
                    it.equipmentModelName.orEmpty()
                        .startsWith(searchValue.orEmpty(), ignoreCase = true)
                            || it.manufacturerName.orEmpty()
                        .startsWith(searchValue.orEmpty(), ignoreCase = true)
                            || it.manufacturerName.orEmpty()
                        .contains(" ${searchValue.orEmpty()}", ignoreCase = true)
                            || it.serialNumber.orEmpty()
                        .startsWith(searchValue.orEmpty(), ignoreCase = true)
                }
                )
            } else if (manufacturerSelectedId != null) {
                // Within a manufacturer, matches on model, type or serial are kept only when the
                // manufacturerId equals the selection.
                EquipmentsSingleton.equipmentsSingletonList?.let { list ->
                    filteredSearchList.addAll(list.filter {
                        (it.equipmentModelName.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.equipmentTypeName.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true)
                                || it.equipmentTypeName.orEmpty()
                            .contains(" ${searchValue.orEmpty()}", ignoreCase = true)
                                || it.serialNumber.orEmpty()
                            .startsWith(searchValue.orEmpty(), ignoreCase = true))
                                && it.manufacturerId == manufacturerSelectedId
                    })
                }
            }
            // A new adapter is built on every keystroke rather than updating the old one.
            searchListRecyclerAdapter = SearchListRecyclerAdapter(filteredSearchList, this)
            search_result_recycle_view.layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            search_result_recycle_view.adapter = searchListRecyclerAdapter
            search_result_recycle_view.isNestedScrollingEnabled = false
            // Touching the results hides the keyboard, and returning false lets the touch still
            // scroll or tap.
            search_result_recycle_view.setOnTouchListener { _, _ ->
                hideKeyboard()
                false
            }
            // previousVisibleChild is recorded only on the first switch, so later keystrokes do
            // not overwrite it with SEARCH_RESULT_SCREEN.
            if (visibleChild != SEARCH_RESULT_SCREEN) {
                view_flipper.displayedChild = SEARCH_RESULT_SCREEN
                previousVisibleChild = visibleChild
                visibleChild = SEARCH_RESULT_SCREEN
            }
        } else {
            // Blank text with no scope swaps visible and previous. For example, previous=LIST and
            // visible=SEARCH gives LIST shown, visible=LIST and previous=SEARCH.
            if (equipmentTypeSelected == null && manufacturerSelectedId == null) {
                view_flipper.displayedChild = previousVisibleChild
                val tempVisible = visibleChild
                visibleChild = previousVisibleChild
                previousVisibleChild = tempVisible
            } else if (equipmentTypeSelected != null)
                // With a scope, blank text rebuilds the scoped list but leaves the search bar as
                // it is.
                applyListFilter(false)
            else if (manufacturerSelectedId != null)
                applyListFilter(false)
        }
    }

    private fun refreshList() {
        // Hands the filtered list to the adapter that applyListFilter created last.
        equipmentListRecyclerAdapter.changeList(filteredEquipmentsList)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.equipment_search_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                ZYLog.logButtonClick("Add")
                // ADD_EQUIPMENT reloads the list when equipment was added.
                startActivityForResult(Intent(activity, AddEquipmentTypeActivity::class.java), ADD_EQUIPMENT)
                return true
            }

            R.id.action_search -> {
                ZYLog.logButtonClick("QR")
                // Opens the scanner with autofocus on and flash off; the result comes back under
                // RC_BARCODE_CAPTURE.
                val intent = Intent(activity, BarcodeCaptureActivity::class.java)
                intent.putExtra("AutoFocus", true)
                intent.putExtra("UseFlash", false)

                startActivityForResult(intent, RC_BARCODE_CAPTURE)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The three request checks are independent, and each acts only on RESULT_OK.
        if (requestCode == RC_BARCODE_CAPTURE && resultCode == RESULT_OK && data != null) {
            // The scanner must return the barcode extra, or the !! throws.
            barcode = data.getParcelableExtra<Barcode>(BarcodeCaptureActivity.BarcodeObject)!!
            val qrCode = barcode.rawValue
            appear(pDialog, getString(R.string.verifying_qr_code_))
            ZYLog.log("Get QR Info Service Called")
            viewModel.getQRInfo(
                StoreListSingleton.getStoreNumber(),
                StoreListSingleton.satelliteNumber,
                URLEncoder.encode(qrCode, "UTF-8")
            )
        }
        if (requestCode == EQUIPMENT_ACTION && resultCode == RESULT_OK) {
                // Data carrying equipment_store_id marks that item retired locally without a
                // reload. Data without it does nothing, and null data reloads the whole list.
                data?.let {
                    if (data.hasExtra("equipment_store_id"))
                        retireEquipmentFromLists(
                            data.getIntExtra(
                                "equipment_store_id",
                                -1
                            )
                        )
                } ?: run {
                    getEquipmentsList()
                }


        }
        if (requestCode == ADD_EQUIPMENT && resultCode == RESULT_OK) {
            getEquipmentsList()
        }
    }

    private fun retireEquipmentFromLists(idToRetire: Int) {
        // The filtered lists hold the same item objects as their sources, so setting the flag here
        // marks the shared item. lastOrNull picks the last of any duplicates, and the views redraw
        // in onResume.
        val initialListRetired =
            initialEquipmentList.lastOrNull { it.storeEquipmentId == idToRetire }
        initialListRetired?.isRetired = true
        val filteredListRetired =
            filteredEquipmentsList.lastOrNull { it.storeEquipmentId == idToRetire }
        filteredListRetired?.isRetired = true
    }

    override fun onResume() {
        super.onResume()
        // Both adapters are redrawn if they exist, so changes such as retired flags appear after
        // returning from another screen.
        if (::searchListRecyclerAdapter.isInitialized)
            searchListRecyclerAdapter.notifyDataSetChanged()
        if (::equipmentListRecyclerAdapter.isInitialized)
            equipmentListRecyclerAdapter.notifyDataSetChanged()
    }

    private fun setupSearchBar() {
        // The search bar reports text, editor, clear and cancel events to this activity through
        // SearchBarListeners.
        search_bar_view.setSearchBarListener(this)
        search_bar_view.setHint(getString(R.string.search_by_equipment_type_manufacturer_model_sn))
    }

    override fun onTextChanged(text: String) {
        // The first call after firstSearchClick is set only clears the flag; searching starts with
        // the next call.
        if (!firstSearchClick) {
            searchValue = text
            applyEquipmentListSearch()
        }
        if (firstSearchClick) {
            firstSearchClick = false
        }
    }

    override fun onEditorAction() {
        hideKeyboard()
    }

    override fun clearSearchEditText() {
        searchValue = ""
        // With no scope, this fully resets to the list screen. With a scope, searching with empty
        // text falls through to applyListFilter(false), which keeps the scope.
        if (equipmentTypeSelected == null && manufacturerSelectedId == null) {
            hideKeyboard()
            previousVisibleChild = EQUIPMENT_LIST_SCREEN
            search_bar_view.resetSearchBar()
            removeListFilter(true)
        } else
            applyEquipmentListSearch()
    }

    override fun onSearchInitialized() {
        showKeyboard()
    }

    override fun onCancelButtonClicked() {
        hideKeyboard()
        firstSearchClick = true
        searchValue = null
        // Passing true clears the text and filters but keeps any selected type or manufacturer.
        removeListFilter(true)

        view_flipper.displayedChild = EQUIPMENT_LIST_SCREEN
        visibleChild = EQUIPMENT_LIST_SCREEN
    }

    override fun equiTypeSelectedFromGrid(equiType: EquipmentTypesItem) {
        // Does not clear manufacturerSelectedId, but applyListFilter checks the type first.
        equipmentTypeSelected = equiType
        applyListFilter(true)
    }

    override fun rowClicked(item: Any?) {
        // Manufacturer and type rows narrow the scope, and equipment rows open details. Section
        // header Strings match no branch and are ignored.
        if (item is ManufacturerModel) {
            manufacturerSelectedId = item.manufacturerId
            manufacturerSelectedName = item.manufacturerName
            applyListFilter(true)
        } else if (item is EquipmentTypesItem) {
            equipmentTypeSelected = item
            applyListFilter(true)
        } else if (item is EquipmentItem) {
            val intent = Intent(activity, EquipmentDetailsActivity::class.java)
            intent.putExtra(
                "equip_details_data",
                EquipDetailsData(
                    StoreListSingleton.getStoreNumber(),
                    StoreListSingleton.satelliteNumberInt,
                    item.storeEquipmentId
                )
            )
            startActivityForResult(intent, EQUIPMENT_ACTION)
        }

    }

    private fun applyListFilter(resetSearch: Boolean) {
        // Rebuilds the scope chip. Its tag is the selected name, which removeListFilter uses to
        // find the chip again.
        selected_equi_type_container.removeAllViews()
        var selectedView: View? =
            layoutInflater.inflate(R.layout.row_equi_type_selected, null)
        if (equipmentTypeSelected != null) {
            selectedView!!.findViewById<TextView>(R.id.type_text)
                .setText(fromHtml("<b>${equipmentTypeSelected!!.name}</b> Only"))
            selectedView.tag = equipmentTypeSelected!!.name
        } else if (manufacturerSelectedId != null) {
            selectedView!!.findViewById<TextView>(R.id.type_text)
                .setText(fromHtml("<b>${manufacturerSelectedName}</b> Only"))
            selectedView.tag = manufacturerSelectedName
        } else
            selectedView = null

        selectedView?.let {
            // The chip's cancel button removes the scope but keeps the search text.
            compositeDisposable.add(
                it.findViewById<ImageButton>(R.id.cancel_button).clicks()
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe { removeListFilter(false) })
            selected_equi_type_container.addView(it)
        }

        val storeEquipment =
            if (equipmentTypeSelected != null)
                equipmentListResponse?.equipmentTypes?.firstOrNull { it.equipmentTypeId == equipmentTypeSelected!!.equipmentTypeId }?.storeEquipment
            else if (manufacturerSelectedId == null)
                EquipmentsSingleton.equipmentsSingletonList
            else
                EquipmentsSingleton.equipmentsSingletonList?.filter { it.manufacturerId == manufacturerSelectedId }
        // A missing type or a null singleton list becomes an empty list. The new adapter gets the
        // unfiltered scope, and the left and right filters are not applied here.
        initialEquipmentList = (storeEquipment ?: listOf()) as List<EquipmentItem>
        equipmentListRecyclerAdapter = EquipmentListRecyclerAdapter(initialEquipmentList, this)
        equipment_list_recycle_view.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(
            equipment_list_recycle_view.context,
            DividerItemDecoration.VERTICAL
        )
        // Adds the divider only when none exists, so repeated rebuilds do not stack dividers.
        if (equipment_list_recycle_view.itemDecorationCount == 0) equipment_list_recycle_view.addItemDecoration(dividerItemDecoration)
        equipment_list_recycle_view.adapter = equipmentListRecyclerAdapter
        equipment_list_recycle_view.isNestedScrollingEnabled = false
        equipment_list_recycle_view.setOnTouchListener { _, _ ->
            hideKeyboard()
            false
        }
        view_flipper.displayedChild = EQUIPMENT_LIST_SCREEN
        previousVisibleChild = visibleChild
        visibleChild = EQUIPMENT_LIST_SCREEN
        hideKeyboard()
        // Re-arms the skip of the next text change.
        firstSearchClick = true
        if (resetSearch) {
            searchValue = null
            search_bar_view.resetSearchBar()
        }
        hideSearchBarAnimated()
    }

    private fun hideSearchBarAnimated() {
        // Runs only at scroll position 0 and only once. The flag is cleared at once, so later
        // calls skip it even before the delayed scroll has run.
        if (containerScrollView.scrollY == 0 && hideSearchBar) {
            Handler().postDelayed(
                {
                    // After 300 ms, scrolls down by the search bar's bottom edge, moving the bar
                    // out of view.
                    containerScrollView.smoothScrollBy(0, search_bar_view.bottom)
                }
                , 300
            )
            hideSearchBar = false
        }
    }

    private fun removeListFilter(searchTextCancel: Boolean) {
        hideKeyboard()
        // false comes from the chip's cancel button and clears the scope along with its chip; true
        // keeps the scope.
        if (!searchTextCancel) {
            if (equipmentTypeSelected != null) {
                val rowTypeDelete =
                    selected_equi_type_container.findViewWithTag<LinearLayout>(
                        equipmentTypeSelected?.name
                    )
                selected_equi_type_container.removeView(rowTypeDelete)
                equipmentTypeSelected = null
            } else if (manufacturerSelectedId != null) {
                val rowTypeDelete =
                    selected_equi_type_container.findViewWithTag<LinearLayout>(
                        manufacturerSelectedName
                    )
                selected_equi_type_container.removeView(rowTypeDelete)
                manufacturerSelectedId = null
                manufacturerSelectedName = null
            }
        }
        // Resets both filters to their first option, which requires setupFilter to have filled
        // both lists.
        leftSelectedFilter = leftFilters[0]
        rightSelectedFilter = rightFilters[0]
        warranty_filter_button.text = rightFilters[0].name
        status_filter_button.text = leftFilters[0].name
        filteredEquipmentsList = listOf()
        view_flipper.displayedChild = EQUIPMENT_LIST_SCREEN
        previousVisibleChild = visibleChild
        visibleChild = EQUIPMENT_LIST_SCREEN
        resetQuickActions()

        // Rebuilds the list for the new scope, then reruns the search. If text is still present,
        // for example after removing a chip mid-search, the results show for the wider scope.
        applyListFilter(searchTextCancel)
        applyEquipmentListSearch()
    }

    private fun resetQuickActions() {
        // Safe-call keeps this a no-op when setupFilter never created the pop-ups.
        rightQuickAction?.resetQuickAction()
        leftQuickAction?.resetQuickAction()
    }
}
