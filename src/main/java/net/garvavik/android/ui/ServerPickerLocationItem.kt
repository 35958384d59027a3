/*
 * Adds a list item to the server picker where the user can ask for a location that is not listed.
 * A thin divider and a prompt come first. Below them is either a thanks line, when
 * model.locRequestSent is true, or an input row. The row's text field reads and writes reqLoc, a
 * state the caller passes in. The Send button hands the same model and reqLoc to
 * ServerPickerRequestLocation.
 */
package net.garvavik.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// === LazyItemScope helpers ===
@Composable
fun LazyItemScope.ServerPickerLocationItem(lang: String, model: AppViewModel, reqLoc: MutableState<String>) {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A 1 dp full-width box filled with hair draws the divider line above the prompt.
        Box(Modifier.fillMaxWidth().height(1.dp).background(hair))
        Spacer(Modifier.height(10.dp))
        Text(tr(lang,"لوکیشنِ موردنظرت نیست؟ درخواست بده:","Don't see your location? Request it:"), color = textMid, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // The branch is chosen from model.locRequestSent each time this item composes; true shows
        // only the thanks line, with no field or button.
        if (model.locRequestSent) {
            Text(tr(lang,"✓ درخواستت ثبت شد. ممنون!","✓ Request sent. Thanks!"), color = Ok, fontSize = 13.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field the row width left after the button, and each edit
                // goes through ServerPickerReqLocChange built on reqLoc.
                OutlinedTextField(
                    value = reqLoc.value,
                    onValueChange = ServerPickerReqLocChange(reqLoc),
                    modifier = Modifier.weight(1f),
                    placeholder = { ServerPickerPlaceholder(lang) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textHi, unfocusedTextColor = textHi, cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = hair)
                )
                // Send stays disabled until the trimmed text has at least two characters, so blank
                // or one-letter input is never submitted; " a " gives length 1. requestLocation
                // trims the text the same way before sending it.
                PickerActionButton(modifier = Modifier, label = tr(lang,"ارسال","Send"), enabled = reqLoc.value.trim().length >= 2,
                    onClick = ServerPickerRequestLocation(model, reqLoc))
            }
        }
    }
}
