/*
 * Shows a centered empty-state message for a trip with no expenses, together with one button. The
 * button's only effect is to set the caller's showAddExpense flag to true.
 */
package com.prinoria.android.ui.screens.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.ui.theme.Emerald500

/**
 * Lazy list block for the expenses tab when the trip has no expenses yet.
 */
internal class ExpensesEmptyState(
    private val showAddExpense: MutableState<Boolean>,
) {
    /**
     * Nothing here reads state during composition, so the content never changes across
     * recompositions. The button's click is the only write.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "No expenses yet",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Add the first expense to start splitting costs.",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray
            )
            // Only ever sets the flag to true. Resetting it to false is left to whatever observes
            // showAddExpense.
            Button(
                onClick = { showAddExpense.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = Emerald500),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Add expense") }
        }
    }
}
