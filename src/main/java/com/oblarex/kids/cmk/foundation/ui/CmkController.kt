package com.oblarex.kids.cmk.foundation.ui

import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.oblarex.kids.cmk.foundation.AuthorizationRefreshPolicy
import com.oblarex.kids.cmk.foundation.AuthorizationStatus
import com.oblarex.kids.cmk.foundation.CmkExploreContent
import com.oblarex.kids.cmk.foundation.CmkExploreStore
import com.oblarex.kids.cmk.foundation.CmkProgress
import com.oblarex.kids.cmk.foundation.CmkProgressStore
import com.oblarex.kids.cmk.foundation.DeviceIntegrity
import com.oblarex.kids.cmk.foundation.DeviceIntegrityProbe
import com.oblarex.kids.cmk.foundation.DsarKind
import com.oblarex.kids.cmk.foundation.DsarPolicy
import com.oblarex.kids.cmk.foundation.DsarRequest
import com.oblarex.kids.cmk.foundation.DsarRequestStore
import com.oblarex.kids.cmk.foundation.ExploreAgePolicy
import com.oblarex.kids.cmk.foundation.ExploreContentDetail
import com.oblarex.kids.cmk.foundation.FamilyCapability
import com.oblarex.kids.cmk.foundation.FamilyMember
import com.oblarex.kids.cmk.foundation.FamilyMemberDetailPolicy
import com.oblarex.kids.cmk.foundation.FamilyMemberRole
import com.oblarex.kids.cmk.foundation.FamilyPermissionPolicy
import com.oblarex.kids.cmk.foundation.FamilySettings
import com.oblarex.kids.cmk.foundation.FamilySettingsPolicy
import com.oblarex.kids.cmk.foundation.FamilySettingsStore
import com.oblarex.kids.cmk.foundation.FoundationContracts
import com.oblarex.kids.cmk.foundation.FoundationFailure
import com.oblarex.kids.cmk.foundation.FoundationFixture
import com.oblarex.kids.cmk.foundation.FoundationOutcome
import com.oblarex.kids.cmk.foundation.GatewayChatResult
import com.oblarex.kids.cmk.foundation.GatewayClient
import com.oblarex.kids.cmk.foundation.GatewayConsentStatus
import com.oblarex.kids.cmk.foundation.GatewayHealth
import com.oblarex.kids.cmk.foundation.GatewayStateMapper
import com.oblarex.kids.cmk.foundation.GatewayUiState
import com.oblarex.kids.cmk.foundation.GrowDelta
import com.oblarex.kids.cmk.foundation.GrowGoalPolicy
import com.oblarex.kids.cmk.foundation.GrowGoalView
import com.oblarex.kids.cmk.foundation.GrowSyncPolicy
import com.oblarex.kids.cmk.foundation.GuardianReviewAction
import com.oblarex.kids.cmk.foundation.GuardianReviewPolicy
import com.oblarex.kids.cmk.foundation.GuardianReviewState
import com.oblarex.kids.cmk.foundation.GuardianReviewStore
import com.oblarex.kids.cmk.foundation.GuardianSessionPolicy
import com.oblarex.kids.cmk.foundation.Guardianship
import com.oblarex.kids.cmk.foundation.IntegrationClass
import com.oblarex.kids.cmk.foundation.IntegrationRegistry
import com.oblarex.kids.cmk.foundation.MemberDetail
import com.oblarex.kids.cmk.foundation.ReminderCadence
import com.oblarex.kids.cmk.foundation.ReportCategory
import com.oblarex.kids.cmk.foundation.ReportPolicy
import com.oblarex.kids.cmk.foundation.ReportStore
import com.oblarex.kids.cmk.foundation.SafetyPostureLevel
import com.oblarex.kids.cmk.foundation.SafetyPosturePolicy
import com.oblarex.kids.cmk.foundation.SafetyReport
import com.oblarex.kids.cmk.foundation.SafetySignals
import com.oblarex.kids.cmk.foundation.SecurityEvent
import com.oblarex.kids.cmk.foundation.SecurityEventKind
import com.oblarex.kids.cmk.foundation.SecurityEventLog
import com.oblarex.kids.cmk.foundation.SecurityEventPolicy
import com.oblarex.kids.cmk.foundation.SecurityEventStore
import com.oblarex.kids.cmk.foundation.SecurityNotification
import com.oblarex.kids.cmk.foundation.SecurityNotificationHistory
import com.oblarex.kids.cmk.foundation.SecurityNotificationStore
import com.oblarex.kids.cmk.foundation.SecurityReview
import com.oblarex.kids.cmk.foundation.SecurityReviewLedger
import com.oblarex.kids.cmk.foundation.ServerSyncState
import com.oblarex.kids.cmk.foundation.ServerSyncPolicy
import com.oblarex.kids.cmk.foundation.SubmissionGuard
import com.oblarex.kids.cmk.foundation.SyncStatus

