/*
 * Builds each screen's ViewModel with the repository it needs, acting as the ViewModelProvider
 * factory for the app. The constructor pulls two AppRepository instances from BaseApp once. create
 * then walks a fixed chain of class checks, handing the sign-in model the repository fetched with
 * the true flag and every other listed model the default one. Because both repositories are held
 * by the factory, all view models built by one factory instance share them. Classes not in the
 * chain fall through to reflective no-argument construction.
 */
package com.bridabex.goservice

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.ui.addCreditCard.AddCreditCardViewModel
import com.bridabex.goservice.ui.addEquipment.addEquipmentInformation.AddEquipmentInformationViewModel
import com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection.AddEquipmentTypeViewModel
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderViewModel
import com.bridabex.goservice.ui.equipmentDashboard.EquipmentDashboardViewModel
import com.bridabex.goservice.ui.equipmentDetails.EquipmentDetailsViewModel
import com.bridabex.goservice.ui.equipmentHistory.EquipmentHistoryViewModel
import com.bridabex.goservice.ui.equipmentSearch.SearchActivityViewModel
import com.bridabex.goservice.ui.main.MainActivityViewModel
import com.bridabex.goservice.ui.maintenance.logs.MaintenanceLogsViewModel
import com.bridabex.goservice.ui.maintenance.schedule.MaintenanceScheduleViewModel
import com.bridabex.goservice.ui.manualsAndVideos.ManualsAndVideosViewModel
import com.bridabex.goservice.ui.notesAndPictures.NotesAndPicturesViewModel
import com.bridabex.goservice.ui.notifications.NotificationsViewModel
import com.bridabex.goservice.ui.paymentMethods.PaymentMethodsViewModel
import com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel.RequestServicingEquipmentModelViewModel
import com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType.RequestServicingEquipmentTypeViewModel
import com.bridabex.goservice.ui.reviewWorkOrder.ReviewWorkOrderViewModel
import com.bridabex.goservice.ui.sendLogs.SendLogsViewModel
import com.bridabex.goservice.ui.settings.locationSettings.LocationSettingsViewModel
import com.bridabex.goservice.ui.signIn.NotificationRegistrationViewModel
import com.bridabex.goservice.ui.signIn.SignInViewModel
import com.bridabex.goservice.ui.storeDetails.StoreDetailsViewModel
import com.bridabex.goservice.ui.storeList.StoreListViewModel
import com.bridabex.goservice.ui.workOrderActions.actionFragments.addNoteAction.AddNoteViewModel
import com.bridabex.goservice.ui.workOrderActions.actionFragments.addPictureAction.AddPictureViewModel
import com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction.ProposalCostReviewViewModel
import com.bridabex.goservice.ui.workOrderActions.actionFragments.rateSatisfactoryWorkOrderAction.RateSatisfactoryWorkOrderViewModel
import com.bridabex.goservice.ui.workOrderActions.actionFragments.rateUnsatisfactoryWorkOrderAction.RateUnsatisfactoryWorkOrderViewModel
import com.bridabex.goservice.ui.workOrderDashboard.WoDashboardViewModel
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsViewModel
import com.bridabex.goservice.ui.workOrderHistory.WorkOrderHistoryViewModel
import com.bridabex.goservice.ui.workOrders.WorkOrdersViewModel

/**
 * The Application passed in must be a BaseApp, or the casts in the initializers below throw
 * ClassCastException while the factory is being constructed, before any view model exists.
 */
class ViewModelFactory(mApplication: Application) : ViewModelProvider.NewInstanceFactory() {
    /**
     * Fetched with the flag set to true; in this chain only SignInViewModel receives this
     * instance.
     */
    private val authRepository: AppRepository = (mApplication as BaseApp).getAppRepository(true)
    /**
     * Fetched with the default argument; every other listed view model receives this same
     * instance.
     */
    private val mobRepository: AppRepository = (mApplication as BaseApp).getAppRepository()

