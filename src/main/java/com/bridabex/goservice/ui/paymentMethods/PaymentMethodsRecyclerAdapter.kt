/*
 * Binds a fixed list of cards to row_payment_card rows, each showing card type, last four digits,
 * expiry date and a type icon. The change button appears only when canEditSettings is true, and a
 * click forwards the row position to the callback. The context is taken from the parent in
 * onCreateViewHolder and passed into each bind for image loading.
 */
package com.bridabex.goservice.ui.paymentMethods

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.CardsItem
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.loadUri

class PaymentMethodsRecyclerAdapter(private val cardsList: List<CardsItem>, private val canEditSettings: Boolean, private val callback: CreditCardListCallback) : RecyclerView.Adapter<PaymentMethodsRecyclerAdapter.ViewHolder>(){
    /**
     * Set from the parent whenever a holder is created; since binding follows creation, it is
     * non-null by the time onBindViewHolder runs.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.row_payment_card,false))
    }

    /**
     * The list is fixed at construction, so the count changes only when a new adapter is built.
     */
    override fun getItemCount() = cardsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.populateHolder(cardsList[position], canEditSettings, context, callback, position)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * Both branches set the texts and the image, so a recycled row does not keep the previous
         * card's number, expiry or icon.
         */
        fun populateHolder(card: CardsItem?, canEditSettings: Boolean, context: Context?, callback: CreditCardListCallback, position: Int) {
            // A null card or null cardInfo leaves the row without number, expiry and icon.
            if(card?.cardInfo != null){
                // For example, type VISA with last four 1234 gives "VISA **** 1234".
                itemView.findViewById<TextView>(R.id.credit_card_number).text = card.cardInfo.type+ " **** " + card.cardInfo.lastFourDigits
                // Parts are joined without padding or a space, so month 7 and year 25 give
                // "Exp7/25".
                itemView.findViewById<TextView>(R.id.credit_card_expiration).text = "Exp" + card.cardInfo.expDateMonth + "/" + card.cardInfo.expDateYear
                if(context != null && !card.cardInfo.typeIcon.isNullOrEmpty())
                    // Loads the type icon into the row image, passing a placeholder drawable to
                    // the loader.
                    context.loadUri(card.cardInfo.typeIcon, itemView.findViewById<ImageView>(R.id.credit_card_image), true, R.drawable.ic_image_not_found_placeholder)
                else if(context != null)
                    // With no icon URL, any pending Glide load is cancelled and the image cleared,
                    // so a recycled row does not show another card's icon.
                    Glide.with(context).clear(itemView.findViewById<ImageView>(R.id.credit_card_image))
                if(canEditSettings){
                    itemView.findViewById<LoggedButton>(R.id.change_button).visibility = View.VISIBLE
                    // The listener is replaced on every bind so that it carries this row's current
                    // position.
                    itemView.findViewById<LoggedButton>(R.id.change_button).setOnClickListener {
                        callback.onItemSelected(position)
                    }
                } else {
                    itemView.findViewById<LoggedButton>(R.id.change_button).visibility = View.GONE
                }
            } else {
                itemView.findViewById<TextView>(R.id.credit_card_number).text = ""
                itemView.findViewById<TextView>(R.id.credit_card_expiration).text = ""
                if(context != null)
                    Glide.with(context).clear(itemView.findViewById<ImageView>(R.id.credit_card_image))
            }
        }
    }
}
