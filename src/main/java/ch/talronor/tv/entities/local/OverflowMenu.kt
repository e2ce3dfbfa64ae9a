/*
 * Plain pair of a display title and an associated value string.
 */
package ch.talronor.tv.entities.local

class OverflowMenu( var title: String, var value: String)
