/*
 * Gives each preventive maintenance execution outcome a fixed integer code, starting at 1.
 */
package com.bridabex.goservice.data.enums

enum class PMExecutionStatus (val value:Int){
        NotDone(1),
        Completed(2),
        Failed(3),

}
