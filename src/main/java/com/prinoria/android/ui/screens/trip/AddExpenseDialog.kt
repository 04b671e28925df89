/*
 * Collects one expense for a trip in a Compose dialog, and can pre-fill the form from a receipt
 * photo. A camera or gallery image becomes JPEG bytes that are posted to the receipt-scan API. A
 * successful result overwrites the description, amount, currency and scanned item list. submit()
 * first checks the form synchronously, then in a coroutine converts the chosen split into whole
 * cents, checks that the shares add up to the total and passes an ExpenseCreate to
 * OfflineRepository. All steps share the same remembered state, and one isLoading flag disables
 * the scan, submit and cancel buttons while either coroutine runs.
 */
package com.prinoria.android.ui.screens.trip

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.OfflineRepository
import com.prinoria.android.data.model.Contribution
import com.prinoria.android.data.model.Expense
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.LineItem
import com.prinoria.android.data.model.ParsedReceiptItem
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User
import com.prinoria.android.ui.theme.Emerald600
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The dialog never closes itself after a save: it passes the created Expense to onExpenseCreated,
 * and closing is left to the caller. onDismiss is reached only through the Cancel button or a
 * dismiss request.
 */
@Composable
fun AddExpenseDialog(
    trip: Trip,
    currentUser: User,
    onDismiss: () -> Unit,
    onExpenseCreated: (Expense) -> Unit
) {
    // This scope is tied to the dialog's composition, so a scan or save still running is cancelled
    // when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Each form field is remembered state, so an edit recomposes the dialog. The values are lost
    // if the dialog is removed and shown again.
    var description by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var selectedCategory by remember { mutableStateOf("Food") }

    // All split data is keyed by participant IDs.
    var currency by remember { mutableStateOf(trip.homeCurrency) }
    // This list is filled only by a successful scan. Its indices are the keys of itemAssignments,
    // and it decides whether the BY_ITEM split is offered.
    var scannedItems by remember { mutableStateOf<List<ParsedReceiptItem>>(emptyList()) }
    // With no participants on the trip, the current user's own id stands in so that the default
    // split set is never empty.
    val allParticipantIds = trip.participants.map { it.id }.ifEmpty { listOf(currentUser.id) }
    // Payer and split choices use participant ids, not user ids. This finds the participant row
    // for the signed-in user, and falls back to the raw user id when the user is not a
    // participant.
    val currentMemberId = trip.participants.firstOrNull { it.userId == currentUser.id }?.id ?: currentUser.id
    var paidByParticipantId by remember { mutableStateOf(currentMemberId) }
    // This starts as a set built from a list, so iteration follows participant order. Adding or
    // removing ids keeps that order, and the order decides who receives leftover cents in the
    // split loops.
    var splitWithParticipantIds by remember { mutableStateOf(allParticipantIds.toSet()) }
    var splitType by remember { mutableStateOf("EQUAL") } // EQUAL / EXACT / PERCENT / BY_ITEM
    // Holds the raw text typed per participant for EXACT amounts or PERCENT values. It is parsed
    // only in submit(), so invalid text is accepted while typing.
    var splitValues by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Maps a scanned item's index to the participant ids sharing that item. It is reset whenever a
    // new scan succeeds.
    var itemAssignments by remember { mutableStateOf<Map<Int, Set<String>>>(emptyMap()) }

    // One flag covers both receipt scanning and saving. It drives the disabled buttons and the
    // spinner.
    var isLoading by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Category names are sent as plain strings; the first one matches the initial
    // selectedCategory.
    val categories = listOf("Food", "Transport", "Lodging", "Activities", "Shopping", "Other")

    // Uploads the image as a multipart part named file with a JPEG media type, whatever format the
    // gallery file really is. On success, every field the scan fills is replaced, discarding
    // earlier manual input.
    fun scanReceipt(bytes: ByteArray, filename: String) {
        scope.launch {
            isLoading = true
            errorMsg = null
            try {
                val requestFile = bytes.toRequestBody("image/jpeg".toMediaType())
                val part = MultipartBody.Part.createFormData("file", filename, requestFile)
                val response = PrinoRiaApi.service.scanReceipt(part)
                val parsed = response.body()
                if (response.isSuccessful && parsed != null) {
                    // A missing or blank merchant name becomes a fixed placeholder, so the
                    // description check in submit() passes after any successful scan.
                    description = parsed.merchantName?.takeIf { it.isNotBlank() } ?: "Scanned receipt"
                    // The scanned total is written back as two-decimal text with a dot, because
                    // submit() parses the amount from this field.
                    amount = "%.2f".format(Locale.US, parsed.total)
                    currency = parsed.suggestedCurrency
                    scannedItems = parsed.items
                    // Each scanned item starts assigned to every participant. For example, with 3
                    // participants and 4 items, every index 0 to 3 maps to all 3 ids, so the
                    // unassigned-item check passes until someone clears an item.
                    itemAssignments = parsed.items.indices.associateWith { allParticipantIds.toSet() }
                } else {
                    // This covers both a non-2xx status and a 2xx response with no parsable body;
                    // the HTTP code is shown in either case.
                    errorMsg = "Receipt scan failed (${response.code()})."
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the general Exception handler below does not treat a
                // cancelled coroutine as a scan failure and keep running.
                throw e
            } catch (e: IOException) {
                // A network error shows this offline message. The form stays usable for manual entry.
                errorMsg = "AI receipt scanning needs an internet connection. You can still enter and save the expense offline."
            } catch (e: Exception) {
                // Errors other than I/O, such as a parsing failure, show the exception's own
                // message.
                errorMsg = "Receipt scan failed: ${e.localizedMessage}"
            } finally {
                isLoading = false
            }
        }
    }

    // GetContent returns a content Uri. Its bytes are read fully into memory on the main thread
    // inside runCatching.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val bytes = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }.getOrNull()
            // A null Uri, a null stream or a failed read leaves the dialog unchanged and shows no
            // message.
            if (bytes != null) scanReceipt(bytes, "receipt.jpg")
        }
    }

    // TakePicturePreview returns a small in-memory Bitmap rather than a saved file. It is
    // compressed to JPEG at quality 92 so that it matches the image/jpeg type used in scanReceipt.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
            scanReceipt(outputStream.toByteArray(), "camera-receipt.jpg")
        }
    }

    // Checks that need no network run before the coroutine starts and stop at the first failure,
    // so only one error message shows at a time.
    fun submit() {
        if (description.isBlank()) {
            errorMsg = "Please enter an expense description"
            return
        }
        val totalVal = amount.toDoubleOrNull()
        if (totalVal == null || totalVal <= 0) {
            errorMsg = "Please enter a valid amount"
            return
        }

        // This check also guarantees a non-zero divisor in the equal split below.
        if (splitWithParticipantIds.isEmpty()) {
            errorMsg = "Select at least one person to split with"
            return
        }

        if (splitType == "BY_ITEM") {
            // An item counts as unassigned if its index has no entry or an empty set. This lets
            // the per-item division below rely on at least one assignee.
            val hasUnassignedItem = scannedItems.indices.any { itemAssignments[it].isNullOrEmpty() }
            if (hasUnassignedItem) {
                errorMsg = "Choose at least one person for every receipt item."
                return
            }
            // One cent of tolerance allows for floating-point sums. For example, items of 3.10 and
            // 6.90 against a total of 10.00 pass, but a sum of 10.02 fails.
            if (scannedItems.sumOf { it.price } > totalVal + 0.01) {
                errorMsg = "Receipt items cannot exceed the total amount."
                return
            }
        }

        scope.launch {
            isLoading = true
            errorMsg = null
            try {
                // Only ids still in splitWithParticipantIds are read. Values typed for someone who was
                // later unticked stay in splitValues but are ignored.
                val splitAmountsCents = if (splitType == "EXACT") {
                    splitWithParticipantIds.associateWith { participantId ->
                        val custom = splitValues[participantId]?.toDoubleOrNull() ?: 0.0
                        // Exact amounts are rounded to whole cents. A blank or unparsable field
                        // counts as 0, which usually makes the total check below fail.
                        round(custom * 100).toLong()
                    }
                } else if (splitType == "PERCENT") {
                    // Blank or invalid percentages count as 0. The sum must be within 0.01 of 100,
                    // so 33.33, 33.33 and 33.34 pass, while 33, 33 and 33 fail.
                    val percentSum = splitWithParticipantIds.sumOf { splitValues[it]?.toDoubleOrNull() ?: 0.0 }
                    if (abs(percentSum - 100.0) > 0.01) {
                        errorMsg = "Percentages must add up to 100%."
                        isLoading = false
                        return@launch
                    }
                    var allocated = 0L
                    val totalCents = round(totalVal * 100).toLong()
                    // Every participant except the last gets a rounded share, and the last gets
                    // whatever remains. For 100.00 split as 33.33, 33.33 and 33.34, this gives
                    // 3333, 3333 and 10000 - 6666 = 3334 cents, so the shares always sum exactly
                    // to the total.
                    splitWithParticipantIds.mapIndexed { index, participantId ->
                        val cents = if (index == splitWithParticipantIds.size - 1) {
                            totalCents - allocated
                        } else {
                            val percent = splitValues[participantId]?.toDoubleOrNull() ?: 0.0
                            round(totalCents * percent / 100).toLong()
                        }
                        allocated += cents
                        participantId to cents
                    }.toMap()
                } else {
                    // Any split type other than EXACT or PERCENT, including BY_ITEM, ends here. In
                    // BY_ITEM mode the owed amounts in contributions are therefore equal shares,
                    // and the per-item split is carried only by lineItems.
                    val splitCount = splitWithParticipantIds.size
                    val totalCents = round(totalVal * 100).toLong()
                    val baseSplit = totalCents / splitCount
                    // The leftover cents go one each to the first participants in set order. For
                    // example, 1000 cents among 3 gives a base of 333 and a remainder of 1, so the
                    // shares are 334, 333 and 333.
                    var remainder = totalCents - (baseSplit * splitCount)
                    val mapped = mutableMapOf<String, Long>()
                    for (id in splitWithParticipantIds) {
                        var portion = baseSplit
                        if (remainder > 0) {
                            portion += 1
                            remainder -= 1
                        }
                        mapped[id] = portion
                    }
                    mapped
                }

                // The sum of owed cents. It is compared in integer cents to avoid floating-point
                // equality.
                val owedCents = splitAmountsCents.values.sum()
                val expectedCents = round(totalVal * 100).toLong()

                // EQUAL and PERCENT shares add up to the total by construction. In practice only
                // EXACT input can reach the mismatch message below.
                if (owedCents == expectedCents) {
                    // The payer is added even when not part of the split, with nothing owed. This
                    // lets the contributions record who paid the full total.
                    val involvedIds = (splitWithParticipantIds + paidByParticipantId).distinct()
                    val contributions = involvedIds.map { participantId ->
                        Contribution(
                            userId = participantId,
                            amountPaid = if (participantId == paidByParticipantId) totalVal else 0.0,
                            amountOwed = splitAmountsCents[participantId]?.toDouble()?.div(100.0) ?: 0.0
                        )
                    }

                    // Only in BY_ITEM mode are items split per assignee, producing one LineItem
                    // per item and assignee pair. In other modes each scanned item is kept once at
                    // its full price without an assignee.
                    val lineItems = if (splitType == "BY_ITEM") {
                        scannedItems.flatMapIndexed { index, item ->
                            val assignees = itemAssignments[index].orEmpty().toList()
                            val cents = round(item.price * 100).toLong()
                            // The size is never 0 here because of the unassigned-item check. Example: an
                            // item of 500 cents among 3 assignees gives 167, 167, 166.
                            val baseCents = cents / assignees.size
                            var remainder = cents - assignees.size * baseCents
                            assignees.map { assignee ->
                                val itemCents = baseCents + if (remainder > 0) 1 else 0
                                remainder -= 1
                                // The price of each LineItem is that assignee's share of the item,
                                // not the full item price.
                                LineItem(itemName = item.itemName, exactPrice = itemCents / 100.0, assignedTo = assignee)
                            }
                        }
                    } else scannedItems.map { item -> LineItem(itemName = item.itemName, exactPrice = item.price) }

                    // The trimmed description and the uppercased currency text are sent as they
                    // are. Amounts reach this point as doubles, not cents.
                    val createReq = ExpenseCreate(
                        eventId = trip.id,
                        description = description.trim(),
                        category = selectedCategory,
                        totalAmount = totalVal,
                        localCurrency = currency,
                        contributions = contributions,
                        splitType = splitType,
                        lineItems = lineItems
                    )

                    // onExpenseCreated runs only after this call returns. If it throws, the dialog
                    // stays open with the error from the catch below.
                    val createdExpense = OfflineRepository.createExpense(context, createReq, currentUser)
                    onExpenseCreated(createdExpense)
                } else {
                    // Shows the total the shares must reach, with two decimals and the current
                    // currency text.
                    errorMsg = String.format("Split amounts must total %.2f %s.", totalVal, currency)
                }
            } catch (e: Exception) {
                // This covers failures from OfflineRepository.createExpense and from
                // onExpenseCreated alike, and the form keeps its values so the user can retry.
                errorMsg = "Error: ${e.localizedMessage}"
            } finally {
                isLoading = false
            }
        }
    }

    // All state above is read here, so each change to it redraws the whole dialog body.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Add Expense",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Errors from validation, scanning and saving all appear in this one spot at the
                // top of the scrolling column.
                if (errorMsg != null) {
                    Text(errorMsg!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                Text("Smart Receipt Scanner", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Both scan buttons are disabled while a scan or save runs, which stops two
                // requests from overlapping.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        onClick = { cameraLauncher.launch(null) },
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading
                    ) {
                        Text("Camera")
                    }
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        modifier = Modifier.weight(1f),
                        enabled = !isLoading
                    ) {
                        Text("From gallery")
                    }
                }
                if (scannedItems.isNotEmpty()) {
                    // Uses the singular word for exactly one item and the plural otherwise.
                    Text(
                        "${scannedItems.size} receipt item${if (scannedItems.size == 1) "" else "s"} detected and attached.",
                        color = Emerald600,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Description") },
                    placeholder = { Text("e.g. Ramen Dinner") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it },
                        modifier = Modifier.weight(1.5f),
                        label = { Text("Amount") },
                        placeholder = { Text("0.00") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                    OutlinedTextField(
                        value = currency,
                        onValueChange = { currency = it.uppercase() },
                        modifier = Modifier.weight(1f),
                        label = { Text("Currency") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )
                }

                Text("Category", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurfaceVariant)
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Category chips work as a single-choice group, so tapping a chip replaces the
                    // previous selection.
                    items(categories) { cat ->
                        val isSelected = selectedCategory == cat
                        Surface(
                            modifier = Modifier.clickable { selectedCategory = cat },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isSelected) Emerald600.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (isSelected) Emerald600 else MaterialTheme.colorScheme.onSurfaceVariant,
                            border = if (isSelected) BorderStroke(1.dp, Emerald600) else null
                        ) {
                            Text(
                                text = cat,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }

                Text("Paid By", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The payer choices come straight from trip.participants. With no participants
                    // none are shown, and the payer stays as the id chosen at startup.
                    trip.participants.forEach { participant ->
                        val pid = participant.id
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { paidByParticipantId = pid }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = paidByParticipantId == pid,
                                onClick = { paidByParticipantId = pid },
                                colors = RadioButtonDefaults.colors(selectedColor = Emerald600)
                            )
                            Text(
                                text = if (participant.userId == currentUser.id) "You (${participant.displayName})" else participant.displayName,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }

                Text("Split Method", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold), color = MaterialTheme.colorScheme.onSurfaceVariant)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // BY_ITEM is offered only after a scan has produced items, since it needs item
                    // indices to assign.
                    val splitOptions = if (scannedItems.isEmpty()) listOf("EQUAL", "EXACT", "PERCENT") else listOf("EQUAL", "EXACT", "PERCENT", "BY_ITEM")
                    items(splitOptions) { sType ->
                        val isSelected = splitType == sType
                        Surface(
                            modifier = Modifier.clickable { splitType = sType },
                            shape = RoundedCornerShape(20.dp),
                            color = if (isSelected) Emerald600.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (isSelected) Emerald600 else MaterialTheme.colorScheme.onSurfaceVariant,
                            border = if (isSelected) BorderStroke(1.dp, Emerald600) else null
                        ) {
                            Text(
                                text = sType.replace("_", " "),
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }

                // In BY_ITEM mode the split-with checkboxes are hidden, but
                // splitWithParticipantIds keeps its last value and still decides the equal owed
                // shares in submit().
                if (splitType == "BY_ITEM") {
                    scannedItems.forEachIndexed { index, item ->
                        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                            Text(item.itemName, style = MaterialTheme.typography.bodyMedium)
                            trip.participants.forEach { participant ->
                                val pid = participant.id
                                // An index with no entry counts as unchecked.
                                val isChecked = itemAssignments[index]?.contains(pid) == true
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            val current = itemAssignments[index].orEmpty()
                                            // Toggles this participant in the item's set and
                                            // stores a new map, so Compose sees a state change.
                                            // Clearing every assignee leaves an empty set, which
                                            // submit() rejects.
                                            itemAssignments = itemAssignments + (index to if (isChecked) current - pid else current + pid)
                                        }
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // onClick is null, so only the row's clickable toggles the
                                    // choice. The radio button is just an indicator here, even
                                    // though several participants can be selected per item.
                                    RadioButton(selected = isChecked, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = Emerald600))
                                    Text(
                                        text = if (participant.userId == currentUser.id) "You (${participant.displayName})" else participant.displayName,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }
                } else {
                Text(
                    when (splitType) {
                        "EXACT" -> "Split by amount"
                        "PERCENT" -> "Split by percentage"
                        else -> "Split equally among"
                    },
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    trip.participants.forEach { participant ->
                        val pid = participant.id
                        val isChecked = splitWithParticipantIds.contains(pid)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Tapping the row and ticking the checkbox both replace the
                                    // set with a new one, keeping the state update visible to
                                    // Compose.
                                    splitWithParticipantIds = if (isChecked) {
                                        splitWithParticipantIds - pid
                                    } else {
                                        splitWithParticipantIds + pid
                                    }
                                }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = isChecked,
                                onCheckedChange = { checked ->
                                    splitWithParticipantIds = if (checked) splitWithParticipantIds + pid else splitWithParticipantIds - pid
                                },
                                colors = CheckboxDefaults.colors(checkedColor = Emerald600)
                            )
                            Text(
                                text = if (participant.userId == currentUser.id) "You (${participant.displayName})" else participant.displayName,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // The amount or percentage field appears only for ticked participants
                            // in EXACT or PERCENT mode. Unticking someone hides the field but
                            // keeps its text in splitValues.
                            if (isChecked && splitType != "EQUAL") {
                                OutlinedTextField(
                                    value = splitValues[pid] ?: "",
                                    onValueChange = { splitValues = splitValues + (pid to it) },
                                    modifier = Modifier.width(104.dp),
                                    label = { Text(if (splitType == "PERCENT") "%" else currency) },
                                    singleLine = true
                                )
                            }
                        }
                    }
                }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { submit() },
                enabled = !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.shadow(4.dp, RoundedCornerShape(12.dp))
            ) {
                // The spinner appears for both scanning and saving, because both set the same
                // isLoading flag.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text("Add Expense", fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isLoading
            ) {
                Text("Cancel")
            }
        }
    )
}
