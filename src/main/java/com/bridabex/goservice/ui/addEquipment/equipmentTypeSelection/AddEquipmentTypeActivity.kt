/*
 * Shows the chosen store's equipment types as a searchable list and opens the equipment
 * information screen for the tapped type. onCreate wires the toolbar buttons and gets the view
 * model. It then attaches the search bar and subscribes to the view model's published stream
 * before it asks for the list. Each observable emitted on that stream is subscribed with a new
 * observer, which stores the response and rebuilds the list. Search text filters the stored list
 * into a separate list that is pushed to the adapter. When the information screen returns
 * RESULT_OK, this screen also finishes with RESULT_OK.
 */
package com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.EquipmentListResponse
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.ui.addEquipment.addEquipmentInformation.AddEquipmentInformationActivity
import com.bridabex.goservice.ui.equipmentSearch.RowClickedCallback
import com.bridabex.goservice.ui.uiComponents.SearchBar
import com.bridabex.goservice.ui.uiComponents.SearchBarListeners
import com.bridabex.goservice.utils.ADD_EQUIPMENT
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class AddEquipmentTypeActivity : BaseActivity(), SearchBarListeners {
    /**
     * Assigned only in populateUi. refreshList reaches it only when the filtered list is non-null,
     * which requires a loaded response, and that same onNext assigns the adapter first.
     */
    private lateinit var recyclerAdapter: AddEquipTypesRecyclerAdapter

    //list for search implementation
    var equipmentTypesListResponse: EquipmentListResponse? = null
    /**
     * Full, unfiltered copy of the response's types. It stays null until a response arrives, or if
     * the response has no types.
     */
    var equipmentTypesList: MutableList<EquipmentTypesItem>? = null
    /**
     * With no search text this is the same list object as equipmentTypesList, not a copy.
     */
    private var filteredEquipmentTypesList: MutableList<EquipmentTypesItem>? = null

    //search bar varables
    private var searchValue: String? = null

    //view Models Variable
    private lateinit var viewModel: AddEquipmentTypeViewModel


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_add_equipment_type, true, true, R.layout.toolbar_custom_with_cancel, false)
        // The title is the chosen store's key in upper case, or blank when no store is chosen.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        // throttleFirst passes only the first tap within SHORT_THROTTLE_DURATION milliseconds, so
        // a quick double tap calls goHome once.
        compositeDisposable.add(RxView.clicks(findViewById<ImageView>(R.id.toolbar_image)).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    this.goHome()
                })
        compositeDisposable.add(RxView.clicks(findViewById<TextView>(R.id.toolbar_title)).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    this.goHome()
                })
        compositeDisposable.add(RxView.clicks(findViewById<TextView>(R.id.cancel_button)).map(VoidToUnit).throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    this.onBackPressed()
                })
        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(AddEquipmentTypeViewModel::class.java)
        setupSearchBar()
        // The observer is set up before the request below, so the stream is being watched when the
        // request is made.
        setupObserver()
        getAllEquipmentTypesList(); //get all equipment list

    }

    /**
     * fetch equipment list api
     * */
    fun getAllEquipmentTypesList() {
        ZYLog.log("Get Equipment Types List Service Called")
        // The store number and satellite number of the chosen store select which types are loaded.
        viewModel.getAllEquipmentTypesList(StoreListSingleton.getStoreNumber(), StoreListSingleton.satelliteNumber)
    }


    private fun setupObserver() {
        // Each emission is itself an observable. It runs its work on a new thread and delivers
        // results on the main thread, because the observer updates views.
        compositeDisposable.add(viewModel.publishAllEquipmentTypesList.subscribe {
            it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getEquipmentTypesListObserver())
        })
    }

    /**
     * observer handling for success and error
     * */
    private fun getEquipmentTypesListObserver(): DisposableObserver<EquipmentListResponse> {
        // A new observer is created for each emission and added to compositeDisposable, so a retry
        // does not reuse a finished observer.
        val observer: DisposableObserver<EquipmentListResponse> = object : DisposableObserver<EquipmentListResponse>() {
            override fun onComplete() {
                ZYLog.log("Get Equipment Types List Service Success")
                // Only completion swaps in the content view. After an error the loading view stays
                // in place with its retry action.
                loadingWrapper.showContentView()
            }

            override fun onNext(equipmentTypesList: EquipmentListResponse) {
                equipmentTypesListResponse = equipmentTypesList
                // A null equipmentTypes leaves equipmentTypesList null, which populateUi treats as
                // an empty list.
                equipmentTypesListResponse?.equipmentTypes.also { list ->
                    this@AddEquipmentTypeActivity.equipmentTypesList = list?.toMutableList()
                }
                populateUi()
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Equipment Types List Service Error")
                val errorMessage = getErrorMessageFromThrowable(appErrorConverter, e)
                // Tapping retry calls getAllEquipmentTypesList again, which starts a fresh
                // request.
                loadingWrapper.loadingView.set(false, errorMessage, View.OnClickListener { getAllEquipmentTypesList() })
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    /**
     * populate equipment listings to the recycler view
     * */
    fun populateUi() {
        // The empty-state message is built for both branches, filling the string's placeholder
        // with the facility type.
        val emptyListText = String.format(getString(R.string.no_equipment_is_available_for_this_), getFacilityType(prefs))
        if (equipmentTypesList != null) {
            if (equipmentTypesList!!.isEmpty()) {
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                findViewById<TextView>(R.id.no_equipment_available).text = emptyListText
                findViewById<TextView>(R.id.no_equipment_available).visibility = View.VISIBLE
            } else {
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.no_equipment_available).visibility = View.GONE
            }
            // A new adapter is built on every call and holds the same list object as
            // equipmentTypesList. Tapping a row opens the information screen with the type's id
            // and name, and its result returns in onActivityResult.
            recyclerAdapter = AddEquipTypesRecyclerAdapter(equipmentTypesList as MutableList<EquipmentTypesItem>, getFacilityType(prefs), object : RowClickedCallback {
                override fun rowClicked(item: Any?) {
                    if (item is EquipmentTypesItem)
                        startActivityForResult(Intent(activity, AddEquipmentInformationActivity::class.java).apply {
                            putExtra("equip_type_id", item.equipmentTypeId)
                            putExtra("equip_type_name", item.name)
                        }, ADD_EQUIPMENT)
                }
            });
            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // Without this check, each repeated populateUi call would add another divider.
            if (findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.recycler_view).context, DividerItemDecoration.VERTICAL))
            findViewById<RecyclerView>(R.id.recycler_view).adapter = recyclerAdapter
            // The list scrolls inside containerScrollView, so its own nested scrolling is turned
            // off.
            findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
            hideSearchBarAnimated()
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<TextView>(R.id.no_equipment_available).text = emptyListText
            findViewById<TextView>(R.id.no_equipment_available).visibility = View.VISIBLE
            // When there is no data, the RecyclerView still gets an adapter, backed by an empty
            // list.
            val list: MutableList<EquipmentTypesItem> = ArrayList<EquipmentTypesItem>()
            recyclerAdapter = AddEquipTypesRecyclerAdapter(list, getFacilityType(prefs), object : RowClickedCallback {
                override fun rowClicked(item: Any?) {
                    if (item is EquipmentTypesItem)
                        startActivityForResult(Intent(activity, AddEquipmentInformationActivity::class.java).apply {
                            putExtra("equip_type_id", item.equipmentTypeId)
                            putExtra("equip_type_name", item.name)
                        }, ADD_EQUIPMENT)
                }
            });
            findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            if (findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.recycler_view).context, DividerItemDecoration.VERTICAL))
            findViewById<RecyclerView>(R.id.recycler_view).adapter = recyclerAdapter
            findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
            hideSearchBarAnimated()
        }
    }

    //close this screen with RESULT_OK when the equipment information screen returns RESULT_OK
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or result code is ignored, and this screen stays open.
        if (requestCode == ADD_EQUIPMENT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, null)
            finish()
        }
    }

    private fun hideSearchBarAnimated() {
        // This acts only when the page is at the top. After 300 ms it scrolls down by the search
        // bar's bottom edge, tucking the bar above the visible area. A user who has already
        // scrolled is left alone.
        if (findViewById<NestedScrollView>(R.id.containerScrollView).scrollY == 0) {
            Handler().postDelayed(
                    { findViewById<NestedScrollView>(R.id.containerScrollView).smoothScrollBy(0, findViewById<SearchBar>(R.id.search_bar_view).bottom) }
                    , 300)
        }
    }

    /** Search implementation*/
    private fun setupSearchBar() {
        findViewById<SearchBar>(R.id.search_bar_view).setSearchBarListener(this)
        findViewById<SearchBar>(R.id.search_bar_view).setHint(getString(R.string.search_by_equipment_type))
    }

    /**
     * Each keystroke filters again from the full list, not from the previous result.
     */
    override fun onTextChanged(text: String) {
        searchValue = text
        applySearch()
    }

    override fun onEditorAction() {
        hideKeyboard()
    }

    override fun clearSearchEditText() {
        searchValue = null
        applySearch()
    }

    override fun onSearchInitialized() {
        showKeyboard()
    }

    /**
     * Cancel also clears the query, so the full list comes back.
     */
    override fun onCancelButtonClicked() {
        hideKeyboard()
        searchValue = null
        applySearch()
    }

    private fun applySearch() {
        // When there is no search text, the full list is shown.
        filteredEquipmentTypesList = equipmentTypesList
        // A name matches if it starts with the text, or if any word after a space starts with it,
        // ignoring case. For example, "Walk In Cooler" matches "wal" and "in" but not "alk". An
        // empty string matches every name.
        searchValue?.also { searchValue ->
            filteredEquipmentTypesList = equipmentTypesList?.filter { item ->
                item.name.startsWith(searchValue, ignoreCase = true)
                        || item.name.contains(" ".plus(searchValue), ignoreCase = true)
            }?.toMutableList()
        }
        refreshList()
    }

    private fun refreshList() {
        // Before any data loads the filtered list is null, so searching changes nothing.
        filteredEquipmentTypesList?.also { list ->
            recyclerAdapter.changeList(list)
            recyclerAdapter.notifyDataSetChanged()
        }

    }


}
