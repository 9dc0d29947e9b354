package app.talsaria.mobile

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Orders received from the computer, one row per tracking number (a later order replaces an
 * earlier one), so a scan made after the order arrived still finds it.
 */
class OrderInfoStore(context: Context) : AutoCloseable {
    private val helper = object : SQLiteOpenHelper(context.applicationContext, "order_info.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE orders (trackingNumber TEXT NOT NULL PRIMARY KEY, json TEXT NOT NULL, receivedAtMillis INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    fun save(orders: List<OrderInfoRecord>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            orders.forEach { order ->
                db.insertWithOnConflict("orders", null, ContentValues().apply {
                    put("trackingNumber", order.trackingNumber)
                    put("json", order.toJson().toString())
                    put("receivedAtMillis", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun lookup(trackingNumber: String): OrderInfoRecord? =
        helper.readableDatabase.rawQuery("SELECT json FROM orders WHERE trackingNumber = ?", arrayOf(trackingNumber.trim())).use { cursor ->
            if (cursor.moveToFirst()) OrderInfoRecord.fromJson(JSONObject(cursor.getString(0))) else null
        }

    override fun close() = helper.close()
}
