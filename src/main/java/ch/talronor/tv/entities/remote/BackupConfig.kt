/*
 * Carries a success flag and an integer timestamp, defaulting to false and zero.
 */
package ch.talronor.tv.entities.remote

class BackupConfig {

	var success: Boolean = false

	var timestamp: Int = 0

}
