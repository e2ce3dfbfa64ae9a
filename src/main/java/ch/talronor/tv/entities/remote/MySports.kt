/*
 * Serializable subscription state holding pass and package flags, a long validity value and
 * purchase options. Each option carries display strings for type, label, price and comment, all
 * defaulting to empty.
 */
package ch.talronor.tv.entities.remote

import java.io.Serializable

class MySports : Serializable {

	var success: Boolean = false

	var dailyPass: Boolean = false

	var mysportsPackage: Boolean = false

	var purchasable: Boolean = false

	var purchasableDailyPass: Boolean = false

	var validityPass: Long = 0

	var purchaseOptions = ArrayList<PurchaseOption>()

	class PurchaseOption : Serializable {

		var type: String = ""

		var label: String = ""

		var price: String = ""

		var comment: String = ""

	}

}
