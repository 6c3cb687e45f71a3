/*
 * Composes the Family tab from three Hilt view models. FamilyViewModel supplies the profile,
 * groups, sync state and group actions, InviteViewModel supplies the active invites, and
 * PairingViewModel holds the pairing state that PairingDialog renders. Each dialog and sheet is
 * driven by a local state flag: a row, a button or a menu sets the flag, the dialog is composed
 * after the Scaffold while the flag holds, and its buttons clear the flag and call a view model.
 * Adding a member runs through the chooser sheet, an optional group picker and then runAction. The
 * collapse, menu and pending rename or leave states are shared by reference with
 * FamilySectionItem.
 */
package com.altalin.ui.family

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.altalin.BuildConfig
import com.altalin.R
import com.altalin.pairing.InviteLinkCodec
import com.altalin.pairing.PairingPayload
import com.altalin.pairing.PairingPayloadException
import com.altalin.ui.common.EmptyState
import com.altalin.ui.common.MascotAvatar
import com.altalin.ui.common.NameInputDialog
import com.altalin.ui.tour.coachMarkTarget
import kotlinx.coroutines.launch

/**
 * The Family tab: the user's profile, the groups with their members and presence, adding a member
 * (show or scan a QR code, or send an invite link), the active invites, group management, and an
 * invite opened from a deep link ([deepLinkInvite], handed back through [onInviteConsumed]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamilyScreen(
    deepLinkInvite: String?,
    onInviteConsumed: () -> Unit,
    onDebugClick: () -> Unit,
    familyViewModel: FamilyViewModel = hiltViewModel(),
    inviteViewModel: InviteViewModel = hiltViewModel(),
    pairingViewModel: PairingViewModel = hiltViewModel(),
) {
    // Kept as State, because the group headers read it when pressed.
    val sections = familyViewModel.sections.collectAsStateWithLifecycle()
    // isSyncing both disables the sync row and switches its label, so a second tap cannot start
    // another sync while one is running.
    val isSyncing by familyViewModel.isSyncing.collectAsStateWithLifecycle()
    val selfName by familyViewModel.selfName.collectAsStateWithLifecycle()
    val selfAvatarId by familyViewModel.selfAvatarId.collectAsStateWithLifecycle()
    val groupOptions by familyViewModel.groupOptions.collectAsStateWithLifecycle()
    val canCreateGroup by familyViewModel.canCreateGroup.collectAsStateWithLifecycle()
    val activeInvites by inviteViewModel.activeInvites.collectAsStateWithLifecycle()
    // pairingState drives both the scan effect below and PairingDialog at the end of the screen.
    val pairingState by pairingViewModel.state.collectAsStateWithLifecycle()

    // Shared with the group headers: collapsed groups, the open group menu, and the group a menu
    // item picked for renaming or leaving.
    val collapsedGroupIds = remember { mutableStateOf(setOf<Long>()) }
    // The id of the group whose menu is open; FamilyMenuContent's items set it back to null.
    val menuForGroupId = remember { mutableStateOf<Long?>(null) }
    val groupPendingRename = remember { mutableStateOf<FamilySection?>(null) }
    val groupPendingLeave = remember { mutableStateOf<FamilySection?>(null) }

    // These flags use plain remember, not rememberSaveable, so a configuration change resets them
    // and closes any open dialog or sheet.
    var showProfileSheet by remember { mutableStateOf(false) }
    var showSyncInfo by remember { mutableStateOf(false) }
    var showInviteList by remember { mutableStateOf(false) }
    var showAddChooser by remember { mutableStateOf(false) }
    // The add action waiting for the user to pick the group the new member joins.
    var actionPendingGroup by remember { mutableStateOf<PairAction?>(null) }
    var showCreateInvite by remember { mutableStateOf(false) }
    // The group for the next invite. runAction sets it just before opening the invite dialog, and
    // the dialog copies it when the user creates the invite.
    var inviteGroupId by remember { mutableStateOf<Long?>(null) }
    var showCreateGroup by remember { mutableStateOf(false) }
    // Set instead of showCreateGroup when canCreateGroup is false.
    var showPaywall by remember { mutableStateOf(false) }
    var memberPendingRemove by remember { mutableStateOf<FamilyMemberUi?>(null) }
    // The decoded deep-link invite that waits for the user's answer; JOIN_INVITE reads it, so it
    // must still be set when runAction runs.
    var pendingInvite by remember { mutableStateOf<PairingPayload?>(null) }

    // Remembered so the same host survives recomposition; showSnackbar below posts into it.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The name is null until loaded; pairing then goes ahead with an empty name.
    val pairingName = selfName.orEmpty()

    val scanLauncher = rememberLauncherForActivityResult(ScanQrContract()) { raw ->
        // A cancelled scan returns to Idle.
        if (raw != null) pairingViewModel.onQrScanned(pairingName, raw) else pairingViewModel.reset()
    }
    // Resolved during composition, because stringResource is a composable and cannot be called
    // from the effect's coroutine.
    val scanPrompt = stringResource(R.string.family_scan_prompt)
    // While pairing is Scanning, the scanner is asked for one code. Its answer moves the state on
    // (Connecting or Idle), so the scanner is not asked again.
    LaunchedEffect(pairingState) {
        if (pairingState == PairingUiState.Scanning) {
            try {
                scanLauncher.launch(scanPrompt)
            } catch (_: ActivityNotFoundException) {
                // With no app that can handle the scan request, reset takes the state out of
                // Scanning instead of leaving it there.
                pairingViewModel.reset()
            }
        }
    }

    // An invite link opened from outside: a readable one asks the user to join the inviter, a
    // malformed one fails with the invite error message.
    LaunchedEffect(deepLinkInvite) {
        val raw = deepLinkInvite ?: return@LaunchedEffect
        try {
            // A decoded invite only opens the join dialog below; nothing is joined until the user
            // confirms.
            pendingInvite = InviteLinkCodec.decode(raw)
        } catch (_: PairingPayloadException) {
            pairingViewModel.failMalformedInvite()
        }
        // Called whether or not decoding succeeded, so the caller can clear deepLinkInvite; a null
        // key makes the effect return at once.
        onInviteConsumed()
    }

    // Runs an add-member action. groupId is null when there are not several group options to
    // choose from, or when the action takes no group at all, such as a scan or a deep-link join.
    fun runAction(action: PairAction, groupId: Long?) {
        when (action) {
            PairAction.SHOW -> pairingViewModel.startShowing(pairingName, groupId)
            PairAction.SCAN -> pairingViewModel.beginScanning()
            PairAction.CREATE_INVITE -> {
                inviteGroupId = groupId
                showCreateInvite = true
            }
            // With no pending invite, JOIN_INVITE does nothing.
            PairAction.JOIN_INVITE -> pendingInvite?.let {
                pairingViewModel.joinByInvite(pairingName, it)
            }
        }
    }

    // SnackbarHostState.showSnackbar suspends until the snackbar goes away, so it runs in the
    // screen's coroutine scope and does not hold up the click that triggered it.
    fun showSnackbar(message: String) {
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            // The app tour's "add member" step spotlights this button.
            ExtendedFloatingActionButton(
                onClick = { showAddChooser = true },
                modifier = Modifier.coachMarkTarget("family_add_member"),
                icon = { Icon(Icons.Filled.PersonAdd, contentDescription = null) },
                text = { Text(stringResource(R.string.family_add_member_fab)) },
            )
        },
        // The app's scaffold already applies the system insets around the tabs.
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Tapping the user's own row opens the same profile sheet as the edit row below it.
            item(key = "self") {
                SelfProfileRow(
                    name = selfName.orEmpty(),
                    avatarId = selfAvatarId,
                    onClick = { showProfileSheet = true },
                )
            }
            item(key = "edit_profile") {
                ListItem(
                    modifier = Modifier.clickable { showProfileSheet = true },
                    leadingContent = { Icon(Icons.Filled.Edit, contentDescription = null) },
                    headlineContent = { Text(stringResource(R.string.account_edit_profile_title)) },
                    supportingContent = { Text(stringResource(R.string.account_edit_profile_subtitle)) },
                )
            }
            item(key = "sync") {
                // Resolved in composition, because the click lambda cannot call stringResource.
                val checkingMessage = stringResource(R.string.snackbar_checking_for_photos)
                // The row is disabled while isSyncing is true, so forceSync and its snackbar
                // happen only once per idle state.
                ListItem(
                    modifier = Modifier.clickable(enabled = !isSyncing) {
                        familyViewModel.forceSync()
                        showSnackbar(checkingMessage)
                    },
                    leadingContent = { Icon(Icons.Filled.Refresh, contentDescription = null) },
                    headlineContent = {
                        Text(
                            stringResource(
                                if (isSyncing) R.string.family_checking_label
                                else R.string.family_check_photos_label,
                            ),
                        )
                    },
                    trailingContent = {
                        IconButton(onClick = { showSyncInfo = true }) {
                            Icon(
                                Icons.Outlined.Info,
                                contentDescription = stringResource(R.string.family_sync_info_title),
                            )
                        }
                    },
                )
            }
            // The invites row appears only while at least one invite is active; the plural
            // resource gets the count twice, once to pick the form and once to fill it in.
            if (activeInvites.isNotEmpty()) {
                item(key = "invites") {
                    ListItem(
                        modifier = Modifier.clickable { showInviteList = true },
                        leadingContent = { Icon(Icons.Filled.Link, contentDescription = null) },
                        headlineContent = {
                            Text(
                                pluralStringResource(
                                    R.plurals.family_active_invites_count,
                                    activeInvites.size,
                                    activeInvites.size,
                                ),
                            )
                        },
                        supportingContent = { Text(stringResource(R.string.action_tap_to_manage)) },
                    )
                }
            }
            item(key = "groups_divider") { HorizontalDivider() }
            // Reading .value here subscribes the list to group changes, so the screen recomposes
            // when groups are added, renamed or left.
            sections.value.forEach { section ->
                val isExpanded = section.groupId !in collapsedGroupIds.value
                // A group is expanded unless its id is in collapsedGroupIds, which the header
                // toggles; a collapsed group adds only its header item.
                item(key = "group_${section.groupId}") {
                    FamilySectionItem(
                        section = section,
                        isExpanded = isExpanded,
                        sections = sections,
                        menuForGroupId = menuForGroupId,
                        collapsedGroupIds = collapsedGroupIds,
                        groupPendingRename = groupPendingRename,
                        groupPendingLeave = groupPendingLeave,
                    )
                }
                if (isExpanded) {
                    // Member keys include the group id, so a member listed under two groups gets
                    // two different keys and LazyColumn does not reject them as duplicates.
                    items(section.members, key = { "member_${section.groupId}_${it.id}" }) { member ->
                        MemberRow(member = member, onLongClick = { memberPendingRemove = member })
                    }
                }
            }
            // all() is true for an empty list, so the empty state shows both when there are no
            // groups and when every group has no members.
            if (sections.value.all { it.members.isEmpty() }) {
                item(key = "empty") {
                    EmptyState(
                        illustration = R.drawable.ic_empty_family,
                        message = stringResource(R.string.family_empty_message),
                    )
                }
            }
            item(key = "create_group") {
                ListItem(
                    modifier = Modifier.clickable {
                        // When canCreateGroup is false, the paywall opens in place of the create
                        // dialog.
                        if (canCreateGroup) showCreateGroup = true else showPaywall = true
                    },
                    leadingContent = { Icon(Icons.Filled.GroupAdd, contentDescription = null) },
                    headlineContent = { Text(stringResource(R.string.groups_create_fab)) },
                )
            }
            item(key = "feedback") {
                val subject = stringResource(R.string.account_feedback_email_subject)
                val noEmailApp = stringResource(R.string.snackbar_no_email_app)
                ListItem(
                    modifier = Modifier.clickable {
                        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps;
                        // no recipient is set, only the subject.
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                            .putExtra(Intent.EXTRA_SUBJECT, subject)
                        try {
                            // If no app handles mailto:, startActivity throws
                            // ActivityNotFoundException, and the user sees a snackbar instead.
                            context.startActivity(intent)
                        } catch (_: ActivityNotFoundException) {
                            showSnackbar(noEmailApp)
                        }
                    },
                    leadingContent = { Icon(Icons.Filled.Email, contentDescription = null) },
                    headlineContent = { Text(stringResource(R.string.account_send_feedback_title)) },
                    supportingContent = { Text(stringResource(R.string.account_send_feedback_subtitle)) },
                )
            }
            item(key = "version") {
                // The debug route exists only in debug builds, so only they make the footer a link.
                Text(
                    text = stringResource(R.string.family_version_footer, BuildConfig.VERSION_NAME),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (BuildConfig.DEBUG) Modifier.clickable(onClick = onDebugClick) else Modifier)
                        .padding(top = 16.dp, bottom = 96.dp),
                )
            }
        }
    }

    // The sheet's fields are seeded from selfName and selfAvatarId each time it enters
    // composition; Save stores the profile and then closes the sheet.
    if (showProfileSheet) {
        ProfileSheet(
            initialName = selfName.orEmpty(),
            initialAvatarId = selfAvatarId,
            onSave = { name, avatarId ->
                familyViewModel.saveSelfProfile(name, avatarId)
                showProfileSheet = false
            },
            onDismiss = { showProfileSheet = false },
        )
    }

    // An information dialog only; its one button just closes it.
    if (showSyncInfo) {
        AlertDialog(
            onDismissRequest = { showSyncInfo = false },
            title = { Text(stringResource(R.string.family_sync_info_title)) },
            text = { Text(stringResource(R.string.family_sync_info_body)) },
            confirmButton = {
                TextButton(onClick = { showSyncInfo = false }) { Text(stringResource(R.string.action_got_it)) }
            },
        )
    }

    // The revoke message is resolved in composition, because the onRevoke lambda cannot call
    // stringResource.
    if (showInviteList) {
        val revokedMessage = stringResource(R.string.snackbar_invite_revoked)
        // Share again resends the invite's stored link, and Revoke passes its id to the view model
        // and then shows the snackbar.
        InviteListSheet(
            invites = activeInvites,
            onShareAgain = { invite -> context.startActivity(shareInviteLinkIntent(context, invite.link)) },
            onRevoke = { invite ->
                inviteViewModel.revoke(invite.id)
                showSnackbar(revokedMessage)
            },
            onDismiss = { showInviteList = false },
        )
    }

    // Picking an action closes the chooser first, so the group picker or pairing UI never stacks
    // on top of it.
    if (showAddChooser) {
        AddMemberChooserSheet(
            onPick = { action ->
                showAddChooser = false
                // Only a shown code and an invite link carry a group; scanning joins the group of
                // the phone showing the code.
                if (action != PairAction.SCAN && groupOptions.size > 1) {
                    // For example, with two group options SHOW waits here until GroupPickerDialog
                    // returns a group, while with one option it runs at once with a null group.
                    actionPendingGroup = action
                } else {
                    runAction(action, null)
                }
            },
            onDismiss = { showAddChooser = false },
        )
    }

    // The pending action is cleared before it runs, so the picker closes even when the action
    // opens another dialog.
    actionPendingGroup?.let { action ->
        GroupPickerDialog(
            options = groupOptions,
            onPick = { groupId ->
                actionPendingGroup = null
                runAction(action, groupId)
            },
            onDismiss = { actionPendingGroup = null },
        )
    }

    // The failure message is resolved in composition, because the coroutine below cannot call
    // stringResource.
    if (showCreateInvite) {
        val createFailed = stringResource(R.string.snackbar_invite_create_failed)
        // The dialog closes at once, and inviteGroupId is copied to a local before launching, so
        // the coroutine uses the group chosen now even if the state changes while createInvite
        // runs.
        CreateInviteDialog(
            onCreate = { ttl ->
                showCreateInvite = false
                val groupId = inviteGroupId
                scope.launch {
                    // createInvite suspends; a null link is treated as failure and shows the
                    // snackbar instead of the share sheet.
                    val link = inviteViewModel.createInvite(ttl.duration, groupId)
                    if (link == null) {
                        snackbarHostState.showSnackbar(createFailed)
                    } else {
                        context.startActivity(shareInviteLinkIntent(context, link))
                    }
                }
            },
            onDismiss = { showCreateInvite = false },
        )
    }

    // The confirm button calls runAction before it clears pendingInvite, because JOIN_INVITE reads
    // pendingInvite; in the other order the join would do nothing.
    pendingInvite?.let { payload ->
        AlertDialog(
            onDismissRequest = { pendingInvite = null },
            title = { Text(stringResource(R.string.family_join_invite_title, payload.displayName)) },
            text = { Text(stringResource(R.string.family_join_invite_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        runAction(PairAction.JOIN_INVITE, null)
                        pendingInvite = null
                    },
                ) { Text(stringResource(R.string.action_join)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingInvite = null }) { Text(stringResource(R.string.action_not_now)) }
            },
        )
    }

    // Composed on every pass with the current pairing state; Cancel and Done both reset the
    // pairing view model.
    PairingDialog(
        state = pairingState,
        onCancel = pairingViewModel::reset,
        onDone = pairingViewModel::reset,
    )

    // Set by a long press on a member row; confirming passes the member's id to removeMember and
    // closes the dialog.
    memberPendingRemove?.let { member ->
        AlertDialog(
            onDismissRequest = { memberPendingRemove = null },
            title = { Text(stringResource(R.string.family_remove_member_title, member.displayName)) },
            text = { Text(stringResource(R.string.family_remove_member_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        familyViewModel.removeMember(member.id)
                        memberPendingRemove = null
                    },
                ) { Text(stringResource(R.string.action_remove)) }
            },
            dismissButton = {
                TextButton(onClick = { memberPendingRemove = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    if (showCreateGroup) {
        // NameInputDialog calls onDismiss right after onConfirm, so both paths leave
        // showCreateGroup false.
        NameInputDialog(
            title = stringResource(R.string.groups_create_dialog_title),
            fieldLabel = stringResource(R.string.groups_create_dialog_label),
            confirmLabel = stringResource(R.string.groups_create_dialog_confirm),
            onConfirm = { name ->
                familyViewModel.createGroup(name)
                showCreateGroup = false
            },
            onDismiss = { showCreateGroup = false },
        )
    }

    if (showPaywall) {
        // The purchase needs an Activity. If findActivity finds none in the context chain, the
        // dialog still closes and no purchase starts.
        AlertDialog(
            onDismissRequest = { showPaywall = false },
            title = { Text(stringResource(R.string.groups_paywall_title)) },
            text = { Text(stringResource(R.string.groups_paywall_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPaywall = false
                        context.findActivity()?.let { familyViewModel.purchasePremium(it) }
                    },
                ) { Text(stringResource(R.string.groups_paywall_purchase_button)) }
            },
            dismissButton = {
                TextButton(onClick = { showPaywall = false }) { Text(stringResource(R.string.action_not_now)) }
            },
        )
    }

    // FamilyMenuContent sets groupPendingRename. The field starts with the group's current name,
    // and NameInputDialog trims the new name before renameGroup receives it.
    groupPendingRename.value?.let { section ->
        NameInputDialog(
            title = stringResource(R.string.groups_rename_action),
            fieldLabel = stringResource(R.string.label_name),
            confirmLabel = stringResource(R.string.action_save),
            initialName = section.groupName,
            onConfirm = { name ->
                familyViewModel.renameGroup(section.groupId, name)
                groupPendingRename.value = null
            },
            onDismiss = { groupPendingRename.value = null },
        )
    }

    // FamilyMenuContent sets groupPendingLeave as well; confirming passes the group id to
    // leaveGroup and clears the pending state.
    groupPendingLeave.value?.let { section ->
        AlertDialog(
            onDismissRequest = { groupPendingLeave.value = null },
            title = { Text(stringResource(R.string.groups_leave_confirm_title, section.groupName)) },
            text = { Text(stringResource(R.string.groups_leave_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        familyViewModel.leaveGroup(section.groupId)
                        groupPendingLeave.value = null
                    },
                ) { Text(stringResource(R.string.groups_leave_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = { groupPendingLeave.value = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/** The user's own row: mascot avatar, name and the "You" label. */
