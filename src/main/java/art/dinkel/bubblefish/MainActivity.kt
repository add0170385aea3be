/*
 * Shows one screen with a text field and a button that hands the typed text to Google Translate.
 * The typed text lives in Compose state that survives configuration changes. The button opens a
 * web page that detects the source language and translates to English.
 */
package art.dinkel.bubblefish

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rememberSaveable keeps the text across rotation and process recreation, unlike plain
            // remember.
            var review by rememberSaveable { mutableStateOf("") }
            Column(Modifier.padding(16.dp)) {
                OutlinedTextField(review, { review = it }, Modifier.fillMaxWidth())
                // The button stays disabled while the text is empty or only whitespace.
                Button(onClick = { translate(review) }, enabled = review.isNotBlank()) {
                    Text("2  Mit Google übersetzen")
                }
            }
        }
    }

    private fun translate(text: String) {
        // Uri.encode percent-encodes the text, so spaces, "&" or "=" in it cannot break the query
        // string.
        val url = "https://translate.google.com/?sl=auto&tl=en&text=" + Uri.encode(text)
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