    /**
     * The checks run top to bottom and the first match wins. isAssignableFrom is true when the
     * listed class is modelClass itself or a subclass of it, so asking for a supertype also
     * matches: a request for ViewModel::class.java returns a SignInViewModel from the first check.
     * A request for MaintenanceLogsViewModel fails the first thirty checks and matches at its own
     * line, the thirty-first. The unchecked cast to T holds because the matched class is
     * assignable to modelClass.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // This is the only branch that uses authRepository, so moving a model into or out of this
        // branch changes which repository it talks to.
        if(modelClass.isAssignableFrom(SignInViewModel::class.java))
            return SignInViewModel(authRepository) as T
        // From here on each branch passes mobRepository. A new view model needs its own check
        // added above the fallback, or it reaches reflective construction with no repository.
        if(modelClass.isAssignableFrom(MainActivityViewModel::class.java))
            return MainActivityViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(NotificationRegistrationViewModel::class.java))
            return NotificationRegistrationViewModel(mobRepository) as T
        // Reordering these mobRepository branches does not change the repository handed out. It
        // only changes which class answers a supertype request that several of them satisfy.
        if(modelClass.isAssignableFrom(WoDashboardViewModel::class.java))
            return WoDashboardViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(WorkOrdersViewModel::class.java))
            return WorkOrdersViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(WorkOrderDetailsViewModel::class.java))
            return WorkOrderDetailsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(WorkOrderHistoryViewModel::class.java))
            return WorkOrderHistoryViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(EquipmentDetailsViewModel::class.java))
            return EquipmentDetailsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(EquipmentDashboardViewModel::class.java))
            return EquipmentDashboardViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(CreateWorkOrderViewModel::class.java))
            return CreateWorkOrderViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(ReviewWorkOrderViewModel::class.java))
            return ReviewWorkOrderViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(RateSatisfactoryWorkOrderViewModel::class.java))
            return RateSatisfactoryWorkOrderViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(RateUnsatisfactoryWorkOrderViewModel::class.java))
            return RateUnsatisfactoryWorkOrderViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(PaymentMethodsViewModel::class.java))
            return PaymentMethodsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(AddCreditCardViewModel::class.java))
            return AddCreditCardViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(SearchActivityViewModel::class.java))
            return SearchActivityViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(AddNoteViewModel::class.java))
            return AddNoteViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(NotesAndPicturesViewModel::class.java))
            return NotesAndPicturesViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(ManualsAndVideosViewModel::class.java))
            return ManualsAndVideosViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(AddPictureViewModel::class.java))
            return AddPictureViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(SendLogsViewModel::class.java))
            return SendLogsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(StoreDetailsViewModel::class.java))
            return StoreDetailsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(ProposalCostReviewViewModel::class.java))
            return ProposalCostReviewViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(LocationSettingsViewModel::class.java))
            return LocationSettingsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(StoreListViewModel::class.java))
            return StoreListViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(RequestServicingEquipmentTypeViewModel::class.java))
            return RequestServicingEquipmentTypeViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(RequestServicingEquipmentModelViewModel::class.java))
            return RequestServicingEquipmentModelViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(AddEquipmentTypeViewModel::class.java))
            return AddEquipmentTypeViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(AddEquipmentInformationViewModel::class.java))
            return AddEquipmentInformationViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(MaintenanceScheduleViewModel::class.java))
            return MaintenanceScheduleViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(MaintenanceLogsViewModel::class.java))
            return MaintenanceLogsViewModel(mobRepository) as T
        if(modelClass.isAssignableFrom(EquipmentHistoryViewModel::class.java))
            return EquipmentHistoryViewModel(mobRepository) as T
        // This is the last explicit check. A class that gets past it is created by
        // modelClass.newInstance(), which needs an accessible no-argument constructor and
        // otherwise throws a reflective exception such as InstantiationException or
        // IllegalAccessException. A view model whose only constructor takes a repository therefore
        // cannot be built there.
        if(modelClass.isAssignableFrom(NotificationsViewModel::class.java))
            return NotificationsViewModel(mobRepository) as T

        // fall back to the no-arg constructor
        return modelClass.newInstance()
    }

}