@Composable
private fun SelfProfileRow(name: String, avatarId: String?, onClick: () -> Unit) {
    // fromId accepts a null id and still returns an avatar with a drawable, so a profile without a
    // stored avatar shows one.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = {
            Image(
                painter = painterResource(MascotAvatar.fromId(avatarId).drawableRes),
                contentDescription = stringResource(R.string.family_profile_avatar_content_description),
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape),
            )
        },
        headlineContent = { Text(name, style = MaterialTheme.typography.titleMedium) },
        supportingContent = { Text(stringResource(R.string.family_self_you_label)) },
    )
}

/** One member under a group header. A long press asks to remove the member. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MemberRow(member: FamilyMemberUi, onLongClick: () -> Unit) {
    // combinedClickable needs an onClick, so an empty one is passed; only the long press does
    // anything.
    ListItem(
        modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onLongClick),
        leadingContent = {
            Image(
                painter = painterResource(MascotAvatar.fromId(member.avatarId).drawableRes),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape),
            )
        },
        headlineContent = { Text(member.displayName) },
        supportingContent = { Text(presenceLabel(member.presence)) },
    )
}

/** The presence line under a member's name. */
@Composable
private fun presenceLabel(presence: Presence): String = when (presence) {
    // The when has no else branch, so a new Presence case must get a label here before it
    // compiles; LastSeen's days are converted to Int to choose the plural form and to fill in the
    // number.
    Presence.ActiveNow -> stringResource(R.string.presence_active_now)
    Presence.Away -> stringResource(R.string.presence_away)
    is Presence.LastSeen -> stringResource(
        R.string.presence_last_seen,
        pluralStringResource(R.plurals.days_ago, presence.days.toInt(), presence.days.toInt()),
    )
    Presence.NeverSeen -> stringResource(R.string.presence_never_connected)
}

