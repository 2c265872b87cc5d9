package app.renverio.ui

class LocationResolutionCallback(
    val owner: GeolocationController,
    val requestId: Long,
) : n2.c {
    override fun a(e: Exception) {
        val state = owner.locationState
        // Ignores results from an older request, an inactive state or a phase that has moved on,
        // so a late failure cannot overwrite a newer check.
        if (!state.active || state.requestId != requestId || state.phase != CheckPhase.CHECKING) return
        if (e is l1.j_2) {
            val status = e.b
            // A resolvable failure keeps its intent sender so the user can be asked to change
            // settings later.
            owner.pendingResolution = b.g_2(status.d.intentSender, null, 0, 0)
            state.onCheckResult(requestId, CheckResult.RESOLVABLE)
        } else {
            state.onCheckResult(requestId, CheckResult.UNAVAILABLE)
        }
    }
}
