/*
 * Binds a list of stores to a RecyclerView, giving a footer row to any item carrying a master
 * access code and a store row to the rest. Store rows show the facility type, the store number and
 * a settings symbol. Partners also see an access code, and a checkmark marks the store held in
 * StoreListSingleton. Row taps, info taps and footer button taps go back to the host through
 * StoreListCallback. changeList swaps the backing list without notifying, so the caller must
 * trigger the refresh.
 */
package com.bridabex.goservice.ui.storeList

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.StoresItem
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.inflate
import java.util.concurrent.TimeUnit

class StoreListRecyclerAdapter(private var storesList: List<StoresItem>, private val callback: StoreListCallback, private val isPartner: Boolean, private val facilityType: String) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Differs from 0, which the base getItemViewType returns, so onCreateViewHolder can tell
     * footer items from store items.
     */
    private val footerViewType = 1

    override fun getItemCount(): Int {
        return this.storesList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The footer type is chosen by data, not by position: any item with a non-null
        // masterAccessCode gets the footer layout wherever it sits.
        if (this.storesList[position]?.masterAccessCode != null) {
            return footerViewType
        } else {
            return super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == footerViewType) {
            val inflatedView = parent.inflate(R.layout.row_store_list_footer, false)
            return FooterViewHolder(inflatedView)
        } else {
            val inflatedView = parent.inflate(R.layout.row_store_list, false)
            return ViewHolder(inflatedView)
        }
    }

    /**
     * Dispatches on the holder class made in onCreateViewHolder, passing the partner flag and
     * facility type only to store rows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            holder.populateHolder(this.storesList[position], this.callback, this.isPartner, this.facilityType)
        } else if (holder is FooterViewHolder) {
            holder.populateHolder(this.storesList[position], this.callback)
        }
    }

    //region View Holder
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("CheckResult")
        fun populateHolder(store: StoresItem?, callback: StoreListCallback, isPartner: Boolean, facilityType: String) {
            // A null item leaves the recycled view showing whatever it was last bound to.
            if (store != null) {
                // editGoServiceSettings picks which of two symbols follows the store number.
                val statusText = if (store.editGoServiceSettings) fromHtml(" &#128275;") else fromHtml(" &#128272;")
                // For example, facilityType "Store" and storeNumber "12" give "Store 12 " followed
                // by the chosen symbol.
                val rowText = "$facilityType ${store.storeNumber} $statusText"

                val textLabel = itemView.findViewById<TextView>(R.id.textLabel)
                textLabel.text = rowText

                // For non-partners the detail line is set to GONE, so it takes no space and a
                // recycled row's old code text stays hidden.
                if (isPartner) {
                    val codeText = String.format(getString(R.string.access_code_s_), store.accessCode)
                    val detailLabel = itemView.findViewById<TextView>(R.id.detailTextLabel)
                    detailLabel.text = codeText
                    itemView.findViewById<TextView>(R.id.detailTextLabel).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.detailTextLabel).visibility = View.GONE
                }

                // Only the row whose storeId matches the store held in StoreListSingleton shows
                // the checkmark. With nothing chosen, every row hides it.
                if (StoreListSingleton.chosenStoreSingleton != null && store.storeId == StoreListSingleton.chosenStoreSingleton!!.storeId) {
                    itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.checkmark).visibility = View.GONE
                }

                // setOnClickListener replaces any earlier listener, so a rebound row opens
                // information for its current store.
                itemView.findViewById<RelativeLayout>(R.id.infoIcon).setOnClickListener {
                    ZYLog.logSelection(store.storeNumber + " Store Info Icon")
                    callback.openStoreInformation(store)
                }

                // throttleFirst passes only the first tap in each one-second window. Taps at 0.0s,
                // 0.4s and 1.2s deliver the first and the third.
                itemView.findViewById<RelativeLayout>(R.id.container).clicks()
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                            // The label is read at tap time, so the log shows the text currently
                            // on screen.
                            val textLabel = itemView.findViewById<TextView>(R.id.textLabel)
                            ZYLog.logSelection(textLabel.text.toString())
                            // Stores without a usable key are logged but not selected.
                            if (!store.storeKey.isNullOrBlank()) {
                                callback.storeSelected(store.storeKey)
                            }
                        }
            }
        }
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun populateHolder(store: StoresItem?, callback: StoreListCallback) {
            if (store != null) {
                // For example, a masterAccessCode of 4821 gives the reset label followed by "
                // (4821)".
                val buttonText = getString(R.string.reset_master_access_code) + " (${store.masterAccessCode})"

                itemView.findViewById<Button>(R.id.reset_master_access_code).text = buttonText
                itemView.findViewById<Button>(R.id.reset_master_access_code).setOnClickListener {
                    ZYLog.logSelection("Reset Master Access Code")
                    callback.resetMasterAccessCode()
                }
            }
        }
    }
    //endregion

    fun changeList(storesList : List<StoresItem>) {
        // Only the reference is swapped and no notify call is made here, so the screen updates
        // only after the caller notifies the adapter.
        this.storesList = storesList
    }
}
