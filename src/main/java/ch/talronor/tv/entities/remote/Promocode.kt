/*
 * Wraps one nullable promo code string, mutable but private.
 */
package ch.talronor.tv.entities.remote

class Promocode(private var promocode:String?)