/** Editing the user's name and mascot avatar. Save stays off while the name is blank. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileSheet(
    initialName: String,
    initialAvatarId: String?,
    onSave: (name: String, avatarId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember keeps edits only while the sheet is composed, so closing it without saving
    // discards them.
    var name by remember { mutableStateOf(initialName) }
    var avatar by remember { mutableStateOf(MascotAvatar.fromId(initialAvatarId)) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.profile_title), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.profile_name_field_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(stringResource(R.string.profile_choose_avatar_label), style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every MascotAvatar entry is offered; the chosen one gets a 3 dp border in the
                // primary color, and the rest get a zero-width border.
                MascotAvatar.entries.forEach { option ->
                    val selected = option == avatar
                    Image(
                        painter = painterResource(option.drawableRes),
                        contentDescription = stringResource(R.string.profile_avatar_content_description, option.id),
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .border(
                                BorderStroke(
                                    if (selected) 3.dp else 0.dp,
                                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                                ),
                                CircleShape,
                            )
                            .clickable { avatar = option },
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
                // The name reaches onSave exactly as typed, without trimming; the enabled check
                // only rules out empty or whitespace-only names.
                TextButton(onClick = { onSave(name, avatar.id) }, enabled = name.isNotBlank()) {
                    Text(stringResource(R.string.action_save))
                }
            }
        }
    }
}

/** The three ways to add a member: show this phone's code, scan the other phone's, or send a link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddMemberChooserSheet(onPick: (PairAction) -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState()) {
        // Each row only reports its action, and FamilyScreen's onPick closes the sheet;
        // JOIN_INVITE is not offered here, because only the deep-link dialog uses it.
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                stringResource(R.string.family_add_member_chooser_title),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            )
            ListItem(
                modifier = Modifier.clickable { onPick(PairAction.SHOW) },
                leadingContent = { Icon(Icons.Filled.QrCode, contentDescription = null) },
                headlineContent = { Text(stringResource(R.string.family_pair_qr_title)) },
                supportingContent = { Text(stringResource(R.string.family_pair_qr_subtitle)) },
            )
            ListItem(
                modifier = Modifier.clickable { onPick(PairAction.SCAN) },
                leadingContent = { Icon(Icons.Filled.QrCodeScanner, contentDescription = null) },
                headlineContent = { Text(stringResource(R.string.family_scan_code_title)) },
                supportingContent = { Text(stringResource(R.string.family_scan_code_subtitle)) },
            )
            ListItem(
                modifier = Modifier.clickable { onPick(PairAction.CREATE_INVITE) },
                leadingContent = { Icon(Icons.Filled.Link, contentDescription = null) },
                headlineContent = { Text(stringResource(R.string.family_send_invite_title)) },
                supportingContent = { Text(stringResource(R.string.family_send_invite_subtitle)) },
            )
        }
    }
}

/** Picks the group a new member joins, when there is more than one. */
@Composable
private fun GroupPickerDialog(
    options: List<GroupOption>,
    onPick: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty because tapping a group row confirms the choice, which leaves Cancel
    // as the only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.family_add_member_group_picker_title)) },
        text = {
            Column {
                options.forEach { option ->
                    ListItem(
                        modifier = Modifier.clickable { onPick(option.id) },
                        headlineContent = { Text(option.name) },
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** The activity behind a Compose context, which the store's purchase flow needs. */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
