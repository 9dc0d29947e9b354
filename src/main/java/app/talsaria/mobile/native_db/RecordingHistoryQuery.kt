/*
 * Sets the most recordings one history page returns.
 */
package app.talsaria.mobile.native_db

const val RECORDING_PAGE_SIZE = 50
