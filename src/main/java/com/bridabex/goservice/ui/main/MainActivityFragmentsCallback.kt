/*
 * Operations the host activity offers its fragments; HomeFragment casts its activity to this type.
 */
package com.bridabex.goservice.ui.main

interface MainActivityFragmentsCallback {
    fun updateNotificationsCount(count: Int)

    fun getQRInfo(qrText: String)

    fun openWorkOrderDashboard()

    fun openEquipmentDashboard()

    fun checkLicenseAgreement()
}
