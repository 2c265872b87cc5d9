package app.renverio.ui

/** What a WebCallbacks success listener hands its result to. */
fun interface ResultHandler {
    fun invoke(result: Any?)
}