import java.util.UUID

/**
 * Holds the UI state of the app and sequences calls into the foundation policies.
 * Gateway calls run on background threads; their results are applied on the main thread.
 */
@Suppress("LargeClass")
class CmkController(
    private val client: GatewayClient,
    private val exploreStore: CmkExploreStore? = null,
    private val progressStore: CmkProgressStore? = null,
    private val dsarStore: DsarRequestStore? = null,
    private val securityEventStore: SecurityEventStore? = null,
    private val reportStore: ReportStore? = null,
    private val familySettingsStore: FamilySettingsStore? = null,
    private val securityNotificationStore: SecurityNotificationStore? = null,
    private val guardianReviewStore: GuardianReviewStore? = null
) {
    private val main = Handler(Looper.getMainLooper())

    var health by mutableStateOf<GatewayHealth?>(null); private set
    var connectionMode by mutableStateOf(CmkConnectionMode.Unknown); private set
    var chatState by mutableStateOf<GatewayUiState>(GatewayUiState.Idle); private set
    var messages by mutableStateOf(listOf<CmkChatMessage>()); private set
    var consent by mutableStateOf<GatewayConsentStatus?>(null); private set
    var identityIndex by mutableStateOf(0); private set
    var role by mutableStateOf(CmkRole.Child); private set
    var guardianBusy by mutableStateOf(false); private set
    var lastGuardianResult by mutableStateOf<String?>(null); private set
    var chatBusy by mutableStateOf(false); private set

    private fun onMain(block: () -> Unit) {
        // The block is always posted, never run inline. Even when called from the main thread, it
        // runs after the current main-thread work finishes.
        main.post { block() }
    }

    fun refreshHealth() {
        Thread {
            val h = client.health()
            onMain {
                health = h
                connectionMode = when {
                    // A failed health check is always Offline, whatever the live flag says.
                    !h.ok -> CmkConnectionMode.Offline
                    h.liveDeepSeek -> CmkConnectionMode.Live
                    else -> CmkConnectionMode.Mock
                }
            }
        }.start()
    }

    var consentBusy by mutableStateOf(false); private set

    fun refreshConsent() {
        // The busy flag is set on the calling thread before the fetch starts and cleared on the
        // main thread.
        consentBusy = true
        Thread {
            val c = client.consentStatus()
            onMain { consent = c; consentBusy = false }
        }.start()
    }

    var foundationIdentity by mutableStateOf<FoundationFixture.Identity?>(null); private set
    var foundationChecked by mutableStateOf(false); private set
    var foundationDevice by mutableStateOf<FoundationFixture.DeviceRegistration?>(null); private set
    var foundationNotificationPrefs by mutableStateOf<FoundationFixture.NotificationPreferences?>(null); private set

    fun refreshFoundation() {
        Thread {
            val identity = client.foundationIdentity()
            // Notification preferences are fetched only when an identity came back. Otherwise they
            // stay null.
            val prefs = identity?.let { client.foundationNotificationPreferences() }
            onMain {
                foundationIdentity = identity
                foundationNotificationPrefs = prefs
                foundationChecked = true
            }
        }.start()
    }

    /** Registers this device with the gateway; a security event is recorded only when a
     *  registration comes back. */
    fun registerFoundationDevice(deviceId: String) {
        Thread {
            val device = client.registerFoundationDevice(deviceId)
            onMain {
                foundationDevice = device
                // A null registration still overwrites foundationDevice, clearing any earlier one.
                if (device != null) recordSecurityEvent(SecurityEventKind.DeviceRegistered)
            }
        }.start()
    }

    fun foundationDeviceId(): String? = foundationDevice?.deviceId

    /**
     * Loads family members, guardianship, authorization, settings and security events. A failed
     * load leaves empty members and no guardianship; the first failing call sets the typed failure.
     */
    var foundationFailure by mutableStateOf(FoundationFailure.None); private set
    var foundationBusy by mutableStateOf(false); private set

    fun refreshFamily() {
        foundationBusy = true
        Thread {
            val members = client.foundationFamilyMembersOutcome()
            val link = client.foundationGuardianshipOutcome()
            val auth = client.foundationAuthorizationOutcome()
            val settings = client.foundationFamilySettingsOutcome()
            val events = client.foundationSecurityEventsOutcome()
            onMain {
                foundationBusy = false
                // A failed members fetch shows an empty list. A failed settings fetch keeps the
                // current local settings instead.
                familyMembers = members.valueOrNull() ?: emptyList()
                guardianship = link.valueOrNull()
                authorization = auth.valueOrNull()
                val next = authorization?.let {
                    if (it.guardianAuthorized) AuthorizationStatus.Authorized
                    else AuthorizationStatus.Pending
                } ?: AuthorizationStatus.Unknown
                // A failed or empty authorization fetch maps to Unknown, so a refresh can move the
                // status from Authorized back to Unknown.
                observeAuthorization(next)
                remoteSecurityEvents = events.valueOrNull() ?: emptyList()
                // Server settings replace the local ones only when they were fetched.
                settings.valueOrNull()?.let { familySettings = it }
                // Typed failure of the first failing call (members > link > auth > settings > events).
                foundationFailure = listOf(members, link, auth, settings, events)
                    .filterIsInstance<FoundationOutcome.Err>()
                    .firstOrNull()?.failure ?: FoundationFailure.None
                // This is set even when every call failed, so it means the check ran, not that it
                // succeeded.
                foundationChecked = true
            }
        }.start()
    }

    fun retryFoundation() {
        // Calls are resumed before the refreshes start, so the new requests are not issued while
        // calls are cancelled. Health is checked again too, so a connection that is back ends the
        // offline state.
        client.resumeFoundationCalls(); refreshHealth(); refreshFoundation(); refreshFamily()
    }

    fun cancelFoundationCalls() = client.cancelPendingFoundationCalls()

    var familyMembers by mutableStateOf<List<FamilyMember>>(emptyList()); private set
    var guardianship by mutableStateOf<Guardianship?>(null); private set
    var authorization by mutableStateOf<FoundationContracts.Authorization?>(null); private set

    private var eventLog = SecurityEventLog()
    var securityEvents by mutableStateOf<List<SecurityEvent>>(emptyList()); private set
    var remoteSecurityEvents by mutableStateOf<List<SecurityEvent>>(emptyList()); private set
    var safetyReports by mutableStateOf<List<SafetyReport>>(emptyList()); private set
    var lastSafetyReport by mutableStateOf<SafetyReport?>(null); private set
    var familySettings by mutableStateOf(FamilySettings()); private set

    private var notificationHistory = SecurityNotificationHistory()
    private val submissionGuard = SubmissionGuard()
    var notifications by mutableStateOf<List<SecurityNotification>>(emptyList()); private set
    var securityReviews by mutableStateOf<Map<String, GuardianReviewState>>(emptyMap()); private set
    var selectedMemberId by mutableStateOf<String?>(null); private set
    var selectedExploreId by mutableStateOf<String?>(null); private set
    var exploreAge by mutableStateOf(10); private set
    var reportDuplicateBlocked by mutableStateOf(false); private set

    var authorizationRevision by mutableStateOf(0); private set
    private var lastAuthorizationStatus: AuthorizationStatus? = null

    val gatewayIntegrationClass: IntegrationClass
        get() = if (connectionMode == CmkConnectionMode.Live)
            IntegrationClass.Live
        else IntegrationClass.Mock

    /** Adds an unread notification for the event and persists the notification history. */
    private fun pushNotification(event: SecurityEvent) {
        val note = SecurityNotification(
            id = UUID.randomUUID().toString(),
            eventId = event.id,
            kind = event.kind,
            severity = event.severity,
            atMillis = event.atMillis
        )
        notifications = notificationHistory.add(note)
        securityNotificationStore?.save(notifications)
    }

    fun markNotificationRead(id: String) {
        notifications = notificationHistory.markRead(id)
        securityNotificationStore?.save(notifications)
    }

    fun markAllNotificationsRead() {
        notifications = notificationHistory.markAllRead()
        securityNotificationStore?.save(notifications)
    }

    fun unreadNotificationCount(): Int = notifications.count { !it.read }

    /** Applies a guardian review action through the review ledger and persists the resulting states. */
    fun reviewSecurityEvent(eventId: String, action: GuardianReviewAction) {
        // Stored states are rebuilt into SecurityReview values keyed by event id so the ledger can
        // apply the action.
        val domainMap = securityReviews
            .mapValues { SecurityReview(eventId = it.key, state = it.value) }
        val next = SecurityReviewLedger.apply(
            reviews = domainMap,
            eventId = eventId,
            action = action,
            nowMillis = System.currentTimeMillis()
        )
        securityReviews = next.mapValues { it.value.state }
        guardianReviewStore?.save(securityReviews)
    }

    private val familyRole: FamilyMemberRole
        get() = if (role == CmkRole.Guardian) FamilyMemberRole.Guardian
        else FamilyMemberRole.Child

    fun reviewStateFor(eventId: String): GuardianReviewState =
        securityReviews[eventId] ?: GuardianReviewState.PendingReview

    /**
     * Only locally recorded events are counted here. remoteSecurityEvents are not included.
     */
    fun pendingReviewCount(): Int = securityEvents.count {
        GuardianReviewPolicy
            .requiresAttention(reviewStateFor(it.id))
    }

    fun selectMember(memberId: String?) { selectedMemberId = memberId }

    fun selectedMemberDetail(): MemberDetail? {
        val member = familyMembers.firstOrNull { it.memberId == selectedMemberId }
            ?: return null
        return FamilyMemberDetailPolicy.detail(
            viewerRole = familyRole,
            member = member,
            authorization = guardianship?.authorizationStatus
                ?: AuthorizationStatus.Unknown
        )
    }

    /** Capabilities of the current viewer's family role. */
    fun viewerCapabilities(): Set<FamilyCapability> =
        FamilyPermissionPolicy.capabilities(familyRole)

    fun selectExplore(id: String?) { selectedExploreId = id }

    fun selectedExploreDetail(): ExploreContentDetail? {
        val id = selectedExploreId ?: return null
        return CmkExploreContent.exploreDetails().firstOrNull { it.id == id }
    }

    /**
     * The age is clamped to 4..17, so 3 becomes 4 and 20 becomes 17.
     */
    fun selectExploreAge(age: Int) { exploreAge = age.coerceIn(ExploreAgePolicy.ABSOLUTE_MIN_AGE, ExploreAgePolicy.ABSOLUTE_MAX_AGE) }

    fun ageAppropriateExplore(): List<ExploreContentDetail> =
        ExploreAgePolicy
            .filterForAge(CmkExploreContent.exploreDetails(), exploreAge)

    /** Weekly goals projected from the local progress. */
    fun growGoals(): List<GrowGoalView> =
        GrowGoalPolicy.weeklyGoals(progress)

    fun serverSyncState(): ServerSyncState =
        GrowGoalPolicy.syncState()

    /** Reason token reported while server sync of Grow is blocked. */
    fun serverSyncToken(): String = ServerSyncPolicy.BLOCKED_TOKEN

    /** Bumps the revision and clears the failure when the status change requires a refresh. */
    private fun observeAuthorization(status: AuthorizationStatus) {
        if (AuthorizationRefreshPolicy
                .requiresRefresh(lastAuthorizationStatus, status)
        ) {
            authorizationRevision += 1
            // The last status is stored only when the policy asks for a refresh. The first call
            // always compares against null.
            lastAuthorizationStatus = status
            foundationFailure = FoundationFailure.None
        }
    }

    /** Records a local security event, persists the log and pushes a matching notification. */
    fun recordSecurityEvent(kind: SecurityEventKind) {
        val event = SecurityEvent(
            id = UUID.randomUUID().toString(),
            kind = kind,
            severity = SecurityEventPolicy.severityFor(kind),
            atMillis = System.currentTimeMillis()
        )
        // The event is logged and persisted before its notification is pushed. The notification
        // carries the event's id, kind, severity and time.
        securityEvents = eventLog.add(event)
        securityEventStore?.save(securityEvents)
        pushNotification(event)
    }

    fun acknowledgeSecurityEvent(id: String) {
        securityEvents = eventLog.acknowledge(id)
        securityEventStore?.save(securityEvents)
    }

    fun acknowledgeAllSecurityEvents() {
        securityEvents = eventLog.acknowledgeAll()
        securityEventStore?.save(securityEvents)
    }

    /**
     * Records a local safety report. A repeat of the same category and sanitized note is blocked
     * by the submission guard; without a store only the last 20 reports are kept.
     */
    fun submitSafetyReport(category: ReportCategory, note: String) {
        val now = System.currentTimeMillis()
        // The key is "<category name>:<sanitized note>", for example UnsafeContent plus the
        // sanitized note. Notes that sanitize to the same text count as repeats.
        val key = "${category.name}:${ReportPolicy.sanitize(note)}"
        // A blocked repeat sets the flag and returns before anything is recorded, so no report,
        // security event or notification is created for it. Only an accepted submission clears the
        // flag.
        if (!submissionGuard.tryClaim(key, now)) { reportDuplicateBlocked = true; return }
        reportDuplicateBlocked = false
        val safe = ReportPolicy.record(
            category = category,
            note = note,
            nowMillis = now,
            id = UUID.randomUUID().toString()
        )
        // Without a store the list is capped in memory. Appending a 21st report drops the oldest,
        // leaving the newest 20.
        safetyReports = reportStore?.add(safe) ?: (safetyReports + safe).takeLast(20)
        lastSafetyReport = safe
        recordSecurityEvent(SecurityEventKind.ReportRecorded)
    }

    /** Deletes the locally stored safety reports. */
    fun clearLocalSafetyReports() {
        reportStore?.clear()
        // In-memory reports are cleared even when there is no store.
        safetyReports = emptyList(); lastSafetyReport = null
    }

    fun setNotificationsEnabled(enabled: Boolean) =
        persistFamilySettings(familySettings.copy(notificationsEnabled = enabled))
    fun setSafetyAlertsEnabled(enabled: Boolean) =
        persistFamilySettings(familySettings.copy(safetyAlertsEnabled = enabled))
    fun setReminderCadence(cadence: ReminderCadence) =
        persistFamilySettings(familySettings.copy(reminderCadence = cadence))

    /** Saves the settings locally, then pushes them to the gateway: a successful response
     *  replaces the local value, a failure is surfaced as the typed failure. */
    private fun persistFamilySettings(next: FamilySettings) {
        // The settings are written locally before the gateway call. Without a store the value is
        // kept in memory only.
        familySettings = familySettingsStore?.save(next) ?: next
        val sent = familySettings
        Thread {
            val server = client.updateFoundationFamilySettingsOutcome(sent)
            onMain {
                when (server) {
                    is FoundationOutcome.Ok<FamilySettings> -> {
                        // A successful response replaces the local settings only while they are
                        // still the ones it answers, so a change made while the call was in flight
                        // is not lost.
                        if (familySettings == sent) familySettings = server.value
                        foundationFailure = FoundationFailure.None
                    }
                    is FoundationOutcome.Err ->
                        foundationFailure = server.failure
                }
            }
        }.start()
    }

    /** Seeds synthetic security events and a report when nothing is stored yet. */
    fun debugSeedSafetyData() {
        // Seeding runs only when both lists are empty. The seed report records its own
        // ReportRecorded event, giving four events, unless the submission guard blocks it.
        if (securityEvents.isNotEmpty() || safetyReports.isNotEmpty()) return
        recordSecurityEvent(SecurityEventKind.DeviceRegistered)
        recordSecurityEvent(SecurityEventKind.ConsentGranted)
        recordSecurityEvent(SecurityEventKind.SosHeld)
        submitSafetyReport(ReportCategory.UnsafeContent, "synthetic debug seed report")
    }

    /**
     * Local safety posture signals built from facts this controller already holds
     * (guardian link · consent · device integrity · connectivity · provisioning).
     */
    fun safetySignals(guardianLinked: Boolean, online: Boolean):
        SafetySignals =
        SafetySignals(
            guardianLinked = guardianLinked,
            consentActive = consentKnownActive(),
            deviceClean = !deviceIntegrity.isCompromised,
            online = online,
            foundationConnected = foundationIdentity != null
        )

    fun safetyPosture(guardianLinked: Boolean, online: Boolean):
        SafetyPostureLevel =
        SafetyPosturePolicy.level(
            safetySignals(guardianLinked, online)
        )

    fun selectIdentity(index: Int) {
        client.selectIdentity(index)
        identityIndex = index
        // Consent and chat are cleared so nothing from the previous identity is shown while the
        // new consent status loads.
        consent = null
        clearChat()
        refreshConsent()
    }

    // Counts the chats cleared, so a reply still in flight for an earlier chat is dropped in send,
    // even when the same child is selected again before it lands.
    private var chatGeneration = 0

    private fun clearChat() {
        chatGeneration++
        chatState = GatewayUiState.Idle; messages = emptyList(); chatBusy = false
    }

    fun switchIdentity() {
        // The index wraps around, so with 3 identities, index 2 goes to 0. identityCount() must be
        // positive, because % by zero throws ArithmeticException.
        val next = (identityIndex + 1) % client.identityCount()
        selectIdentity(next)
    }

    // ── Guardian role ──
    fun unlockGuardian() {
        // Activity is noted on unlock so the idle timeout starts from the moment of unlocking.
        role = CmkRole.Guardian; noteGuardianActivity()
        refreshDeviceIntegrity(); refreshConsent()
    }
    /**
     * Locking changes only the role. Integrity, consent and the activity time are left as they
     * were.
     */
    fun lockGuardian() { role = CmkRole.Child }

    /** Last guardian interaction, used for the idle timeout. */
    var guardianLastActivityMillis by mutableStateOf(System.currentTimeMillis()); private set
    fun noteGuardianActivity() { guardianLastActivityMillis = System.currentTimeMillis() }
    fun guardianIdleRemainingSec(): Long =
        GuardianSessionPolicy.remainingIdleSec(guardianLastActivityMillis, System.currentTimeMillis())

    var deviceIntegrity by mutableStateOf(DeviceIntegrity.Clean); private set
    fun refreshDeviceIntegrity() { deviceIntegrity = DeviceIntegrityProbe.probe() }

    // ── DSAR (data subject requests) ───────────────────────────────────────
    var dsarRequests by mutableStateOf<List<DsarRequest>>(emptyList()); private set
    var lastDsarRequest by mutableStateOf<DsarRequest?>(null); private set

    fun requestDsar(kind: DsarKind) {
        val req = DsarPolicy.record(
            kind = kind,
            childProfileId = childProfileId(),
            familyId = familyId(),
            nowMillis = System.currentTimeMillis()
        )
        // The store returns the full list after appending. Without a store the request is appended
        // in memory only.
        dsarRequests = dsarStore?.append(req) ?: (dsarRequests + req)
        lastDsarRequest = req
    }

    fun grantConsent() = guardianAction(SecurityEventKind.ConsentGranted) { client.grantConsent() }
    fun revokeConsent() = guardianAction(SecurityEventKind.ConsentRevoked) { client.revokeConsent() }

    private fun guardianAction(kind: SecurityEventKind, action: () -> GatewayChatResult) {
        // The previous result is cleared so the UI never shows an old outcome while the action
        // runs.
        guardianBusy = true; lastGuardianResult = null
        Thread {
            val result = action()
            onMain {
                guardianBusy = false
                // The result is "ok" on success, otherwise the gateway error text, or "error" when
                // that is null.
                lastGuardianResult = if (result.ok) "ok" else (result.error ?: "error")
                // A security event is recorded only on success. Consent is refreshed either way;
                // after a change the family data is loaded again, as its authorization follows consent.
                if (result.ok) recordSecurityEvent(kind)
                refreshConsent(); if (result.ok) refreshFamily()
            }
        }.start()
    }

    fun send(text: String, surface: String) {
        val t = text.trim()
        // Input that is empty after trimming is dropped without adding a message or changing
        // state.
        if (t.isEmpty()) return
        messages = messages + CmkChatMessage(ChatAuthor.Child, t)
        chatState = GatewayUiState.Loading
        chatBusy = true
        val generation = chatGeneration
        Thread {
            val result = client.chatSynthetic(t, surface)
            onMain {
                // A reply for a chat that was cleared since is dropped.
                if (chatGeneration != generation) return@onMain
                chatBusy = false
                val state = GatewayStateMapper.map(result)
                chatState = state
                messages = if (state is GatewayUiState.Success)
                    messages + CmkChatMessage(ChatAuthor.Companion, state.message)
                else
                    messages + CmkChatMessage(ChatAuthor.System, "", CmkStateText.titleKey(state))
                // Only a successful reply advances progress.
                if (state is GatewayUiState.Success) {
                    // The store returns the updated totals. Without a store the count is
                    // incremented in memory only.
                    progress = progressStore?.recordMessage()
                        ?: progress.copy(messages = progress.messages + 1)
                }
            }
        }.start()
    }

    /** Retries the last child message through the exact same synthetic path. */
    fun retryLast(surface: String) {
        val lastChild = messages.lastOrNull { it.author == ChatAuthor.Child }
        // When no child message exists yet, a fixed ping text is sent.
        send(lastChild?.text ?: "CMK synthetic ping", surface)
    }

    /** Resets the gateway session, then retries the last child message. */
    fun resetSessionAndRetry(surface: String) {
        // The session reset runs synchronously on the calling thread before the retry is queued.
        client.resetSession()
        retryLast(surface)
    }

    var savedPlaceIds by mutableStateOf<Set<String>>(emptySet()); private set

    var progress by mutableStateOf(CmkProgress()); private set
    var exploreCategoryId by mutableStateOf("all"); private set

    /** Prompt queued for the companion chat until it is consumed. */
    var pendingCompanionPrompt by mutableStateOf<String?>(null); private set

    // Restores the persisted state; the stored lists are replayed oldest first.
    init {
        // The init block must stay below every property it assigns, including eventLog and
        // notificationHistory. Kotlin runs property initializers and init blocks in source order,
        // so a delegate that is not yet created cannot be assigned here.
        savedPlaceIds = exploreStore?.savedPlaceIds() ?: emptySet()
        progress = progressStore?.load() ?: CmkProgress()
        dsarRequests = dsarStore?.requests() ?: emptyList()
        // asReversed gives a reversed view over the loaded list without copying it. Each stored
        // event goes back through eventLog.add, and securityEvents is then read back from the
        // log's snapshot rather than from the raw stored list.
        securityEventStore?.load()?.asReversed()?.forEach { eventLog.add(it) }
        securityEvents = eventLog.snapshot()
        safetyReports = reportStore?.load() ?: emptyList()
        familySettings = familySettingsStore?.load() ?: FamilySettingsPolicy.defaults()
        securityNotificationStore?.load()?.asReversed()?.forEach { notificationHistory.add(it) }
        notifications = notificationHistory.snapshot()
        securityReviews = guardianReviewStore?.load() ?: emptyMap()
    }

    fun toggleSavedPlace(placeId: String) {
        // The store returns the new set. Without a store the id is toggled in memory only.
        savedPlaceIds = exploreStore?.toggleSavedPlace(placeId)
            ?: if (placeId in savedPlaceIds) savedPlaceIds - placeId else savedPlaceIds + placeId
    }

    fun setExploreCategory(categoryId: String) { exploreCategoryId = categoryId }

    fun startMission() {
        progress = progressStore?.recordMission()
            ?: progress.copy(missions = progress.missions + 1)
    }

    fun recordSession() {
        progress = progressStore?.recordSession()
            ?: progress.copy(sessions = progress.sessions + 1)
    }

    fun resetProgress() {
        progress = progressStore?.reset() ?: CmkProgress()
    }

    // ── Child and family settings of the Home page, kept for the session; each is changed
    // through its set function below, so the setters get other JVM names. ──
    var memory by mutableStateOf(false); @JvmName("putMemory") private set
    var askFirst by mutableStateOf(true); @JvmName("putAskFirst") private set
    var sensitiveConfirm by mutableStateOf(true); @JvmName("putSensitiveConfirm") private set
    var reduceMotion by mutableStateOf(false); @JvmName("putReduceMotion") private set
    var zoomLayout by mutableStateOf(false); @JvmName("putZoomLayout") private set
    fun setMemory(enabled: Boolean) { memory = enabled }
    fun setAskFirst(enabled: Boolean) { askFirst = enabled }
    fun setSensitiveConfirm(enabled: Boolean) { sensitiveConfirm = enabled }
    fun setReduceMotion(enabled: Boolean) { reduceMotion = enabled }
    fun setZoomLayout(enabled: Boolean) { zoomLayout = enabled }

    /** Days the companion keeps the child's chat memory; 0 while memory is off. */
    val retentionDays: Int get() = if (memory) 30 else 0

    /** Set by the first tap of the two-tap device reset; calling again cancels it. */
    var confirmReset by mutableStateOf(false); private set
    fun requestReset() { confirmReset = !confirmReset }

    /**
     * Clears what this device keeps: progress, saved places, chat, safety reports, security
     * events, notifications, reviews, data requests and the Home settings; the gateway session is
     * dropped so the next call starts a new one.
     */
    fun resetDevice() {
        confirmReset = false
        resetProgress()
        savedPlaceIds.forEach { toggleSavedPlace(it) }
        clearLocalSafetyReports()
        dsarStore?.clear(); dsarRequests = emptyList(); lastDsarRequest = null
        securityEventStore?.clear(); eventLog = SecurityEventLog(); securityEvents = emptyList()
        securityNotificationStore?.clear(); notificationHistory = SecurityNotificationHistory(); notifications = emptyList()
        guardianReviewStore?.clear(); securityReviews = emptyMap()
        memory = false; askFirst = true; sensitiveConfirm = true; reduceMotion = false; zoomLayout = false
        client.resetSession(); clearChat()
    }

    fun queueCompanionPrompt(prompt: String) { pendingCompanionPrompt = prompt }

    fun consumeCompanionPrompt(): String? {
        val queued = pendingCompanionPrompt
        // Clearing the prompt before returning it means each queued prompt is handed out once.
        pendingCompanionPrompt = null
        return queued
    }

    /**
     * Consent is active only when the status is ok and active is exactly true. A null status or a
     * null active flag counts as inactive.
     */
    fun consentKnownActive(): Boolean = consent?.let { it.ok && it.active == true } == true

    fun sessionRemainingSec(): Int? = client.sessionSecondsRemaining()

    /** Grow counts as synced only when the registry has an implemented grow.progress integration. */
    fun growSyncStatus(): SyncStatus {
        val growEntry = IntegrationRegistry.forId("grow.progress")
        return when (growEntry?.cls) {
            // A missing registry entry and a NotImplemented one both report NotConnected.
            null, IntegrationClass.NotImplemented -> SyncStatus.NotConnected
            else -> SyncStatus.Synced
        }
    }

    /** Effective message count after merging the local value with the given server value. */
    fun mergedGrowMessages(serverValue: Int): Int =
        GrowSyncPolicy.effectiveValue(
            GrowDelta("messages", 0, progress.messages, serverValue),
        )

    fun childLabel(): String = client.activeIdentity().labelKey
    fun childProfileId(): String = client.activeIdentity().childProfileId
    fun familyId(): String = client.activeIdentity().familyId
}
