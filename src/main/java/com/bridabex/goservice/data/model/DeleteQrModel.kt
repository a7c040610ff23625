/*
 * Identifies a QR code to delete by its image and PDF paths, together with serial number, model,
 * manufacturer, store number and satellite. Gson writes each field under the key given in its
 * annotation.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class DeleteQrModel (
    @SerializedName(value = "qrCodePath")
    var qrCodePath: String?,
    @SerializedName(value = "qrCodePDFPath")
    var qrCodePDFPath: String?,
    @SerializedName(value = "SerialNumber")
    var serialNumber: String?,
    @SerializedName(value = "Model")
    var model: String?,
    @SerializedName(value = "Manufacturer")
    var manufacturer: String?,
    @SerializedName(value = "StoreNumber")
    var storeNumber: String?,
    @SerializedName(value = "Satellite")
    var satellite: Int?,
)
