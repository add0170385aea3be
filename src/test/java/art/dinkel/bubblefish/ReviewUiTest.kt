/*
 * Robolectric Compose tests for MainActivity's review screen. They cover editing the text field,
 * the translate button's enabled state, and the browser intent fired on translate.
 */
package art.dinkel.bubblefish

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewUiTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun typedReviewRemainsVisibleAndEnablesTranslate() {
        // Clearing first keeps each assertion independent of any initial field text.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Ich mag keinen Zucker.")
        compose.onNode(hasSetTextAction()).assertTextContains("Ich mag keinen Zucker.")
        // The label must match exactly, including the two spaces after the digit.
        compose.onNodeWithText("2  Mit Google übersetzen").assertIsEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ich mag Zucker.")
        compose.onNode(hasSetTextAction()).assertTextContains("Ich mag Zucker.")
    }

    @Test
    fun translateOpensGoogleTranslateWithTheReview() {
        val button = compose.onNodeWithText("2  Mit Google übersetzen")
        compose.onNode(hasSetTextAction()).performTextClearance()
        // An empty review leaves the translate button disabled.
        button.assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Süß & sauer")
        button.performClick()
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity returns the latest one.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Source "auto", target "en"; UTF-8 percent-encoding gives ü → %C3%BC and ß → %C3%9F,
        // space becomes %20 rather than "+", and & becomes %26 so it is not read as a query
        // separator.
        assertEquals(
            "https://translate.google.com/?sl=auto&tl=en&text=S%C3%BC%C3%9F%20%26%20sauer",
            intent.dataString,
        )
    }
}
