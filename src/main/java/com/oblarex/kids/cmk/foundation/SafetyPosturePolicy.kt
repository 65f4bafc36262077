package com.oblarex.kids.cmk.foundation

/**
 * Pure mapping from [SafetySignals] to a [SafetyPostureLevel] plus the i18n
 * resource keys for that level's text.
 *
 * Ordering of the priority rules (first match wins):
 *
 * 1. No guardian linked -> [SafetyPostureLevel.AtRisk].
 * 2. Consent inactive -> [SafetyPostureLevel.Attention].
 * 3. Device not clean -> [SafetyPostureLevel.Attention].
 * 4. Offline -> [SafetyPostureLevel.Attention].
 * 5. Foundation not connected -> [SafetyPostureLevel.Attention].
 * 6. Everything green -> [SafetyPostureLevel.Protected].
 */
object SafetyPosturePolicy {

    /** Derives the single overall posture level from raw [signals]. */
    fun level(signals: SafetySignals): SafetyPostureLevel {
        // Order is the priority: an unlinked guardian yields AtRisk even when every other signal
        // also fails. This never returns Unknown.
        return when {
            !signals.guardianLinked -> SafetyPostureLevel.AtRisk
            !signals.consentActive -> SafetyPostureLevel.Attention
            !signals.deviceClean -> SafetyPostureLevel.Attention
            !signals.online -> SafetyPostureLevel.Attention
            !signals.foundationConnected -> SafetyPostureLevel.Attention
            else -> SafetyPostureLevel.Protected
        }
    }

    /** True only when there is nothing for the family to chase. */
    fun isProtected(level: SafetyPostureLevel): Boolean = level == SafetyPostureLevel.Protected

    /** i18n resource key for the short headline of [level]. */
    fun titleKey(level: SafetyPostureLevel): String = when (level) {
        SafetyPostureLevel.Protected -> "cmk.safety.posture.protected.title"
        SafetyPostureLevel.Attention -> "cmk.safety.posture.attention.title"
        SafetyPostureLevel.AtRisk -> "cmk.safety.posture.at_risk.title"
        // Unknown is never produced by level() here, but the exhaustive when still needs a key for
        // it.
        SafetyPostureLevel.Unknown -> "cmk.safety.posture.unknown.title"
    }

    /** i18n resource key for the plain-language explanation of [level]. */
    fun bodyKey(level: SafetyPostureLevel): String = when (level) {
        SafetyPostureLevel.Protected -> "cmk.safety.posture.protected.body"
        SafetyPostureLevel.Attention -> "cmk.safety.posture.attention.body"
        SafetyPostureLevel.AtRisk -> "cmk.safety.posture.at_risk.body"
        SafetyPostureLevel.Unknown -> "cmk.safety.posture.unknown.body"
    }

    /**
     * i18n key for the one suggested next action, or null when no action is
     * needed (fully protected).
     */
    fun actionKey(level: SafetyPostureLevel): String? = when (level) {
        // Null means no action. Callers must handle it, and isProtected() is true only for this
        // level.
        SafetyPostureLevel.Protected -> null
        SafetyPostureLevel.Attention ->
            "cmk.safety.posture.action.check"
        SafetyPostureLevel.AtRisk ->
            "cmk.safety.posture.action.guardian"
        // Unknown shares the generic check action with Attention. Only AtRisk points at the
        // guardian.
        SafetyPostureLevel.Unknown ->
            "cmk.safety.posture.action.check"
    }
}
