package app.talsaria.mobile.native_db
