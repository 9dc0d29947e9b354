package app.talsaria.mobile.native_ui

class NativeCameraStateException(val code: String, message: String) : IllegalStateException(message)
