/*
 * Tells repair work orders from preventive maintenance ones by integer code.
 */
package com.bridabex.goservice.data.enums

enum class WorkOrderType(val value:Int){
   RepairWO(1),
   PreventiveMaintenanceWO(2)
}
